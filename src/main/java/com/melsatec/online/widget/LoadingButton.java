/*
 * Draws a circular download button whose look depends on status, which holds one of the Lesson
 * constants. Each state draws an outlined circle and an icon. DOWNLOAD and PAUSE also draw a
 * progress arc clockwise from twelve o'clock, and FINISH uses a green circle instead. init creates
 * the paints and loads the four icons. onLayout derives the centre, radius, arc oval and icon size
 * from the laid-out size, and onDraw uses those values. setStatus and setCurrentProgress store
 * their value and call invalidate, so the next draw reflects it.
 */
package com.melsatec.online.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.melsatec.online.R;
import com.melsatec.online.model.Lesson;

public class LoadingButton extends View {

    // start of download button drawables
    private Drawable mCommonDrawable;
    private Drawable mCompleteDrawable;
    private Drawable mWaitDrawable;
    private Drawable mPauseDrawable;
    // end of download button drawables

    private Paint mArcPaint;
    private Paint mFillCirclePaint;


    int currentProgress;
    /**
     * No method here changes totalProgress from 100, so currentProgress works as a percentage.
     */
    int totalProgress;

    /**
     * 可设置的参数：下载过程中的未知状态image，等待回复，下载中，暂停，下载完成
     * 分别对应5个状态
     */
    int status;


    int radius;
    RectF oval;

    private int width;
    private int height;
    private int drawableSize;
    private int centerX;
    private int centerY;
    private int start = 0;

    public LoadingButton(Context context) {
        this(context, null, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        currentProgress = 1;
        totalProgress = 100;
        status = Lesson.COMMON;
        init(context, attrs, defStyleAttr);
    }

    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Converts 1 dp to pixels for both stroke widths; the cast truncates, so at density 2.5
        // the result is 2 px.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics());
        mArcPaint = new Paint();
        mArcPaint.setColor(0xFF84C00B);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(strokeWidth);
        mArcPaint.setAntiAlias(true);

        mFillCirclePaint = new Paint();
        mFillCirclePaint.setColor(0xFFE6E6FF);
        mFillCirclePaint.setStyle(Paint.Style.STROKE);
        mFillCirclePaint.setStrokeWidth(strokeWidth);
        mFillCirclePaint.setAntiAlias(true);

        mCommonDrawable = getResources().getDrawable(R.mipmap.ic_download_common);
        mCompleteDrawable = getResources().getDrawable(R.mipmap.ic_download_ok);
        mWaitDrawable = getResources().getDrawable(R.mipmap.ic_download_wait);
        mPauseDrawable = getResources().getDrawable(R.mipmap.ic_download_pause);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
        centerX = width / 2;
        centerY = height / 2;
        start = width / 4;

        // Icon size is 35% of the width, so a 100 px wide view gets a 35 px icon. Height plays no
        // part.
        drawableSize = (int) (width * 0.7 / 2);// 按钮图片大小
        mCommonDrawable.setBounds(0, 0, drawableSize, drawableSize);
        mCompleteDrawable.setBounds(0, 0, drawableSize, drawableSize);
        mWaitDrawable.setBounds(0, 0, drawableSize, drawableSize);
        mPauseDrawable.setBounds(0, 0, drawableSize, drawableSize);

        // The circle's diameter is a little under half the width. With width 100, centerX is 50
        // and the radius is 23, so the oval spans 27 to 73 on both axes around the centre.
        radius = centerX / 2 - 2;
        oval = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 根据不同状态来画button
        switch (status) {
            case Lesson.COMMON:
                // 状态1， 初始化
                mFillCirclePaint.setColor(0xFFE6E6FF);
                canvas.drawCircle(centerX, centerY, radius, mFillCirclePaint);
                // The icons are bounded at (0,0), so moving the origin by the centre minus half
                // the icon size centres them. With a 100 px view and a 35 px icon, the shift is 50
                // - 17 = 33.
                canvas.translate(centerX - drawableSize / 2, centerY - drawableSize / 2);
                mCommonDrawable.draw(canvas);
                break;

            case Lesson.WAIT:
                // 状态2，等待状态
                mFillCirclePaint.setColor(0xFFE6E6FF);
                canvas.drawCircle(centerX, centerY, radius, mFillCirclePaint);
                canvas.translate(centerX - drawableSize / 2, centerY - drawableSize / 2);
                mWaitDrawable.draw(canvas);
                break;

            case Lesson.DOWNLOAD:
                // 状态3， 下载中状态
                mFillCirclePaint.setColor(0xFFE6E6FF);
                canvas.drawCircle(centerX, centerY, radius, mFillCirclePaint);
                // The multiplication comes before the integer division, so progress 25 of 100
                // gives 9000 / 100 = 90 degrees. A start angle of -90 begins the arc at the top.
                canvas.drawArc(oval, -90, currentProgress * 360 / totalProgress, false, mArcPaint);
                canvas.translate(centerX - drawableSize / 2, centerY - drawableSize / 2);
                mCommonDrawable.draw(canvas);
                break;

            case Lesson.PAUSE:
                mFillCirclePaint.setColor(0xFFE6E6FF);
                canvas.drawCircle(centerX, centerY, radius, mFillCirclePaint);
                canvas.drawArc(oval, -90, currentProgress * 360 / totalProgress, false, mArcPaint);
                canvas.translate(centerX - drawableSize / 2, centerY - drawableSize / 2);
                mPauseDrawable.draw(canvas);
                break;

            case Lesson.FINISH:
                mFillCirclePaint.setColor(0xFF84C00B);
                // Uses the smaller of icon size and radius, so a 100 px view draws the green
                // circle with radius min(35, 23) = 23.
                canvas.drawCircle(centerX, centerY, Math.min(drawableSize, radius), mFillCirclePaint);
                canvas.translate(centerX - drawableSize / 2, centerY - drawableSize / 2);
                mCompleteDrawable.draw(canvas);
                break;
            // Any status outside the five constants draws nothing.
            default:
                break;
        }
    }

    /**
     * 设置状态
     * @param status
     */
    public void setStatus(int status) {
        this.status = status;
        invalidate();
    }

    /**
     * 设置当前进度
     * @param currentProgress
     */
    public void setCurrentProgress(int currentProgress) {
        // The value is not clamped, so anything above totalProgress gives a sweep past 360
        // degrees.
        this.currentProgress = currentProgress;
        invalidate();
    }
}
