/*
 * Stores the signed-in user's login and password in the user table. As with the push store, the
 * first open creates the helper and writable connection, and later calls return that first
 * instance. The connection is an instance field, so queries must go through the object that open
 * returns, since any other instance holds a null connection.
 */
package com.normeren.Database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.normeren.NormeRenApp;

public class SqlWorking {

    private SQLiteDatabase database;
    private SQLBase dbHelper;
    private static Context context;

    private static SqlWorking instance;

    public SqlWorking(Context context) {
        // Each constructor call overwrites the shared context, but only the one set before the
        // first open reaches the helper.
        SqlWorking.context = context;
    }

    public SqlWorking open() throws SQLException {
        if (instance == null) {
            dbHelper = new SQLBase(context);
            database = dbHelper.getWritableDatabase();
            instance = this;
        }
        return instance;
    }

    public User loadUser() {
        User user = new User();

        Cursor cursor = database.rawQuery("select login,password from  user; ",
                null);
        // With an empty table the count is zero, the loop never runs and the returned User keeps a
        // null login and password.
        if (cursor != null) {
            int k = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i != k; i++) {
                user.login = cursor.getString(0);
                user.password = cursor.getString(1);
            }
        }
        cursor.close();
        return user;
    }

    public void clearUserData() {
        database.execSQL("delete from user");
    }

    public void clearUserPassword() {
        database.execSQL("delete from user");
        // Keeps the current login with an empty password; NormeRenApp.currentUser must be set.
        database.execSQL("insert into user (login,password) values (?,?)", new Object[]{NormeRenApp.currentUser.login, ""});
    }

    public String executeQuery(String query){
        try {
            database.execSQL(query);
            return "";
        }catch (SQLException ex){
            return ex.getMessage();
        }
    }

    public void saveUserData(User user) {
        // Emptying the table first leaves exactly the one row that loadUser reads back.
        database.execSQL("delete from user");
        database.execSQL("insert into user (login,password) values (?,?)", new Object[]{user.login, user.password});
    }

}
