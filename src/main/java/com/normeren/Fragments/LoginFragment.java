/*
 * Shows the login form and fills it with the credentials kept in NormeRenApp.currentUser. Small
 * clear icons next to each input empty that input. Text watchers show an icon while its input has
 * text and hide it when the input is empty.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.normeren.NormeRenApp;
import com.normeren.R;

public class LoginFragment extends Fragment {
    private EditText loginInput;
    private EditText passwordInput;

    public static LoginFragment instance = null;
    /**
     * One instance is created and then returned on every call.
     */
    public static LoginFragment getInstance(){
        if (instance == null)
            instance = new LoginFragment();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_cs, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        loginInput = view.findViewById(R.id.loginInput2);
        passwordInput = view.findViewById(R.id.passwordInput2);

        // Both inputs are emptied first, so they stay blank when no saved login exists.
        loginInput.setText("");
        passwordInput.setText("");
        //если есть сохраненные логин и пароль то установим их
        if (NormeRenApp.currentUser != null && NormeRenApp.currentUser.login != null && NormeRenApp.currentUser.password != null && NormeRenApp.currentUser.login.length() > 0)
        if (loginInput != null && passwordInput != null) {
            // Filled only when a login and password are stored and the login is non-empty; the
            // save-password switch is then turned on as well.
            loginInput.setText(NormeRenApp.currentUser.login);
            passwordInput.setText(NormeRenApp.currentUser.password);

            SwitchCompat switchCompat = view.findViewById(R.id.savepasswordswitch);
            if (switchCompat != null)
                switchCompat.setChecked(true);
        }

        ImageView imageViewlogin = view.findViewById(R.id.imageViewClearLogin);
        // Clearing the input fires its watcher below, which hides this icon.
        imageViewlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginInput.setText("");
            }
        });
        ImageView imageViewpassword = view.findViewById(R.id.imageViewClearPassword);
        imageViewpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordInput.setText("");
            }
        });

        // The watchers are added after the setText calls above, so that prefill does not run them.
        // Each icon keeps its layout visibility until its text first changes.
        loginInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0)
                    imageViewlogin.setVisibility(View.VISIBLE);
                else
                    imageViewlogin.setVisibility(View.GONE);
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() > 0)
                    imageViewpassword.setVisibility(View.VISIBLE);
                else
                    imageViewpassword.setVisibility(View.GONE);
            }
        });
    }
}
