/*
 * Shows a course's syllabus as an expandable list of subject and chapter headers with their
 * lessons, loaded in two chained network steps. refreshView sends the course id through
 * CourseTableTask; parseCourse turns the reply into the parallel lists chapterTotal and
 * lessonTotal, a background thread resets lessons whose file check fails, and RecordTask then
 * fetches learning records, marks those lessons learned and attaches the list. The frame fl shows
 * the current stage: a spinner, a retry view on failure, or the list. lessonTotal is the lock
 * shared by parsing and the file-check thread, and both tasks reach the activity through a
 * WeakReference, so replies for a closed screen are dropped.
 */
package com.melsatec.online.ui.aty;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.adapter.ExpandableAdapter;
import com.melsatec.online.util.Config;
import com.melsatec.online.APP;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.util.VideoFileUtil;
import com.melsatec.online.widget.LoadingButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Overrides the findView, refreshView and refreshButton hooks of AtyLessonList and uses the
 * inherited course, startVideo, startExerciseLesson and deleteVideoFile.
 */
public class AtyCourseTable extends AtyLessonList{

    /**
     * Both are set by prepareData on every refresh; netParams is the JSON body sent by both tasks.
     */
    String courseId;
    String netParams;

    int totalLesson;
    /**
     * Group titles for the adapter, one per subject and one per chapter in parse order; each
     * parseCourse replaces it with a new list.
     */
    List<String> chapterTotal;
    /**
     * Children per group, kept index-aligned with chapterTotal: a null slot for each subject
     * header and a lesson list for each chapter. It is final because it is also the lock used by
     * parseCourse and the checkVideoFile thread.
     */
    final List<List<Lesson>> lessonTotal = new ArrayList<List<Lesson>>();
    ExpandableListView expandableListView;
    public ExpandableAdapter adapter;
    /**
     * Container whose content is swapped between the spinner, the retry view and the list.
     */
    FrameLayout fl;
    View networkView;
    ProgressBar progressBar;

