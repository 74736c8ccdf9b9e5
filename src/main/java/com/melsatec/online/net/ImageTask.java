/*
 * Downloads a bitmap over HTTP on a background thread for an ImageView that is held weakly.
 * onPostExecute receives the bitmap, and getImageViewReference lets an overriding subclass reach
 * the view if it still exists. Paths are resolved against the site's fixed base address, and any
 * failure produces null.
 */
package com.melsatec.online.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageTask extends AsyncTask<Void, Void, Bitmap> {

    private final WeakReference<ImageView> imageViewReference;
    private String imageURL;
    private Context context;

    public ImageTask(ImageView iv, Context context, String url) {
        imageViewReference = new WeakReference<>(iv);
        imageURL = url;
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return getImage(imageURL);
    }

    public WeakReference<ImageView> getImageViewReference() {
        return imageViewReference;
    }

    private static Bitmap getImage(String urlString) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;
        try {
            // A path such as "/img/a.png" gets the base address put in front of it, while a string
            // that already starts with the base is used as it is.
            if(!urlString.startsWith("http://www.learnsite.example")) {
                urlString = "http://www.learnsite.example"+urlString;
            }
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Only a 200 reply is decoded; redirects and error statuses give null, as does a body
            // BitmapFactory cannot decode.
            if( connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                return bitmap;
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
