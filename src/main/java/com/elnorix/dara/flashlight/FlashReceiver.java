package com.elnorix.dara.flashlight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notification's torch button: starts FlashService when it isn't running and stops it when
 * it is.
 */
public class FlashReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, FlashService.class);
        // FlashService sets this flag in onCreate and clears it in onDestroy, so it decides
        // whether a stop or a start is due.
        if (FlashService.isRunning) {
            context.stopService(service);
        } else {
            context.startService(service);
        }
    }
}
