package com.melsatec.online.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melsatec.online.R;

/**
 * A busy prompt: a spinner and a text in a popup over the whole window, which takes every touch
 * while it shows. It does not take the back key, so the activity decides what back does.
 */
public class LoadingPrompt {

    private final PopupWindow mPopup;
    private final TextView mText;

    public LoadingPrompt(Activity activity) {
        View content = LayoutInflater.from(activity).inflate(R.layout.aty_login_popup, null);
        mText = (TextView) content.findViewById(R.id.pop_up_text);
        mPopup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, false);
    }

    /**
     * shows the prompt over the window of anchor, or only changes its text if it already shows
     *
     * @param anchor a view attached to the window
     * @param text   the text; an empty text leaves only the spinner
     */
    public void show(View anchor, String text) {
        mText.setText(text);
        mText.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
        if (!mPopup.isShowing()) {
            mPopup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    public void dismiss() {
        if (mPopup.isShowing()) {
            mPopup.dismiss();
        }
    }

    public boolean isShowing() {
        return mPopup.isShowing();
    }
}
