/*
 * Exercises the single-car map screen against the stub backend and Robolectric's location shadows.
 * carMap logs in and opens the map, overlays filters the MapView's overlay list by class, and fix
 * builds a GPS Location stamped with the current time. The tests cover the car marker and its
 * address, how repeated position reports reuse one marker and one timer thread, the phone's own
 * marker across pause and resume, and the track dialog for a day and for a picked date range. The
 * default time zone is captured per instance and restored after each test, since the track test
 * replaces it.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.normeren.Activity.BasicActivity;
import com.normeren.AppRunner;
import com.normeren.Helpers.StaticHelper;
import com.normeren.Models.ObjectState;
import com.normeren.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import stubs.Backend;
import stubs.StartApp;

/** J7: the car on the map, its address, the phone's own position and tracks. */
@RunWith(AppRunner.class)
public class MapViewFragmentTest {
    /**
     * Captured when the test instance is built, before any test body runs, so restoreZone can undo
     * the zone set in the track test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    static Activity carMap() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        StartApp.find(app, "openmapbutton").performClick();
        // Two idle steps let the backend replies arrive before callers read the map's overlays.
        StartApp.idle(2);
        return app;
    }

    static <T> List<T> overlays(Activity app, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Matches are kept in the map's overlay list order, so get(0) in the tests is the first
        // matching overlay in that list.
        for (Overlay o : ((MapView) StartApp.find(app, "mapview")).getOverlays()) if (type.isInstance(o)) found.add(type.cast(o));
        return found;
    }

    static Location fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Both the wall-clock time and the elapsed-realtime stamp are set, so the fix carries the
        // current moment on either clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void carMarkerAddressAndOwnPositionFromGps() {
        Context context = RuntimeEnvironment.getApplication();
        // Permission is granted and a fix simulated before the map opens, so a position is already
        // known when own location is asked for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).simulateLocation(fix(59.95, 30.30));
        Activity app = carMap();

        // The car's marker is the first Marker overlay; its title is the car's number and its
        // latitude comes from the backend's data.
        Marker car = overlays(app, Marker.class).get(0);
        assertEquals("2001", car.getTitle());
        assertEquals(59.9343, car.getPosition().getLatitude(), 1e-9);
        assertTrue(StartApp.describe(app).contains("mapfragment_caraddress: Невский проспект 28"));

        // The car's reports move its one marker and keep one last-signal timer.
        long timers = timers();
        // The live Timer thread count taken just before must be the same after two moves, so a
        // report must not start another timer.
        Backend.move(2001, 59.94, 30.33);
        StartApp.idle(1);
        Backend.move(2001, 59.945, 30.34);
        StartApp.idle(1);
        assertEquals(timers, timers());
        assertEquals(1, overlays(app, Marker.class).size());

        // Showing own position adds a second marker; the loop picks whichever Marker is not the
        // car's.
        StartApp.find(app, "showmylocation").performClick();
        Marker me = null;
        for (Marker m : overlays(app, Marker.class)) if (m != car) me = m;
        assertEquals(59.95, me.getPosition().getLatitude(), 1e-9);
        // A later fix must move the same marker object, not add a new one.
        shadowOf(gps).simulateLocation(fix(59.96, 30.32));
        StartApp.idle(1);
        assertEquals(30.32, me.getPosition().getLongitude(), 1e-9);
    }

    static long timers() {
        // Counts live threads whose names begin with "Timer-", the default naming of
        // java.util.Timer threads, so a test can compare the count before and after an action.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
    }

    @Test
    public void ownPositionWithoutAnEarlierFixShowsTheFirstOneAndRestsInTheBackground() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Unlike the previous test, no fix exists before the map opens.
        Activity app = carMap();
        StartApp.find(app, "showmylocation").performClick();
        // The first fix comes only after the button press, and must create the second marker, at
        // index 1 after the car's.
        shadowOf(gps).simulateLocation(fix(59.95, 30.30));
        StartApp.idle(1);
        List<Marker> markers = overlays(app, Marker.class);
        assertEquals(2, markers.size());
        Marker me = markers.get(1);
        assertEquals(30.30, me.getPosition().getLongitude(), 1e-9);

        // While paused the screen must ignore fixes: the one at 30.32 leaves the marker at 30.30.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app);
        shadowOf(gps).simulateLocation(fix(59.96, 30.32));
        StartApp.idle(1);
        assertEquals(30.30, me.getPosition().getLongitude(), 1e-9);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app);
        // onPostResume is protected, so reflection calls it after onResume; the fix after that
        // must move the marker again.
        Method postResume = Activity.class.getDeclaredMethod("onPostResume"); // resumes the fragments
        postResume.setAccessible(true);
        postResume.invoke(app);
        shadowOf(gps).simulateLocation(fix(59.97, 30.34));
        StartApp.idle(1);
        assertEquals(30.34, me.getPosition().getLongitude(), 1e-9);
        // Still two markers, so resuming reuses the own-position marker instead of adding another.
        assertEquals(2, overlays(app, Marker.class).size());
    }

    @Test
    public void tracksForADayAndHoursAndForADateRangeWithPinsLengthAndSpeeds() {
        // The phone's clock shows early afternoon, so the car's last two hours all fall on today.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 14 minus the current UTC hour, so local time is 14 o'clock: at 09 UTC the
        // zone becomes GMT+05:00, at 20 UTC it becomes GMT-06:00; %+03d gives the sign and two
        // digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 14 - utcHour)));
        Activity app = carMap();

        StartApp.find(app, "callhistorytrack").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup startHours = dialog.findViewById(R.id.hoursstarttrack);
        // Each click on the start-hour control's first child steps it back one hour from 00, so
        // twelve clicks leave 12.
        for (int i = 0; i < 12; i++) startHours.getChildAt(0).performClick(); // 00 -> 23 -> ... -> 12
        dialog.findViewById(R.id.callhistorytrackbutton).performClick();
        StartApp.idle(2);
        Calendar from = Calendar.getInstance();
        // Today at 12:00:00 in the default zone; milliseconds are not cleared, but the division by
        // 1000 below drops them.
        from.set(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
        // The escaped quotes match the request's nested JSON string, where the key shows as
        // \"start_unix\":.
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("com.bm.messages") && r.contains("start_unix\\\":" + from.getTimeInMillis() / 1000)));

        List<ObjectState> points = BasicActivity.selectedCar.getTRackInfo();
        assertEquals(30, points.size());
        // metres sums every segment; toTenth sums only the segments from point 10 to point 29, the
        // start end of the list, which is the distance the arrow titled 10 reports.
        double metres = 0, toTenth = 0;
        int max = 0, sum = 0;
        for (int i = 0; i < points.size(); i++) {
            ObjectState p = points.get(i);
            sum += p.speed;
            max = Math.max(max, p.speed);
            // The first point has no previous point to measure from.
            if (i == 0) continue;
            double segment = StaticHelper.getLen(points.get(i - 1).lat, points.get(i - 1).lon, p.lat, p.lon);
            metres += segment;
            if (i > 10) toTenth += segment;
        }
        String shown = StartApp.describe(app);
        // Kilometres are rounded to two places with Math.round(x * 100) / 100F and printed with
        // %.2f; 12345.6 m gives 12.35.
        assertTrue(shown, shown.contains(String.format("Пробег: %.2f км", Math.round(metres / 1000.0 * 100) / 100F)));
        // Integer division: 30 speeds summing to 1000 show as 33.
        assertTrue(shown, shown.contains("Сред. скор: " + sum / points.size() + " км/ч"));
        assertTrue(shown, shown.contains("Макс. скор: " + max + " км/ч"));

        ItemizedIconOverlay<?> pins = overlays(app, ItemizedIconOverlay.class).get(0);
        // Pins run from the stop pin at index 0, matching points[0], to the start pin at the last
        // index, matching points[29].
        OverlayItem finish = (OverlayItem) pins.getItem(0), start = (OverlayItem) pins.getItem(pins.size() - 1);
        assertEquals("stop", finish.getTitle());
        assertEquals(points.get(0).lat, finish.getPoint().getLatitude(), 1e-9);
        assertEquals("start", start.getTitle());
        assertEquals(points.get(29).lat, start.getPoint().getLatitude(), 1e-9);
        // A direction arrow tells the distance driven from the start up to its point.
        for (int i = 0; i < pins.size(); i++)
            if ("10".equals(((OverlayItem) pins.getItem(i)).getTitle())) MapViewFragment.getInstance().onItemSingleTapUp(i, pins.getItem(i));
        // The toast uses a custom view, so its text is read from the toastmessagetext view.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessagetext);
        assertTrue(toast.getText().toString().contains("Пробег: " + String.format("%.2f", Math.round(toTenth / 1000.0 * 100) / 100F)));

        // A date range from the picker, typed as the picker's text input takes it: yesterday to today,
        // the phone's days.
        Polyline dayTrack = overlays(app, Polyline.class).get(0);
        // The day's polyline is kept so the range request can be shown to replace it with a new
        // object.
        StartApp.find(app, "callhistorytrack").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonShowRangePicker).performClick();
        StartApp.idle(1);
        // The picker is found by its fragment tag; requireDialog gives the dialog whose views are
        // searched.
        Dialog picker = ((MaterialDatePicker<?>) ((FragmentActivity) app).getSupportFragmentManager().findFragmentByTag("RANGE_PICKER")).requireDialog();
        // The header toggle switches the picker from the calendar to typed input.
        picker.findViewById(com.google.android.material.R.id.mtrl_picker_header_toggle).performClick();
        StartApp.idle(1);
        // The short date format is set to UTC so the UTC midnights computed below format as those
        // same dates.
        DateFormat typed = DateFormat.getDateInstance(DateFormat.SHORT);
        typed.setTimeZone(TimeZone.getTimeZone("UTC"));
        // today is the current UTC midnight in milliseconds; offset is the default zone's offset
        // at that instant, used to turn the picked days into local ones.
        long now = System.currentTimeMillis(), today = now - now % 86400000L, offset = TimeZone.getDefault().getOffset(today);
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_start)).getEditText().setText(typed.format(today - 86400000L));
        ((TextInputLayout) picker.findViewById(com.google.android.material.R.id.mtrl_picker_text_input_range_end)).getEditText().setText(typed.format(today));
        StartApp.idle(1);
        picker.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        StartApp.idle(2);
        // start_unix is yesterday's local midnight, (today - 86400000 - offset) / 1000, and
        // end_unix is today's last local millisecond, (today - offset + 86399999) / 1000; at
        // offset +3 h the start is 21:00 UTC two days before today.
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("com.bm.messages") && r.contains("end_unix\\\":"
                + (today - offset + 86399999L) / 1000 + ",\\\"start_unix\\\":" + (today - 86400000L - offset) / 1000)));
        Polyline rangeTrack = overlays(app, Polyline.class).get(0);
        assertNotSame(dayTrack, rangeTrack);
        // The range track holds the same 30 points as the day track.
        assertEquals(30, rangeTrack.getActualPoints().size());
    }
}
