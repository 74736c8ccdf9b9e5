/*
 * Wraps ViewPager so that, while canScroll is false, it takes every touch away from its pages and
 * from its own paging, and only watches for a fling. onInterceptTouchEvent claims each event,
 * onTouchEvent passes it to the GestureDetector and consumes it, and the detector's onFling calls
 * the registered listener for a mainly leftward fling. Setting canScroll to true hands both
 * methods back to the normal ViewPager behaviour.
 */
package com.melsatec.online.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 可拦截滑动的ViewPager，默认拦截所有触摸事件，自身不滑动，只监听滑动手势
 */
public class InterceptViewPager extends ViewPager {
    private static final String TAG = "InterceptViewPager";

    /**
     * 默认不可滑动，只监听滑动
     */
    boolean canScroll = false;

    /**
     * 监听拦截的接口回调
     */
    OnInterceptedListener onInterceptedListener;

    /**
     * 手势监听器，监听自己对滑动的处理
     */
    GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // These are start minus end in screen coordinates, so x is positive when the finger
            // moved left. For example, a fling from rawX 500 to 200 with 50 px of vertical drift
            // gives x = 300, which is greater than 50, so the callback fires.
            float x = e1.getRawX() - e2.getRawX();
            float y = e1.getRawY() - e2.getRawY();
            Log.d(TAG, "dx: " + x + " dy: " + y);
            if (x > 0 && x > Math.abs(y)) {
                onInterceptedListener.onIntercepted();
            }
            return true;
        }
    });

    public InterceptViewPager(Context context) {
        super(context);
    }

    public InterceptViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 是否拦截，false是拦截，true是不拦截
     * @param canScroll
     */
    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public boolean canScroll() {
        return canScroll;
    }

    /**
     * 监听拦截
     * @param onInterceptedListener
     */
    public void setOnInterceptedListener(OnInterceptedListener onInterceptedListener) {
        this.onInterceptedListener = onInterceptedListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            detector.onTouchEvent(ev);
            // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming
            // to this view, so the detector sees the whole fling.
            return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canScroll) {
            // Claiming every event keeps the pages from ever getting touches and sends them all to
            // onTouchEvent.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public interface OnInterceptedListener {
        /**
         * 在这个ViewPager上向左快速滑动时，将会回调这个接口
         *
         */
        void onIntercepted();
    }

}
