/*
 * Lists the lessons of one course, taking the week plan when the course is on and the trial
 * lessons otherwise. refreshView shows a spinner, resets the list and adapter, and sends the
 * matching request. Both parsers turn the response into Lesson objects in lessonList, each
 * carrying its download status and progress. getRecord then marks learned lessons, fills the
 * adapter and installs the click handlers. A failed request replaces the spinner with an error
 * view whose button runs refreshView again, and refreshButton lets download progress update a
 * single visible row.
 */
package com.melsatec.online.ui.course;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.VideoDownloadUtil;
import com.melsatec.online.widget.LoadingButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyWeekPlanOrTrial extends AtyLessonList {

    private static final String TAG = "AtyWeekPlanOrTrial";
    private Course course;
    FrameLayout fl;
    public ListView listView;
    LessonListAdapter adapter;
    ProgressBar progressBar;
    List<Lesson> lessonList;
    String netParams;
    View networkView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Read under the plain key "course"; the title, subtitle and every request use it, so it
        // must be present.
        course = getIntent().getParcelableExtra("course");
        setContentView(R.layout.aty_lesson_list);
        TextView tvTitle = (TextView) findViewById(R.id.plan_course_name);
        // fl, listView and adapter are set only on the other branch, and refreshView needs all
        // three.
        if (tvTitle == null) {
            finish();
        } else {
            tvTitle.setText(course.getTitle());
            TextView tvSubTitle = (TextView) findViewById(R.id.plan_textview_left);
            // The same isOn test picks the endpoint in refreshView, so the subtitle names the list
            // that gets loaded.
            if (course.isOn())
                tvSubTitle.setText(R.string.plan_week_plan);
            else
                tvSubTitle.setText(R.string.trial_content);
            findViewById(R.id.delete_download_lessons).setVisibility(View.GONE);
            listView = (ListView) findViewById(R.id.plan_week_listview);
            adapter = new LessonListAdapter(this, R.layout.plan_child, course);
            fl = (FrameLayout) findViewById(R.id.plan_week_container);
        }
    }

    @Override
    void refreshView() {
        // Each call adds a new spinner; getRecord or networkFail removes it on every path the load
        // can end on.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(300, 300);
        lp.gravity = Gravity.CENTER;
        fl.addView(progressBar, lp);
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("idCourse", course.getID());
        // A fresh list and a cleared adapter keep a retry from showing rows twice.
        lessonList = new ArrayList<>();
        adapter.clear();
        if (course.isOn())
            getWeekPlan(map);
        else
            getTrial(map);
    }

    /**
     * A week-plan body that fails to parse still reaches getRecord with the lessons read before
     * the error, so the list is shown, possibly empty, rather than the error view.
     */
    private void getWeekPlan(ArrayMap<String, Object> map) {
        OkHttpUtils.post("http://www.study-site.example/class/getWeekPlan", map, TAG, new OkHttpUtils.SimpleOkCallBack(){

            @Override
            public void onFailure(IOException e) {
                networkFail();
            }

            @Override
            public void onResponse(String response) {
                lessonList.clear();
                parseWeekPlan(response);
                getRecord();
            }
        });
    }

    private void parseWeekPlan(String response) {
        try {
            JSONObject object = new JSONObject(response);
            // A missing "lesson" array throws here and leaves lessonList empty; a bad entry at
            // index i keeps entries 0 to i-1.
            JSONArray lessons = object.getJSONArray("lesson");
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject lessonJson = (JSONObject) lessons.get(i);
                Lesson lesson = Lesson.lessonForWeekPlan(lessonJson, course);
                // Status and progress come from VideoDownloadUtil, so each row's download button
                // starts in the state it reports for this course and lesson.
                lesson.setStatus(VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON));
                lesson.setDownProgress(VideoDownloadUtil.getLessonProgress(course, lesson, 0));
                lessonList.add(lesson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the week plan, an unparseable trial body shows the error view and stops. A valid
     * object without an "audition" array gives an empty list that still goes through getRecord.
     */
    private void getTrial(ArrayMap<String, Object> map) {
        OkHttpUtils.post("http://www.study-site.example/lesson/getAudition", map, TAG, new OkHttpUtils.SimpleOkCallBack(){
            @Override
            public void onFailure(IOException e) {
                networkFail();
            }

            @Override
            public void onResponse(String response){
                lessonList.clear();
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    networkFail();
                }

                if (jsonObject != null) {
                    JSONArray lessonArray = jsonObject.optJSONArray("audition");
                    for (int i = 0; lessonArray != null && i < lessonArray.length(); i++) {
                        Lesson lesson = Lesson.lessonForTrial(lessonArray.optJSONObject(i), course);
                        lesson.setStatus(VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON));
                        lesson.setDownProgress(VideoDownloadUtil.getLessonProgress(course, lesson, 0));
                        lessonList.add(lesson);
                    }
                    getRecord();
                }
            }
        });

    }
    /**
     * Fetches learning records with no parameters and marks each listed lesson as learned. Both
     * outcomes remove the spinner. The finally block fills the adapter and installs the handlers
     * even when the records fail to parse, so the lessons already read are still shown.
     */
    private void getRecord() {
        OkHttpUtils.post("http://www.study-site.example/lesson/getRecords",null, TAG, new OkHttpUtils.SimpleOkCallBack(){
            @Override
            public void onFailure(IOException e) {
                fl.removeView(progressBar);
                networkFail();
            }

            @Override
            public void onResponse(String response) {
                fl.removeView(progressBar);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray records = jsonObject.getJSONArray("records");
                    // For records [{"idLesson":"a"}] and lessons a and b, only a is marked; the
                    // inner loop stops at the first id match, and a parse error part way keeps the
                    // marks made before it.
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = (JSONObject) records.get(i);
                        String id = record.getString("idLesson");
                        for (Lesson l : lessonList) {
                            if (id.equals(l.getId())) {
                                l.setLearned(true);
                                break;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    adapter.addAll(lessonList);
                    // The adapter is set again on each load and both listeners are replaced, so a
                    // retry does not stack handlers.
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Lessons of TYPE_SPECIAL open the exercise screen; every other type
                            // plays as a video.
                            if (adapter.getItem(position).getType().equals(Lesson.TYPE_SPECIAL))
                                startExerciseLesson(adapter.getItem(position));
                            else
                                startVideo(adapter.getItem(position));
                        }
                    });

                    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                            deleteVideoFile(adapter.getItem(position));
                            // Returning true consumes the long press, so the item click does not
                            // also fire.
                            return true;
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the error view in place of the spinner; its refresh button removes that view and runs
     * the whole load again from refreshView.
     */
    private void networkFail() {
        fl.removeView(progressBar);
        networkView = View.inflate(this, R.layout.network_error, null);
        fl.addView(networkView);
        networkView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fl.removeView(networkView);
                refreshView();
            }
        });
        TextView tvNetwork = (TextView) networkView.findViewById(R.id.network_prompt);
        tvNetwork.setText(getString(R.string.network_error));
    }

    @Override
    Course getCourse() {
        return this.course;
    }

    /**
     * Updates one lesson's download state only if its row is on screen; a lesson outside the
     * visible range is left unchanged. Rows are matched by lesson id, and i - start turns the
     * adapter position into a child index: first visible 5 and a match at 7 gives child 2.
     */
    @Override
    void refreshButton(Lesson lesson, int status, int progress) {
        listView.setVerticalScrollBarEnabled(false);
        int start = listView.getFirstVisiblePosition();

        for (int i = start, j = listView.getLastVisiblePosition(); i <= j; i++) {
            // The last visible position can run past the adapter's items, so the scan stops at the
            // item count.
            if (i >= adapter.getCount())
                break;
            if (lesson.getId().equals(adapter.getItem(i).getId())) {
                // The model item is updated as well as the button, so a later rebind of the row
                // shows the same state.
                adapter.getItem(i).setStatus(status);
                adapter.getItem(i).setDownProgress(progress);
                LoadingButton btnLoad = (LoadingButton) listView.getChildAt(i - start).findViewById(R.id.plan_child_load_video);
                btnLoad.setStatus(status);
                btnLoad.setCurrentProgress(progress);
                btnLoad.invalidate();
                break;
            }
        }
    }

    @Override
    public String tag() {
        return TAG;
    }
}
