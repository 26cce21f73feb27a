/*
 * Stand-in for Huawei Mobile Services (not served by any registry):  the result codes.
 */
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
