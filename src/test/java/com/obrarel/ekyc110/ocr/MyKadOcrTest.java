package com.obrarel.ekyc110.ocr;

import static com.obrarel.ekyc110_service.EkycServiceTest.card;
import static com.obrarel.ekyc110_service.EkycServiceTest.startSession;
import static com.obrarel.ekyc110_service.EkycServiceTest.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CameraDevice;
import standin.EkycServer;

@RunWith(RobolectricTestRunner.class)
public class MyKadOcrTest {

    private EkycServer server;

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

    @Test
    public void twoSidedCaptureUploadsFrontAndBack() throws Exception {
        Bitmap back = card().copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(back).drawColor(Color.rgb(200, 200, 210));
        new Canvas(back).drawText("BACK", 300, 200, new android.graphics.Paint());
        CameraDevice.load(card(), back);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyKadOcr.class)
                .putExtra("EXPORT_FACE", false).putExtra("ID_TYPE", "mykad");
        MyKadOcr screen = Robolectric.buildActivity(MyKadOcr.class, intent).setup().get();
        com.otaliastudios.cameraview.CameraView camera = screen.findViewById(R.id.camera);
        waitFor(() -> camera.getPictureSize() != null);

        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(() -> !screen.isFront);
        screen.findViewById(R.id.btnCapture).performClick();
        waitFor(screen::isFinishing);

        // The keys come unquoted, each value is the service's reply for that side.
        String result = ObraRelApp.getResult();
        assertTrue(result, result.matches("\\{idFront: \\{\"status\":\"success\".*\"side\":\"FRONT\".*\\}, "
                + "idBack: \\{\"status\":\"success\".*\"side\":\"BACK\".*\\}\\}"));
    }
}
