/*
 * Runs a torch, a camera preview, a compass, a clock with date and battery readouts,
 * location-based address lookup and ad consent from a single activity. The camera and cameraParams
 * fields are shared by openCamera, turnOnFlash, turnOffFlash and the preview methods, and
 * openCamera must succeed before the others can change the flash. Sensor listeners and the battery
 * receiver are registered in onResume and removed in onPause. BatteryReceiver sets
 * locationInterval, which requestLocationUpdate hands to LocationHelper. Each fix is stored in
 * location, sent to GetAddressIntentService, and the result comes back through
 * AddressResultReceiver into the strings the map button forwards.
 */
package com.elnorix.dara.flashlight;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Implements SensorEventListener for the compass readings and SurfaceHolder.Callback for the
 * preview surface, whose callbacks all do nothing.
 */
public class MainActivity extends AppCompatActivity implements
        SensorEventListener, SurfaceHolder.Callback {

    // Preview state
    private boolean previewOn;
    /**
     * Switched between full screen and 1x1 pixels by startCameraPreview and stopCameraPreview;
     * previewOn records which of the two is in effect.
     */
    private SurfaceView previewView;
    private SurfaceHolder previewHolder;
    /**
     * Read once in onCreate and reused by startCameraPreview, so later size changes of the display
     * are not picked up.
     */
    private int screenWidth;
    private int screenHeight;

    // Camera state
    private Camera camera = null;
    /**
     * Fetched on each successful openCamera. The flash methods change the flash mode on this copy
     * and write it back with setParameters.
     */
    private Camera.Parameters cameraParams;
    private ImageButton flashButton;
    /**
     * True while the torch is meant to be lit. It starts from the checkbox_autoflashlight
     * preference and is flipped by the flash button and by the camera permission result.
     */
    private boolean flashOn = false;
    /**
     * Assigned in onCreate after the click listeners are registered. The listeners read it only
     * when clicked, and that happens after onCreate returns.
     */
    private SharedPreferences prefs;

    // UI views
    private TextView dayNameView;
    private TextView fullDayView;
    private TextView batteryPercentView;
    private TextView batteryTempView;
    private DigitalClock clockView;

    // Location
    private AddressResultReceiver addressReceiver;
    /**
     * Stays empty until AddressResultReceiver gets a result, so the map button can pass empty
     * strings before the first lookup.
     */
    private String address = "";
    private String addressDetail = "";
    /**
     * Stays null until LocationHelper reports a fix. While it is null, the compass uses the
     * uncorrected magnetic azimuth.
     */
    private Location location;

    // Sensors
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;
    /**
     * Holds the latest accelerometer reading. The ready flags keep the rotation from being
     * computed until both arrays have been filled at least once.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean gravityReady = false;
    private boolean geomagneticReady = false;
    /**
     * A 3x3 matrix in row order, filled by SensorManager.getRotationMatrix and then read by
     * getOrientation.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * Holds azimuth, pitch and roll in radians; only index 0, the azimuth, is used.
     */
    private final float[] orientation = new float[3];
    private ImageView compassView;
    /**
     * The angle the compass image was last rotated to. It is the start angle of the next
     * animation, so each rotation continues from where the last one ended.
     */
    private float currentAngle = 0f;

    // Battery
    private BatteryReceiver batteryReceiver;
    private BatteryView batteryView;
    /**
     * Value passed to LocationHelper.requestLocation. BatteryReceiver sets it lower as the charge
     * rises, from 8000 down to 3000.
     */
    private int locationInterval = 8000;

    // Ads
    private static AdView adView;
    /**
     * Set from the consent answer. onResume clears it when consentAvailable is also set, and skips
     * adView.resume on that pass.
     */
    static boolean nonPersonalizedAds = false;
    /**
     * Set to true by AdsInitTask once MobileAds.initialize has returned.
     */
    static boolean adsInitialized = false;
    /**
     * True when the consent SDK reports the request as coming from the EEA or from an unknown
     * location.
     */
    static boolean consentAvailable;
    private ConsentInformation consentInformation;
    /**
     * Sent to MyPreferenceActivity as the nightModeOn extra.
     */
    private static boolean nightMode;

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // No-op
    }

    /**
     * Brings MyService in line with the checkbox_autodim preference: starts it when the preference
     * is on and the service is not running, and stops it when the preference is off and the
     * service is running. Otherwise it does nothing. turnOnFlash calls it, so every torch-on
     * checks the preference again.
     */
    private void updateAutoDimService() {
        boolean prefEnabled = prefs.getBoolean("checkbox_autodim", false);
        if (prefEnabled) {
            if (!MyService.isRunning()) {
                startDimServiceWithPermission();
            }
        } else if (MyService.isRunning()) {
            stopDimService();
        }
    }

    private void stopDimService() {
        stopService(new Intent(this, MyService.class));
    }

    /**
     * On API 23 and above without overlay permission, opens the overlay settings page for this
     * package with request code 1234 instead of starting MyService; onActivityResult finishes the
     * start. Below API 23 there is no overlay check and the service starts at once.
     */
    private void startDimServiceWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivityForResult(
                    new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                            Uri.parse("package:" + getPackageName())),
                    1234);
        } else {
            startDimService();
        }
    }

    private void startDimService() {
        startService(new Intent(this, MyService.class));
    }

    /**
     * Request code 1234 matches the one sent by startDimServiceWithPermission.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay settings screen ends with RESULT_CANCELED. The service starts only if the
        // permission was granted there; every other result is ignored.
        if (requestCode == 1234 && resultCode == RESULT_CANCELED && Settings.canDrawOverlays(this)) {
            startDimService();
        }
    }

    /**
     * Returns quietly when the device has no Geocoder backend. Otherwise it sends addressReceiver
     * and the current location to GetAddressIntentService, and the answer arrives in
     * AddressResultReceiver.onReceiveResult.
     */
    private void startAddressLookup() {
        if (!Geocoder.isPresent()) {
            return;
        }
        Intent intent = new Intent(this, GetAddressIntentService.class);
        intent.putExtra("add_receiver", addressReceiver);
        intent.putExtra("add_location", location);
        startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up in this order: the preview surface, the screen size, consent, the button
        // listeners, the toolbar and views, then the preferences with the optional torch at
        // launch, and finally the battery view and receivers. onResume needs batteryReceiver and
        // prefs, so both must be assigned here first.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        getWindow().setFormat(PixelFormat.UNKNOWN);
        previewView = findViewById(R.id.PREVIEW);
        previewHolder = previewView.getHolder();
        previewHolder.addCallback(this);
        // Older Android versions need push-buffer surfaces for a Camera preview display; newer
        // versions set the type themselves and ignore this call.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Saved for startCameraPreview, which stretches the preview view to these pixel sizes.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        compassView = findViewById(R.id.imageViewCompass);

        adView = findViewById(R.id.adView);
        // Starts the consent request. Ads are initialised only later, from the consent callback or
        // the partners dialog.
        initConsent();

        ImageButton mapButton = findViewById(R.id.btMapShow);
        // When the map button exists, it forwards the latest location and address strings. These
        // can still be null or empty if no fix or lookup has finished yet.
        if (mapButton != null) {
            mapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, MapsActivity.class);
                    intent.putExtra("location", location);
                    intent.putExtra("address", address);
                    intent.putExtra("address_detail", addressDetail);
                    startActivity(intent);
                }
            });
        }

        initSensors();

        ImageButton screenLightButton = findViewById(R.id.btScreenLight);
        screenLightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, ScreenLightActivity.class));
            }
        });

        ImageButton cameraPreviewButton = findViewById(R.id.btCamPreview);
        cameraPreviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the preview hidden, a tap makes sure a camera is open and shows the
                // preview; with the preview showing, a tap hides it again.
                if (!previewOn) {
                    if (camera != null) {
                        // FlashService holds the torch, so it is stopped, and the camera is
                        // reopened here with the preview and the torch both on; flashOn is set so
                        // the next flash-button tap turns the torch off.
                        if (FlashService.isRunning) {
                            Intent flashIntent = new Intent(MainActivity.this, FlashService.class);
                            stopService(flashIntent);
                            openCamera();
                            startCameraPreview();
                            turnOnFlash();
                            flashOn = true;
                            return;
                        }
                        if (camera == null) {
                            openCamera();
                        }
                    } else {
                        // No camera is open yet, so one is opened before startCameraPreview reads
                        // its parameters.
                        openCamera();
                    }
                    startCameraPreview();
                } else {
                    stopCameraPreview();
                }
            }
        });

        setupToolbar();
        bindViews();

        flashButton = findViewById(R.id.btflashlight);
        if (flashButton != null) {
            flashButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PackageManager packageManager = getPackageManager();
                    // Devices without a camera flash get a toast and ScreenLightActivity instead.
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                        // The permission request answers asynchronously:
                        // onRequestPermissionsResult with code 12 later opens the camera and
                        // lights the torch.
                        requestCameraPermission();
                        // Torch off: the camera is reopened. With checkbox_preference set, the SOS
                        // pattern blinks and flashOn stays false, whatever state the camera is in.
                        // Without it, the torch is lit and execution falls through to set flashOn.
                        if (!flashOn) {
                            openCamera();
                            if (camera == null || cameraParams == null) {
                                if (prefs.getBoolean("checkbox_preference", false)) {
                                    blinkSos();
                                    flashOn = false;
                                    return;
                                }
                            }
                            if (prefs.getBoolean("checkbox_preference", false)) {
                                blinkSos();
                                flashOn = false;
                                return;
                            } else {
                                turnOnFlash();
                            }
                        } else {
                            // Torch on: with a usable camera the torch is turned off and flashOn
                            // cleared. Otherwise the camera is only reopened and flashOn stays
                            // true.
                            if (camera != null && cameraParams != null) {
                                turnOffFlash();
                                flashOn = false;
                                return;
                            } else {
                                openCamera();
                            }
                        }
                        // Reached after lighting the torch, or after reopening the camera while
                        // flashOn was already true.
                        flashOn = true;
                    } else {
                        Toast.makeText(MainActivity.this, "Flashlight not support. " +
                                "Auto switch to screen light", Toast.LENGTH_SHORT).show();
                        openScreenLight();
                    }
                }
            });
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // With checkbox_autoflashlight set, the torch is lit at launch and flashOn mirrors the
        // preference, so the first tap turns it off. Errors from opening the camera are logged,
        // and FlashService's running flag is then cleared.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashOn = prefs.getBoolean("checkbox_autoflashlight", false);
            if (flashOn) {
                try {
                    openCamera();
                    turnOnFlash();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (FlashService.isRunning) {
                    FlashService.setRunning(false);
                }
            }
        } else {
            // Without a flash, the screen light opens at once on launch.
            openScreenLight();
        }

        batteryView = findViewById(R.id.batteryview);
        // Gives the battery view its charging state straight away, before the first battery
        // broadcast arrives.
        updateBatteryState();

        // Both receivers are created here. batteryReceiver is registered in onResume, and
        // addressReceiver's Handler is created on the main thread, so its results run there.
        batteryReceiver = new BatteryReceiver();
        addressReceiver = new AddressResultReceiver(new Handler());
    }

    /**
     * Either sensor can be null on devices that lack it; onResume and onPause check for that
     * before registering or unregistering.
     */
    private void initSensors() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }

    /**
     * Loads digital-7.ttf from the assets and applies it to the clock, the day name and the full
     * date; the battery texts keep their layout font. These fields are later written by
     * BatteryReceiver, applyClockColor and onStart.
     */
    private void bindViews() {
        final Context context = getApplicationContext();
        Typeface font = Typeface.createFromAsset(context.getAssets(), "digital-7.ttf");
        dayNameView = findViewById(R.id.txtDayName);
        fullDayView = findViewById(R.id.txtFullDay);
        batteryPercentView = findViewById(R.id.txtBatteryPer);
        batteryTempView = findViewById(R.id.txtBatteryTemp);
        clockView = findViewById(R.id.txtTime);
        clockView.setTypeface(font);
        dayNameView.setTypeface(font);
        fullDayView.setTypeface(font);
    }

    /**
     * Uses whatever locationInterval holds at the time of the call. Each reported fix replaces
     * location and starts a new address lookup.
     */
    private void requestLocationUpdate() {
        LocationHelper.LocationCallback listener = new LocationHelper.LocationCallback() {
            @Override
            public void onLocationFound(Location loc) {
                location = loc;
                startAddressLookup();
            }
        };
        // locationInterval is set from the battery level by BatteryReceiver.
        new LocationHelper().requestLocation(this, listener, locationInterval);
    }

    private void openScreenLight() {
        Intent i = new Intent(this, ScreenLightActivity.class);
        startActivity(i);
    }

    /**
     * On API 23 and above, asks for CAMERA with request code 12 only when it is not already
     * granted; the answer comes to onRequestPermissionsResult. Below API 23 the permission is
     * granted at install.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 12);
            }
        }
    }

    /**
     * Stretches the preview view to the saved screen size, writes the camera's own parameters back
     * unchanged, attaches the holder, rotates the display by 90 degrees and starts the preview.
     * Any exception, including one from a null camera, is logged and previewOn keeps its old
     * value.
     */
    private void startCameraPreview() {
        // Ensure camera permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 12);
            }
        }
        try {
            Camera.Parameters params = camera.getParameters();
            ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
            layoutParams.width = screenWidth;
            layoutParams.height = screenHeight;
            previewView.setLayoutParams(layoutParams);
            camera.setParameters(params);
            camera.setPreviewDisplay(previewHolder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
            previewOn = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the preview by shrinking the view to one pixel instead of calling stopPreview, so the
     * camera keeps its preview running and its flash mode unchanged. Exceptions leave previewOn as
     * it was.
     */
    private void stopCameraPreview() {
        try {
            Camera.Parameters params = camera.getParameters();
            ViewGroup.LayoutParams layoutParams = previewView.getLayoutParams();
            layoutParams.width = 1;
            layoutParams.height = 1;
            previewView.setLayoutParams(layoutParams);
            camera.setParameters(params);
            camera.setPreviewDisplay(previewHolder);
            previewOn = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The holder callback is registered in onCreate, but the preview is attached directly in
     * startCameraPreview, so these three callbacks have nothing to do.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Not used
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Not used
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Not used
    }

    /**
     * Calling registerReceiver with a null receiver returns the current sticky
     * ACTION_BATTERY_CHANGED intent without registering anything. Both charging and full count as
     * charging, and a missing status of -1 counts as not charging. A null intent throws, and the
     * catch logs it.
     */
    private void updateBatteryState() {
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;
            batteryView.setmCharging(isCharging);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only display heights strictly between 700 and 850 pixels get a 30sp clock. For example, 800
     * gets 30sp, while 1920 keeps the layout size.
     */
    private void adjustClockSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        if (height > 700 && height < 850) {
            clockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0f);
        }
    }

    /**
     * The ten-character pattern lights the torch on each '0' and turns it off on each '1', with a
     * 50 ms sleep after every step. That makes five on/off cycles of about 500 ms, ending with the
     * torch off.
     */
    private void blinkSos() {
        String sosCode = "0101010101";
        for (int i = 0; i < sosCode.length(); i++) {
            if (sosCode.charAt(i) == '0') {
                turnOnFlash();
            } else {
                turnOffFlash();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing without an open camera. Otherwise it resets the button drawable, sets the flash
     * mode to off, stops the preview and stops MyService if it is running. When the visible
     * preview is on, startCameraPreview restarts it so the preview continues without the torch.
     */
    private void turnOffFlash() {
        try {
            if (camera != null) {
                if (flashButton != null) {
                    flashButton.setBackgroundResource(R.drawable.bt_state);
                }
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
                camera.stopPreview();
                if (MyService.isRunning()) {
                    stopDimService();
                }
                if (previewOn) {
                    startCameraPreview();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the visible preview first when it is on, and brings MyService in line with its
     * preference. It then sets torch mode and starts the preview. Errors, including a null camera,
     * are logged under the tag MainActivity. Finally it stops FlashService when that service's
     * flag is set.
     */
    private void turnOnFlash() {
        if (previewOn) {
            startCameraPreview();
        }
        updateAutoDimService();
        try {
            if (flashButton != null) {
                flashButton.setBackgroundResource(R.drawable.bt_state_flash);
            }
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(cameraParams);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("MainActivity", "Error: " + e.getMessage());
        }
        if (FlashService.isRunning) {
            stopService(new Intent(this, FlashService.class));
        }
    }

    /**
     * Every call releases any existing camera first, so each call ends with a fresh handle or with
     * null. Without the CAMERA permission, camera stays null. If Camera.open fails, a toast shows
     * the message and camera stays null.
     */
    private void openCamera() {
        if (camera != null) {
            camera.release();
        }
        camera = null;
        int hasCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (hasCamera == PackageManager.PERMISSION_GRANTED && camera == null) {
            try {
                camera = Camera.open();
                cameraParams = camera.getParameters();
            } catch (RuntimeException e) {
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Releases the ad view and the camera, and stops MyService if it is running, before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (MyService.isRunning()) {
            stopDimService();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The preferences item opens MyPreferenceActivity with the nightModeOn extra; any other
        // item goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == R.id.preferences) {
            Intent intent = new Intent(this, MyPreferenceActivity.class);
            intent.putExtra("nightModeOn", nightMode);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Undoes what onResume set up: both sensor listeners and the battery receiver.
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * and that is caught and logged here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        try {
            if (sensorManager != null) {
                if (accelerometer != null) {
                    sensorManager.unregisterListener(this, accelerometer);
                }
                if (magnetometer != null) {
                    sensorManager.unregisterListener(this, magnetometer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        // Code 2 comes from ensureLocationPermission; on a grant it calls back into that method,
        // which now passes the check and requests a location. Code 12 comes from the camera
        // requests and opens the camera and lights the torch whatever grantResults holds; after a
        // denial, openCamera leaves camera null.
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ensureLocationPermission();
                }
                break;
            case 12:
                openCamera();
                turnOnFlash();
                flashOn = true;
                break;
        }
    }

    /**
     * Without the fine location permission, it asks with code 2 and returns; a grant re-enters
     * here through onRequestPermissionsResult. A denial ends the chain until the next onResume
     * calls this method again.
     */
    private void ensureLocationPermission() {
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    2);
            return;
        }
        requestLocationUpdate();
    }

    @Override
    protected void onResume() {
        // Registering for ACTION_BATTERY_CHANGED delivers the current sticky intent at once, so
        // BatteryReceiver fills the battery texts as soon as the activity resumes. The
        // IllegalArgumentException catch covers Color.parseColor in applyClockColor rejecting a
        // colour string.
        super.onResume();
        if (sensorManager != null) {
            if (accelerometer != null) {
                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
            if (magnetometer != null) {
                sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(batteryReceiver, batteryFilter);
        try {
            applyClockColor(prefs);
            boolean showNotification = prefs.getBoolean("checkbox_shownotification", false);
            if (showNotification) {
                requestCameraPermission();
                showFlashNotification();
            } else {
                cancelFlashNotification();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Request a location (asks for the permission first if needed)
        ensureLocationPermission();
        // When consent applies and non-personalized ads were chosen, the flag is cleared and
        // adView.resume is skipped for this pass only. In every other case the ad view is resumed.
        if (consentAvailable && nonPersonalizedAds) {
            nonPersonalizedAds = false;
        } else {
            if (adView != null) {
                adView.resume();
            }
        }
    }

    /**
     * Builds a notification from the mynotification layout. Tapping its body opens MainActivity,
     * and its two buttons send broadcasts to FlashReceiver and ScreeLightReceiver. Both broadcasts
     * use request code 0, but the intents name different components, so they stay two separate
     * PendingIntents. The fixed id 121 makes a repeated call replace the same notification.
     */
    private void showFlashNotification() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification notification = new Notification(R.mipmap.ic_launcher,
                    null,
                    System.currentTimeMillis());
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.mynotification);
            PendingIntent launchApp = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class), 0);
            notification.contentView = contentView;
            notification.contentIntent = launchApp;
            // FLAG_NO_CLEAR keeps "clear all" from removing the notification.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            contentView.setOnClickPendingIntent(
                    R.id.closeOnFlash,
                    PendingIntent.getBroadcast(this, 0, new Intent(this, FlashReceiver.class), 0));
            contentView.setOnClickPendingIntent(
                    R.id.closeOnScreenLight,
                    PendingIntent.getBroadcast(this, 0, new Intent(this, ScreeLightReceiver.class), 0));
            manager.notify(121, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same id 121 as showFlashNotification, so it removes that notification; cancelling
     * when none is shown has no effect.
     */
    private void cancelFlashNotification() {
        try {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.cancel(121);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each reading into gravity or geomagnetic. Once both have arrived at least once, every
     * later event recomputes the heading. getOrientation gives an azimuth in radians from -pi to
     * pi; after converting to degrees, adding 360 and taking the remainder by 360 gives 0 to 360.
     * For example, -90 degrees becomes 270.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, event.values.length);
                gravityReady = true;
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, geomagnetic, 0, event.values.length);
                geomagneticReady = true;
            }
            if (gravityReady && geomagneticReady) {
                SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
                SensorManager.getOrientation(rotationMatrix, orientation);
                float azimuth = (float) (Math.toDegrees(orientation[0]) + 360) % 360;
                if (location != null) {
                    azimuth = adjustForDeclination(azimuth);
                }
                rotateCompass(azimuth);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The image turns by the negative azimuth, so the north mark on the image points the other way
     * from the device's turn. For example, an azimuth of 30 animates to -30 over 250 ms, and
     * fillAfter holds the final angle.
     */
    private void rotateCompass(float azimuth) {
        float newAngle = -azimuth;
        RotateAnimation rotate = new RotateAnimation(currentAngle, newAngle,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(250);
        rotate.setFillAfter(true);
        compassView.startAnimation(rotate);
        currentAngle = newAngle;
    }

    @Override
    public void onStart() {
        // Recomputes the clock size and the date texts on every start. EEEE gives the full weekday
        // name, and MMM dd, yyyy gives the short month, a two-digit day and a four-digit year,
        // both in the default locale.
        super.onStart();
        adjustClockSize();
        try {
            SimpleDateFormat dfDay = new SimpleDateFormat("EEEE");
            Date date = new Date();
            String day = dfDay.format(date);
            dayNameView.setText(day);

            SimpleDateFormat dfFull = new SimpleDateFormat("MMM dd, yyyy");
            String fullDate = dfFull.format(date);
            fullDayView.setText(fullDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles each battery broadcast while registered: it updates the percent text, the battery
     * view and the temperature, then the charging state and locationInterval.
     */
    public class BatteryReceiver extends BroadcastReceiver {
        int level = -1;
        float temp = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so dividing by 10f turns 312
            // into 31.2.
            temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
            batteryPercentView.setText(level + "%");
            batteryView.setmLevel(level);
            batteryTempView.setText(temp + " " + (char) 0x00B0 + "C");
            // Above 45 and up to 50 turns the text orange, and above 50 turns it red. At 45 or
            // below, the colour is not touched here and keeps what applyClockColor set.
            if (temp > 45 && temp <= 50) {
                batteryTempView.setTextColor(Color.parseColor("#FF7F00"));
            }
            if (temp > 50) {
                batteryTempView.setTextColor(Color.RED);
            }
            updateBatteryState();
            // Reads the level again with a default of 0 instead of -1; either missing value falls
            // through every branch below.
            int reportedLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // For example, 65% gives 4000 and 75% gives 3000. At 10% or below no branch matches
            // and locationInterval keeps its previous value, which starts at 8000.
            if (reportedLevel > 70) {
                locationInterval = 3000;
            } else if (reportedLevel > 60) {
                locationInterval = 4000;
            } else if (reportedLevel > 50) {
                locationInterval = 5000;
            } else if (reportedLevel > 40) {
                locationInterval = 6000;
            } else if (reportedLevel > 30) {
                locationInterval = 7000;
            } else if (reportedLevel > 10) {
                locationInterval = 8000;
            }
        }
    }

    /**
     * Adds the GeomagneticField declination for the current place, height and time, then subtracts
     * the bearing from the current location to a point at latitude 89, longitude 0. For example,
     * an azimuth of 100, a declination of 5 and a bearing of 0 give 105. The result is not wrapped
     * back into the range 0 to 360.
     */
    private float adjustForDeclination(float azimuth) {
        Location magneticNorth = new Location("");
        magneticNorth.setLatitude(89.0);
        magneticNorth.setLongitude(0.0);
        GeomagneticField gmf = new GeomagneticField(
                (float) location.getLatitude(),
                (float) location.getLongitude(),
                (float) location.getAltitude(),
                System.currentTimeMillis());
        float declination = gmf.getDeclination();
        float target = location.bearingTo(magneticNorth);
        return azimuth + declination - target;
    }

    /**
     * The stored ARGB int is turned into hex without leading zeros. The default 0xFFFFFFFF gives
     * #ffffffff, which is white. Values whose hex form has 6 or 8 digits parse; others make
     * parseColor throw IllegalArgumentException, which onResume catches.
     */
    private void applyClockColor(SharedPreferences prefs) {
        int clockColor = prefs.getInt("clock_color", 0xFFFFFFFF);
        clockView.setTextColor(Color.parseColor("#" + Integer.toHexString(clockColor)));
        fullDayView.setTextColor(Color.parseColor("#" + Integer.toHexString(clockColor)));
        dayNameView.setTextColor(Color.parseColor("#" + Integer.toHexString(clockColor)));
        batteryPercentView.setTextColor(Color.parseColor("#" + Integer.toHexString(clockColor)));
        batteryTempView.setTextColor(Color.parseColor("#" + Integer.toHexString(clockColor)));
    }

    /**
     * Saves the choice in the consent SDK and sets nonPersonalizedAds to match, then initialises
     * ads. Any status other than the two choices returns without initialising ads.
     */
    private void applyConsentStatus(ConsentStatus status) {
        consentInformation.setConsentStatus(status);
        switch (status) {
            case PERSONALIZED:
                nonPersonalizedAds = false;
                break;
            case NON_PERSONALIZED:
                nonPersonalizedAds = true;
                break;
            default:
                return;
        }
        initAds();
    }

    /**
     * The dialog cannot be cancelled, so it closes only through one of the two consent buttons,
     * and each of them initialises ads. Provider names are joined with commas: providers A and B
     * give Our partners: A, B. With a null or empty list, text4 keeps its visibility from the
     * layout.
     */
    private void showPartnersDialog(final List<AdProvider> providers) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog);
        dialog.setCancelable(false);

        Button personalizedBt = dialog.findViewById(R.id.btpads);
        personalizedBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                applyConsentStatus(ConsentStatus.PERSONALIZED);
                dialog.dismiss();
            }
        });

        Button nonPersonalizedBt = dialog.findViewById(R.id.btnpads);
        nonPersonalizedBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyConsentStatus(ConsentStatus.NON_PERSONALIZED);
                dialog.dismiss();
            }
        });

        TextView policyLink = dialog.findViewById(R.id.text3);
        policyLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView partnersText = dialog.findViewById(R.id.text4);
        StringBuilder partnerNames = new StringBuilder();
        if (providers != null && providers.size() > 0) {
            partnersText.setVisibility(View.VISIBLE);
            for (int i = 0; i < providers.size(); i++) {
                if (partnerNames.toString().equals("")) {
                    partnerNames = new StringBuilder(providers.get(i).getName());
                } else {
                    partnerNames.append(", ").append(providers.get(i).getName());
                }
            }
            partnersText.setText("Our partners: " + partnerNames);
        }
        dialog.show();
    }

    /**
     * Receives the answer from GetAddressIntentService. A result code of 0 starts another lookup.
     * Both strings are stored whatever the code, and the map button reads them later.
     */
    private class AddressResultReceiver extends ResultReceiver {
        AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == 0) {
                startAddressLookup();
            }
            address = resultData.getString("address_result");
            addressDetail = resultData.getString("address_detail");
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a running task does not keep a finished
     * activity in memory. MobileAds.initialize runs off the main thread in doInBackground, and
     * adsInitialized is set after it returns.
     */
    static class AdsInitTask extends AsyncTask<String, Void, Void> {
        private final WeakReference<MainActivity> activityRef;

        AdsInitTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(String... strings) {
            MobileAds.initialize(activityRef.get(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
            adsInitialized = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            MainActivity activity = activityRef.get();
            if (activity != null && activity.isFinishing()) {
            }
        }
    }

    /**
     * Outside the EEA, ads are initialised directly. Inside the EEA or with an unknown location, a
     * PERSONALIZED or NON_PERSONALIZED answer sets the flag and initialises ads. UNKNOWN shows the
     * partners dialog, which initialises ads once the user chooses. Any other status, and a failed
     * update, leave ads uninitialised. Error is caught as well, so an error thrown by the consent
     * library does not end onCreate.
     */
    private void initConsent() {
        try {
            consentInformation = ConsentInformation.getInstance(this);
            String[] publisherIds = {"pub-XXXXXXXXXXXXXXXX"};
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    // Consent info updated callback.
                    if (!ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                        consentAvailable = false;
                    } else {
                        consentAvailable = true;
                        if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                            nonPersonalizedAds = true;
                        } else if (consentStatus == ConsentStatus.PERSONALIZED) {
                            nonPersonalizedAds = false;
                        } else {
                            if (consentStatus == ConsentStatus.UNKNOWN) {
                                try {
                                    List<AdProvider> providers = ConsentInformation.getInstance(MainActivity.this).getAdProviders();
                                    showPartnersDialog(providers);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }
                    }
                    initAds();
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update (errorDescription).
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error ignored) {
        }
    }

    /**
     * Each call starts a new AdsInitTask; AsyncTask instances cannot be run twice, so a fresh one
     * is built every time.
     */
    private void initAds() {
        try {
            new AdsInitTask(this).execute("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without a toolbar in the layout, nothing happens. With one, the title is hidden, and
     * setSupportActionBar has just installed the bar that getSupportActionBar returns.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }
}
