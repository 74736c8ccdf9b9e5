/*
 * Writes a decoded copy of a stored lesson video into a "config" folder under the app cache
 * directory on a background thread, and returns the copy's absolute path or null on failure. The
 * activity is held through a weak reference, so a subclass's onPostExecute can check whether it
 * still exists. getDecryptPath is static so the player can later delete the same folder.
 */
package com.melsatec.online.ui.video;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.melsatec.online.APP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class DecryptTask extends AsyncTask<Void, Void, String> {
    private File video;
    private final WeakReference<Activity> weakReference;
    private Context context;

    public DecryptTask(Context context, File video, Activity aty) {
        this.context = context;
        this.video = video;
        this.weakReference = new WeakReference<>(aty);
    }

    public WeakReference<Activity> getActivityReference() {
        return weakReference;
    }

    public static File getDecryptPath() {
        File cacheDir = APP.context().getCacheDir();
        // With no cache directory the result is null, and doInBackground then returns a null path.
        return cacheDir == null ? null : new File(cacheDir + File.separator + "config");
    }

    @Override
    protected String doInBackground(Void... params) {
        String path = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        File videoDecrypted = null;
        try {
            inputStream = new FileInputStream(video);
            File videoParentDir = getDecryptPath();
            if (videoParentDir != null) {
                if (!videoParentDir.exists())
                    if (videoParentDir.mkdir()) {
                        Log.d("decrypt", "OK");
                    }
                // A random UUID with its hyphens removed gives 32 hex characters plus ".mp4", so
                // each run makes a new file, and older copies stay until deleteVideo.
                videoDecrypted = new File(videoParentDir, UUID.randomUUID().toString().replaceAll("-", "") + ".mp4");
                outputStream = new FileOutputStream(videoDecrypted);
                byte[] bytes = new byte[1024];
                while (true) {
                    // Reads up to 1024 bytes; -1 marks the end of the file.
                    int readCount = inputStream.read(bytes);
                    if (readCount == -1) {
                        break;
                    }
                    // Undo the byte shift applied to stored videos
                    for (int i = 0; i < bytes.length; i++) {
                        // Byte arithmetic wraps around: a byte of 5 becomes -8, which is 248
                        // unsigned.
                        bytes[i] -= 13;
                    }
                    // Only the first readCount bytes are written, so stale bytes left in the
                    // buffer from an earlier read never reach the file.
                    outputStream.write(bytes, 0, readCount);
                }
                outputStream.close();
                inputStream.close();
                // The path is set only after both streams close, so any failure returns null.
                path = videoDecrypted.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // a partial copy is of no use
            if (videoDecrypted != null)
                videoDecrypted.delete();
        } finally {
            // Runs on both the success and failure paths; closing a file stream that is already
            // closed has no effect.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }
        }
        return path;
    }


}
