/*
 * Shows the captured selfie from KycState.capturedImage and lets the user either retake it or send
 * it for face comparison. Recapture clears the shared image and returns RESULT_CANCELED, which
 * FaceMatch treats as "stay on the camera". Confirm calls submitFaceCompare. It shows a progress
 * dialog and starts a faceCompare request on the shared ekycService, passing the image and device
 * info. The callback closes the dialog, then passes the result string to reportSuccess or the
 * exception message to reportError.
 */
package com.obrarel.ekyc110.facetrack;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;

import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.EkycBaseActivity;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;

public class FaceMatchDisplay extends EkycBaseActivity {

    ImageView previewImage;
    Button recaptureButton, confirmButton;

    public void discardCapture ()
    {
        // Clearing the shared field keeps the rejected selfie from being left for a later screen
        // to use.
        KycState.capturedImage = null;
        setResult(RESULT_CANCELED);
        finish();
    }

    public void setupViews ()
    {
        // Setup toolbar (title bar)
        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.confirmation_box);
        previewImage = findViewById(R.id.ivCapturedImage);
        // Relies on FaceMatch having stored the image before it started this activity.
        previewImage.setImageBitmap(KycState.capturedImage);
        recaptureButton = findViewById(R.id.btnRecapture);
        recaptureButton.setOnClickListener((v) -> discardCapture());
        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener((v) ->
        {
            Log.e(tag, "CALLING WISE AI KYC CHECKING");
            submitFaceCompare();
        });
    }

    public void submitFaceCompare()
    {
        if (!KycState.ekycService.isSessionAlive()) {
            reportError(getResources().getString(R.string.app_session_expired));
            return;
        }
        showProgress("", "Face comparing...");
        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) {
                dismissProgress();
                // The result is cast to String, so faceCompare's callback must deliver text here.
                reportSuccess((String) result);
            }

            @Override
            public void onError(Exception e) {
                dismissProgress();
                reportError(e.getMessage());
            }
        };
        // Exceptions thrown while building or starting the request, rather than delivered to
        // onError, are reported here.
        try {
            KycState.ekycService.faceCompare(KycState.capturedImage, buildDeviceInfo())
                    .setCallback(callback)
                    .execute();
        }
        catch (Exception e)
        {
            reportError(e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before setupViews, because each findViewById searches it.
        setContentView(R.layout.ws_face_match_display_layout);
        contentView = findViewById(R.id.captured_image_layout_content);
        setupViews();
    }

}
