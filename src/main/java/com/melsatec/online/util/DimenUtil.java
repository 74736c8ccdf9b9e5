package com.melsatec.online.util;

import android.content.Context;

import com.melsatec.online.APP;

/**
 * Screen sizes and dp conversion.
 */
public final class DimenUtil {

    private DimenUtil() {
    }

    /**
     * screen width in px
     */
    public static int width() {
        return APP.context().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * dp2px, rounded to the nearest px
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
