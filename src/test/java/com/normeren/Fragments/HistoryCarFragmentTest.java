/*
 * Tests a car's event history, reached by tapping a car row and then the main car view. Entries
 * must be newest first, and older ones must load when the last row is selected. Times must follow
 * the device zone, or a zone chosen in SharedPrefs. Requests must stop once one car's history
 * ends, without stopping another's. lines() walks a row's view tree collecting each messagetext1
 * text, and historyCalls counts com.bm.history requests so a test can see whether more were sent
 * while idling.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normeren.AppRunner;
import com.normeren.Database.SharedPrefs;
import com.normeren.Models.ObjectState;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stubs.Backend;
import stubs.StartApp;

/** J9: the car's event history. */
@RunWith(AppRunner.class)
public class HistoryCarFragmentTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    static ListView history(int carRow) {
        return history(StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123"), carRow);
    }

    static ListView history(Activity app, int carRow) {
        ((RecyclerView) StartApp.find(app, "cargridlist")).findViewHolderForAdapterPosition(carRow).itemView.performClick();
        StartApp.idle(2);
        // Tapping the main car animation is what opens the history list.
        StartApp.find(app, "maincarview3").performClick();
        StartApp.idle(3);
        return (ListView) StartApp.find(app, "historyitemslist");
    }

    static List<String> lines(View row) {
        List<String> found = new ArrayList<>();
        // The view itself is checked before its children, so texts come out in depth-first layout
        // order.
        if (row.getId() == R.id.messagetext1) found.add(((TextView) row).getText().toString());
        if (row instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) found.addAll(lines(((ViewGroup) row).getChildAt(i)));
        return found;
    }

    static long historyCalls() {
        return Backend.received().stream().filter(r -> r.contains("com.bm.history")).count();
    }

    @Test
    public void historyIsListedNewestFirstAndOlderEntriesLoadOnScroll() {
        ListView list = history(0);
        // 27 entries after the first load; selecting the last row brings the next batch, for 30 in
        // total.
        assertEquals(27, list.getCount());
        // Lada Vesta's newest change: guarded and parked, doors shut since the state before.
        assertEquals(List.of("Постановка в охрану", "Паркинг", "Двери закрыты"), lines(list.getChildAt(0)));

        // Selecting the last position is how the end of the list is reached on the host, and
        // reaching it starts the request for older entries.
        list.setSelection(list.getCount() - 1);
        StartApp.idle(3);
        assertEquals(30, list.getCount());
        // Strictly falling gmt values also show that the older batch went after the newer one,
        // with no entry repeated next to itself.
        for (int i = 1; i < list.getCount(); i++)
            assertTrue(((ObjectState) list.getItemAtPosition(i - 1)).gmt > ((ObjectState) list.getItemAtPosition(i)).gmt);
    }

    static String time(ListView list, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(zone));
        // gmt holds seconds, so it is multiplied by 1000 for Date's milliseconds.
        return format.format(new Date(((ObjectState) list.getItemAtPosition(0)).gmt * 1000L));
    }

    @Test
    public void timesAreShownInTheDevicesOrTheChosenZoneDuringSummerTime() {
        // The default zone is JVM-wide, so it is put back in finally to keep later tests on the
        // host's zone.
        TimeZone host = TimeZone.getDefault();
        // A zone now in summer time: Berlin from March to October, Sydney from October to April.
        String zone = TimeZone.getTimeZone("Europe/Berlin").inDaylightTime(new Date()) ? "Europe/Berlin" : "Australia/Sydney";
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            ListView list = history(0);
            // A new row view is built from the adapter, not taken from the list, so it reflects
            // the preferences as they are now.
            TextView shown = list.getAdapter().getView(0, null, list).findViewById(R.id.timeevent);
            assertEquals(time(list, zone), shown.getText().toString());
            // The second entry of the list: UTC +03:00 Москва.
            SharedPrefs.write("timeZoneIsDefault", false);
            SharedPrefs.write("timeZone", 1);
            // With timeZoneIsDefault false the stored index is used instead of the device zone,
            // and the next getView shows it without reopening the screen.
            shown = list.getAdapter().getView(0, null, list).findViewById(R.id.timeevent);
            assertEquals(time(list, "GMT+03:00"), shown.getText().toString());
        } finally {
            TimeZone.setDefault(host);
        }
    }

    @Test
    public void aQuietCarListsOnlyStateChangesAndStopsAskingOnceItsHistoryEnds() {
        ListView list = history(1);
        StartApp.idle(2);
        // Counts requests once the list settles, then idles again. An unchanged count means
        // nothing more was asked for after the history ended.
        long calls = historyCalls();
        StartApp.idle(2);
        assertEquals(calls, historyCalls());
        // Kia Rio: seven reports over two days, one of them repeating the state before it.
        assertEquals(6, list.getCount());
        assertEquals(List.of("Включено зажигание"), lines(list.getChildAt(0)));
    }

    @Test
    public void anotherCarStillLoadsOlderEntriesAfterOneCarsHistoryEnded() {
        // The list's context is the activity, so the same session goes on into the next car.
        Activity app = (Activity) history(1).getContext();
        StartApp.idle(2);
        // Two back presses leave the history and the car screen and return to the car list.
        app.onBackPressed();
        app.onBackPressed();
        StartApp.idle(1);
        // Car 0 must still page to 30 entries after car 1's history ended, so the end is kept per
        // car.
        ListView list = history(app, 0);
        list.setSelection(list.getCount() - 1);
        StartApp.idle(3);
        assertEquals(30, list.getCount());
    }
}
