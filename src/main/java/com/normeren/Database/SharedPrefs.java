/*
 * Holds one preferences file, named after the app package and private to it, in a static field
 * behind typed static reads and writes. init must run first, because every other method
 * dereferences that field, and only the first init call sets it.
 */
package com.normeren.Database;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    private static SharedPreferences mSharedPref;

    private SharedPrefs() {
    }

    public static void init(Context context) {
        if (mSharedPref == null)
            mSharedPref = context.getSharedPreferences(
                    context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static String read(String key, String defValue) {
        return mSharedPref.getString(key, defValue);
    }

    public static void write(String key, String value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putString(key, value);
        // apply updates the in-memory values at once and saves to disk in the background, so the
        // next read already sees the new value.
        prefsEditor.apply();
    }

    public static boolean read(String key, boolean defValue) {
        return mSharedPref.getBoolean(key, defValue);
    }

    public static void write(String key, boolean value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.apply();
    }

    public static int read(String key, int defValue) {
        return mSharedPref.getInt(key, defValue);
    }

    public static void write(String key, int value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putInt(key, value);
        prefsEditor.apply();
    }

    public static void write(String key, long value) {
        SharedPreferences.Editor prefsEditor = mSharedPref.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.apply();
    }

    /**
     * The overload is picked by the type of the default. A value written as long must be read as
     * read(key, 0L), because read(key, 0) calls getInt, which throws ClassCastException on a
     * stored long.
     */
    public static long read(String key, long defValue) {
        return mSharedPref.getLong(key, defValue);
    }
}
