/*
 * Creates the login database on first use by running the schema statement kept in
 * StaticData.dbUser; the file is opened at schema version 1.
 */
package com.normeren.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.normeren.Helpers.StaticData;

/**
 * Opens the database that holds the saved login (table user).
 */
public class SQLBase extends SQLiteOpenHelper {

    public SQLBase(Context context) {
        super(context, "normeren.db", null, 1);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, so editing the
     * statement later leaves an existing file unchanged.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(StaticData.dbUser);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
