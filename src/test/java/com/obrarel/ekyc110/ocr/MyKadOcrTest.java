/*
 * Exercises the MyKadOcr screen under Robolectric, with frames loaded into CameraDevice. The cases
 * are a manual two-sided capture, an auto capture fed cards that carry a printed number, a single
 * shot run in the background, a launch with no ID_TYPE, and BitmapStore given a directory it
 * cannot write to. The capture tests click btnCapture or poll the screen's isFront,
 * stableFrameLatch and isFinishing, then match ObraRelApp's result.
 */
package com.obrarel.ekyc110.ocr;

import static com.obrarel.example.CallingApp.card;
import static com.obrarel.example.CallingApp.startScreen;
import static com.obrarel.example.CallingApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ScreenTestBase;
import com.obrarel.ekyc110.helper.BitmapStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class MyKadOcrTest extends ScreenTestBase {

    /**
     * Regex for the whole result string: idFront and idBack keys without quotes, each holding a
     * success reply. The .* runs skip the fields in between, so only status and side are pinned.
     */
    private static final String TWO_SIDES = "\\{idFront: \\{\"status\":\"success\".*\"side\":\"FRONT\".*\\}, "
            + "idBack: \\{\"status\":\"success\".*\"side\":\"BACK\".*\\}\\}";

    /** A light card the size of the screen with one line of text across its middle. */
    static Bitmap cardWithLine(String line) {
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(235, 235, 225));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        // The size follows the line length: "901231-14-5678" has 14 characters and gets 22, while
        // "901231-14-5678-02-01" has 20 and gets the smaller 15.
        paint.setTextSize(line.length() > 14 ? 15 : 22);
        // The text starts at a 20-pixel left margin, with its baseline at y 240, about halfway
        // down the 470-pixel height.
        canvas.drawText(line, 20, 240, paint);
        return bitmap;
    }

    private static MyKadOcr start(Intent intent) throws Exception {
        return startScreen(MyKadOcr.class, intent).get();
    }

    @Test
    public void twoSidedCaptureUploadsFrontAndBack() throws Exception {
        CameraDevice.load(card(true), card(false));
        MyKadOcr screen = start(new Intent(RuntimeEnvironment.getApplication(), MyKadOcr.class)
                .putExtra("EXPORT_FACE", false).putExtra("ID_TYPE", "mykad"));

        screen.findViewById(R.id.btnCapture).performClick();
        // The second click has to wait until isFront is false; clicking sooner would land while
        // the screen still reports the front.
        waitFor(() -> !screen.isFront);
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);

        // The keys come unquoted, each value is the service's reply for that side.
        String result = ObraRelApp.getResult();
        assertTrue(result, result.matches(TWO_SIDES));
    }

    @Test
    public void autoCaptureTakesEachSideOnceTheNumberIsHeldInTheGuide() throws Exception {
        CameraDevice.load(cardWithLine("901231-14-5678"), cardWithLine("901231-14-5678-02-01"));
        MyKadOcr screen = start(new Intent(RuntimeEnvironment.getApplication(), MyKadOcr.class)
                .putExtra("AUTO_CAPTURE", true).putExtra("ID_TYPE", "mykad"));

        waitFor(() -> !screen.isFront);
        // The back needs mykad_auto_capturing_duration matching frames in a row.
        waitFor(() -> screen.stableFrameLatch.getCount() < screen.captureDuration);
        waitFor(screen::isFinishing);
        String result = ObraRelApp.getResult();
        assertTrue(result, result.matches(TWO_SIDES));
    }

    @Test
    public void singleShotInTheBackgroundAnswersAtOnceAndKeepsTheUploadResult() throws Exception {
        CameraDevice.load(card(true));
        MyKadOcr screen = start(new Intent(RuntimeEnvironment.getApplication(), MyKadOcr.class)
                .putExtra("SINGLE_SHOT", true).putExtra("RUN_IN_BACKGROUND", true).putExtra("ID_TYPE", "mykad"));
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);
        // With RUN_IN_BACKGROUND the result is the fixed RUNNING_IN_BACKGROUND as soon as the
        // screen finishes. The upload's reply comes later as the temp result, which the next line
        // polls for.
        assertEquals("RUNNING_IN_BACKGROUND", ObraRelApp.getResult());
        waitFor(() -> ObraRelApp.getTempResult() != null);
        assertTrue(ObraRelApp.getTempResult(), ObraRelApp.getTempResult().contains("\"side\":\"FRONT\""));
    }

    @Test
    public void aLaunchWithoutIdTypeIsReportedAsAMissingParameter() throws Exception {
        MyKadOcr screen = start(new Intent(RuntimeEnvironment.getApplication(), MyKadOcr.class));
        // The launch carries no extras at all, and the screen is already finishing right after
        // start.
        assertTrue(screen.isFinishing());
        assertEquals("Missing Parameter", result().get("message").getAsString());
    }

    @Test
    public void anImageThatCannotBeSavedGivesNoBitmap() {
        // The directory does not exist, so the save fails and null is expected, not an exception.
        assertNull(new BitmapStore().saveAndDecodeScaled(new File("/nonexistent/dir"), card(true)));
    }
}
