/*
 * Wraps the eKYC HTTP endpoints in a stateful client that must first be initialised with a token
 * and base URL and then given a server session. init creates the EkycApi, and requestSession posts
 * device details. In its success callback, requestSession stores the session id, its start time
 * and the back-of-ID flag. Every request method other than requestSession checks both states and
 * throws ConnectUtilException if either fails. Otherwise it returns a configured ConnectUtil
 * carrying the session id, form fields and JPEG or video payload for the caller to run; the ID and
 * face uploads keep their reply's reqId, which completeSession sends. A session
 * counts as alive for thirty minutes from when its response was handled.
 */
package com.obrarel.ekyc110_service;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtil;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilCallback;
import com.obrarel.ekyc110_service.urlconnect.ConnectUtilException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class EkycService {

    private EkycApi service;

    private String sessionId = null;
    /**
     * Zero until the first successful session response, so isSessionAlive is false before any
     * session exists.
     */
    private long sessionTime = 0;
    /**
     * 30 × 60 × 1000 ms.
     */
    private final static long THIRTY_MINUTES = 1800000L;

    private String ocrFrontReqId = null;
    private String ocrBackReqId = null;
    private String frReqId = null;

    /**
     * Encodes the whole bitmap as JPEG at quality 90; these bytes become the multipart image parts
     * below.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return outputStream.toByteArray();
    }

    private String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads meta.reqId as a string, or returns null when meta lacks it; a response without a meta
     * object throws instead.
     */
    private String getRequestId(Object response) {
        JsonObject jsonResponse = (JsonObject) response;
        JsonObject jsonMeta = jsonResponse.get("meta").getAsJsonObject();
        if (!jsonMeta.isJsonObject()) {
            return null;
        }
        if (jsonMeta.has("reqId")) {
            return jsonMeta.get("reqId").getAsString();
        }
        return null;
    }

    /**
     * Hands the reqId of the request's reply to store, for completeSession to send; a reply
     * without one is only printed.
     */
    private ConnectUtil keepRequestId(ConnectUtil request, Consumer<String> store) {
        return request.setReplyListener(reply -> {
            try {
                store.accept(getRequestId(JsonParser.parseString(reply.toString()).getAsJsonObject()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * Where the reqId of a one-side ID upload goes: the back for mode BACK, else the front.
     */
    private Consumer<String> sideRequestId(String mode) {
        return id -> {
            if ("BACK".equals(mode)) ocrBackReqId = id;
            else ocrFrontReqId = id;
        };
    }

    /**
     * Throws ConnectUtilException when the response has no data member; a data member that is not
     * a JSON object makes Gson throw IllegalStateException.
     */
    private JsonObject getResponseData(Object response) throws ConnectUtilException {
        JsonObject jsonResponse = (JsonObject) response;

        if (!jsonResponse.has("data")) {
            throw new ConnectUtilException("Invalid Response");
        }

        return jsonResponse.get("data").getAsJsonObject();
    }

    /**
     * Invalid arguments are ignored silently, leaving any earlier service in place, so isInit is
     * the way to learn whether setup took effect.
     */
    public void init(String token, String baseUrl) {
        if (token == null || token.isEmpty() || baseUrl == null || baseUrl.isEmpty()) {
            return;
        }
        service = new EkycApi(token, baseUrl);
    }

    private JsonObject extraParam = null;
    /**
     * The extra parameters are deep-copied so later edits by the caller cannot change what
     * requestSession sends.
     */
    public void init(String token, String baseUrl, JsonObject extraParamJson) {
        if (token == null || token.isEmpty() || baseUrl == null || baseUrl.isEmpty() || extraParamJson == null || extraParamJson.toString().length() <= 0) {
            return;
        }

        service = new EkycApi(token, baseUrl);
        extraParam = extraParamJson.deepCopy();
        // Logs the copied parameters at error level.
        Log.e("EkycService", "ExtraParam: " + extraParam.toString());

    }

    public boolean isInit() {
        return service != null;
    }

    /**
     * Call only after a successful init, because service is used here without an isInit check.
     */
    public void requestSession() {

        JsonObject jsonDevice = new JsonObject();
        jsonDevice.addProperty("manufacturer", Build.MANUFACTURER);
        jsonDevice.addProperty("model", Build.MODEL);
        jsonDevice.addProperty("version", Build.VERSION.RELEASE);

        JsonObject jsonInit = new JsonObject();
        jsonInit.addProperty("appName", "ekyc110");
        jsonInit.addProperty("refNo", "usd.my.wisepass");
        jsonInit.add("device", jsonDevice);

        // The extraParam field is left out entirely when init was called without extra parameters.
        if (extraParam != null) {
            jsonInit.add("extraParam", extraParam);
        }

        jsonInit.addProperty("isNeedIDDocInfo", true);

        ConnectUtilCallback callback = new ConnectUtilCallback() {
            @Override
            public void onCompleted(Object result) {
                // Any parse failure, such as a missing sessionId or a response without data, is
                // only printed; sessionId and sessionTime then keep their earlier values.
                JsonObject jsonResponse = (JsonObject) result;
                try {
                    JsonObject ekycData = getResponseData(jsonResponse);
                    sessionId = ekycData.get("sessionId").getAsString();
                    // The session clock starts when the response is handled, not when the request
                    // was sent.
                    sessionTime = System.currentTimeMillis();
                    if (ekycData.has("isBackRequired")) {
						// isBackRequired must be a JSON object here; when it is absent, the field
						// keeps its previous value.
						isBackIDRequired = ekycData.get("isBackRequired").getAsJsonObject();
					}
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Exception ex) {
                // Network errors are only printed, so callers learn of a failed session only
                // through isSessionAlive or getSessionId.
                ex.printStackTrace();
            }
        };

        service.session().setJsonObjectBody(jsonInit).setCallback(callback).asJsonObject().execute();
    }

    public boolean isSessionAlive() {
        // At startup sessionTime is 0, so the difference is the full epoch time, far above
        // 1,800,000, and the result is false; a session handled 29 minutes ago gives 1,740,000 and
        // true.
        return System.currentTimeMillis() - sessionTime < THIRTY_MINUTES;
    }

    /**
     * Init is checked before the session, so an uninitialised client always reports "Invalid
     * token" rather than "Invalid session".
     */
    public ConnectUtil completeSession() throws ConnectUtilException {
        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        JsonObject jsonRequest = new JsonObject();
        jsonRequest.addProperty("sessionId", sessionId);

        jsonRequest.addProperty("ocrMykadFrontReqId", ocrFrontReqId);
        jsonRequest.addProperty("ocrMykadBackReqId", ocrBackReqId);
        jsonRequest.addProperty("frReqId", frReqId);

        return service.sessionCompletion().asString().setJsonObjectBody(jsonRequest);
    }

    /**
     * mode is sent unchanged as the form type; the document image is always requested, the face
     * image only when exportOcrImage is true, and fraud detection is always on.
     */
    public ConnectUtil myKadOcr(Bitmap bitmap, String mode, boolean exportOcrImage, String deviceInfo) throws ConnectUtilException {

        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sessionId", sessionId);
        formParam.put("type", mode);
        formParam.put("exportDocumentImage", "true");

        if (exportOcrImage) {
            formParam.put("exportFaceImage", "true");
        } else {
            formParam.put("exportFaceImage", "false");
        }

        // Detect fraud on ID
        formParam.put("enableIDFraudDetection", "true");
        // deviceInfo travels as sdkExtraInfo in every upload request.
        formParam.put("sdkExtraInfo", deviceInfo);

        return keepRequestId(service.mykadOcr().asString().setMultipartFormData(formParam).setMultipartFormImage(bitmapToByte(bitmap)),
                sideRequestId(mode));
    }

    public ConnectUtil faceCompare(Bitmap bitmap, String deviceInfo) throws ConnectUtilException {
        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sessionId", sessionId);
        // Face comparison always declares the FRONT type and never asks for the face image back.
        formParam.put("type", "FRONT");
        formParam.put("exportFaceImage", "false");
        formParam.put("sdkExtraInfo", deviceInfo);
        return keepRequestId(service.faceCompare().asString().setMultipartFormData(formParam).setMultipartFormImage(bitmapToByte(bitmap)), id -> frReqId = id);
    }

    public ConnectUtil passportOcr(Bitmap bitmap, String deviceInfo) throws ConnectUtilException {

        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sessionId", sessionId);
        // Passport requests carry no type or face-export field, only the session, the document
        // image flag and the extra info.
        formParam.put("exportDocumentImage", "true");
        formParam.put("sdkExtraInfo", deviceInfo);
        return service.passportOcr().asString().setMultipartFormData(formParam).setMultipartFormImage(bitmapToByte(bitmap));
    }

    public ConnectUtil faceVideo(File videoFile, boolean exportFace, String deviceInfo) throws ConnectUtilException {

        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sessionId", sessionId);
        // exportFace decides only whether the face image is exported; the enableLiveness form field
        // is sent as true in both cases.
        if (exportFace) {
            formParam.put("exportFaceImage", "true");
        } else {
            formParam.put("exportFaceImage", "false");
        }
        formParam.put("enableLiveness", "true");
        formParam.put("sdkExtraInfo", deviceInfo);
        return keepRequestId(service.faceVideo().asString().setMultipartFormDataAndVideo(formParam, videoFile), id -> frReqId = id);
    }

    public ConnectUtil faceLiveness(File videoFile, String deviceInfo) throws ConnectUtilException {

        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        // Unlike the other uploads, this form has no sessionId, though a live session is still
        // required above.
        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sdkExtraInfo", deviceInfo);
        return service.faceLiveness().asString().setMultipartFormDataAndVideo(formParam, videoFile);
    }

    /**
     * documentType becomes the path segment of the ekyc/id endpoint; otherwise the form matches
     * myKadOcr.
     */
    public ConnectUtil idOcr(Bitmap bitmap, String mode, boolean exportOcrImage, String documentType, String deviceInfo) throws ConnectUtilException {

        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sessionId", sessionId);
        formParam.put("type", mode);
        formParam.put("exportDocumentImage", "true");

        if (exportOcrImage) {
            formParam.put("exportFaceImage", "true");
        } else {
            formParam.put("exportFaceImage", "false");
        }

        // Detect fraud on ID
        formParam.put("enableIDFraudDetection", "true");
        formParam.put("sdkExtraInfo", deviceInfo);

        return keepRequestId(service.ocrDocument(documentType).asString().setMultipartFormData(formParam).setMultipartFormImage(bitmapToByte(bitmap)),
                sideRequestId(mode));
    }

    public ConnectUtil idOcr(Bitmap bitmapFront, Bitmap bitmapBack, String mode, boolean exportOcrImage, String documentType, String deviceInfo) throws ConnectUtilException {

        if (!isInit()) {
            throw new ConnectUtilException("Invalid token");
        }
        if (!isSessionAlive()) {
            throw new ConnectUtilException("Invalid session");
        }

        Map<String, String> formParam = new HashMap<String, String>();
        formParam.put("sessionId", sessionId);
        formParam.put("type", mode);
        formParam.put("exportDocumentImage", "true");

        if (exportOcrImage) {
            formParam.put("exportFaceImage", "true");
        } else {
            formParam.put("exportFaceImage", "false");
        }

        // Detect fraud on ID
        formParam.put("enableIDFraudDetection", "true");
        formParam.put("sdkExtraInfo", deviceInfo);

        // The front and back images are JPEG-encoded separately and passed in that order.
        return keepRequestId(service.ocrDocument(documentType).asString().setMultipartFormData(formParam).setMultipartFormImages(bitmapToByte(bitmapFront), bitmapToByte(bitmapBack)),
                id -> { ocrFrontReqId = id; ocrBackReqId = id; });
    }

    public String getSessionId() {
        return sessionId;
    }

	/**
	 * Holds the isBackRequired object from the last session response that had one, and is null
	 * until then.
	 */
	public JsonObject isBackIDRequired = null;
}
