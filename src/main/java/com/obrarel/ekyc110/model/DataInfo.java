/*
 * Static facade that saves and loads bitmaps through one shared BitmapStore; init stores the
 * directory that down and setImage write into, so it must run before either.
 */
package com.obrarel.ekyc110.model;

import android.graphics.Bitmap;

import com.obrarel.ekyc110.helper.BitmapStore;

import java.io.File;
import java.io.FileNotFoundException;

@Deprecated
public class DataInfo {

    static File dir;
    static BitmapStore bitmapStore = new BitmapStore();

    public static Bitmap down(Bitmap bitmap){
        return bitmapStore.saveAndDecodeScaled(dir,bitmap);
    }

    /**
     * Returns null when the file is missing; other exceptions from the store reach the caller,
     * while the String overload turns every exception into null.
     */
    public static Bitmap getImage(File imgFile){
        Bitmap bitmap = null;
        try {
             bitmap = bitmapStore.loadBitmapFromFile(imgFile);
        }catch (FileNotFoundException ignored){}
        return bitmap;
    }

    public static Bitmap getImage(String imgPath){
        try {
            File f=new File(imgPath);
            return getImage(f);
        }catch (Exception ex){
            return null;
        }
    }
    public static void init(File mainDir){
        dir = mainDir;
    }

    public static File setImage(Bitmap bm){
        return bitmapStore.saveBitmapAsJpeg(dir,bm);
    }
}
