/*
 * Stores received push payloads as JSON text in push_history and reads them back. The first
 * instance to call open creates the helper and the static writable connection, and later open
 * calls return that instance. The static methods use that shared connection, so open must have run
 * once before any of them.
 */
package com.normeren.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.normeren.Helpers.EventsCodes;
import com.normeren.Helpers.StaticHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SqlPushWorking {

    private SQLPushBase dbHelper;
    private static SQLiteDatabase database;
    private final Context context;
    private static SqlPushWorking instance = null;

    public SqlPushWorking(Context context) {
        this.context = context;
    }

    public SqlPushWorking open() throws SQLException {
        if (instance == null) {
            dbHelper = new SQLPushBase(context);
            database = dbHelper.getWritableDatabase();
            instance = this;
        }
        return instance;
    }

    public static void deletePush() {
        database.execSQL("delete from push_history");
        // ON_PUSH_HISTORY_LOADED is broadcast only after the rows are gone.
        StaticHelper.SendBroadcastMessage(EventsCodes.ON_PUSH_HISTORY_LOADED);
    }

    public static void insertPush(String message){
        // The message is bound as a parameter, so quotes inside the JSON text need no escaping.
        database.execSQL("insert into push_history (message) values (?)", new Object[]{message});
    }

    public static ArrayList<JSONObject> selectPush() {
        // Rows come highest _id first, and the second column (index 1) of each is parsed as JSON;
        // an empty table returns an empty list.
        Cursor cursor = database.rawQuery("SELECT * FROM push_history ORDER BY _id DESC", null);
        ArrayList<JSONObject> resultList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            cursor.moveToFirst();
            do {
                JSONObject message = null;
                try {
                    message = new JSONObject(cursor.getString(1));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A row whose text fails to parse still adds a null entry, so the list holds one
                // entry per row.
                resultList.add(message);
            } while (cursor.moveToNext());
            cursor.close();
        } else {
            cursor.close();
        }

        return resultList;
    }

    /**
     * Returns an empty string on success or the SQLException message on failure.
     */
    public String executeQuery(String query) {
        try {
            database.execSQL(query);
            return "";
        } catch (SQLException ex) {
            return ex.getMessage();
        }
    }



}
