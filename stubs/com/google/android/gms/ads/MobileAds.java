// Stand-in for Google's ads SDK entry point: initializing it reaches no ad server.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}
