/*
 * Shows one exercise with its question, lettered options, tip and a next button. newInstance
 * stores index, exercise, total count and mode in the arguments, and onCreateView reads them back
 * and renders text through TextUtil. addOptions highlights the correct options and marks the
 * user's choices. In TOUCH_MODE the next button asks the host activity, cast to CallBack, to
 * advance; in SHOW_MODE the button is hidden.
 */
package com.melsatec.online.ui.exercise;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.ui.BaseFragment;
import com.melsatec.online.util.TextUtil;

import java.util.ArrayList;

public class FgtExerAnswer extends BaseFragment {
    public static final String TAG = "FgtExerAnswer";
    private Exercise exercise;
    private LinearLayout llOptions;
    private CallBack mCallBack;
    /**
     * 0 until onCreateView reads the mode argument; only SHOW_MODE hides the next button, so any
     * other value behaves like TOUCH_MODE.
     */
    private int mMode = 0;
    public static int SHOW_MODE = 1;
    public static int TOUCH_MODE = 2;

    /**
     * Defaults to TOUCH_MODE.
     */
    public static FgtExerAnswer newInstance(int i, Exercise exercise, int size) {
        return newInstance(i, exercise, size, TOUCH_MODE);
    }

    public static FgtExerAnswer newInstance(int i, Exercise exercise, int size, int mode) {
        FgtExerAnswer fgtExerAnswer = new FgtExerAnswer();
        Bundle args = new Bundle();
        args.putInt("ExerciseIndex", i);
        args.putParcelable("Exercise", exercise);
        args.putInt("totalSize", size);
        args.putInt("mode", mode);
        fgtExerAnswer.setArguments(args);
        // set callback for btnExerNextQuestion
        fgtExerAnswer.mCallBack = (CallBack) fgtExerAnswer.getActivity();
        return fgtExerAnswer;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All state comes from the arguments bundle, so it survives fragment recreation.
        int exerciseIndex = getArguments().getInt("ExerciseIndex");
        int totalSize = getArguments().getInt("totalSize");
        exercise = getArguments().getParcelable("Exercise");
        mMode = getArguments().getInt("mode");

        View rootView = inflater.inflate(R.layout.fgt_exer_answer, container, false);

        // Without an exercise the inflated layout is returned empty, with no listeners.
        if (exercise != null) {
            LinearLayout tvExerQuestion = (LinearLayout) rootView.findViewById(R.id.exercise_textview_question);
            TextUtil.setTextForExercise(tvExerQuestion, exercise.getContent(), getActivity(), true);

            llOptions = (LinearLayout) rootView.findViewById(R.id.exercise_answer_options);
            if (exercise.getType().equals("yesno")) {
                // Called for yesno exercises before addOptions reads getOption.
                exercise.setOption();
            }
            addOptions(inflater, container);

            LinearLayout tvExerTip = (LinearLayout) rootView.findViewById(R.id.exercise_textview_tip);
            TextUtil.setTextForExercise(tvExerTip, exercise.getTip(), getActivity(), true);

            Button btnExerNextQuestion = (Button) rootView.findViewById(R.id.exercise_button_next_question);
            if (mMode == SHOW_MODE) {
                btnExerNextQuestion.setVisibility(View.GONE);
            } else {
                // The last exercise's button is relabeled, but its click still goes through the
                // same callback.
                if (exerciseIndex == totalSize - 1) {
                    btnExerNextQuestion.setText(APP.context().getString(R.string.exercies_finish));
                }
                btnExerNextQuestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is resolved at click time; a host that does not implement
                        // CallBack throws ClassCastException here.
                        mCallBack = (CallBack) getActivity();
                        mCallBack.callback();
                    }
                });
            }
        }

        return rootView;
    }

    private void addOptions(LayoutInflater inflater, ViewGroup container) {
        ArrayList<String> option = exercise.getOption();
        String myAnswer = exercise.getMyAnswer();
        String answer = exercise.getAnswer();

        // Each option gets a letter from index2Str; correctness and the user's choice are found by
        // checking whether the answer strings contain that letter, so a multi answer holding
        // several letters marks several options.
        for (int i = 0; i < option.size(); i++) {
            // 每个选项
            String theAnswer = index2Str(i);
            View optionView = inflater.inflate(R.layout.exer_option, container, false);
            TextView tvOptionABCD = (TextView) optionView.findViewById(R.id.exer_option_abcd);
            tvOptionABCD.setText(theAnswer);
            LinearLayout llOptionTitle = (LinearLayout) optionView.findViewById(R.id.exer_option_title);
            TextUtil.setTextForExercise(llOptionTitle, option.get(i), getActivity(), false);
            ImageView ivOptionPrompt = (ImageView) optionView.findViewById(R.id.exer_option_prompt);

            // 设置margin
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 16dp bottom margin in pixels: densityDpi * 16 / 160, e.g. 48px at 480dpi.
            p.setMargins(0, 0, 0, getResources().getDisplayMetrics().densityDpi * 16 / DisplayMetrics.DENSITY_DEFAULT);

            // 如果是正确答案，整个选项设置成淡绿色的
            if (answer.contains(theAnswer)) {
                // 整个选项都是淡绿色的
                optionView.setBackgroundColor(0xffdff0d8);
                // 所有文字也是深绿色的
                for (int child = 0; child < llOptionTitle.getChildCount(); child++) {
                    // Title rows can hold views that are not TextViews; failed casts skip those
                    // children.
                    try {
                        TextView tv = (TextView) llOptionTitle.getChildAt(child);
                        tv.setTextColor(0xff468847);
                    } catch (ClassCastException ignored) {
                    }
                }
                tvOptionABCD.setTextColor(0xff468847);
            }
            // 如果是我选的，设置对号
            if (myAnswer != null) {
                if (myAnswer.contains(theAnswer)) {
                    ivOptionPrompt.setVisibility(View.VISIBLE);
                }
            }

            llOptions.addView(optionView, p);
        }
    }

    /**
     * Returns the character with code i + 65, so consecutive indexes give consecutive letters;
     * e.g. index 2 gives code 67.
     */
    private String index2Str(int i) {
        return String.valueOf(Character.toChars(i + 65));
    }

    @Override
    protected String tag() {
        return TAG;
    }

    /**
     * Implemented by AtyExercise, whose callback moves the pager forward one page.
     */
    public interface CallBack {
        void callback();
    }
}
