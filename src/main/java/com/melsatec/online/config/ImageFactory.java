/*
 * Puts a bitmap into an ImageView from one of three sources, tried in order. The first is an
 * in-memory LRU cache keyed by the source string. The second is a file in the app's private
 * storage, named after the source with '/' replaced by '_'. The last is an HTTP download on a
 * background task. A downloaded bitmap is added to the memory cache and, when saveToFile is set,
 * written to that private file so later calls find it without the network; the cache and context
 * are static and shared by every caller.
 */
package com.melsatec.online.config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import com.melsatec.online.APP;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageFactory {
    /**
     * LruCache with the default sizeOf counts entries, so 20 means twenty bitmaps whatever their
     * byte size; the least recently used one is evicted beyond that.
     */
    static private LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(20);
    static private Context context = APP.context();

    private ImageFactory() {
    }

    public static void showImage(ImageView iv, String imageSource) {
        showImage(iv, imageSource, false);
    }

    public static void showImage(ImageView iv, final String imageSource, final boolean saveToFile) {
        Bitmap bitmap = memoryCache.get(imageSource);
        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
            return;
        }

        // A bitmap read from the private file is not put into the memory cache, so each later call
        // for the same source reads and decodes the file again.
        bitmap = loadBitmap(imageSource);
        if (bitmap == null) {
            // The download runs off the main thread, while onPostExecute runs on the main thread,
            // so the view, cache and file updates below happen there.
            new ImageTask(iv, imageSource) {
                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (getImageViewReference() == null) {
                        return;
                    }

                    // The view is held weakly; if it was collected during the download, the result
                    // is neither shown nor cached nor saved.
                    ImageView iv = getImageViewReference().get();
                    if (iv != null && bitmap != null) {
                        iv.setImageBitmap(bitmap);
                        memoryCache.put(imageSource, bitmap);
                        if (saveToFile) {
                            saveBitmap(bitmap, imageSource);
                        }
                    }
                }
            }.execute();
        } else {
            iv.setImageBitmap(bitmap);
        }
    }

    private static void saveBitmap(Bitmap bitmap, String picName) {
        try {
            FileOutputStream fos = context.openFileOutput
                    (picName.replace('/', '_'), Context.MODE_PRIVATE);
            // PNG is lossless, so the encoder ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Bitmap loadBitmap(String picName) {
        Bitmap bitmap = null;
        try {
            FileInputStream fis = context.openFileInput(picName.replace('/', '_'));
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException fnfe) {
            bitmap = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    static class ImageTask extends AsyncTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String imageURL;

        public ImageTask(ImageView iv, String url) {
            imageViewReference = new WeakReference<>(iv);
            imageURL = url;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return getImage(imageURL);
        }

        public WeakReference<ImageView> getImageViewReference() {
            return imageViewReference;
        }

        private static Bitmap getImage(String urlString) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.connect();
                // Any status other than 200, or any exception, yields null, and onPostExecute then
                // leaves the view unchanged.
                if (connection.getResponseCode() == 200) {
                    return BitmapFactory.decodeStream(connection.getInputStream());
                }
                return null;
            } catch (Exception e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
