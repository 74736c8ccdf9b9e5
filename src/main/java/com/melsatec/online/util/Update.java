/*
 * Asks a version endpoint for the latest release and, when it is newer than 1.1.0, offers to
 * download and install an APK. checkVersionUpdate posts the app name, reads version1 to version3,
 * url and description from the JSON reply and passes them to showDialog. Accepting the dialog
 * streams the APK into the app's files directory on APP's thread pool and opens it with an
 * ACTION_VIEW intent through a FileProvider URI; declining does nothing.
 */
package com.melsatec.online.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.support.v4.util.ArrayMap;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.ui.BaseActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {
    public static void checkVersionUpdate(WeakReference<BaseActivity> atyRef) {
        // The weak reference is resolved once, and the callback below keeps this strong reference
        // to use when the reply arrives.
        final BaseActivity aty = atyRef.get();

        ArrayMap<String, Object> para = new ArrayMap<>();
        para.put("name", "keju-android");

        String url = "http://www.vendor.example/app/version/getLatest";

        OkHttpUtils.post(url, para, aty.tag(), new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject json = new JSONObject(s);
                    // A missing key or non-numeric value throws JSONException, which is printed
                    // and ends the check without a dialog.
                    int version1 = json.getInt("version1");
                    int version2 = json.getInt("version2");
                    int version3 = json.getInt("version3");

                    final String url = json.getString("url"); // APK address

                    // && binds tighter than ||, so this holds for anything above 1.1.0: 1.1.1,
                    // 1.2.0 and 2.0.0 pass, while 1.1.0 and 1.0.9 do not.
                    if (version1 > 1 || version1 == 1 && version2 > 1
                            || version1 == 1 && version2 == 1 && version3 > 0) {// new version appeared
                        showDialog(aty, aty.getString(R.string.new_version_found) + ": "
                                + version1 + "." + version2 + "." + version3,
                                json.getString("description"), url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showDialog(final Activity aty, String title,
                                   String message, final String url) {
        new AlertDialog.Builder(aty)
                .setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The file name is fixed, so each download overwrites the previous
                                // APK.
                                final String filePath = APP.context().getFilesDir()
                                        + File.separator + "keju.apk";
                                // syncPost hands back the response directly rather than through a
                                // callback, so the download runs on the pool instead of the UI
                                // thread.
                                APP.threadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {

                                        // try-with-resources closes the output file before the
                                        // installer is launched and closes all three streams on
                                        // failure; any IOException ends the task without launching
                                        // the installer.
                                        try (InputStream is = OkHttpUtils.syncPost(url, null).body().byteStream();
                                             BufferedInputStream bis = new BufferedInputStream(is);
                                             FileOutputStream fos = new FileOutputStream(filePath)) {
                                            byte[] bytes = new byte[2048];
                                            int bufRead;
                                            // Copies in 2048-byte chunks, writing only the count
                                            // actually read each time.
                                            while ((bufRead = bis.read(bytes)) != -1) {
                                                fos.write(bytes, 0, bufRead);
                                            }
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            // getUriForFile needs a FileProvider whose authority
                                            // is the package name plus .files and whose paths
                                            // cover the files directory; the read grant lets the
                                            // installer open the content URI.
                                            intent.setDataAndType(FileProvider.getUriForFile(aty, aty.getPackageName()
                                                    + ".files", new File(filePath)), "application/vnd.android.package-archive");
                                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            aty.startActivity(intent);
                                        } catch (IOException e) {
                                        }
                                    }
                                });
                            }

                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
                            // Declining only dismisses the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }
}
