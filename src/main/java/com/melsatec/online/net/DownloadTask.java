/*
 * Copies the body of a URL to a local file path on a background thread, in 2048-byte chunks. The
 * task returns nothing, so whether the file exists after onPostExecute is the only sign of
 * success. The connection is disconnected in the finally block whenever it was opened.
 */
package com.melsatec.online.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<Void, Void, Void> {

    private String urlString;
    private String filePath;
    private Context context;
    
    public DownloadTask(String url, Context context, String filePath) {
        urlString = url;
        this.context = context;
        this.filePath = filePath;
    }

    @Override
    protected Void doInBackground(Void... params) {

        HttpURLConnection connection = null;
        BufferedInputStream is = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            is = new BufferedInputStream(connection.getInputStream());
            fos = new FileOutputStream(filePath);
            
            byte[] bytes = new byte[2048];
            int bufRead;
            while ((bufRead = is.read(bytes)) != -1) {
                fos.write(bytes, 0, bufRead);
            }
            
            is.close();
            // Flushing before close pushes the last chunk to the file before onPostExecute can
            // look at it.
            fos.flush();
            fos.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
                if (is != null) is.close();
            } catch (IOException ignored) {
            }
            // No file is left, so the caller cannot take a failed download for a finished one.
            new File(filePath).delete();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }   
    }
}
