/*
 * Lists the balance items of the currently selected car and shows its model and registration
 * number above the list. All data is read from BasicActivity.selectedCar when the view is created,
 * so the screen reflects the car selected at that moment.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.BalanceAdapter;
import com.normeren.R;

public class FragmentBalanceList extends Fragment {
    /**
     * Shared instance created lazily by getInstance and returned on every later call.
     */
    public static FragmentBalanceList instance;

    public static boolean isRegistration = false;

    ListView detalisationView;

    BalanceAdapter balanceAdapter;
    public static FragmentBalanceList getInstance()
    {
        if (instance == null)
            instance = new FragmentBalanceList();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_balance, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        detalisationView = view.findViewById(R.id.detalisationView);
        // A new adapter is built on each view creation from the selected car's current balance
        // items.
        balanceAdapter= new BalanceAdapter(BasicActivity.selectedCar.getBalanceItems());
        detalisationView.setAdapter(balanceAdapter);
        TextView carmarkmodel = view.findViewById(R.id.carmarkmodel);
        TextView carpalnum = view.findViewById(R.id.carpalnumorvin);
        // Both header labels are optional: if the layout lacks one, that label is skipped and only
        // the rest is filled.
        if (carmarkmodel!= null)
            carmarkmodel.setText(BasicActivity.selectedCar.model);
        if (carpalnum != null)
            carpalnum.setText(BasicActivity.selectedCar.gos_number);
    }
}
