package com.normeren.Firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.normeren.Activity.BasicActivity;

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
     * Empty; a call only makes the class load.
     */
    public static void preload() {
    }

    public static void preloadAlt() {
    }
}
