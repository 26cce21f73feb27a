/*
 * Stand-in for Huawei Mobile Services (not served by any registry): whether the device has
 * Huawei services. The stand-in device has them only when the system property "standin.hms" is
 * "true"; otherwise it answers SERVICE_MISSING (1).
 */
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiAvailability {
    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        return Boolean.getBoolean("standin.hms") ? ConnectionResult.SUCCESS : 1;
    }
}
