/*
 * Shows one unanswered exercise and records the user's choice. Tapping a row updates chosenOption
 * and the prompt icons: single choice for "yesno" and "choice", toggling for "multi". Submitting
 * turns the chosen indexes into a letter string, compares it with the correct answer and posts it
 * to "/data/new". It also tells the activity about a wrong answer and rebuilds the activity's
 * pager fragments: answered pages replace this one, and the next unanswered exercise or the finish
 * page is appended.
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
import com.melsatec.online.net.NetTask;
import com.melsatec.online.ui.aty.AtyExercise;
import com.melsatec.online.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FgtExerTitle extends Fragment {

    LinearLayout tvExerQuestion;
    LinearLayout llOptions;
    Button btnSubmit;
    private int exerciseIndex;
    /**
     * One flag per option, in option order. addOptions fills it, row clicks update it, and submit
     * reads it.
     */
    private List<Boolean> chosenOption;
    private Exercise exercise;
    private String type;
    private AtyExercise aty;

    public static FgtExerTitle newInstance(int exerciseIndex) {

        FgtExerTitle fgtExerTitle = new FgtExerTitle();
        Bundle args = new Bundle();
        args.putBoolean("index",true);
        args.putInt("Exercise", exerciseIndex);
        fgtExerTitle.setArguments(args);
        return fgtExerTitle;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        aty = (AtyExercise) getActivity();
        exerciseIndex = getArguments().getInt("Exercise");
        View rootView = inflater.inflate(R.layout.fgt_exer_title, container, false);
        // Exercises are read by index from the activity, so exerciseIndex must be within the
        // activity's exercise list.
        if ( aty.getExercises() !=null){
            exercise = aty.getExercises().get(exerciseIndex);
            tvExerQuestion = (LinearLayout) rootView.findViewById(R.id.exercise_textview_question);
            TextUtil.setTextForExercise(tvExerQuestion, exercise.getContent(),getActivity(),true);
            // 填充选项
            llOptions = (LinearLayout)rootView.findViewById(R.id.exercise_options);
            btnSubmit = (Button)rootView.findViewById(R.id.exercise_button_submit);
            type = exercise.getType();
            // setOption fills the options before addOptions reads getOption.
            if(type.equals("yesno")){//设置判断题的选项
                exercise.setOption();
            }
            addOptions(inflater,container);


            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder sAnswer = new StringBuilder();
                    // Letters are appended in index order, so choosing rows 2 and 0 still gives
                    // "AC".
                    for(int i=0;i<chosenOption.size();i++){
                        if(chosenOption.get(i)){
                            sAnswer.append(index2Str(i));
                        }
                    }

                    String myAnswer = sAnswer.toString();
                    exercise.setMyAnswer(myAnswer);
                    // The match must be exact: "AC" against "CA", or a partial "A" against "AC",
                    // counts as wrong.
                    boolean answerBoolean = myAnswer.equals(exercise.getAnswer());

                    // Only wrong answers are added to the activity's list, which the finish page
                    // later uploads as "arrId".
                    if (!answerBoolean){
                        aty.addExercise(exercise.getId());
                    }
                    JSONObject paramJSON = new JSONObject();
                    try {
                        paramJSON.put("idCourse", aty.getCourse().getID());
                        paramJSON.put("idData", exercise.getId());
                        paramJSON.put("myAnswer", myAnswer);
                        paramJSON.put("isCorrect", answerBoolean);
                        new SendAnswerTask(paramJSON.toString()).execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //异步提交exercise
                    exercise.setIsCorrect(answerBoolean);
                    aty.showAnswerResult(answerBoolean);
                    ArrayList<Fragment> fragments = aty.getAdapter().getFragments();
                    ArrayList<Exercise> exercises = aty.getExercises();
                    int j= exerciseIndex+1;
                    // The adapter's last fragment is removed and replaced by the answer page for
                    // this exercise.
                    fragments.remove(fragments.size()-1);
                    fragments.add(FgtExerAnswer.newInstance(exerciseIndex,exercises.get(exerciseIndex),exercises.size()));
                    // Answered exercises after this one get answer pages. The first unanswered one
                    // gets a title page, and the loop stops there. For example, with 4 exercises,
                    // submitting index 0 while only 1 is answered yields Answer0, Answer1, Title2.
                    for (;j<aty.getExercises().size();j++){
                        if (exercises.get(j).getMyAnswer() == null){
                            fragments.add(FgtExerTitle.newInstance(j));
                            break;
                        }
                        fragments.add(FgtExerAnswer.newInstance(j,exercises.get(j),exercises.size()));
                    }
                    // The finish page is added only when the walk reached the end and the last
                    // exercise is answered. Submitting the last index therefore always leads to
                    // the finish page.
                    if (j== aty.getExercises().size() && exercises.get(j-1).getMyAnswer() != null)
                        fragments.add(new FgtExerFinish());
                    aty.getAdapter().notifyDataSetChanged();
                }
            });
        }

        return rootView;
    }

    private void addOptions(LayoutInflater inflater, final ViewGroup container) {
        ArrayList<String> option = exercise.getOption();
        chosenOption = new ArrayList<Boolean>();
        final ArrayList<ImageView> prompts = new ArrayList<ImageView>();
        for (int i = 0; i < option.size(); i++) {
            chosenOption.add(false);
            final int index = i;
            String theAnswer = index2Str(i);
            View optionView = inflater.inflate(R.layout.exer_option, container, false);

            // 选项字母
            TextView tvOptionABCD = (TextView)optionView.findViewById(R.id.exer_option_abcd);
            tvOptionABCD.setText(theAnswer);
            // 选项题目
            LinearLayout llOptionTitle = (LinearLayout) optionView.findViewById(R.id.exer_option_title);
            TextUtil.setTextForExercise(llOptionTitle, option.get(i), getActivity(),false);
            // 选择提示符
            ImageView ivOptionPrompt = (ImageView) optionView.findViewById(R.id.exer_option_prompt);
            prompts.add(ivOptionPrompt);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, getResources().getDisplayMetrics().densityDpi * 16 / 160);
            llOptions.addView(optionView, layoutParams);

            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single-choice types clear every prompt and flag, then set the tapped one, so
                    // exactly one flag is true and submit shows at once.
                    if (type.equals("yesno") || type.equals("choice")){
                        for (int ii=0;ii< llOptions.getChildCount();ii++){
                            prompts.get(ii).setVisibility(View.INVISIBLE);
                            chosenOption.set(ii,false);
                        }
                        prompts.get(index).setVisibility(View.VISIBLE);
                        chosenOption.set(index,true);
                        // 提交按钮显现
                        btnSubmit.setVisibility(View.VISIBLE);
                    }else if (type.equals("multi")){
                        // "multi" flips the tapped row instead of clearing the others.
                        boolean isSelected = chosenOption.get(index);
                        prompts.get(index).setVisibility(isSelected ? View.INVISIBLE : View.VISIBLE);
                        chosenOption.set(index, !isSelected);

                        btnSubmit.setVisibility(View.VISIBLE);
                        int TrueNum = 0;
                        for (Boolean b : chosenOption) {
                            if (b) {
                                TrueNum += 1;
                            }
                        }
                        // Submit is shown only once at least 2 options are chosen; with 1 chosen
                        // it stays hidden.
                        btnSubmit.setVisibility((TrueNum<2)? View.INVISIBLE : View.VISIBLE);
                    }
                }
            });
        }

    }
    /**
     * Maps 0 to "A", 1 to "B", and so on, matching the letters used in the stored answer.
     */
    private String index2Str(int i) {
        return String.valueOf(Character.toChars(65+i));
    }
    // 向服务器提交回答
    private class SendAnswerTask extends NetTask {

        /**
         * Posts the single answer. The reply is not used, so a failed post leaves the screen
         * unchanged.
         */
        public SendAnswerTask(String params) {
            super("/data/new", params);
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

}
