/*
 * Runs each face screen on its own against the live session: plain liveness, liveness with
 * matching (with a button, automatic, and HMS), the display screens that confirm a clip or a
 * selfie, and FaceMatch. The screens leave their JSON in ObraRelApp for result() to read. One test
 * expires the session after each screen has started and checks that session expiry is the only
 * answer.
 */
package com.obrarel.ekyc110.faceliveness;

import static com.obrarel.example.CallingApp.card;
import static com.obrarel.example.CallingApp.selfie;
import static com.obrarel.example.CallingApp.startScreen;
import static com.obrarel.example.CallingApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ScreenTestBase;
import com.obrarel.ekyc110.facetrack.FaceMatch;
import com.obrarel.ekyc110.facetrack.FaceMatchDisplay;
import com.obrarel.ekyc110.helper.KycState;
import com.otaliastudios.cameraview.VideoResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

import standin.CameraDevice;

@RunWith(RobolectricTestRunner.class)
public class FaceScreensTest extends ScreenTestBase {

    /**
     * Loads the 262 by 300 face that the non-HMS screens expect, then returns once the camera has
     * a picture size or the screen has already finished.
     */
    private static <T extends Activity> T start(Class<T> type) throws Exception {
        CameraDevice.load(selfie(262, 300));
        return startScreen(type, new Intent(RuntimeEnvironment.getApplication(), type)).get();
    }

    @Test
    public void faceLivenessUploadsTheHeldFacesClip() throws Exception {
        FaceLiveness screen = start(FaceLiveness.class);
        // FaceLiveness needs no press: it records and uploads by itself, then finishes.
        waitFor(screen::isFinishing);
        JsonObject result = result();
        assertTrue(result.toString(), result.getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        // The result points to the recorded clip, which must be a file with content.
        assertTrue(new File(result.get("videoPath").getAsString()).length() > 0);
        assertViewsTouchedOnTheMainThreadOnly();
    }

    @Test
    public void faceLivenessMatchingRecordsAfterTheButtonAndUploads() throws Exception {
        FaceLivenessMatching screen = start(FaceLivenessMatching.class);
        // On this screen recording starts only after the capture button is pressed.
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);
        JsonObject result = result();
        assertTrue(result.toString(), result.getAsJsonObject("livenessResult").getAsJsonObject("data").get("livenessDetected").getAsBoolean());
        assertEquals("success", result.getAsJsonObject("matchingResult").get("status").getAsString());
    }

    @Test
    public void theCancelIconReportsACancel() throws Exception {
        FaceLivenessMatching screen = start(FaceLivenessMatching.class);
        // The cancel result is asserted straight after the click, with no wait, so it must be set
        // while the click is handled.
        screen.findViewById(R.id.ivScanCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.status_cancel), shadowOf(screen).getResultIntent().getStringExtra("STATUS"));
    }

    /** A recorded clip of the held face, as the camera hands it over. */
    private static VideoResult clip() throws Exception {
        // Writes the selfie's JPEG bytes into clip.mp4 in the app's external files folder.
        File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            selfie(262, 300).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // ReflectionHelpers calls the constructors whatever their access; the Stub's file is what
        // VideoResult.getFile later gives back.
        VideoResult.Stub stub = ReflectionHelpers.callConstructor(VideoResult.Stub.class);
        stub.file = clip;
        return ReflectionHelpers.callConstructor(VideoResult.class, ClassParameter.from(VideoResult.Stub.class, stub));
    }

    /**
     * Waits for the screen to end, then requires the message to be the session-expired string.
     */
    private static void assertExpiredIsTheOnlyAnswer(Activity screen) throws Exception {
        waitFor(screen::isFinishing);
        // an upload would be refused at once and answer "Invalid session" over it
        assertEquals(screen.getClass().getSimpleName(), screen.getString(R.string.app_session_expired), result().get("message").getAsString());
    }

    @Test
    public void aCaptureFinishedAfterTheSessionEndsIsReportedExpiredAndNotUploaded() throws Exception {
        // Each of the four screens is started in a fresh session and expired after it starts, so
        // its capture finishes after the session has ended.
        for (Class<? extends Activity> type : new Class[]{FaceLiveness.class, FaceLivenessMatching.class, FaceLivenessMatchingAuto.class, FaceLivenessMatchingHMS.class}) {
            ReflectionHelpers.setField(KycState.ekycService, "sessionTime", System.currentTimeMillis());
            // The HMS screen gets the smaller 230 by 200 face, which fits its inner guide.
            CameraDevice.load(type == FaceLivenessMatchingHMS.class ? selfie(230, 200) : selfie(262, 300));
            Activity screen = startScreen(type, new Intent(RuntimeEnvironment.getApplication(), type)).get();
            expireSession();
            // Only FaceLivenessMatching waits for a press; the other screens capture on their own.
            if (type == FaceLivenessMatching.class) screen.findViewById(R.id.btnCapture).performClick();
            assertExpiredIsTheOnlyAnswer(screen);
        }

        // The clip is handed over through a static setter, which must be called before the display
        // screen is built.
        FaceLivenessDisplay.setRecordedVideo(clip());
        Activity display = Robolectric.buildActivity(FaceLivenessDisplay.class).setup().get();
        display.findViewById(R.id.btnConfirm).performClick();
        assertExpiredIsTheOnlyAnswer(display);

        // FaceMatchDisplay confirms the selfie kept in the static KycState.capturedImage.
        KycState.capturedImage = selfie(262, 300);
        Activity matchDisplay = Robolectric.buildActivity(FaceMatchDisplay.class).setup().get();
        matchDisplay.findViewById(R.id.btnConfirm).performClick();
        assertExpiredIsTheOnlyAnswer(matchDisplay);
    }

    @Test
    public void faceLivenessDisplayConfirmUploadsAndRecaptureCancels() throws Exception {
        VideoResult video = clip();
        FaceLivenessDisplay.setRecordedVideo(video);
        FaceLivenessDisplay screen = Robolectric.buildActivity(FaceLivenessDisplay.class).setup().get();
        screen.findViewById(R.id.btnConfirm).performClick();
        waitFor(screen::isFinishing);
        assertEquals(video.getFile().getAbsolutePath(), result().get("videoPath").getAsString());

        FaceLivenessDisplay.setRecordedVideo(video);
        FaceLivenessDisplay again = Robolectric.buildActivity(FaceLivenessDisplay.class).setup().get();
        again.findViewById(R.id.btnRecapture).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void faceMatchSendsTheConfirmedSelfie() throws Exception {
        // Sends a card front through the OCR call first, as the flow does before a selfie is
        // matched.
        KycState.ekycService.idOcr(card(true), "FRONT", false, "mykad", "info").execute();
        FaceMatch screen = start(FaceMatch.class);
        screen.findViewById(R.id.btnCapture).performClick();
        // The capture leads FaceMatch to start its display screen for a result, which this waits
        // for.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent next = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity display = Robolectric.buildActivity(FaceMatchDisplay.class, next).setup().get();
        display.findViewById(R.id.btnConfirm).performClick();
        waitFor(display::isFinishing);
        // Passing the display's result back must finish FaceMatch with the match in its result.
        shadowOf(screen).receiveResult(next, shadowOf(display).getResultCode(), shadowOf(display).getResultIntent());
        assertTrue(screen.isFinishing());
        JsonObject result = result();
        assertTrue(result.toString(), result.getAsJsonObject("data").get("faceIsMatch").getAsBoolean());
    }
}
