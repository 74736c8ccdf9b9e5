/*
 * Loads one lesson's exercises from the server, merges the user's saved answer records into them,
 * and pages through them. onCreate reads the lesson and course from the intent and calls
 * getExercise. getExercise shows a spinner, posts the lesson id, parses the exercise list, then
 * posts those ids with the course id to fetch answer records. The second callback copies each
 * record onto its exercise and calls configViewPager, which swaps the container for a ViewPager
 * built from the merged list. Fragments read shared state through the getters and advance the
 * pager via callback.
 */
package com.melsatec.online.ui.exercise;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.question.AtyQuestionAsk;
import com.melsatec.online.util.OkHttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * exercise通过lesson获得
 */
public class AtyExercise extends BaseActivity implements FgtExerAnswer.CallBack {
    /**
     * Also passed as the request tag to both OkHttpUtils posts and returned by tag().
     */
    public static final String TAG = "AtyExercise";
    /**
     * Null until the first response is parsed and rebuilt on every retry; list indexes are the
     * page indexes used by the adapter and setExerciseTitle.
     */
    ArrayList<Exercise> exercises;
    /**
     * Filled by addExercise and read back through getWrongExerciseID.
     */
    private JSONArray wrongExerciseID = new JSONArray();
    /**
     * Set from exercises.size() after parsing; it bounds the id loop for the record request.
     */
    private int exerciseLength;
    private ViewPager viewPager;
    private ExercisePagerAdapter adapter;
    private Course course;
    private Lesson lesson;
    private TextView tvExerciseType;
    private FrameLayout flContainer;
    private String idLesson;
    private ProgressBar progressBar;
    /**
     * Fixed 300 by 300 pixels, not dp; the same instance is reused on every retry, so gravity is
     * simply set again in getExercise.
     */
    private FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(300, 300);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_exercise);
        flContainer = (FrameLayout) findViewById(R.id.exer_fragment_container);
        tvExerciseType = (TextView) findViewById(R.id.exercise_name);
        android.app.ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Both extras are required: lesson.getId() runs immediately, and course is read later when
        // building the record request.
        lesson = getIntent().getParcelableExtra("lesson");
        course = getIntent().getParcelableExtra("course");
        idLesson = lesson.getId();

        getExercise();
    }

    private void getExercise() {
        // Clears any previous spinner or error view, so a retry from networkError starts from an
        // empty container.
        flContainer.removeAllViews();

        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        progressBarParams.gravity = Gravity.CENTER;
        flContainer.addView(progressBar, progressBarParams);

        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("idLesson", idLesson);
        OkHttpUtils.post("http://www.coursehub.example/lesson/getExercise", map, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                networkError();
            }

            @Override
            public void onResponse(String s) {
                // The server answers the literal notFound when the lesson has no exercises; the
                // dialog's only button closes the activity.
                if (s.equals("notFound")) {
                    new AlertDialog.Builder(AtyExercise.this)
                            .setMessage(getString(R.string.no_such_exercise))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    // 获取题库后回调，初始化viewPager
                    try {
                        JSONObject valueJSON = new JSONObject(s);
                        // The value is discarded, but getString throws if _id is missing, which
                        // lands in the catch below and shows the error view.
                        valueJSON.getString("_id");
                        JSONArray exercisesJSON = valueJSON.getJSONArray("exercise");
                        exercises = new ArrayList<>();
                        // 从JSONArray到ArrayList<Exercise>
                        for(int exerciseIndex = 0; exerciseIndex < exercisesJSON.length(); exerciseIndex++){
                            JSONObject exerciseJSON = exercisesJSON.getJSONObject(exerciseIndex);
                            // Order follows the JSON array, so a list index equals the exercise's
                            // position in the pager.
                            exercises.add(Exercise.fromJson(exerciseJSON));
                        }
                        exerciseLength = exercises.size();
                        // 获取每道题的历史记录
                        ArrayMap<String, Object> doc = new ArrayMap<>();
                        JSONObject paramsJSON = new JSONObject();
                        paramsJSON.put("idCourse", course.getID());
                        ArrayList<String> ids = new ArrayList<>();
                        for(int i = 0; i < exerciseLength; i++){
                            ids.add(exercises.get(i).getId());
                        }
                        paramsJSON.put("arrId", new JSONArray(ids));
                        // Sent as a single form field named doc holding a JSON string such as
                        // {"idCourse":..., "arrId":["e1","e2"]}.
                        doc.put("doc", paramsJSON.toString());
                        OkHttpUtils.post("http://www.coursehub.example/data/getRecord", doc, TAG, new OkHttpUtils.SimpleOkCallBack() {
                            @Override
                            public void onFailure(IOException e) {
                                networkError();
                            }

                            @Override
                            public void onResponse(String s) {
                                // 获取历史答案后回调，设置每道题目的历史回答，配置viewPager
                                try {
                                    JSONArray recordsJSON = new JSONArray(s);
                                    // Each record is matched to the first exercise with the same
                                    // id by linear search, so n records over m exercises cost up
                                    // to n*m comparisons; records whose idData matches nothing are
                                    // ignored.
                                    for (int recordIndex = 0, size = recordsJSON.length();
                                         recordIndex < size; recordIndex++) {
                                        JSONObject recordJSON = recordsJSON.getJSONObject(recordIndex);
                                        String idData = recordJSON.getString("idData");
                                        for (int exerciseIndex = 0; exerciseIndex < exercises.size(); exerciseIndex++) {
                                            Exercise curExer = exercises.get(exerciseIndex);
                                            if (idData.equals(curExer.getId())) {
                                                curExer.setMyAnswer(recordJSON.getString("myAnswer"));
                                                boolean correctBoolean;
                                                // isCorrect may arrive as a JSON boolean or a
                                                // number; when getBoolean fails, 1 means true and
                                                // any other integer false. If it is neither, getInt
                                                // throws and the outer catch ends the merge.
                                                try {
                                                    correctBoolean = recordJSON.getBoolean("isCorrect");
                                                } catch (JSONException e)  {
                                                    if (recordJSON.getInt("isCorrect") == 1) {
                                                        correctBoolean = true;
                                                    } else {
                                                        correctBoolean = false;
                                                    }
                                                }
                                                curExer.setIsCorrect(correctBoolean);
                                                boolean collectedBoolean;
                                                try {
                                                    // collected follows the same boolean-or-integer rule
                                                    // as isCorrect.
                                                    collectedBoolean = recordJSON.getBoolean("collected");
                                                } catch (JSONException e)  {
                                                    if (recordJSON.getInt("collected") == 1) {
                                                        collectedBoolean = true;
                                                    } else {
                                                        collectedBoolean = false;
                                                    }
                                                }
                                                curExer.setCollected(collectedBoolean);
                                                break;
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A malformed record stops the merge, but the pager is still
                                    // built below with whatever answers were copied so far.
                                    e.printStackTrace();
                                }
                                // viewPager -> exercises
                                if (exercises.size() > 0) {
                                    configViewPager();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        networkError();
                    }
                }
            }
        });
    }

    /**
     * Replaces the container content with a full-size error layout whose refresh button reruns
     * getExercise from the start, repeating both requests.
     */
    private void networkError() {
        flContainer.removeAllViews();
        View networkView = View.inflate(this, R.layout.network_error, null);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        flContainer.addView(networkView, params);
        networkView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getExercise();
            }
        });
    }

    private void configViewPager() {
        // The title for page 0 is set here because the listener below only updates it after a
        // scroll settles.
        setExerciseTitle(0);

        FrameLayout root = (FrameLayout) findViewById(R.id.exer_root_view);
        // Removing flContainer drops the spinner; the pager is then inserted at child index 3 with
        // a 56dp top margin, so the root must still hold at least three children.
        root.removeView(flContainer);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()), 0, 0);
        viewPager = new ViewPager(this);
        // FragmentPagerAdapter names its fragments using the container's id, so the pager needs a
        // fixed id.
        viewPager.setId(R.id.viewPagerID);
        root.addView(viewPager, 3, lp);

        adapter = new ExercisePagerAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            private String TAG = "Scroll";
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.e(TAG, "onPageScrollStateChanged state " + state);
                // state = 0 表示滚动结束了
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    setExerciseTitle(viewPager.getCurrentItem());
                }
            }
        });
    }

    /**
     * exerIndex ranges over 0..exercises.size(); the value equal to size is the finish page.
     * Example: with 5 exercises and index 2 of type choice, the text is the single-choice label
     * followed by " 3/5"; unknown types get only the counter.
     */
    public void setExerciseTitle(int exerIndex) {
        tvExerciseType = (TextView) findViewById(R.id.exercise_name);
        if (exerIndex == exercises.size()) {
            tvExerciseType.setText(getString(R.string.exercise_finish));
        } else {
            StringBuilder text = new StringBuilder();
            Exercise e = exercises.get(exerIndex);
            String type = exercises.get(exerIndex).getType();
            switch (type) {
                case "yesno":
                    text.append(getString(R.string.exercise_type_yesno));
                    break;
                case "choice":
                    text.append(getString(R.string.exercise_type_single_choice));
                    break;
                case "multi":
                    text.append(getString(R.string.exercise_type_multi_choice));
                    break;
                default:
                    break;
            }
            text.append(" ").append(exerIndex + 1).append("/").append(exercises.size());
            tvExerciseType.setText(text);

            View ask_question = findViewById(R.id.exercise_ask_question);
            // The ask-question button is hidden first and shown only for exercises with a saved
            // answer, so it never carries over from a previous page.
            ask_question.setVisibility(View.GONE);
            if (e.getMyAnswer() != null) { // visible to post questions to this exercise
                ask_question.setVisibility(View.VISIBLE);
                ask_question.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(AtyExercise.this, AtyQuestionAsk.class);
                        i.putExtra("course", course);
                        i.putExtra("lesson", lesson);
                        // Uses the index captured when the title was set, so the question targets
                        // the exercise shown at that time.
                        i.putExtra("exerciseId", exercises.get(exerIndex).getId());
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Centers a 200dp result image, fades it in over 500ms and plays the matching sound; the
     * player releases itself when playback ends. After 500ms the image fades out and removes
     * itself from the root.
     */
    public void showAnswerResult(boolean correct) {
        FrameLayout root = (FrameLayout) findViewById(R.id.exer_root_view);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        final ImageView iv = new ImageView(this);
        iv.setBackgroundResource(correct ? R.mipmap.pic_correct : R.mipmap.pic_wrong);
        root.addView(iv, lp);
        iv.setAlpha(0f);
        iv.animate().alpha(1f).setDuration(500).setListener(null);
        MediaPlayer mp = MediaPlayer.create(getApplicationContext(), correct ? R.raw.correct : R.raw.wrong);
        if (mp != null) {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            // Bound to the calling thread's looper, so this must be called from a thread that has
            // one, normally the main thread.
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    iv.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            iv.setVisibility(View.INVISIBLE);
                            root.removeView(iv);
                        }
                    });
                }
            }, 500);
        }
    }

    public Course getCourse() {
        return course;
    }

    public Lesson getLesson() {
        return lesson;
    }


    public ArrayList<Exercise> getExercises() {
        return exercises;
    }

    public void addExercise(String exerciseID) {
        // Ids are appended in call order and duplicates are kept.
        wrongExerciseID.put(exerciseID);
    }

    public JSONArray getWrongExerciseID() {
        return wrongExerciseID;
    }

    public ExercisePagerAdapter getAdapter() {
        return adapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public void callback() {
        // Invoked from an answer fragment's next button; moves the pager one page forward.
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
    }

    /**
     * Builds its page list once, in the constructor, from exercises already merged with their
     * records.
     */
    public class ExercisePagerAdapter extends FragmentPagerAdapter {
        FragmentManager fm;

        public FragmentManager getFragmentManager() {
            return fm;
        }

        ArrayList<Fragment> fragments;

        public ExercisePagerAdapter(FragmentManager fm) {
            super(fm);
            this.fm = fm;
            fragments = new ArrayList<>();
            boolean reachFinish = false;
            // Walks exercises in order: each answered one gets a touch-mode answer page, and the
            // first unanswered one gets a title page and ends the loop. Example: of three
            // exercises with only the first answered, pages are [answer 0, title 1]; with all
            // answered, [answer 0, answer 1, answer 2, finish].
            for (int i = 0; i < exercises.size(); i++) {
                if (exercises.get(i).getMyAnswer() == null) {
                    fragments.add(FgtExerTitle.newInstance(i));
                    break;
                } else {
                    fragments.add(FgtExerAnswer.newInstance(i, exercises.get(i), exercises.size(), FgtExerAnswer.TOUCH_MODE));
                    if (i == exercises.size() - 1) {
                        reachFinish = true;
                    }
                }
            }
            // reachFinish is set only when the last exercise was answered, so the finish page
            // appears only after every exercise has an answer page.
            if (reachFinish) {
                fragments.add(new FgtExerFinish());
            }
        }

        /**
         * Exposed so callers can change the list; getCount and getItem follow it directly.
         */
        public ArrayList<Fragment> getFragments() {
            return fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes ViewPager drop title pages on notifyDataSetChanged and ask
            // getItem again, while answer and finish pages keep their positions.
            if (object instanceof FgtExerTitle) {
                return POSITION_NONE;
            }
            return POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
