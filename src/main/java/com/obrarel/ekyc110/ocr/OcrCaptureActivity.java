/*
 * Base for screens that photograph an identity document. It reads from the launching intent
 * whether capture is manual and wires the capture button, overlay and caption. It passes the
 * outcome of any screen it starts back to its own caller.
 */
package com.obrarel.ekyc110.ocr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.root.CameraCaptureActivity;

public abstract class OcrCaptureActivity extends CameraCaptureActivity {

    Button captureButton;
    TextView captionText;
    boolean manualCapture;

    /**
     * Call after the layout is set and after onCreate, because it reads manualCapture. In
     * automatic mode the button is still wired but hidden.
     */
    void bindViews() {
        captureButton = findViewById(R.id.btnCapture);
        captureButton.setOnClickListener(v -> capture());
        if (!manualCapture) {
            captureButton.setVisibility(View.GONE);
        }
        frameImage = findViewById(R.id.ivIdScanOverlay);
        captionText = findViewById(R.id.tvCaption);
        captionText.setText(R.string.instruction_mykad_front);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base handler runs first and turns a cancel status into reportCancel. After that, a
        // child success ends this screen with RESULT_OK too, and an ERROR status is reported with
        // the child's MESSAGE.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (data != null) {
            String status = data.getStringExtra("STATUS");
            if ("ERROR".equals(status))
                reportError(data.getStringExtra("MESSAGE"));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KycState.faceRect = null;
        // If the extra is absent, capture is manual.
        manualCapture = getIntent().getBooleanExtra("MANUAL_CAPTURE", true);
    }
}
