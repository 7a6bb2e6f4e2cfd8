package com.elnorix.dara.flashlight;

import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its Android host here, and prints what the main screen shows.
 * It is not one of the tests: run it by name with mvn -q test -Dtest=Launcher.
 */
public class Launcher extends AppTestBase {
    @Test
    public void start() {
        // The host reports the battery as Android does, with a sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
        // The sticky broadcast is sent first, so it is already there when MainActivity starts. 305
        // tenths is 30.5 °C.
        MainActivity activity = launch().get();
        for (int id : new int[]{R.id.txtTime, R.id.txtDayName, R.id.txtFullDay,
                R.id.txtBatteryPer, R.id.txtBatteryTemp}) {
            // Prints each view's resource name and its text, e.g. "txtBatteryPer: 80%".
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }
    }
}
