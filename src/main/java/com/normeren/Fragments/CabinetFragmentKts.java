/*
 * Displays the current user's KTS agreement and car list, filters that list from a search field,
 * opens a web payment page for a typed sum, and warns about background location access and Google
 * Play Services. onViewCreated reads NormeRenApp.currentUser, builds the adapter and wires the
 * search field, pay button and dialogs. searchCars rebuilds a filtered list from
 * currentUser.carListKts and hands it to the adapter. Both the text watcher and updateView call
 * it, so a refresh keeps the typed filter. The fragment itself is cached in the static instance
 * field.
 */
package com.normeren.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.normeren.Adapters.CabinetKtsCarListAdapter;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.kts.AgreementKts;
import com.normeren.NormeRenApp;
import com.normeren.R;

import java.util.ArrayList;

/**
 * Shows the KTS agreement (name, agreement number, balance) and its car list, taken from
 * NormeRenApp.currentUser. Tapping a car stores it as selectedCarKts and broadcasts
 * ON_OPEN_BUTTON_KTS_FRAGMENT.
 */
public class CabinetFragmentKts extends Fragment {

    private TextView textViewName;
    private TextView textViewAgreement;
    private TextView textViewBalance;
    private RecyclerView recyclerViewCarList;
    /**
     * Created in onViewCreated and null until then, which is what updateView checks before
     * touching the list.
     */
    private CabinetKtsCarListAdapter adapter;
    private EditText editTextSearch;
    private EditText editTextSumToPay;
    private Button payButton;

    public static CabinetFragmentKts instance;

