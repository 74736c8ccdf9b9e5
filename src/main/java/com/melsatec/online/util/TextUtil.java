/*
 * Converts dp to pixels and turns exercise markup into a sequence of views. setTextForExercise
 * unescapes three HTML entities, then walks the #imgsrc="…"# markers in order, adding a TextView
 * for any text before each marker and an ImageView loaded through PicassoUtil for the marker
 * itself, and finally a TextView for trailing text.
 */
package com.melsatec.online.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatec.online.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utils for TextView
 */
public final class TextUtil {
    /**
     * Private constructor to prevent create the object
     */
    private TextUtil() {
    }

    /**
     * The platform conversion is used without rounding, so the result can be fractional; dip2px
     * rounds instead.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * set Exercise Text
     *
     * @param llOptionTitle ViewGroup to addView
     * @param input         input string
     * @param context       context
     * @param isTitle       is Title or Option
     */
    public static void setTextForExercise(LinearLayout llOptionTitle, String input,
                                          Context context, boolean isTitle) {

        // &amp; is replaced last, so an input of &amp;lt; becomes the literal text &lt; rather
        // than <.
        String trans = input.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        int sStart = 0;
        int sEnd = trans.length();

        // The lazy .*? stops at the first closing quote and hash, so two markers on one line stay
        // separate matches.
        Pattern pattern = Pattern.compile("#imgsrc=\".*?\"#");
        Matcher m = pattern.matcher(trans);
        // end stays 0 when no marker matches, making the whole string one trailing text view
        // below.
        int end = 0;

        while (m.find()) {
            int start = m.start();
            end = m.end();

            if (start != sStart) {
                TextView tv = new TextView(context);
                tv.setTextSize(16);
                // A single newline just before a marker is dropped; start is above sStart here, so
                // start - 1 is in range.
                if (trans.charAt(start - 1) == '\n')
                    tv.setText(trans.substring(sStart, start - 1));
                else
                    tv.setText(trans.substring(sStart, start));
                llOptionTitle.addView(tv);
            }

            ImageView iv = new ImageView(context);
            // Images are square: 100 dp for a title, 48 dp for an option.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isTitle ? 100 : 48, context.getResources().getDisplayMetrics());
            // The cover drawable shows until Picasso replaces it with the loaded image.
            iv.setImageResource(R.mipmap.cover);

            // Strips the 9-character prefix #imgsrc=" and the 2-character suffix "#, so
            // #imgsrc="a.png"# yields a.png.
            PicassoUtil.load(iv, trans.substring(start + 9, end - 2));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    size, size
            );

            llOptionTitle.addView(iv, lp);

            // next text segment begins after this image
            sStart = end;
        }

        // Empty input, or input ending in a marker, adds no trailing view; a newline right after
        // the last marker is skipped.
        if (end != sEnd) {
            TextView tv = new TextView(context);
            tv.setTextSize(16);
            if (trans.charAt(end) == '\n')
                tv.setText(trans.substring(end + 1, sEnd));
            else
                tv.setText(trans.substring(end, sEnd));
            llOptionTitle.addView(tv);
        }
    }

    /**
     * dp2px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to nearest: 3 dp at density 1.5
        // gives 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }
}
