/*
 * Reverse-geocodes the Location in each request on the IntentService worker thread and answers
 * through the caller's ResultReceiver. The Geocoder is built once in onCreate and reused by
 * onHandleIntent. A reply with code 1 carries the first address's first line and a comma-joined
 * locality, admin area and country. A reply with code 0 carries an empty Bundle when no address
 * comes back or the lookup throws IOException.
 */
package com.elnorix.dara.flashlight;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Turns "add_location" into an address with the Geocoder and sends it to "add_receiver" as
 * "address_result" and "address_detail". The result code is 0 when no address was found.
 */
public class GetAddressIntentService extends IntentService {
    /**
     * Left package-visible so LocationTest can reach its Robolectric shadow and preset what
     * getFromLocation returns.
     */
    Geocoder geocoder;

    public GetAddressIntentService() {
        super("GetAddressIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        geocoder = new Geocoder(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("add_receiver");
        Location location = intent.getParcelableExtra("add_location");
        Bundle result = new Bundle();
        // Stays 0 unless an address is read, so an empty list, a null list and an IOException all
        // send 0.
        int resultCode = 0;
        try {
            List<Address> addresses =
                    geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder detail = new StringBuilder();
                for (String part : new String[]{address.getLocality(), address.getAdminArea(),
                        address.getCountryName()}) {
                    if (part != null) {
                        // The separator goes only before the second and later present parts, so
                        // null parts leave no stray commas: with locality null, admin area "A" and
                        // country "C" the detail is "A, C".
                        detail.append(detail.length() > 0 ? ", " : "").append(part);
                    }
                }
                result.putString("address_result", address.getAddressLine(0));
                result.putString("address_detail", detail.toString());
                resultCode = 1;
            }
        } catch (IOException e) {
            Log.e("GetAddressIntentService", "Error: " + e.getMessage());
        }
        // Sent after the try, so the caller gets a reply after an IOException too.
        receiver.send(resultCode, result);
    }
}
