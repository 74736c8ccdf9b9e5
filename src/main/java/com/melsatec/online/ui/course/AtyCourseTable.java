/*
 * Shows one course's syllabus as an expandable list of subject and chapter groups with their
 * lessons. Each refresh first posts the course id to the subjects endpoint and parses the reply
 * into parallel group-title and lesson lists. It then starts a background check of downloaded
 * video files and posts to the records endpoint to mark learned lessons before the list is
 * attached. Download state reaches rows through refreshButton, which maps visible flat list
 * positions back to lessons with getLessonFromPackedPosition. The lessonTotal list is the shared
 * state, and parsing and the file check both lock on it.
 */
package com.melsatec.online.ui.course;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.VideoDownloadUtil;
import com.melsatec.online.util.VideoFileUtil;
import com.melsatec.online.widget.LoadingButton;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课程表activity
 */
public class AtyCourseTable extends AtyLessonList {
    /**
     * Also passed as the request tag for both OkHttpUtils posts and returned by tag().
     */
    public static final String TAG = "AtyCourseTable";


    /**
     * Read from the "course" intent extra; the title line and every request use it without a null
     * check, so the activity requires that extra.
     */
    protected Course course;
    /**
     * Group titles parallel to lessonTotal: index i in both lists describes the same list group.
     */
    List<String> chapterTotal;
    /**
     * Children per group: subject groups hold null, chapter groups hold their lessons. It is final
     * because it is the lock shared by parseCourse and checkVideoFile, so it is cleared and
     * refilled rather than replaced.
     */
    final List<List<Lesson>> lessonTotal;

    FrameLayout mCourseTable;

    ProgressBar progressBar;
    ExpandableListView mExList;
    public ExpandableAdapter adapter;

    int totalLesson;
    String courseId;

    View networkView;

    /**
     * Request body shared by both posts; only idCourse is set, once per refresh.
     */
    ArrayMap<String, Object> param;

