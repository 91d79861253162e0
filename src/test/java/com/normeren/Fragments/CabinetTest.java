/*
 * Drives the logged-in app through the cabinet screens with Robolectric against the Backend stubs:
 * the cabinet summary, top-up checks and payment links, the balance and detalisation lists, tariff
 * change results and agreement documents. Each test starts from a started and reset Backend, logs
 * in through StartApp, and reaches a screen through car() and cabinet(). Those helpers tap rows
 * and buttons, then let queued work run for a few seconds with StartApp.idle. Assertions read the
 * screen through StartApp.describe, the latest toast or dialog, the data URI of the next started
 * activity, and the request log that calls() filters.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.normeren.AppRunner;
import com.normeren.R;
import com.normeren.Websocket.HttpPostGetPaymentUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubs.Backend;
import stubs.StartApp;

/** J13 cabinet, J14 top-up, J15 balance, J16 detalisation, J17 tariff change, J18 agreements. */
@RunWith(AppRunner.class)
public class CabinetTest {

    /**
     * Every test begins from a started and reset Backend, and the request lists read through
     * calls() depend on that.
     */
    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    /** Logs in and, for a car-list account, taps the row of the given model. */
    static Activity car(String login, String password, String model) {
        Activity app = StartApp.logIn(StartApp.launch(), login, password);
        // With a null model no row is tapped; the tests pass null for the petrov account, whose
        // screens open without picking a car first.
        if (model != null) {
            RecyclerView list = (RecyclerView) StartApp.find(app, "cargridlist");
            // On the host the RecyclerView has no size and so no child views until it is measured
            // and laid out; the 1080x3000 layout gives getChildAt rows to walk.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 3000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                // The model is matched with contains on the carmark text, so part of a model name
                // is enough; if several rows match, each one is clicked in turn.
                if (((TextView) row.findViewById(R.id.carmark)).getText().toString().contains(model)) row.performClick();
            }
            StartApp.idle(2);
        }
        return app;
    }

    static Activity cabinet(String login, String password, String model) {
        Activity app = car(login, password, model);
        // The cabinet button sits on the car screen that car() leaves open, and the two idle
        // seconds let the cabinet's data arrive.
        click(app, "opencabinetmenu", 2);
        return app;
    }

    /**
     * Finds the view by its resource name through StartApp, clicks it, then lets queued work and
     * replies run for the given number of seconds.
     */
    static void click(Activity app, String id, int seconds) {
        StartApp.find(app, id).performClick();
        StartApp.idle(seconds);
    }


    static String toast() {
        // Reads the message view of the app's custom toast layout. ShadowToast only keeps the
        // latest toast, so a test resets it when it expects the same text twice.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastmessagetext)).getText().toString();
    }

    /** The texts of the latest dialog, if it shows. */
    static String dialog(Activity app) {
        String shown = StartApp.describe(app);
        // describe writes a line reading dialog before a dialog's texts, so the substring from
        // that marker on holds the dialog's part. With no marker the result is empty, and contains
        // checks on it fail.
        int at = shown.indexOf("\ndialog\n");
        return at < 0 ? "" : shown.substring(at);
    }

    static void press(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    static String opened() {
        // Takes the next started activity off the application's queue, so each call uses up one
        // intent; the data string is the payment page address in these tests.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    static List<String> calls(String name) {
        // Matches by substring on the recorded request texts, so a name also matches any request
        // that contains it inside a longer path or body.
        return Backend.received().stream().filter(r -> r.contains(name)).collect(Collectors.toList());
    }

    @Test
    public void cabinetShowsTheCarAndItsAgreement() {
        String shown = StartApp.describe(cabinet("petrov", "petrov123", null));
        // Each expected entry follows describe's format of view id, a colon, then the shown text.
        for (String s : new String[]{"palnumviewtext: 200101", "markmodeltextview: Toyota Camry", "vinnumtextview: XW2PA9LD46B078258",
                "pincodetextview: 2468", "clientfiotextview: Петров Пётр Петрович", "tarifnametextview: Северный",
                "tarifpricetextview: 1200 руб за 6 мес", "balancetextview: 5000.0 руб"})
            assertTrue(s, shown.contains(s));
    }

    @Test
    public void suspendedCarAsksForSmsConsentThenWarns() {
        // This car of the ivanov account is suspended. The SMS consent dialog shows first, and the
        // suspension warning only appears after it is cancelled.
        Activity app = cabinet("ivanov", "ivanov123", "Hyundai Solaris");
        assertTrue(dialog(app).contains("Дайте согласие на получение SMS-уведомлений"));
        press(R.id.cancelbuttonalert);
        StartApp.idle(1);
        assertTrue(dialog(app).contains("Договор приостановлен по балансу. Доступна только оплата."));
        assertTrue(StartApp.describe(app).contains("balancetextview: -250.0 руб"));
    }

    @Test
    public void topUpChecksTheSumAndPaysAfterSkippingTheEmail() {
        Activity app = cabinet("petrov", "petrov123", null);
        // With the field empty, the sum check shows a toast. The over-large 99999999999 then gets
        // the same toast, so it is handled like a missing sum.
        click(app, "paymentcallbutton", 1);
        assertEquals("Введите сумму пополнения", toast());
        ShadowToast.reset();
        ((EditText) StartApp.find(app, "inputsummtext")).setText("99999999999");
        click(app, "paymentcallbutton", 1);
        assertEquals("Введите сумму пополнения", toast());

        ((EditText) StartApp.find(app, "inputsummtext")).setText("0");
        // 0 passes the field check and reaches the email dialog, but after skipping it the payment
        // is refused and an error dialog shows.
        click(app, "paymentcallbutton", 1);
        press(R.id.buttonSkip);
        StartApp.idle(3);
        assertTrue(dialog(app).contains("Неверная сумма платежа"));

        ((EditText) StartApp.find(app, "inputsummtext")).setText("150");
        click(app, "paymentcallbutton", 1);
        assertTrue(dialog(app).contains("Укажите адрес электронной почты"));
        press(R.id.buttonSkip);
        StartApp.idle(3);
        // The typed 150 goes out as summ=15000, a factor of 100. Skipping the email sends no
        // user/update request.
        assertTrue(opened().endsWith("agreement=2001&provider=normeren&summ=15000"));
        assertTrue(calls("user/update").isEmpty());
    }

    @Test
    public void topUpSavesTheEmailThenPays() {
        Activity app = cabinet("petrov", "petrov123", null);
        ((EditText) StartApp.find(app, "inputsummtext")).setText("500");
        click(app, "paymentcallbutton", 1);
        EditText email = ShadowDialog.getLatestDialog().findViewById(R.id.editTextInputEmail);
        email.setText("petrov@mail");
        press(R.id.buttonSaveEmail);
        assertEquals("Корректно заполните e-mail", toast());

        // petrov@mail fails the e-mail check. With a dotted domain part it passes, and then the
        // save request goes out, followed by the payment.
        email.setText("petrov@mail.example");
        press(R.id.buttonSaveEmail);
        StartApp.idle(4);
        assertEquals("Адрес электронной почты сохранен", toast());
        assertTrue(calls("user/update").get(0).endsWith("{\"email\":\"petrov@mail.example\"}"));
        // 500 typed becomes summ=50000, the same factor of 100 as on the skip path.
        assertTrue(opened().endsWith("agreement=2001&provider=normeren&summ=50000"));
    }

    @Test
    public void paymentRequestCarriesTheSumAsTyped() {
        // Runs the payment request directly on this thread with a float sum. Here both the request
        // body and the opened URL keep 10.1 as typed, without scaling it by 100.
        new HttpPostGetPaymentUrl("200101", "XW2PA9LD46B078258", 10.1f).run();
        assertTrue(calls("mobile/payment").get(0).contains("\"summ\":10.1}"));
        assertTrue(opened().endsWith("sn=200101&summ=10.1"));
    }

    @Test
    public void balanceListsTheMonthsAndLeadsToTheDetalisation() {
        Activity app = cabinet("petrov", "petrov123", null);
        click(app, "cabinet_openbalance", 2);
        assertTrue(StartApp.screen(app) instanceof FragmentBalanceList);
        // Two months in the balance list, with the money-in and end figures formatted to two
        // decimals.
        assertEquals(2, ((ListView) StartApp.find(app, "detalisationView")).getAdapter().getCount());
        String shown = StartApp.describe(app);
        assertTrue(shown.contains("balance_money_in: 3000.00") && shown.contains("balance_money_end: 2800.00"));

        click(app, "detalizationopenbutton", 3);
        assertTrue(StartApp.screen(app) instanceof DetalisationFragment);
        // the operations of the last 860000 s (about ten days): 11 of car 2001's, once each on a second visit too
        assertEquals(11, ((ListView) StartApp.find(app, "detalisationView")).getAdapter().getCount());
        // Going back to the balance list and reopening the detalisation checks the row count a
        // second time.
        app.onBackPressed();
        StartApp.idle(1);
        click(app, "detalizationopenbutton", 3);
        assertEquals(11, ((ListView) StartApp.find(app, "detalisationView")).getAdapter().getCount());
    }

    @Test
    public void drawerDetalisationListsTheOperationsAndAsksForOlderOnce() {
        Activity app = car("ivanov", "ivanov123", "Kia Rio");
        // Opens the detalisation from the car screen rather than from the cabinet. Four idle
        // seconds cover the first window and the follow-up request for older entries.
        click(app, "opendetalizationbutton", 4);
        assertTrue(StartApp.screen(app) instanceof DetalisationFragment);
        assertEquals(2, ((ListView) StartApp.find(app, "detalisationView")).getAdapter().getCount());
        assertTrue(StartApp.describe(app).contains("detail_sumoperation: 300.00"));
        assertTrue(calls("com.bm.history").isEmpty());
        // the first window, then one for older entries when the last row shows; none after the empty reply
        List<String> details = calls("com.bm.details");
        assertEquals(2, details.size());
        // Takes end_unix from the first request, whose quotes are escaped as backslash-quote
        // inside a JSON string, and checks that start_unix is exactly 860000 seconds earlier.
        long end = Long.parseLong(details.get(0).replaceAll(".*end_unix\\\\\":(\\d+).*", "$1"));
        assertTrue(details.get(0).contains("start_unix\\\":" + (end - 860000)));
    }

    @Test
    public void tariffChangeShowsTheMessageOfEachResult() {
        Activity app = cabinet("ivanov", "ivanov123", "Lada Vesta");
        click(app, "cabinet_changetariff", 3);
        assertTrue(StartApp.screen(app) instanceof FragmentSelectTarif);
        ListView list = (ListView) StartApp.find(app, "tarfsitemslist");
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(StartApp.describe(app).contains("tariff_price: 5000 руб за 12 мес"));
        // Each pair holds the row index to pick and the text the result dialog must contain. Row 1
        // gives a different message after the successful change to row 0, which is how the
        // once-a-month rule is reached.
        String[][] tries = {{"2", "Необходимо пополнить баланс для смены тарифа"}, {"1", "Тарифы совпадают"},
                {"0", "Тариф успешно изменен, перезайдите в приложение"}, {"1", "Тариф можно менять не чаще, чем раз в месяц"}};
        for (String[] t : tries) {
            // Measured and laid out on every pass so that getChildAt finds the tariff rows.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 2000);
            list.getChildAt(Integer.parseInt(t[0])).performClick();
            click(app, "applyselectedfragment", 2);
            assertTrue(t[1], dialog(app).contains(t[1]));
        }
        // The third change request is the one sent for row 0, and it carries objID 1001 and
        // tariffID 1 in escaped JSON.
        assertTrue(calls("com.tariff.change").get(2).contains("{\\\"objID\\\":1001,\\\"tariffID\\\":1}"));
    }

    @Test
    public void agreementDocumentsOpenInTheBrowser() {
        // car() without a model leaves the car screen open, and the agreement button is on that
        // screen.
        Activity app = car("petrov", "petrov123", null);
        click(app, "agreementopenbutton", 1);
        assertTrue(StartApp.describe(app).contains("agrrement_number_view: НР-2001/23 от 2023-03-15"));
        String base = "https://portal.carservice.example/";
        String[][] docs = {{"openagreementpdf", "show_agreement.php?reg=78&tariff_id=4"},
                {"opentarifspdf", "show_tarifs.php?reg=78&comp=3&tariff_id=4"}, {"openinstallationaact", "print_act.php?id=2001&sn=200101&rnd=62897"}};
        for (String[] d : docs) {
            // Each document button must start an activity whose URL is the base plus that
            // document's path; shadowOf(app) gives the intents this activity started.
            click(app, d[0], 0);
            assertEquals(base + d[1], shadowOf(app).getNextStartedActivity().getDataString());
        }
    }
}
