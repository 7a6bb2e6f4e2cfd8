/*
 * Robolectric tests that drive MainActivity through its buttons and check the result through the
 * flash mode, the torch button's background resource, permission requests, started activities and
 * services, and the preview's layout size. Setup and state come from AppTestBase helpers:
 * permissions are granted and settings stored before launch(), and flashMode() is read after each
 * click.
 */
package com.elnorix.dara.flashlight;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TorchTest extends AppTestBase {

    /**
     * Runs before every test body, so each test starts with a device that has a flash; the
     * no-flash test calls hasFlash(false) afterwards to override it.
     */
    @Before
    public void deviceHasAFlash() {
        hasFlash(true);
    }

    /**
     * Compares backgrounds by the resource id the shadow recorded at inflation, so tests can
     * assert against R.drawable ids rather than Drawable objects.
     */
    private static int background(View button) {
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    /**
     * getNextStartedActivity takes the entry off the shadow's queue, so two calls check two
     * separate starts rather than the same one twice.
     */
    private static String startedClass(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void torchButtonTurnsTheTorchOnAndOff() {
        grant(Manifest.permission.CAMERA);
        ImageButton torch = launch().get().findViewById(R.id.btflashlight);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.bt_state_flash, background(torch));
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.bt_state, background(torch));
    }

    @Test
    public void torchAsksForTheCameraAndTurnsOnOnceGranted() {
        // CAMERA is not granted here, so the click must request it rather than light the torch.
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btflashlight).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The test hands this same code 12 back to onRequestPermissionsResult.
        assertEquals(12, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNotEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        // The grant is recorded first, and then the callback is invoked by hand with a GRANTED
        // result.
        grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(12, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
    }

    @Test
    public void sosBlinksAndLeavesTheTorchOff() {
        grant(Manifest.permission.CAMERA);
        // With checkbox_preference on, a click is expected to end with the flash off and the plain
        // button background.
        setting("checkbox_preference", true);
        ImageButton torch = launch().get().findViewById(R.id.btflashlight);
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
        assertEquals(R.drawable.bt_state, background(torch));
        // flashOn stayed false, so the next click blinks again instead of turning the torch off.
        torch.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flashMode());
    }

    @Test
    public void withoutAFlashTheScreenLightOpensInstead() {
        // Runs after the @Before setup and so replaces its flash. Without a flash, launching alone
        // is expected to start ScreenLightActivity.
        hasFlash(false);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        assertEquals(ScreenLightActivity.class.getName(), startedClass(activity));
        // The earlier start was already taken off the queue, so the second assertion checks a new
        // start caused by this click.
        activity.findViewById(R.id.btflashlight).performClick();
        assertEquals("Flashlight not support. Auto switch to screen light", ShadowToast.getTextOfLatestToast());
        assertEquals(ScreenLightActivity.class.getName(), startedClass(activity));
    }

    @Test
    public void screenLightShowsWhiteAtFullBrightness() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btScreenLight).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Built from the exact intent MainActivity started; setup() takes the activity through
        // create, start and resume.
        ScreenLightActivity light = Robolectric.buildActivity(ScreenLightActivity.class, next).setup().get();
        WindowManager.LayoutParams window = light.getWindow().getAttributes();
        // 1f is the top of the 0 to 1 brightness range, and the delta of 0 demands an exact match.
        assertEquals(1f, window.screenBrightness, 0f);
        assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The first child of the content root is the view the activity set as its content.
        View content = ((ViewGroup) light.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(Color.WHITE, ((ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void previewShowsFullScreenHidesAndTakesTheTorchFromFlashService() {
        grant(Manifest.permission.CAMERA);
        MainActivity activity = launch().get();
        View preview = activity.findViewById(R.id.PREVIEW);
        View previewButton = activity.findViewById(R.id.btCamPreview);
        previewButton.performClick();
        // The first click sizes the preview to the display; the second shrinks it to 1 by 1 pixel.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, preview.getLayoutParams().width);
        assertEquals(activity.getResources().getDisplayMetrics().heightPixels, preview.getLayoutParams().height);
        previewButton.performClick();
        assertEquals(1, preview.getLayoutParams().width);
        assertEquals(1, preview.getLayoutParams().height);

        View torch = activity.findViewById(R.id.btflashlight);
        torch.performClick();
        torch.performClick();
        // The torch is switched on and back off, and FlashService is marked running; the next
        // preview click must stop the service and still leave the torch in torch mode.
        FlashService.setRunning(true);
        previewButton.performClick();
        assertEquals(FlashService.class.getName(), nextStoppedService());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, preview.getLayoutParams().width);
    }

    @Test
    public void autoFlashTurnsTheTorchOnAtLaunch() {
        grant(Manifest.permission.CAMERA);
        // With auto flash on, the torch must be lit at launch without any click.
        setting("checkbox_autoflashlight", true);
        ImageButton torch = launch().get().findViewById(R.id.btflashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flashMode());
        assertEquals(R.drawable.bt_state_flash, background(torch));
    }
}
