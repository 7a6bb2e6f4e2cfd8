/*
 * Reads a Location and two address strings from its launching Intent and writes them into one
 * TextView as three lines: "latitude, longitude", the address, then the detail. Without a Location
 * extra it shows the no_location string instead, and the address extras are not read.
 */
package com.elnorix.dara.flashlight;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the place from "location", "address" and "address_detail" as text. No maps SDK is used.
 */
public class MapsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        TextView place = findViewById(R.id.place);
        Location location = getIntent().getParcelableExtra("location");
        if (location == null) {
            place.setText(R.string.no_location);
        } else {
            place.setText(location.getLatitude() + ", " + location.getLongitude() + "\n"
                    + getIntent().getStringExtra("address") + "\n"
                    + getIntent().getStringExtra("address_detail"));
        }
    }
}
