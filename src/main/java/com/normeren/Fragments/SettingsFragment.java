/*
 * Shows the settings screen, where seven notification checkboxes, each paired with a sound
 * checkbox, and a time-zone spinner are bound to values kept through SharedPrefs. onViewCreated
 * looks up the views, ties each sound box to its main box and wires the time-zone controls.
 * onResume then fills the boxes from stored values, which default to true. The notification flags
 * are stored only when the save button is pressed, while the time-zone index and its follow-device
 * flag are written as soon as they change. setDefaultTimeZone matches the device's current UTC
 * offset against the entries of the timeZones array.
 */
package com.normeren.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.normeren.Database.SharedPrefs;
import com.normeren.R;

import java.util.TimeZone;

public class SettingsFragment extends Fragment implements View.OnClickListener {
    /**
     * A public no-argument constructor lets the fragment framework re-create the fragment.
     */
    public SettingsFragment(){}
    public static SettingsFragment instance;
    /**
     * Creates the fragment on the first call and hands back the same object afterwards, through
     * the public static field.
     */
    public static SettingsFragment getInstance() {
        if (instance == null) instance = new SettingsFragment();
        return instance;
    }

    /**
     * Backs the spinner with the timeZones array, and setDefaultTimeZone reads its entries, so it
     * must be set before that method runs; onViewCreated sets it before onResume calls the method.
     */
    ArrayAdapter<CharSequence> spinnerAdapter;

    /**
     * Each main box turns a notification kind on, and its sound partner may be checked only while
     * the main box is, which the listeners in onViewCreated enforce.
     */
    private CheckBox checkBoxDoors,checkBoxDoorsSound;
    private CheckBox checkBoxEvacuation,checkBoxEvacuationSound;
    private CheckBox checkBoxIgnition,checkBoxIgnitionSound;
    private CheckBox checkBoxImpact,checkBoxImpactSound;
    private CheckBox checkBoxService,checkBoxServiceSound;
    private CheckBox checkBoxAlarm ,checkBoxAlarmSound;
    private CheckBox checkBoxPayment,checkBoxPaymentSound;
    private Spinner timeZoneSpinner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The null check lets a layout without the save button still load, while the other views
        // are used without such a check.
        Button saveButton = view.findViewById(R.id.savesettingsbutton);
        if (saveButton !=null) saveButton.setOnClickListener(this);

        checkBoxDoors = view.findViewById(R.id.enablenotifypush_doors);
        checkBoxDoorsSound = view.findViewById(R.id.enablenotifypush_doors_sound);

        checkBoxEvacuation = view.findViewById(R.id.enablenotifypush_evocuation);
        checkBoxEvacuationSound = view.findViewById(R.id.enablenotifypush_evocuation_sound);

        checkBoxIgnition = view.findViewById(R.id.enablenotifypush_ignition);
        checkBoxIgnitionSound = view.findViewById(R.id.enablenotifypush_ignition_sound);

        checkBoxImpact = view.findViewById(R.id.enablenotifypush_touchsensor);
        checkBoxImpactSound = view.findViewById(R.id.enablenotifypush_touchsensor_sound);

        checkBoxService = view.findViewById(R.id.enablenotifypush_service);
        checkBoxServiceSound = view.findViewById(R.id.enablenotifypush_service_sound);

        checkBoxAlarm = view.findViewById(R.id.enablenotifypush_alarm);
        checkBoxAlarmSound = view.findViewById(R.id.enablenotifypush_alarm_sound);

        checkBoxPayment = view.findViewById(R.id.enablenotifypush_payment);
        checkBoxPaymentSound = view.findViewById(R.id.enablenotifypush_payment_sound);

