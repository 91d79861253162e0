/*
 * Checks the contacts, requisites and about screens. The dial buttons must start ACTION_DIAL with
 * tel: URIs, the mail button an e-mail chooser, and the site button a browser view; the requisites
 * screen must open, and the about screen must show the app's name and version. tap() clicks by
 * resource name, idles one second and takes the activity's next started intent, so each button's
 * intent is checked as soon as it is pressed.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.normeren.AppRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.Backend;
import stubs.StartApp;

/** J22 contacts, requisites and about, from the car screen's menu. */
@RunWith(AppRunner.class)
public class ContactsAboutTest {

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    static Intent tap(Activity app, String id) {
        StartApp.find(app, id).performClick();
        StartApp.idle(1);
        // getNextStartedActivity removes the intent it returns, so each tap reads only its own
        // click's intent.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void contactsDialMailAndOpenTheSiteAboutShowsTheVersion() {
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        tap(app, "opencontactsbutton");
        Intent dial = tap(app, "calloperatorsbutton");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:80000000000", dial.getDataString());
        assertEquals("tel:80000000001", tap(app, "calltoclientotdel").getDataString());
        // The mail button starts a chooser, so the ACTION_SENDTO intent is the one carried in
        // EXTRA_INTENT.
        Intent mail = tap(app, "openwriteemailform").getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@company.example", mail.getDataString());
        Intent site = tap(app, "opensiteurl");
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://company.example", site.getDataString());
        tap(app, "requisitesbutton");
        assertTrue(StartApp.describe(app).contains("text : Реквизиты"));

        // Two back presses leave the requisites and contacts screens before the about button is
        // tapped.
        app.onBackPressed();
        app.onBackPressed();
        StartApp.idle(1);
        tap(app, "aboutappbutton");
        assertEquals("Demoapp", ((TextView) StartApp.find(app, "aboutappname")).getText().toString());
        assertEquals("Версия 26.9 (269)", ((TextView) StartApp.find(app, "aboutappversion")).getText().toString());
    }
}
