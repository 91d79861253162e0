/*
 * Shows the selected car and its agreement, and lets the user top up the agreement balance through
 * a web payment page. The static BasicActivity.selectedCar and BasicActivity.currentUser supply
 * all displayed data, and two SharedPrefs flags, "isAskedAboutSmsNotifications" and "DNDEmail",
 * decide whether the SMS prompt and the email prompt appear. A click on the payment button runs
 * onClick, which checks the entered sum, may first ask for an email and post it to the user update
 * endpoint, and then calls pay. pay posts the agreement and amount and opens the returned URL.
 * Both network calls answer on an OkHttp background thread, so each UI step is posted back with
 * runOnUiThread.
 */
package com.normeren.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Database.SharedPrefs;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.Agreement;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.net.Proxy;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("All")
public class CabinetFragment extends Fragment implements View.OnClickListener{
    /**
     * Shared static reference to the fragment; getInstance creates it on the first call and
     * returns that same object on every later call.
     */
    public static CabinetFragment instance;

    public static CabinetFragment getInstance(){
        if(instance==null){
            instance = new CabinetFragment();
        }
        return instance;
    }

    /**
     * Only inflates the layout without attaching it to the container; the fields are filled later
     * in onViewCreated.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cabinet, container, false);
    }

    /**
     * Refreshes only the agreement fields, and finds them through getActivity() rather than
     * through the fragment's view. The outer try turns a missing activity or a null agreement into
     * a printed stack trace instead of a crash.
     */
    public void update(){
        try{
            Agreement agreement = BasicActivity.selectedCar.getAgreement();
            JSONObject tariff = agreement.tariff;
            TextView clientfiotextview = getActivity().findViewById(R.id.clientfiotextview);
            if (clientfiotextview != null) {
                clientfiotextview.setText(agreement.owner);
            }
            TextView tarifnametextview = getActivity().findViewById(R.id.tarifnametextview);
            if (tarifnametextview != null) {
                tarifnametextview.setText(agreement.tariff_name);
            }
            // Kept in its own try because JSONObject.get throws when the tariff has no "months"
            // key; the price then keeps its old text while the balance is still updated. For
            // example, a tariff_price of 1500 and months of 3 give "1500 руб за 3 мес".
            try{
                TextView tarifpricetextview = getActivity().findViewById(R.id.tarifpricetextview);
                if (tarifpricetextview != null) {
                    tarifpricetextview.setText(agreement.tariff_price+ " руб за " + tariff.get("months") + " мес");
                }
            }catch (Exception e) {e.printStackTrace();}
            TextView balancetextview = getActivity().findViewById(R.id.balancetextview);
            if (balancetextview != null) {
                balancetextview.setText(agreement.balance+ " руб");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills the car and agreement fields, wires the payment button and shows the start-up notices.
     * With no selected car nothing is done at all, and the payment button then gets no click
     * listener.
     */
    public void onViewCreated(View view, Bundle savedInstanceState){
        if (BasicActivity.selectedCar != null) {
            TextView palnumviewtext = view.findViewById(R.id.palnumviewtext);
            if (palnumviewtext != null) {
                palnumviewtext.setText(BasicActivity.selectedCar.sn);
            }
            TextView markmodeltextview = view.findViewById(R.id.markmodeltextview);
            if (markmodeltextview != null) {
                markmodeltextview.setText(BasicActivity.selectedCar.model);
            }
            TextView vinnumtextview = view.findViewById(R.id.vinnumtextview);
            if (vinnumtextview != null) {
                vinnumtextview.setText(BasicActivity.selectedCar.vin);
            }
            TextView pincodetextview = view.findViewById(R.id.pincodetextview);
            if (pincodetextview != null) {
                pincodetextview.setText(String.valueOf(BasicActivity.selectedCar.pinCode));
            }
            Agreement agreement = BasicActivity.selectedCar.getAgreement();
            // Without an agreement, the owner, tariff and balance fields keep their layout
            // defaults, but the payment button is still wired below.
            if(agreement!=null){
                JSONObject tariff = agreement.tariff;

                TextView clientfiotextview = view.findViewById(R.id.clientfiotextview);
                if (clientfiotextview != null) {
                    clientfiotextview.setText(agreement.owner);
                }
                TextView tarifnametextview = view.findViewById(R.id.tarifnametextview);
                if (tarifnametextview != null) {
                    tarifnametextview.setText(agreement.tariff_name);
                }
                try{
                    TextView tarifpricetextview = view.findViewById(R.id.tarifpricetextview);
                    if (tarifpricetextview != null) {
                        tarifpricetextview.setText(agreement.tariff_price+ " руб за " + tariff.get("months") + " мес");
                    }
                }catch (Exception e) {e.printStackTrace();}
                TextView balancetextview = view.findViewById(R.id.balancetextview);
                if (balancetextview != null) {
                    balancetextview.setText(agreement.balance+ " руб");
                }
            }
            View paymentcallbutton = view.findViewById(R.id.paymentcallbutton);
            // Unlike the text views, the button is not null-checked, so the layout must contain
            // it; this fragment is the listener, and a click goes to onClick.
            paymentcallbutton.setOnClickListener(this);
            // The SMS prompt and the suspension notice apply only to a non-demo car whose user has
            // role_id, owner_sp_id and owner_firm_id all equal to 0; every other user sees
            // neither.
            if (!BasicActivity.selectedCar.getIsDemo() && BasicActivity.currentUser.role_id==0 && BasicActivity.currentUser.owner_sp_id==0 && BasicActivity.currentUser.owner_firm_id==0) {
                // The prompt appears while the user has not agreed to SMS and the flag is unset.
                // Only the two buttons set the flag, so a dialog closed another way is shown again
                // on the next view creation.
                if (!BasicActivity.currentUser.sms_agreed && !SharedPrefs.read("isAskedAboutSmsNotifications", false)) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    LayoutInflater inflater_agree_sms = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    LinearLayout layout_agree_sms = (LinearLayout) inflater_agree_sms.inflate(R.layout.error_message_agree_for_sms_notifications, null);
                    builder.setView(layout_agree_sms);
                    AlertDialog dialog_agree_sms = builder.show();
                    // Attached to dismissal so the suspension notice appears after the prompt
                    // closes instead of on top of it; cancel() on the dialog also dismisses it, so
                    // both buttons lead here.
                    if (BasicActivity.selectedCar.getRules().isSuspendedForNonPayment) {
                        dialog_agree_sms.setOnDismissListener(di -> StaticHelper.createanotify_single("Внимание", "Договор приостановлен по балансу. Доступна только оплата.", requireContext(), "Ок"));
                    }
                    // Makes the window background transparent, so only the inflated layout's own
                    // background is visible.
                    dialog_agree_sms.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    final Button buttonGoToSmsSettings = layout_agree_sms.findViewById(R.id.buttonGoToSmsSettings);
                    // The dialog is stored as the button's tag so the listener can get it back
                    // from the clicked view.
                    buttonGoToSmsSettings.setTag(dialog_agree_sms);
                    final Button cancelbuttonalert = layout_agree_sms.findViewById(R.id.cancelbuttonalert);
                    cancelbuttonalert.setTag(dialog_agree_sms);
                    buttonGoToSmsSettings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPrefs.write("isAskedAboutSmsNotifications", true);
                            ((AlertDialog) v.getTag()).cancel();
                            // Only broadcasts the event; opening the SMS settings is left to
                            // whatever receives EventsCodes.ON_OPEN_SMS_SETTINGS.
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_SMS_SETTINGS);
                        }
                    });
                    cancelbuttonalert.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPrefs.write("isAskedAboutSmsNotifications", true);
                            ((AlertDialog) v.getTag()).cancel();
                        }
                    });
                } else {
                    // When no prompt is due, the suspension notice is shown at once.
                    if (BasicActivity.selectedCar.getRules().isSuspendedForNonPayment) {
                        StaticHelper.createanotify_single("Внимание", "Договор приостановлен по балансу. Доступна только оплата.", this.requireContext(), "Ок");
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Climbs three parents from the clicked button to reach the container that holds
        // inputsummtext, so the lookup depends on that exact nesting in the layout; a different
        // depth gives a null here and a crash.
        View parentView = (View)view.getParent().getParent().getParent();
        EditText summText = parentView.findViewById(R.id.inputsummtext);
        String summStr = summText.getText().toString();

        if (!summStr.isEmpty()){
            // Only emptiness is checked before parsing; a sum that is not an int (above
            // 2147483647) asks for the sum again.
            final int sum;
            try {
                sum = Integer.parseInt(summStr);
            } catch (NumberFormatException e) {
                StaticHelper.makeToast("Введите сумму пополнения");
                return;
            }

            // A null email always brings the prompt, even with "DNDEmail" set, whereas an empty
            // email brings it only while that flag is unset. For example, email "" with "DNDEmail"
            // true goes straight to pay.
            if (BasicActivity.currentUser.email==null || (BasicActivity.currentUser.email.isEmpty() && !SharedPrefs.read("DNDEmail", false))){
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                LayoutInflater inflater_input_email = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layout_input_email = (LinearLayout) inflater_input_email.inflate(R.layout.error_message_input_email, null);
                builder.setView(layout_input_email);
                AlertDialog dialog_input_email = builder.show();
                dialog_input_email.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                final EditText alertEditTextEmail = layout_input_email.findViewById(R.id.editTextInputEmail);
                final Button buttonSaveEmail = layout_input_email.findViewById(R.id.buttonSaveEmail);
                final Button cancelbuttonalert = layout_input_email.findViewById(R.id.cancelbuttonalert);
                final Button buttonSkip = layout_input_email.findViewById(R.id.buttonSkip);
                final CheckBox alertCheckBoxDND = layout_input_email.findViewById(R.id.checkBoxDNDEmail);
                // Each button carries the dialog as its tag, so its listener can close it.
                cancelbuttonalert.setTag(dialog_input_email);
                buttonSkip.setTag(dialog_input_email);
                buttonSaveEmail.setTag(dialog_input_email);

                cancelbuttonalert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AlertDialog)v.getTag()).cancel();
                    }
                });
                // Skip pays without saving an email; a checked box stores "DNDEmail", so later
                // payments with an empty email no longer prompt.
                buttonSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (alertCheckBoxDND.isChecked()){
                            SharedPrefs.write("DNDEmail", true);
                        }
                        if (!BasicActivity.selectedCar.getIsDemo()) {
                            pay(sum);
                        } else {
                            StaticHelper.makeToast("Демо");
                        }
                        ((AlertDialog)v.getTag()).cancel();
                    }
                });
                buttonSaveEmail.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        String email = alertEditTextEmail.getText().toString();
                        Pattern p = Pattern.compile("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-zA-Z0-9_-]+");

                        if (!email.isEmpty() && p.matcher(email).matches()) {
                            // OkHttp calls authenticate only after the server answers with an
                            // authentication challenge; the retried request then carries Basic
                            // credentials from NormeRenApp.currentUser. Returning null from
                            // authenticateProxy gives up on proxy challenges.
                            com.squareup.okhttp.OkHttpClient httpClient = new com.squareup.okhttp.OkHttpClient().setAuthenticator(new com.squareup.okhttp.Authenticator() {
                                @Override
                                public com.squareup.okhttp.Request authenticate(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
                                    String credential = Credentials.basic(NormeRenApp.currentUser.login, NormeRenApp.currentUser.password);
                                    return response.request().newBuilder().header("Authorization", credential).build();
                                }

                                @Override
                                public com.squareup.okhttp.Request authenticateProxy(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
                                    return null;
                                }
                            });
                            // Restricts the client to HTTP/1.1.
                            httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));

                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("email", email);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            RequestBody body = RequestBody.create(MediaType.parse("application/json"), jsonObject.toString());
                            com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                                    .url("https://app.carservice.example/v2/api/public/user/update")
                                    .post(body)
                                    .build();
                            httpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
                                @Override
                                public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                                    // Callbacks run on an OkHttp thread after the fragment may
                                    // have been detached, so a missing activity ends the callback
                                    // before any UI work.
                                    if (getActivity() == null) return; // the user has left the screen
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            StaticHelper.createanotify_single("Внимание", "Произошла ошибка при сохранении адреса электронной почты", getContext(), "Ок");
                                        }
                                    });
                                }
                                @Override
                                public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                                    // The body is closed at once because only the status code is
                                    // used.
                                    response.body().close();
                                    if (getActivity() == null) return; // the user has left the screen
                                    if(response.isSuccessful()){
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The saved email is kept locally, so the next
                                                // payment goes straight on.
                                                BasicActivity.currentUser.email = email;
                                                // Setting "DNDEmail" as well keeps the prompt away
                                                // even if the stored email later becomes empty.
                                                SharedPrefs.write("DNDEmail", true);
                                                ((AlertDialog)v.getTag()).cancel();
                                                StaticHelper.makeToast("Адрес электронной почты сохранен");
                                                if (!BasicActivity.selectedCar.getIsDemo()) {
                                                    // The sum was captured as a final local in onClick,
                                                    // so the payment uses the amount entered before the
                                                    // dialog opened.
                                                    pay(sum);
                                                } else {
                                                    StaticHelper.makeToast("Демо");
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                StaticHelper.createanotify_single("Внимание", "Произошла ошибка при сохранении адреса электронной почты", getContext(), "Ок");
                                            }
                                        });
                                    }
                                }
                            });
                        }
                        else {
                            // An empty or non-matching address keeps the dialog open so it can be
                            // corrected.
                            StaticHelper.makeToast("Корректно заполните e-mail");
                        }
                    }
                });
            } else {
                if (!BasicActivity.selectedCar.getIsDemo()) {
                    pay(sum);
                } else {
                    StaticHelper.makeToast("Демо");
                }
            }
        } else {
            StaticHelper.makeToast("Введите сумму пополнения");
        }
    }

    /**
     * Posts the agreement number and provider together with the amount, then opens the payment URL
     * from the answer. The multiplication uses a long, so even the largest int sum, 2147483647,
     * gives 214748364700 without overflow.
     */
    private void pay(final int sum) {
        com.squareup.okhttp.OkHttpClient httpClient = new com.squareup.okhttp.OkHttpClient().setAuthenticator(new com.squareup.okhttp.Authenticator() {
            @Override
            public com.squareup.okhttp.Request authenticate(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
                String credential = Credentials.basic(NormeRenApp.currentUser.login, NormeRenApp.currentUser.password);
                return response.request().newBuilder().header("Authorization", credential).build();
            }
            @Override
            public com.squareup.okhttp.Request authenticateProxy(Proxy proxy, com.squareup.okhttp.Response response) throws IOException {
                return null;
            }
        });
        // Same HTTP/1.1 restriction and authenticator setup as the email update request.
        httpClient.setProtocols(Arrays.asList(Protocol.HTTP_1_1));

        JSONObject jsonObject = new JSONObject();
        try {
            Agreement agreement = BasicActivity.selectedCar.getAgreement();
            jsonObject.put("agreement_num", agreement.number);
            jsonObject.put("agreement_provider", agreement.provider);
            // amount is sent in hundredths of the entered sum
            jsonObject.put("summ", sum * 100L);
        } catch (JSONException e){
            e.printStackTrace();
        }

        Log.d("paymentPayload", jsonObject.toString());

        com.squareup.okhttp.RequestBody body = com.squareup.okhttp.RequestBody.create(com.squareup.okhttp.MediaType.parse("application/json"), jsonObject.toString());
        com.squareup.okhttp.Request request = new com.squareup.okhttp.Request.Builder()
                .url("https://app.carservice.example/v2/api/public/pay")
                .post(body)
                .build();
        // As with the email request, every UI reaction is posted back to the main thread.
        httpClient.newCall(request).enqueue(new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException e) {
                if (getActivity() == null) return; // the user has left the screen
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StaticHelper.createanotify_single("Внимание", "Произошла ошибка при оплате, проверьте ваше подключение к интернету.", getContext(), "Ок");
                    }
                });
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response response) throws IOException {
                // A 2xx body must be JSON with a boolean "status" plus "url" on success or
                // "message" on failure; any other body counts as a failed payment.
                if (getActivity() == null) { response.body().close(); return; } // the user has left the screen
                if(response.isSuccessful()){
                     try {
                         JSONObject result = new JSONObject(response.body().string());
                         // getBoolean and getString throw JSONException when the key is missing or
                         // has the wrong type, so such an answer falls through to the generic
                         // payment error below.
                         if(result.getBoolean("status")){
                            // With the default JSON multiplier, an entered 150 becomes 15000 in
                            // "summ".
                            final String url = result.getString("url");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Opens the returned URL in an external viewer. The
                                    // application context is not an Activity, so
                                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from
                                    // it.
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    NormeRenApp.getContext().startActivity(browserIntent);
                                }
                            });
                         } else {
                             // On a false status the server's own message is shown to the user
                             // unchanged.
                             final String errorMessage = result.getString("message");
                             getActivity().runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                     StaticHelper.createanotify_single("Ошибка", errorMessage, getContext(), "Ok");
                                 }
                             });
                         }
                     } catch (JSONException e) {
                         getActivity().runOnUiThread(new Runnable() {
                             @Override
                             public void run() {
                                 StaticHelper.createanotify_single("Внимание", "Произошла ошибка при оплате", getContext(), "Ок");
                             }
                         });
                     }
                } else {
                    // For a non-2xx status the body is closed unread and a generic error is shown.
                    response.body().close();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            StaticHelper.createanotify_single("Внимание", "Произошла ошибка при оплате", getContext(), "Ок");
                        }
                    });
                }
            }
        });
    }
}
