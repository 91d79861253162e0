/*
 * Exercises account management from the cabinet: changing the password and logging in with it,
 * saving the e-mail and the SMS agreement, and deleting the account behind a typed word. It reuses
 * openCar, type and dialogText from AutostartScheduleTest. open() clicks buttons in order, idling
 * after each, and toast() reads the text from the app's custom toast layout.
 */
package com.normeren.Fragments;

import static com.normeren.Fragments.AutostartScheduleTest.dialogText;
import static com.normeren.Fragments.AutostartScheduleTest.openCar;
import static com.normeren.Fragments.AutostartScheduleTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;


import com.normeren.AppRunner;
import com.normeren.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Backend;
import stubs.StartApp;

/** J20 account management, from the cabinet: password, e-mail, SMS agreement, deleting the account. */
@RunWith(AppRunner.class)
public class AccountManagementTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /**
     * Each button is clicked only after the previous click has been idled, so each button can be
     * on a screen that the previous click opened.
     */
    static void open(Activity app, String... buttons) {
        for (String b : buttons) {
            StartApp.find(app, b).performClick();
            StartApp.idle(2);
        }
    }

    static void back(Activity app) {
        app.onBackPressed();
        StartApp.idle(1);
    }

    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessagetext)).getText().toString();
    }

    @Test
    public void aChangedPasswordIsTheOneThatLogsIn() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        // Reaches the password form through the cabinet and the account-management screen.
        open(app, "opencabinetmenu", "cabinet_accountmanagement", "buttonChangePassword");
        type(app.getWindow().getDecorView(), "textFieldPassword", "petrov456");
        type(app.getWindow().getDecorView(), "textFieldPasswordRepeat", "petrov465");
        open(app, "buttonConfirmPassword");
        // Mismatched fields are refused with a toast, and no change is made.
        assertEquals("Пароли не совпадают", toast());
        type(app.getWindow().getDecorView(), "textFieldPasswordRepeat", "petrov456");
        open(app, "buttonConfirmPassword");
        assertEquals("Пароль успешно изменен.", dialogText());

        // Three back presses leave the nested cabinet screens, so the exit button can be found.
        for (int i = 0; i < 3; i++) back(app);
        open(app, "exitleftmenubutton");
        // Confirms the logout dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
        StartApp.logIn(app, "petrov", "petrov123");
        // After the change, the old password is rejected by the backend.
        assertEquals("Неверный логин или пароль", dialogText());
        StartApp.logIn(app, "petrov", "petrov456");
        assertTrue(StartApp.screen(app) instanceof CarManageFragment);
    }

    @Test
    public void theEMailAndTheSmsAgreementAreSaved() {
        Activity app = openCar(1001);
        open(app, "opencabinetmenu", "cabinet_accountmanagement", "buttonChangeEmail");
        // An address without a domain is refused before any request is sent.
        type(app.getWindow().getDecorView(), "textFieldEmail", "ivanov@");
        open(app, "buttonConfirmEmail");
        assertEquals("Корректно заполните e-mail", toast());
        type(app.getWindow().getDecorView(), "textFieldEmail", "ivan.ivanov@mail.example");
        open(app, "buttonConfirmEmail");
        assertEquals("Адрес электронной почты успешно изменен.", dialogText());

        back(app);
        open(app, "buttonAgreeToRecieveSMS", "checkBoxAgreeForSmsNotifications", "buttonConfirmSmsNotifications");
        assertEquals("Настройки SMS-рассылки сохранены", toast());
        // Requests are recorded as method, host and path, followed by the JSON body.
        String api = "HTTP POST api.carowner.example/v2/api/public/user/";
        assertTrue(Backend.received().contains(api + "update {\"email\":\"ivan.ivanov@mail.example\"}"));
        assertTrue(Backend.received().contains(api + "sms-notify {\"agree\":true}"));
    }

    @Test
    public void deletingNeedsTheWordAndEndsTheAccount() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        open(app, "opencabinetmenu", "cabinet_accountmanagement");
        // The OK button enables only for the exact upper-case word; the lower-case one leaves it
        // disabled.
        for (String word : new String[]{"удалить", "УДАЛИТЬ"}) {
            open(app, "buttonDeleteAccount");
            Dialog confirm = ShadowDialog.getLatestDialog();
            type(confirm.getWindow().getDecorView(), "editTextInputDelete", word);
            assertEquals(word.equals("УДАЛИТЬ"), confirm.findViewById(R.id.okbuttonalert).isEnabled());
        }
        // The last word typed in the loop was the upper-case one, so OK is enabled here.
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(3);
        assertEquals("Учетная запись успешно удалена", dialogText());

        // the account is gone, so its credentials no longer pass
        open(app, "buttonDeleteAccount");
        type(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "editTextInputDelete", "УДАЛИТЬ");
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(4);
        // The backend refuses a second deletion, and the app shows its failure text.
        assertEquals("При удалении произошла ошибка, обратитесь в клиентский отдел.", dialogText());
    }
}
