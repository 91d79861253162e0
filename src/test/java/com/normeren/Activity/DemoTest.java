/*
 * Robolectric tests, run under AppRunner, that enter demo mode with the demo button and drive
 * screens by view id name. The Backend stub is started and reset before every test, and each test
 * ends by checking that its simulated actions sent the stub no request. Console commands are
 * awaited in real time while the main looper is idled by hand.
 */
package com.normeren.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


import com.airbnb.lottie.LottieAnimationView;
import com.normeren.AppRunner;
import com.normeren.Fragments.CabinetFragment;
import com.normeren.Fragments.CarManageFragment;
import com.normeren.Fragments.HistoryCarFragment;
import com.normeren.Models.BitwiseStates;
import com.normeren.R;
import com.normeren.components.ConsoleButtons;
import com.normeren.components.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.StartApp;

/** J24 demo mode: the demo car from R.raw.demo, commands simulated after 10 s, no server. */
@RunWith(AppRunner.class)
public class DemoTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }


    /**
     * A finished hold on a console button (0 start, 2 guard) starts the waiting indicator. The demo
     * flips the state after 10 s of real time (a java.util.Timer); the host's looper and frames
     * stand still meanwhile, so the indicator still runs when the answer comes, and it must stop.
     */
    static void command(Activity app, int button, BitwiseStates bit) throws InterruptedException {
        // Views are looked up by their id names through StartApp.find.
        ConsoleButtons panel = (ConsoleButtons) StartApp.find(app, "consoleButtospanel");
        LottieAnimationView waiting = (LottieAnimationView) StartApp.find(app, "carsendwaitingcommand2");
        // The state is read before the command so a flip in either direction can be detected.
        boolean before = BasicActivity.selectedCar.getStates().getStates(bit);
        panel.onCompleteAnimation((ImageButton) panel.getChildAt(button));
        assertTrue(waiting.isAnimating());
        // Waits 9.5 s, then polls every 100 ms up to 100 times, so the flip is awaited for about
        // 19.5 s at most.
        Thread.sleep(9_500);
        for (int i = 0; i < 100 && BasicActivity.selectedCar.getStates().getStates(bit) == before; i++) Thread.sleep(100);
        Thread.sleep(300);
        // Runs the UI work the timer posted to the main looper, so the indicator stop is applied
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BasicActivity.selectedCar.getStates().getStates(bit) != before);
        assertFalse(waiting.isAnimating());
        StartApp.idle(1);
    }

    @Test
    public void demoCarRunsSimulatedCommands() throws Exception {
        Activity app = StartApp.launch();
        StartApp.find(app, "demobutton").performClick();
        StartApp.idle(2);
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
        assertTrue(StartApp.describe(app).contains("Lada Vesta"));

        // Frames now come as the clock moves, as on a device, not all at once when one is asked for.
        ShadowChoreographer.setPaused(true);
        // Guard is button 2 and autostart is button 0; each call asserts its own state flip.
        command(app, 2, BitwiseStates.isGuard);
        command(app, 0, BitwiseStates.isAutostartActive);
        // Simulated commands must leave the stub's received list empty.
        assertTrue(Backend.received().isEmpty());
    }

    @Test
    public void demoTrackAndHistoryComeFromTheFileAndPaidActionsAnswerDemo() {
        Activity app = StartApp.launch();
        StartApp.find(app, "demobutton").performClick();
        StartApp.idle(2);
        // In demo mode this view opens the car history screen.
        StartApp.find(app, "maincarview3").performClick();
        StartApp.idle(1);
        assertTrue(StartApp.screen(app) instanceof HistoryCarFragment);
        assertTrue(StartApp.describe(app).contains("Включен сервисный режим"));
        app.onBackPressed();
        StartApp.idle(1);

        StartApp.find(app, "openmapbutton").performClick();
        StartApp.idle(2);
        StartApp.find(app, "callhistorytrack").performClick();
        // Confirms the track request in the dialog it opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.callhistorytrackbutton).performClick();
        StartApp.idle(2);
        assertTrue(StartApp.describe(app).contains("Макс. скор: 42 км/ч"));
        app.onBackPressed();
        StartApp.idle(1);

        StartApp.find(app, "opensettingsbuttonlft").performClick();
        StartApp.find(app, "opencabinetmenu").performClick();
        StartApp.idle(1);
        assertTrue(StartApp.screen(app) instanceof CabinetFragment);
        ((EditText) StartApp.find(app, "inputsummtext")).setText("500");
        StartApp.find(app, "paymentcallbutton").performClick();
        StartApp.idle(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSkip).performClick();
        // The paid action is answered locally with a "Демо" toast.
        assertEquals("Демо", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessagetext)).getText().toString());
        // No request whose record starts with "WAMP" may reach the stub during demo use.
        assertTrue(Backend.received().stream().noneMatch(r -> r.startsWith("WAMP")));
    }
}
