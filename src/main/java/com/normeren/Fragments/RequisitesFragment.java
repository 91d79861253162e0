/*
 * Shows the requisites screen by inflating its layout, and holds no logic of its own.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.normeren.R;

public class RequisitesFragment extends Fragment {
    public RequisitesFragment(){}
    public static RequisitesFragment instance;
    /**
     * Creates the fragment on the first call and returns that same object on later calls, through
     * the public static field.
     */
    public static RequisitesFragment getInstance() {
        if (instance == null) instance = new RequisitesFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_requisites, container, false);
    }

}
