/*
 * Converts captured bitmaps to JPEG files and back, and produces size-limited copies for the
 * capture flow. saveAndDecodeScaled compresses a bitmap and writes it to a timestamped temp file.
 * It then reads only the file's bounds, picks a sample size with calculateSampleSize, decodes the
 * reduced image and deletes the file. loadBitmapFromFile reads a whole file through
 * readAndDeleteBytes, which removes the file, then decodes the bytes. Failed writes come back as a
 * null File and failed reads as null bytes.
 */
package com.obrarel.ekyc110.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper class to store captured images.
 */
public class BitmapStore {

    // Helper method to calculate most optimal scaled size.
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int scaleFactor = 1;
        // If the image is within the requested size in both directions, the factor stays 1.
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Starts from the smaller rounded ratio; for example, 4000x3000 against 1920x1920
            // gives round(2.08)=2 and round(1.56)=2, so 2.
            scaleFactor = Math.min(heightRatio, widthRatio);
            float totalPixels = width * height;
            float totalReqPixelsCap = reqWidth * reqHeight * 2;
            // Raises the factor until the decoded pixel count is at most twice the requested area.
            // In the example, 12,000,000/4 = 3,000,000 is below 7,372,800, so 2 is returned. If a
            // ratio rounds to 0, the first division gives infinity and the loop lifts the factor
            // to at least 1.
            while (totalPixels / (scaleFactor * scaleFactor) > totalReqPixelsCap) {
                scaleFactor++;
            }
        }
        return scaleFactor;
    }

    private File writeTempFile(File tempDir, byte[] bytes, String tempName, String tempExtension)
    {
        File tempFile;
        try {
            // createTempFile adds random characters after the timestamp prefix, so two saves in
            // the same second still get distinct names.
            tempFile = File.createTempFile(
                    tempName,
                    tempExtension,
                    tempDir
            );
            try (FileOutputStream fos = new FileOutputStream(tempFile)) {
                fos.write(bytes);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure is logged and reported as null, and callers must check for it.
            return null;
        }
        return tempFile;
    }

    // Save and get decoded scaled
    public Bitmap saveAndDecodeScaled (File saveLocation, Bitmap bmp)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG at quality 90; this file only feeds the scaled decode and is deleted below.
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        File tempFile = writeTimestampedFile(saveLocation, baos.toByteArray(), ".jpg");
        try {
            final int reqWidth = 1920;
            final int reqHeight = 1920;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first decode fills only outWidth and outHeight without allocating pixels;
            // calculateSampleSize reads those two values.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
            // BitmapFactory rounds the sample size down to a power of two, so a computed 3 decodes
            // at half size.
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // If decoding fails, the caller receives null; FaceMatch stores that as the captured
            // image.
            bmp = null;
        }
        // The temp file, if one was written, is removed whether or not decoding worked; only the
        // bitmap is returned.
        if (tempFile != null)
            tempFile.delete();
        return bmp;
    }

    // Write temp file
    public File writeTimestampedFile(File tempDir, byte[] bytes, String tempExtension)
    {
        // The timestamp has one-second resolution in the device locale and serves as the temp-file
        // prefix.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return writeTempFile(tempDir, bytes, timestamp, tempExtension);
    }

    // Read bytes from file, then delete the file
    public byte[] readAndDeleteBytes(File file)
    {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                bis.read(bytes, 0, bytes.length);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
        // The file is deleted only after a successful read; on an IOException it stays and null is
        // returned.
        file.delete();
        return bytes;
    }

    public Bitmap loadBitmapFromFile(File file) throws FileNotFoundException {
        byte[] bytes = readAndDeleteBytes(file);
        // A null from the read becomes a FileNotFoundException; decodeByteArray itself returns
        // null for bytes it cannot decode.
        if (bytes == null)
            throw new FileNotFoundException();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }


    // Save bitmap as jpeg
    public File saveBitmapAsJpeg(File tempDir, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 here, unlike the 90 on the scaled path; the file is kept and returned for
        // the caller to manage.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return writeTimestampedFile(tempDir, stream.toByteArray(), ".jpg");
    }

}