    /**
     * Returns the cached fragment, creating it on the first call, so every caller gets the same
     * object for the life of the process.
     */
    public static CabinetFragmentKts getInstance(){
        if(instance==null)
            instance=new CabinetFragmentKts();
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_cabinet_kts,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // NormeRenApp.currentUser, its carListKts and its agreementKts must already be set when the
        // view is created.
        adapter = new CabinetKtsCarListAdapter(NormeRenApp.currentUser.carListKts);
        recyclerViewCarList = view.findViewById(R.id.recyclerViewCarlistKts);
        // A RecyclerView lays out no rows until it has a layout manager, so this must be set along
        // with the adapter.
        recyclerViewCarList.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewCarList.setAdapter(adapter);
        textViewName =view.findViewById(R.id.textViewUserNameKts);
        textViewAgreement=view.findViewById(R.id.textViewAgreementNumKts);
        textViewBalance=view.findViewById(R.id.textViewBalanceKts);
        payButton = view.findViewById(R.id.buttonPayKts);
        // The pay button's listener uses this local reference, so a click sends the fields of the
        // agreement object read here.
        AgreementKts agreement = NormeRenApp.currentUser.agreementKts;
        textViewName.setText(agreement.client_first_name);
        textViewAgreement.setText(agreement.agreement_num);
        textViewBalance.setText(agreement.money);
        adapter.setOnCarClickListener(new CabinetKtsCarListAdapter.OnKtsCarClickListener() {
            @Override
            public void onCarClick(int position) {
                // The position indexes the adapter's current list, which may be a search result,
                // so the car taken is the row the user saw, not the car at that index in
                // carListKts.
                NormeRenApp.currentUser.selectedCarKts=adapter.getCarList().get(position);
                StaticHelper.SendBroadcastMessage(EventsCodes.ON_OPEN_BUTTON_KTS_FRAGMENT);
            }
        });

        editTextSearch = view.findViewById(R.id.editTextSearchKts);
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Tests the field's whole text, but the query is trimmed. For example, typing "  "
                // is non-empty and trims to "", which every string contains, so all cars match.
                // Clearing the field hands the adapter currentUser.carListKts directly.
                if(!editTextSearch.getText().toString().isEmpty()) {
                    searchCars(s.toString().trim());
                }else{
                    adapter.setCarList(NormeRenApp.currentUser.carListKts);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editTextSumToPay = view.findViewById(R.id.editTextSumToPayKts);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked. The typed sum goes into the URL unchanged as its last
                // path segment, after the agreement number and the client phone, each inserted by
                // %s.
                if(!editTextSumToPay.getText().toString().isEmpty()){
                    Uri webpage = Uri.parse(String.format(
                            "https://payments.example/agreement_payment/%s/%s/%s",
                            agreement.agreement_num,
                            agreement.client_phone,
                            editTextSumToPay.getText().toString()
                    ));
                    // ACTION_VIEW on an https URI lets the system pick an app that opens web
                    // pages, normally a browser.
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(intent);
                }else{
                    // The toast asks the user to enter the amount to pay.
                    StaticHelper.makeToast("Введите сумму для оплаты");
                }

            }
        });

        // Background location is a separate runtime permission from API 29 (Q), so the notice
        // appears only on those versions and only while it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(getContext(),
                    android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Two-button notice saying that background location is needed to track position
                // after an alarm is sent, and that "allow all the time" must be chosen.
                StaticHelper.createanotify_double(
                        "Внимание",
                        "Чтобы отслеживать изменения местоположения после отправки тревоги, приложению Demoapp требуется разрешение на отслеживание местоположения в фоновом режиме. " +
                                "Необходимо выбрать пункт \"Разрешить в любом режиме\"",
                        getContext(),
                        "Настройки",
                        new View.OnClickListener() {
                            // The button's tag holds its own dialog, which is cancelled before the
                            // app's settings screen, where the permission is granted, opens.
                            @Override
                            public void onClick(View buttonYes) {
                                ((AlertDialog) buttonYes.getTag()).cancel();
                                // ACTION_APPLICATION_DETAILS_SETTINGS with a "package" URI opens
                                // this app's own settings page.
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getContext().getPackageName(), null));
                                startActivity(intent);
                            }
                        });
            }
        }

        // playServicesAvailable returns false only for an error the user cannot resolve, so this
        // exit dialog appears only in that case.
        if(!playServicesAvailable()){
            AlertDialog alert = StaticHelper.createanotify_single("Внимание" ,
                    "Приложение не может работать без Google Play Services, поэтому будет закрыто.",
                    requireContext(),
                    "Ok");
            // Back presses and outside touches do not close the dialog, so it is dismissed only
            // through its button, which then triggers the exit.
            alert.setCancelable(false);
            alert.setCanceledOnTouchOutside(false);
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Ends the whole process, not only the activity.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * For a resolvable error it shows Google's own error dialog and still returns true, so the
     * caller does not stack its exit dialog on top. That dialog closes the activity when
     * dismissed.
     */
    private boolean playServicesAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int result = apiAvailability.isGooglePlayServicesAvailable(requireContext());
        if (result != ConnectionResult.SUCCESS) {
            if (!apiAvailability.isUserResolvableError(result)) {
                return false;
            }
            // Resolvable error: let the user fix it, the activity closes when the dialog is dismissed
            Dialog dialog = apiAvailability.getErrorDialog(this, result, 9000);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            // Finishes only the hosting activity, unlike the unresolvable path, which exits the
            // process.
            dialog.setOnDismissListener(dialog1 -> requireActivity().finish());
            dialog.show();
            return true;
        }
        return true;
    }

    /**
     * Can be called from any thread; the list is swapped on the UI thread. It does nothing until
     * the view has created the adapter, nor while this fragment is detached. A typed query stays
     * applied to the new list.
     */
    public synchronized void updateView() {
        if (adapter != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty field gives "", which every car matches, so this also restores the
                    // full list.
                    searchCars(editTextSearch.getText().toString().trim());
                }
            });
        }
    }

    /**
     * Matches case-insensitively on car_brand_serie or car_reg_num. For example, the query "ab12"
     * keeps a car whose car_reg_num is "AB123". It builds a new list on each call and never
     * changes carListKts.
     */
    void searchCars(String query){
        ArrayList<AgreementKts> searchCarList = new ArrayList<AgreementKts>();
        for(AgreementKts car : NormeRenApp.currentUser.carListKts) {
            if(car.car_brand_serie.toLowerCase().contains(query.toLowerCase())||
                    car.car_reg_num.toLowerCase().contains(query.toLowerCase())){
                searchCarList.add(car);
            }

        }
        adapter.setCarList(searchCarList);
    }
}
