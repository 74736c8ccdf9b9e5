/*
 * Base activity for screens that list a course's lessons with download buttons. It registers a
 * receiver for "DOWNLOAD" broadcasts for its whole life and forwards updates for the shown course
 * to the subclass's refreshButton, and it calls refreshView on every start. It also launches the
 * player or exercise screen for a lesson and deletes single downloaded videos. Its static
 * setLoadingButton sets up a LoadingButton's look from the lesson's stored download status and
 * wires its clicks to the download service.
 */
package com.melsatec.online.ui.course;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.DownloadTask;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.service.SerDownloadVideo;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.exercise.AtyExercise;
import com.melsatec.online.ui.video.AtyCustomVideo;
import com.melsatec.online.util.VideoDownloadUtil;
import com.melsatec.online.util.VideoFileUtil;
import com.melsatec.online.widget.LoadingButton;

public abstract class AtyLessonList extends BaseActivity {

    DownloadReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new DownloadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("DOWNLOAD");
        // Registered in onCreate and removed in onDestroy, so broadcasts are handled even while
        // the activity is stopped.
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reloads on every start, including a return from the player, so learned marks and
        // download state are fetched again.
        refreshView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    /**
     * 开始播放视频
     */
    public void startVideo(Lesson lesson) {
        // Sends the download service the intent_stop_all flag before any player starts.
        Intent intent = new Intent(this, SerDownloadVideo.class);
        intent.putExtra("intent_stop_all", true);
        startService(intent);

        boolean allFree = false;
        if (allFree) {
            Intent i = new Intent(this, AtyExercise.class);
            i.putExtra("course", getCourse());
            i.putExtra("lesson", lesson);
            startActivity(i);
        } else {
            Intent i = new Intent(this, AtyCustomVideo.class);
            i.putExtra("course", getCourse());
            i.putExtra("lesson", lesson);

            // Local playback is requested only when the stored status is FINISH and a non-empty
            // file path exists; otherwise the player receives false.
            int status = VideoDownloadUtil.getLessonStatus(getCourse(), lesson, Lesson.COMMON);
            boolean shouldPlayLocalFile = false;
            if (status == Lesson.FINISH) {
                String videoPath = VideoDownloadUtil.getLessonVideoPath(getCourse(), lesson);
                if (videoPath != null && !"".equals(videoPath)) {
                    shouldPlayLocalFile = true;
                }
            }
            i.putExtra("intent_local_file", shouldPlayLocalFile);
            startActivity(i);
        }
    }

    public void startExerciseLesson(Lesson lesson) {
        Log.i("AtyLessonList", lesson.getTitle());
        Intent intent = new Intent(this, AtyOperationLesson.class);
        intent.putExtra(AtyOperationLesson.INTENT_COURSE, getCourse());
        intent.putExtra(AtyOperationLesson.INTENT_LESSON, lesson);
        startActivity(intent);
    }

    /**
     * 删除视频文件课程
     *
     * @param lesson
     */
    protected void deleteVideoFile(final Lesson lesson) {
        // A null lesson, such as from a long press on a group header, only shows the failure
        // toast.
        if (lesson == null) {
            Toast.makeText(this, R.string.delete_video_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        int lessonStatus = VideoDownloadUtil.getLessonStatus(getCourse(), lesson, Lesson.COMMON);
        // Only paused or finished downloads can be deleted; any other state returns without a
        // dialog.
        if (lessonStatus != Lesson.PAUSE && lessonStatus != Lesson.FINISH) {
            return;
        } else {
            new AlertDialog.Builder(this).setMessage(getString(R.string.sure_to_delete_video))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean success = VideoFileUtil.deleteVideo(getCourse(), lesson);
                            if (success) {
                                Toast.makeText(AtyLessonList.this, R.string.delete_video_success,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AtyLessonList.this, R.string.delete_video_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                            // The row is reset to COMMON with 0 progress whether or not the
                            // deletion succeeded.
                            refreshButton(lesson, Lesson.COMMON, 0);
                        }
                    }).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * 根据course和lesson, 为loadingbutton设置正确的状态, 进度和点击效果
     */
    public static void setLoadingButton(final LoadingButton loadingButton, final Course course, final Lesson lesson, final Context context) {
        // The button's initial status and progress come from the stored download records.
        int status = VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON);
        loadingButton.setStatus(status);
        int progress = VideoDownloadUtil.getLessonProgress(course, lesson, 0);
        loadingButton.setCurrentProgress(progress);

        loadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                LoadingButton button = (LoadingButton) v;
                intent = new Intent(context, SerDownloadVideo.class);

                // Status is read again at click time, because it may have changed since the button
                // was set up, and copied into the lesson.
                int status = VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON);
                lesson.setStatus(status);

                switch (status) {
                    case Lesson.COMMON:
                        // Not yet downloaded: the button shows WAIT and the stored status is set
                        // to WAIT before the task is sent.
                        button.setStatus(Lesson.WAIT);
                        VideoDownloadUtil.updateLessonStatus(course, lesson, Lesson.WAIT);
                        break;
                    // A running download only switches the button to PAUSE; the stored status is
                    // not changed here, and the same task is still sent to the service below.
                    case Lesson.DOWNLOAD:
                        button.setStatus(Lesson.PAUSE);
                        break;
                    case Lesson.PAUSE:
                        button.setStatus(Lesson.WAIT);
                        VideoDownloadUtil.updateLessonStatus(course, lesson, Lesson.WAIT);
                        break;
                    // Finished lessons return before any service call.
                    case Lesson.FINISH:
                        return;
                    default:
                        break;
                }

                // Every case except FINISH ends here, sending a DownloadTask built from the
                // lesson's video URL.
                DownloadTask videoDownload = new DownloadTask(VideoDownloadUtil.getVideoUrl(lesson), course, lesson);
                intent.putExtra("intent_download_task", videoDownload);
                context.startService(intent);
            }
        });
    }

    /**
     * The subclass supplies the course shown, a full reload, and a per-lesson row update with
     * status and progress.
     */
    abstract Course getCourse();

    abstract void refreshView();

    abstract void refreshButton(Lesson intentLesson, int intentStatus, int intentProgress);

    /**
     * Receive download broadcast
     */
    private class DownloadReceiver extends BroadcastReceiver {
        private final String TAG = "SEND MESSAGE";

        Course intentCourse;
        Lesson intentLesson;
        /**
         * Overwritten on every broadcast; they hold only the most recent values.
         */
        int intentStatus, intentProgress;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras give null, status 0 and progress -1.
            intentCourse = intent.getParcelableExtra("course");
            intentLesson = intent.getParcelableExtra("lesson");
            intentStatus = intent.getIntExtra("status", 0);
            intentProgress = intent.getIntExtra("progress", -1);

            Log.d(TAG, String.format("broadcast receive, progredd : %d", intentProgress));
            // Broadcasts without a course or lesson, or for a course id other than the shown one,
            // are ignored.
            if (intentCourse == null || intentLesson == null || !intentCourse.getID().equals(getCourse().getID()))
                return;
            refreshButton(intentLesson, intentStatus, intentProgress);
        }
    }

}
