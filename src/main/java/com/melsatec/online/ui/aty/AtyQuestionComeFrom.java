/*
 * Shows one Exercise, passed as the Exercise extra, in an FgtExerAnswer fragment in SHOW_MODE on a
 * swipe-back screen; the screen closes when its callback method runs.
 */
package com.melsatec.online.ui.aty;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.melsatec.online.R;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.ui.fgt.FgtExerAnswer;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 描    述：显示答案距的界面<br>
 */
public class AtyQuestionComeFrom extends SwipeBackActivity implements FgtExerAnswer.CallBack {
    public Exercise mExercise;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aty_question_come_from);

        mExercise = getIntent().getExtras().getParcelable("Exercise");
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_voice_btn);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.student_prompt);

        // right swipe back
        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        // A swipe starting anywhere in the left half of the screen closes it, because the edge
        // size is half the display width in pixels.
        mSwipeBackLayout.setEdgeSize(getResources().getDisplayMetrics().widthPixels / 2);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame, FgtExerAnswer.newInstance(0, mExercise, 10, FgtExerAnswer.SHOW_MODE)).commit();
    }

    @Override
    public void callback() {
        finish();
    }
}
