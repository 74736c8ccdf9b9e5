/*
 * Shows one exercise's question and lettered options and tracks which options the user has picked.
 * On submit it builds the answer letters, compares them with the stored answer and posts the
 * result. It then tells the host activity and rebuilds the tail of the host pager's fragment list.
 * This fragment is swapped for an answer view, followed by answer views for later exercises
 * already answered. The list then ends with the first unanswered exercise's title fragment, or
 * with the finish screen when none is left.
 */
package com.melsatec.online.ui.exercise;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.ui.BaseFragment;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.TextUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FgtExerTitle extends BaseFragment {

    private static final String TAG = FgtExerTitle.class.getSimpleName();

    private Exercise exercise;
    private String type;
    private List<Boolean> chosenOption;
    private int exerciseIndex;

    Button btnSubmit;
    LinearLayout tvExerQuestion;
    LinearLayout llOptions;
    private AtyExercise aty;


    /**
     * The position is read back from the "Exercise" argument in onCreateView.
     */
    public static FgtExerTitle newInstance(int index) {
        FgtExerTitle fgtExerTitle = new FgtExerTitle();
        Bundle args = new Bundle();
        args.putBoolean("index", true);
        args.putInt("Exercise", index);
        fgtExerTitle.setArguments(args);
        return fgtExerTitle;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        aty = (AtyExercise) getActivity();

        exerciseIndex = getArguments().getInt("Exercise");

        View rootView = inflater.inflate(R.layout.fgt_exer_title, container, false);

        // Without an exercise list the empty layout is returned with no options or submit
        // handling.
        if(aty.getExercises()!= null) {
            exercise = aty.getExercises().get(exerciseIndex);

            tvExerQuestion = (LinearLayout) rootView.findViewById(R.id.exercise_textview_question);
            TextUtil.setTextForExercise(tvExerQuestion, exercise.getContent(), getActivity(), true);

            llOptions = (LinearLayout) rootView.findViewById(R.id.exercise_options);

            btnSubmit = (Button) rootView.findViewById(R.id.exercise_button_submit);  //提交按钮

            type = exercise.getType();

            // Runs before addOptions, which builds its rows from getOption().
            if(type.equals("yesno")) {
                exercise.setOption();
            }

            addOptions(inflater, container);

            btnSubmit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //我填的答案
                    StringBuilder sAnswer = new StringBuilder();
                    int i;
                    for (i = 0; i < chosenOption.size(); i++)
                    {
                        if (chosenOption.get(i)) {
                            sAnswer.append(index2Str(i));
                        }
                    }
                    String myAnswer = sAnswer.toString();
                    exercise.setMyAnswer(myAnswer);

                    boolean correct = myAnswer.equals(exercise.getAnswer());

                    //  如果错的 添加到错题集里面
                    if(correct == false){
                        aty.addExercise(exercise.getId());
                    }

                    // 发送网络请求
                    ArrayMap<String, Object> paramJSON = new ArrayMap<>();
                    paramJSON.put("idCourse", aty.getCourse().getID());
                    paramJSON.put("idData", exercise.getId());
                    paramJSON.put("myAnswer", myAnswer);
                    paramJSON.put("isCorrect", correct);

                    String url = "http://www.learning-site.example/data/new";
                    // sent under the activity's tag: this fragment is removed (and its requests
                    // cancelled) right below
                    OkHttpUtils.post(url, paramJSON, aty.tag(), new OkHttpUtils.SimpleOkCallBack() {
                        public void onFailure(IOException e) {
                            super.onFailure(e);
                            Log.d(TAG, "onFailure");
                        }

                        public void onResponse(String s) {
                            super.onResponse(s);
                            Log.d(TAG, "onResponse");

                        }
                    });

                    // Set before the fragments are rebuilt; FgtExerFinish later counts correct
                    // answers from this flag.
                    exercise.setIsCorrect(correct);
                    aty.showAnswerResult(correct);

                    ArrayList<Fragment> fragments = aty.getAdapter().getFragments();
                    ArrayList<Exercise> exercises = aty.getExercises();

                    // This title fragment is assumed to be the last entry in the adapter's list;
                    // it is replaced in the same slot by its answer view.
                    Fragment fragment = fragments.get(fragments.size()-1);
                    fragments.remove(fragment);
                    aty.getAdapter().getFragmentManager().beginTransaction().remove(fragment).commit();

                    fragments.add(FgtExerAnswer.newInstance(exerciseIndex, exercises.get(exerciseIndex), exercises.size()));

                    // Example with 5 exercises: submitting index 1 when index 2 is answered but 3
                    // is not appends Answer1, Answer2 and Title3, and the loop stops at i = 3.
                    for (i = exerciseIndex + 1; i < aty.getExercises().size(); i++){
                        if(exercises.get(i).getMyAnswer() == null){
                            Fragment fgtExerTitle = FgtExerTitle.newInstance(i);
                            fragments.add(fgtExerTitle);
                            break;
                        }
                        fragments.add(FgtExerAnswer.newInstance(i, exercises.get(i), exercises.size()));
                    }

                    // True only when the loop ran out without finding an unanswered exercise.
                    // Submitting the last exercise skips the loop with i = size, and since its
                    // answer was just set the finish screen is appended.
                    if(i == aty.getExercises().size() && exercises.get(i-1).getMyAnswer() != null) {
                        fragments.add(new FgtExerFinish());
                    }

                    aty.getAdapter().notifyDataSetChanged();
                }
            });
        }
        return rootView;
    }

    /**
     * Adds one row per option; chosenOption and prompts are parallel lists with the same index as
     * the option list.
     */
    private void addOptions(LayoutInflater inflater, ViewGroup container ) {
        ArrayList<String> option = exercise.getOption();

        chosenOption = new ArrayList<>();
        final ArrayList<ImageView> prompts = new ArrayList<>();
        for (int i = 0; i < option.size(); i++)
        {
            chosenOption.add(false);
            final int index = i;
            String theAnswer = index2Str(i);
            View optionView = inflater.inflate(R.layout.exer_option, container, false);
            TextView tvOptionABCD = (TextView) optionView.findViewById(R.id.exer_option_abcd);
            tvOptionABCD.setText(theAnswer);

            LinearLayout llOptionTitle = (LinearLayout) optionView.findViewById(R.id.exer_option_title);
            TextUtil.setTextForExercise(llOptionTitle, option.get(i), getActivity(), false);

            ImageView ivOptionPrompt = (ImageView) optionView.findViewById(R.id.exer_option_prompt);
            prompts.add(ivOptionPrompt);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Bottom margin of 16 dp converted to pixels, e.g. 480 dpi gives 480 * 16 / 160 = 48
            // px.
            params.setMargins(0,0 ,0 , getResources().getDisplayMetrics().densityDpi * 16 / DisplayMetrics.DENSITY_DEFAULT);
            llOptions.addView(optionView, params);
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single-answer types clear every mark and then mark only the tapped row. This
                    // loop relies on llOptions holding exactly these option rows; for any other
                    // type a tap changes nothing.
                    if (type.equals("yesno") || type.equals("choice")) {
                        for (int ii = 0; ii < llOptions.getChildCount(); ii++) {
                            prompts.get(ii).setVisibility(View.INVISIBLE);
                            chosenOption.set(ii, false);
                        }
                        prompts.get(index).setVisibility(View.VISIBLE);
                        chosenOption.set(index, true);
                        btnSubmit.setVisibility(View.VISIBLE);
                    } else if (type.equals("multi")) {
                        boolean chosen = chosenOption.get(index);
                        prompts.get(index).setVisibility(chosen ? View.INVISIBLE : View.VISIBLE);
                        chosenOption.set(index, !chosen);
                        btnSubmit.setVisibility(View.VISIBLE);

                        int count = 0;
                        for (boolean b : chosenOption) {
                            count = b ? count + 1 : count;
                        }

                        btnSubmit.setVisibility(count < 2 ? View.INVISIBLE : View.VISIBLE);
                    }
                }
            });
        }

    }


    /**
     * Maps 0 to "A", 1 to "B" and so on, since 65 is the code of 'A'.
     */
    private String index2Str(int i) {
        return String.valueOf(Character.toChars(i + 65));
    }

    @Override
    protected String tag() {
        return TAG;
    }
}
