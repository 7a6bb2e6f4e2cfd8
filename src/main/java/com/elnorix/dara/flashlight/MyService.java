/*
 * Dims the screen for as long as the service lives, with a full-screen dark view in a system-alert
 * window. onCreate adds that view and sets the static running flag, onDestroy removes the same
 * view and clears the flag, and isRunning exposes the flag to other classes.
 */
package com.elnorix.dara.flashlight;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

/**
 * The auto-dim service: while it runs, a full-screen translucent dark overlay dims the screen and
 * lets touches pass through.
 */
public class MyService extends Service {
    private static boolean running = false;
    private View overlay;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        overlay = new View(this);
        // Alpha 0x99 is 153 of 255, so the overlay is about 60% opaque black.
        overlay.setBackgroundColor(0x99000000);
        // MATCH_PARENT in both directions covers the whole screen, and TRANSLUCENT lets the alpha
        // show what lies below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(overlay, params);
    }

    @Override
    public void onDestroy() {
        ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlay);
        // Cleared only after removeView, so the flag stays true while the overlay is still
        // attached.
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