    public AtyCourseTable() {
        // Created here so the lock object exists before any refresh or background check can
        // synchronize on it.
        lessonTotal = new ArrayList<>();
        param = new ArrayMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        course = getIntent().getParcelableExtra("course");
        setContentView(R.layout.aty_course_table);

        TextView tvTitle = (TextView) findViewById(R.id.plan_course_name);
        tvTitle.setText(course.getTitle());

        TextView tvCourseTable = (TextView) findViewById(R.id.plan_textview_left);
        tvCourseTable.setText(R.string.plan_course_table);

        View deleteDownLoadLessons = findViewById(R.id.delete_download_lessons);
        deleteDownLoadLessons.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDownloadLessons();
            }
        });

        // Built in code and only added to the container once the records reply arrives; until then
        // the container shows a spinner or the error view.
        mExList = new ExpandableListView(this);

        mExList.setDivider(null);
        mExList.setGroupIndicator(null);
        mExList.setVerticalScrollBarEnabled(false);

        // Created once; each refresh replaces its data through setData instead of building a new
        // adapter.
        adapter = new ExpandableAdapter(this, course);

        mCourseTable = (FrameLayout) findViewById(R.id.course_table_container);

    }

    @Override
    void refreshView() {
        // Each refresh adds a spinner to the container; on a repeat refresh the old list stays
        // underneath until the records reply or an error clears the container.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
        progressBar.setIndeterminate(true);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(300, 300);
        layoutParams.gravity = Gravity.CENTER;
        mCourseTable.addView(progressBar, layoutParams);

        param.put("idCourse", course.getID());
        // First request: the course's subjects, chapters and lessons.
        OkHttpUtils.post("http://www.melsatec.com/course/getSubjects", param, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                networkError();
            }

            @Override
            public void onResponse(final String s) {
                try {
                    // A malformed or incomplete reply throws here and is routed to onFailure
                    // below, so the user gets the retry view.
                    parseCourse(s);
                    // The file check runs alongside the second request. A weak reference keeps the
                    // pooled task from holding the activity.
                    checkVideoFile(new WeakReference<AtyCourseTable>(AtyCourseTable.this));

                    // Second request, reusing the same idCourse body, returns the ids of learned
                    // lessons; it is sent only after parsing so chooseFromLessonTotal can find
                    // them.
                    OkHttpUtils.post("http://www.melsatec.com/lesson/getRecords", param, TAG, new OkHttpUtils.SimpleOkCallBack() {
                        @Override
                        public void onFailure(IOException e) {
                            networkError();
                        }

                        @Override
                        public void onResponse(String s) {

                            JSONObject total;
                            try {
                                total = new JSONObject(s);
                            } catch (JSONException e) {
                                networkError();
                                return;
                            }

                            // Clears the spinner and any previous list before the list is added
                            // again below.
                            mCourseTable.removeAllViews();
                            JSONArray records = total.optJSONArray("records");
                            if (records != null) {
                                for (int i = 0; i < records.length(); i++) {
                                    JSONObject lessons = (JSONObject) records.opt(i);
                                    if (lessons != null) {
                                        String idLesson = lessons.optString("idLesson");
                                        // Record ids that are not in the parsed table are ignored.
                                        Lesson thisLesson = chooseFromLessonTotal(idLesson);
                                        if (thisLesson != null) {
                                            thisLesson.setLearned(true);
                                        }
                                    }
                                }
                            }


                            // Both lists are passed together so the adapter's group indices match
                            // chapterTotal and lessonTotal.
                            adapter.setData(AtyCourseTable.this.chapterTotal, AtyCourseTable.this.lessonTotal);

                            mExList.setAdapter(adapter);
                            // Course Item Click Listener
                            mExList.setOnChildClickListener(new ChildClickedListener());
                            // A long press maps the flat position to a lesson; on a group header
                            // that is null, which deleteVideoFile reports as a failed deletion.
                            // Returning true consumes the press.
                            mExList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    Lesson selectedLesson = getLessonFromPackedPosition(position, adapter, mExList);
                                    deleteVideoFile(selectedLesson);
                                    return true;
                                }
                            });
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            mCourseTable.addView(mExList, params);


                        }
                    });

                } catch (JSONException e) {
                    onFailure(new IOException(e));
                }
            }
        });


    }

    /**
     * Replaces whatever the container holds with the error layout; its refresh button clears it
     * and reruns the whole two-request sequence.
     */
    private void networkError() {
        mCourseTable.removeAllViews();
        networkView = View.inflate(this, R.layout.network_error, null);
        mCourseTable.addView(networkView);
        networkView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCourseTable.removeAllViews();
                refreshView();
            }
        });
        TextView tvNetwork = (TextView) networkView.findViewById(R.id.network_prompt);
        tvNetwork.setText(getString(R.string.network_error));
    }

    /**
     * 检查视频文件是否存在
     */
    private static void checkVideoFile(final WeakReference<AtyCourseTable> atyRef) {
        // The method is static and takes a weak reference, so the queued task does not keep a
        // finished activity reachable and simply quits if it was collected. The loop holds the
        // lessonTotal lock, so it never sees a table that parseCourse is only partly refilling.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final AtyCourseTable aty = atyRef.get();
                if (aty == null || aty.lessonTotal == null)
                    return;

                synchronized (aty.lessonTotal) {
                    for (List<Lesson> list : aty.lessonTotal) {
                        if (list == null)
                            continue;

                        for (final Lesson l : list) {
                            // Lessons whose file check fails are reset to COMMON with progress 0.
                            // The button update is posted to the main looper because views may
                            // only be changed there, and it affects only rows visible when it
                            // runs.
                            boolean exist = VideoFileUtil.checkLesson(aty.course, l);
                            if (!exist) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        aty.refreshButton(l, Lesson.COMMON, 0);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        };

        APP.threadPool().execute(r);
    }

    /**
     * 解析json格式课程表
     */
    private void parseCourse(String s) throws JSONException {
        // Runs under the lessonTotal lock and rebuilds both lists from scratch, so a repeated
        // refresh does not append duplicate groups.
        synchronized (lessonTotal) {
            chapterTotal = new ArrayList<>();
            lessonTotal.clear();
            JSONObject json = new JSONObject(s);
            // The raw reply is cached under the course's table key as soon as it parses as JSON,
            // before its structure is checked, so a reply missing "subject" is still stored.
            SharedPreferences sp = getSharedPreferences("com.melsatec.onlineuser.course", MODE_PRIVATE);
            sp.edit().putString(Config.getCourseTableKey(course.getID()), s).apply();

            JSONArray subjects;
            // getJSONArray and getString throw on missing keys and abort the parse, leaving the
            // lists with only the groups read so far.
            subjects = json.getJSONArray("subject");
            for (int i = 0; i < subjects.length(); i++) {
                JSONObject subject = ((JSONObject) (subjects.get(i)));
                String subjectID = subject.getString("_id");
                chapterTotal.add(subject.getString("title"));

                // A subject header group has no children; the null keeps lessonTotal index-aligned
                // with chapterTotal.
                lessonTotal.add(null);

                JSONArray chapters = subject.getJSONArray("chapter");

                for (int j = 0; j < chapters.length(); j++) {
                    JSONObject chapter = ((JSONObject) (chapters.get(j)));
                    // Chapter labels are numbered from 1 within their subject: the third chapter,
                    // j = 2, gets the order string, 3, the chapter string, a space, then its
                    // title.
                    chapterTotal.add(getString(R.string.order) + (j + 1) + getString(R.string.chapter) + " " + chapter.getString("title"));
                    List<Lesson> tmpList = new ArrayList<>();

                    JSONArray lessons = chapter.getJSONArray("lesson");

                    for (int k = 0; k < lessons.length(); k++) {
                        JSONObject lesson = (JSONObject) lessons.get(k);
                        Lesson tmpLesson = Lesson.lessonForCourseTable(lesson, subjectID, course);
                        // Status and progress come from the saved download records, so rows start
                        // with their last known download state.
                        int status = VideoDownloadUtil.getLessonStatus(course, tmpLesson, Lesson.COMMON);
                        int progress = VideoDownloadUtil.getLessonProgress(course, tmpLesson, 0);
                        tmpLesson.setStatus(status);
                        tmpLesson.setDownProgress(progress);

                        tmpList.add(tmpLesson);
                    }
                    lessonTotal.add(tmpList);
                }
            }

            // Optional list of lesson ids open for trial. Each one found in the table becomes
            // learnable and unknown ids are skipped; ChildClickedListener uses this flag to decide
            // between playing and prompting.
            JSONArray audition = json.optJSONArray("audition");
            if (audition != null) {
                Lesson thisLesson;
                for (int i = 0; i < audition.length(); i++) {
                    String lessonID = audition.getJSONObject(i).optString("_id");
                    thisLesson = chooseFromLessonTotal(lessonID);
                    if (thisLesson != null)
                        thisLesson.setCanLearn(true);
                }
            }
        }
    }

    /**
     * 从lessontotal中找出指定id的lesson
     *
     * @return 未找到返回null
     */
    private Lesson chooseFromLessonTotal(String id) {
        // Linear scan over every chapter's lessons, skipping null subject groups. The first id
        // match wins, and a null id or no match gives null.
        if (id != null) {
            for (List<Lesson> list : lessonTotal) {
                if (list == null)
                    continue;
                for (Lesson l : list) {
                    if (id.equals(l.getId()))
                        return l;
                }
            }
        }
        return null;
    }

    @Override
    Course getCourse() {
        return course;
    }

    @Override
    void refreshButton(Lesson intentLesson, int intentStatus, int intentProgress) {
        // Only rows currently on screen are examined, so an off-screen lesson's model and button
        // stay unchanged. The incoming lesson may be a different object from the table's, so rows
        // are matched by id.
        int start = mExList.getFirstVisiblePosition();
        int last = mExList.getLastVisiblePosition();

        for (int i = start; i <= last; i++) {
            Lesson lesson = getLessonFromPackedPosition(i, adapter, mExList);
            if (lesson == null)
                continue;
            if (intentLesson.getId().equals(lesson.getId())) {
                lesson.setStatus(intentStatus);
                lesson.setDownProgress(intentProgress);

                // getChildAt takes the index among visible children, hence i - start. The first
                // matching row that has a load button ends the search.
                LoadingButton btnLoad = (LoadingButton) mExList.getChildAt(i - start).findViewById(R.id.plan_child_load_video);
                if (btnLoad != null) {

                    btnLoad.setStatus(intentStatus);
                    btnLoad.setCurrentProgress(intentProgress);
                    btnLoad.invalidate();
                    return;
                }
            }
        }
    }

    /**
     * 删除下载好的课程
     */
    protected void deleteDownloadLessons() {
        // On confirm, every lesson in the table is passed for deletion. The success toast appears
        // only when all were removed, and the table is reloaded from the network either way.
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confirm_delete_all_lesson))
                .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean allDeleted = VideoFileUtil.deleteAllVideo(course, lessonTotal);
                        if (allDeleted)
                            Toast.makeText(AtyCourseTable.this, R.string.delete_video_success, Toast.LENGTH_SHORT).show();
                        refreshView();
                    }
                })
                .setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Walks the groups in order, consuming one position for each header and, if the group is
     * expanded, one per child. Example: group 0 is a subject and group 1 an expanded chapter with
     * 3 lessons; for position 3, group 0's header brings it to 2, group 1's header brings it to 1,
     * child becomes 1, and subtracting 3 children gives -2, so the result is lesson 1 of group 1.
     * Position 1 lands on group 1's header, leaving child at -1 and returning null.
     */
    public Lesson getLessonFromPackedPosition(int flatListPos, ExpandableAdapter adapter, ExpandableListView mExList) {
        List<List<Lesson>> lessons = adapter.getChildrenData();
        Lesson selectedLesson = null;
        int group = -1;
        int child = -1;

        while (flatListPos >= 0) {

            group++;
            flatListPos--;
            child = -1;

            if (mExList.isGroupExpanded(group)) {
                child = flatListPos;
                // An expanded subject group has null children and adds no rows. If the walk ends
                // on such a header, child is negative and null is returned; otherwise the next
                // pass resets child.
                if (adapter.getChildrenData().get(group) == null)
                    continue;
                flatListPos -= adapter.getChildrenData().get(group).size();
            }

        }


        // These range checks return null for positions past the data instead of throwing.
        if (child >= 0) {
            if (group >= lessons.size()) {
                selectedLesson = null;
            } else if (lessons.get(group) == null) {
                selectedLesson = null;
            } else if (child >= lessons.get(group).size()) {
                selectedLesson = null;
            } else {
                selectedLesson = adapter.getChildrenData().get(group).get(child);
            }
        }
        return selectedLesson;
    }

    @Override
    public String tag() {
        return TAG;
    }

    /**
     * 课程表item的点击事件监听器
     */
    private class ChildClickedListener implements ExpandableListView.OnChildClickListener {

        /**
         * Lessons not marked learnable only get the trial prompt. TYPE_SPECIAL lessons open the
         * exercise screen and all others the video player; returning true marks the click as
         * handled.
         */
        @Override
        public boolean onChildClick(ExpandableListView parent,
                                    View v, int groupPosition, int childPosition, long id) {
            Lesson lesson = adapter.getChild(groupPosition, childPosition);
            if (!lesson.canLearn()) {
                String prompt = getString(R.string.trial_prompt);
                new android.app.AlertDialog.Builder(AtyCourseTable.this).setMessage(prompt).setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            } else {
                if (lesson.getType().equals(Lesson.TYPE_SPECIAL)) {
                    startExerciseLesson(adapter.getChild(groupPosition, childPosition));
                } else {
                    startVideo(adapter.getChild(groupPosition, childPosition));
                }
            }
            return true;
        }
    }
}
