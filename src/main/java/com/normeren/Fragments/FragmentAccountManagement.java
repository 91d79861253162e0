/*
 * Lets the user delete their account through a confirmation dialog. Tapping the delete row opens a
 * dialog whose OK button is enabled only when the typed text equals a fixed confirmation word.
 * Pressing OK closes the dialog and, unless the selected car is a demo, sends an authenticated
 * HTTP DELETE. The response arrives on an OkHttp background thread, so each UI reaction is posted
 * back with runOnUiThread. On success a non-cancelable dialog reports the deletion, and its button
 * logs out and ends the process; a network failure or non-2xx status shows an error notice, and a
 * demo car gets a notice with no request.
 */
package com.normeren.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;

public class FragmentAccountManagement extends Fragment
{
    /**
     * Shared instance handed out by getInstance; it is public and static, so any code can read or
     * replace it.
     */
    public static FragmentAccountManagement instance;

    /**
     * Creates the fragment on the first call and returns the same object afterwards; there is no
     * locking, so calls are expected from one thread such as the UI thread.
     */
    public static FragmentAccountManagement getInstance()
    {
        if (instance == null)
            instance = new FragmentAccountManagement();
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_accountmanagement, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout buttonDeleteAccount = view.findViewById(R.id.buttonDeleteAccount);
        // Each tap builds a fresh dialog with its own listeners, so nothing from an earlier
        // confirmation attempt carries over.
        buttonDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout inflatedView;
                AlertDialog.Builder deletealertbuilder = new AlertDialog.Builder(getContext());
                // Inflated with a null parent because the dialog supplies its own window; the
                // layout must contain the edit text and both buttons looked up below.
                inflatedView = (LinearLayout) inflater.inflate(com.normeren.R.layout.error_message_delete_account, null);

                deletealertbuilder.setView(inflatedView);

                // show() both creates and displays the dialog, and the window exists only after
                // it, which is why the background is set on the next line.
                final AlertDialog dialoginstance = deletealertbuilder.show();
                // A transparent window background lets the inflated layout's own shape show
                // instead of the default dialog frame.
                dialoginstance.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                final EditText editTextAlert = inflatedView.findViewById(R.id.editTextInputDelete);

                final Button okbuttonalert = inflatedView.findViewById(R.id.okbuttonalert);
                Button cancelbuttonalert = inflatedView.findViewById(R.id.cancelbuttonalert);
                // The dialog rides in the button's tag so the listener can reach it from v alone;
                // the OK button below uses the same pattern.
                cancelbuttonalert.setTag(dialoginstance);
                cancelbuttonalert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ((AlertDialog)v.getTag()).cancel();
                    }
                });

                editTextAlert.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {}

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                    {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Exact, case-sensitive comparison with no trimming, so a trailing space
                        // or different letter case keeps the button disabled. The state is
                        // recomputed after every edit, so removing one character after a match
                        // disables it again. Before the first edit, the button's state comes only
                        // from the layout.
                        if (editTextAlert.getText().toString().equals("УДАЛИТЬ"))
                        {
                            okbuttonalert.setEnabled(true);
                            // The background swap mirrors the enabled flag, so the button looks
                            // active only while it can be pressed.
                            okbuttonalert.setBackground(getContext().getDrawable(R.drawable.gradientbutton));
                        }
                        else
                        {
                            okbuttonalert.setEnabled(false);
                            okbuttonalert.setBackground(getContext().getDrawable(R.drawable.lightbutton));
                        }
                    }
                });

                okbuttonalert.setTag(dialoginstance);
                okbuttonalert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        ((AlertDialog)v.getTag()).cancel();
                        // The confirmation dialog is already closed at this point, and demo cars
                        // never reach the server.
                        if (!BasicActivity.selectedCar.getIsDemo())
                        {
                            // A new client is built per tap. OkHttp consults authenticate only
                            // after the server answers with a 401 challenge, and then retries with
                            // Basic credentials read from the current user at that moment;
                            // returning null from authenticateProxy gives up on proxy challenges.
                            OkHttpClient postClient = new OkHttpClient()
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
                            postClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));
                            // DELETE with no body: the account to remove is identified only by the
                            // authenticated credentials.
                            final Request req = new Request.Builder().url("https://api.carowner.example/v2/api/public/user/selfdelete").delete().build();
                            // enqueue runs the call off the UI thread, and both callbacks below
                            // run on a background thread.
                            postClient.newCall(req).enqueue(new Callback() {
                                @Override
                                public void onFailure(Request request, IOException e)
                                {
                                    // Posted to the UI thread because dialogs cannot be shown from
                                    // the callback thread.
                                    getActivity().runOnUiThread(() -> StaticHelper.createanotify_single("Ошибка", "При удалении произошла ошибка, обратитесь в клиентский отдел.", getContext(), "Ок"));
                                }
                                @Override
                                public void onResponse(Response response) throws IOException
                                {
                                    // Only the status is used, so the body is closed first to
                                    // release the connection. isSuccessful reads the status line
                                    // and is true for 200 to 299, so a 204 counts as success while
                                    // a 404 takes the else branch.
                                    response.body().close();
                                    if (response.isSuccessful())
                                    {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                //Делаем поп-ап о выходе- сообщаем, что все нормально
                                                LayoutInflater exitinflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                                                final AlertDialog.Builder builder = new AlertDialog.Builder(FragmentAccountManagement.this.getContext());
                                                // Reuses the single-message layout; its button with
                                                // id cancelbuttonalert is relabelled below and
                                                // serves as the exit button.
                                                LinearLayout inflatedViewExit = (LinearLayout) exitinflater.inflate(com.normeren.R.layout.error_message_single, null);
                                                builder.setView(inflatedViewExit);

                                                final TextView errorMessageLabel = inflatedViewExit.findViewById(R.id.errormessagelabel);
                                                errorMessageLabel.setText("Внимание");
                                                TextView messageTextView = inflatedViewExit.findViewById(R.id.messagetext);
                                                messageTextView.setText("Учетная запись успешно удалена");
                                                Button okButton = inflatedViewExit.findViewById(R.id.cancelbuttonalert);
                                                okButton.setText("Выход");

                                                final AlertDialog dialoginstance = builder.show();
                                                // Not cancelable, so neither the back key nor an
                                                // outside tap can dismiss it; the exit button is the
                                                // only way out.
                                                dialoginstance.setCancelable(false);
                                                dialoginstance.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                                okButton.setTag(dialoginstance);
                                                okButton.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v)
                                                    {
                                                        ((AlertDialog) v.getTag()).cancel();
                                                        // Calls BasicActivity.LogOut(true) and then ends the
                                                        // whole process with System.exit(0), so the deleted
                                                        // account's screens cannot be returned to.
                                                        BasicActivity.LogOut(true);
                                                        System.exit(0);
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    else
                                    {
                                        // A non-2xx status gets the same message as a network
                                        // failure, so the user cannot tell the two apart.
                                        getActivity().runOnUiThread(() -> StaticHelper.createanotify_single("Ошибка", "При удалении произошла ошибка, обратитесь в клиентский отдел.", getContext(), "Ок"));
                                    }
                                }
                            });
                        }
                        else
                        {
                            // Runs directly inside the click listener, already on the UI thread,
                            // and no network call is made.
                            StaticHelper.createanotify_single("Демо", "Это демо-аккаунт, его невозможно удалить", getContext(), "Ок");
                        }
                    }
                });
            }
        });
    }
}