    @Override
    void findView() {
        setContentView(R.layout.aty_course_table);
        TextView title = (TextView) findViewById(R.id.tab_layout);
        // If the layout lacks the title view, the screen closes instead of being filled.
        if(title == null){
            finish();
        } else{
            title.setText(course.getTitle());

            //清空按钮
            ((TextView) findViewById(R.id.course_textview_questions))
                    .setText(R.string.send);

            // Tapping this view asks for confirmation before deleting the course's downloaded
            // videos.
            findViewById(R.id.course_textview_community).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDownloadLessons();
                        }
                    }
            );

            //初始化播放列表
            expandableListView = new ExpandableListView(this);
            expandableListView.setDivider(null);
            expandableListView.setGroupIndicator(null);
            expandableListView.setVerticalScrollBarEnabled(false);
            // Created empty here; RecordTask hands it chapterTotal and lessonTotal and attaches it
            // to the list once both replies have arrived.
            adapter = new ExpandableAdapter(this, course);
            fl = (FrameLayout) findViewById(R.id.plan_textview_left);

        }
    }

    protected void deleteDownloadLessons() {
        // The negative button does nothing beyond dismissing the dialog.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.defeat_people))
                .setPositiveButton(getString(R.string.dayi),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // The toast depends on deleteAllVideo returning true, but the
                                // whole screen is reloaded either way, so both lists are rebuilt
                                // from a fresh reply.
                                if(VideoFileUtil.deleteAllVideo(course,lessonTotal)) {
                                    Toast.makeText(AtyCourseTable.this, R.string.exercise_button_submit, Toast.LENGTH_SHORT).show();
                                }
                                refreshView();
                            }
                        })
                .setNegativeButton(R.string.check_netstate,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    void refreshView() {
        // Must run first, because the task below takes netParams when it is constructed.
        prepareData();
        progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 300);
        params.gravity= Gravity.CENTER;
        // The spinner is added over whatever fl shows now, for example the list after a delete.
        // The error branch or RecordTask clears it later.
        fl.addView(progressBar,params);
        // The task gets only a weak reference, so a closed activity can be collected while the
        // request is running.
        new CourseTableTask(netParams,new WeakReference<AtyCourseTable>(this)).execute();
    }

    /**
     * First request: fetches the course's subjects. On success it parses them, starts the file
     * check and chains RecordTask with the same netParams.
     */
    static class CourseTableTask extends NetTask {

        WeakReference<AtyCourseTable> atyRef;

        public CourseTableTask(String params,WeakReference<AtyCourseTable> atyRef) {
            super("/course/getSubjects", params);
            this.atyRef = atyRef;
        }

        @Override
        protected void onPostExecute(String result) {
            final AtyCourseTable aty = atyRef.get();
            // Replies that arrive after the activity is gone or finishing are ignored.
            if(aty == null || aty.isFinishing()) return;
            if(result != null && !result.equals("Network not connected")){
                try {
                    aty.parseCourse(result);
                    // Runs after parseCourse, so the thread walks the freshly built lessonTotal.
                    // It takes the same lock, so it cannot overlap a later parse.
                    checkVideoFile(atyRef);
                    new RecordTask(aty.netParams,new WeakReference<AtyCourseTable>(aty)).execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Calling again with null reuses the failure branch, which shows the retry
                    // view with the null-result text.
                    onPostExecute(null);
                }
            } else{
                // A null result (also passed for a reply that fails to parse) and the "Network not
                // connected" reply both land here, each with its own message.
                aty.fl.removeAllViews();
                // The earlier removeAllViews drops the spinner before the retry view goes in.
                aty.networkView = View.inflate(aty,
                        R.layout.notification_template_big_media,null);
                aty.fl.addView(aty.networkView);
                aty.networkView.findViewById(R.id.cancel_action).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retry removes the retry view and runs the whole two-step load
                                // again.
                                aty.fl.removeAllViews();
                                aty.refreshView();
                            }
                        }
                );
                TextView textView = (TextView) aty.networkView.findViewById(
                        R.id.status_bar_latest_event_content);
                // In this branch a non-null result can only be the "Network not connected" reply.
                if(result != null) {
                    textView.setText(aty.getString(R.string.please_input_code));
                }else{
                    textView.setText(
                            aty.getString(R.string.play_video_when_under_no_wifi));
                }
            }
        }
    }

    /**
     * Second request: fetches the learning records for the same course id, marks matching lessons
     * learned, then binds the adapter and shows the list.
     */
    static class RecordTask extends NetTask {

        WeakReference<AtyCourseTable> atyRef;

        public RecordTask(String params,WeakReference<AtyCourseTable> atyRef) {
            super("/lesson/getRecords",params);
            this.atyRef = atyRef;
        }

        @Override
        protected void onPostExecute(String result) {
            final AtyCourseTable aty = atyRef.get();
            if(aty == null || aty.isFinishing()) return;
            // Cleared up front, so the spinner and any earlier list or retry view are removed
            // whatever the outcome.
            aty.fl.removeAllViews();
            if (result != null && !result.equals("Network not connected")) {
                try{
                    JSONObject json = new JSONObject(result);
                    JSONArray lessonsJSON = json.
                            getJSONArray("records");

                    // Each record names a lesson by idLesson, and ids that match no parsed lesson
                    // are skipped. A missing key throws and leads to the retry view.
                    for(int i = 0;i<lessonsJSON.length();++i){
                        JSONObject lessonJSON = (JSONObject) lessonsJSON.get(i);
                        String lessonId = lessonJSON.getString("idLesson");
                        Lesson lesson = aty.chooseFromLessonTotal(lessonId);
                        if(lesson != null) lesson.setLearned(true);
                    }
                    // The adapter gets both parallel lists, so each lesson list sits under the
                    // header at the same index.
                    aty.adapter.setData(aty.chapterTotal,aty.lessonTotal);
                    aty.expandableListView.setAdapter(aty.adapter);
                    // Child taps go through ChildClickedListener. Long presses map the flat row to
                    // a lesson for deleteVideoFile, and a header row yields null there.
                    aty.expandableListView.setOnChildClickListener(aty.new ChildClickedListener());
                    aty.expandableListView.setOnItemLongClickListener(
                            new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    Lesson lesson = aty.getLessonFromPackedPosition(position,aty.adapter,aty.expandableListView);
                                    aty.deleteVideoFile(lesson);
                                    return true;
                                }
                            }
                    );
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    aty.fl.addView(aty.expandableListView, params);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A records reply that fails to parse shows the retry view. The second pass
                    // clears fl again and adds only that view.
                    onPostExecute(null);
                }
            } else{
                // Unlike CourseTableTask, nothing is removed here, because fl was emptied at the
                // top.
                aty.networkView = View.inflate(aty,
                        R.layout.notification_template_big_media,null);
                aty.fl.addView(aty.networkView);
                aty.networkView.findViewById(R.id.cancel_action).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                aty.fl.removeAllViews();
                                aty.refreshView();
                            }
                        }
                );
                TextView textView = (TextView) aty.networkView.findViewById(
                        R.id.status_bar_latest_event_content);
                if(result != null) {
                    textView.setText(
                            aty.getString(R.string.please_input_code));
                }else{
                    textView.setText(
                            aty.getString(R.string.play_video_when_under_no_wifi));
                }
            }
        }
    }

    @Override
    void refreshButton(Lesson lesson, int status, int progress) {
        // Only visible rows are scanned: each flat position from first to last is mapped to a
        // lesson and compared by id. A lesson scrolled out of view keeps its old status and
        // progress.
        int first = expandableListView.getFirstVisiblePosition();
        int last = expandableListView.getLastVisiblePosition();
        for(int i = first;i<=last;i++){
            Lesson current = getLessonFromPackedPosition(i,adapter,expandableListView);
            if(current != null && lesson.getId().equals(current.getId())) {
                // The model fields are set before the view lookup, so the lesson is updated even
                // when its row has no button.
                current.setStatus(status);
                current.setDownProgress(progress);
                // getChildAt takes an index among the visible children, hence i - first; with
                // first = 5 and i = 7 it reads child 2.
                LoadingButton button = (LoadingButton) expandableListView.getChildAt(i-first).findViewById(
                        R.id.question_user_avatar);
                if(button != null) {
                    button.setStatus(status);
                    button.setCurrentProgress(progress);
                    button.invalidate();
                    // Stops at the first row whose button was updated.
                    return;
                }

            }
        }
    }

    /**
     * Checks each parsed lesson's file on a new thread and holds the lessonTotal lock for the
     * whole walk.
     */
    private static void checkVideoFile(final WeakReference<AtyCourseTable> atyRef) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final AtyCourseTable aty = atyRef.get();
                // The weak reference is resolved once, so the activity stays reachable until the
                // thread ends.
                if(aty == null || aty.lessonTotal == null) return;
                synchronized (aty.lessonTotal){
                    for(List<Lesson> lessons : aty.lessonTotal){
                        if(lessons == null) continue;
                        for(final Lesson l : lessons){
                            // A lesson that fails checkLesson is reset to COMMON with progress 0.
                            // The reset is posted to the main looper because refreshButton touches
                            // views.
                            if(!VideoFileUtil.checkLesson(aty.course, l)){
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        aty.refreshButton(l, Lesson.COMMON,0);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };
        new Thread(runnable).start();
    }
    private void parseCourse(String result) throws JSONException {
        synchronized (lessonTotal){
            // Both lists are rebuilt inside the lock, so the file-check thread cannot walk a
            // half-cleared lessonTotal.
            chapterTotal = new ArrayList<String>();
            lessonTotal.clear();
            SharedPreferences sp = APP.context().getSharedPreferences(
                    "com.melsatec.online.lesson", MODE_PRIVATE);
            // A missing subject, chapter or lesson array makes getJSONArray throw, and
            // CourseTableTask turns that into the retry view.
            JSONObject json = new JSONObject(result);
            JSONArray subjectsJSON = json.getJSONArray("subject");
            // Subjects and chapters share one group sequence: subject A with two chapters and
            // subject B with one give chapterTotal [A, ch1, ch2, B, ch1] and lessonTotal [null,
            // list, list, null, list].
            for(int i = 0; i < subjectsJSON.length(); i++){
                JSONObject subjectJSON = (JSONObject) subjectsJSON.get(i);
                String subjectID = subjectJSON.getString("_id");
                //加入科目目录
                chapterTotal.add(subjectJSON.getString("title"));
                //lessonTotal中加入预留位置，跳过目录
                lessonTotal.add(null);

                JSONArray chaptersJSON = subjectJSON.getJSONArray("chapter");
                for(int j = 0; j < chaptersJSON.length(); j++){
                    // Chapter numbers come from j + 1, so numbering restarts at 1 in every
                    // subject.
                    JSONObject chapterJSON = (JSONObject) chaptersJSON.get(j);
                    //加入章节标题
                    chapterTotal.add(getString(R.string.reply) + (j + 1) + getString(R.string.committing) + " " + chapterJSON.getString("title"));

                    //取出章节课程列表
                    List<Lesson> lessons = new ArrayList<Lesson>();
                    JSONArray lessonsJSON = chapterJSON.getJSONArray("lesson");
                    for (int k = 0; k < lessonsJSON.length(); k++){
                        JSONObject lessonJSON = (JSONObject) lessonsJSON.get(k);
                        Lesson lesson = Lesson.lessonForCourseTable(lessonJSON,subjectID,course);
                        // Download state and progress are read from private preferences keyed per
                        // lesson id, defaulting to COMMON and 0 for lessons never stored.
                        lesson.setStatus(sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON));
                        lesson.setDownProgress(sp.getInt(Config.getLessonDownloadProgress(lesson.getId()),0));
                        lessons.add(lesson);
                    }
                    lessonTotal.add(lessons);
                }
            }
            // audition is optional, and this step is skipped when it is absent. Each listed _id
            // found in lessonTotal becomes learnable.
            JSONArray audition = json.optJSONArray("audition");
            if(audition != null){
                for(int i =0;i<audition.length();++i){
                    JSONObject object = audition.getJSONObject(i);
                    String id = object.optString("_id");
                    Lesson lesson = chooseFromLessonTotal(id);
                    if(lesson != null) lesson.setCanLearn(true);
                }
            }
        }
    }

    private void prepareData(){
        // Builds the request body from the current course; an id of c1 gives {"idCourse":"c1"}.
        courseId = course.getID();
        totalLesson = course.getTotalLesson();
        JSONObject json = new JSONObject();
        try {
            json.put("idCourse", courseId);
        } catch (JSONException e){
            e.printStackTrace();
        }
        netParams = json.toString();
    }

    /**
     * Linear search over all chapter lists that skips the subject placeholders. The first lesson
     * with an equal id is returned, and null means no match or a null id.
     */
    private Lesson chooseFromLessonTotal(String id){
        if(id == null) return null;
        for(List<Lesson> lessonList:lessonTotal){
            if(lessonList==null)continue;
            for(Lesson lesson:lessonList){
                if(id.equals(lesson.getId())){
                    return lesson;
                }
            }
        }
        return null;
    }

    /**
     * Maps a flat list row to a lesson. Each group takes one row and an expanded group also takes
     * one row per child. With group 0 collapsed and group 1 expanded with three children, row 3
     * gives i = 1, j = 1. j is reset for each group, so a group's own row yields null.
     */
    public Lesson getLessonFromPackedPosition(int pos,ExpandableAdapter adapter,ExpandableListView expandableListView){
        // i counts the groups walked and j is the child index in the last one; pos is spent one
        // unit per group row and one per child row.
        int i=-1;
        int j=-1;
        while (pos>=0){
            i++;
            pos--;
            j=-1;
            if(expandableListView.isGroupExpanded(i)){
                j=pos;
                // An expanded group with no child list ends the walk with null straight away.
                if(adapter.getChildrenData().get(i)==null)
                    return null;
                pos-=adapter.getChildrenData().get(i).size();
            }
        }
        if(j<0) {
            return null;
        }

        // Guards for positions past the data: a group index beyond the list, a placeholder group,
        // or a child index beyond that group's size all give null.
        List<List<Lesson>> lessons = adapter.getChildrenData();
        if(i>=lessons.size())
            return null;

        if(lessons.get(i)==null)
            return null;

        if(j>=lessons.get(i).size())
            return null;

        return adapter.getChildrenData().get(i).get(j);
    }

    /**
     * Handles taps on lesson rows. Each branch returns true, so the list treats the tap as
     * handled.
     */
    private class ChildClickedListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            Lesson lesson = adapter.getChild(groupPosition,childPosition);
            // A lesson not marked learnable shows a prompt whose button only dismisses it, and
            // nothing is opened.
            if(!lesson.canLearn()){
                String message = getString(R.string.trial_prompt);
                new AlertDialog.Builder(AtyCourseTable.this)
                        .setMessage(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.dayi,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int i) {
                                    }
                                }).show();
                return true;
            }
            // Lessons of type kjUpload open as exercises; any other type is played as video.
            if (lesson.getType().equals("kjUpload")) {
                startExerciseLesson(adapter.getChild(groupPosition,childPosition));
            } else {
                startVideo(adapter.getChild(groupPosition,childPosition));
            }
            return true;
        }
    }
}
