/*
 * Turns Firebase data messages into push-history rows and system notifications. onMessageReceived
 * saves the raw payload in SharedPrefs, reads the common fields and branches on event_type. Type 0
 * builds a promo that the instance sendNotification shows with a link. Types 1 and 2 build alert
 * and payment entries that are stored through SqlPushWorking and, when allowed, shown by the
 * static sendNotification, which opens LoginActivity for the car. Alerts are filtered by phrase
 * against on/off and sound preferences; payments may also update the selected car's balance and
 * broadcast ON_PAYMENT_SUCCESS. SharedPrefs.init and SqlPushWorking.open must have run before a
 * message arrives.
 */
package com.normeren.Firebase;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.normeren.Activity.BasicActivity;
import com.normeren.Activity.LoginActivity;
import com.normeren.Database.SharedPrefs;
import com.normeren.Database.SqlPushWorking;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;
import com.normeren.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        remoteMessage.getNotification();

        if (remoteMessage.getData().size() > 0) {

            // The raw payload is saved before any parsing, so it is kept even when a required key
            // is missing and the message is dropped below.
            SharedPrefs.write("notification_data", remoteMessage.getData().toString());

            try {
                // The data map holds only strings, so numbers are read with getString and then
                // parsed. A missing car_name, object_id, gos_n, message, time_sended or event_type
                // throws JSONException to the outer catch.
                JSONObject json = new JSONObject(remoteMessage.getData());

                String car_name = json.getString("car_name");
                String object_id = json.getString("object_id");
                String gos_n = json.getString("gos_n");
                String message = json.getString("message");
                String time_sended = json.getString("time_sended");

                // A non-numeric event_type throws NumberFormatException, which also ends in the
                // outer catch with nothing shown.
                int event_type = Integer.parseInt(json.getString("event_type"));

                double balance = 0;
                double changed = 0;

                // balance and changed are optional and keep 0 when absent or malformed, and the
                // first failure skips the rest. A payload with balance "12.5" and no changed
                // yields balance 12.5 and changed 0, while one without balance leaves both at 0.
                try {
                    balance = Double.parseDouble(json.getString("balance"));
                    changed = Double.parseDouble(json.getString("changed"));
                } catch (JSONException ex) {

                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }

                // Any event_type other than 0, 1 or 2 matches no case, so only the raw payload
                // saved above remains.
                switch (event_type) {
                    case 0:
                        // Promos also need big_text, link_url and title; if one of them is
                        // missing, the local catch drops just this notification.
                        try {
                            String big_text = json.getString("big_text");
                            String link_url = json.getString("link_url");
                            String title = json.getString("title");
                            JSONObject notification_content_promo = new JSONObject();
                            notification_content_promo.put("link_url", link_url);
                            notification_content_promo.put("car_name", car_name);
                            notification_content_promo.put("object_id", Integer.parseInt(object_id));
                            notification_content_promo.put("message", message);
                            notification_content_promo.put("gos_n", gos_n);
                            notification_content_promo.put("title", title);
                            notification_content_promo.put("event_type", event_type);
                            // gmt is the receipt time in whole epoch seconds, so 12,345 ms becomes
                            // 12.
                            notification_content_promo.put("gmt", System.currentTimeMillis() / 1000L);
                            notification_content_promo.put("time_sended", time_sended);
                            notification_content_promo.put("big_text", big_text);
                            // Promos go to the instance overload, which opens link_url when
                            // tapped. Unlike alerts and payments, they are not written to push
                            // history.
                            sendNotification(notification_content_promo);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 1:
                        JSONObject notification_content_alert = new JSONObject();
                        notification_content_alert.put("car_name", car_name);
                        notification_content_alert.put("object_id", Integer.parseInt(object_id));
                        notification_content_alert.put("message", message);
                        notification_content_alert.put("gos_n", gos_n);
                        // Alerts carry no separate title, so the message text doubles as the
                        // title.
                        notification_content_alert.put("title", message);
                        notification_content_alert.put("event_type", event_type);
                        notification_content_alert.put("gmt", System.currentTimeMillis() / 1000L);
                        notification_content_alert.put("time_sended", time_sended);

                        boolean showed = false;

                        SharedPrefs.write("visibility", 0);
                        // The alert is stored before the category checks, so the history keeps
                        // alerts whose notification is switched off.
                        SqlPushWorking.insertPush(notification_content_alert.toString());
                        // Each category tests for a phrase contained in the message and shows the
                        // alert only if its on/off preference (default on) allows, with sound
                        // taken from the matching *_sound preference (default on). Categories are
                        // not exclusive: a message containing two phrases passes both checks and
                        // notifies twice, and because both use object_id as the id, the second
                        // replaces the first.
                        if (message.contains("Открытие дверей в охране")) {
                            if (SharedPrefs.read("doors_open", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("doors_open_sound",true));
                            }
                            showed = true;
                        }
                        if (message.contains("Движение в охране")) {
                            if (SharedPrefs.read("evacuation", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("evacuation_sound",true));
                            }
                            showed = true;
                        }
                        if (message.contains("Зажигание в охране")) {
                            if (SharedPrefs.read("ignition", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("ignition_sound",true));
                            }
                            showed = true;
                        }
                        if (message.contains("Сработал датчик удара")) {
                            if (SharedPrefs.read("impact", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("impact_sound",true));
                            }
                            showed = true;
                        }
                        // Both service-mode phrases share the service and service_sound
                        // preferences.
                        if (message.contains("Установлен сервисный режим") || message.contains("Снят сервисный режим")) {
                            if (SharedPrefs.read("service", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("service_sound",true));
                            }
                            showed = true;
                        }
                        if (message.contains("Сработала сигнализация")) {
                            if (SharedPrefs.read("alarm", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("alarm_sound",true));
                            }
                            showed = true;
                        }
                        if (message.contains("Требуется оплата по автомобилю")) {
                            if (SharedPrefs.read("payment", true)) {
                                sendNotification(notification_content_alert, SharedPrefs.read("payment_sound",true));
                            }
                            showed = true;
                        }
                        // showed is set by every matching category, switched on or off; only
                        // text that matches none of them shows here, with sound.
                        if (!showed){
                            sendNotification(notification_content_alert,true);
                        }
                        break;


                        case 2:
                        JSONObject notification_content_payment = new JSONObject();
                        notification_content_payment.put("car_name", car_name);
                        notification_content_payment.put("object_id", Integer.parseInt(object_id));
                        notification_content_payment.put("message", message);
                        notification_content_payment.put("gos_n", gos_n);
                        notification_content_payment.put("title", message);
                        // balance and changed are the values parsed above, or 0 when the payload
                        // lacked them.
                        notification_content_payment.put("balance", balance);
                        notification_content_payment.put("changed", changed);
                        notification_content_payment.put("time_sended", time_sended);
                        // Updates the in-memory balance only when the paid car is the selected one
                        // and has an agreement.
                        if (BasicActivity.selectedCar != null && String.valueOf(BasicActivity.selectedCar.object_id).equals(object_id) && BasicActivity.selectedCar.getAgreement() != null)
                            BasicActivity.selectedCar.getAgreement().balance = balance;
                        notification_content_payment.put("event_type", event_type);
                        notification_content_payment.put("gmt", System.currentTimeMillis() / 1000L);
                        SharedPrefs.write("visibility", 0);
                        SqlPushWorking.insertPush(notification_content_payment.toString());
                        // Payments always notify with sound; no preference is consulted.
                        sendNotification(notification_content_payment,true);
                        // The broadcast carries the full JSON string and is sent only after the
                        // entry is stored.
                        StaticHelper.SendBroadcastMessage(EventsCodes.ON_PAYMENT_SUCCESS, notification_content_payment.toString());
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    /**
     * Shows a promo notification that opens data's link_url in a viewing app. It needs the service
     * itself for getSystemService, and it vibrates before reading any field, so a payload missing
     * a field still vibrates even though the caught exception stops the notification.
     */
    public void sendNotification(JSONObject data) {
        try {
            Notification.Builder notificationBuilder;
            Context context = NormeRenApp.getContext();
            Vibrator vibrator =
                    (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationApiHelper.preload();
                // Like the builder below API 26, the channel gives no sound; the service vibrates.
                notificationBuilder = NotificationApiHelper.createBuilder(context, NotificationApiHelper.alertChannel(context, false));
                // The pattern {0, 300, 100, 300} starts at once, vibrates 300 ms, pauses 100 ms
                // and vibrates 300 ms again; -1 means no repeat.
                vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 300, 100, 300}, -1));
            } else {
                notificationBuilder = new Notification.Builder(context);
                vibrator.vibrate(500);
            }

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setContentTitle(data.getString("title"));
            notificationBuilder.setContentText(data.getString("message"));
            notificationBuilder.setSubText(data.getString("gos_n"));
            notificationBuilder.setTicker(data.getString("message"));
            Notification.BigTextStyle big_text = new Notification.BigTextStyle();
            big_text.bigText(data.getString("big_text"));
            notificationBuilder.setStyle(big_text);
            notificationBuilder.setSmallIcon(R.drawable.icon_avo_android);

            Intent notifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data.getString("link_url")));
            notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using object_id as the request code gives each car its own PendingIntent, and
            // FLAG_CANCEL_CURRENT replaces that car's earlier one, so a tap opens the latest link.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, data.getInt("object_id"), notifyIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(notifyPendingIntent);
            NormeRenApp.notificationManager.notify(data.getInt("object_id"), notificationBuilder.build());

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static so it works without a service instance, taking its context from NormeRenApp. Tapping
     * opens LoginActivity with the car id as a string extra.
     */
    public static void sendNotification(JSONObject data, boolean sound) {
        try {
            Notification.Builder notificationBuilder;
            Context context = NormeRenApp.getContext();
            // On API 26 and up the intent also carries isnotification=true, which the older branch
            // leaves out; apart from the builder and this extra, both branches set the same
            // fields.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationApiHelper.preload();
                notificationBuilder = NotificationApiHelper.createBuilder(context, NotificationApiHelper.alertChannel(context, sound));

                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("CarObjectId", String.valueOf(data.getInt("object_id")));
                intent.putExtra("isnotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, data.getInt("object_id"), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                // The sound is the bundled caralarm resource addressed by an android.resource URI,
                // and the pattern {1000, 1000} waits 1 s and then vibrates 1 s.
                if (sound) {
                    long[] pattern = {1000, 1000};
                    Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.caralarm);
                    notificationBuilder.setVibrate(pattern);
                    notificationBuilder.setSound(alarmSound);
                }

                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
                // The body shows the car name, and the message moves to the ticker. The title
                // comes from data, which for alerts and payments is the message itself.
                notificationBuilder.setContentText(data.getString("car_name"));
                notificationBuilder.setContentTitle(data.getString("title"));
                notificationBuilder.setSubText(data.getString("gos_n"));
                notificationBuilder.setTicker(data.getString("message"));
                notificationBuilder.setSmallIcon(R.drawable.icon_avo_android);
            } else {
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("CarObjectId", String.valueOf(data.getInt("object_id")));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, data.getInt("object_id"), intent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder = new Notification.Builder(context);

                if (sound) {
                    long[] pattern = {1000, 1000};
                    Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.caralarm);
                    notificationBuilder.setVibrate(pattern);
                    notificationBuilder.setSound(alarmSound);
                }
                notificationBuilder.setContentIntent(pendingIntent);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentText(data.getString("car_name"));
                notificationBuilder.setContentTitle(data.getString("title"));
                notificationBuilder.setSubText(data.getString("gos_n"));
                notificationBuilder.setTicker(data.getString("message"));
                notificationBuilder.setSmallIcon(R.drawable.icon_avo_android);
            }
            // The car's object_id is the notification id, so a new notification for car 42
            // replaces the one already shown for car 42 while other cars' notifications stay.
            NormeRenApp.notificationManager.notify(data.getInt("object_id"), notificationBuilder.build());
        } catch (
                Exception ex) {
            ex.printStackTrace();
        }
    }
}
