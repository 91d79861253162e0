/*
 * Lets the user change the account e-mail address. The confirm button passes the field's text to
 * updateEmail, which validates it locally and, if it is valid, posts it as JSON with Basic
 * credentials supplied on challenge. updateEmail is public, and its showPopups flag chooses the
 * feedback. With popups, success and each failure get a dialog; without them, success gives a
 * short toast and failures are silent. Invalid input never reaches the network and only shows a
 * toast, and callbacks post all UI work to the UI thread.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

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
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChangeEmail extends Fragment {
    public static FragmentChangeEmail instance;
    /**
     * Kept as a field so the click listener can read the current text when the button is pressed.
     */
    private EditText editTextEmail;

    public static FragmentChangeEmail getInstance()
    {
        if (instance == null)
            instance = new FragmentChangeEmail();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_changemail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        editTextEmail = view.findViewById(R.id.textFieldEmail);
        Button buttonConfirmEmail = view.findViewById(R.id.buttonConfirmEmail);
        buttonConfirmEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                String emailvalue = editTextEmail.getText().toString();
                // Called with popups on, since the user pressed the button explicitly.
                updateEmail(emailvalue, true);
            }
        });
    }

    /**
     * newEmail must be non-null because isEmpty is called on it. The method returns as soon as the
     * request is queued, and the outcome is reported later from the callback.
     */
    public void updateEmail(final String newEmail, final boolean showPopups)
    {
        boolean isValid = true;
        Pattern p = Pattern.compile("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9_-]+");
        if (newEmail.isEmpty())
            isValid = false;
        else if (!p.matcher(newEmail).matches())
            isValid = false;

        // Invalid input goes to the else branch, which shows a toast whatever showPopups is.
        if (isValid)
        {
            OkHttpClient okHttpClient = new OkHttpClient()
                    .setAuthenticator(new Authenticator() {
                        @Override
                        public Request authenticate(Proxy proxy, Response response) throws IOException {
                            String credential = Credentials.basic(NormeRenApp.currentUser.login, NormeRenApp.currentUser.password);
                            return response.request().newBuilder().header("Authorization", credential).build();
                        }

                        @Override
                        public Request authenticateProxy(Proxy proxy, Response response) throws IOException {
                            return null;
                        }
                    });
            // Limits the client to HTTP/1.1, so HTTP/2 is never negotiated.
            okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
            JSONObject json = new JSONObject();
            try {
                json.put("email", newEmail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

            final Request request = new Request.Builder().url("https://api.carowner.example/v2/api/public/user/update").post(body).build();
            // enqueue returns at once, and both callbacks run on an OkHttp background thread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    if (getActivity() == null) return; // the user has left the screen
                    // With popups off, a network failure produces no feedback at all.
                    if (showPopups)
                    {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                StaticHelper.createanotify_single("Внимание", "Произошла ошибка при смене адреса электронной почты", getContext(), "Ок");
                            }
                        });
                    }
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    // Only the status is used, so the body is closed first to free the connection;
                    // isSuccessful is true for codes 200 to 299.
                    response.body().close();
                    if (getActivity() == null) return; // the user has left the screen
                    if (response.isSuccessful()) {
                        if (showPopups)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StaticHelper.createanotify_single("Внимание", "Адрес электронной почты успешно изменен.", getContext(), "Ок");
                                }
                            });
                        }
                        else
                        {
                            // Quiet mode still confirms success, but with a toast instead of a
                            // dialog.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StaticHelper.makeToast("Адрес электронной почты сохранен");
                                }
                            });
                        }
                    }
                    else
                    {
                        // A non-2xx status with popups off produces no feedback.
                        if (showPopups)
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    StaticHelper.createanotify_single("Внимание", "Произошла ошибка при смене адреса электронной почты", getContext(), "Ок");
                                }
                            });
                        }
                    }
                }
            });
        }
        else
            StaticHelper.makeToast("Корректно заполните e-mail");
    }
}
