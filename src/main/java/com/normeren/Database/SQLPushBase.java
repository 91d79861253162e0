/*
 * Creates the push history database, a file separate from the login database, holding one table of
 * auto-numbered text messages.
 */
package com.normeren.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that holds the received pushes (table push_history).
 */
public class SQLPushBase extends SQLiteOpenHelper {

    public SQLPushBase(Context context) {
        super(context, "push_history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this statement run without error even when the table is already
        // present.
        db.execSQL("CREATE TABLE IF NOT EXISTS push_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
