/*
 * Tests the car list shown after the three-car account logs in. Row icons and backgrounds must
 * come from each car's state, search must filter and then restore the list, and a tap must open
 * the car. Rows must follow live Backend.report updates after returning to the list, a reused
 * holder must be rebound correctly, and an upward swipe must ask for the next page. row() reads
 * which drawable a row's image view shows through CarScreenTest.image, so a hidden image reads as
 * gone.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.normeren.Activity.BasicActivity;
import com.normeren.Adapters.CarListAdapter;
import com.normeren.AppRunner;
import com.normeren.Models.Car;
import com.normeren.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Backend;
import stubs.StartApp;

/** J3 car list: rows from the cars' data and state bits, search, next page, tap, live rows. */
@RunWith(AppRunner.class)
public class CarListTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    static String row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that isn't laid out, so
        // this only works for rows already on screen.
        return CarScreenTest.image(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id));
    }

    @Test
    public void rowsSearchTapAndLiveRefresh() {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        RecyclerView list = (RecyclerView) StartApp.find(app, "cargridlist");
        String text = StartApp.describe(app);
        assertTrue(text, text.contains("Lada Vesta\ntext cargosnumorvin: А123ВС777"));
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("carguard_enabled", row(list, 0, R.id.guardstate));
        assertEquals("carguard_open_enabled", row(list, 1, R.id.guardstate));
        assertEquals(1f, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ignstate).getAlpha(), 0);
        assertEquals("backgroundcaritemlist_service", CarScreenTest.background(list.findViewHolderForAdapterPosition(2).itemView));

        // The first letters start loading every page; the filter must hold once they are loaded.
        EditText search = (EditText) StartApp.find(app, "searchfieldcarlist");
        // The lowercase kia still finds its car, so the match ignores case. The two idle seconds
        // let the loading of the remaining pages, which the first letters start, finish before the
        // count is checked.
        search.setText("kia");
        StartApp.idle(2);
        assertEquals(1, list.getAdapter().getItemCount());
        search.setText("xtagfl");
        StartApp.idle(1);
        assertEquals(1, list.getAdapter().getItemCount());
        // Clearing the text brings back all three cars.
        search.setText("");
        StartApp.idle(1);
        assertEquals(3, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.idle(3);
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
        // The tap stores the chosen car in the static BasicActivity.selectedCar.
        assertEquals("Lada Vesta", BasicActivity.selectedCar.model);

        // Back on the list after a car was opened, its rows still follow the cars' reports.
        app.onBackPressed();
        StartApp.idle(2);
        // Looked up again after going back, since the list's views may have been rebuilt.
        list = (RecyclerView) StartApp.find(app, "cargridlist");
        // A report for car 1002 (row 1) that ORs several state bits together. The row must change
        // its guard icon and background without being reopened.
        Backend.report(1002, 65536 | 256 | 1 | 16384);
        StartApp.idle(2);
        assertEquals("carguard_enabled", row(list, 1, R.id.guardstate));
        assertEquals("backgroundcaritemlist_alert", CarScreenTest.background(list.findViewHolderForAdapterPosition(1).itemView));
    }

    @Test
    public void aRecycledRowForACarWithoutStateOrAgreementNumber() throws Exception {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        RecyclerView list = (RecyclerView) StartApp.find(app, "cargridlist");
        CarListAdapter adapter = (CarListAdapter) list.getAdapter();
        CarListAdapter.CarListViewHolder row = (CarListAdapter.CarListViewHolder) list.findViewHolderForAdapterPosition(0);
        View agreement = row.itemView.findViewById(R.id.carLeasingAgrNum);
        // role_id 1 on the static current user makes the bind show the agreement number, so the
        // visibility change after the rebind can be seen.
        BasicActivity.currentUser.role_id = 1;
        adapter.onBindViewHolder(row, 0);
        assertEquals(View.VISIBLE, agreement.getVisibility());

        // The row that showed Lada Vesta's agreement number is bound again, as a recycled one.
        adapter.getCarList().add(new Car(new JSONObject("{\"object_id\":1009,\"model\":\"Niva\"}")));
        adapter.onBindViewHolder(row, 3);
        assertEquals(View.GONE, agreement.getVisibility());
        assertEquals("carguard_open_enabled", row(list, 0, R.id.guardstate));
    }

    @Test
    public void swipeToTheBottomAsksForTheNextPage() {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        RecyclerView list = (RecyclerView) StartApp.find(app, "cargridlist");
        // A made-up drag: down at y 390, moves to 200 and then 0 over 600 ms, and up at one
        // second. This scrolls the list toward its end.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 390, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, 100, 0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 0, 0));
        StartApp.idle(2);
        // The next page is asked for with com.bm.objects at offset 200, matched through the
        // escaped quotes in the request body; after that the static allCarsLoaded flag must be
        // set.
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("com.bm.objects") && r.contains("\\\"offset\\\":200")));
        assertTrue(BasicActivity.allCarsLoaded);
    }
}
