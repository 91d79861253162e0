/*
 * Shows the about page, filling the app label and build version once its view is created, so
 * nothing there needs refreshing later; getInstance hands out one shared fragment object.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normeren.BuildConfig;
import com.normeren.R;

/**
 * About screen: the app's name (its manifest label) and its version from BuildConfig.
 */
public class FragmentAboutApp extends Fragment {
    public static FragmentAboutApp instance = null;

    /**
     * Creates the fragment on the first call and returns that same object on every later call.
     */
    public static FragmentAboutApp getInstance() {
        if (instance == null)
            instance = new FragmentAboutApp();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_app, container, false);
    }

    /**
     * Runs after inflation, so both views exist in the new layout; %s receives VERSION_NAME and %d
     * receives VERSION_CODE.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((TextView) view.findViewById(R.id.aboutappname)).setText(view.getContext().getApplicationInfo().loadLabel(view.getContext().getPackageManager()));
        ((TextView) view.findViewById(R.id.aboutappversion)).setText(String.format("Версия %s (%d)", BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
    }
}
