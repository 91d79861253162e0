/*
 * Covers app start and login from the launcher. A saved login must be prefilled with the save
 * switch on. A three-car account lands on the car list and sends a positions request, a one-car
 * account opens its car directly, and a wrong password keeps the login screen with an error.
 */
package com.normeren.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.normeren.Database.User;
import com.normeren.Fragments.CarListFragment;
import com.normeren.Fragments.CarManageFragment;
import com.normeren.Fragments.LoginFragment;
import com.normeren.NormeRenApp;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.normeren.AppRunner;

import stubs.Backend;
import stubs.StartApp;

/** J1 start and J2 log in, from the launcher against the stand-in backend. */
@RunWith(AppRunner.class)
public class StartAndLoginTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }


    @Test
    public void splashHandsOverToLoginWithTheSavedLoginFilledIn() {
        // Stores a login and password through the app's own save path, as a previous session would
        // have.
        User saved = new User();
        saved.login = "ivanov";
        saved.password = "ivanov123";
        NormeRenApp.currentUser = saved;
        NormeRenApp.saveLogin();
        // Reloads currentUser from the database so the launch sees what was stored, not the object
        // built above.
        NormeRenApp.currentUser = NormeRenApp.db.loadUser();

        Activity login = StartApp.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(StartApp.screen(login) instanceof LoginFragment);
        assertEquals("ivanov", ((EditText) StartApp.find(login, "loginInput2")).getText().toString());
        // The switch is on because a login was found in storage.
        assertTrue(((SwitchCompat) StartApp.find(login, "savepasswordswitch")).isChecked());
    }

    @Test
    public void threeCarAccountShowsItsListAndSubscribes() {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "ivanov123");
        assertTrue(StartApp.screen(app) instanceof CarListFragment);
        // The account's three cars fill the grid.
        assertEquals(3, ((RecyclerView) StartApp.find(app, "cargridlist")).getAdapter().getItemCount());
        assertTrue(StartApp.describe(app).contains("Hyundai Solaris"));
        // Showing the list also sends the request that subscribes to the user's car positions.
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("com.bm.positions_by_user")));
    }

    @Test
    public void oneCarAccountOpensTheCarScreen() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        // With one car there is no list; the car screen opens straight away.
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
    }

    @Test
    public void wrongPasswordShowsTheLoginError() {
        Activity app = StartApp.logIn(StartApp.launch(), "ivanov", "wrong");
        // The error is shown on screen while the login fragment stays in place.
        assertTrue(StartApp.describe(app).contains("Неверный логин или пароль"));
        assertTrue(StartApp.screen(app) instanceof LoginFragment);
    }
}
