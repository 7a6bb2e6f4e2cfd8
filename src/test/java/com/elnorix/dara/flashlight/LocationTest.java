/*
 * Checks the location path end to end: the permission request, a simulated GPS location starting
 * GetAddressIntentService, the lookup's answer reaching MainActivity and the map screen, and the
 * compass correcting its heading once a location is known. fixAndLookup and runLookup split that
 * path, so a test can feed the lookup either an address or an empty list. Tests that do not check
 * the request itself grant ACCESS_FINE_LOCATION before launching.
 */
package com.elnorix.dara.flashlight;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationTest extends AppTestBase {

    /** Simulates a GPS fix in Paris and returns the address lookup that MainActivity starts. */
    private Intent fixAndLookup() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // The shadow LocationManager hands the location to its registered listeners, and idle runs
        // whatever they post, so MainActivity can start the lookup.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // The lookup must be the next started service in the queue, so any other service started
        // earlier in the test would make this assertion fail.
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(GetAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        return lookup;
    }

    private static void runLookup(Intent lookup, List<Address> found) {
        GetAddressIntentService service =
                Robolectric.buildIntentService(GetAddressIntentService.class, lookup).create().get();
        // The shadow Geocoder returns this list from getFromLocation, so the lookup needs no
        // network.
        shadowOf(service.geocoder).setFromLocation(found);
        // Called directly, so the lookup runs on the test thread; idle then runs anything the
        // reply posts to the main looper.
        service.onHandleIntent(lookup);
        idle();
    }

    @Test
    public void compassTurnsToTheNegativeAzimuthCorrectedOnceALocationIsKnown() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        MainActivity activity = launch().get();
        // With gravity along +z only, the device lies flat with its screen up.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.81f}).build());
        // Lying flat with north along the device's x axis: azimuth 270.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build());
        float angle = ReflectionHelpers.getField(
                activity.findViewById(R.id.imageViewCompass).getAnimation(), "mToDegrees");
        // The compass animation is expected to target the negative azimuth: a heading of 270 gives
        // -270.
        assertEquals(-270f, angle, 0.01f);

        // After a location is known, the same magnetic reading must give an angle more than 1
        // degree away from -270, which shows a correction for that position has been applied.
        fixAndLookup();
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[]{30, 0, -40}).build());
        angle = ReflectionHelpers.getField(
                activity.findViewById(R.id.imageViewCompass).getAnimation(), "mToDegrees");
        assertNotEquals(-270f, angle, 1f);
    }

    @Test
    public void locationIsAskedForThenAFixStartsTheAddressLookup() {
        MainActivity activity = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The location request uses code 2, and the test passes the same code back in
        // onRequestPermissionsResult.
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // The permission is granted before the result is reported, in the same order the system
        // uses after the user accepts.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(2, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The lookup carries the simulated location under "add_location", so its latitude must
        // match the 48.85 that was set.
        Location sent = fixAndLookup().getParcelableExtra("add_location");
        assertEquals(48.85, sent.getLatitude(), 0);
    }

    @Test
    public void foundAddressReachesTheMapScreen() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = launch().get();
        Address address = new Address(Locale.FRANCE);
        address.setAddressLine(0, "10 Rue de Rivoli");
        address.setLocality("Paris");
        address.setAdminArea("Ile-de-France");
        address.setCountryName("France");
        // All three detail parts are present, so the detail is the three joined by ", ".
        runLookup(fixAndLookup(), Collections.singletonList(address));
        activity.findViewById(R.id.btMapShow).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        TextView place = Robolectric.buildActivity(MapsActivity.class, map).setup().get().findViewById(R.id.place);
        // The text follows MapsActivity: latitude and longitude from the Location, then the
        // address line and the joined detail that the map intent carries.
        assertEquals("48.85, 2.35\n10 Rue de Rivoli\nParis, Ile-de-France, France", place.getText().toString());
    }

    @Test
    public void lookupWithoutAnAddressSendsCodeZeroAndIsAskedAgain() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // An empty list gives result code 0, and the test expects MainActivity to answer that by
        // starting the lookup again.
        runLookup(fixAndLookup(), Collections.<Address>emptyList());
        assertEquals(GetAddressIntentService.class.getName(), nextStartedService());
    }

    @Test
    public void mapBeforeAnyFixSaysNoLocationIsKnown() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btMapShow).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        // No permission is granted in this test, so no location reaches MainActivity and
        // MapsActivity takes its branch for a null Location.
        TextView place = Robolectric.buildActivity(MapsActivity.class, map).setup().get().findViewById(R.id.place);
        assertEquals("No location is known yet.", place.getText().toString());
    }
}
