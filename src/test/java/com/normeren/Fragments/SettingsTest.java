/*
 * Checks the settings screen's notification checkboxes and time zone list, reading results back
 * through SharedPrefs. openSettings sets the JVM default zone before login, so the app sees that
 * zone as the device's, and the host zone is restored after each test. One test toggles categories
 * and sounds, saves and checks the stored flags, then picks a zone by hand and returns to the
 * device zone. The other opens in a half-hour zone and checks that position 3 is neither selected
 * nor stored.
 */
package com.normeren.Fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.normeren.AppRunner;
import com.normeren.Database.SharedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import stubs.Backend;
import stubs.StartApp;

/** J12 settings, from the car screen's menu: notification categories and sounds, the time zone. */
@RunWith(AppRunner.class)
public class SettingsTest {
    private final TimeZone hostZone = TimeZone.getDefault();

    @Before
    public void backend() {
        Backend.start();
        Backend.reset();
    }

    @After
    public void zone() {
        TimeZone.setDefault(hostZone);
    }

    /** The device is in the given zone; petrov's one car opens, then the settings. */
    static Activity openSettings(String deviceZone) {
        // Set before launch so the screen reads this zone when it fills and preselects the list.
        TimeZone.setDefault(TimeZone.getTimeZone(deviceZone));
        Activity app = StartApp.logIn(StartApp.launch(), "petrov", "petrov123");
        StartApp.find(app, "openappsettings").performClick();
        StartApp.idle(1);
        return app;
    }

    @Test
    public void categoriesAndAChosenTimeZoneAreSaved() {
        Activity app = openSettings("Europe/Moscow");
        Spinner zones = (Spinner) StartApp.find(app, "timeZoneSpinner");
        assertEquals(11, zones.getCount());
        assertEquals("UTC +03:00 Москва", zones.getSelectedItem().toString());

        CheckBox doors = (CheckBox) StartApp.find(app, "enablenotifypush_doors");
        CheckBox doorsSound = (CheckBox) StartApp.find(app, "enablenotifypush_doors_sound");
        CheckBox alarmSound = (CheckBox) StartApp.find(app, "enablenotifypush_alarm_sound");
        doors.performClick();
        // Unchecking a category also unchecks and disables its sound box.
        assertFalse(doorsSound.isChecked() || doorsSound.isEnabled());
        alarmSound.performClick();
        StartApp.find(app, "savesettingsbutton").performClick();
        assertEquals("Настройки сохранены", ShadowToast.getTextOfLatestToast());
        // Each read's default is the opposite of the expected value, so a missing key fails the
        // check.
        assertFalse(SharedPrefs.read("doors_open", true) || SharedPrefs.read("doors_open_sound", true) || SharedPrefs.read("alarm_sound", true));
        assertTrue(SharedPrefs.read("alarm", false) && SharedPrefs.read("payment_sound", false));
        doors.performClick();
        assertTrue(doorsSound.isEnabled());

        CheckBox deviceZone = (CheckBox) StartApp.find(app, "checkBoxTimeZone");
        // With the device-zone box unticked, a manual pick is stored at once without the save
        // button: position 4 and a false default flag.
        deviceZone.performClick();
        zones.setSelection(4);
        StartApp.idle(1);
        assertEquals(4, SharedPrefs.read("timeZone", -1));
        assertFalse(SharedPrefs.read("timeZoneIsDefault", true));
        // Ticking it again puts the selection back on position 1, the Moscow entry preselected at
        // the start, and stores that with the default flag.
        deviceZone.performClick();
        StartApp.idle(1);
        assertEquals(1, zones.getSelectedItemPosition());
        assertEquals(1, SharedPrefs.read("timeZone", -1));
        assertTrue(SharedPrefs.read("timeZoneIsDefault", false));
    }

    @Test
    public void theOffsetsMinutesCountSoAHalfHourZoneIsNotTakenForTheWholeHour() {
        Activity app = openSettings("Asia/Kolkata");
        // The device zone is +05:30; position 3 must be neither the spinner's selection nor the
        // stored value.
        assertNotEquals(3, ((Spinner) StartApp.find(app, "timeZoneSpinner")).getSelectedItemPosition());
        assertNotEquals(3, SharedPrefs.read("timeZone", -1));
    }
}
