/*
 * Checks that the Ekyc screen's device info carries a known location and ends with
 * mobileServiceType=hms while the standin.hms system property is set. The test grants camera,
 * audio and fine-location permissions and plants a last known GPS fix in Robolectric's
 * LocationManager shadow. It then starts Ekyc for a MYS passport and polls buildDeviceInfo until
 * the location appears.
 */
package com.obrarel.ekyc110.root;

import static com.obrarel.example.CallingApp.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.obrarel.ekyc110.ekyc.Ekyc;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @After
    public void clearHms() {
        // System properties are JVM-wide, so this one is cleared after each test to keep it out of
        // later tests.
        System.clearProperty("standin.hms");
    }

    @Test
    public void deviceInfoCarriesTheHmsLocation() throws Exception {
        System.setProperty("standin.hms", "true");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // These two values must come back verbatim in the info string as "&location=3.1,101.6&".
        location.setLatitude(3.1);
        location.setLongitude(101.6);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        Intent intent = new Intent(app, Ekyc.class).putExtra("COUNTRY_CODE", "MYS").putExtra("ID_TYPE", "PASSPORT");
        Ekyc screen = Robolectric.buildActivity(Ekyc.class, intent).setup().get();
        // The string is polled rather than read once, because the location need not be in place
        // when setup returns.
        waitFor(() -> screen.buildDeviceInfo().contains("&location=3.1,101.6&"));

        String info = screen.buildDeviceInfo();
        assertTrue(info, info.contains("&location=3.1,101.6&"));
        assertTrue(info, info.endsWith("mobileServiceType=hms"));
    }
}
