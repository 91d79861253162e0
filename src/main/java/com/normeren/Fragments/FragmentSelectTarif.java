/*
 * Shows the tariffs from BasicActivity.availableTarifs in a list and applies the chosen one. The
 * adapter keeps the selection in its static selectedTarifId. The apply button passes that id to
 * the selected car's changeTariff.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.TariffsAdapters;
import com.normeren.R;

public class FragmentSelectTarif extends Fragment implements View.OnClickListener {

    ListView tarfsitemslist;
    TariffsAdapters tarifAdapter;

    public static FragmentSelectTarif instance = null;
    public static FragmentSelectTarif getInstance(){
        if (instance == null)
            instance = new FragmentSelectTarif();
        return instance;
    }

    //обновляем информацию в адапторе, тем самым обновляем фрагмент
    public void update(){
        // The adapter exists only after onViewCreated, so before that this method does nothing.
        if (tarifAdapter != null) {//если адаптер не null
            tarifAdapter.setTariffs(BasicActivity.availableTarifs);//установим доступные тарифы через адапторы
            tarifAdapter.notifyDataSetChanged();
        }
    }
    public static boolean isRegistration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_tarif, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        tarfsitemslist = view.findViewById(R.id.tarfsitemslist);
        tarifAdapter = new TariffsAdapters(BasicActivity.availableTarifs);
        tarfsitemslist.setAdapter(tarifAdapter);

        view.findViewById(R.id.applyselectedfragment).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The id comes from TariffsAdapters' static field, not from this list, so it holds
            // whatever the adapter last stored. A null selectedCar throws here.
            case R.id.applyselectedfragment:
                //отправляем запрос на смену тарифа на сервер
                BasicActivity.selectedCar.changeTariff(TariffsAdapters.selectedTarifId);
                break;
            default:
                break;
        }
    }
}
