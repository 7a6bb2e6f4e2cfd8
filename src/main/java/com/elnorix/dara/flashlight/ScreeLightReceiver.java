/*
 * Receives the button's broadcast and starts ScreenLightActivity, setting FLAG_ACTIVITY_NEW_TASK
 * because the start comes from a receiver's Context rather than from an Activity.
 */
package com.elnorix.dara.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notification's screen-light button: opens ScreenLightActivity in a new task.
 */
public class ScreeLightReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent screenLight = new Intent(context, ScreenLightActivity.class);
        screenLight.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(screenLight);
    }
}
