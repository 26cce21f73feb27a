/*
 * Shared base for the eKYC screens. It stores tag, activity and context references and checks that
 * KycState.ekycService is initialised. Once audio and camera permissions are held, it uses Huawei
 * or Google location services to write "lat,lon" into KycState.location, which buildDeviceInfo
 * later reads into a query-style device string. Outcomes leave through reportSuccess, reportError
 * or reportCancel, each of which sets a result intent and finishes. A cancel status returned by a
 * child screen is forwarded the same way, so a cancel can travel back through nested screens.
 */
package com.obrarel.ekyc110.root;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.location.LocationServices;
import com.otaliastudios.cameraview.controls.Facing;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.helper.KycState;

@SuppressWarnings("WeakerAccess")
public abstract class EkycBaseActivity extends AppCompatActivity {
    protected String tag;
    protected Activity activity;
    protected Context context;
    protected com.huawei.hms.location.FusedLocationProviderClient hmsLocationClient;
    protected com.google.android.gms.location.FusedLocationProviderClient gmsLocationClient;
    protected View contentView;
    private ProgressDialog progressDialog;
    /**
     * Only these two are checked before location starts; location permissions are requested
     * separately in initLocationClient.
     */
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    private void loadHmsLocation() {
        // Resetting to "0,0" first means a missing fix, or one not yet delivered, still leaves a
        // numeric pair. The callback arrives later and overwrites it only with a non-null
        // location.
        KycState.location = "0,0";
        hmsLocationClient
                .getLastLocation()
                .addOnSuccessListener(activity, location -> {
                    if (location != null) {
                        // Have location
                        Log.e(tag, "Latitude : " + location.getLatitude());
                        Log.e(tag, "Longitude : " + location.getLongitude());
                        // Example: latitude 3.1 and longitude 101.6 give "3.1,101.6".
                        KycState.location = location.getLatitude() + "," + location.getLongitude();
                    }
                });
    }

    private void loadGmsLocation() {
        // Same scheme as the HMS loader. Passing activity to addOnSuccessListener ties the
        // listener to this screen, and Google Tasks remove such a listener when the activity
        // stops.
        KycState.location = "0,0";
        gmsLocationClient
                .getLastLocation()
                .addOnSuccessListener(activity, location -> {
                    if (location != null) {
                        // Have location
                        Log.d(tag, "Latitude : " + location.getLatitude());
                        Log.d(tag, "Longitude : " + location.getLongitude());
                        KycState.location = location.getLatitude() + "," + location.getLongitude();
                    }
                });
    }

    private String getAppPackageName() {
        return getApplicationContext().getPackageName();
    }


    /**
     * Formats the JSON by plain string substitution. errorDetail fills both code and message, and
     * sessionId is empty when no service exists. The payload then goes out through reportSuccess,
     * so the caller receives RESULT_OK with the success status and sees the error only inside the
     * JSON.
     */
    protected void reportError(String errorDetail) {
        String sessionId = KycState.ekycService != null ? KycState.ekycService.getSessionId() : "";
        String errorJson = String.format("{" +
                "\"status\": \"error\"," +
                "\"code\": \"%s\"," +
                "\"message\": \"%s\"," +
                "\"sessionId\":\"%s\"" +
                "}", errorDetail, errorDetail, sessionId);
        reportSuccess(errorJson);
    }

