/*
 * Shows a fixed layout for the no-connection state and has no logic of its own.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.normeren.R;

public class NoConnectionFragment extends Fragment {

    public static NoConnectionFragment instance = null;
    /**
     * One instance is created and then returned on every call.
     */
    public static NoConnectionFragment getInstance(){
        if (instance == null)
            instance = new NoConnectionFragment();
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notconnection, container, false);
    }
}
