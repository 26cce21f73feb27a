/*
 * Drives Ekyc end to end with CallingApp's helpers against the service session that ScreenTestBase
 * opens. Each flow test checks which screens ran and in what order, then reads the merged JSON
 * from ObraRelApp. Other tests cover a cancelled screen, an expired session, a foreign card, and
 * an Ekyc rebuilt from saved state while its liveness screen is still open.
 */
package com.obrarel.ekyc110.ekyc;

import static com.obrarel.example.CallingApp.card;
import static com.obrarel.example.CallingApp.runEkyc;
import static com.obrarel.example.CallingApp.runNext;
import static com.obrarel.example.CallingApp.runScreen;
import static com.obrarel.example.CallingApp.startScreen;
import static com.obrarel.example.CallingApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ScreenTestBase;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.CameraDevice;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EkycFlowTest extends ScreenTestBase {

    /**
     * standin.hms is a JVM-wide property, so it is cleared after each test to keep later tests on
     * the non-HMS screens.
     */
    @After
    public void clearHms() {
        System.clearProperty("standin.hms");
    }

    private static Intent ekycIntent(String country, String idType) {
        return new Intent(RuntimeEnvironment.getApplication(), Ekyc.class)
                .putExtra("COUNTRY_CODE", country).putExtra("ID_TYPE", idType);
    }

    private static List<Activity> ekyc(String country, String idType) throws Exception {
        return runEkyc(ekycIntent(country, idType));
    }

    /**
     * runEkyc puts Ekyc after the screens it started, which is why the size is one more; only the
     * screens before it are compared by class.
     */
    private static void assertScreens(List<Activity> screens, Class<?>... expected) {
        assertEquals(expected.length + 1, screens.size());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], screens.get(i).getClass());
    }

    @Test
    public void myKadFlowMergesOcrLivenessAndMatching() throws Exception {
        // A MYS ID runs card OCR and then automatic liveness with matching.
        assertScreens(ekyc("MYS", "ID"), MyKadOcr.class, FaceLivenessMatchingAuto.class);
        JsonObject result = result();
        assertTrue(result.toString(), result.get("ekycSuccess").getAsBoolean());
        assertTrue(result.get("idBackIsValid").getAsBoolean());
        assertTrue(result.get("faceIsMatch").getAsBoolean());
        assertViewsTouchedOnTheMainThreadOnly();
        // the identity data stays out of the system log
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.startsWith("RESULT: "));
        // nothing late overwrites the result, which reads "" once handed out
        long until = System.currentTimeMillis() + 8000;
        // Keeps the main looper running for about eight seconds of wall time, so that any delayed
        // callback gets the chance to write a result.
        waitFor(() -> System.currentTimeMillis() >= until);
        assertEquals("", ObraRelApp.getResult());
    }

    @Test
    public void myKadFlowOnAHuaweiDeviceUsesTheHmsLiveness() throws Exception {
        System.setProperty("standin.hms", "true");
        // With the property set, liveness runs in FaceLivenessMatchingHMS instead of
        // FaceLivenessMatchingAuto.
        assertScreens(ekyc("MYS", "ID"), MyKadOcr.class, FaceLivenessMatchingHMS.class);
        JsonObject result = result();
        assertTrue(result.toString(), result.get("ekycSuccess").getAsBoolean());
        assertViewsTouchedOnTheMainThreadOnly();
    }

    @Test
    public void passportFlowChecksTheCheckDigits() throws Exception {
        assertScreens(ekyc("MYS", "PASSPORT"), PassportOcr.class, FaceLivenessMatchingAuto.class);
        JsonObject result = result();
        assertTrue(result.toString(), result.get("passportIsValid").getAsBoolean());
        assertTrue(result.get("ekycSuccess").getAsBoolean());
    }

    @Test
    public void anotherCountrysCardSendsBothSidesInOneRequest() throws Exception {
        // No screen list is asserted here; only the first screen's intent and the result are
        // checked.
        List<Activity> screens = ekyc("IDN", "KTP");
        // The first screen receives the ID type as "idn_ktp", not the "KTP" that was passed to
        // Ekyc.
        assertEquals("idn_ktp", screens.get(0).getIntent().getStringExtra("ID_TYPE"));
        JsonObject result = result();
        assertTrue(result.toString(), result.get("ekycSuccess").getAsBoolean());
        // The back side's answer comes out under idBack with side BACK, as part of the single
        // request.
        assertEquals("BACK", result.getAsJsonObject("idBack").getAsJsonObject("data").get("side").getAsString());
    }

    @Test
    public void anExpiredSessionIsReported() throws Exception {
        // The session expires before the OCR screen starts, and SINGLE_SHOT means one press sends
        // the one loaded front image.
        expireSession();
        CameraDevice.load(card(true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyKadOcr.class)
                .putExtra("SINGLE_SHOT", true).putExtra("ID_TYPE", "mykad");
        Activity screen = startScreen(MyKadOcr.class, intent).get();
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);
        // The session-expired string from resources is the message, and not a reply from the
        // service.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_session_expired),
                result().get("message").getAsString());
    }

    @Test
    public void aScreenThatEndsWithoutOkCancelsTheFlow() throws Exception {
        // For both ID types, cancelling the first screen that Ekyc starts must cancel Ekyc too.
        for (String idType : new String[]{"ID", "PASSPORT"}) {
            Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, ekycIntent("MYS", idType)).setup().get();
            // The cancel comes with null data, as when a screen is backed out of.
            shadowOf(ekyc).receiveResult(shadowOf(ekyc).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            assertEquals(idType, Activity.RESULT_CANCELED, shadowOf(ekyc).getResultCode());
        }
        // liveness ended with no reply
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, ekycIntent("MYS", "ID")).setup().get();
        // The OCR screen runs to success, so the cancel below hits the liveness step.
        runNext(ekyc);
        shadowOf(ekyc).receiveResult(shadowOf(ekyc).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(ekyc.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ekyc).getResultCode());
    }

    @Test
    public void aRecreatedFlowKeepsTheOcrResultAndWaitsForTheOpenScreen() throws Exception {
        // The controller is kept so that its saved state can seed the rebuilt activity.
        ActivityController<Ekyc> controller = Robolectric.buildActivity(Ekyc.class, ekycIntent("MYS", "ID")).setup();
        runNext(controller.get());
        ShadowActivity.IntentForResult liveness = shadowOf(controller.get()).getNextStartedActivityForResult();
        // the system rebuilds the activity from its saved state
        Bundle state = new Bundle();
        // Saved after the OCR result came in and the liveness screen was started.
        controller.saveInstanceState(state);
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, ekycIntent("MYS", "ID")).setup(state).get();
        // The rebuilt Ekyc must not start a second screen while the liveness screen it started is
        // still open.
        assertNull(shadowOf(ekyc).getNextStartedActivityForResult());
        Activity screen = runScreen(liveness.intent);
        // The liveness result goes to the rebuilt instance, which must still hold the OCR result
        // from its saved state in order to reach ekycSuccess.
        shadowOf(ekyc).receiveResult(liveness.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        JsonObject result = result();
        assertTrue(result.toString(), result.get("ekycSuccess").getAsBoolean());
    }
}
