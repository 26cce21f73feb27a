/*
 * Starts Ekyc with an ID type but no COUNTRY_CODE and checks that it finishes at once, leaving an
 * error JSON with the message "Missing Parameter"; no service is started for this.
 */
package com.obrarel.ekyc110.ekyc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ObraRelApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EkycTest {

    @Test
    public void missingCountryCodeReportsMissingParameter() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ekyc.class)
                .putExtra("ID_TYPE", "ID");
        ActivityController<Ekyc> controller = Robolectric.buildActivity(Ekyc.class, intent).setup();

        Ekyc activity = controller.get();
        assertTrue(activity.isFinishing());
        // A missing parameter is returned as RESULT_OK, with the error carried in the result JSON
        // and not in the result code.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        JsonObject result = JsonParser.parseString(ObraRelApp.getResult()).getAsJsonObject();
        assertEquals("error", result.get("status").getAsString());
        assertEquals("Missing Parameter", result.get("message").getAsString());
    }
}
