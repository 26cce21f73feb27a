/*
 * Tests EkycService against a local EkycServer started with "test-key" before each test and
 * stopped after it, with ObraRelApp initialised on that server's URL. Sessions start through
 * ObraRelApp and are awaited until KycState.ekycService has a session id. The outcome helper turns
 * a request's callback into a return value. Cases cover the back-ID rules, a parsed OCR reply, a
 * wrong key, an upload with no session, and completeSession's request ids.
 */
package com.obrarel.ekyc110_service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import standin.EkycServer;

import static com.obrarel.example.CallingApp.card;
import static com.obrarel.example.CallingApp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class EkycServiceTest {

    private EkycServer server;

    @Before
    public void startService() throws Exception {
        server = EkycServer.start("test-key");
        new ObraRelApp().init(RuntimeEnvironment.getApplication(), "test-key", server.url());
    }

    @After
    public void stopService() {
        server.stop();
    }

    static void startSession() throws InterruptedException {
        ObraRelApp.startNewSession();
        // The session id is polled because it need not be set when startNewSession returns.
        waitFor(() -> KycState.ekycService.getSessionId() != null);
    }

    private static Object upload(EkycService service, Bitmap image) throws Exception {
        return outcome(service.idOcr(image, "FRONT", false, "mykad", "info"));
    }

    /** Executes the request and gives what reached its callback: the reply or the exception. */
    private static Object outcome(com.obrarel.ekyc110_service.urlconnect.ConnectUtil request) throws Exception {
        // The callback's value is held in an AtomicReference so the polling thread sees it. The
        // wait ends on the first non-null value, whether a reply or an exception.
        AtomicReference<Object> outcome = new AtomicReference<>();
        request.setCallback(new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) { outcome.set(result); }

            @Override
            public void onError(Exception ex) { outcome.set(ex); }
        }).execute();
        waitFor(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void startNewSessionGivesALiveSessionWithBackRules() throws Exception {
        // The init in startService alone leaves no session alive; one exists only after
        // startSession.
        assertFalse(KycState.ekycService.isSessionAlive());
        startSession();
        assertTrue(KycState.ekycService.isSessionAlive());
        // The new session's rules say mykad needs a back side and passport does not.
        assertTrue(KycState.ekycService.isBackIDRequired.get("mykad").getAsBoolean());
        assertFalse(KycState.ekycService.isBackIDRequired.get("passport").getAsBoolean());
    }

    @Test
    public void ocrUploadReturnsTheParsedDocumentData() throws Exception {
        startSession();
        Object result = upload(KycState.ekycService, card(true));
        JsonObject reply = JsonParser.parseString((String) result).getAsJsonObject();
        assertEquals("success", reply.get("status").getAsString());
        assertTrue(reply.getAsJsonObject("data").get("isValid").getAsBoolean());
        assertNotNull(reply.getAsJsonObject("meta").get("reqId"));
    }

    @Test
    public void uploadWithAWrongKeyReachesOnError() throws Exception {
        startSession();
        // The server was started with test-key, so an upload under wrong-key is refused. It
        // reaches onError as a ConnectUtilException whose message starts with 401.
        KycState.ekycService.init("wrong-key", server.url());
        Object result = upload(KycState.ekycService, card(true));
        assertTrue(result instanceof ConnectUtilException);
        assertTrue(((Exception) result).getMessage().startsWith("401"));
    }

    @Test
    public void uploadBeforeAnySessionIsRefused() {
        try {
            // With no session, idOcr throws before any request is returned, so reaching fail()
            // means it did not throw.
            KycState.ekycService.idOcr(card(true), "FRONT", false, "mykad", "info");
            fail();
        } catch (ConnectUtilException expected) {
            assertEquals("Invalid session", expected.getMessage());
        }
    }

    @Test
    public void completeSessionAnswersTheSessionsRequestIds() throws Exception {
        startSession();
        String sessionId = KycState.ekycService.getSessionId();
        Object front = upload(KycState.ekycService, card(true));
        String frontReqId = JsonParser.parseString((String) front).getAsJsonObject().getAsJsonObject("meta").get("reqId").getAsString();
        Object outcome = outcome(KycState.ekycService.completeSession());
        JsonObject data = JsonParser.parseString(outcome.toString()).getAsJsonObject().getAsJsonObject("data");
        assertEquals(sessionId, data.get("sessionId").getAsString());
        // The session had one upload, so reqIds must be exactly a one-element array holding the
        // front reply's reqId, for example ["abc"] for reqId abc.
        assertEquals("[\"" + frontReqId + "\"]", data.getAsJsonArray("reqIds").toString());
    }
}
