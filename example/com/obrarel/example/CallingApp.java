/*
 * The calling app of the eKYC SDK, run under Robolectric (which plays the phone and the system):
 *   mvn -B test -Dtest=CallingApp [-Dcountry=MYS] [-DidType=ID|PASSPORT|…] [-DexportFace=true]
 *       [-DmykadAuto=true] [-Dhms=true]
 * It starts the stand-in eKYC service on 127.0.0.1, initialises the SDK, opens a session, grants
 * what a user grants, and runs ekyc.Ekyc for each ID type (by default MYS ID, then PASSPORT),
 * showing the stand-in camera the pictures a user would hold up and pressing the buttons a user
 * presses. It prints each result JSON.
 */
package com.obrarel.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;

import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ekyc.Ekyc;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;
import com.obrarel.ekyc110.helper.KycState;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.CameraDevice;
import standin.EkycServer;

@RunWith(RobolectricTestRunner.class)
public class CallingApp {

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("hms")) System.setProperty("standin.hms", "true");
        EkycServer server = startSdk();
        try {
            String[] idTypes = System.getProperty("idType") != null
                    ? new String[]{System.getProperty("idType")} : new String[]{"ID", "PASSPORT"};
            for (String idType : idTypes) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ekyc.class)
                        .putExtra("COUNTRY_CODE", System.getProperty("country", "MYS"))
                        .putExtra("ID_TYPE", idType)
                        .putExtra("EXPORT_FACE", Boolean.getBoolean("exportFace"))
                        .putExtra("MYKAD_AUTO", Boolean.getBoolean("mykadAuto"));
                runEkyc(intent);
                System.out.println(idType + " result: " + ObraRelApp.getResult());
            }
        } finally {
            server.stop();
        }
    }

    /** The app's start: the service, the SDK, a session, the user's grants and the camera. */
    public static EkycServer startSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        CameraDevice.install(app);
        EkycServer server = EkycServer.start("example-key");
        new ObraRelApp().init(app, "example-key", server.url());
        ObraRelApp.startNewSession();
        waitFor(() -> KycState.ekycService.getSessionId() != null);
        return server;
    }

    /**
     * Runs Ekyc and, as the system would, each screen it starts for a result, handing the result
     * back; the user holds up the card, the passport page or the face and presses capture.
     * Gives the screens in the order they ran, Ekyc last.
     */
    public static List<Activity> runEkyc(Intent intent) throws Exception {
        Ekyc ekyc = Robolectric.buildActivity(Ekyc.class, intent).setup().get();
        List<Activity> screens = new ArrayList<>();
        Activity screen;
        while ((screen = runNext(ekyc)) != null) screens.add(screen);
        screens.add(ekyc);
        return screens;
    }

    /** Runs the screen Ekyc last started for a result, if any, hands its result back and gives it. */
    public static Activity runNext(Ekyc ekyc) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(ekyc).getNextStartedActivityForResult();
        if (next == null) return null;
        Activity screen = runScreen(next.intent);
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(ekyc).receiveResult(next.intent, shadow.getResultCode(), shadow.getResultIntent());
        return screen;
    }

    @SuppressWarnings("unchecked")
    public static Activity runScreen(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        boolean card = type == MyKadOcr.class, passport = type == PassportOcr.class;
        if (card) CameraDevice.load(card(true), card(false));
        else if (passport) CameraDevice.load(passportPage(true));
        else if (type == FaceLivenessMatchingHMS.class) CameraDevice.load(selfie(230, 200));
        else CameraDevice.load(selfie(262, 300));
        ActivityController<? extends Activity> controller = startScreen(type, intent);
        Activity screen = controller.get();
        CameraView camera = screen.findViewById(R.id.camera);
        // A card has two sides to show, a passport page one; with auto-capture there is no button.
        int[] pictures = {0};
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(PictureResult result) {
                pictures[0]++;
            }
        });
        View capture = screen.findViewById(R.id.btnCapture);
        for (int press = 1; press <= (card ? 2 : passport ? 1 : 0); press++) {
            if (screen.isFinishing() || capture.getVisibility() != View.VISIBLE) break;
            capture.performClick();
            int taken = press;
            waitFor(() -> screen.isFinishing() || pictures[0] >= taken);
        }
        waitFor(screen::isFinishing);
        controller.pause().stop().destroy();
        return screen;
    }

    /** Starts a screen as the system would, and waits until its camera can take pictures or it ends. */
    public static <T extends Activity> ActivityController<T> startScreen(Class<T> type, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T screen = controller.get();
        CameraView camera = screen.findViewById(R.id.camera);
        waitFor(() -> screen.isFinishing() || camera.getPictureSize() != null);
        return controller;
    }

    /** Runs the main looper, Android's clock moving as it would, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** A MyKad-like card: a face on the left, the IC number across the middle (front). */
    public static Bitmap card(boolean front) {
        Bitmap bitmap = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(front ? Color.rgb(40, 90, 160) : Color.rgb(200, 200, 210));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (front) {
            paint.setColor(Color.rgb(220, 170, 140));
            canvas.drawRect(40, 80, 200, 300, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
        paint.setTextSize(32);
        canvas.drawText(front ? "901231-14-5678" : "901231-14-5678-02-01", 230, 200, paint);
        return bitmap;
    }

    /** A passport data page, portrait, with the word PASSPORT and, or not, a face. */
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

    /**
     * A frontal face, w by h, centred where the liveness guides expect it: skin oval, eyes shut,
     * a wide smile. The HMS screen wants the face inside its inner guide, the others around theirs.
     */
    public static Bitmap selfie(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 110, 130));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(220, 170, 140));
        int top = 212 - h / 2;
        canvas.drawOval(200 - w / 2f, top, 200 + w / 2f, 212 + h / 2f, paint);
        paint.setColor(Color.rgb(30, 20, 20));
        for (float eye : new float[]{200 - w * 0.19f, 200 + w * 0.19f}) {
            canvas.drawRect(eye - w * 0.07f, top + h * 0.32f, eye + w * 0.07f, top + h * 0.34f, paint);
        }
        canvas.drawRect(200 - w * 0.2f, top + h * 0.73f, 200 + w * 0.2f, top + h * 0.77f, paint);
        return bitmap;
    }
}
