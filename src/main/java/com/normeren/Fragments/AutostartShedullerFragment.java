/*
 * Lists the selected car's autostart schedule in a grid and lets the user add entries through a
 * dialog, clear them all or save them. The dialog has two tabs, a one-off date and a weekly set of
 * days, and each has hour and minute pickers. Confirming builds a SheduledItem with the time and a
 * whole-hour time zone, adds it to BasicActivity.selectedCar and refreshes the adapter. Dialog
 * buttons share this fragment as click listener, reach sibling views through their grandparent
 * view and reach the dialog through view tags, so the dialog layout's nesting must stay as it is.
 */
package com.normeren.Fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.ShedullersAdapter;
import com.normeren.Database.SharedPrefs;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.SheduledItem;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.components.CustomNumberPicker;
import com.normeren.components.WeekDaysComponent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AutostartShedullerFragment extends Fragment implements View.OnClickListener {

    /**
     * Created lazily by getInstance and reused afterwards.
     */
    public static AutostartShedullerFragment instance = null;

    public static AutostartShedullerFragment getInstance(){
        if(instance == null) instance = new AutostartShedullerFragment();
        return instance;
    }

    /**
     * Assigned each time the add dialog opens.
     */
    WeekDaysComponent weekdaylineselecter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_startstopsheduller, container, false);
    }

    ShedullersAdapter adapter;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.addshedullerbutton).setOnClickListener(this);
        GridView listView = view.findViewById(R.id.shedullerlist);
        // The adapter wraps the car's schedule list, and changes made through selectedCar appear
        // after notifyDataSetChanged. selectedCar must be set before this view is created.
        adapter = new ShedullersAdapter(BasicActivity.selectedCar.getShedullerList());
        listView.setAdapter(adapter);
        view.findViewById(R.id.clearallsheduleritems).setOnClickListener(this);
        view.findViewById(R.id.savechangessheduller).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.addshedullerbutton:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater li = (LayoutInflater) NormeRenApp.getContext().getSystemService(NormeRenApp.getContext().LAYOUT_INFLATER_SERVICE);
                LinearLayout ll = (LinearLayout) li.inflate(R.layout.addsheduller_dialog, null);

                // The one-off tab starts active. Each tab's tag holds the other tab, so either
                // tab's handler can deactivate its partner.
                Button button = ll.findViewById(R.id.sheduler_oncetab);
                button.setActivated(true);
                button.setOnClickListener(this);
                // The background is a state list whose current entry is a transition. Starting it
                // with 1 ms puts the tab into its end look at once.
                final TransitionDrawable transition = (TransitionDrawable) ((StateListDrawable) button.getBackground()).getCurrent();
                transition.startTransition(1);

                Button rbutton = ll.findViewById(R.id.sheduller_regular_tab);
                rbutton.setOnClickListener(this);
                rbutton.setActivated(false);
                button.setTag(rbutton);
                rbutton.setTag(button);
                final TransitionDrawable rtransition = (TransitionDrawable) ((StateListDrawable) rbutton.getBackground()).getCurrent();
                rtransition.startTransition(1);


                // The one-off date defaults to today in dd.MM.yyyy, the same pattern that is
                // parsed on confirm.
                String currentDateformat = "dd.MM.yyyy";
                SimpleDateFormat sdf = new SimpleDateFormat(currentDateformat);
                String currentDate = sdf.format(Calendar.getInstance().getTime());

                TextView txtview = ll.findViewById(R.id.shedulleroncedateinput);
                txtview.setText(currentDate);

                final CustomNumberPicker hoursTrackPicker = ll.findViewById(R.id.hoursstarttrack);
                // Hours range from 0 to 23 and minutes from 0 to 59, and both start at 0.
                hoursTrackPicker.setMax(23);
                hoursTrackPicker.setCurrent(0);

                final CustomNumberPicker minutesTrackPicker = ll.findViewById(R.id.minutesstarttrack);
                minutesTrackPicker.setMax(59);
                minutesTrackPicker.setCurrent(0);
                minutesTrackPicker.setPosfix("мин.");

                weekdaylineselecter = ll.findViewById(R.id.weekdaylineselecter);
                weekdaylineselecter.setValue(127);

                ll.findViewById(R.id.addeditshedullerdialogbutton).setOnClickListener(this);
                ll.findViewById(R.id.shedullershowcalendar).setOnClickListener(this);

                builder.setView(ll);
                // The dialog exists only after show, so its reference is stored afterwards in the
                // confirm and cancel buttons' tags for their handlers to close it.
                final AlertDialog dialog = builder.show();
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                ll.findViewById(R.id.addeditshedullerdialogbutton).setTag(dialog);
                ll.findViewById(R.id.canceladdsheduller).setTag(dialog);
                ll.findViewById(R.id.addeditshedullerdialogbutton).setOnClickListener(this);
                ll.findViewById(R.id.canceladdsheduller).setOnClickListener(this);
                ll.findViewById(R.id.shedulleroncedateinput).setOnClickListener(this);
                ll.setTag(dialog);

                break;
            case R.id.savechangessheduller:
                // Persists the car's current schedule list through the car model.
                BasicActivity.selectedCar.saveShedullerList();
                break;
            case R.id.clearallsheduleritems:
                // Empties the list and then refreshes the grid so it shows no items.
                BasicActivity.selectedCar.clearShedullerList();
                adapter.notifyDataSetChanged();
                break;

            case R.id.shedullershowcalendar:
            case R.id.shedulleroncedateinput:
                // Both the calendar icon and the date field open a picker that starts at today.
                // The chosen date is written back in dd.MM.yyyy to the date field, found through
                // the clicked view's grandparent.
                final Calendar c = Calendar.getInstance();
                DatePickerDialog pickerDialog = new DatePickerDialog(getActivity(), R.style.DatePickerDialogTheme,new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, dayOfMonth);

                        String currentDateformat = "dd.MM.yyyy";
                        SimpleDateFormat sdf = new SimpleDateFormat(currentDateformat);
                        String currentDate = sdf.format(c.getTime());

                        TextView txtview = ((View) v.getParent().getParent()).findViewById(R.id.shedulleroncedateinput);
                        txtview.setText(currentDate);
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                pickerDialog.show();
                break;
            case R.id.addeditshedullerdialogbutton:
                // dv is the dialog view that holds both tabs, the date field, the weekday selector
                // and the pickers.
                View dv = (View) v.getParent().getParent();
                Button onceTabButton = dv.findViewById(R.id.sheduler_oncetab);
                Button regularTabButton = dv.findViewById(R.id.sheduller_regular_tab);
                TextView dateInput = dv.findViewById(R.id.shedulleroncedateinput);
                WeekDaysComponent weekDays = dv.findViewById(R.id.weekdaylineselecter);

                SheduledItem item = new SheduledItem();
                item.enabled = true;

                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
                Date date = null;
                // The active tab decides the kind of item. A one-off item keeps the date text in
                // once. A regular item needs at least one weekday, otherwise a toast is shown and
                // the dialog stays open.
                if(onceTabButton.isActivated()){
                    try {
                        date = format.parse(dateInput.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    item.once = dateInput.getText().toString();
                }
                else if(regularTabButton.isActivated()){
                    if(weekDays.getValue() == 0){
                        StaticHelper.makeToast("Необходимо выбрать хотя бы один день для включения расписания");
                        return;
                    }
                    item.weeks_days = weekDays.getValue();
                }
                final CustomNumberPicker hoursPicker = dv.findViewById(R.id.hoursstarttrack);
                final CustomNumberPicker minutesPicker = dv.findViewById(R.id.minutesstarttrack);
                int timeZone = 0;
                String[] timeZones=getResources().getStringArray(R.array.timeZones);
                int hours = hoursPicker.getCurrentValue();
                int min = minutesPicker.getCurrentValue();

                // With the default zone, the device's offset at the current moment is used in
                // milliseconds, including daylight saving.
                if(SharedPrefs.read("timeZoneIsDefault", true))
                    timeZone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                else {
                    // offset text like "+03:00" cut out of the selected time zone entry
                    String tz = timeZones[SharedPrefs.read("timeZone", 1)].subSequence(4, 10).toString();
                    // For example, "+03:30" gives 3·3600000 + 30·60000 = 12600000 ms, and the sign
                    // applies to both parts. The saved preference index defaults to 1.
                    timeZone = (Integer.parseInt(tz.substring(0, 3)) * 3600000) + (Integer.parseInt(tz.charAt(0) + tz.substring(4, 6)) * 60000);
                }

                // Integer division leaves whole hours truncated toward zero, so -18000000 ms gives
                // -5 and the +03:30 case gives 3.
                timeZone = timeZone / (1000 * 60 * 60);
                // A successfully parsed date is written back in the same dd.MM.yyyy pattern.
                if(date != null) item.once = format.format(date);
                // The time is stored with zero seconds, so 7 h and 5 min give 07:05:00.
                item.time = String.format("%02d:%02d:00", hours, min);
                item.timeZone = timeZone;

                // After the item is added, the grid is refreshed and the dialog is closed through
                // the tag set when it opened.
                BasicActivity.selectedCar.addShedule(item);
                adapter.notifyDataSetChanged();
                ((AlertDialog)v.getTag()).cancel();

                break;
            // Switching tabs swaps activation, runs both tab transitions over 300 ms, and shows
            // the date field for a one-off entry while hiding the weekday selector.
            case R.id.sheduler_oncetab:
                v.setActivated(true);
                ((View)v.getTag()).setActivated(false);
                ((TransitionDrawable) ((StateListDrawable) v.getBackground()).getCurrent()).startTransition(300);
                ((TransitionDrawable) ((StateListDrawable) ((View) v.getTag()).getBackground()).getCurrent()).startTransition(300);

                View dialogLayout =  ((View) v.getParent().getParent());
                dialogLayout.findViewById(R.id.weekdaylineselecter).setVisibility(View.GONE);
                dialogLayout.findViewById(R.id.shedullertextinputfieldlayer).setVisibility(View.VISIBLE);
                break;
            // The regular tab does the reverse and shows the weekday selector in place of the date
            // field.
            case R.id.sheduller_regular_tab:
                v.setActivated(true);
                ((View)v.getTag()).setActivated(false);
                ((TransitionDrawable) ((StateListDrawable) v.getBackground()).getCurrent()).startTransition(300);
                ((TransitionDrawable) ((StateListDrawable) ((View) v.getTag()).getBackground()).getCurrent()).startTransition(300);

                dialogLayout =  ((View) v.getParent().getParent());
                dialogLayout.findViewById(R.id.weekdaylineselecter).setVisibility(View.VISIBLE);
                dialogLayout.findViewById(R.id.shedullertextinputfieldlayer).setVisibility(View.GONE);
                break;
            case R.id.canceladdsheduller:
                ((AlertDialog)v.getTag()).cancel();
                break;
        }

    }
}
