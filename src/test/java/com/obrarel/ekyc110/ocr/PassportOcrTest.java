package com.obrarel.ekyc110.ocr;

import static com.obrarel.ekyc110_service.EkycServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ScreenTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class PassportOcrTest extends ScreenTestBase {

    /** A passport data page, portrait, the word PASSPORT and (or not) a face inside the crop. */
    public static Bitmap passportPage(boolean withFace) {
        Bitmap page = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.rgb(240, 238, 230));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextSize(40);
        canvas.drawText("PASSPORT", 250, 380, paint);
        if (withFace) {
            paint.setColor(Color.rgb(220, 170, 140));
            canvas.drawOval(70, 340, 210, 540, paint);
            paint.setColor(Color.rgb(30, 20, 20));
            canvas.drawCircle(110, 410, 8, paint);
            canvas.drawCircle(170, 410, 8, paint);
            canvas.drawRect(115, 480, 165, 490, paint);
        }
        return page;
    }

    private static JsonObject capture(Bitmap page) throws Exception {
        CameraDevice.load(page);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PassportOcr.class)
                .putExtra("EXPORT_FACE", false).putExtra("ID_TYPE", "passport");
        PassportOcr screen = Robolectric.buildActivity(PassportOcr.class, intent).setup().get();
        waitFor(() -> cameraReady(screen));
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);
        return JsonParser.parseString(ObraRelApp.getResult()).getAsJsonObject();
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
        assertEquals("Passport detection error", result.get("message").getAsString());
    }
}
