/*
 * Base for screens that list a course's lessons: it reads the course from the intent, lets
 * subclasses build and refresh their views, and opens the video or exercise screen for a lesson.
 * Each lesson's download state and progress live in the "com.melsatec.online.lesson" preferences
 * under keys built by Config. setLoadingButton changes that state on click and hands a
 * DownloadTask to SerDownVideo. A receiver for DOWNLOAD broadcasts passes status and progress for
 * this course's lessons to refreshButton. The receiver is registered in onCreate and unregistered
 * in onDestroy.
 */
package com.melsatec.online.ui.aty;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.APP;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.model.DownloadTask;
import com.melsatec.online.service.SerDownVideo;
import com.melsatec.online.util.VideoFileUtil;
import com.melsatec.online.widget.LoadingButton;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * 视频播放时的课程列表抽象类
 *
 */
public abstract class AtyLessonList extends SwipeBackActivity {
    /**
     * Broadcast action the receiver listens for. The sender is expected to add "course", "lesson",
     * "status" and "progress" extras.
     */
    public static final String DOWNLOAD = "DOWNLOAD";
    protected Course course;
    private DownloadReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The course comes from the "course" extra. The receiver compares its ID with each
        // broadcast, so it must not be null.
        course = getIntent().getParcelableExtra("course");
        // Subclasses build their views here, before onStart calls refreshView.
        findView();

        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        // The swipe-back area is half the screen width, for example 540 px on a 1080 px wide
        // screen, and only the left edge is tracked.
        mSwipeBackLayout.setEdgeSize(getResources().getDisplayMetrics().widthPixels / 2);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DOWNLOAD);
        registerReceiver(receiver,filter);
    }

    @Override
    protected void onStart(){
        super.onStart();
        // Runs on every start, so returning from a video or exercise screen redraws the lesson
        // states.
        refreshView();
    }

    public void startVideo(Lesson lesson) {
        // Every running download is stopped through the service before playback starts.
        Intent intent = new Intent(this, SerDownVideo.class);
        intent.putExtra("StopAll", true);
        startService(intent);

        boolean skipVideo = false;

        if (skipVideo) {
            Intent i = new Intent(this, AtyExercise.class);
            i.putExtra("course", course);
            i.putExtra("lesson", lesson);
            startActivity(i);
        } else {
            Intent i = new Intent(this, AtyCustomVideo.class);
            i.putExtra("course", course);
            i.putExtra("lesson", lesson);

            SharedPreferences sp = getSharedPreferences("com.melsatec.online.lesson", MODE_PRIVATE);

            // PlayOnline is true only when the lesson is not FINISH and a non-empty video path is
            // saved. A finished lesson, or one with no saved path, gets false.
            if (sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON) != Lesson.FINISH) {
                String videoPath = sp.getString(Config.getLessonVideoPath(lesson.getId()), "");
                if (videoPath != null && !videoPath.equals("")) {
                    i.putExtra("PlayOnline", true);
                } else {
                    i.putExtra("PlayOnline", false);
                }
            } else {
                i.putExtra("PlayOnline", false);
            }

            startActivity(i);
        }
    }

    public void startExerciseLesson(Lesson lesson) {

        Log.i("AtyLessonList", lesson.getTitle());
        Intent i = new Intent(this, AtyOperationLesson.class);
        i.putExtra(AtyOperationLesson.INTENT_COURSE, course);
        i.putExtra(AtyOperationLesson.INTENT_LESSON, lesson);
        startActivity(i);
    }

    abstract void findView();

    abstract void refreshView();

    /**
     * progress is -1 when a broadcast has no "progress" extra, and status is 0 when it has no
     * "status" extra.
     */
    abstract void refreshButton(Lesson lesson,int status, int progress);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);

    }

    /**
     * A null lesson only shows a toast. Only lessons in PAUSE or FINISH state get the confirmation
     * dialog, and any other state does nothing.
     */
    protected void deleteVideoFile(final Lesson lesson) {
        if (lesson == null) {
            Toast.makeText(this, R.string.exercise_btn_next_question, Toast.LENGTH_SHORT).show();
        } else {
            SharedPreferences sp = APP.context().getSharedPreferences("com.melsatec.online.lesson", MODE_PRIVATE);
            int status = sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON);
            if (status == Lesson.PAUSE || status == Lesson.FINISH) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.sure_to_delete_video))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (VideoFileUtil.deleteVideo(course, lesson)) {
                                    Toast.makeText(AtyLessonList.this, R.string.exercise_button_submit, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(AtyLessonList.this, R.string.exercise_btn_next_question, Toast.LENGTH_SHORT).show();
                                }
                                // The button is reset to COMMON with 0 progress whether or not the
                                // delete succeeded.
                                refreshButton(lesson,Lesson.COMMON,0);
                            }
                        })
                        .setNegativeButton(R.string.check_netstate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                return;
                            }

                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Static, so list adapters can bind a button with any Context. The first status and progress
     * come from preferences, with defaults COMMON and 0.
     */
    public static void setLoadingButton(final LoadingButton loadingButton, final Course course, final Lesson lesson, final Context context) {
        final SharedPreferences sp = context.getSharedPreferences("com.melsatec.online.lesson", MODE_PRIVATE);
        loadingButton.setStatus(sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON));
        loadingButton.setCurrentProgress(sp.getInt(Config.getLessonDownloadProgress(lesson.getId()), 0));
        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SerDownVideo.class);
                LoadingButton button = (LoadingButton) v;
                // The state is reread from preferences on each click rather than taken from the
                // button, so changes written elsewhere are seen. COMMON and PAUSE move to WAIT,
                // DOWNLOAD moves to PAUSE, WAIT is left as it is, and FINISH returns without
                // starting the service. The lesson carries the state from before the click into
                // the task.
                switch (sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON)) {
                    case Lesson.COMMON:
                        button.setStatus(Lesson.WAIT);//修改状态为可暂停
                        sp.edit().putInt(Config.getLessonDownloadState(lesson.getId()), Lesson.WAIT).apply(); //将状态写入sp
                        button.invalidate();//重画button
                        lesson.setStatus(Lesson.COMMON);
                        break;
                    case Lesson.WAIT:
                        lesson.setStatus(Lesson.WAIT);
                        break;
                    case Lesson.DOWNLOAD:
                        button.setStatus(Lesson.PAUSE);//修改状态为暂停
                        button.invalidate();//重画button
                        sp.edit().putInt(Config.getLessonDownloadState(lesson.getId()), Lesson.PAUSE).apply(); //将状态写入sp
                        lesson.setStatus(Lesson.DOWNLOAD);
                        break;
                    case Lesson.PAUSE:
                        button.setStatus(Lesson.WAIT);
                        button.invalidate();//重画button
                        sp.edit().putInt(Config.getLessonDownloadState(lesson.getId()), Lesson.WAIT).apply();
                        lesson.setStatus(Lesson.PAUSE);
                        break;
                    case Lesson.FINISH:
                        return;
                }
                // The URL is built from the lesson's subject id and lesson id. The task is sent
                // for every state except FINISH.
                DownloadTask videoDownload = new DownloadTask("http://video.example/kjv2/" + lesson.getIdSubject() + "/" + lesson.getId() + ".kjv2", course, lesson);
                intent.putExtra("videoDownload", videoDownload);
                context.startService(intent);
            }
        });
    }
    /**
     * Ignores broadcasts that lack a course or lesson, and broadcasts for other courses, matched
     * by ID.
     */
    private class DownloadReceiver extends BroadcastReceiver {
        private final String TAG = "SEND MESSAGE";
        Course intentCourse;
        Lesson intentLesson;
        int intentStatus;
        int intentProgress;

        @Override
        public void onReceive(Context context, Intent intent) {
            intentCourse = intent.getParcelableExtra("course");
            intentLesson = intent.getParcelableExtra("lesson");
            intentStatus = intent.getIntExtra("status", 0);
            intentProgress = intent.getIntExtra("progress", -1);
            if (null != intentCourse && null != intentLesson) {
                if (intentCourse.getID().equals(course.getID())) {
                    refreshButton(intentLesson, intentStatus, intentProgress);
                }
            }
        }
    }

}
