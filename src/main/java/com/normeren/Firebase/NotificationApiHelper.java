package com.normeren.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.normeren.Activity.BasicActivity;
import com.normeren.NormeRenApp;
import com.normeren.R;

/**
 * Wrappers around APIs added in API 26 (Oreo), kept in a separate class
 * so that they are only loaded when actually called.
 */
public final class NotificationApiHelper {

    /**
     * The flags overload of registerReceiver needs API 26.
     */
    public static Intent registerReceiver(BasicActivity activity, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return activity.registerReceiver(receiver, filter, flags);
    }

    /**
     * Channel builders and channels exist only from API 26, so callers check SDK_INT first.
     */
    public static Notification.Builder createBuilder(Context context, String channelId){
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * From API 26 the channel, not the builder, decides sound and vibration: a notification with
     * sound goes to the alert channel, one without to a silent channel. A missing channel is
     * created, the alert one with the alarm sound and the builders' vibration pattern.
     */
    public static String alertChannel(Context context, boolean sound) {
        String id = sound ? "com.normeren.channelalert" : "com.normeren.channelalert.silent";
        if (NormeRenApp.notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = createChannel(id, sound ? "myavonotification" : "myavonotification (без звука)", NotificationManager.IMPORTANCE_HIGH);
            if (sound) {
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.caralarm), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                channel.setVibrationPattern(new long[]{1000, 1000});
            } else {
                channel.setSound(null, null);
            }
            NormeRenApp.notificationManager.createNotificationChannel(channel);
        }
        return id;
    }

    /**
     * Empty; a call only makes the class load.
     */
    public static void preload() {
    }

    public static void preloadAlt() {
    }
}
