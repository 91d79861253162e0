/*
 * Shows a checkbox for consent to SMS notifications and sends its state to the server when the
 * confirm button is pressed. The checkbox starts from BasicActivity.currentUser.sms_agreed. That
 * cached flag changes only after the server accepts the save, so a failed save leaves it unchanged
 * while the checkbox keeps the user's choice. The POST carries a one-field JSON body and answers
 * authentication challenges with Basic credentials. Callbacks arrive off the UI thread and post
 * their dialogs or toast back to it.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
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

public class FragmentAgreeForSmsNotifications extends Fragment
{
    public static FragmentAgreeForSmsNotifications instance;
    /**
     * Kept as a field so the success callback can read the checked state after the request
     * returns.
     */
    private CheckBox checkBox;

    public static FragmentAgreeForSmsNotifications getInstance()
    {
        if (instance == null)
            instance = new FragmentAgreeForSmsNotifications();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_smsnotifications, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        checkBox = view.findViewById(R.id.checkBoxAgreeForSmsNotifications);
        // The checkbox is reset from the cached flag each time the view is created.
        checkBox.setChecked(BasicActivity.currentUser.sms_agreed);
        Button buttonConfirmSmsNotifications = view.findViewById(R.id.buttonConfirmSmsNotifications);

        buttonConfirmSmsNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Credentials are read from the current user only when the server answers with a
                // 401 challenge; proxy challenges are not answered.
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
                okHttpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
                // For example, a checked box sends {"agree":true}, and an unchecked box sends
                // {"agree":false}.
                JSONObject json = new JSONObject();
                try {
                    json.put("agree", checkBox.isChecked());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), json.toString());

                final Request request = new Request.Builder().url("https://api.carowner.example/v2/api/public/user/sms-notify").post(body).build();
                // enqueue returns at once, and the callbacks below run on an OkHttp background
                // thread.
                okHttpClient.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                    StaticHelper.createanotify_single("Внимание", "Произошла ошибка при сохранении настройки рассылки, проблемы с подключением к интернету", getContext(), "Ок");
                            }
                        });
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        // The body is unused, so it is closed before the status is checked to free
                        // the connection.
                        response.body().close();
                        if (response.isSuccessful()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Stores the checkbox state as it is when the response
                                    // arrives. This matches the value sent unless the box was
                                    // toggled while the request was in flight.
                                    BasicActivity.currentUser.sms_agreed = checkBox.isChecked();
                                    StaticHelper.makeToast("Настройки SMS-рассылки сохранены");
                                }
                            });
                        }
                        else
                        {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // %s turns the integer status into text, so a 500 response
                                    // produces a message ending in 500.
                                    StaticHelper.createanotify_single("Внимание", String.format("Произошла ошибка при сохранении настройки рассылки.\nОшибка сервера %s", response.code()), getContext(), "Ок");
                                }
                            });
                        }
                    }
                });
            }
        });
    }

}
