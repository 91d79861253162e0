/*
 * Covers the questionnaire that car 1003 prompts for when opened, using AutostartScheduleTest's
 * helpers to open the car, read the alert text and type into views. openForm accepts the prompt
 * and fills two question and answer pairs. save presses the save button, and
 * saveWithOwnersContacts first adds the owner's phone and address, then expects the saved message.
 * The tests check fields taken from the agreement, the switch between private and legal owner
 * layouts, the fields sent in com.bm.form.save, and an empty answer refused first on the phone and
 * then by the server.
 */
package com.normeren.Fragments;

import static com.normeren.Fragments.AutostartScheduleTest.dialogText;
import static com.normeren.Fragments.AutostartScheduleTest.openCar;
import static com.normeren.Fragments.AutostartScheduleTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.normeren.Activity.BasicActivity;
import com.normeren.AppRunner;
import com.normeren.Models.Agreement;
import com.normeren.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.Backend;
import stubs.StartApp;

/** J19 questionnaire, from the prompt of car 1003 (whose rules require it), saved with com.bm.form.save. */
@RunWith(AppRunner.class)
public class QuestionnaireTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    static Activity openForm() {
        Activity app = openCar(1003);
        // The prompt appears as the car opens; its text is checked before OK opens the form.
        assertEquals("Требуется заполнить анкету, иначе регирование производиться не будет!", dialogText());
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
        // Typing goes through the window's decor view, so each field is found anywhere in the
        // form's view tree.
        View form = app.getWindow().getDecorView();
        type(form, "question1", "Кличка кота");
        type(form, "answer1", "Барсик");
        type(form, "question2", "Город");
        type(form, "answer2", "Тула");
        return app;
    }

    static void save(Activity app) {
        StartApp.find(app, "settarifandreg").performClick();
        StartApp.idle(2);
    }

    /** Adds the owner's phone and address, which the server requires, and saves. */
    static void saveWithOwnersContacts(Activity app) {
        View form = app.getWindow().getDecorView();
        type(form, "anketa_phone_owner", "+79001112299");
        type(form, "anketa_address_owner", "г. Москва, ул. Арбат, д. 1");
        save(app);
        // This message only follows a save the backend accepts, so callers can then look for the
        // sent request.
        assertEquals("Анкета сохранена", dialogText());
    }

    @Test
    public void theFormFilledFromTheAgreementIsSaved() {
        Activity app = openForm();
        assertEquals("НР-1003/23", ((TextView) StartApp.find(app, "anketa_agreementnum")).getText().toString());
        assertEquals("Hyundai Solaris", ((TextView) StartApp.find(app, "anketaedit_markmodel")).getText().toString());
        // The make and model come from the agreement and are shown disabled.
        assertFalse(StartApp.find(app, "anketaedit_markmodel").isEnabled());
        // The legal-owner switch shows the legal layer, and the private-owner switch hides it
        // again.
        StartApp.find(app, "enableuridicalsuser").performClick();
        assertTrue(StartApp.find(app, "uridicallayer").isShown());
        StartApp.find(app, "enablephusicsuser").performClick();
        assertFalse(StartApp.find(app, "uridicallayer").isShown());

        View form = app.getWindow().getDecorView();
        type(form, "passport_serialnum", "4510");
        type(form, "passport_number", "123456");
        saveWithOwnersContacts(app);
        // The request must carry the owner's phone, the passport series and number nested under
        // document, and the typed answer.
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("com.bm.form.save") && r.contains("\"phone\":\"+79001112299\"")
                && r.contains("\"document\":{\"series\":\"4510\",\"number\":\"123456\"}") && r.contains("\"answer2\":\"Тула\"")));
    }

    @Test
    public void aLegalOwnersNameAndInnAreSaved() {
        Activity app = openForm();
        StartApp.find(app, "enableuridicalsuser").performClick();
        View form = app.getWindow().getDecorView();
        type(form, "organisation_name", "ООО Ромашка");
        type(form, "inn_organisation", "7701234567");
        saveWithOwnersContacts(app);
        assertTrue(Backend.received().stream().anyMatch(r -> r.contains("\"firm\":{\"name\":\"ООО Ромашка\",\"inn\":\"7701234567\"}")));
    }

    @Test
    public void theFormShowsTheOwnerTypeOfTheAgreementItOpensFor() throws Exception {
        Activity app = openCar(1003);
        Agreement agreement = BasicActivity.selectedCar.getAgreement();
        // The agreement's firm is set before OK, so the form is built from an agreement that has a
        // firm.
        agreement.firm = new JSONObject().put("name", "ООО Ромашка").put("inn", "7701234567");
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
        assertTrue(StartApp.find(app, "uridicallayer").isShown());

        // Reopened for an agreement without a firm, the same form is a private owner's.
        app.onBackPressed();
        StartApp.idle(2);
        // The firm is cleared before the latest dialog's OK is pressed again, so the rebuilt form
        // must show the private owner's layout.
        agreement.firm = null;
        ShadowDialog.getLatestDialog().findViewById(R.id.okbuttonalert).performClick();
        StartApp.idle(2);
        assertFalse(StartApp.find(app, "uridicallayer").isShown());
    }

    @Test
    public void aMissingFieldIsRefusedByTheFormThenByTheServer() {
        Activity app = openForm();
        // An emptied starred field is caught on the phone: the error shows and no save request is
        // sent.
        type(app.getWindow().getDecorView(), "answer2", "");
        save(app);
        assertEquals("Правильно заполните все необходимые (*) поля.", dialogText());
        assertFalse(Backend.received().stream().anyMatch(r -> r.contains("com.bm.form.save")));

        // With the answer back but no owner's phone, the request goes out and the server's refusal
        // text is shown.
        type(app.getWindow().getDecorView(), "answer2", "Тула");
        save(app);
        assertEquals("Не заполнено обязательное поле: телефон владельца", dialogText());
    }
}
