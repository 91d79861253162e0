/*
 * Feeds push payloads to the app by two paths and checks the results. One calls
 * FCMService.onMessageReceived directly; the other sends a RECEIVE broadcast to the app package.
 * Tests then check the notifications shown, their channels' sound, the stored push history and the
 * effect on the selected car. push() builds every payload, shown() and last() read the shadow
 * notification manager, and tapOpensCar1002 replays a notification's tap.
 */
package com.normeren.Firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;


import com.google.firebase.messaging.RemoteMessage;
import com.normeren.Activity.BasicActivity;
import com.normeren.Activity.LoginActivity;
import com.normeren.AppRunner;
import com.normeren.Database.SharedPrefs;
import com.normeren.Database.SqlPushWorking;
import com.normeren.Database.User;
import com.normeren.Fragments.CarManageFragment;
import com.normeren.NormeRenApp;
import com.normeren.R;
import com.normeren.Websocket.WebSocketClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import stubs.Backend;
import stubs.StartApp;

/** J10 push alerts and J11 push history: pushes handed to the app where the push service would. */
@RunWith(AppRunner.class)
public class PushTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Fills the fields every test shares, then adds extra key and value pairs from more, taken two
     * at a time, so more must hold an even number of strings.
     */
    static Bundle push(String type, String objectId, String message, String... more) {
        Bundle b = new Bundle();
        b.putString("event_type", type);
        b.putString("object_id", objectId);
        b.putString("car_name", "Kia Rio");
        b.putString("gos_n", "В456ОР77");
        b.putString("message", message);
        b.putString("time_sended", "1700000000");
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        return b;
    }

    /**
     * Delivery is synchronous: the service handles the message before this returns, so no idle is
     * needed.
     */
    static void toService(Bundle data) {
        Robolectric.setupService(FCMService.class).onMessageReceived(new RemoteMessage(data));
    }

    static List<Notification> shown() {
        return shadowOf(NormeRenApp.notificationManager).getAllNotifications();
    }

    /**
     * Sets the package so the broadcast reaches the app's own receiver, then idles once so it is
     * handled.
     */
    static void toReceiver(Bundle data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data);
        RuntimeEnvironment.getApplication().sendBroadcast(intent.setPackage("com.normeren"));
        StartApp.idle(1);
    }

    /** From API 26 the channel, not the notification, decides the sound. */
    static NotificationChannel channel(Notification n) {
        // The channel is looked up by the notification's channel id in the app's notification
        // manager.
        return NormeRenApp.notificationManager.getNotificationChannel(n.getChannelId());
    }

    static Notification last() {
        List<Notification> all = shown();
        // Returns null when nothing has been shown.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    @Test
    public void alertIsShownStoredAndItsTapOpensTheCar() throws Exception {
        User saved = new User();
        saved.login = "ivanov";
        saved.password = "ivanov123";
        NormeRenApp.currentUser = saved;
        // A saved login lets the LoginActivity opened by the tap log in without typing.
        NormeRenApp.saveLogin();

        // Type "1" is an alert for car 1002.
        toService(push("1", "1002", "Сработала сигнализация"));
        Notification n = last();
        // Alerts go to the alert channel, titled with the message and with a sound.
        assertEquals("com.normeren.channelalert", n.getChannelId());
        assertEquals("Сработала сигнализация", n.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(n.sound);
        // The alert is also stored in the push history.
        assertEquals("Сработала сигнализация", SqlPushWorking.selectPush().get(0).getString("message"));

        // The tap target is LoginActivity, carrying the car's object id as CarObjectId.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("1002", tap.getStringExtra("CarObjectId"));
        tapOpensCar1002(tap);
    }

    static void tapOpensCar1002(Intent tap) {
        // The socket's answers wait until the screen has started, as a device's network would.
        ActivityController<LoginActivity> tapped = Robolectric.buildActivity(LoginActivity.class, tap);
        synchronized (WebSocketClient.getInstance()) {
            tapped.create().start();
        }
        // The lock is released before resume, so queued socket answers arrive now, and the idles
        // let them reach the screen.
        Activity app = tapped.resume().visible().get();
        StartApp.idle(5);
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
        // The car named in the tap is selected, and finding it has loaded every page of cars.
        assertEquals(1002, BasicActivity.selectedCar.object_id);
        assertTrue(BasicActivity.allCarsLoaded);
    }

    @Test
    public void alertTapOpensTheCarWhenEveryPageIsAlreadyLoaded() {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        // Searching loads every page.
        ((EditText) StartApp.find(app, "searchfieldcarlist")).setText("kia");
        StartApp.idle(2);
        assertTrue(BasicActivity.allCarsLoaded);
        // The same alert arrives after the list is already complete; the tap must still open car
        // 1002.
        toService(push("1", "1002", "Сработала сигнализация"));
        tapOpensCar1002(shadowOf(last().contentIntent).getSavedIntent());
    }

    @Test
    public void categorySwitchesDecideShowAndSound() {
        SharedPrefs.write("doors_open", false);
        SharedPrefs.write("service", false);
        SharedPrefs.write("ignition_sound", false);
        // With doors_open and service off, neither message is shown. One goes through the service
        // and one through the receiver, so both paths honour the switches.
        toService(push("1", "1001", "Открытие дверей в охране"));
        toReceiver(push("1", "1001", "Снят сервисный режим"));
        assertTrue(shown().isEmpty());
        // Both hidden pushes are still stored in the history.
        assertEquals(2, SqlPushWorking.selectPush().size());

        toService(push("1", "1001", "Зажигание в охране"));
        assertEquals("Зажигание в охране", last().extras.getString(Notification.EXTRA_TITLE));
        assertNull(last().sound);
        // With ignition_sound off the alert is shown but silent, on the notification and on its
        // channel.
        assertNull(channel(last()).getSound());

        toService(push("1", "1002", "Низкий заряд батареи"));
        assertNotNull(last().sound);
        // A message whose sound switch is untouched keeps its sound.
        assertNotNull(channel(last()).getSound());
    }

    @Test
    public void receiverPaymentUpdatesBalanceAndIsStored() throws Exception {
        StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        // Another car's payment leaves the selected car's balance alone, on either path.
        double balance = BasicActivity.selectedCar.getAgreement().balance;
        toService(push("2", "1001", "Платёж зачислен", "balance", "7", "changed", "7"));
        toReceiver(push("2", "1001", "Платёж зачислен", "balance", "7", "changed", "7"));
        // Payments for car 1001, by either path, leave car 2001's balance unchanged.
        assertEquals(balance, BasicActivity.selectedCar.getAgreement().balance, 0.001);

        // Delivered through the manifest's receiver.
        toReceiver(push("2", "2001", "Платёж зачислен", "balance", "1500.5", "changed", "500"));
        // A type "2" push for the selected car sets its agreement balance from the balance field:
        // "1500.5" becomes 1500.5.
        assertEquals(1500.5, BasicActivity.selectedCar.getAgreement().balance, 0.001);
        // The payment is stored, newest first, with event type 2.
        assertEquals(2, SqlPushWorking.selectPush().get(0).getInt("event_type"));
        assertEquals("Платёж зачислен", last().extras.getString(Notification.EXTRA_TITLE));

        SharedPrefs.write("impact_sound", false);
        toReceiver(push("1", "2001", "Сработал датчик удара"));
        // With impact_sound off, the channel of the following alert has no sound.
        assertNull(channel(last()).getSound());
    }

    @Test
    public void promoShowsItsLinkAndIncompletePushIsDropped() {
        // Type "0" is a promotion: its title comes from the title field, and tapping it opens
        // link_url.
        toService(push("0", "1001", "Скидка", "title", "Акция", "big_text", "Подробно", "link_url", "https://promo.example/a"));
        assertEquals("Акция", last().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://promo.example/a", shadowOf(last().contentIntent).getSavedIntent().getDataString());
        // Promotions are not added to the push history.
        assertEquals(0, SqlPushWorking.selectPush().size());

        Bundle noCar = push("1", "1001", "Сработала сигнализация");
        noCar.remove("car_name");
        // Without car_name the push is dropped, so only the earlier promotion remains shown and
        // nothing is stored.
        toService(noCar);
        assertEquals(1, shown().size());
        assertEquals(0, SqlPushWorking.selectPush().size());
    }

    @Test
    public void pushHistoryListsNewestFirstAndIsEmptied() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        toService(push("1", "2001", "Движение в охране"));
        toService(push("1", "2001", "Сработал датчик удара"));
        StartApp.find(app, "opensettingsbuttonlft").performClick();
        StartApp.find(app, "openpushhistorybutton").performClick();
        StartApp.idle(1);
        // The history screen lists both pushes from storage.
        ListView list = (ListView) StartApp.find(app, "historypushlist");
        assertEquals(2, list.getAdapter().getCount());
        // The newer push comes before the older one in the screen's text.
        assertTrue(StartApp.describe(app).indexOf("Сработал датчик удара") < StartApp.describe(app).indexOf("Движение в охране"));

        StartApp.find(app, "deletepushhistory").performClick();
        StartApp.idle(1);
        // Deleting empties the same list's adapter in place.
        assertEquals(0, list.getAdapter().getCount());
    }
}
