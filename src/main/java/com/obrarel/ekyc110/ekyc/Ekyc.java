/*
 * Drives a two-stage identity check: it launches an ID or passport OCR screen, then a face
 * liveness and matching screen, and merges both JSON results into one report. onCreate reads the
 * options from the Intent extras and, once camera and audio permissions are held, calls
 * startIdOcr. onActivityResult then dispatches on request codes 1 (ID OCR), 3 (passport OCR) and 2
 * (face liveness). Results are read from ObraRelApp.getResult(), not from the returned Intent. The
 * OCR JSON is kept in resultJson until the liveness result arrives, so startFaceLiveness is only
 * called after resultJson has been set, and the merged object goes to reportSuccess.
 */
package com.obrarel.ekyc110.ekyc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.obrarel.ekyc110.R;
import com.obrarel.ekyc110.ObraRelApp;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingAuto;
import com.obrarel.ekyc110.faceliveness.FaceLivenessMatchingHMS;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110.ocr.MyKadOcr;
import com.obrarel.ekyc110.ocr.PassportOcr;
import com.obrarel.ekyc110.root.EkycBaseActivity;

import java.util.Objects;

/**
 * Activity that only coordinates other screens: each stage runs as a child activity started for
 * result, and the outcome of the whole flow leaves through reportError, reportCancel or
 * reportSuccess inherited from EkycBaseActivity.
 */
public class Ekyc extends EkycBaseActivity {

    // Debugging
    private boolean logResult = false;

    /**
     * Text of the OCR result (an object with idFront/idBack, or {"passport": ...}) held between
     * the OCR stage and the liveness stage; the liveness JSON is later appended to it.
     */
    private String resultJson;
    private String countryCode;
    private String idType;
    /**
     * The "FRONT" default lasts only until onCreate, which overwrites it with the CAMERA_FACING
     * extra as given; the value is passed on unchanged to the liveness screen.
     */
    private String cameraFacing = "FRONT";
    /**
     * exportFace is forwarded to every child screen, while autoCapture reaches only the MyKad OCR
     * screen.
     */
    private boolean exportFace;
    private boolean autoCapture;
    private boolean activeLiveness = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The security provider update runs only on API level 20 and below; a failure is logged
        // and the flow continues.
        if (Build.VERSION.SDK_INT <= 20) {
            try {
                ProviderInstaller.installIfNeeded(context);
            } catch (Exception e) {
                Log.e(tag, "ProviderInstaller.installIfNeeded hits error!!");
            }
        }

        setContentView(R.layout.scan_toolbar);
        contentView = findViewById(R.id.ivIdScanOverlay);

        // Boolean extras default to the given value when absent; string extras come back null,
        // which the check below catches for COUNTRY_CODE and ID_TYPE.
        autoCapture = getIntent().getBooleanExtra("MYKAD_AUTO", false);
        exportFace = getIntent().getBooleanExtra("EXPORT_FACE", false);
        getIntent().getBooleanExtra("FACE_AUTO", true);
        countryCode = getIntent().getStringExtra("COUNTRY_CODE");
        idType = getIntent().getStringExtra("ID_TYPE");
        cameraFacing = getIntent().getStringExtra("CAMERA_FACING");
        activeLiveness = getIntent().getBooleanExtra("ACTIVATE_ACTIVE_LIVENESS", false);

        // A recreated activity keeps the OCR result and waits for the screen it already started.
        if (savedInstanceState != null) {
            resultJson = savedInstanceState.getString("resultJson");
            return;
        }

        // startIdOcr dereferences both values, so it must not run when either is missing.
        if (countryCode == null || idType == null) {
            reportError("Missing Parameter");
        } else {
            // With both permissions already held the OCR starts at once; otherwise the request
            // uses code 10 and onRequestPermissionsResult resumes the flow.
            if (KycState.hasAllPermissions(context, requiredPermissions))
                startIdOcr();
            else
                ActivityCompat.requestPermissions(this, requiredPermissions, 10);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("resultJson", resultJson);
    }

