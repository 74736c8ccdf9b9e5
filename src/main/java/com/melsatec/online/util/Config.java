/*
 * Static helpers with no shared state. They cover server date display, MD5 hex strings, preference
 * key names, device and version strings, and a CPU box blur for bitmaps. The lesson download key
 * getters only pass through to VideoDownloadUtil, so both read the same keys.
 */
package com.melsatec.online.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.melsatec.online.APP;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Config {

    private Config() {
    }

    /**
     * server date (ISO 8601, UTC, e.g. 2016-03-01T08:30:00.000Z) to local "yyyy-MM-dd HH:mm"
     */
    public static String dateTransform(String date) throws ParseException {
        // parse(String) stops after the seconds, so ".000Z" is ignored and only the explicit UTC
        // zone applies. At UTC+8, 08:30:00 shows as 16:30.
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        in.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = in.parse(date);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(d);
    }

    /**
     * lower-case hex MD5 of the UTF-8 bytes
     */
    public static String stringMD5(String input) {
        try {
            // b & 0xff turns the signed byte into 0..255, so byte -1 prints as "ff", not as a
            // sign-extended value. The result is always 32 hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            // Java platforms must support both MD5 and UTF-8, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * SharedPreferences key of a course's table (the /course/getSubjects reply)
     */
    public static String getCourseTableKey(String courseId) {
        return "course.table." + courseId;
    }

    /**
     * keys of a lesson's download in SharedPreferences "com.melsatec.online.lesson", as
     * util/VideoDownloadUtil reads them (called by the older classes only)
     */
    public static String getLessonDownloadState(String lessonId) {
        return VideoDownloadUtil.spGetLessonStateKey(lessonId);
    }

    public static String getLessonDownloadProgress(String lessonId) {
        return VideoDownloadUtil.spGetLessonProgressKey(lessonId);
    }

    public static String getLessonDownloadLength(String lessonId) {
        return VideoDownloadUtil.spGetLessonLengthKey(lessonId);
    }

    public static String getLessonVideoPath(String lessonId) {
        return VideoDownloadUtil.spGetLessonPathKey(lessonId);
    }

    /**
     * the course cover's URL, as ui/main/CourseAdapter loads and caches it
     */
    public static String getPicName(String courseId) {
        return "http://stat.lessonsite.example/img/course/" + courseId + "/cover.jpg";
    }

    public static String getAppVersion() {
        Context context = APP.context();
        try {
            // Returns "" instead of throwing when the package can't be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * the User-Agent of net/NetTask's requests
     */
    public static String getUA() {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") online/" + getAppVersion();
    }

    public static String getPhoneInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }

    /**
     * a blurred copy (box blur of the given radius), or null for null
     */
    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        if (source == null) {
            return null;
        }
        // pix is row-major, w*h pixels. The first pass blurs rows (step 1, rows w apart); the
        // second blurs columns (step w, columns 1 apart). Together they average a square window of
        // up to (2r+1)x(2r+1) pixels.
        int w = source.getWidth(), h = source.getHeight();
        int[] pix = new int[w * h];
        source.getPixels(pix, 0, w, 0, 0, w, h);
        boxBlur(pix, w, h, radius, 1, w);
        boxBlur(pix, h, w, radius, w, 1);
        Bitmap blurred = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pix, 0, w, 0, 0, w, h);
        return blurred;
    }

    /**
     * blurs every line of pix in place: a line has len pixels step apart, lines lineStep apart
     */
    private static void boxBlur(int[] pix, int len, int lines, int r, int step, int lineStep) {
        // Each line is copied first because pix is written in place; without the copy, later
        // pixels would average values already blurred.
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                line[i] = pix[base + i * step];
            }
            for (int i = 0; i < len; i++) {
                // The window is clipped at the ends. With r=2, pixel 0 averages pixels 0..2 (n=3)
                // and a middle pixel averages 5; r=0 gives n=1 and leaves the line unchanged.
                int from = Math.max(0, i - r), to = Math.min(len - 1, i + r), n = to - from + 1;
                int a = 0, red = 0, g = 0, b = 0;
                for (int j = from; j <= to; j++) {
                    int c = line[j];
                    // Alpha uses >>> so the sign bit isn't spread. Each channel is summed on its
                    // own and later divided with truncation.
                    a += c >>> 24;
                    red += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // The four averages, each 0..255, are packed back into one ARGB int.
                pix[base + i * step] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
            }
        }
    }
}
