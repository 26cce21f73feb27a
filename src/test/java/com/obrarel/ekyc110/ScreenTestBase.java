package com.obrarel.ekyc110;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.example.CallingApp;

import org.junit.After;
import org.junit.Before;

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
}
