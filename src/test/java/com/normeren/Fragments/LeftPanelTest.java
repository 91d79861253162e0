/*
 * Drives the car screen's side drawer in Robolectric and checks where each of its entries leads.
 * Before each test the stub backend is started and reset. The helper clicks the drawer's open
 * button, then steps the main looper while redrawing the window so the drawer finishes its slide.
 * The test walks a table of button names and expected fragment classes, reopening the drawer
 * before each click. It ends with the support call, checked as a dial intent, and the exit
 * confirmation, which lands on the login screen.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.normeren.AppRunner;
import com.normeren.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;
import stubs.StartApp;

/** J6 left panel: the drawer opens from the car screen and each item opens its screen. */
@RunWith(AppRunner.class)
public class LeftPanelTest {

    @Before
    public void backend() {
        // Reset follows start so each test begins from the backend's initial data, whatever an
        // earlier test changed.
        Backend.start();
        Backend.reset();
    }

    /** Opens the drawer and draws frames, as the screen does, so that it settles open. */
    static DrawerLayout openDrawer(Activity app) {
        StartApp.find(app, "opensettingsbuttonlft").performClick();
        // The drawer only settles open across drawn frames, so the decor view is drawn into this
        // off-screen 320x480 bitmap on each pass.
        Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        // Ten rounds of a 50 ms idle plus one draw move the main looper's clock on by 500 ms in
        // all.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            app.getWindow().getDecorView().draw(new Canvas(frame));
        }
        // The view is returned after settling, so a caller can check isDrawerOpen straight away.
        return (DrawerLayout) StartApp.find(app, "drawer_layout");
    }

    @Test
    public void eachItemOpensItsScreenDialsOrExits() {
        Activity app = CarScreenTest.openCar(0);
        assertTrue(openDrawer(app).isDrawerOpen(GravityCompat.START));
        // Each row pairs a view's resource name with the fragment class its click should show; the
        // back-button row comes last because it leaves the car screen for the car list.
        Object[][] items = {{"openpushhistorybutton", HistoryPushFragment.class}, {"openmapbuttoncarpanel", MapViewFragment.class},
                {"opencabinetmenu", CabinetFragment.class}, {"opendetalizationbutton", DetalisationFragment.class},
                {"agreementopenbutton", AgreementsFragment.class}, {"openautostartbutton", AutostartShedullerFragment.class},
                {"openappsettings", SettingsFragment.class}, {"opencontactsbutton", ContactsFragment.class},
                {"aboutappbutton", FragmentAboutApp.class}, {"backbuttonleftpanel", CarListFragment.class}};
        for (Object[] item : items) {
            // The drawer is reopened on every pass because the previous click moved to another
            // screen.
            openDrawer(app);
            StartApp.find(app, (String) item[0]).performClick();
            StartApp.idle(2);
            assertEquals(item[0].toString(), item[1], StartApp.screen(app).getClass());
            // Every screen but the car list is left with back to reach the car screen again; the
            // car list is kept, and the step after the loop reopens a car from it.
            if (item[1] != CarListFragment.class) app.onBackPressed();
            StartApp.idle(1);
        }
        ((RecyclerView) StartApp.find(app, "cargridlist")).findViewHolderForAdapterPosition(0).itemView.performClick();
        StartApp.idle(2);

        openDrawer(app);
        StartApp.find(app, "callsupportclick").performClick();
        // The support click starts another activity, so it is checked through the next started
        // intent rather than the shown fragment.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:88000000000", dial.getDataString());

        openDrawer(app);
        StartApp.find(app, "exitleftmenubutton").performClick();
        StartApp.idle(1);
        // Exit asks for confirmation first, and only pressing OK in that dialog leads to the login
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
        assertTrue(StartApp.screen(app) instanceof LoginFragment);
    }
}
