/*
 * Loads a lesson's exercises and shows them one per page in a swipeable pager. On creation it
 * reads the lesson and course from the launching intent and starts ExerTask, which fetches the
 * exercise list. ExerTask then starts ExerRecordTask, which fetches the user's saved answers for
 * those exercise ids and merges them into the shared exercises list. Only after that merge is the
 * ViewPager built. While either request runs, flContainer holds a spinner, or a retry view if the
 * network fails. Answer fragments call back into the activity to advance the page, record wrong
 * exercise ids and show the correct/wrong overlay with its sound.
 */
package com.melsatec.online.ui.aty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.ui.fgt.FgtExerAnswer;
import com.melsatec.online.ui.fgt.FgtExerFinish;
import com.melsatec.online.ui.fgt.FgtExerTitle;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FgtExerAnswer.CallBack so an answer fragment can ask for the next page through
 * callback().
 */
public class AtyExercise extends FragmentActivity implements FgtExerAnswer.CallBack {
    private TextView tvExerciseType;

    private FrameLayout flContainer;
    private ProgressBar progressBar;
    /**
     * The params object is shared by both tasks' spinners, and its gravity is set again in each
     * onPreExecute. The 300x300 size is in raw pixels, not dp.
     */
    private FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(300, 300);

    private Lesson lesson;
    private Course course;
    private String idLesson;
    private String paramsString;
    /**
     * Built in ExerTask.onPostExecute and read by the ExerRecordTask constructor, so it must be
     * set before that task is created.
     */
    private String recordParams;
    private int exerciseLength;

    /**
     * Null until ExerTask parses a response. setExerciseTitle, the pager adapter and getExercises
     * all assume it is set.
     */
    ArrayList<Exercise> exercises;

    /**
     * JSONArray.put appends without checking, so reporting the same id twice stores it twice.
     */
    private JSONArray wrongExerciseID = new JSONArray();


