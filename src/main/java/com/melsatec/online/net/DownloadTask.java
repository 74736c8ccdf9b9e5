package com.melsatec.online.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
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
        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection)url.openConnection();
            BufferedInputStream is = new BufferedInputStream(connection.getInputStream());
            FileOutputStream fos = new FileOutputStream(filePath);
            
            byte[] bytes = new byte[2048];
            int bufRead;
            while ((bufRead = is.read(bytes)) != -1) {
                fos.write(bytes, 0, bufRead);
            }
            
            is.close();
            fos.flush();
            fos.close();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }   
    }
}
