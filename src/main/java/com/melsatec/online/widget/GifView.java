package com.melsatec.online.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.melsatec.online.APP;
import com.melsatec.online.util.OkHttpUtils;

import java.io.IOException;

import okhttp3.Response;

/**
 * Plays a GIF downloaded from a URL, over and over, as wide as the view may be and as high as
 * its aspect ratio asks. A list row may give it another URL at any time: the download for an
 * older URL is then ignored, and the same URL again changes nothing.
 */
public class GifView extends View {

    private static final String TAG = "GifView";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private String mUrl;
    private Movie mMovie;
    private long mStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie draws only on a software canvas
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * downloads the GIF at url in the background and plays it when it is there
     */
    public void initMovieWithUrl(final String url) {
        if (url.equals(mUrl)) {
            return;
        }
        mUrl = url;
        mMovie = null;
        requestLayout();
        invalidate();
        APP.threadPool().execute(new Runnable() {
            @Override
            public void run() {
                final Movie movie = download(url);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(mUrl)) {
                            return;
                        }
                        mMovie = movie;
                        if (movie == null) {
                            // the next bind tries again
                            mUrl = null;
                        }
                        mStart = SystemClock.uptimeMillis();
                        requestLayout();
                        invalidate();
                    }
                });
            }
        });
    }

    /**
     * the GIF at url, or null if it can't be had
     */
    private static Movie download(String url) {
        try {
            Response response = OkHttpUtils.syncPost(url, null);
            try {
                if (!response.isSuccessful()) {
                    return null;
                }
                byte[] bytes = response.body().bytes();
                return Movie.decodeByteArray(bytes, 0, bytes.length);
            } finally {
                response.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            return null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
            return;
        }
        int width = resolveSize(mMovie.width(), widthMeasureSpec);
        int height = resolveSize(mMovie.height() * width / mMovie.width(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null) {
            return;
        }
        int duration = mMovie.duration();
        mMovie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - mStart) % duration) : 0);
        // scaled to fit and centred
        float scale = Math.min((float) getWidth() / mMovie.width(),
                (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2,
                (getHeight() - mMovie.height() * scale) / 2);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        if (duration > 0) {
            // next frame
            postInvalidateOnAnimation();
        }
    }
}
