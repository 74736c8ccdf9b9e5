/*
 * Shows one exercise after it has been answered: the question, every option and the tip. Options
 * listed in the correct answer are highlighted, and a prompt icon marks each option the user
 * picked. The exercise, its index, the total count and the display mode arrive as fragment
 * arguments and are read back in onCreateView. In touch mode a button hands control back to the
 * hosting activity through CallBack.
 */
package com.melsatec.online.ui.fgt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.util.TextUtil;

import java.util.ArrayList;

public class FgtExerAnswer extends Fragment {

    /**
     * SHOW_MODE hides the next button and TOUCH_MODE keeps it; mMode holds whichever value came in
     * the "mode" argument.
     */
    public static int SHOW_MODE = 1;
    public static int TOUCH_MODE = 2;
    private int mMode=0;
    private LinearLayout llOptions;
    private CallBack mCallBack;
    private Exercise exercise;
    /**
     * Defaults to TOUCH_MODE, so pages built through this overload always get a working next
     * button.
     */
    public static FgtExerAnswer newInstance(int exerciseIndex, Exercise exercise,int totalSize) {
        return newInstance(exerciseIndex,exercise,totalSize,TOUCH_MODE);
    }
    public static FgtExerAnswer newInstance(int exerciseIndex, Exercise exercise,int totalSize,int mode) {
        FgtExerAnswer fgtExerAnswer = new FgtExerAnswer();
        Bundle args = new Bundle();
        args.putInt("ExerciseIndex", exerciseIndex);
        args.putParcelable("Exercise", exercise);
        args.putInt("totalSize", totalSize);
        args.putInt("mode",mode);
        fgtExerAnswer.setArguments(args);

        fgtExerAnswer.mCallBack = (CallBack) fgtExerAnswer.getActivity();
        return fgtExerAnswer;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final int exerciseIndex = getArguments().getInt("ExerciseIndex");
        int totalSize = getArguments().getInt("totalSize");
        exercise = getArguments().getParcelable("Exercise");
        mMode=getArguments().getInt("mode");
        View rootView = inflater.inflate(R.layout.fgt_exer_answer, container, false);
        if (exercise != null) {
            LinearLayout tvExerQuestion = (LinearLayout) rootView.findViewById(R.id.exercise_textview_question);
            TextUtil.setTextForExercise(tvExerQuestion, exercise.getContent(), getActivity(), true);
            // 填充选项列表
            llOptions = (LinearLayout) rootView.findViewById(R.id.exercise_answer_options);
            // setOption has to run before addOptions, because addOptions builds one row for each
            // entry returned by getOption.
            if (exercise.getType().equals("yesno")) {//设置判断题的选项
                exercise.setOption();
            }

            addOptions(inflater, container);
            LinearLayout tvExerTip = (LinearLayout) rootView.findViewById(R.id.exercise_textview_tip);
            TextUtil.setTextForExercise(tvExerTip, exercise.getTip(), getActivity(), true);

            Button btnExerNextQuestion = (Button) rootView.findViewById(R.id.exercise_button_next_question);
            // The button label changes only when exerciseIndex equals totalSize - 1; for example,
            // with 5 exercises that is index 4.
            if (mMode == SHOW_MODE){
                btnExerNextQuestion.setVisibility(View.GONE);
            }else {
                //for the last question, the content of the button changes
                if (exerciseIndex == totalSize -1 ){
                    btnExerNextQuestion.setText(getContext().getString(R.string.forget_password_set_new_password));
                }
                btnExerNextQuestion.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The activity is cast at click time, so the host activity must implement
                        // CallBack or the click throws ClassCastException.
                        mCallBack = (CallBack) getActivity();
                        mCallBack.callback();
                    }
                });
            }

        }
        return rootView;
    }

    /**
     * Builds one inflated row per option, in list order, so row i always carries the letter
     * index2Str(i).
     */
    private void addOptions(LayoutInflater inflater, final ViewGroup container) {
        ArrayList<String> option = exercise.getOption();
        String myAnswer = exercise.getMyAnswer();
        String answer = exercise.getAnswer();

        for (int i = 0; i < option.size(); i++) {
            String theAnswer = index2Str(i);
            View optionView = inflater.inflate(R.layout.exer_option, container, false);

            // 选项字母
            TextView tvOptionABCD = (TextView) optionView.findViewById(R.id.exer_option_abcd);
            tvOptionABCD.setText(theAnswer);
            // 选项题目
            LinearLayout llOptionTitle = (LinearLayout) optionView.findViewById(R.id.exer_option_title);
            TextUtil.setTextForExercise(llOptionTitle, option.get(i), getActivity(), false);
            // 选择提示符
            ImageView ivOptionPrompt = (ImageView) optionView.findViewById(R.id.exer_option_prompt);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Converts 16dp to pixels for the bottom gap between rows; at densityDpi 480 this
            // gives 480 * 16 / 160 = 48 px.
            layoutParams.setMargins(0, 0, 0, getResources().getDisplayMetrics().densityDpi * 16 / 160);

            // Matching is by substring on the letter string, so an answer of "AC" highlights the
            // rows lettered A and C.
            if (answer.contains(theAnswer)) {
                optionView.setBackgroundColor(0xffdff0d8);
                for (int child = 0; child < llOptionTitle.getChildCount(); child++) {
                    // Children of the title layout that are not TextViews throw on the cast and
                    // are skipped, so they keep their color.
                    try {
                        TextView tv = (TextView) llOptionTitle.getChildAt(child);
                        tv.setTextColor(0xff468847);
                    } catch (ClassCastException ignore) {
                    }
                }
                tvOptionABCD.setTextColor(0xff468847);

            }

            // myAnswer is null when no answer was recorded; in that case no prompt icon is shown.
            if (myAnswer != null && myAnswer.contains(theAnswer)) {
                ivOptionPrompt.setVisibility(View.VISIBLE);
            }
            llOptions.addView(optionView, layoutParams);
        }

    }

    /**
     * 65 is the code of 'A', so 0 maps to "A" and 2 maps to "C".
     */
    private String index2Str(int i) {
        return String.valueOf(Character.toChars(65 + i));
    }
    public interface CallBack{
        public void callback();
    }
}
