/*
 * Checks what the main screen shows and how its controls react. It covers the date and ticking
 * time in a shared custom typeface, the battery readout driven by ACTION_BATTERY_CHANGED, the
 * consent dialog and the ads start-up, the settings menu, and the clock colour chosen in settings.
 * Each test launches its own MainActivity. sendBattery posts a sticky broadcast and drains the
 * looper, so the receiver has run before the assertions.
 */
package com.elnorix.dara.flashlight;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestBase {

    @Test
    public void launchShowsDayDateAndTickingTimeInTheDigitalFont() throws InterruptedException {
        MainActivity activity = launch().get();
        TextView day = activity.findViewById(R.id.txtDayName);
        TextView date = activity.findViewById(R.id.txtFullDay);
        DigitalClock time = activity.findViewById(R.id.txtTime);
        Date now = new Date();
        // Day and date are compared with formats built from the same instant, so a run that
        // crosses midnight could differ.
        assertEquals(new SimpleDateFormat("EEEE").format(now), day.getText().toString());
        assertEquals(new SimpleDateFormat("MMM dd, yyyy").format(now), date.getText().toString());
        String shown = time.getText().toString();
        assertTrue(shown, shown.matches("\\d\\d:\\d\\d:\\d\\d"));
        // The sleep lets the wall-clock second change, and idleFor advances the main looper past
        // the ticker's 1000 ms delay so it sets new text.
        Thread.sleep(1100);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(shown, time.getText().toString());
        // The time must use a typeface other than the default, and the day and date must share
        // that same Typeface instance.
        assertNotSame(Typeface.DEFAULT, time.getTypeface());
        assertSame(time.getTypeface(), day.getTypeface());
        assertSame(time.getTypeface(), date.getTypeface());
        // The action bar must not show the title: the DISPLAY_SHOW_TITLE bit is expected to be
        // clear.
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
    }

    @Test
    public void batteryBroadcastShowsLevelTemperatureColourAndCharging() {
        MainActivity activity = launch().get();
        TextView temperature = activity.findViewById(R.id.txtBatteryTemp);
        BatteryView gauge = activity.findViewById(R.id.batteryview);
        sendBattery(65, 480, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("65%", ((TextView) activity.findViewById(R.id.txtBatteryPer)).getText().toString());
        // Temperature arrives in tenths of a degree, so 480 is expected as "48.0 °C".
        assertEquals("48.0 \u00B0C", temperature.getText().toString());
        // At 48.0 °C the expected colour is #FF7F00, and at 51.0 °C it is red.
        assertEquals(Color.parseColor("#FF7F00"), temperature.getCurrentTextColor());
        // The gauge's package-visible fields are read directly, so the level and charging state
        // can be checked without drawing.
        assertEquals(65, gauge.mLevel);
        assertTrue(gauge.mCharging);
        sendBattery(20, 510, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(Color.RED, temperature.getCurrentTextColor());
        assertEquals(20, gauge.mLevel);
        assertFalse(gauge.mCharging);
    }

    private void sendBattery(int level, int tenthsOfDegree, int status) {
        // Sticky, as Android sends battery state, so receivers registered after the send still get
        // the latest value.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        idle();
    }

    @Test
    public void consentDialogStoresTheChoiceAndInitializesAds() {
        // Runs AsyncTask work inline on the calling thread, so anything the consent click sets off
        // in one has finished before the assertions.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The button must both close the dialog and start ads.
        dialog.findViewById(R.id.btnpads).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(MainActivity.adsInitialized);
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        // A second launch must show no new dialog, so the choice has to be stored where a new
        // activity reads it.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuOpensTheFiveSettings() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.preferences);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPreferenceActivity.class.getName(), next.getComponent().getClassName());
        PreferenceScreen screen = Robolectric.buildActivity(MyPreferenceActivity.class, next)
                .setup().get().getPreferenceScreen();
        // The screen must hold exactly five preferences, and each expected key must resolve to one
        // of them.
        assertEquals(5, screen.getPreferenceCount());
        for (String key : new String[]{"checkbox_preference", "checkbox_autoflashlight",
                "checkbox_autodim", "checkbox_shownotification", "clock_color"}) {
            assertEquals(key, screen.findPreference(key).getKey());
        }
    }

    @Test
    public void chosenClockColourColoursTheTexts() {
        ActivityController<MainActivity> main = launch();
        MyPreferenceActivity settings = Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
        // Index 4 is expected to be clock_color, and clicking it opens its list dialog.
        settings.getPreferenceScreen().onItemClick(null, null, 4, 0);
        idle();
        // Item 1 of the colour list is expected to be green; MyPreferenceActivity stores the
        // parsed colour as an int.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        // The test expects MainActivity to apply the stored colour to all five texts when it
        // resumes.
        main.pause().resume();
        for (int id : new int[]{R.id.txtTime, R.id.txtDayName, R.id.txtFullDay,
                R.id.txtBatteryPer, R.id.txtBatteryTemp}) {
            assertEquals(Color.GREEN, ((TextView) main.get().findViewById(id)).getCurrentTextColor());
        }
    }
}
