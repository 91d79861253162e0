/*
 * Sets up app-wide state when the process starts and exposes it through static fields. onCreate
 * opens two SQLite helpers, creates their tables if missing, loads the saved user, caches the
 * notification service, and initializes shared preferences and Firebase. It then registers a
 * connectivity receiver that turns a connected network into an ON_RECONNECT broadcast. The static
 * helpers use db, so they only work after onCreate has run.
 */
package com.normeren;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.normeren.Database.SharedPrefs;
import com.normeren.Database.SqlPushWorking;
import com.normeren.Database.SqlWorking;
import com.normeren.Database.User;
import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;

public class NormeRenApp extends Application {
    /**
     * Base context returned by getContext; stays null until onCreate runs.
     */
    static Context app = null;
    public static User currentUser = null;
    public static SqlWorking db = null;
    public static NotificationManager notificationManager = null;
    static SqlPushWorking pdb = null;
    public static String token;
    BroadcastReceiver networkStateReceiver;

    @Override // android.app.Application
    public void onCreate() {
        super.onCreate();
        app = getBaseContext();
        db = new SqlWorking(this).open();
        // The user table must exist before loadUser on the next line queries it.
        db.executeQuery("create table if not exists user (login varchar(255),password varchar(255) ); ");
        currentUser = db.loadUser();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        pdb = new SqlPushWorking(this).open();
        pdb.executeQuery("CREATE TABLE IF NOT EXISTS push_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT);");
        SharedPrefs.init(getApplicationContext());
        FirebaseApp.initializeApp(this);
        this.networkStateReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context, Intent intent) {
                // Connectivity broadcasts without network info are ignored.
                if (intent.getExtras() == null || intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO) == null) {
                    return;
                }
                String networkInfo = "" + intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                Log.d("network", "broadcast message received :" + networkInfo);
                // Matches the "state/detailed state" pair in the info's text form;
                // "DISCONNECTED/DISCONNECTED" does not contain "CONNECTED/CONNECTED", because the
                // text after its slash starts with "DIS".
                if (networkInfo.indexOf("CONNECTED/CONNECTED") > -1) {
                    StaticHelper.SendBroadcastMessage(EventsCodes.ON_RECONNECT);
                }
                networkInfo.indexOf("DISCONNECTED/DISCONNECTED");
            }
        };
        registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Writes whatever currentUser holds, so callers set it before calling.
     */
    public static void saveLogin() {
        db.saveUserData(currentUser);
    }

    public static void clearUserData() {
        db.clearUserData();
    }

    public static void clearPassword() {
        db.clearUserPassword();
    }

    public static Context getContext() {
        return app;
    }
}
