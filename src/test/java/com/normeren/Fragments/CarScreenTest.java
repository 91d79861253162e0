/*
 * Tests the car screen of the ivanov account. Icons and Lottie animations must be taken from the
 * car's state bits and must change on Backend.report. Holding a console button must send its
 * command, a command barred by the access map must send nothing, and the waiting animation must
 * run until a report shows the asked state. openCar pauses the Choreographer before logging in, so
 * animations and button progress only advance as StartApp.idle moves the clock, and hold() depends
 * on that. The helpers read views by their resources: the drawable or background resource name,
 * the Lottie asset found through the composition cache, and the requests Backend received for a
 * procedure.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.model.LottieCompositionCache;
import com.normeren.Activity.BasicActivity;
import com.normeren.AppRunner;
import com.normeren.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.StartApp;

/** J4 car screen and live state, J5 commands from the console buttons. */
@RunWith(AppRunner.class)
public class CarScreenTest {
    /**
     * Child indices in the console button panel; hold() passes them to getChildAt.
     */
    static final int START = 0, SERVICE = 1, GUARD = 2, LOCK = 3, SOS = 4, SIREN = 5;

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }


    /** Logs in with the three-car account and taps the car's row. */
    static Activity openCar(int row) {
        Activity login = StartApp.launch();
        // From here frames come only as the clock moves, as on a device (unpaused, the host plays
        // animations to their end at once).
        ShadowChoreographer.setPaused(true);
        Activity app = StartApp.logIn(login, "ivanov", "ivanov123");
        ((RecyclerView) StartApp.find(app, "cargridlist")).findViewHolderForAdapterPosition(row).itemView.performClick();
        StartApp.idle(3);
        return app;
    }

    /** The drawable resource an image view shows, or "gone". */
    static String image(View view) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as gone.
        if (view.getVisibility() != View.VISIBLE) return "gone";
        // getCreatedFromResId gives the resource the drawable was loaded from, so the check names
        // a drawable file rather than comparing bitmaps.
        return view.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId());
    }

    static String image(Activity app, String id) {
        return image(StartApp.find(app, id));
    }

    static String background(View view) {
        return view.getResources().getResourceEntryName(shadowOf(view.getBackground()).getCreatedFromResId());
    }

    /** The Lottie file a view shows, and whether it plays. */
    static String lottie(Activity app, String id) throws Exception {
        LottieAnimationView view = (LottieAnimationView) StartApp.find(app, id);
        // Compares the view's composition by identity with the entry Lottie caches under asset_
        // plus each root asset file name. The result is null when the view has no composition or
        // no asset matches.
        for (String file : app.getAssets().list(""))
            if (view.getComposition() != null && view.getComposition() == LottieCompositionCache.getInstance().get("asset_" + file))
                return file + (view.isAnimating() ? " playing" : "");
        return null;
    }

    /** Holds a console button until its progress ends; returns the message shown before release. */
    static String hold(Activity app, int button) {
        View view = ((ViewGroup) StartApp.find(app, "consoleButtospanel")).getChildAt(button);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Two idle seconds with the button still pressed let the hold progress reach its end. The
        // message is read before the up event.
        StartApp.idle(2);
        String shown = ((TextView) StartApp.find(app, "sendingmessageinfotext")).getText().toString();
        // The up event keeps the down time t and uses the current uptime, so the gesture lasts
        // exactly as long as idle moved the clock.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        return shown;
    }

    static List<String> sent(String procedure) {
        List<String> calls = new ArrayList<>();
        // The procedure name is matched inside quotes so a name doesn't match a longer one.
        // Backslashes are removed so the escaped JSON body can be compared using plain quotes.
        for (String r : Backend.received()) if (r.contains("\"" + procedure + "\"")) calls.add(r.replace("\\", ""));
        return calls;
    }

    @Test
    public void stateBitsShowAsIconsAndAnimationsAndFollowReports() throws Exception {
        Activity app = openCar(1);
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
        assertEquals("Kia Rio\nВ456ОР777", ((TextView) StartApp.find(app, "carlabelhead")).getText().toString());
        assertEquals("gone", image(app, "guardorservicestate"));
        assertEquals("network_connected_3", image(app, "car_connection_state"));
        // The ignition-on state shows the engine icon and the speed layer; the report below
        // switches both.
        assertEquals("is_engine_true", image(app, "car_parking_state"));
        assertEquals(View.VISIBLE, StartApp.find(app, "speedlayer_car").getVisibility());
        assertEquals("smokeclosedoor.json", lottie(app, "maincarview3").replace(" playing", ""));
        assertEquals("noguardellipses.json", lottie(app, "carsendwaitingcommand2"));

        // doors open, siren, alarm, service, engine lock; ignition off
        Backend.report(1002, 65536 | 64 | 8 | 2048 | 2 | 4);
        StartApp.idle(1);
        assertEquals("sign_service_on_am", image(app, "guardorservicestate"));
        assertEquals("lock_button_enable", image(app, "lockenginestatecar"));
        assertEquals("is_alarm_true", image(app, "car_alarm_state"));
        assertEquals("parking_sign", image(app, "car_parking_state"));
        assertEquals(View.GONE, StartApp.find(app, "speedlayer_car").getVisibility());
        // After the report the main animation changes file and plays, while the waiting indicator
        // only changes file.
        assertEquals("opendoorsiren.json playing", lottie(app, "maincarview3"));
        assertEquals("redellipses.json", lottie(app, "carsendwaitingcommand2"));
    }

    @Test
    public void eachConsoleButtonSendsItsCommandAndTheScreenFollowsTheAnswer() throws Exception {
        Activity app = openCar(0);
        // Each hold is followed by four idle seconds so the command's answer arrives and the
        // screen updates before the next button is pressed.
        assertEquals("Команда отправлена", hold(app, GUARD));
        StartApp.idle(4);
        assertEquals("gone", image(app, "guardorservicestate"));
        assertEquals("noguardellipses.json", lottie(app, "carsendwaitingcommand2"));
        hold(app, SIREN);
        StartApp.idle(4);
        assertEquals("closedoorsiren.json", lottie(app, "maincarview3").replace(" playing", ""));
        hold(app, SERVICE);
        StartApp.idle(4);
        assertEquals("sign_service_on_am", image(app, "guardorservicestate"));
        hold(app, LOCK);
        StartApp.idle(4);
        assertEquals("lock_button_enable", image(app, "lockenginestatecar"));
        // START and SOS are held one after the other, and only their requests are checked below.
        hold(app, START);
        hold(app, SOS);

        // Pairs of a procedure and how its first request must end once backslashes are removed:
        // object 1001 with the state that was asked for.
        String[][] asked = {{"com.bm.change_guard", "1001,\"state\":false}\"]]"}, {"com.bm.change_alarm", "1001,\"state\":true}]]"},
                {"com.bm.change_service", "1001,\"state\":true}]]"}, {"com.bm.change_engine", "1001,\"state\":true}]]"},
                {"com.bm.change_start", "1001,\"state\":true}]]"}};
        for (String[] call : asked) assertTrue(call[0], sent(call[0]).get(0).endsWith(call[1]));
        // SOS is checked by count: exactly one send_sos request.
        assertEquals(1, sent("com.bm.send_sos").size());
    }

    @Test
    public void aForbiddenCommandShowsTheAccessMapReasonAndSendsNothing() {
        Activity app = openCar(1);
        // Car 1's access map doesn't allow the engine lock, so holding LOCK only shows the reasons
        // in a toast.
        hold(app, LOCK);
        View toast = ShadowToast.getLatestToast().getView();
        assertEquals("Не разрешено на вашем аккаунте\nБлокировка двигателя не установлена на автомобиле",
                ((TextView) toast.findViewById(R.id.toastmessagetext)).getText().toString());
        assertTrue(sent("com.bm.change_engine").isEmpty());

        // Another car's access map is asked for that car, not the selected one.
        BasicActivity.carslist.get(1001L).getAccessMap();
        StartApp.idle(1);
        assertTrue(Backend.received().stream().anyMatch(r -> r.endsWith("object/access-map/1001")));
    }

    @Test
    public void theWaitingIndicatorRunsUntilTheAskedStateAndTheServerErrorShows() throws Exception {
        Activity app = openCar(2);
        LottieAnimationView waiting = (LottieAnimationView) StartApp.find(app, "carsendwaitingcommand2");
        waiting.setRepeatCount(Integer.MAX_VALUE); // the host cuts an endless loop (INFINITE) to one repeat
        hold(app, GUARD);
        StartApp.idle(1);
        // The failure reply shows as an error dialog, yet the waiting animation keeps running.
        assertTrue(StartApp.describe(app).contains("Ошибка\ntext messagetext: Автомобиль не отвечает, команда не доставлена"));
        assertTrue(waiting.isAnimating());
        Backend.report(1003, 65538 | 256); // a report without the asked guard bit
        StartApp.idle(1);
        assertTrue(waiting.isAnimating());
        // Only a report that carries the asked bit stops the waiting animation and switches it to
        // another file.
        Backend.report(1003, 65538 | 1);
        StartApp.idle(1);
        assertFalse(waiting.isAnimating());
        assertEquals("yellowellipses.json", lottie(app, "carsendwaitingcommand2"));
    }
}
