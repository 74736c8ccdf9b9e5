package com.melsatec.online.widget;

import android.os.CountDownTimer;
import android.widget.Button;

import com.melsatec.online.R;

/**
 * Drives a button through a count down: while it runs the button is disabled and shows the
 * seconds left; at the end it shows its text again and is enabled.
 */
public class CountDownButton {

    private final Button mButton;
    private final String mText;
    private final int mTotalSeconds;
    private final CountDownTimer mTimer;

    /**
     * @param button       the button to drive
     * @param text         the text shown when the count down ends
     * @param totalSeconds length of the count down
     * @param stepSeconds  seconds between two updates of the button
     */
    public CountDownButton(Button button, String text, int totalSeconds, int stepSeconds) {
        mButton = button;
        mText = text;
        mTotalSeconds = totalSeconds;
        mTimer = new CountDownTimer(totalSeconds * 1000L, stepSeconds * 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                showSeconds((millisUntilFinished + 999) / 1000);
            }

            @Override
            public void onFinish() {
                mButton.setText(mText);
                mButton.setEnabled(true);
            }
        };
    }

    /**
     * starts the count down, from the beginning if it already runs
     */
    public void start() {
        mTimer.cancel();
        mButton.setEnabled(false);
        showSeconds(mTotalSeconds);
        mTimer.start();
    }

    private void showSeconds(long seconds) {
        mButton.setText(mButton.getContext().getString(R.string.count_down_seconds, seconds));
    }
}
