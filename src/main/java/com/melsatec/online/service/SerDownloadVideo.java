/*
 * Runs lesson video downloads in the background. Each start intent carries a DownloadTask, and the
 * lesson status inside it decides whether the service queues, pauses or stops that lesson's
 * download. Queued Task runnables run one at a time on a single-thread executor. Their futures are
 * kept in futureMap under the key "courseId_lessonId" so later intents can cancel them. A running
 * Task streams the response into the lesson's file, appending when a partial file exists, and
 * reports status and percent both through sendBroadCast and through VideoDownloadUtil's stored
 * lesson record; when it ends it posts to the main-thread handler to drop its own map entry.
 */
package com.melsatec.online.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.melsatec.online.model.Course;
import com.melsatec.online.model.DownloadTask;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.VideoDownloadUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Response;

public class SerDownloadVideo extends Service {
    public static final String BROADCAST_DOWNLOAD = "DOWNLOAD";
    public static final String INTENT_STOP_ALL = "intent_stop_all";
    public static final String INTENT_DOWNLOAD_TASK = "intent_download_task";
    /**
     * Single worker thread, so a second queued lesson waits until the one before it ends or is
     * cancelled.
     */
    private ExecutorService threadPool;
    /**
     * Holds the queued or running future for each "courseId_lessonId" key. It is written by
     * onStartCommand and by runnables posted to handler, so only on the main thread.
     */
    private HashMap<String, Future<Void>> futureMap;
    /**
     * The field is initialised while the service is constructed, which Android does on the main
     * thread, so runnables posted here run on the main thread.
     */
    private Handler handler = new Handler(Looper.myLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        futureMap = new HashMap<>();
        threadPool = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean stopAll = intent.getBooleanExtra(INTENT_STOP_ALL, false);
        if (stopAll) {
            // cancel(true) keeps a queued task from ever starting and interrupts a running one,
            // which then stops at its next interrupt check or fails with an IOException.
            for (Future<Void> future : futureMap.values()) {
                future.cancel(true);
            }
        } else {
            DownloadTask downloadTask = intent.getParcelableExtra(INTENT_DOWNLOAD_TASK);
            Lesson lesson = downloadTask.getLesson();
            Course course = downloadTask.getCourse();
            // Same key format the Task rebuilds in its finally block, so both sides address the
            // same entry.
            String keyForMap = course.getID() + "_" + lesson.getId();
            int status = lesson.getStatus();
            // The action depends on the lesson status the caller sent. Statuses set in this class
            // are COMMON (no progress), WAIT (started), DOWNLOAD (downloading), PAUSE (paused with
            // progress) and FINISH (finished).
            switch (status) {
                // not started or paused: queue the download
                case Lesson.COMMON:
                case Lesson.PAUSE:
                    Task task = new Task(downloadTask);
                    // submit with a null result wraps the Runnable in a Future<Void>. The Task
                    // keeps this future so that at the end it removes the map entry only if the
                    // entry is still its own.
                    Future<Void> future = threadPool.submit(task, null);
                    task.future = future;
                    futureMap.put(keyForMap, future);
                    break;
                // pause the download and restore the stored progress
                case Lesson.WAIT:
                    // WAIT means the task has been started but has reported no bytes yet;
                    // cancelling interrupts it, or stops it from running if it is still queued.
                    Future<Void> downloadFuture = futureMap.get(keyForMap);
                    if (downloadFuture != null) {
                        downloadFuture.cancel(true);
                        futureMap.remove(keyForMap);
                    }
                    // If no progress is stored, the lesson goes back to COMMON; otherwise it goes
                    // to PAUSE so it can resume later.
                    int dbProgress = VideoDownloadUtil.getLessonProgress(course, lesson, 0);
                    int statusChanged;
                    // Example: a stored progress of 30 turns the lesson into PAUSE with progress
                    // 30, and a stored 0 turns it back into COMMON with progress 0.
                    if (dbProgress > 0) {
                        statusChanged = Lesson.PAUSE;
                    } else {
                        statusChanged = Lesson.COMMON;
                    }
                    // The record is stored first, and then the parcelled lesson is updated and
                    // broadcast, so listeners see the same values the store holds.
                    VideoDownloadUtil.updateLessonStatus(course, lesson, statusChanged);
                    downloadTask.getLesson().setStatus(statusChanged);
                    downloadTask.getLesson().setDownProgress(dbProgress);
                    sendBroadCast(downloadTask);
                    break;
                // stop the running download
                case Lesson.DOWNLOAD:
                    // No broadcast here. The cancelled task reports status PAUSE itself from its
                    // interrupted branch or its IOException handler.
                    Future<Void> waitingFuture = futureMap.get(keyForMap);
                    if (waitingFuture != null) {
                        waitingFuture.cancel(true);
                        futureMap.remove(keyForMap);
                    }
                    break;
                default:
                    break;
            }
        }


        // Asks the system to restart the service after its process is killed and to deliver the
        // intent again.
        return START_REDELIVER_INTENT;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. Callers control the service only through start intents and
        // receive updates as broadcasts.
        return null;
    }

