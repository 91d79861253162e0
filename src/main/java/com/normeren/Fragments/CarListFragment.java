/*
 * Lists cars from BasicActivity's static carslist map, loads more when the list is scrolled to the
 * bottom, filters by typed text, and on a tap stores selectedCar and broadcasts
 * ON_OPEN_CAR_FRAGMENT. State is shared through BasicActivity's statics (carslist, allCarsLoaded,
 * loadingAllCars, selectedCar, loadCars) and the shared CarListAdapter.getInstance(). carList is a
 * snapshot of carslist's values, retaken on paging and on each non-empty search, and the clear
 * button restores it. updateData redraws rows after a car changes, holding carslist.keySet() as
 * the lock.
 */
package com.normeren.Fragments;

import static com.normeren.Activity.BasicActivity.allCarsLoaded;
import static com.normeren.Activity.BasicActivity.carslist;
import static com.normeren.Activity.BasicActivity.loadCars;
import static com.normeren.Activity.BasicActivity.loadingAllCars;
import static com.normeren.Activity.BasicActivity.selectedCar;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.normeren.Adapters.CarListAdapter;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.Car;
import com.normeren.R;
import com.normeren.components.FontAwesomeTextView;

import java.util.ArrayList;
import java.util.List;

public class CarListFragment extends Fragment {


    public ConstraintLayout progressBarLayout;
    private CarListAdapter adapter;
    private RecyclerView cargridlist;
    public static CarListFragment instance;
    /**
     * Snapshot of carslist values in the map's iteration order, restored into the adapter when the
     * search is cleared or emptied.
     */
    private List<Car> carList;
    public EditText searchfieldcarlist;

    /**
     * Returns the cached fragment, creating it on the first call.
     */
    public static CarListFragment getInstance(){
        if(instance==null)
            instance=new CarListFragment();
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_carlist,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        cargridlist = view.findViewById(R.id.cargridlist);
        progressBarLayout = view.findViewById(R.id.progressBarLayout);
        adapter = CarListAdapter.getInstance();
        // Copies the values so the adapter gets a list, not a live view of the map.
        carList = new ArrayList(carslist.values());
        adapter.setCarList(carList);
        if(cargridlist!=null) {
            cargridlist.setLayoutManager(new LinearLayoutManager(getContext()));
            cargridlist.setAdapter(adapter);
        }
        adapter.setOnCarClickListener(new CarListAdapter.OnCarClickListener() {
            @Override
            public void onCarClick(int position) {
                // The position refers to the adapter's current list, which may be filtered, so the
                // tapped row's car is stored.
                selectedCar = adapter.getCarList().get(position);
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_CAR_FRAGMENT);
            }
        });

        cargridlist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the bottom is reached, and waiting for
                // SCROLL_STATE_IDLE triggers a load when scrolling stops rather than on every
                // scroll event. allCarsLoaded stops further paging.
                if (!recyclerView.canScrollVertically(1)
                        && newState ==RecyclerView.SCROLL_STATE_IDLE && !allCarsLoaded) {
                    // Scrolled to bottom: load the next cars
                    loadCars();
                    // Re-snapshots whatever carslist holds once loadCars returns.
                    carList=new ArrayList(carslist.values());
                    adapter.setCarList(carList);
                }
            }
        });
        FontAwesomeTextView clearsearchfieldcarlist = view.findViewById(R.id.clearsearchfieldcarlist);
        if(clearsearchfieldcarlist != null) {
            clearsearchfieldcarlist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the search field through the activity's view hierarchy, then shows the
                    // full snapshot again.
                    EditText editText = getActivity().findViewById(R.id.searchfieldcarlist);
                    if(editText != null) {
                        editText.setText("");
                        adapter.setCarList(carList);
                    }
                }
            });
        }

        searchfieldcarlist = view.findViewById(R.id.searchfieldcarlist);
        if(searchfieldcarlist != null) {
            searchfieldcarlist.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // Runs before every edit, so while allCarsLoaded is false each keystroke sets
                    // loadingAllCars, shows the progress layout and calls loadCars, which lets a
                    // search cover all cars.
                    if(!allCarsLoaded) {
                        progressBarLayout.setVisibility(View.VISIBLE);
                        loadingAllCars = true;
                        loadCars();
                    }
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The query is passed untrimmed, so surrounding spaces stay part of the match.
                    searchCars(s.toString());
                }
            });
        }
    }


    /**
     * id is a key of carslist. A car on screen causes a full notifyDataSetChanged, which rebinds
     * every row.
     */
    public void updateData(Long id){
        if(cargridlist!=null) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) cargridlist.getLayoutManager();
            // The car's row in the adapter's list, which may be a search result. A car not listed
            // gives -1. Rows are refreshed only when that position is on screen.
            synchronized (carslist.keySet()) {
                int index = adapter.getCarList().indexOf(carslist.get(id));
                if (index >= layoutManager.findFirstVisibleItemPosition() && index <= layoutManager.findLastVisibleItemPosition()) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A non-empty query retakes the carList snapshot and keeps cars whose getSearch() contains the
     * lowercased query. For example, "Ab" becomes "ab". An empty query puts back the last
     * snapshot.
     */
    public synchronized void searchCars(String query){
        if(query.length()>0) {
            List<Car> searchCarList = new ArrayList<>();
            carList = new ArrayList(carslist.values());
            if (carslist != null) {
                for (Car car : carslist.values()) {
                    if (car.getSearch().contains(query.toLowerCase())) {
                        searchCarList.add(car);
                    }
                }
            }
            adapter.setCarList(searchCarList);
        }else
            adapter.setCarList(carList);
    }


}
