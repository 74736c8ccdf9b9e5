/*
 * Makes a decoded copy of a video file on a background thread. It reads the source in 1024-byte
 * blocks, subtracts 13 from each byte, and writes the result to a new randomly named .mp4 in a
 * "config" folder under the cache directory. onPostExecute receives that copy's absolute path, or
 * null on failure. The Activity is held weakly so that an overriding onPostExecute can check it
 * still exists before using the path.
 */
package com.melsatec.online.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class DecryptTask  extends AsyncTask<Void, Void, String> {

    private final WeakReference<Activity> weakReference;
    private File video;
    private Context context;

    public DecryptTask(Context context, File video, Activity aty) {
        this.context = context;
        this.video = video;
        weakReference = new WeakReference<>(aty);
    }

    public WeakReference<Activity> getActivityReference() {
        return weakReference;
    }

    @Override
    protected String doInBackground(Void... params) {
        File videoDecrypted = null;
        FileOutputStream fos = null;
        try (FileInputStream fis = new FileInputStream(video)) {
            // The folder is created on demand; if mkdirs fails, opening the output stream throws
            // and the task returns null.
            File directory = new File(context.getCacheDir() + File.separator + "config" + File.separator);
            if(!directory.exists()) {
                if(directory.mkdirs()) {
                    Log.d("decrypt", "OK");
                }
            }
            // A UUID without dashes gives 32 hex characters, so tasks running at the same time
            // write to separate files.
            videoDecrypted = new File(directory, UUID.randomUUID().toString().replaceAll("-","") + ".mp4");
            fos = new FileOutputStream(videoDecrypted);
            byte[] bytes = new byte[1024];
            int length;
            while ((length = fis.read(bytes)) != -1) {
                for (int i = 0; i < bytes.length; i++) {
                    // Byte arithmetic wraps around, e.g. 5 - 13 gives -8 (0xF8), so each input
                    // value maps to exactly one output value.
                    bytes[i] -= 13;
                }
                // Only the first length bytes are written, so a short final block adds no leftover
                // data from the previous read.
                fos.write(bytes, 0, length);
            }
            fos.close();
            fis.close();
            return videoDecrypted.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                // The partial output is deleted, so a failed run leaves no half-written video in
                // the cache folder.
                videoDecrypted.delete();
            }
        }
        return null;
    }

}
