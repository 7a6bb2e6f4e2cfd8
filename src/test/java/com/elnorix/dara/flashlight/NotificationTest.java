/*
 * Checks the notification and its buttons, and the auto-dim overlay that follows the torch.
 * Broadcasts sent straight to FlashReceiver and ScreeLightReceiver play the part of button
 * presses. Robolectric only records service starts and stops, so each test builds the service
 * itself with a ServiceController and drives create and destroy to see the camera and window
 * effects.
 */
package com.elnorix.dara.flashlight;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestBase {

    @Test
    public void notificationFollowsThePreference() {
        setting("checkbox_shownotification", true);
        ActivityController<MainActivity> main = launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 121 is expected to use the mynotification layout.
        assertEquals(R.layout.mynotification, shadowOf(manager).getNotification(121).contentView.getLayoutId());
        setting("checkbox_shownotification", false);
        // With the setting turned off, resuming must cancel notification 121.
        main.pause().resume();
        assertNull(shadowOf(manager).getNotification(121));
    }

    @Test
    public void notificationTorchButtonTogglesFlashService() {
        grant(Manifest.permission.CAMERA);
        hasFlash(true);
        launch();
        app.sendBroadcast(new Intent(app, FlashReceiver.class));
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashService.class.getName(), started.getComponent().getClassName());
        // The start is only recorded, so the service is built here; create runs onCreate, which
        // sets isRunning and turns the torch on.
        ServiceController<FlashService> service = Robolectric.buildService(FlashService.class, started).create();
        assertTrue(FlashService.isRunning);
        // flashMode opens its own Camera handle, which shares its parameters with the service's
        // handle, so it sees the service's torch mode.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());

        // isRunning is now true, so the second press makes the receiver stop the service instead
        // of starting it.
        app.sendBroadcast(new Intent(app, FlashReceiver.class));
        idle();
        assertEquals(FlashService.class.getName(), nextStoppedService());
        // destroy runs onDestroy, which clears the flag and sets the flash mode back to off.
        service.destroy();
        assertFalse(FlashService.isRunning);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void notificationScreenLightButtonOpensScreenLight() {
        launch();
        app.sendBroadcast(new Intent(app, ScreeLightReceiver.class));
        idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScreenLightActivity.class.getName(), next.getComponent().getClassName());
        // The flag is required because the start comes from a receiver's Context.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void autoDimAsksForTheOverlayThenDimsUntilTheTorchGoesOff() {
        grant(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        hasFlash(true);
        setting("checkbox_autodim", true);
        // With the overlay permission off, the first torch click must ask for it before dimming.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch().get();
        View torch = activity.findViewById(R.id.btflashlight);
        torch.performClick();
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", overlay.intent.getAction());
        // The overlay settings screen is expected to be opened for a result with request code
        // 1234.
        assertEquals(1234, overlay.requestCode);
        // A result while the permission is still off must start no service.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is RESULT_CANCELED again, so the test expects MainActivity to check
        // canDrawOverlays rather than the result code.
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_CANCELED, null);
        assertEquals(MyService.class.getName(), nextStartedService());

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // Views already held by the window manager are counted first, so the overlay is the one at
        // index shown.
        int shown = windows.getViews().size();
        ServiceController<MyService> dim = Robolectric.buildService(MyService.class).create();
        List<View> views = windows.getViews();
        assertEquals(shown + 1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(shown).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, params.type);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // Turning the torch off is expected to stop MyService.
        torch.performClick();
        assertEquals(MyService.class.getName(), nextStoppedService());
        // destroy runs onDestroy, which removes the overlay, so the view count drops back to
        // shown.
        dim.destroy();
        assertEquals(shown, windows.getViews().size());

        // The permission is now granted, so the next click must start MyService at once without
        // asking again.
        torch.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(MyService.class.getName(), nextStartedService());
    }
}
