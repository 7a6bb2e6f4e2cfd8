/*
 * Shows the settings screen from R.xml.preferences and adds one listener on clock_color. The
 * listener parses the chosen list value with Color.parseColor and writes the result as an int
 * under the same key in the preference's SharedPreferences.
 */
package com.elnorix.dara.flashlight;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

public class MyPreferenceActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        // MainActivity reads clock_color with getInt, so the chosen colour is stored as an int
        // instead of the list's string.
        findPreference("clock_color").setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        preference.getSharedPreferences().edit()
                                .putInt("clock_color", Color.parseColor((String) newValue)).apply();
                        return true;
                    }
                });
    }
}
