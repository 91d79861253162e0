/*
 * Receives push broadcasts about a car, reads the car, message, event type and optional balance
 * fields from the intent extras, and acts on the numeric event type. Type 1 (security events) is
 * stored as a JSON record through SqlPushWorking and shown as a notification when the preferences
 * tied to the matched message phrase allow it. Type 2 (payment) also updates the selected car's
 * agreement balance and broadcasts ON_PAYMENT_SUCCESS. Both paths write 0 to the shared
 * "visibility" preference before storing. sendNotification builds the system notification, keyed
 * by the car's object id, whose tap opens LoginActivity with that id.
 */
package com.normeren.Firebase;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.normeren.Activity.BasicActivity;
import com.normeren.Activity.LoginActivity;
import com.normeren.Database.SharedPrefs;
import com.normeren.Database.SqlPushWorking;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;
import com.normeren.NormeRenApp;
import com.normeren.R;

import org.json.JSONObject;

public class FirebaseMessageReciever extends BroadcastReceiver {

    /**
     * Any exception while parsing or storing, such as a missing or non-numeric event_type or
     * object_id, jumps to the catch below, so the push is neither stored nor shown. Event codes
     * other than 1 and 2 match no case and are ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PUSH", " have push message");
        Bundle bundle = intent.getExtras();
        try {
            if (bundle != null) {
                if (bundle.keySet().toArray() != null) {
                    String carName = bundle.getString("car_name");
                    String carID = bundle.getString("object_id");
                    String gosN = bundle.getString("gos_n");
                    String message = bundle.getString("message");
                    String eventType = bundle.getString("event_type");

                    // Missing balance or changed extras count as 0. When present they are read as
                    // strings and parsed as numbers, so "150.5" gives 150.5.
                    double balance = bundle.get("balance") != null ? Double.valueOf(bundle.getString("balance")) : 0;
                    double changed = bundle.get("changed") != null ? Double.valueOf(bundle.getString("changed")) : 0;

                    int eventCode = Integer.parseInt(eventType);

                    switch (eventCode) {
                        case 1: {
                            JSONObject data = new JSONObject();
                            data.put("car_name", carName);
                            data.put("object_id", Integer.parseInt(carID));
                            data.put("message", message);
                            data.put("gos_n", gosN);
                            data.put("title", message);
                            data.put("event_type", eventCode);
                            // gmt is the receive time in whole seconds, so 1700000000123 ms
                            // becomes 1700000000.
                            data.put("gmt", System.currentTimeMillis() / 1000);
                            SharedPrefs.write("visibility", 0);
                            SqlPushWorking.insertPush(data.toString());
                            // isHandled records whether any known phrase matched. Each phrase has
                            // two preferences, one enabling its notification and one enabling its
                            // sound, and both default to true. A phrase whose notification is
                            // switched off is still marked handled, so it is suppressed rather
                            // than falling back to the default notification below.
                            boolean isHandled = false;
                            if (message.contains("Открытие дверей в охране")) {
                                if (SharedPrefs.read("doors_open", true)) {
                                    sendNotification(data, SharedPrefs.read("doors_open_sound", true));
                                }
                                isHandled = true;
                            }
                            // The checks are independent ifs, so a message containing several
                            // phrases sends one notification per match. Each uses the object id as
                            // notification id, so the last one replaces the earlier ones.
                            if (message.contains("Движение в охране")) {

                                if (SharedPrefs.read("evacuation", true)) {
                                    sendNotification(data, SharedPrefs.read("evacuation_sound", true));
                                }
                                isHandled = true;
                            }
                            if (message.contains("Зажигание в охране")) {
                                if (SharedPrefs.read("ignition", true)) {
                                    sendNotification(data, SharedPrefs.read("ignition_sound", true));
                                }
                                isHandled = true;
                            }
                            if (message.contains("Сработал датчик удара")) {
                                if (SharedPrefs.read("impact", true)) {
                                    sendNotification(data, SharedPrefs.read("impact_sound", true));
                                }
                                isHandled = true;
                            }
                            if (message.contains("Установлен сервисный режим") || message.contains("Снят сервисный режим")) {
                                if (SharedPrefs.read("service", true)) {
                                    sendNotification(data, SharedPrefs.read("service_sound", true));
                                }
                                isHandled = true;
                            }
                            if (message.contains("Сработала сигнализация")) {
                                if (SharedPrefs.read("alarm", true)) {
                                    sendNotification(data, SharedPrefs.read("alarm_sound", true));
                                }
                                isHandled = true;
                            }
                            if (message.contains("Требуется оплата по автомобилю")) {
                                if (SharedPrefs.read("payment", true)) {
                                    sendNotification(data, SharedPrefs.read("payment_sound", true));
                                }
                                isHandled = true;
                            }
                            // Messages matching no known phrase are always notified with sound and
                            // vibration.
                            if (!isHandled)
                                sendNotification(data, true);
                        }
                        break;
                        case 2: {
                            JSONObject data = new JSONObject();
                            data.put("car_name", carName);
                            data.put("object_id", Integer.parseInt(carID));
                            data.put("message", message);
                            data.put("gos_n", gosN);
                            data.put("title", message);
                            // Unlike type 1, the payment record also carries the new balance and
                            // the change amount.
                            data.put("balance", balance);
                            data.put("changed", changed);

                            // Updates the in-memory balance of the paid car when it is the one
                            // selected, before the broadcast below tells listeners about the payment.
                            if (BasicActivity.selectedCar != null && String.valueOf(BasicActivity.selectedCar.object_id).equals(carID) && BasicActivity.selectedCar.getAgreement() != null)
                                BasicActivity.selectedCar.getAgreement().balance = balance;

                            data.put("event_type", eventCode);
                            data.put("gmt", System.currentTimeMillis() / 1000);
                            SharedPrefs.write("visibility", 0);
                            SqlPushWorking.insertPush(data.toString());

                            // Payment notifications ignore the per-event preferences and always
                            // use sound.
                            sendNotification(data, true);
                            // Listeners receive the same JSON text that was stored.
                            StaticHelper.SendBroadcastMessage(EventsCodes.ON_PAYMENT_SUCCESS, data.toString());
                        }
                        break;
                    }
                }
            }

        } catch (Exception ex) {
            Log.d("PUSH", ex.getMessage());
            Log.d("PUSH", " have error to push message");
        }
    }

    public boolean CheckBit(long value, long mask) {
        return (value & mask) != 0;
    }

    /**
     * Builds and posts the notification for a push record. data must hold object_id as an int plus
     * car_name, title, gos_n and message, otherwise a JSONException is printed and nothing is
     * posted. vibro turns on sound and vibration, and from Android O it also selects the channel
     * through NotificationApiHelper, since channels carry the sound settings there.
     */
    private void sendNotification(JSONObject data, boolean vibro) {

        try {
            Context context = NormeRenApp.getContext();
            Notification.Builder builder = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String channelId = NotificationApiHelper.alertChannel(context, vibro);
                builder = new Notification.Builder(context, channelId);

                // The tap intent opens LoginActivity with the car id as a string. NEW_TASK is
                // required because the application context is not an activity, and together with
                // CLEAR_TASK it replaces whatever task the app had.
                Intent resultIntent = new Intent(context, LoginActivity.class);
                resultIntent.putExtra("CarObjectId", String.valueOf(data.getInt("object_id")));
                resultIntent.putExtra("isnotification", true);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Using the object id as request code gives each car its own pending intent.
                // FLAG_CANCEL_CURRENT replaces an older one for the same car, so its extras are
                // current.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        data.getInt("object_id"),
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                if (vibro) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.caralarm);
                    // The pattern waits 1000 ms and then vibrates for 1000 ms.
                    long[] pattern = {1000, 1000};
                    builder.setVibrate(pattern);
                    builder.setSound(sound);
                }

                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                builder.setContentText(data.getString("car_name"));
                builder.setContentTitle(data.getString("title"));
                builder.setSubText(data.getString("gos_n"));
                builder.setTicker(data.getString("message"));
                builder.setSmallIcon(R.drawable.icon_avo_android);
            } else {

                // Before Android O the intent and pending intent are built the same way, but
                // without the isnotification extra and without a channel.
                Intent resultIntent = new Intent(context, LoginActivity.class);
                resultIntent.putExtra("CarObjectId", String.valueOf(data.getInt("object_id")));
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(
                        context,
                        data.getInt("object_id"),
                        resultIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                builder = new Notification.Builder(context);
                if (vibro) {
                    Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.caralarm);
                    long[] pattern = {1000, 1000};
                    builder.setVibrate(pattern);
                    builder.setSound(sound);
                }

                builder.setContentIntent(resultPendingIntent);
                builder.setAutoCancel(true);
                builder.setContentText(data.getString("car_name"));
                builder.setContentTitle(data.getString("title"));
                builder.setSubText(data.getString("gos_n"));
                builder.setTicker(data.getString("message"));
                builder.setSmallIcon(R.drawable.icon_avo_android);
            }

            Notification notification = builder.build();
            // The notification id equals the object id, so each car shows at most one notification
            // from here, with the newest replacing the older.
            NormeRenApp.notificationManager.notify(data.getInt("object_id"), notification);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
