/*
 * Shows the exercise a question came from, under a white-text toolbar, by placing an FgtExerAnswer
 * in SHOW_MODE for the Exercise extra; when that fragment calls back, the screen closes.
 */
package com.melsatec.online.ui.question;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.melsatec.online.R;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.exercise.FgtExerAnswer;

public class AtyQuestionComeFrom extends BaseActivity implements FgtExerAnswer.CallBack {
    private static final String TAG = "AtyQuestionComeFrom";

    public Exercise mExercise;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_question_come_from);

        // The key is the capitalised "Exercise", unlike the lowercase keys used by the other
        // question screens.
        mExercise = getIntent().getExtras().getParcelable("Exercise");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.question_come_from);
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.content_frame,
                FgtExerAnswer.newInstance(0,mExercise,10,FgtExerAnswer.SHOW_MODE)).commit();
    }

    @Override
    public void callback() {
        finish();
    }

    @Override
    public String tag() {
        return TAG;
    }

}
