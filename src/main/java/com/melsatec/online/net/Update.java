/*
 * Asks the server whether a newer app release exists and, if so, offers to download and open it.
 * checkVersionUpdate posts the app name through NetTask. Its onPostExecute parses three version
 * numbers, compares them with a hard-coded installed version, and shows a dialog only while the
 * Activity is still alive. Accepting starts a DownloadTask to a fixed file on external storage.
 * The package installer is opened only if that file names the same package as the running app and
 * carries exactly the same set of signing certificates.
 */
package com.melsatec.online.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;

import com.melsatec.online.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    /**
     * The Activity is held weakly, so a reply that arrives after the screen is gone is dropped
     * rather than touching a destroyed Activity.
     */
    public static void checkVersionUpdate(final WeakReference<Activity> atyRef) {
        JSONObject para = new JSONObject();
        try {
            para.put("name", "keju-android");
            new NetTask("/app/version/getLatest", para.toString()) {
                @Override
                protected void onPostExecute(String s) {
                    Activity aty = atyRef.get();
                    // s is null after an exception and NETWORK_ERROR when offline or on a non-200
                    // reply; both are skipped silently, and the isFinishing check keeps a dialog
                    // off a closing Activity.
                    if(aty != null && !aty.isFinishing() && s != null && !s.equals(NetTask.NETWORK_ERROR)) {
                        try {
                            JSONObject json = new JSONObject(s);
                            int v1 = json.getInt("version1");
                            int v2 = json.getInt("version2");
                            int v3 = json.getInt("version3");
                            String link = json.getString("url");
                            // Newer than the installed 0.8.1
                            if(v1 > 0 ||
                                    (v1 == 0 && v2 > 8) ||
                                    (v1 == 0 && v2 == 8 && v3 > 1) ) {
                                // Reached for e.g. 0.9.0 (v2 > 8) or 0.8.2 (v3 > 1) but not for
                                // 0.8.1 or 0.7.5; the title shows the server's number as v1.v2.v3.
                                String title = aty.getString(R.string.question_content_hint)+": "+v1+"."+v2+"."+v3;
                                String desc = json.getString("description");
                                showDialog(aty, title, desc, link);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void showDialog(final Activity aty, String title,
                               String message, final String url) {
        new AlertDialog.Builder(aty)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The path is fixed, so each download replaces the keju.apk left
                                // by an earlier one.
                                final String filePath = Environment.getExternalStorageDirectory() + File.separator + "keju.apk";
                                new DownloadTask(url, aty, filePath) {
                                    @Override
                                    protected void onPostExecute(Void s) {
                                        // DownloadTask deletes the file when the copy fails, so
                                        // getPackageArchiveInfo then finds nothing and no
                                        // installer is opened.
                                        if (!isSignedLikeInstalledApp(aty, filePath)) {
                                            return;
                                        }
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                                        aty.startActivity(intent);
                                    }
                                }.execute();
                            }
                        })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener() {
    
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    private static boolean isSignedLikeInstalledApp(Activity aty, String filePath) {
        PackageManager pm = aty.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
        // The archive must declare this app's own package name, so a file holding some other app
        // is never handed to the installer from here.
        if (archive == null || !aty.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(aty.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            // Missing or empty signature arrays fail outright, so two empty sets can never count
            // as a match.
            if (archiveSigs == null || installedSigs == null
                    || archiveSigs.length == 0 || installedSigs.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates but requires the same certificates on
            // both sides, e.g. an archive with one extra signer fails.
            return new HashSet<>(Arrays.asList(archiveSigs))
                    .equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
