/*
 * Draws a circular progress indicator: a translucent filled circle, a smaller translucent circle
 * inside it, a green arc running clockwise from the top in proportion to progress out of 100, and
 * the percentage as centred text. onSizeChanged builds the three ovals and the stroke width from
 * the view width, and onDraw draws with them. setProgress updates both the arc and the text, then
 * redraws.
 */
package com.melsatec.online.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melsatec.online.R;

public class ProgressCircle extends View {
    private Paint arcPaint;
    private Paint smallCirclePaint;
    private Paint textPaint;

    private RectF bigOval;
    private RectF smallOval;
    private RectF centerOval;

    private Rect textBounds;

    private Context mContext;

    private float progress;
    private int width;
    private int height;

    private float textSize = 0f;
    private float strokeWidth = 0f;

    private String textString = "";

    public ProgressCircle(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        TypedArray arr = mContext.obtainStyledAttributes(
                attrs, R.styleable.ProgressCircle);
        // The textSize attribute defaults to 10 px.
        textSize = arr.getDimensionPixelSize(R.styleable.ProgressCircle_textSize, 10);
        arr.recycle();
        init();
    }

    private void init() {
        textBounds = new Rect();
        progress = 0;

        arcPaint = new Paint();
        arcPaint.setColor(0xFF68C04A);
        arcPaint.setStyle(Paint.Style.STROKE);
        // onDraw replaces this width with the size-based strokeWidth.
        arcPaint.setStrokeWidth(30);
        arcPaint.setAntiAlias(true);

        smallCirclePaint = new Paint();
        smallCirclePaint.setStyle(Paint.Style.FILL);
        smallCirclePaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(0xFF303030);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

    }


    public void setProgress(float progress) {
        this.progress = progress;
        // Float concatenation always includes a decimal part, so 42 shows as "42.0%" and 42.5 as
        // "42.5%".
        textString = progress + "%";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        smallCirclePaint.setColor(0x49E2EAE9);
        canvas.drawOval(bigOval, smallCirclePaint);
        smallCirclePaint.setColor(0x49FFFFFF);
        canvas.drawOval(smallOval, smallCirclePaint);
        arcPaint.setStrokeWidth(strokeWidth);
        // Progress is read as a percentage, so 25 sweeps 90 degrees clockwise from twelve o'clock.
        canvas.drawArc(centerOval, -90, progress * 360f / 100f, false, arcPaint);
        textPaint.getTextBounds(textString, 0, textString.length(), textBounds);
        // The text bounds sit above the baseline, so exactCenterY is negative, and subtracting it
        // moves the baseline down by half the text height. With height 200 and bounds from -20 to
        // 0, the baseline is at 110.
        canvas.drawText(textString, width / 2, (height / 2) - (textBounds.exactCenterY()), textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        width = getWidth();
        height = getHeight();
        // Integer division truncates before the result becomes a float: width 120 gives 10, and
        // width 100 gives 8.
        strokeWidth =  width / 12;
        bigOval = new RectF(0, 0, width, height);
        smallOval = new RectF(strokeWidth, strokeWidth,
                width - strokeWidth, width - strokeWidth);
        // The arc's path is inset by half the stroke, so the stroke fills the ring from the view
        // edge to the small oval. With width 120, the path runs from 5 to 115 and the stroke
        // covers 0 to 10 on each side. Both small ovals use width for their bottom edge, so they
        // stay circular in a taller view.
        centerOval = new RectF(strokeWidth / 2f, strokeWidth / 2f,
                width - strokeWidth / 2f, width - strokeWidth / 2f);
    }
}
