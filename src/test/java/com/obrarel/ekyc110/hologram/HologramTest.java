/*
 * Runs the Hologram screen under Robolectric with the synthetic hologram patch loaded into
 * CameraDevice. One click on btnCapture, then a check that the result holds a non-empty video file
 * and three confidence scores above 5. The default locale is switched to German for the run and
 * restored after each test.
 */
package com.obrarel.ekyc110.hologram;

import static com.obrarel.example.CallingApp.startScreen;
import static com.obrarel.example.CallingApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ScreenTestBase;
import com.obrarel.ekyc110.tflite.TfLiteClassifierTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class HologramTest extends ScreenTestBase {

    /**
     * JUnit builds a new instance for each test, so this field holds the default before the test
     * changes it, and restoreLocale can put that default back.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void recordingScoresTheThreeLabels() throws Exception {
        // a device whose numbers take a decimal comma
        Locale.setDefault(Locale.GERMANY);
        CameraDevice.load(TfLiteClassifierTest.hologram());
        Hologram screen = startScreen(Hologram.class, new Intent(RuntimeEnvironment.getApplication(), Hologram.class)).get();
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);

        JsonObject data = result().getAsJsonObject("data");
        assertTrue(new File(data.get("videoPath").getAsString()).length() > 0);
        for (String score : new String[]{"hibiscusConfidence", "mapConfidence", "lineConfidence"}) {
            // The whole data object is the failure message, so a low score shows every value next
            // to it.
            assertTrue(data.toString(), data.get(score).getAsFloat() > 5);
        }
    }
}