        // Unchecking a main box clears and disables its sound box, and checking it again only
        // re-enables the sound box, leaving it unchecked. The same pattern repeats for every pair
        // below.
        checkBoxDoors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxDoors.isChecked()) {
                    checkBoxDoorsSound.setChecked(false);
                    checkBoxDoorsSound.setEnabled(false);
                } else {
                    checkBoxDoorsSound.setEnabled(true);
                }
            }
        });
        checkBoxEvacuation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxEvacuation.isChecked()) {
                    checkBoxEvacuationSound.setChecked(false);
                    checkBoxEvacuationSound.setEnabled(false);
                } else {
                    checkBoxEvacuationSound.setEnabled(true);
                }
            }
        });

        checkBoxIgnition.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxIgnition.isChecked()) {
                    checkBoxIgnitionSound.setChecked(false);
                    checkBoxIgnitionSound.setEnabled(false);
                } else {
                    checkBoxIgnitionSound.setEnabled(true);
                }
            }
        });

        checkBoxImpact.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxImpact.isChecked()) {
                    checkBoxImpactSound.setChecked(false);
                    checkBoxImpactSound.setEnabled(false);
                } else {
                    checkBoxImpactSound.setEnabled(true);
                }
            }
        });

        checkBoxService.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxService.isChecked()) {
                    checkBoxServiceSound.setChecked(false);
                    checkBoxServiceSound.setEnabled(false);
                } else {
                    checkBoxServiceSound.setEnabled(true);
                }
            }
        });
        checkBoxAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxAlarm.isChecked()) {
                    checkBoxAlarmSound.setChecked(false);
                    checkBoxAlarmSound.setEnabled(false);
                } else {
                    checkBoxAlarmSound.setEnabled(true);
                }
            }
        });
        checkBoxPayment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!checkBoxPayment.isChecked()) {
                    checkBoxPaymentSound.setChecked(false);
                    checkBoxPaymentSound.setEnabled(false);
                } else {
                    checkBoxPaymentSound.setEnabled(true);
                }
            }
        });
        timeZoneSpinner = view.findViewById(R.id.timeZoneSpinner);
        CheckBox checkBoxTimeZoneIsDefault = view.findViewById(R.id.checkBoxTimeZone);
        // The follow-device flag defaults to true, so when nothing is stored the spinner starts
        // disabled.
        checkBoxTimeZoneIsDefault.setChecked(SharedPrefs.read("timeZoneIsDefault", true));

        timeZoneSpinner.setEnabled(!checkBoxTimeZoneIsDefault.isChecked());
        int spinnerIndex = SharedPrefs.read("timeZone", -1);
        // -1 is the read default and marks that no index has been stored yet.
        if (spinnerIndex != -1) timeZoneSpinner.setSelection(spinnerIndex);

        // Checking the box stores true and reselects the entry matching the device. Unchecking it
        // stores false and unlocks the spinner, keeping the current index.
        checkBoxTimeZoneIsDefault.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                timeZoneSpinner.setEnabled(!isChecked);
                SharedPrefs.write("timeZoneIsDefault", isChecked);
                if (isChecked) setDefaultTimeZone();
            }
        });
        spinnerAdapter = ArrayAdapter.createFromResource(view.getContext(), R.array.timeZones, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeZoneSpinner.setAdapter(spinnerAdapter);
        // Selections are stored at once, including ones made through setSelection in this class,
        // without waiting for the save button.
        timeZoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPrefs.write("timeZone", i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Defaults are true, so a flag that was never saved shows as on. setChecked runs the
        // listeners from onViewCreated when the state changes, so each sound box is set after its
        // main box to let the stored sound value win.
        checkBoxDoors.setChecked(SharedPrefs.read("doors_open", true));
        checkBoxDoorsSound.setChecked(SharedPrefs.read("doors_open_sound", true));
        // Disabling here does not depend on whether setChecked above fired the listener.
        if (!checkBoxDoors.isChecked()) {
            checkBoxDoorsSound.setEnabled(false);
        }

        checkBoxEvacuation.setChecked(SharedPrefs.read("evacuation", true));
        checkBoxEvacuationSound.setChecked(SharedPrefs.read("evacuation_sound", true));
        if (!checkBoxEvacuation.isChecked()) {
            checkBoxEvacuationSound.setEnabled(false);
        }

        checkBoxIgnition.setChecked(SharedPrefs.read("ignition", true));
        checkBoxIgnitionSound.setChecked(SharedPrefs.read("ignition_sound", true));
        if (!checkBoxIgnition.isChecked()) {
            checkBoxIgnitionSound.setEnabled(false);
        }

        checkBoxImpact.setChecked(SharedPrefs.read("impact", true));
        checkBoxImpactSound.setChecked(SharedPrefs.read("impact_sound", true));
        if (!checkBoxImpact.isChecked()) {
            checkBoxImpactSound.setEnabled(false);
        }

        checkBoxService.setChecked(SharedPrefs.read("service", true));
        checkBoxServiceSound.setChecked(SharedPrefs.read("service_sound", true));
        if (!checkBoxService.isChecked()) {
            checkBoxServiceSound.setEnabled(false);
        }

        checkBoxAlarm.setChecked(SharedPrefs.read("alarm", true));
        checkBoxAlarmSound.setChecked(SharedPrefs.read("alarm_sound", true));
        if (!checkBoxAlarm.isChecked()) {
            checkBoxAlarmSound.setEnabled(false);
        }
        checkBoxPayment.setChecked(SharedPrefs.read("payment", true));
        checkBoxPaymentSound.setChecked(SharedPrefs.read("payment_sound", true));
        if (!checkBoxPayment.isChecked()) {
            checkBoxPaymentSound.setEnabled(false);
        }

        // With no stored index, or while the zone follows the device, the entry matching the
        // device zone is looked up and saved.
        int spinnerIndex = SharedPrefs.read("timeZone", -1);
        if (spinnerIndex == -1) {
            setDefaultTimeZone();
        } else {
            // The stored index is shown first, and if no entry matches the device offset it stays
            // selected.
            timeZoneSpinner.setSelection(spinnerIndex);
            if (SharedPrefs.read("timeZoneIsDefault", true)) setDefaultTimeZone();
        }
    }

    /**
     * Scans the spinner entries for the first whose offset equals the device's offset. A match is
     * selected and stored along with follow-device true, and with no match nothing is selected or
     * written. Each entry must hold a sign, two hour digits, a separator and two minute digits at
     * characters 4 to 9, or the parsing throws.
     */
    void setDefaultTimeZone() {
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            // For example, a slice "+05:30" gives hour 5 and minute 30, compared as 5*3600000 +
            // 30*60000 = 19,800,000 ms. The sign applies to both parts.
            String num = spinnerAdapter.getItem(i).subSequence(4, 10).toString();
            // The first three characters, sign plus hours, parse as a signed hour; for example,
            // "-03" gives -3.
            int hour = Integer.parseInt(num.substring(0, 3));
            // Characters 4 and 5 are the minutes, so index 3, the separator, is skipped. Prefixing
            // the sign makes "-03:30" give -30, for a total of -10,800,000 - 1,800,000 =
            // -12,600,000 ms.
            int minute = Integer.parseInt(num.charAt(0) + num.substring(4, 6));
            // getOffset at the current time includes any daylight saving shift in force.
            if (TimeZone.getDefault().getOffset(System.currentTimeMillis()) == hour * 60 * 60 * 1000 + minute * 60 * 1000) {
                timeZoneSpinner.setSelection(i);
                SharedPrefs.write("timeZoneIsDefault", true);
                SharedPrefs.write("timeZone", i);
                // Breaking here keeps the first match when several entries share an offset.
                break;
            }
        }
    }

    /**
     * Writes the current state of all fourteen notification boxes. The clicked view is not
     * checked, since the save button is the only view registered with this listener. Time-zone
     * values are not written here, because they are stored as soon as they change.
     */
    @Override
    public void onClick(View view) {

        SharedPrefs.write("doors_open", checkBoxDoors.isChecked());
        SharedPrefs.write("doors_open_sound", checkBoxDoorsSound.isChecked());

        SharedPrefs.write("evacuation", checkBoxEvacuation.isChecked());
        SharedPrefs.write("evacuation_sound", checkBoxEvacuationSound.isChecked());

        SharedPrefs.write("ignition", checkBoxIgnition.isChecked());
        SharedPrefs.write("ignition_sound", checkBoxIgnitionSound.isChecked());

        SharedPrefs.write("impact", checkBoxImpact.isChecked());
        SharedPrefs.write("impact_sound", checkBoxImpactSound.isChecked());

        SharedPrefs.write("service", checkBoxService.isChecked());
        SharedPrefs.write("service_sound", checkBoxServiceSound.isChecked());

        SharedPrefs.write("alarm", checkBoxAlarm.isChecked());
        SharedPrefs.write("alarm_sound", checkBoxAlarmSound.isChecked());

        SharedPrefs.write("payment", checkBoxPayment.isChecked());
        SharedPrefs.write("payment_sound", checkBoxPaymentSound.isChecked());

        Toast.makeText(getContext(), "Настройки сохранены", Toast.LENGTH_SHORT).show();
    }
}
