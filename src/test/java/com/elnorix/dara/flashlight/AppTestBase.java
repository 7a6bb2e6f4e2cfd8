/*
 * Shared setup for the Robolectric tests. Static flags that outlive a single test are reset before
 * each one. The helpers drive the app through the same channels Android uses: the launcher intent,
 * granted permissions, default SharedPreferences and system features. They read effects back from
 * Robolectric shadows, such as the started- and stopped-service queues and the camera's flash
 * mode.
 */
package com.elnorix.dara.flashlight;

import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static fields keep their values between tests in the same process, so without this reset a
     * service or ads state from one test would leak into the next.
     */
    @Before
    public void resetStaticState() {
        FlashService.setRunning(false);
        MainActivity.adsInitialized = false;
    }

    /** Starts MainActivity with the manifest's launcher intent, as Android does. */
    protected ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
    }

    protected void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    protected void setting(String key, boolean on) {
        // commit writes synchronously, unlike apply, so the value is stored before the next launch
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit();
    }

    protected void hasFlash(boolean flash) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
    }

    /** The back camera's flash mode: every handle to the camera shares its parameters. */
    protected static String flashMode() {
        // Opening the camera here and releasing it at once leaves nothing held that a later
        // Camera.open in the test would compete with.
        Camera camera = Camera.open();
        String mode = camera.getParameters().getFlashMode();
        camera.release();
        return mode;
    }

    protected String nextStartedService() {
        return shadowOf(app).getNextStartedService().getComponent().getClassName();
    }

    protected String nextStoppedService() {
        return shadowOf(app).getNextStoppedService().getComponent().getClassName();
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, such as delivered broadcasts and
        // posted callbacks, so their effects are in place for the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
