package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.normeren.R;

/**
 * Registration form: serial (palinput), VIN (vininput) and phone (inputphone). Its buttons are
 * handled by LoginActivity.buttonclick, which reads the fields and sends the request.
 */
public class RegisterFragment extends Fragment {
    public static RegisterFragment instance = null;

    public static RegisterFragment getInstance() {
        if (instance == null)
            instance = new RegisterFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_register, container, false);
    }
}
