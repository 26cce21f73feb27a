package com.obrarel.ekyc110;

import static com.obrarel.ekyc110_service.EkycServiceTest.startSession;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.otaliastudios.cameraview.CameraView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.CameraDevice;
import standin.EkycServer;

/** The device a user holds: permissions granted, the camera stand-in, a live service session. */
public abstract class ScreenTestBase {

    protected EkycServer server;

    @Before
    public void startDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraDevice.install(app);
        server = EkycServer.start("test-key");
        new ObraRelApp().init(app, "test-key", server.url());
        startSession();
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
