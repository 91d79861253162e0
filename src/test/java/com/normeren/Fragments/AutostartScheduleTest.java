/*
 * Edits the selected car's autostart schedule from its car screen and saves it with
 * com.bm.auto_start. The tests check both the exact request sent and the JSON kept on
 * BasicActivity.selectedCar. Car 1001 starts with two entries, and helpers add entries through the
 * add dialog. saved() taps save, expects the success dialog and returns the last auto_start
 * request.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.CarListAdapter;
import com.normeren.AppRunner;
import com.normeren.Database.SharedPrefs;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubs.Backend;
import stubs.StartApp;

/** J21 autostart schedule, from the car screen's menu, saved with com.bm.auto_start. */
@RunWith(AppRunner.class)
public class AutostartScheduleTest {
    /**
     * View-id names of the weekday toggles, Monday to Sunday. Saturday sits at index 5, and a
     * Saturday-only entry is saved as weeks_days 32, which is 1 << 5.
     */
    static final String[] DAYS = {"week_mon", "week_tue", "week_wend", "week_thur", "week_frid", "week_satu", "week_sun"};

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Logs ivanov in and taps that car in the list. */
    static Activity openCar(long id) {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        RecyclerView list = (RecyclerView) StartApp.find(app, "cargridlist");
        for (int i = 0; i < CarListAdapter.getInstance().getCarList().size(); i++)
            if (CarListAdapter.getInstance().getCarList().get(i).object_id == id)
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
        StartApp.idle(2);
        return app;
    }

    static View view(View root, String id) {
        // Resolves the id name at run time in the app package, so it works on dialog windows as
        // well as the activity. An unknown name yields id 0, which finds no view.
        return root.findViewById(root.getResources().getIdentifier(id, "id", "com.normeren"));
    }

    static void type(View root, String id, String text) {
        ((EditText) view(root, id)).setText(text);
    }

    static String dialogText() {
        // Reads the message text of the newest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messagetext)).getText().toString();
    }

    static Dialog addDialog(Activity app) {
        StartApp.find(app, "addshedullerbutton").performClick();
        StartApp.idle(1);
        return ShadowDialog.getLatestDialog();
    }

    static void add(Dialog dialog) {
        dialog.findViewById(R.id.addeditshedullerdialogbutton).performClick();
        StartApp.idle(1);
    }

    static Activity openSchedule() {
        Activity app = openCar(1001);
        StartApp.find(app, "openautostartbutton").performClick();
        StartApp.idle(1);
        return app;
    }

    static String saved(Activity app) {
        StartApp.find(app, "savechangessheduller").performClick();
        StartApp.idle(2);
        assertEquals("Успешно обновлено", dialogText());
        // Keeps only the last auto_start request, or returns an empty string if none was sent.
        return Backend.received().stream().filter(r -> r.contains("com.bm.auto_start")).reduce((a, b) -> b).orElse("");
    }

    @Test
    public void onceAndWeeklyEntriesAreAddedOneDeletedAndSaved() {
        Activity app = openSchedule();
        // The time zone chosen in the settings: "UTC +03:00 Москва".
        SharedPrefs.write("timeZoneIsDefault", false);
        // The time zone setting is what makes the new entries carry timeZone 3.
        SharedPrefs.write("timeZone", 1);
        GridView rows = (GridView) StartApp.find(app, "shedullerlist");
        // The two entries the car starts with.
        assertEquals(2, rows.getAdapter().getCount());

        // once, today, at 01:00: a release below the hour picker's down arrow raises the hour
        Dialog dialog = addDialog(app);
        View hours = dialog.findViewById(R.id.hoursstarttrack);
        // Down at the top of the hour picker and up one pixel above its bottom, with the same
        // event time.
        long t = SystemClock.uptimeMillis();
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, hours.getHeight() - 1, 0));
        add(dialog);
        // weekly, Saturday only
        dialog = addDialog(app);
        dialog.findViewById(R.id.sheduller_regular_tab).performClick();
        // The day toggles start selected, so clicking all but Saturday leaves only Saturday.
        for (String day : DAYS) if (!day.equals("week_satu")) view(dialog.getWindow().getDecorView(), day).performClick();
        add(dialog);
        // Two starting entries plus the two added.
        assertEquals(4, rows.getAdapter().getCount());
        // delete the weekly 07:30 entry of the data set
        rows.getChildAt(0).findViewById(R.id.sheduller_delete).performClick();

        // The one-time entry is dated today in the device's time zone, formatted as the app
        // formats it.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        String entries = "[{'object_id':'1001','once':'01.12.2030','enabled':false,'time':'18:00:00','timeZone':0},"
                + "{'object_id':'1001','once':'" + today + "','enabled':true,'time':'01:00:00','timeZone':3},"
                + "{'object_id':'1001','weeks_days':32,'enabled':true,'time':'00:00:00','timeZone':3}]";
        // The request escapes the schedule's quotes, so they are normalised to single quotes. The
        // schedule string is followed by the car id in the request's array.
        assertTrue(saved(app).replace("\\\"", "'").contains(entries + "\",\"1001\"]"));
        // The selected car keeps the same schedule the request carried.
        assertEquals(entries, BasicActivity.selectedCar.autostart.replace("\"", "'"));
    }

    @Test
    public void aWeeklyEntryNeedsADayAndClearSavesAnEmptySchedule() {
        Activity app = openSchedule();
        Dialog dialog = addDialog(app);
        dialog.findViewById(R.id.sheduller_regular_tab).performClick();
        // Clicking every toggle leaves no day selected.
        for (String day : DAYS) view(dialog.getWindow().getDecorView(), day).performClick();
        add(dialog);
        // The dialog stays open with a toast, and no entry is added.
        assertTrue(dialog.isShowing());
        assertEquals("Необходимо выбрать хотя бы один день для включения расписания",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessagetext)).getText().toString());
        assertEquals(2, ((GridView) StartApp.find(app, "shedullerlist")).getAdapter().getCount());

        dialog.findViewById(R.id.canceladdsheduller).performClick();
        StartApp.find(app, "clearallsheduleritems").performClick();
        assertEquals(0, ((GridView) StartApp.find(app, "shedullerlist")).getAdapter().getCount());
        // Clearing every entry and saving sends an empty list, "[]", for car 1001.
        assertTrue(saved(app).contains("[\"[]\",\"1001\"]"));
    }
}
