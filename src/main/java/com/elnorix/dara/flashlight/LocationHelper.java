package com.elnorix.dara.flashlight;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Gets fixes from the LocationManager. Callers hold the location permission.
 */
public class LocationHelper {
    public interface LocationCallback {
        void onLocationFound(Location loc);
    }

    /**
     * Reports the last known location at once if there is one, then each new fix, at most one
     * every minTime milliseconds.
     */
    public void requestLocation(Context context, final LocationCallback callback, int minTime) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is used, both for the last fix and for updates.
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            // Called synchronously, before any update is registered.
            callback.onLocationFound(last);
        }
        // minDistance 0, so only minTime throttles updates. Each call registers a new listener
        // that is not kept anywhere.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 0, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationFound(location);
            }

            // Below API 30 these have no default, so they are written out.
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }
}
