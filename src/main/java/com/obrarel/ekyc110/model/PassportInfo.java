/*
 * Holds the passport page that PassportOcr cropped, between recognition and upload.
 */
package com.obrarel.ekyc110.model;

import android.graphics.Bitmap;

public class PassportInfo {

    private Bitmap frontImage;

    public Bitmap getFrontImage() {
        return frontImage;
    }

    public void setFrontImage(Bitmap frontImage) {
        this.frontImage = frontImage;
    }
}