    protected void reportSuccess(String json) {
        // The payload is stored in ObraRelApp rather than in the intent, which carries only STATUS.
        ObraRelApp.setResult(json);
        Intent intent = new Intent();
        intent.putExtra("STATUS", getResources().getString(R.string.status_success));
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void reportCancel() {
        Intent intent = new Intent();
        intent.putExtra("STATUS", getResources().getString(R.string.status_cancel));
        intent.putExtra("MESSAGE", "");
        // Reads the session id directly from KycState.ekycService, so the service must exist here.
        // The cancel status string is what a parent's onActivityResult matches to pass the cancel
        // upward.
        intent.putExtra("SESSION_ID", KycState.ekycService.getSessionId());
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    public void showProgress(String title, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // The new dialog is created on the UI thread, so this can be called from camera or network
        // callbacks. Because the field is assigned inside the posted runnable, a dismissProgress
        // that runs before the runnable does not close the new dialog.
        activity.runOnUiThread(() -> progressDialog = ProgressDialog.show(context, title, message, true));
    }

    public void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Uses contentView's context, so a subclass must set contentView first. The default OK button
     * cancels and finishes the screen; callers may replace it, as onBackPressed does.
     */
    public AlertDialog.Builder createAlertDialog(String title, String message) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(contentView.getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(contentView.getContext());
        }
        return builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });
    }

    /**
     * Only "back", in any letter case, selects the back camera. Null or any other text gives the
     * front camera: "Back" gives BACK and "rear" gives FRONT.
     */
    public Facing getCameraFacing(String cameraFacing) {
        if (cameraFacing == null) {
            return Facing.FRONT;
        } else {
            return cameraFacing.equalsIgnoreCase("BACK") ? Facing.BACK : Facing.FRONT;
        }
    }

    /**
     * Builds key=value pairs joined by & with no URL encoding, for example
     * sdkVer=…&manufacturer=…&model=…&os=…&location=3.1,101.6&applicationId=…&mobileServiceType=gms.
     * The location value is whatever KycState.location holds at call time, which is "0,0" while a
     * location request is still pending.
     */
    protected String buildDeviceInfo() {
        StringBuilder deviceData = new StringBuilder();
        deviceData.append("sdkVer=");
        deviceData.append(getString(R.string.sdk_version));
        deviceData.append("&");
        deviceData.append("manufacturer=");
        deviceData.append(Build.MANUFACTURER);
        deviceData.append("&");
        deviceData.append("model=");
        deviceData.append(Build.MODEL);
        deviceData.append("&");
        deviceData.append("os=");
        deviceData.append(Build.VERSION.RELEASE);
        deviceData.append("&");
        deviceData.append("location=");
        deviceData.append(KycState.location);
        deviceData.append("&");
        deviceData.append("applicationId=");
        deviceData.append(getAppPackageName());
        deviceData.append("&");
        deviceData.append("mobileServiceType=");
        // Reports gms whenever Huawei services are not SUCCESS, even if Google services are also
        // absent.
        deviceData.append(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS ? "hms" : "gms");
        Log.d(tag, "Detected Sdk Info: " + deviceData.toString());
        return deviceData.toString();
    }

    /**
     * Huawei services are checked first, so a device with both uses HMS. Permission is requested
     * only when fine and coarse are both denied; holding either one loads the location at once.
     * Request codes 112 (HMS) and 111 (GMS) send the answer in onRequestPermissionsResult to the
     * matching loader. When neither service is available, no client is created and location is
     * left as it was.
     */
    protected void initLocationClient() {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this)
                == ConnectionResult.SUCCESS) {
            // HUAWEI
            Log.e(tag, "HUAWEI!");
            hmsLocationClient = LocationServices.getFusedLocationProviderClient(context);

            if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 112);
            } else {
                loadHmsLocation();
            }
        } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // GMS
            Log.e(tag, "GOOGLE!");
            gmsLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);

            if (gmsLocationClient != null) {
                if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                        && (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 111);
                } else {
                    loadGmsLocation();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED together with the cancel status string triggers reportCancel. A
        // child that returns without data is ignored here.
        if (resultCode == RESULT_CANCELED && data != null) {
            String cancelCode = data.getStringExtra("STATUS");
            if (cancelCode != null && cancelCode.equals(getResources().getString(R.string.status_cancel))) {
                reportCancel();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The Yes button replaces the builder's default positive action, so confirming reports a
        // cancel with the session id instead of a bare RESULT_CANCELED. No only closes the dialog.
        createAlertDialog("Exit", "Do you want to exit the process?")
                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> reportCancel())
                .setNegativeButton(android.R.string.no, (dialogInterface, i) -> {
                })
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These references are set before anything else because reportError, the dialogs and the
        // location code all use them.
        tag = this.getClass().getSimpleName();
        activity = this;
        context = this;
        // Check ObraRelApp created
        if (KycState.ekycService == null || !KycState.ekycService.isInit()) {
            // reportError finishes the screen, but onCreate keeps running, so the permission check
            // below still executes.
            reportError("ObraRelApp is not initialized.");
        }
        // Location starts only if audio and camera permissions are already granted; otherwise
        // location keeps its prior value.
        if (KycState.hasAllPermissions(context, requiredPermissions)) {
            // Init Location Client
            initLocationClient();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes any progress dialog so it does not outlive the window.
        dismissProgress();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 111) {
            // Either entry may be granted: coarse at index 0 and fine at index 1, matching the
            // order of the request array.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Load Gms Location
                loadGmsLocation();
            }
        } else if (requestCode == 112) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                // Load Hms Location
                loadHmsLocation();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
