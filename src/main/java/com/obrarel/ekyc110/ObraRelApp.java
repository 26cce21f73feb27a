/*
 * Sets up the shared KycState for the SDK and passes result strings between callers. init and
 * initWithExtraParam create and configure an EkycService only when the API key is non-null and
 * non-empty, and both store the app's cache directory in KycState.tempDir. Three static string
 * slots hold results, and the main result is cleared once it is read.
 */
package com.obrarel.ekyc110;

import android.content.Context;

import com.google.gson.JsonObject;
import com.obrarel.ekyc110.helper.KycState;
import com.obrarel.ekyc110_service.EkycService;

public class ObraRelApp {

    public static String getTempResult() { return tempResult; }

    public static String getTempResult2() { return tempResult2; }

    /**
     * Hands the result out once: it returns the stored value and resets it to "", so a second call
     * before the next setResult returns "".
     */
    public static String getResult() {
        String temp = result;
        result = "";
        return temp;
    }

    public static void setTempResult(String s) { tempResult = s; }

    public static void setTempResult2(String s) { tempResult2 = s; }

    public static void setResult(String s) { result = s; }

    /**
     * Relies on an earlier init with a non-empty key having set KycState.ekycService.
     */
    public static void startNewSession() {
        KycState.ekycService.requestSession();
    }

    public void init(Context appContext, String apiKey, String baseUrl) {
        if (apiKey != null && !apiKey.isEmpty()) {
            KycState.ekycService = new EkycService();
            KycState.ekycService.init(apiKey, baseUrl);
        }
        KycState.tempDir = appContext.getCacheDir();
    }

    public void initWithExtraParam(Context appContext, String apiKey, String baseUrl, JsonObject extraParams) {
        if (apiKey != null && !apiKey.isEmpty()) {
            KycState.ekycService = new EkycService();
            KycState.ekycService.init(apiKey, baseUrl, extraParams);
        }
        KycState.tempDir = appContext.getCacheDir();
    }

    private static String result;
    private static String tempResult;
    private static String tempResult2;
}
