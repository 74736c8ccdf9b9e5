package com.melsatec.online.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.util.FormatUtils;

/**
 * Controls laid over a video: a bottom bar with play/pause, the played and the total time, a seek
 * bar and a full screen button, and a top view shown and hidden together with the bar. A touch
 * shows the controls, or hides them if they show; they also hide a few seconds after the last use.
 */
public class VideoControllerView extends FrameLayout {

    private static final int TIMEOUT = 3000;

    private MediaPlayerControl mPlayer;
    private View mTopView;
    private View mBar;
    private ImageButton mPauseButton;
    private ImageButton mFullScreenButton;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private boolean mShowing;
    private boolean mDragging;

    private final Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * refreshes the times, the seek bar and the play/pause button every second while shown
     */
    private final Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            updatePausePlay();
            if (mShowing && !mDragging) {
                postDelayed(this, 1000);
            }
        }
    };

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // the controls stay while the user drags
            mDragging = true;
            removeCallbacks(mShowProgress);
            removeCallbacks(mFadeOut);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser) {
                mCurrentTime.setText(FormatUtils.converLongTimeToStr(positionOf(progress)));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mPlayer.seekTo(positionOf(bar.getProgress()));
            mDragging = false;
            show();
        }
    };

    public VideoControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * the controller made from its layout, with layout params for root
     */
    public static VideoControllerView fromXML(Context context, FrameLayout root) {
        return (VideoControllerView) LayoutInflater.from(context)
                .inflate(R.layout.video_controller, root, false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBar = findViewById(R.id.video_controller_bar);
        mPauseButton = (ImageButton) findViewById(R.id.video_controller_pause);
        mFullScreenButton = (ImageButton) findViewById(R.id.video_controller_full_screen);
        mSeekBar = (SeekBar) findViewById(R.id.video_controller_seek);
        mCurrentTime = (TextView) findViewById(R.id.video_controller_time_current);
        mTotalTime = (TextView) findViewById(R.id.video_controller_time_total);
        mSeekBar.setOnSeekBarChangeListener(mSeekListener);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
                show();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlayer.toggleFullScreen();
                show();
            }
        });
    }

    /**
     * shows or hides the full screen button
     */
    public void enableFullScreen(boolean enabled) {
        mFullScreenButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * puts view at the top, to be shown and hidden with the controls
     *
     * @param view a view without parent; its layout height is kept
     */
    public void setTopView(View view) {
        mTopView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, view.getLayoutParams().height,
                Gravity.TOP));
        view.setVisibility(mShowing ? VISIBLE : GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        mSeekBar.setEnabled(player.canSeekBackward() || player.canSeekForward());
        updatePausePlay();
    }

    /**
     * lays the controller over anchor and shows the controls
     */
    public void setAnchorView(ViewGroup anchor) {
        anchor.addView(this);
        show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mShowing) {
                hide();
            } else {
                show();
            }
        }
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
    }

    /**
     * shows the controls and hides them again after TIMEOUT
     */
    private void show() {
        if (!mShowing) {
            mShowing = true;
            mBar.setVisibility(VISIBLE);
            if (mTopView != null) {
                mTopView.setVisibility(VISIBLE);
            }
        }
        removeCallbacks(mShowProgress);
        mShowProgress.run();
        removeCallbacks(mFadeOut);
        postDelayed(mFadeOut, TIMEOUT);
    }

    private void hide() {
        mShowing = false;
        mBar.setVisibility(GONE);
        if (mTopView != null) {
            mTopView.setVisibility(GONE);
        }
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
    }

    private void setProgress() {
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            mSeekBar.setProgress((int) (1000L * position / duration));
        }
        mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mCurrentTime.setText(FormatUtils.converLongTimeToStr(position));
        mTotalTime.setText(FormatUtils.converLongTimeToStr(duration));
    }

    private void updatePausePlay() {
        boolean playing = mPlayer.isPlaying();
        mPauseButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        mPauseButton.setEnabled(!playing || mPlayer.canPause());
    }

    /**
     * the play position in ms for a seek bar progress of 0 to 1000
     */
    private int positionOf(int progress) {
        return (int) ((long) mPlayer.getDuration() * progress / 1000);
    }

    /**
     * What the controller needs of the player.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }
}
