/*
 * Checks one PassportOcr capture on a synthetic passport page. The capture helper loads the page
 * into CameraDevice, starts the screen with EXPORT_FACE off and ID_TYPE passport, clicks
 * btnCapture, waits for the screen to finish and returns the parsed result. A page with a face
 * must upload with valid check digits. A page without one must give the detection error.
 */
package com.obrarel.ekyc110.ocr;

import static com.obrarel.example.CallingApp.passportPage;
import static com.obrarel.example.CallingApp.startScreen;
import static com.obrarel.example.CallingApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class PassportOcrTest extends ScreenTestBase {

    private static JsonObject capture(android.graphics.Bitmap page) throws Exception {
        CameraDevice.load(page);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassportOcr.class)
                .putExtra("EXPORT_FACE", false).putExtra("ID_TYPE", "passport");
        PassportOcr screen = startScreen(PassportOcr.class, intent).get();
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);
        // The helper returns the result as it stands once the screen is finishing, whether it
        // holds a success or a refusal.
        return result();
    }

    @Test
    public void pageWithTheWordAndAFaceIsUploaded() throws Exception {
        JsonObject result = capture(passportPage(true));
        assertEquals(result.toString(), "success", result.get("status").getAsString());
        assertTrue(result.getAsJsonObject("data").get("validCheckDigits").getAsBoolean());
    }

    @Test
    public void pageWithoutAFaceIsRefused() throws Exception {
        JsonObject result = capture(passportPage(false));
        // For the refusal only the message is checked, not the status.
        assertEquals("Passport detection error", result.get("message").getAsString());
    }
}
