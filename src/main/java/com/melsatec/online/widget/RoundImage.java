package com.melsatec.online.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cut to a circle (the user's avatar).
 */
public class RoundImage extends ImageView {

    private final Paint mMaskPaint;

    public RoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The picture fills the circle unless the layout asks for another scale type.
        if (attrs == null || attrs.getAttributeValue("http://schemas.android.com/apk/res/android",
                "scaleType") == null) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int w = getWidth() - left - getPaddingRight();
        int h = getHeight() - top - getPaddingBottom();
        // The picture is drawn into a layer, then everything outside the circle is cleared.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null,
                Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.drawCircle(left + w / 2f, top + h / 2f, Math.min(w, h) / 2f, mMaskPaint);
        canvas.restoreToCount(layer);
    }
}