    private ViewPager viewPager;
    private ExercisePagerAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_exercise);
        flContainer = (FrameLayout) findViewById(R.id.exercise_name);
        tvExerciseType = (TextView) findViewById(R.id.surface_view);


        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.hide();

        // Both extras come from the starting intent, and lesson.getId() is called directly, so the
        // "lesson" extra must be present.
        lesson = getIntent().getParcelableExtra("lesson");
        course = getIntent().getParcelableExtra("course");
        idLesson = lesson.getId();
        // The exercise request body is {"idLesson": <id>}.
        JSONObject params = new JSONObject();
        try {
            params.put("idLesson", idLesson);
            paramsString = params.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Starts the chain ExerTask, then ExerRecordTask, then the pager.
        new ExerTask().execute();

    }

    /**
     * Index equal to exercises.size() is the page after the last exercise and shows the gallery
     * string. Any other index shows a type label plus a counter and sets up the ask-question view
     * for that exercise.
     */
    public void setExerciseTitle(int exerIndex) {
        tvExerciseType = (TextView) findViewById(R.id.surface_view);

        if (exerIndex == exercises.size()) {
            tvExerciseType.setText(getString(R.string.gallery));

        } else {
            StringBuilder text = new StringBuilder();
            Exercise e = exercises.get(exerIndex);
            String type = exercises.get(exerIndex).getType();
            // A type other than these three appends no label, so only the counter is shown.
            switch (type) {
                case "choice":
                    text.append(getString(R.string.go_to_index_and_pick_course));
                    break;
                case "yesno":
                    text.append(getString(R.string.go_to_login));
                    break;
                case "multi":
                    text.append(getString(R.string.go_to_exercise_prompt));
                    break;
            }

            // For index 2 of 5 exercises this appends " 3/5".
            text.append(" ").append(exerIndex + 1).append("/").append(exercises.size());

            tvExerciseType.setText(text);

            View ask_question = findViewById(R.id.exer_root_view);
            // Hidden first so the view does not stay visible from an earlier answered page. It is
            // shown again only when this exercise has a recorded answer.
            ask_question.setVisibility(View.GONE);
            if (e.getMyAnswer() != null) {
                ask_question.setVisibility(View.VISIBLE);
                ask_question.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(AtyExercise.this, AtyQuestionAsk.class);
                        i.putExtra("course", course);
                        i.putExtra("lesson", lesson);
                        // Opens AtyQuestionAsk for this page's exercise, passing the course, the
                        // lesson and the exercise id.
                        i.putExtra("exerciseId", exercises.get(exerIndex).getId());
                        startActivity(i);
                    }
                });

            }
        }
    }


    /**
     * Adds a centered 200 dp correct or wrong icon to the root, fades it in over 500 ms and plays
     * the matching sound. A background thread waits 500 ms and then, on the UI thread, fades the
     * icon out over 500 ms and removes it.
     */
    public void showAnswerResult(boolean correct) {
        final FrameLayout root = (FrameLayout) findViewById(R.id.video_button_exercise);
        // Converts 200 dp to pixels; on a screen with density 2.0 this gives 400 px.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        final ImageView iv = new ImageView(this);
        iv.setBackgroundResource(correct ? R.drawable.ic_correct : R.drawable.ic_wrong);
        root.addView(iv, lp);
        iv.setAlpha(0);
        iv.animate().alpha(1).setDuration(500).setListener(null);

        // MediaPlayer.create returns null when the player cannot be created, so everything below
        // runs only when a player exists.
        final MediaPlayer mp = MediaPlayer.create(getApplicationContext(), correct ? R.raw.correct : R.raw.wrong);
        if (mp != null) {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Each call gets its own player, which is released once playback ends.
                    player.release();
                }
            });
            mp.start();
            // The wait runs off the main thread, and the finally block schedules the fade-out even
            // if the sleep is interrupted.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    } finally {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                iv.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        iv.setVisibility(View.INVISIBLE);
                                        // Removing the icon stops repeated answers from stacking
                                        // overlays in the root.
                                        root.removeView(iv);
                                    }
                                });
                            }
                        });
                    }
                }
            }.start();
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

    /**
     * Called to record an exercise id in wrongExerciseID.
     */
    public void addExercise(String exerciseID) {
        wrongExerciseID.put(exerciseID);
    }

    public JSONArray getWrongExerciseID() {
        return wrongExerciseID;
    }

    /**
     * Moves the pager one page forward. viewPager exists only after ExerRecordTask has found at
     * least one exercise.
     */
    @Override
    public void callback() {
        getViewPager().setCurrentItem(getViewPager().getCurrentItem() + 1);
    }

    /**
     * Posts paramsString to /lesson/getExercise.
     */
    private class ExerTask extends NetTask {

        public ExerTask() {
            super("/lesson/getExercise", paramsString);
        }

        @Override
        protected void onPreExecute() {
            // Replaces whatever flContainer holds, such as an earlier retry view, with a centered
            // spinner.
            flContainer.removeAllViews();
            progressBar = new ProgressBar(AtyExercise.this, null, android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(true);
            progressBarParams.gravity = Gravity.CENTER;
            flContainer.addView(progressBar, progressBarParams);
        }

        @Override
        protected void onPostExecute(String result) {
            // Skips all UI work if the activity is already closing.
            if (isFinishing()) return;
            flContainer.removeAllViews();
            // A null result or the "Network not connected" marker shows a full-size retry view.
            // Its button starts a new task instance instead of reusing this one.
            if (result == null || result.equals("Network not connected")) {
                View networkView = View.inflate(AtyExercise.this, R.layout.notification_template_big_media, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                flContainer.addView(networkView, params);
                networkView.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExerTask().execute();
                    }
                });
                return;
            } else if (result.equals("notFound")) {
                new AlertDialog.Builder(AtyExercise.this)
                        .setMessage(getString(R.string.regisiter_fail))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                AtyExercise.this.finish();
                            }

                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            try {
                // The response must be an object holding "_id" and an "exercise" array. A missing
                // key throws JSONException, which ends parsing in the catch below, so no record
                // request is made.
                JSONObject valueJSON = new JSONObject(result);
                valueJSON.getString("_id");
                JSONArray exercisesJSON = valueJSON.getJSONArray("exercise");
                exercises = new ArrayList<>();

                for (int exerciseIndex = 0; exerciseIndex < exercisesJSON.length(); exerciseIndex++) {
                    JSONObject exerciseJSON = exercisesJSON.getJSONObject(exerciseIndex);
                    exercises.add(Exercise.fromJson(exerciseJSON));
                }

                exerciseLength = exercises.size();
                // 获取个人答题数据
                JSONObject doc = new JSONObject();

                // The record body nests the inner object as a string. For ids a and b it becomes
                // {"doc":"{\"idCourse\":...,\"arrId\":[\"a\",\"b\"]}"}.
                JSONObject pa = new JSONObject();
                pa.put("idCourse", course.getID());
                ArrayList<String> ids = new ArrayList<>();
                for (int index = 0; index < exerciseLength; index++) {
                    ids.add(exercises.get(index).getId());
                }
                pa.put("arrId", new JSONArray(ids));
                doc.put("doc", pa.toString());
                recordParams = doc.toString();

                // Started only after exercises and recordParams are both set.
                new ExerRecordTask().execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Posts recordParams to /data/getRecord. It merges each returned record into the matching
     * exercise and then builds the pager.
     */
    public class ExerRecordTask extends NetTask {

        public ExerRecordTask() {
            super("/data/getRecord", recordParams);

        }

        @Override
        protected void onPreExecute() {
            flContainer.removeAllViews();
            progressBar = new ProgressBar(AtyExercise.this, null, android.R.attr.progressBarStyle);
            progressBar.setIndeterminate(true);
            progressBarParams.gravity = Gravity.CENTER;
            flContainer.addView(progressBar, progressBarParams);
        }

        @Override
        protected void onPostExecute(String result) {
            if (isFinishing()) return;
            flContainer.removeAllViews();
            // Same retry handling as ExerTask, but it repeats only the record request.
            if (result == null || result.equals("Network not connected")) {
                View networkView = View.inflate(AtyExercise.this, R.layout.notification_template_big_media, null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                flContainer.addView(networkView, params);
                networkView.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ExerRecordTask().execute();
                    }
                });
                return;
            }

            try {
                // Each record is matched to an exercise by comparing idData with the exercise id.
                // The first match gets the answer, correctness and collected flag, then the scan
                // stops. Records with no matching id are skipped. A JSONException ends the loop,
                // so records merged before it are kept.
                JSONArray recordsJSON = new JSONArray(result);
                int size = recordsJSON.length();
                for (int recordIndex = 0; recordIndex < size; recordIndex++) {
                    JSONObject recordJSON = recordsJSON.getJSONObject(recordIndex);
                    String idData = recordJSON.getString("idData");
                    for (int exerciseIndex = 0; exerciseIndex < exercises.size(); exerciseIndex++) {
                        Exercise curExer = exercises.get(exerciseIndex);
                        if (!idData.equals(curExer.getId())) continue;

                        curExer.setMyAnswer(recordJSON.getString("myAnswer"));
                        boolean correctBoolean;
                        try {
                            // getBoolean only accepts a boolean or "true"/"false". Otherwise the
                            // value is read as an int where 1 means true, so 0 gives false.
                            correctBoolean = recordJSON.getBoolean("isCorrect");
                        } catch (JSONException e) {
                            correctBoolean = recordJSON.getInt("isCorrect") == 1;
                        }
                        curExer.setIsCorrect(correctBoolean);

                        boolean collectedBoolean;
                        try {
                            collectedBoolean = recordJSON.getBoolean("collected");
                        } catch (JSONException e) {
                            collectedBoolean = recordJSON.getInt("collected") == 1;
                        }
                        curExer.setCollected(collectedBoolean);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // With no exercises no pager is built, and flContainer stays empty after being cleared
            // above.
            if (exercises.size() > 0) {

                setExerciseTitle(0);

                // Swaps flContainer for the ViewPager as child index 3 of the root, with a 56 dp
                // top margin. Child order sets which views draw on top.
                FrameLayout root = (FrameLayout) findViewById(R.id.video_button_exercise);
                root.removeView(flContainer);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                lp.setMargins(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics()), 0, 0);

                viewPager = new ViewPager(AtyExercise.this);
                // The pager needs a view id, because the fragment adapter attaches its page
                // fragments to the container with that id.
                viewPager.setId(R.id.viewPagerID);
                root.addView(viewPager, 3, lp);
                adapter = new ExercisePagerAdapter(getSupportFragmentManager());
                viewPager.setAdapter(adapter);

                // The title is refreshed only when scrolling settles to idle, using the page the
                // pager stopped on.
                viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
                    private String TAG = "Scroll";
                    @Override
                    public void onPageScrollStateChanged(int state) {
                        Log.e(TAG, "onPageScrollStateChanged state " + state);
                        if (state == ViewPager.SCROLL_STATE_IDLE) {
                            setExerciseTitle(viewPager.getCurrentItem());
                        }

                    }
                });
            }
        }
    }


    public ExercisePagerAdapter getAdapter() {
        return adapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }


    /**
     * Builds its page list once, in the constructor. Each answered exercise gets an FgtExerAnswer
     * in TOUCH_MODE. The first unanswered exercise gets an FgtExerTitle and ends the list. A
     * finish page is added only if every exercise is answered. With three exercises where only the
     * first is answered, the pages are [Answer 0, Title 1] and the count is 2. With all three
     * answered they are [Answer 0, Answer 1, Answer 2, Finish], and the finish page's index 3
     * equals exercises.size().
     */
    public class ExercisePagerAdapter extends FragmentStatePagerAdapter {
        ArrayList<Fragment> fragments = new ArrayList<>();

        public ExercisePagerAdapter(FragmentManager fm) {
            super(fm);
            boolean reachFinish = false;
            for (int i = 0; i < exercises.size(); i++) {
                if (exercises.get(i).getMyAnswer() == null) {
                    fragments.add(FgtExerTitle.newInstance(i));
                    break;
                } else {
                    fragments.add(FgtExerAnswer.newInstance(i, exercises.get(i), exercises.size(), FgtExerAnswer.TOUCH_MODE));
                }
                // Set only when the last exercise is reached without hitting the break, meaning
                // every exercise has an answer.
                if (i == exercises.size() - 1) reachFinish = true;
            }
            if (reachFinish)
                fragments.add(new FgtExerFinish());
        }

        /**
         * Returns the list itself, so changes made through it change what getCount and getItem
         * report.
         */
        public ArrayList<Fragment> getFragments() {
            return fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        /**
         * A fragment still in the list keeps its index. A removed one gets POSITION_NONE, so the
         * pager drops it on the next data-set change.
         */
        @Override
        public int getItemPosition(Object object) {
            Fragment fragment = (Fragment) object;
            int position = fragments.indexOf(fragment);

            if (position >= 0) {
                return position;
            } else {
                return POSITION_NONE;
            }
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
