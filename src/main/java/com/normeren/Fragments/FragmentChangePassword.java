/*
 * Validates the two password fields on the main thread, then updatePassword posts the new password
 * asynchronously, so the reply arrives on OkHttp's background thread. On success that thread
 * updates the shared NormeRenApp.currentUser and, when the saved login belongs to the same user,
 * the stored login as well. Only then does it post the result dialog to the UI thread, and only if
 * the fragment is still attached to an activity.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.normeren.Database.User;
import com.normeren.Helpers.StaticData;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for changing the account password. On success the new password replaces the one the app
 * holds and, when this login is saved, the saved one, so the next connection uses it.
 */
public class FragmentChangePassword extends Fragment {
    /**
     * Static, so every getInstance call after the first returns this same fragment.
     */
    public static FragmentChangePassword instance;
    /**
     * Both fields are set in onViewCreated and later read by the button's click listener.
     */
    private EditText editTextPassword;
    private EditText editTextPasswordRepeat;

    public static FragmentChangePassword getInstance()
    {
        if (instance == null)
            instance = new FragmentChangePassword();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        editTextPassword = view.findViewById(R.id.textFieldPassword);
        editTextPasswordRepeat = view.findViewById(R.id.textFieldPasswordRepeat);
        Button buttonConfirmPassword = view.findViewById(R.id.buttonConfirmPassword);
        buttonConfirmPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Both inputs are trimmed, so surrounding spaces are neither compared nor sent: "
                // abc " and "abc" count as a match, and the value sent is "abc".
                String password = editTextPassword.getText().toString().trim();
                if (password.isEmpty())
                    StaticHelper.makeToast("Введите новый пароль");
                else if (!password.equals(editTextPasswordRepeat.getText().toString().trim()))
                    StaticHelper.makeToast("Пароли не совпадают");
                else
                    updatePassword(password);
            }
        });
    }

    /**
     * Posts {"password": newPassword} with the current credentials, sent after the 401 challenge.
     */
    public void updatePassword(final String newPassword)
    {
        // A new client is built for each request. The authenticator reads the login and password
        // from currentUser at the moment the 401 arrives and resends the request with a Basic
        // Authorization header.
        OkHttpClient okHttpClient = new OkHttpClient()
                .setAuthenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Proxy proxy, Response response) throws IOException {
                        String credential = Credentials.basic(NormeRenApp.currentUser.login, NormeRenApp.currentUser.password);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }

                    @Override
                    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                        // Returning null declines proxy authentication, so a 407 reply is passed
                        // back as the final response.
                        return null;
                    }
                });
        // Restricts the client to HTTP/1.1, so HTTP/2 is never negotiated.
        okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
        JSONObject json = new JSONObject();
        try {
            // The key is a fixed non-null string; the catch only satisfies JSONException, which is
            // a checked exception.
            json.put("password", newPassword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // For the password "abc" the request body is {"password":"abc"}.
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

        final Request request = new Request.Builder().url(StaticData.changePasswordURL).post(body).build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Network callbacks run off the main thread, and getActivity returns null once the
                // fragment has been detached.
                if (getActivity() == null) return; // the user has left the screen
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticHelper.createanotify_single("Внимание", "Произошла ошибка при смене пароля", getContext(), "Ок");
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Only the status code is used, so the body is closed unread, which releases the
                // connection.
                response.body().close();
                final boolean success = response.isSuccessful();
                // isSuccessful is true for any status code from 200 to 299.
                if (success) {
                    // The saved login is rewritten only when it is this user's.
                    User saved = NormeRenApp.db.loadUser();
                    // The in-memory password changes whether or not the login is saved, so later
                    // authentications in this run use the new value.
                    NormeRenApp.currentUser.password = newPassword;
                    if (NormeRenApp.currentUser.login.equals(saved.login))
                        NormeRenApp.saveLogin();
                }
                // The password update above has already happened by this point, so leaving the
                // screen drops only the dialog, not the change.
                if (getActivity() == null) return; // the user has left the screen
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // success is captured as a final local so this runnable, which executes
                        // later on the UI thread, can read it.
                        StaticHelper.createanotify_single("Внимание", success ? "Пароль успешно изменен." : "Произошла ошибка при смене пароля", getContext(), "Ок");
                    }
                });
            }
        });
    }
}
