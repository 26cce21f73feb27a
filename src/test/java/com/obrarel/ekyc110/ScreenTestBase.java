package com.obrarel.ekyc110;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.example.CallingApp;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.EkycServer;

/** The device a user holds: permissions granted, the camera stand-in, a live service session. */
public abstract class ScreenTestBase {

    protected EkycServer server;

    @Before
    public void startDevice() throws Exception {
        server = CallingApp.startSdk();
    }

    @After
    public void stopService() {
        server.stop();
    }

    /** The JSON the last screen left in ObraRelApp. */
    protected static JsonObject result() {
        return JsonParser.parseString(ObraRelApp.getResult()).getAsJsonObject();
    }

    /** Ends the service session: 31 minutes after it began. */
    protected static void expireSession() {
        ReflectionHelpers.setField(KycState.ekycService, "sessionTime", System.currentTimeMillis() - 31 * 60 * 1000L);
    }

    /** Fails when a screen touched a view off the main thread, which Android refuses. */
    protected static void assertViewsTouchedOnTheMainThreadOnly() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            String text = item.msg + " " + item.throwable;
            assertFalse(item.tag + text, text.contains("Only the original thread"));
        }
    }
}
