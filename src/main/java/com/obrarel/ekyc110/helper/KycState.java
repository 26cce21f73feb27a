/*
 * Holds process-wide static state that the SDK's screens share: the captured image, the service
 * object, flags and scores, plus three stand-alone helpers. Activities read and write these fields
 * directly, so a value one screen sets is what the next screen sees. FaceMatch storing
 * capturedImage for FaceMatchDisplay is one example.
 */
package com.obrarel.ekyc110.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obrarel.ekyc110_service.EkycService;

import java.io.File;

// Shared state of the SDK
public class KycState {
    // Variables
    public static boolean isProcessing = false;
    public static boolean isVerified = false;
    public static boolean isCameraReady = false;
    public static Bitmap capturedImage;             // captured image by camera
    public static Rect faceRect;                    // face rectangle position
    public static String facing = "FRONT";          // Default facing is front
    public static File tempDir;
    public static EkycService ekycService;
    public static double scaleFactor;
    public static String location = "0,0";

    // Rotate image
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Rotating with the matrix and filtering on swaps width and height for 90 or 270 degrees;
        // for example, a 640x480 source becomes 480x640.
        Bitmap newBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Source is no longer needed, mark it for recycle, unless createBitmap handed it back
        if (newBitmap != source)
            source.recycle();
        // The caller's source bitmap has been recycled unless it was handed back, so only the
        // returned bitmap may be used after this.
        return newBitmap;
    }

    // Add new json property
    public static String addJsonProperty (String jsonString, String propName, String propValue)
    {
        // The string must parse as a JSON object; getAsJsonObject throws for arrays or primitives.
        // A property that already has the same name is replaced.
        JsonObject jsonObject = JsonParser.parseString(jsonString).getAsJsonObject();
        jsonObject.addProperty(propName, propValue);
        return jsonObject.toString();
    }

    // Check for all permission
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        boolean hasPermissions = true;
        // Every permission is checked even after one fails; an empty array returns true.
        for (String p: permissions)
            if (context.checkCallingOrSelfPermission(p)!= PackageManager.PERMISSION_GRANTED)
                hasPermissions = false;
        return hasPermissions;
    }
}
