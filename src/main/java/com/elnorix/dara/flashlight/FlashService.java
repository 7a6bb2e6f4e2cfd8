/*
 * Turns the camera's flash on in torch mode when the service is created and off when it is
 * destroyed, holding the Camera handle in between. The static isRunning flag is set at the start
 * of onCreate and cleared at the start of onDestroy, and FlashReceiver reads it to decide between
 * starting and stopping the service.
 */
package com.elnorix.dara.flashlight;

import android.app.Service;
import android.content.Intent;
import android.hardware.Camera;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the torch on while the app is not in front. isRunning is true from start to destroy.
 */
public class FlashService extends Service {
    public static boolean isRunning = false;
    private Camera camera;

    /**
     * AppTestBase calls this before each test, because the static flag outlives any single service
     * instance.
     */
    public static void setRunning(boolean running) {
        isRunning = running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        try {
            camera = Camera.open();
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            camera.startPreview();
        } catch (RuntimeException e) {
            // If Camera.open throws, camera stays null, and onDestroy's null check then skips the
            // teardown.
            Log.e("FlashService", "Error: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
