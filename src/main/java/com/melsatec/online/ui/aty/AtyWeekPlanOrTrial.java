/*
 * Shows the lessons of one course, using the course's week plan when `course.isOn()` is true and
 * its trial lessons otherwise. `refreshView` puts a spinner in the frame, builds the shared
 * request parameters and starts either `WeekPlanTask` or `TrialTask`. Each task parses its lessons
 * into `lessonList` and restores every lesson's saved download state from shared preferences. It
 * then chains into `RecordTask`, which marks the lessons already learned, fills the adapter and
 * wires the click handlers. Any failed request swaps the spinner for an error view whose retry
 * button runs `refreshView` again, and `refreshButton` updates a visible row as a download
 * proceeds.
 */
package com.melsatec.online.ui.aty;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.adapter.LessonListAdapter;
import com.melsatec.online.util.Config;
import com.melsatec.online.APP;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.widget.LoadingButton;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyWeekPlanOrTrial extends AtyLessonList {
    /**
     * Holds the lessons being built by the current request chain; only `RecordTask` copies it into
     * the adapter, after the learned flags are set.
     */
    List<Lesson> lessonList;
    public ListView listView;
    LessonListAdapter adapter;
    /**
     * The JSON request body carrying the course id, built in `refreshView` before any task is
     * created and sent unchanged by all three tasks.
     */
    String netParams;
    /**
     * The frame that hosts the spinner and the network error view on top of the list.
     */
    FrameLayout fl;
    View networkView;
    ProgressBar progressBar;

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; `onPause` must end it with the matching
        // call.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    void findView() {
        // If the title view is not found the activity finishes and none of the other views are
        // looked up.
        setContentView(R.layout.aty_login);
        TextView tvTitle = (TextView) findViewById(R.id.tab_layout);

        if (tvTitle == null) {
            finish();
        } else {
            tvTitle.setText(course.getTitle());
            TextView tvSubTitle = (TextView) findViewById(R.id.course_textview_questions);

            // The same `isOn()` flag later decides whether the week plan or the trial lessons are
            // requested, so the subtitle matches the content.
            if (course.isOn()) {
                tvSubTitle.setText(R.string.send_feedback_fail);
            } else {
                tvSubTitle.setText(R.string.trial_content);
            }

            findViewById(R.id.course_textview_community).setVisibility(View.GONE);
            listView = (ListView) findViewById(R.id.login_main);
            // The adapter starts empty and is only given items when `RecordTask` succeeds.
            adapter = new LessonListAdapter(this, R.layout.question_adapter_progress,
                    course);
            fl = (FrameLayout) findViewById(R.id.plan_week_listview);
        }
    }

    @Override
    void refreshView() {
        // The spinner is 300 by 300 pixels and centred; it is removed by an error branch or by
        // `RecordTask`.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        android.widget.FrameLayout.LayoutParams progressBarParams = new FrameLayout.LayoutParams(300,300);
        progressBarParams.gravity = Gravity.CENTER;
        fl.addView(progressBar, progressBarParams);
        JSONObject json = new JSONObject();

        try {
            json.put("idCourse", course.getID());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the `put` fails, the body is still sent as an empty JSON object.
        netParams = json.toString();
        lessonList = new ArrayList<Lesson>();
        // Clearing the adapter on every refresh keeps a retry from showing the rows twice.
        adapter.clear();

        if (course.isOn())
            new WeekPlanTask().execute();
        else
            new TrialTask().execute();
    }

    /**
     * Reads the "lesson" array and builds a week-plan lesson from each entry. A `JSONException`
     * stops the loop, leaving any lessons parsed before it in the list.
     */
    private void parseWeekPlan(String s) {
        SharedPreferences sp = getSharedPreferences("com.melsatec.online.lesson", MODE_PRIVATE);

        try {
            JSONArray lessonsJSON = new JSONObject(s).getJSONArray("lesson");

            for (int lessonIndex = 0; lessonIndex < lessonsJSON.length(); lessonIndex++) {
                JSONObject lessonJSON = (JSONObject) lessonsJSON.get(lessonIndex);
                Lesson lesson = Lesson.lessonForWeekPlan(lessonJSON, course);
                // State and progress are stored per lesson id; a lesson never downloaded gets
                // `Lesson.COMMON` and 0.
                lesson.setStatus(sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON));
                lesson.setDownProgress(sp.getInt(Config.getLessonDownloadProgress(lesson.getId()), 0));
                lessonList.add(lesson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with a lesson's new download status and progress. Only the rows on screen are
     * searched, and the child index is the position minus the first visible position: if rows 5 to
     * 9 are visible and the lesson is at 7, child 2 holds its button. The adapter item is updated
     * as well as the button, so the row shows the same state when redrawn. A lesson that is not on
     * screen is left unchanged.
     */
    @Override
    void refreshButton(Lesson lesson, int status, int progress) {
        listView.setVerticalScrollBarEnabled(false);

        // only visible rows have a button to update
        int currentPosStart = listView.getFirstVisiblePosition(),
                currentPosEnd = listView.getLastVisiblePosition();
        for (int lessonPos = currentPosStart; lessonPos <= currentPosEnd &&
                lessonPos < adapter.getCount(); lessonPos++) {
            // Lessons are matched by id, and the search stops at the first match.
            if (lesson.getId().equals(adapter.getItem(lessonPos).getId())) {
                adapter.getItem(lessonPos).setStatus(status);
                adapter.getItem(lessonPos).setDownProgress(progress);
                LoadingButton btnLoad = (LoadingButton)
                        listView.getChildAt(lessonPos - currentPosStart)
                                .findViewById(R.id.question_user_avatar);
                btnLoad.setStatus(status);
                btnLoad.setCurrentProgress(progress);
                btnLoad.invalidate();
                break;
            }
        }
    }

    class WeekPlanTask extends NetTask {
        public WeekPlanTask() {
            super("/class/getWeekPlan", netParams);
        }

        @Override
        protected void onPostExecute(String s) {
            // When the activity is closing, the result is dropped and no views are touched.
            if (isFinishing()) return;

            // A null result and the literal "Network not connected" both show the error view, each
            // with its own message. Retry removes the view and calls `refreshView`, which adds a
            // new spinner and runs the whole chain again.
            if (s == null || s.equals("Network not connected")) {
                fl.removeView(progressBar);
                networkView = View.inflate(AtyWeekPlanOrTrial.this, R.layout.notification_template_big_media, null);
                fl.addView(networkView);
                networkView.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fl.removeView(networkView);
                        refreshView();
                    }
                });
                TextView tvNetwork = (TextView)networkView.findViewById(R.id.status_bar_latest_event_content);
                if (s != null) {
                    tvNetwork.setText(getString(R.string.play_video_when_under_no_wifi));
                } else {
                    tvNetwork.setText(getString(R.string.please_input_code));
                }

            } else {
                // The spinner stays up after parsing; the lessons appear only when `RecordTask`
                // finishes.
                lessonList.clear();
                parseWeekPlan(s);
                new RecordTask().execute();
            }
        }
    }

    /**
     * Final step of both flows: fetches the user's learning records and then shows the list.
     */
    class RecordTask extends NetTask {
        public RecordTask() {
            super("/lesson/getRecords", netParams);
        }

        @Override
        protected void onPostExecute(String s) {
            if (isFinishing()) return;

            // The spinner is removed whether the records request succeeds or fails.
            fl.removeView(progressBar);

            if (s == null || s.equals("Network not connected")) {
                fl.removeView(progressBar);
                networkView = View.inflate(AtyWeekPlanOrTrial.this, R.layout.notification_template_big_media, null);
                fl.addView(networkView);
                networkView.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fl.removeView(networkView);
                        refreshView();
                    }
                });
                TextView tvNetwork = (TextView)networkView.findViewById(R.id.status_bar_latest_event_content);
                if (s != null) {
                    tvNetwork.setText(getString(R.string.play_video_when_under_no_wifi));
                } else {
                    tvNetwork.setText(getString(R.string.please_input_code));
                }
            } else {
                try {
                    JSONObject json = new JSONObject(s);
                    // Each record's `idLesson` marks the first lesson with that id as learned;
                    // records for lessons not in the list are ignored.
                    JSONArray lessonsJSON = json.getJSONArray("records");

                    for (int lessonIndex = 0; lessonIndex < lessonsJSON.length(); lessonIndex++) {
                        JSONObject recordJSON = (JSONObject) lessonsJSON.get(lessonIndex);
                        String idLesson = recordJSON.getString("idLesson");

                        for (Lesson l : lessonList) {
                            if (idLesson.equals(l.getId())) {
                                l.setLearned(true);
                                break;
                            }
                        }
                    }

                    // If the records response cannot be parsed, the catch below skips this step,
                    // so the parsed lessons are not shown.
                    adapter.addAll(lessonList);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Lessons of type "kjUpload" open as exercises; every other type plays
                            // as a video.
                            if (adapter.getItem(position).getType().equals("kjUpload")) {
                                startExerciseLesson(adapter.getItem(position));
                            } else {
                                startVideo(adapter.getItem(position));
                            }
                        }
                    });

                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            // Returning true consumes the long press, so the normal click handler
                            // does not also fire.
                            deleteVideoFile(adapter.getItem(position));
                            return true;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests the trial lessons, used when the course is not on.
     */
    class TrialTask extends NetTask {
        public TrialTask() {
            super("/lesson/getAudition", netParams);
        }

        @Override
        protected void onPostExecute(String s) {
            if (isFinishing()) return;
            if (s == null || s.equals("Network not connected")) {
                fl.removeView(progressBar);
                networkView = View.inflate(AtyWeekPlanOrTrial.this, R.layout.notification_template_big_media, null);
                fl.addView(networkView);
                networkView.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fl.removeView(networkView);
                        refreshView();
                    }
                });
                TextView tvNetwork = (TextView)networkView.findViewById(R.id.status_bar_latest_event_content);
                if (s != null) {
                    tvNetwork.setText(getString(R.string.play_video_when_under_no_wifi));
                } else {
                    tvNetwork.setText(getString(R.string.please_input_code));
                }
                // Returning here means no records request is made after a failure.
                return;
            }

            lessonList.clear();
            JSONObject json = null;

            try {
                json = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // If the response cannot be parsed as JSON or lacks the trial lessons, the list stays
            // empty; the records request still runs, as for the week plan, and removes the spinner.
            if (json != null) {
                // `optJSONArray` yields null when "audition" is missing, so the loop condition
                // checks for null before reading the length.
                JSONArray lessonArray = json.optJSONArray("audition");

                for (int index = 0; lessonArray != null && index < lessonArray.length(); index++) {
                    Lesson lesson = Lesson.lessonForTrial(lessonArray.optJSONObject(index),
                            course);
                    // The preferences file is the same one `parseWeekPlan` reads, opened through
                    // the application context.
                    Context c = APP.context();
                    SharedPreferences sp = c.getSharedPreferences("com.melsatec.online.lesson", MODE_PRIVATE);
                    lesson.setStatus(sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON));
                    lesson.setDownProgress(sp.getInt(Config.getLessonDownloadProgress(lesson.getId()), 0));
                    lessonList.add(lesson);
                }
            }
            new RecordTask().execute();
        }
    }
}
