/*
 * Drives registration, logging out and recovery from a lost connection through the whole app,
 * started from its launcher. Each test starts and resets the backend first. StartApp helpers then
 * launch the app, click views by id name and idle it, and calls() counts the backend's received
 * requests that name a procedure. The static helpers are meant to be used in order: lostConnection
 * logs in once and drops the connection, and only then can reconnected check its fixed request
 * count.
 */
package com.normeren.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.normeren.AppRunner;
import com.normeren.Fragments.CarManageFragment;
import com.normeren.Fragments.LoginFragment;
import com.normeren.Fragments.NoConnectionFragment;
import com.normeren.Fragments.RegisterFragment;
import com.normeren.NormeRenApp;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.Backend;
import stubs.StartApp;

/** J23 registration, J25 log out and J26 lost connection, from the launcher against the stand-in. */
@RunWith(AppRunner.class)
public class SessionTest {

    /**
     * Runs before every test, so request counts and account data checked later start from the
     * state reset() leaves.
     */
    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }


    /**
     * Fills serial, VIN and phone by view-id name and taps the second register button, then idles
     * so the backend's answer and any screen change land before the caller asserts.
     */
    static void register(Activity app, String serial, String vin, String phone) {
        ((EditText) StartApp.find(app, "palinput")).setText(serial);
        ((EditText) StartApp.find(app, "vininput")).setText(vin);
        ((EditText) StartApp.find(app, "inputphone")).setText(phone);
        StartApp.find(app, "registerbuttontwo").performClick();
        StartApp.idle(5);
    }

    /**
     * Matching is by substring over every received request since the reset. Counts therefore add
     * up across a test: a second logout makes calls("com.user.logout") return 2, not 1.
     */
    static long calls(String procedure) {
        return Backend.received().stream().filter(r -> r.contains(procedure)).count();
    }

    @Test
    public void registrationSavesTheLoginAndOpensTheCar() {
        Activity app = StartApp.launch();
        StartApp.find(app, "registerbutton").performClick();
        StartApp.idle(1);
        // Tapping the launcher screen's register button must swap in the registration form.
        assertTrue(StartApp.screen(app) instanceof RegisterFragment);
        register(app, "300301", "TMTJW8UB1W3949838", "+7 900 777-66-55");
        // The stored login comes from the phone's digits. "+7 900 777-66-55" keeps 79007776655,
        // and the login is "user79007776655".
        assertEquals("user79007776655", NormeRenApp.db.loadUser().login);
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
        assertTrue(StartApp.describe(app).contains("Skoda Octavia"));
    }

    @Test
    public void registrationErrorsAndTheKtsWebForm() {
        Activity app = StartApp.launch();
        StartApp.find(app, "registerbutton").performClick();
        StartApp.idle(1);
        // An empty VIN must be refused with a toast before anything reaches the backend's car
        // lookup.
        register(app, "300301", "", "+79007776655");
        assertEquals("Не все поля заполнены", ShadowToast.getTextOfLatestToast());
        // A serial the backend doesn't know shows its error text on the screen instead of opening
        // a car.
        register(app, "999999", "TMTJW8UB1W3949838", "+79007776655");
        assertTrue(StartApp.describe(app).contains("Автомобиль с таким серийным номером и VIN не найден"));

        // The web-form button leaves the app: the next started activity is a VIEW intent whose URL
        // mentions register.
        StartApp.find(app, "buttonGoToKtsWebRegister").performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().contains("register"));
    }

    /**
     * Turns the save-password switch on before logging in, so there is a stored login for
     * loggedOut to prove was cleared.
     */
    static Activity logInSaved(String login, String password) {
        Activity app = StartApp.launch();
        ((SwitchCompat) StartApp.find(app, "savepasswordswitch")).setChecked(true);
        return StartApp.logIn(app, login, password);
    }

    /**
     * Taps OK on the newest dialog, which is the logout confirmation in these tests, and idles so
     * the logout request is sent.
     */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
    }

    /** The login screen is back, with the fields empty and the save switch off. */
    static void loggedOut(Activity app) {
        // Logging out removes the stored login itself, not only the password.
        assertNull(NormeRenApp.db.loadUser().login);
        assertTrue(StartApp.screen(app) instanceof LoginFragment);
        assertEquals("", ((EditText) StartApp.find(app, "loginInput2")).getText().toString());
        assertEquals("", ((EditText) StartApp.find(app, "passwordInput2")).getText().toString());
        assertFalse(((SwitchCompat) StartApp.find(app, "savepasswordswitch")).isChecked());
    }

    @Test
    public void logOutFromTheLeftPanelAndTheCarListMenu() {
        Activity app = logInSaved("petrov", "petrov123");
        StartApp.find(app, "opensettingsbuttonlft").performClick();
        StartApp.find(app, "exitleftmenubutton").performClick();
        confirm();
        // The left-panel path sends exactly one logout request.
        assertEquals(1, calls("com.user.logout"));
        loggedOut(app);

        ((SwitchCompat) StartApp.find(app, "savepasswordswitch")).setChecked(true);
        // A second login, with saving on again, shows the car-list menu that the second logout
        // path needs.
        StartApp.logIn(app, "ivanov", "ivanov123");
        StartApp.find(app, "openmenupanelcarlist").performClick();
        ShadowPopupMenu menu = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
        // Invokes the popup's click listener with the menu2 item, as a tap on that entry would.
        menu.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu2));
        confirm();
        // The count is cumulative since the reset, so 2 means this path sent one more logout.
        assertEquals(2, calls("com.user.logout"));
        loggedOut(app);
    }

    /**
     * Logs in the one-car account, then cuts the backend's connections and idles until the
     * no-connection screen is up. The returned activity feeds reconnected().
     */
    static Activity lostConnection() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        Backend.dropConnections();
        StartApp.idle(2);
        assertTrue(StartApp.screen(app) instanceof NoConnectionFragment);
        return app;
    }

    /**
     * Expects exactly two com.user.info requests since the reset: one from the single login before
     * the drop and one from reconnecting. A caller that logged in more often would fail here.
     */
    static void reconnected(Activity app) {
        StartApp.idle(4);
        assertEquals(2, calls("com.user.info"));
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
    }

    @Test
    public void lostConnectionShowsItsScreenAndReconnectButtonReconnects() {
        Activity app = lostConnection();
        StartApp.find(app, "reconnectButton").performClick();
        // After this point the info count is 2, so the second round below checks only the screens
        // and doesn't reuse reconnected().
        reconnected(app);
        // A second loss, with every page of cars already loaded, comes back the same way.
        Backend.dropConnections();
        StartApp.idle(2);
        assertTrue(StartApp.screen(app) instanceof NoConnectionFragment);
        StartApp.find(app, "reconnectButton").performClick();
        StartApp.idle(4);
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
    }

    @Test
    public void networkChangeReconnects() {
        Activity app = lostConnection();
        // Builds a connected Wi-Fi NetworkInfo to hand to the app as a connectivity change.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The host's NetworkInfo keeps its state aside; its text (what the app reads) needs the fields.
        ReflectionHelpers.setField(wifi, "mState", NetworkInfo.State.CONNECTED);
        // Both fields must be set, or the info's text would not read as connected.
        ReflectionHelpers.setField(wifi, "mDetailedState", NetworkInfo.DetailedState.CONNECTED);
        // The app reads the info from the "networkInfo" extra of the connectivity broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", wifi));
        reconnected(app);
    }

    @Test
    public void returningToTheAppAfterALostConnectionReconnects() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Pauses and stops the activity before the drop, so the connection is lost while the app
        // is in the background.
        host.callActivityOnPause(app);
        host.callActivityOnStop(app);
        Backend.dropConnections();
        StartApp.idle(2);
        host.callActivityOnRestart(app);
        host.callActivityOnStart(app);
        // Resuming alone, with no button press or network broadcast, must trigger the reconnect
        // that reconnected() checks.
        host.callActivityOnResume(app);
        reconnected(app);
    }
}
