/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  the fused location entry point.
 */
package com.huawei.hms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
