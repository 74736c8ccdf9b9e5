/*
 * Loads remote images into views or Picasso targets through the application-wide context, and
 * saves, reloads and downsamples bitmaps on local storage. The three load overloads differ only in
 * what they attach: nothing extra, placeholder and error drawables, or a custom Target. saveBitmap
 * and loadBitmapFromFile pair by file name inside the app's private files directory, so a name
 * written by one is read back by the other.
 */
package com.melsatec.online.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.melsatec.online.APP;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picasso Utils to load url
 */
public class PicassoUtil {
    /**
     * Private constructor to prevent create the object
     */
    private PicassoUtil() {
    }

    /**
     * load url to specific image view
     *
     * @param iv  ImageView
     * @param url String
     */
    public static void load(ImageView iv, String url) {
        Picasso.with(APP.context())
                .load(url)
                .into(iv);
    }

    /**
     * load url to specific image view
     *
     * @param iv  ImageView
     * @param url String
     */
    public static void load(ImageView iv, String url, int defId, int errId) {
        Picasso.with(APP.context())
                .load(url)
                .placeholder(defId)
                .error(errId)
                .into(iv);
    }

    /**
     * load url to specific image view target
     *
     * @param target Target
     * @param url    String
     */
    public static void load(Target target, String url) {
        Picasso.with(APP.context())
                .load(url)
                .into(target);
    }


    /**
     * Writes a PNG, replacing any file of the same name; returns false on an IOException,
     * including when the file cannot be opened.
     */
    public static boolean saveBitmap(Bitmap b, String picName) {
        try {
            File file = APP.context().getFilesDir();
            FileOutputStream fos = new FileOutputStream(file.getAbsolutePath() + File.separator + picName);
            b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static Bitmap loadBitmapFromFile(String picName) {
        Bitmap b = null;
        try {
            File file = APP.context().getFilesDir();
            FileInputStream fis = new FileInputStream(file.getAbsolutePath() + File.separator + picName);
            // decodeStream returns null for data it cannot decode, so null can also mean an
            // unreadable file.
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            // A missing file is an expected case and yields null without printing a stack trace.
            b = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    public static Bitmap getScaledBitmap(String filePath, int maxLength) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options; no pixels are decoded.
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        int scale = 1;
        // Only the width sets the factor: width 1000 with maxLength 300 gives 1000 / 300 + 1 = 4.
        // maxLength must be positive, since zero divides by zero whenever the width is positive.
        if (options.outWidth > maxLength) {
            scale = (options.outWidth / maxLength) + 1;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        // The second pass decodes pixels with the sample factor, shrinking both dimensions.
        bitmap = BitmapFactory.decodeFile(filePath, options);
        return bitmap;
    }

}