    /**
     * Although declared below onCreate, this instance field is initialised when the object is
     * constructed, so it is ready before onCreate uses it.
     */
    private final String[] requiredPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            try {
                // Permissions are re-checked through KycState instead of reading grantResults, so
                // a partial grant (camera without audio) still ends in an error.
                if (KycState.hasAllPermissions(context, requiredPermissions)) {
                    startIdOcr();
                } else
                    reportError("Missing Camera & Record Audio Permissions");
            } catch (Exception e) {
                e.printStackTrace();
                reportError("Failed getting permissions, please try again");
            }
        }
    }

    /**
     * Returns the child object under key, or null when the parent is null, the key is absent or
     * the value is not a JSON object (including JSON null). Accepting a null parent lets lookups
     * be chained, as at the end of onActivityResult.
     */
    private JsonObject getJsonObject(JsonObject result, String key) {
        if (result == null || !result.has(key))
            return null;

        try {
            return result.get(key).getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same null-tolerant lookup for a string: a missing key or a value Gson cannot turn into a
     * string, such as an object, yields null instead of an exception.
     */
    private String getJsonString(JsonObject result, String key) {
        if (result == null || !result.has(key))
            return null;

        try {
            return result.get(key).getAsString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private void startFaceLiveness() {
        Intent intent;
        // A result of 0 means Huawei Mobile Services is usable, so the HMS-based liveness screen
        // is chosen; any other result falls back to the other liveness screen.
        if (HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(this) == 0) {
            intent = new Intent(Ekyc.this, FaceLivenessMatchingHMS.class);
        } else {
            intent = new Intent(Ekyc.this, FaceLivenessMatchingAuto.class);
        }
        intent.putExtra("EXPORT_FACE", exportFace);
        intent.putExtra("CAMERA_FACING", cameraFacing);
        intent.putExtra("ACTIVATE_ACTIVE_LIVENESS", activeLiveness);
        // Request code 2 routes the reply to the face liveness case of onActivityResult.
        startActivityForResult(intent, 2);
    }

    private void startIdOcr() {
        Intent intent;
        int eKycType;
        // MYS with ID goes to MyKadOcr as "mykad" and is the only path that forwards AUTO_CAPTURE;
        // PASSPORT from any country goes to PassportOcr; every other pair reuses MyKadOcr with a
        // composite type, e.g. "SGP" and "NRIC" give "sgp_nric".
        if (countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID")) {
            intent = new Intent(Ekyc.this, MyKadOcr.class);
            if (autoCapture) {
                intent.putExtra("AUTO_CAPTURE", true);
            }
            intent.putExtra("EXPORT_FACE", exportFace);
            intent.putExtra("ID_TYPE", "mykad");
            eKycType = 1;
        } else if (idType.equalsIgnoreCase("PASSPORT")) {
            intent = new Intent(Ekyc.this, PassportOcr.class);
            intent.putExtra("EXPORT_FACE", exportFace);
            intent.putExtra("ID_TYPE", "passport");
            eKycType = 3;
        } else {
            intent = new Intent(Ekyc.this, MyKadOcr.class);
            intent.putExtra("EXPORT_FACE", exportFace);
            intent.putExtra("ID_TYPE", countryCode.toLowerCase() + "_" + idType.toLowerCase());
            eKycType = 1;
        }

        // The request code doubles as the result type: 1 is handled as an idFront/idBack result
        // and 3 as a single passport result.
        startActivityForResult(intent, eKycType);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        String result;

        try {
            // Ekyc Additional Results
            switch (requestCode) {
                case 1: // ID OCR
                    // A cancelled OCR screen cancels the whole flow.
                    if (resultCode != Activity.RESULT_OK) {
                        reportCancel();
                        return;
                    }

                    result = ObraRelApp.getResult();

                    if (logResult)
                        Log.e(tag, "RESULT: " + result);

                    // Parse failures, or a missing idFront status (which makes the equals call
                    // below throw), land in the outer catch and are reported as a parsing error.
                    JsonObject resultObj = JsonParser.parseString(result).getAsJsonObject();
                    JsonObject resultIdFront = getJsonObject(resultObj, "idFront");
                    String resultIdFrontStatus = getJsonString(resultIdFront, "status");
                    JsonObject resultIdBack = null;
                    // Empty string so the back-side checks skip when there is no idBack key; if
                    // idBack exists but is not an object, resultIdBack stays null and is treated
                    // as absent.
                    String resultIdBackStatus = "";
                    if (resultObj.has("idBack")) {
                        resultIdBack = getJsonObject(resultObj, "idBack");
                        resultIdBackStatus = getJsonString(resultIdBack, "status");
                    }

                    if (resultIdFrontStatus.equals("error")) { // ID front reading failed, report error
                        String resultIdFrontDetails = getJsonString(resultIdFront, "message");
                        reportError(resultIdFrontDetails);
                        return;
                    } else if (resultIdBack == null || !resultIdBackStatus.equals("error")) { // Reading succeeded, start face liveness
                        JsonObject resultIdFrontData = resultIdFront.get("data").getAsJsonObject();
                        // Flattens a nested front block: {"idFront":{"data":{"frontID":{...}}}}
                        // becomes {"idFront":{"data":{...}}}, so later code reads
                        // idFront.data.isValid directly; the JSON is re-serialised only in that
                        // case.
                        if (resultIdFrontData.has("frontID")) {
                            JsonObject idfront = resultIdFrontData.get("frontID").getAsJsonObject().deepCopy();
                            resultIdFront.remove("data");
                            resultIdFront.add("data", idfront);
                            result = resultObj.toString();
                        }
                        // Stored before startFaceLiveness because the liveness handler appends its
                        // JSON to this text.
                        resultJson = result.trim();
                        startFaceLiveness();
                        return;
                    } else { // ID back reading failed, report error
                        String resultIdBackDetails = getJsonString(resultIdBack, "message");
                        reportError(resultIdBackDetails);
                        return;
                    }

                case 2: // Face Liveness
                    try {

                        if (resultCode == Activity.RESULT_OK) {
                            String resultString = ObraRelApp.getResult();

                            JsonObject ekycResult = JsonParser.parseString(resultString).getAsJsonObject();

                            JsonObject matching = getJsonObject(ekycResult, "matchingResult");
                            JsonObject liveness = getJsonObject(ekycResult, "livenessResult");

                            String matchingStatus = getJsonString(matching, "status");
                            String livenessStatus = getJsonString(liveness, "status");

                            // Matching errors are reported before liveness errors; a missing
                            // status on either block throws and is reported by the catch below.
                            if (matchingStatus.equals("error")) {
                                String details = getJsonString(matching, "message");
                                reportError(details);
                            } else if (livenessStatus.equals("error")) {
                                String details = getJsonString(liveness, "message");
                                reportError(details);
                            } else {
                                // Joins two JSON object texts by turning the seam into a comma,
                                // with or without one space: {"idFront":{...}} plus
                                // {"matchingResult":{...}} becomes
                                // {"idFront":{...},"matchingResult":{...}}.
                                resultJson += resultString.trim();
                                resultJson = resultJson.replace("}{", ",");
                                resultJson = resultJson.replace("} {", ",");
                                boolean isMyKad = true;
                                try {
                                    ekycResult = JsonParser.parseString(resultJson).getAsJsonObject();
                                    // Each branch copies sessionId, livenessDetected and
                                    // faceIsMatch from matchingResult.data to the top level and
                                    // derives ekycSuccess from document validity plus both face
                                    // checks.
                                    boolean isPassport = idType.equalsIgnoreCase("PASSPORT");
                                    if (isPassport) {
                                        ekycResult.addProperty("sessionId", getJsonString(matching, "sessionId"));
                                        JsonObject data = getJsonObject(matching, "data");
                                        ekycResult.addProperty("livenessDetected", data.get("livenessDetected").getAsBoolean());
                                        ekycResult.addProperty("faceIsMatch", data.get("faceIsMatch").getAsBoolean());
                                        JsonObject passport = getJsonObject(ekycResult, "passport");
                                        JsonObject passportData = getJsonObject(passport, "data");
                                        ekycResult.addProperty("passportIsValid", passportData.get("validCheckDigits").getAsBoolean());
                                        // Passport success needs valid check digits, a face match
                                        // and detected liveness; e.g. true, true and false give
                                        // false.
                                        ekycResult.addProperty("ekycSuccess", passportData.get("validCheckDigits").getAsBoolean() && data.get("faceIsMatch").getAsBoolean() && data.get("livenessDetected").getAsBoolean());
                                        Boolean isPending;
                                        // isPending is true only for a successful check whose
                                        // ekycAcceptanceStatus is 2; this branch and the MyKad
                                        // branch read that field without checking it exists, so
                                        // its absence throws and ends in the parsing error.
                                        if (ekycResult.get("ekycSuccess").getAsBoolean() && data.get("ekycAcceptanceStatus").getAsInt() == 2)
                                            isPending = true;
                                        else
                                            isPending = false;
                                        ekycResult.addProperty("isPending", isPending);
                                    } else {
                                        boolean isPending = false;

                                        // Recomputed with the same rule startIdOcr used, so it
                                        // matches the OCR layout that produced the result.
                                        isMyKad = countryCode.equalsIgnoreCase("MYS") && idType.equalsIgnoreCase("ID");
                                        if (isMyKad) {
                                            ekycResult.addProperty("sessionId", getJsonString(matching, "sessionId"));
                                            JsonObject data = getJsonObject(matching, "data");
                                            ekycResult.addProperty("livenessDetected", data.get("livenessDetected").getAsBoolean());
                                            ekycResult.addProperty("faceIsMatch", data.get("faceIsMatch").getAsBoolean());
                                            JsonObject idFront = getJsonObject(ekycResult, "idFront");
                                            JsonObject idFrontData = getJsonObject(idFront, "data");
                                            ekycResult.addProperty("idFrontIsValid", idFrontData.get("isValid").getAsBoolean());
                                            // The MyKad path expects both idFront and idBack data
                                            // blocks in the merged result.
                                            JsonObject idBack = getJsonObject(ekycResult, "idBack");
                                            JsonObject idBackData = getJsonObject(idBack, "data");
                                            ekycResult.addProperty("idBackIsValid", idBackData.get("isValid").getAsBoolean());
                                            ekycResult.addProperty("ekycSuccess", idFrontData.get("isValid").getAsBoolean() && idBackData.get("isValid").getAsBoolean() && data.get("faceIsMatch").getAsBoolean() && data.get("livenessDetected").getAsBoolean());
                                            if (ekycResult.get("ekycSuccess").getAsBoolean() && data.get("ekycAcceptanceStatus").getAsInt() == 2)
                                                isPending = true;
                                        } else {
                                            ekycResult.addProperty("sessionId", getJsonString(matching, "sessionId"));
                                            JsonObject data = getJsonObject(matching, "data");
                                            ekycResult.addProperty("livenessDetected", data.get("livenessDetected").getAsBoolean());
                                            ekycResult.addProperty("faceIsMatch", data.get("faceIsMatch").getAsBoolean());
                                            JsonObject idFront = getJsonObject(ekycResult, "idFront");
                                            JsonObject idFrontData = getJsonObject(idFront, "data");
                                            ekycResult.addProperty("idFrontIsValid", idFrontData.get("isValid").getAsBoolean());
                                            boolean isValid = idFrontData.get("isValid").getAsBoolean();
                                            // Other ID types may lack a back side; as in the OCR
                                            // stage, no idBack or one with status "error" leaves
                                            // success to the front and face checks. Example: valid
                                            // front, no back, face match and liveness true give
                                            // ekycSuccess true.
                                            JsonObject idBack = null;
                                            String status = "";
                                            if (ekycResult.has("idBack")) {
                                                idBack = getJsonObject(ekycResult, "idBack");
                                                status = getJsonString(idBack, "status");
                                            }
                                            if (idBack != null && !status.equals("error")) {
                                                JsonObject idBackData = getJsonObject(idBack, "data");
                                                ekycResult.addProperty("idBackIsValid", idBackData.get("isValid").getAsBoolean());
                                                isValid = isValid && idBackData.get("isValid").getAsBoolean() && data.get("faceIsMatch").getAsBoolean() && data.get("livenessDetected").getAsBoolean();
                                            } else {
                                                ekycResult.add("idBackIsValid", null);
                                                isValid = isValid && data.get("faceIsMatch").getAsBoolean() && data.get("livenessDetected").getAsBoolean();
                                            }
                                            ekycResult.addProperty("ekycSuccess", isValid);
                                            // Unlike the other branches, a missing
                                            // ekycAcceptanceStatus here just leaves isPending
                                            // false.
                                            if (ekycResult.get("ekycSuccess").getAsBoolean() && data.has("ekycAcceptanceStatus") && data.get("ekycAcceptanceStatus").getAsInt() == 2)
                                                isPending = true;
                                        }
                                        ekycResult.addProperty("isPending", isPending);
                                    }

                                    // ekycAcceptanceStatus is removed from both result blocks
                                    // after isPending has been derived from it, so it does not
                                    // reach the report; both blocks must carry a data object or
                                    // the chained lookup throws.
                                    if (getJsonObject(getJsonObject(ekycResult, "matchingResult"), "data").has("ekycAcceptanceStatus"))
                                        getJsonObject(getJsonObject(ekycResult, "matchingResult"), "data").remove("ekycAcceptanceStatus");
                                    if (getJsonObject(getJsonObject(ekycResult, "livenessResult"), "data").has("ekycAcceptanceStatus"))
                                        getJsonObject(getJsonObject(ekycResult, "livenessResult"), "data").remove("ekycAcceptanceStatus");
                                    reportSuccess(ekycResult.toString());

                                } catch (Exception e) {

                                    e.printStackTrace();

                                    reportError("Failed parsing result, please try again");
                                }
                            }
                        } else {
                            // A non-OK reply is passed on as a cancel; one without STATUS
                            // "CANCELLED" is logged first.
                            if (intent != null && Objects.equals(intent.getStringExtra("STATUS"), "CANCELLED")) {
                                reportCancel();
                            } else {
                                Log.e(tag, "Something is wrong here.");
                                reportCancel();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        reportError("Failed parsing result, please try again");
                    }
                    break;

                case 3: // Passport Reading
                    // A non-OK passport reply cancels the flow, as for ID OCR.
                    if (resultCode == Activity.RESULT_OK) {
                        result = ObraRelApp.getResult();

                        JsonObject jsonResult = JsonParser.parseString(result).getAsJsonObject();
                        // Unlike the ID case, status is read directly, so a missing status throws
                        // and goes to the outer catch.
                        String resultStatus = jsonResult.get("status").getAsString();

                        if (resultStatus.equals("error")) {
                            reportError(getJsonString(jsonResult, "message"));
                        } else {
                            // Wraps the passport JSON under a "passport" key so the liveness stage
                            // can merge into it and the passport branch can find passport.data.
                            resultJson = String.format("{\"passport\": %s}", result).trim();
                            startFaceLiveness();
                        }
                    } else
                        reportCancel();
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            // Any exception not handled inside a case, such as malformed JSON, becomes one generic
            // error report.
            e.printStackTrace();
            reportError("Failed parsing result, please try again");
        }
    }
}
