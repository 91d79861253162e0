/*
 * Lists the selected car's history points. onViewCreated builds the adapter from
 * selectedCar.getHistoryList(), and updateView later swaps in a fresh list on the UI thread. The
 * adapter is static, so updateView's check depends on whether any view of this fragment has built
 * it.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.HistoryPointsAdapter;
import com.normeren.R;

public class HistoryCarFragment extends Fragment {
    ListView historyitemslist;
    /**
     * Stays null when no car was selected as the view was created, and updateView then does
     * nothing.
     */
    public static HistoryPointsAdapter adapter;

    public static HistoryCarFragment instance = null;
    public static HistoryCarFragment getInstance(){
        if (instance == null)
            instance = new HistoryCarFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_historycar, container, false);
    }

    /**
     * Can be called off the UI thread, because the list swap is posted to it. Does nothing until
     * onViewCreated has created the adapter, nor while this fragment is detached.
     */
    public synchronized void updateView(){
        if (adapter!=null && getActivity()!=null)
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            adapter.setItems(BasicActivity.selectedCar.getHistoryList());
                        }
            });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        historyitemslist = view.findViewById(R.id.historyitemslist);
        // With no list view or no selected car, no adapter is set and the list stays empty.
        if (historyitemslist!=null)
            if (BasicActivity.selectedCar!=null) {
                adapter = new HistoryPointsAdapter(view.getContext(), BasicActivity.selectedCar.getHistoryList());
                historyitemslist.setAdapter(adapter);
            }
    }
}
