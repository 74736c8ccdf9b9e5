/*
 * Downloads lesson videos in the background, one at a time, and reports progress by broadcast.
 * Each start intent either stops everything, or carries a DownloadTask whose lesson status decides
 * whether it is taken off the queue, paused or queued. A single worker thread drains the shared
 * ConcurrentLinkedQueue, resumes partial files with an HTTP Range request, and stops the service
 * when the queue is empty. The volatile pause flag is the only signal from onStartCommand to the
 * running download. Per-lesson state, percentage, byte length and file path persist in
 * SharedPreferences, so later runs and the UI can pick up from them.
 */
package com.melsatec.online.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.melsatec.online.util.Config;
import com.melsatec.online.APP;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.model.DownloadTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

// 课程下载状态: 1 未下载, 2 等待中, 3 下载中, 4 暂停, 5 下载完成
public class SerDownVideo extends Service {
    /**
     * Single worker thread. It is replaced by a new instance once it has terminated, since a Java
     * thread cannot be started twice.
     */
    DownLoadVideoThread downloadThread;
    /**
     * Tasks waiting to download. onStartCommand writes them on the main thread and the worker
     * polls them, hence the concurrent queue.
     */
    private ConcurrentLinkedQueue<DownloadTask> downloadQueue;
    /**
     * Set by the main thread to stop the current download, read in the worker's read loop, and
     * cleared there once the pause is recorded. It is volatile so the worker sees the change. It
     * stops whichever lesson is downloading at the time, not a particular one.
     */
    private volatile boolean pause = false;
    /**
     * Per-lesson download records, keyed by lesson id through the Config key builders.
     */
    private SharedPreferences sp;
    /**
     * Holds the last broadcast built; it is replaced on every sendDownloadProgress call.
     */
    Intent broadcastIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        downloadThread = new DownLoadVideoThread();
        downloadQueue = new ConcurrentLinkedQueue<>();
        sp = APP.context().getSharedPreferences("com.melsatec.online.lesson", MODE_PRIVATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A worker that has drained its queue ends in TERMINATED, so a fresh one is made for the
        // start check below to run again.
        if (downloadThread.getState() == Thread.State.TERMINATED) {
            downloadThread = new DownLoadVideoThread();
        }
        // StopAll only acts while a download runs: it stops the current lesson and sets every
        // queued lesson back to COMMON (not downloaded).
        boolean stopAll = intent.getBooleanExtra("StopAll", false);
        if (stopAll) {
            if (downloadThread.isAlive()) {
                pause = true;                                                                                      //要求上一个线程停止
                Iterator<DownloadTask> iterator = downloadQueue.iterator();
                while (iterator.hasNext()) {
                    DownloadTask videoCancel = iterator.next();
                    videoCancel.getLesson().setStatus(Lesson.COMMON);
                    sp.edit().putInt(Config.getLessonDownloadState(videoCancel.getLesson().getId()), Lesson.COMMON).apply();
                    sendDownloadProgress(videoCancel);
                    iterator.remove();                                                                                                //移除等待队列
                }
            }
        } else {
            // The lesson status in the parcel is the one the sender saw, and it picks the action:
            // WAIT cancels, DOWNLOAD pauses, PAUSE or COMMON enqueues.
            DownloadTask videoDownload = intent.getParcelableExtra("videoDownload");
            Lesson lesson = videoDownload.getLesson();
            int status = lesson.getStatus();
            // 等待中的课程
            if (status == Lesson.WAIT) {
                //剔除在队列中的
                Iterator<DownloadTask> iterator = downloadQueue.iterator();
                // Matches by lesson id, because the parcel is a separate object from the queued
                // task.
                while (iterator.hasNext()) {
                    if (iterator.next().getLesson().getId().equals(videoDownload.getLesson().getId())) {
                        iterator.remove();
                        //是暂停SP原先有存
                        if (sp.getInt(Config.getLessonDownloadProgress(videoDownload.getLesson().getId()), 0) > 0) {
                            sp.edit().putInt(Config.getLessonDownloadState(videoDownload.getLesson().getId()), Lesson.PAUSE).apply();
                            videoDownload.getLesson().setStatus(Lesson.PAUSE);
                            videoDownload.getLesson().setDownProgress(sp.getInt(Config.getLessonDownloadProgress(videoDownload.getLesson().getId()), 0));
                            sendDownloadProgress(videoDownload);
                        }
                            // 没写进sp里面
                        else {
                    sp.edit().putInt(Config.getLessonDownloadState(videoDownload.getLesson().getId()), Lesson.COMMON).apply();
                    videoDownload.getLesson().setStatus(Lesson.COMMON);
                    sendDownloadProgress(videoDownload);
                    }
                }
            }
            }else if (status == Lesson.DOWNLOAD) {
                // Only raises the flag; the download thread itself writes status PAUSE when its read
                // loop sees it.
                pause = true;
            } else if (status == Lesson.PAUSE || status == Lesson.COMMON) {
                // The worker reaches it in FIFO order, after any tasks already queued.
                downloadQueue.add(videoDownload);

                }
                if (downloadThread.getState() == Thread.State.NEW) {             // 下载线程只能start一次
                    downloadThread.start();
                }
            }
        return START_REDELIVER_INTENT;                                        //返回 START_REDELIVER_INTENT 使service被系统kill后重启获得未完成intent
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        String TAG = "SerDownVideo";
        Log.d(TAG, "service is Destroy");
        Log.d(TAG, "Thread is " + downloadThread.isAlive());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // 发送下载progress及course,lesson,status的广播
    private synchronized void sendDownloadProgress(DownloadTask videoDownload) {
        broadcastIntent = new Intent();
        broadcastIntent.setPackage("com.melsatec.online");
        broadcastIntent.setAction("DOWNLOAD");
        Course course = videoDownload.getCourse();
        Lesson lesson = videoDownload.getLesson();
        int status = videoDownload.getLesson().getStatus();
        int progress = videoDownload.getLesson().getDownProgress();
        broadcastIntent.putExtra("course", course);
        broadcastIntent.putExtra("lesson", lesson);
        broadcastIntent.putExtra("status", status);
        broadcastIntent.putExtra("progress", progress);
        sendBroadcast(broadcastIntent);
    }

    // 五个状态的SP存储方法 单独方法无法改变中间的已下载长度和百分比，需要传入
    private void save2SharedPreferences(String id, int length, int progress, int status) {
        sp.edit().putInt(Config.getLessonDownloadLength(id), length).apply();
        sp.edit().putInt(Config.getLessonDownloadState(id), status).apply();
        sp.edit().putInt(Config.getLessonDownloadProgress(id), progress).apply();
    }

    // 下载线程
    class DownLoadVideoThread extends Thread {
        /**
         * Bytes of the current lesson on disk so far, counting any bytes from before a resume.
         */
        private int curlength = 0;
        /**
         * Last percentage reported. Broadcasts happen only when progress moves more than five
         * points past it.
         */
        private int percentProgress = 0;
        /**
         * Bytes already in the file when this attempt began. It is zero for a new file or when the
         * server resends the whole file.
         */
        private int downloaded = 0;


        @Override
        public void run() {
            // Tasks added while this loop runs are handled by the same thread.
            while (downloadQueue.size() != 0) {
                DownloadTask videoDownload = downloadQueue.poll();
                // Each task is broadcast as WAIT, with its saved percentage, before its connection
                // opens.
                videoDownload.getLesson().setStatus(Lesson.WAIT);       // 标记为等待
                videoDownload.getLesson().setDownProgress(sp.getInt(Config.getLessonDownloadProgress(videoDownload.getLesson().getId()), 0));
                sendDownloadProgress(videoDownload);                                //显示等待
                Lesson lesson = videoDownload.getLesson();
                sp.edit().putInt(Config.getLessonDownloadState(lesson.getId()), Lesson.WAIT).apply();
                // Runs synchronously, so tasks download strictly one after another.
                startDown(videoDownload);
            }
            // Ends the service once the queue is empty.
            SerDownVideo.this.stopSelf();
        }



        /**
         * Downloads one task to its file, writing status and progress to prefs and broadcasts as
         * it goes. Each run ends in PAUSE, FINISH or COMMON.
         */
        private void startDown(DownloadTask videoDownload) {
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            Lesson lesson = videoDownload.getLesson();
            // Reset so a task does not inherit the previous task's offset.
            downloaded = 0;
            try {
                URL url = new URL(videoDownload.getUrl());
                conn = (HttpURLConnection) url.openConnection();
                boolean isfirst = true;
                // A stored path whose file still exists means a partial download. The file's
                // length becomes the resume offset sent in the Range header.
                String path = sp.getString(Config.getLessonVideoPath(lesson.getId()), null);
                if (path != null && !path.equals("")) {
                    File file = new File(path);
                    if (file.exists()) {
                        downloaded = (int) file.length();
                        conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
                        isfirst = false;
                        sp.edit().putInt(Config.getLessonDownloadLength(lesson.getId()), downloaded).apply();
                    }
                }
                // With no usable file, a new one gets a random name under sysLibrary on external
                // storage. Its path and a zero length are stored before any byte arrives.
                if (isfirst) {
                    /*****创建文件 并得到路径******/
                    String mkFile = Environment.getExternalStorageDirectory() + File.separator + "sysLibrary" + File.separator;
                    File media = new File(mkFile);
                    if (!media.exists()) {
                        media.mkdir();
                    }
                    // The UUID's dashes are stripped, giving a 32-character hex name with the .kjv
                    // extension.
                    media = new File(media, UUID.randomUUID().toString().replaceAll("-", "") + ".kjv");
                    path = media.getAbsolutePath();                                     // 获取绝对路径
                    sp.edit().putString(Config.getLessonVideoPath(lesson.getId()), path).apply();              //记录视频文件路径
                    sp.edit().putInt(Config.getLessonDownloadLength(lesson.getId()), 0).apply();
                }
                // Opening the stream sends the request, so the Range header must be set before
                // this line.
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                // A server that ignores the Range header sends the whole file again: start over.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    downloaded = 0;
                }
                // Resuming appends so the existing bytes are kept; otherwise the file is
                // truncated.
                if (downloaded != 0) {
                    fos = new FileOutputStream(path, true);                                                            //false是覆盖 不是追加
                } else {
                    fos = new FileOutputStream(path);
                }
                // On a partial response the content length covers only the rest, so adding the
                // offset gives the full size. For example, 400 bytes on disk and 600 remaining
                // give 1000, starting at 40 percent.
                int totalLength = downloaded + conn.getContentLength();
                byte[] bufferByte = new byte[2048];
                int bufRead = 0;
                curlength = downloaded;
                // 100L makes the product a long, so files above about 21 MB don't overflow int
                // before the division.
                percentProgress = (int) (curlength * 100L / totalLength);
                videoDownload.getLesson().setStatus(Lesson.DOWNLOAD);
                sp.edit().putInt(Config.getLessonDownloadState(lesson.getId()), Lesson.DOWNLOAD).apply();
                // A chunk read after pause is set is dropped, not written. The resume offset comes
                // from the file length, so that chunk is fetched again next time.
                while ((bufRead = bis.read(bufferByte)) != -1 && !pause) {    //网络断开会抛出前者异常, 正常结束后bufRead为-1
                    curlength += bufRead;
                    fos.write(bufferByte, 0, bufRead);
                    // Reports only after a gain of more than five points. From 40, the next update
                    // comes at 46 percent, for example at curlength 460 of 1000.
                    if (curlength * 100L / totalLength - percentProgress > 5) {
                        percentProgress = (int) (curlength * 100L / totalLength);
                        videoDownload.getLesson().setStatus(Lesson.DOWNLOAD);
                        videoDownload.getLesson().setDownProgress(percentProgress);
                        sendDownloadProgress(videoDownload);
                        save2SharedPreferences(lesson.getId(), curlength, percentProgress, Lesson.DOWNLOAD);      //更新课程下载进度
                    }
                }

                // The lesson is recorded as paused only if the loop stopped on the flag. The flag
                // is cleared so the next queued task is not paused at once.
                if (pause) {
                    videoDownload.getLesson().setStatus(Lesson.PAUSE);
                    videoDownload.getLesson().setDownProgress(percentProgress);
                    sendDownloadProgress(videoDownload);
                    save2SharedPreferences(lesson.getId(), curlength, percentProgress, Lesson.PAUSE);
                    pause = false;
                } else {
                    videoDownload.getLesson().setDownProgress(100);
                    videoDownload.getLesson().setStatus(Lesson.FINISH);
                    // 下载完成后发送一次最终进度，一次广播该课下载完成状态
                    sendDownloadProgress(videoDownload);
                    // A finished lesson records the full size as its length.
                    save2SharedPreferences(lesson.getId(), totalLength, 100, Lesson.FINISH);
                }

                bis.close();
                fos.flush();
                fos.close();
            } catch (IOException e) {
                // On a network or file error the lesson returns to COMMON but keeps its saved path, so
                // a new start resumes from the file's length.
                videoDownload.getLesson().setStatus(Lesson.COMMON);
                videoDownload.getLesson().setDownProgress(percentProgress);
                sendDownloadProgress(videoDownload);
                save2SharedPreferences(lesson.getId(), curlength, percentProgress, Lesson.COMMON);
                e.printStackTrace();
            } finally {
                try {
                    // Closing again after the normal close has no further effect; this covers the
                    // exception path.
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
}
