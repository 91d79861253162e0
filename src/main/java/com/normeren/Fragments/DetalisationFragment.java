/*
 * Shows BasicActivity.selectedCar's balance history in a ListView, with the car's model and
 * gos_number above it. onViewCreated builds the adapter from selectedCar, and update later reloads
 * the history from the same static field on the UI thread. BasicActivity.selectedCar must be set
 * before the view is created.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.DetalisationAdapter;
import com.normeren.R;

public class DetalisationFragment extends Fragment {

    public static DetalisationFragment instance;
    ListView detalisationView;
    /**
     * Null until onViewCreated runs, which update relies on to skip refreshing early.
     */
    DetalisationAdapter adapter;

    /**
     * Returns the cached fragment, creating it on the first call.
     */
    public static DetalisationFragment getInstance() {
        if (instance == null) {
            instance = new DetalisationFragment();
        }
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detalisation, container, false);
    }

    /**
     * Can be called from any thread; it does nothing until the view has created the adapter, nor
     * while this fragment is detached.
     * selectedCar must be non-null when the posted task runs.
     */
    public synchronized void update() {
        if (adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setValue(BasicActivity.selectedCar.getBalanceHistory());
                    // ListView redraws only after the adapter reports the change, so this must
                    // follow setValue.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        detalisationView = view.findViewById(R.id.detalisationView);
        adapter = new DetalisationAdapter();
        adapter.setValue(BasicActivity.selectedCar.getBalanceHistory());
        detalisationView.setAdapter(adapter);
        TextView carmarkmodel = view.findViewById(R.id.carmarkmodel);
        TextView carpalnumorvin = view.findViewById(R.id.carpalnumorvin);
        // Each header text view is filled only if the layout contains it.
        if (carmarkmodel != null) {
            carmarkmodel.setText(BasicActivity.selectedCar.model);
        }
        if (carpalnumorvin != null) {
            carpalnumorvin.setText(BasicActivity.selectedCar.gos_number);
        }
    }
}
