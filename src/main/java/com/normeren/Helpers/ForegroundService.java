/*
 * Runs a started, unbound service that shows a persistent notification and keeps the fused
 * location provider delivering high-accuracy fixes. onCreate builds the provider client and one
 * callback. onStartCommand creates the notification channel, promotes the service to the
 * foreground and registers that callback. onDestroy unregisters the same callback and tells the
 * FragmentButtonKts singleton that updating has stopped. Each fix travels from the callback
 * through the shared current user to an "update_position" request.
 */
package com.normeren.Helpers;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.normeren.Activity.BasicActivity;
import com.normeren.Fragments.FragmentButtonKts;
import com.normeren.NormeRenApp;
import com.normeren.R;

/**
 * Foreground service that keeps requesting location while it runs. Every fix is stored on
 * NormeRenApp.currentUser and passed on through FragmentButtonKts.
 */
public class ForegroundService extends Service {
    /**
     * The notification built in onStartCommand names this channel, so the channel with this id
     * must be created before startForeground.
     */
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private FusedLocationProviderClient locationProviderClient;
    private LocationCallback locationCallback;

    @Override
    public void onCreate(){
        super.onCreate();

        locationProviderClient = LocationServices.getFusedLocationProviderClient(NormeRenApp.getContext());

        // One callback instance is kept in a field because removeLocationUpdates in onDestroy only
        // cancels updates registered with the same object.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // A result can batch several fixes; getLastLocation takes the newest one and
                // overwrites the previous value.
                NormeRenApp.currentUser.locationKts = locationResult.getLastLocation();
                FragmentButtonKts.getInstance().sendHttpRequest("update_position");
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationProviderClient.removeLocationUpdates(locationCallback);
        FragmentButtonKts.getInstance().setLocationUpdating(false);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it only runs through start requests.
        return null;
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId){

        createNotificationChannel();

        Intent mainIntent = new Intent(this, BasicActivity.class);
        // Tapping the notification opens BasicActivity. FLAG_IMMUTABLE declares the intent
        // unmodifiable, which Android 12 and later require every PendingIntent to state.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Telematics")
                .setContentText("Приложение отслеживает местоположение")
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent)
                .build();

        createNotificationChannel();
        // Notification id 1 identifies the ongoing notification. Promoting promptly after start
        // keeps the system from stopping a service launched as foreground.
        startForeground(1, notification);

        requestLocation();

        // START_STICKY has the system recreate the service after killing it and call
        // onStartCommand again, which re-posts the notification and re-registers for updates.
        return START_STICKY;
    }

    private void requestLocation()
    {
        // Either fine or coarse permission is enough. With neither granted, no request is made and
        // the service stays in the foreground without delivering fixes.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Asks for a fix about every 2000 ms, waits for an accurate first fix and accepts
            // updates as often as every 500 ms when they come sooner. Updates arrive on the main
            // looper.
            LocationRequest.Builder builder = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 2000);
            builder.setWaitForAccurateLocation(true);
            builder.setMinUpdateIntervalMillis(500);
            locationProviderClient.requestLocationUpdates(builder.build(), locationCallback, getMainLooper());
        }
    }

    private void createNotificationChannel(){
        // Notification channels exist only from API 26 (O). On older versions the channel id
        // passed to the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );

            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }


}
