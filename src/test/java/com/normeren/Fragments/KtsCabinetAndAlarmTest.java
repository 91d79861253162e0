/*
 * Tests the KTS side of the app. A KTS login must open a cabinet with the agreement data, a
 * searchable car list, a background-location warning and a pay link, while a wrong password must
 * stay on login. On one car's alarm screen, an alarm must go out only after a full hold, and
 * positions must keep going out until the reply says the alarm has ended. Exiting must delete the
 * session. Location fixes are delivered by reading the private locationCallback field of
 * FragmentButtonKts or ForegroundService and calling it directly. last() finds the newest request
 * for a method, or an empty string when none was sent.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.normeren.AppRunner;
import com.normeren.Helpers.ForegroundService;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import stubs.Backend;
import stubs.StartApp;

/** J27 KTS login and cabinet, J28 KTS alarm button, against the stand-in's KTS gateway. */
@RunWith(AppRunner.class)
public class KtsCabinetAndAlarmTest {
    /**
     * Both location permissions, in the same order as the two grant results passed to
     * onRequestPermissionsResult.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Plays Play services' part: hands a fix to the LocationCallback that owner (a class for a static field) holds. */
    static void fix(Class<?> type, Object owner, double lat, double lon) throws Exception {
        // getDeclaredField only sees fields the class itself declares, so type must be the
        // declaring class; owner is null for the static field of FragmentButtonKts.
        Field field = type.getDeclaredField("locationCallback");
        field.setAccessible(true);
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        ((LocationCallback) field.get(owner)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
        StartApp.idle(2);
    }


    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessagetext)).getText().toString();
    }

    static String last(String method) {
        List<String> all = Backend.received();
        // Searches from the end so the newest matching request wins, with the method name matched
        // inside its JSON quotes.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).contains("\"method\":\"" + method + "\"")) return all.get(i);
        return "";
    }

    /** Logs kts100 in, narrows the cabinet's list to the Logan and taps it. */
    static Activity openLogan() {
        Activity app = StartApp.logIn(StartApp.launch(), "kts100", "kts100pass");
        ((EditText) StartApp.find(app, "editTextSearchKts")).setText("logan");
        RecyclerView list = (RecyclerView) StartApp.find(app, "recyclerViewCarlistKts");
        assertEquals(1, list.getAdapter().getItemCount());
        // Measured and laid out so the filtered row exists as a child view.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        StartApp.idle(2);
        return app;
    }

    @Test
    public void ktsLoginShowsTheCabinetWithSearchAndPayLink() {
        Activity app = StartApp.logIn(StartApp.launch(), "kts100", "kts100pass");
        assertTrue(StartApp.screen(app) instanceof CabinetFragmentKts);
        String shown = StartApp.describe(app);
        assertTrue(shown, shown.contains("Сидоров Сергей Сергеевич") && shown.contains("КТС-9001") && shown.contains("1250.50"));
        // The agreement data request must carry the session id returned at login.
        assertTrue(last("get_agr_data").contains("\"session_id\":1"));
        assertEquals(3, ((RecyclerView) StartApp.find(app, "recyclerViewCarlistKts")).getAdapter().getItemCount());
        // The warning about all-the-time location leads to the app's own settings, where it is granted.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.findViewById(R.id.messagetext) != null && ((TextView) d.findViewById(R.id.messagetext)).getText().toString().contains("в фоновом режиме"))
                d.findViewById(R.id.okbuttonalert).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.normeren", settings.getDataString());

        ((EditText) StartApp.find(app, "editTextSearchKts")).setText("т012");
        RecyclerView list = (RecyclerView) StartApp.find(app, "recyclerViewCarlistKts");
        // The count is checked before any idle, so the filter is applied during setText itself.
        assertEquals(1, list.getAdapter().getItemCount());
        StartApp.idle(1);
        shown = StartApp.describe(app);
        assertTrue(shown, shown.contains("Nissan Qashqai") && !shown.contains("Volkswagen Polo"));

        StartApp.find(app, "buttonPayKts").performClick();
        // An empty sum gives only a toast. With 500 the URL carries the agreement number, a phone
        // number and the sum.
        assertEquals("Введите сумму для оплаты", toast());
        ((EditText) StartApp.find(app, "editTextSumToPayKts")).setText("500");
        StartApp.find(app, "buttonPayKts").performClick();
        Intent pay = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertEquals("https://payments.example/agreement_payment/КТС-9001/79007778899/500", pay.getData().toString());
    }

    @Test
    public void wrongKtsPasswordShowsTheGatewayMessage() {
        Activity app = StartApp.logIn(StartApp.launch(), "kts100", "wrong");
        assertTrue(StartApp.describe(app).contains("Неверный пароль для kts100"));
        assertTrue(StartApp.screen(app) instanceof LoginFragment);
        // After a failed login no agreement data request is sent.
        assertEquals("", last("get_agr_data"));
    }

    @Test
    public void heldSosSendsTheAlarmAndPositionsGoOutUntilWarn() throws Exception {
        Activity app = openLogan();
        assertEquals("Renault Logan", ((TextView) StartApp.find(app, "textViewCarTitleKts")).getText().toString());
        // The SOS button stays hidden until a location fix arrives.
        assertFalse(StartApp.find(app, "lottie_sos_animation").isShown());
        // The screen asks for location; the user allows it.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        // 9899 is the code the screen requested with; the test sends the same code back after
        // granting.
        assertEquals(9899, shadowOf(app).getLastRequestedPermission().requestCode);
        shadowOf(app.getApplication()).grantPermissions(LOCATION);
        app.onRequestPermissionsResult(9899, LOCATION, new int[]{0, 0});
        assertTrue(FragmentButtonKts.getInstance().isLocationUpdating());

        // The first fix resolves an address and shows the button, but no update_position is sent
        // while no alarm is active.
        fix(FragmentButtonKts.class, null, 55.7558, 37.6173);
        assertEquals("Красная площадь 1", ((TextView) StartApp.find(app, "textViewAddressKts")).getText().toString());
        View sos = StartApp.find(app, "lottie_sos_animation");
        assertTrue(sos.isShown());
        assertTrue(last("update_position").isEmpty());

        // An early release only gives the hint; holding to the animation's end sends the alarm.
        // Frames follow the clock as on a device (the host's default runs an animation through at once).
        ShadowChoreographer.setPaused(true);
        long t = SystemClock.uptimeMillis();
        sos.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        StartApp.idle(1);
        // Released after one second, before the animation ends.
        sos.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, 10, 0));
        StartApp.idle(1);
        assertEquals("Удерживайте кнопку для отправки тревоги", toast());
        assertEquals("", last("create_alarm"));
        // The second press at t+3000 stays down through four idle seconds, so the animation ends
        // and create_alarm goes out with the last fix.
        sos.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_DOWN, 10, 10, 0));
        StartApp.idle(4);
        assertTrue(last("create_alarm").contains("\"carId\":\"9102\",\"lat\":55.7558,\"lon\":37.6173"));
        assertTrue(StartApp.find(app, "lottie_sos_animation_busy").isShown());

        fix(FragmentButtonKts.class, null, 55.7560, 37.6175);
        // With the alarm active, each new fix is sent as update_position.
        assertTrue(last("update_position").contains("\"lat\":55.756,\"lon\":37.6175"));

        // Paused with the alarm active, ForegroundService takes over the reports.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        Application context = app.getApplication();
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), started.getComponent().getClassName());
        // Built from the started intent and given onStartCommand, as the system would do, so the
        // service has its own callback to feed.
        ForegroundService service = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
        // The service's callback is an instance field, so the service object is passed as owner.
        fix(ForegroundService.class, service, 55.7570, 37.6180);
        assertTrue(last("update_position").contains("\"lat\":55.757,\"lon\":37.618"));

        // The operator ends the alarm: the next report gets WARN, which ends it in the app.
        Backend.clearAlarms();
        // The first fix after the alarms are cleared gets the ending reply. That clears
        // isAlarmActive, stops the service and hides the busy animation.
        fix(ForegroundService.class, service, 55.7571, 37.6181);
        assertFalse(FragmentButtonKts.getInstance().isAlarmActive());
        assertNotNull(shadowOf(context).getNextStoppedService());
        assertEquals(View.GONE, StartApp.find(app, "lottie_sos_animation_busy").getVisibility());
    }

    @Test
    public void cabinetButtonReturnsAndExitEndsTheRealSession() {
        Activity app = openLogan();
        // The cabinet button leads back from the car's alarm screen to the KTS cabinet.
        StartApp.find(app, "imageButtonCabinet").performClick();
        StartApp.idle(1);
        assertTrue(StartApp.screen(app) instanceof CabinetFragmentKts);

        StartApp.find(app, "imageButtonExitKts").performClick();
        // Exit asks for confirmation; OK ends the session and returns to login.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
        assertTrue(StartApp.screen(app) instanceof LoginFragment);
        // delete_session must carry the session and user ids given at login.
        assertTrue(last("delete_session"), last("delete_session").contains("\"session_id\":1,\"user_id\":7001"));
    }
}
