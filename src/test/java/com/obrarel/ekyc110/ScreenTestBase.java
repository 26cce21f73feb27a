package com.obrarel.ekyc110;

import android.app.Activity;

import com.obrarel.example.CallingApp;
import com.otaliastudios.cameraview.CameraView;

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

    /** True once the screen's camera is bound, so pictures and videos can be taken. */
    protected static boolean cameraReady(Activity screen) {
        CameraView camera = screen.findViewById(R.id.camera);
        return camera.getPictureSize() != null;
    }
}