    Intent broadcastIntent;

    /**
     * Called from both the executor thread and the main thread. It is synchronized because both
     * threads reassign the shared broadcastIntent field. The intent is limited to this app's
     * package with action DOWNLOAD, and carries the extras course, lesson, status and progress.
     */
    private synchronized void sendBroadCast(DownloadTask downloadTask) {
        broadcastIntent = new Intent();
        broadcastIntent.setPackage("com.melsatec.online");
        broadcastIntent.setAction(BROADCAST_DOWNLOAD);
        Course course = downloadTask.getCourse();
        Lesson lesson = downloadTask.getLesson();
        int status = downloadTask.getLesson().getStatus();
        int progress = downloadTask.getLesson().getDownProgress();
        broadcastIntent.putExtra("course", course);
        broadcastIntent.putExtra("lesson", lesson);
        broadcastIntent.putExtra("status", status);
        broadcastIntent.putExtra("progress", progress);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Downloads a single lesson. Apart from future, which onStartCommand sets right after submit,
     * its fields are used only on the executor thread.
     */
    private class Task implements Runnable {
        DownloadTask downloadTask;
        Course course;
        Lesson lesson;
        Future<Void> future;
        /**
         * Bytes in the file so far, including bytes kept from an earlier partial download.
         */
        private long curLength = 0;
        /**
         * Last percent that was broadcast and stored. A paused or failed download records this
         * value, not the exact byte percent.
         */
        private int percentProgress = 0;
        /**
         * Size of the partial file when the task starts, used as the Range offset. It is reset to
         * 0 when the server answers 200.
         */
        private long downloadedLength = 0;

        public Task(DownloadTask task) {
            downloadTask = task;
            course = downloadTask.getCourse();
            lesson = downloadTask.getLesson();
        }

        @Override
        public void run() {
            // Marks the lesson as started (status WAIT) with its stored progress before any network
            // work.
            lesson = downloadTask.getLesson();
            lesson.setStatus(Lesson.WAIT);
            // Uses the stored progress, so a resumed lesson keeps showing its old percent until
            // new bytes arrive.
            lesson.setDownProgress(VideoDownloadUtil.getLessonProgress(course, lesson, 0));
            sendBroadCast(downloadTask);
            VideoDownloadUtil.updateLessonStatus(course, lesson, Lesson.WAIT);

            startDownload();
        }


        private void startDownload() {
            String videoPath = VideoDownloadUtil.getLessonVideoPath(course, lesson);
            Map<String, String> header = new ArrayMap<>(1);
            File file = null;
            boolean fileExist = false;
            if (videoPath != null && !videoPath.equals("")) {
                file = new File(videoPath);
                if (file.exists()) {
                    // resume from the end of the partially downloaded file
                    downloadedLength = (int) file.length();
                    header.put("Range", "bytes=" + downloadedLength + "-");
                    VideoDownloadUtil.updateLessonFileLength(course, lesson, downloadedLength);
                    fileExist = true;
                }
            }
            if (!fileExist) {
                // With no stored path or no file on disk, a new file is created. If that returns
                // null, the download is skipped without any broadcast.
                file = VideoDownloadUtil.createVideoFile(course, lesson);
            }

            if (file != null) {
                Response response = null;
                FileOutputStream fos = null;
                try {
                    // A blocking request on the worker thread, which is why downloads run on the
                    // executor and not on the main thread.
                    response = OkHttpUtils.syncPost(downloadTask.getUrl(), header);
                    // A server that ignores the Range header sends the whole file again: start over.
                    if (response.code() == 200)
                        downloadedLength = 0;
                    InputStream is = response.body().byteStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    // A nonzero offset appends to the partial file; an offset of 0 truncates the
                    // file and writes it from the start.
                    if (downloadedLength != 0) {
                        fos = new FileOutputStream(file, true);
                    } else
                        fos = new FileOutputStream(file);
                    // Example: 4,000,000 bytes on disk and a body of 6,000,000 give totalLength
                    // 10,000,000 and a starting percent of 40.
                    long totalLength = response.body().contentLength() + downloadedLength;
                    curLength = downloadedLength;
                    percentProgress = (int) (curLength * 100 / (totalLength));
                    byte[] bytes = new byte[2048];
                    int bufRead;
                    boolean interrupted = false;
                    while ((bufRead = bis.read(bytes)) != -1) {
                        // Checked after each read of up to 2048 bytes, so a cancel takes effect at
                        // the next chunk, and that chunk is not written. Thread.interrupted also
                        // clears the flag.
                        if (Thread.interrupted()) {
                            interrupted = true;
                            break;
                        }
                        curLength += bufRead;
                        fos.write(bytes, 0, bufRead);
                        // report progress only after more than 5 percent
                        if (((curLength * 100) / (totalLength) - percentProgress) > 5) {
                            percentProgress = (int) (curLength * 100 / (totalLength));
                            Log.d("SerDownloadVideo", String.format("download precent : %d", percentProgress));
                            downloadTask.getLesson().setStatus(Lesson.DOWNLOAD);
                            downloadTask.getLesson().setDownProgress(percentProgress);
                            sendBroadCast(downloadTask);
                            // Each report stores bytes, percent and DOWNLOAD, which a later WAIT
                            // cancel or resume reads back.
                            VideoDownloadUtil.updateLesson(course, lesson, curLength, percentProgress, Lesson.DOWNLOAD);
                        }

                    }
                    // After a cancel the file keeps its bytes and the record gets PAUSE. The next
                    // COMMON or PAUSE request then resumes with a Range header.
                    if (interrupted) {
                        downloadTask.getLesson().setStatus(Lesson.PAUSE);
                        downloadTask.getLesson().setDownProgress(percentProgress);
                        sendBroadCast(downloadTask);
                        VideoDownloadUtil.updateLesson(course, lesson, curLength, percentProgress, Lesson.PAUSE);
                    } else {
                        downloadTask.getLesson().setDownProgress(100);
                        downloadTask.getLesson().setStatus(Lesson.FINISH);
                        sendBroadCast(downloadTask);
                        // On finish the stored length is totalLength and the percent is fixed at
                        // 100.
                        VideoDownloadUtil.updateLesson(course, lesson, totalLength, 100, Lesson.FINISH);
                    }
                    is.close();
                    bis.close();
                    fos.close();
                } catch (IOException e) {
                    // A failure before any progress was recorded returns the lesson to COMMON;
                    // otherwise it is paused as PAUSE.
                    int status = percentProgress == 0 ? Lesson.COMMON : Lesson.PAUSE;
                    downloadTask.getLesson().setStatus(status);
                    downloadTask.getLesson().setDownProgress(percentProgress);
                    sendBroadCast(downloadTask);
                    VideoDownloadUtil.updateLesson(course, lesson, curLength, percentProgress, status);
                    e.printStackTrace();
                } finally {
                    // The body is closed here on every path, including after an exception.
                    if (response != null)
                        response.body().close();
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException ignored) {
                    }
                    // The removal is posted because futureMap is a plain HashMap that
                    // onStartCommand also uses on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            String keyForMap = course.getID() + "_" + lesson.getId();
                            // A resumed lesson may already have put its new future under the key.
                            if (futureMap.get(keyForMap) == future)
                                futureMap.remove(keyForMap);
                        }
                    });

                }
            }
        }
    }


}
