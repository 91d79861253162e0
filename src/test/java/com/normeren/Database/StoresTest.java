/*
 * Checks two stores directly through NormeRenApp and SqlPushWorking static methods, with no
 * backend: the saved login and the push history. The login test runs save, clearPassword and
 * clearUserData in that order, each step reading back through db.loadUser().
 */
package com.normeren.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normeren.NormeRenApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The saved login (J1, J2) and the push history store (J11), through the app's own databases. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    @Test
    public void savedLoginIsLoadedClearedAndKeptWithoutPassword() {
        User user = new User();
        user.login = "owner3";
        user.password = "secret";
        NormeRenApp.currentUser = user;
        // Saves whatever user is in NormeRenApp.currentUser, so that field must be set first.
        NormeRenApp.saveLogin();
        User loaded = NormeRenApp.db.loadUser();
        assertEquals("owner3", loaded.login);
        assertEquals("secret", loaded.password);

        NormeRenApp.clearPassword();
        loaded = NormeRenApp.db.loadUser();
        assertEquals("owner3", loaded.login);
        // clearPassword keeps the login and leaves the password as an empty string, not null.
        assertEquals("", loaded.password);

        NormeRenApp.clearUserData();
        // clearUserData removes the login too; loadUser still returns a user, with a null login.
        assertNull(NormeRenApp.db.loadUser().login);
    }

    @Test
    public void pushHistoryIsNewestFirstAndEmptiedByDelete() throws Exception {
        // Each push is stored as its JSON text.
        SqlPushWorking.insertPush(new JSONObject().put("message", "first").toString());
        SqlPushWorking.insertPush(new JSONObject().put("message", "second").toString());
        ArrayList<JSONObject> pushes = SqlPushWorking.selectPush();
        assertEquals(2, pushes.size());
        // selectPush returns the newest first, so the second insert is at index 0.
        assertEquals("second", pushes.get(0).getString("message"));

        SqlPushWorking.deletePush();
        // deletePush empties the history entirely.
        assertEquals(0, SqlPushWorking.selectPush().size());
    }
}
