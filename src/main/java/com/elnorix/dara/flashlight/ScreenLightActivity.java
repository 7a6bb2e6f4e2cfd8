package com.elnorix.dara.flashlight;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * The screen light: a white screen at full brightness, kept on while it is shown.
 */
public class ScreenLightActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_light);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // 1f is full brightness for this window only. It overrides the system setting while the
        // window is shown.
        params.screenBrightness = 1f;
        getWindow().setAttributes(params);
        // Keeps the screen from timing out while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
