/*
 * Plays one lesson's video in a full-screen SurfaceView with a VideoControllerView overlay, then
 * sends the user on to that lesson's exercises. onCreate reads the course and lesson from the
 * intent, builds the views and starts ExerTask, and then prepareVideo picks the source. That
 * source is either a downloaded file decrypted by DecryptTask or the streaming URL, and a prompt
 * is shown first when the network is not Wi‑Fi. startVideoFromPos prepares the player
 * asynchronously; once it is prepared, the player seeks to the shared field pos and starts, and
 * completion opens AtyExercise. The lifecycle methods share pos and videoPrepared to pause, save
 * and resume the playback time, while ExerTask's parsed exercise ids feed ExerRecordTask, whose
 * non-empty result reveals a button leading to the exercises.
 */
package com.melsatec.online.ui.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.DecryptTask;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.widget.VideoControllerView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyCustomVideo extends Activity {
    final String TAG = "AtyCustomVideo";
    /**
     * Playback position in milliseconds, as MediaPlayer reports it. onPause, onSaveInstanceState
     * and onRestoreInstanceState write it; onPrepared and onStart read it, and 0 means play from
     * the beginning.
     */
    int pos = 0;

    VideoControllerView controller;
    RelativeLayout titleView;
    MediaPlayer mediaPlayer;
    String urlString;
    FrameLayout frameLayout;

    /**
     * Starts true and is cleared only when a finished download whose file exists is found. That
     * also decides whether the streaming branch runs and whether deleteVideo is scheduled.
     */
    boolean fromInternet = true;
    private Lesson lesson;
    private Course course;

    /**
     * Built in configDataAndView before ExerTask is constructed, because the ExerTask constructor
     * reads it at that moment.
     */
    private String paramsString;
    /**
     * Set in ExerTask.onPostExecute just before ExerRecordTask is constructed, whose constructor
     * reads it.
     */
    private String recordParams;
    ArrayList<Exercise> exercises;

    /**
     * True only after setDataSource has succeeded; startVideoFromPos closes the activity when it
     * is still false.
     */
    boolean videoSourceSetted = false;
    /**
     * Set once onPrepared fires. onResume and onRestoreInstanceState check it so they only seek or
     * start a player that has finished preparing.
     */
    boolean videoPrepared = false;
    /*
     * 监听surfaceView的Holder事件
     */
    SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceCreated");
            //播放器添加显示
            mediaPlayer.setDisplay(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.i(TAG, "SurfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceDestroyed");
        }
    };
    /*
     * 视频控制接口监听器
     */
    VideoControllerView.MediaPlayerControl mediaPlayerControl = new VideoControllerView.MediaPlayerControl() {
        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        @Override
        public void pause() {
            mediaPlayer.pause();
        }

        @Override
        public void seekTo(int i) {
            mediaPlayer.seekTo(i);
        }

        @Override
        public void start() {
            mediaPlayer.start();
        }

        @Override
        public boolean isFullScreen() {
            return true;
        }

        @Override
        public void toggleFullScreen() {
        }
    };

    SurfaceView surfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.aty_custom_video);
        configDataAndView();
        prepareVideo();
    }


    /*
     * 设置视频源，缓冲或播放等
     */

    private void prepareVideo() {

        // A new player is made on each call to this method; onDestroy releases it.
        mediaPlayer = new MediaPlayer();
        //配置播放器
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);


        final SharedPreferences sp = this.getSharedPreferences("com.melsatec.online.lesson",
                Context.MODE_PRIVATE);

        // With no stored entry for this lesson the state defaults to Lesson.COMMON, so the video
        // is streamed.
        int downloadState = sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON);
        //5 表示已下载完成
        if (downloadState == Lesson.FINISH) {
            String videoPath = sp.getString(Config.getLessonVideoPath(lesson.getId()), "");
            File video = new File(videoPath);
            // An empty stored path or a missing file leaves fromInternet true, and the method
            // falls through to streaming.
            if (!videoPath.equals("") && video.exists()) {
                fromInternet = false;

                // DecryptTask runs in the background; its result string is handed to
                // setDataSource, and playback starts from there.
                new DecryptTask(this, video, this) {
                    ProgressBar progressBar;

                    @Override
                    protected void onPreExecute() {
                        // Shows an indeterminate spinner while decryption runs; every branch of
                        // onPostExecute that sets a source or fails hides it again.
                        progressBar = (ProgressBar) findViewById(R.id.toolbar);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(true);
                    }


                    @Override
                    protected void onPostExecute(String s) {
                        // The activity may be gone, or destroyed with its player released, by the
                        // time decryption ends. Then the result is dropped and no source is set.
                        if (getActivityReference() != null) {
                            Activity aty = getActivityReference().get();
                            if (aty != null && mediaPlayer != null) {
                                // A null or empty result only hides the spinner and shows a toast,
                                // so the player is left with no source.
                                if (s != null && !s.equals("")) {
                                    AtyCustomVideo theActivity = (AtyCustomVideo) aty;


                                    try {
                                        theActivity.mediaPlayer.setDataSource(s);
                                        videoSourceSetted = true;
                                        startVideoFromPos(pos);
                                        progressBar.setVisibility(View.GONE);
                                    } catch (IOException e) {
                                        // A source that cannot be opened closes the activity.
                                        finish();
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(AtyCustomVideo.this, R.string.exercise_type_multi_choice, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }.execute();
            }
        }

        // Runs right after the decryption task is started. The local path already cleared
        // fromInternet, so only streaming reaches here.
        if (fromInternet) {
            ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context
                    .CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // False whenever there is no active network, so a missing network never counts as
            // Wi‑Fi.
            boolean isWifi = networkInfo != null && networkInfo
                    .getType() == ConnectivityManager.TYPE_WIFI;

            boolean available;
            // A connection that is still being set up is counted as available.
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                available = true;
            } else {
                available = false;
            }
            //配置播放器
            if (available) {
                if (!isWifi) {
                    // On a non-Wi‑Fi network playback waits for the user's choice. The positive
                    // button streams, the neutral one opens Wi‑Fi settings and leaves this screen
                    // without a source, and the negative one closes the activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.set_new_password))
                            .setPositiveButton(R.string.abc_toolbar_collapse_description, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri video = Uri.parse(urlString);
                                    try {
                                        mediaPlayer.setDataSource(AtyCustomVideo.this, video);
                                        videoSourceSetted = true;
                                        startVideoFromPos(pos);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        finish();
                                    }
                                }
                            })
                            .setNeutralButton(R.string.modify_succeed_and_login, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert);
                    builder.show();
                } else {
                    Uri video = Uri.parse(urlString);
                    try {
                        mediaPlayer.setDataSource(this, video);
                        videoSourceSetted = true;
                        startVideoFromPos(pos);
                    } catch (IOException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            } else {
                // Without a network only a toast is shown; the activity stays open with no source
                // and videoPrepared stays false.
                Toast.makeText(this, R.string.community, Toast.LENGTH_SHORT).show();
            }
        }


    }


    /**
     * The pos parameter is only logged; the seek uses the field. If no source was set, the
     * activity closes instead of preparing.
     */
    private void startVideoFromPos(final int pos) {
        if (!videoSourceSetted) {
            finish();
        } else {
            final ProgressBar bar = (ProgressBar) findViewById(R.id.toolbar);
            bar.setVisibility(View.VISIBLE);
            bar.setIndeterminate(true);

            //异步的方式准备一下
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The controller is attached only once the player is ready, so its controls
                    // never act on a player that has not been prepared.
                    controller.setMediaPlayer(mediaPlayerControl);
                    controller.setAnchorView(frameLayout);
                    int d = mediaPlayer.getDuration();
                    Log.d(TAG, "d" + d + " pos: " + pos);
                    // The field, not the parameter captured at the call, so a position restored
                    // while preparing is kept. A value of 0 starts from the beginning.
                    videoPrepared = true;
                    mediaPlayer.seekTo(AtyCustomVideo.this.pos);

                    // The completion listener is registered after start. When playback ends, it
                    // opens the exercises and closes this screen.
                    mediaPlayer.start();
                    bar.setVisibility(View.GONE);


                    //开启课后练习
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, "onCompletion");
                            startExercise();
                            finish();
                        }
                    });

                }
            });


            // For local playback the decrypted files in the cache are removed 1000 ms after
            // preparation begins; streaming leaves the cache alone.
            if (!fromInternet) {
                //一秒后删除本地视频目录
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        deleteVideo();
                    }
                }, 1000);
            }
        }

    }


    /*
     *屏幕更新，重新设置状态
     */

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (mediaPlayer != null) {

            // onStart has already run by now with pos still 0, so this is where a recreated
            // activity takes the saved time; a player still preparing seeks to it in onPrepared.
            pos = savedInstanceState.getInt("pos");

            //获取mediaPlayer的历史时刻，重新开启播放
            if (videoPrepared) {
                // Only a prepared player is moved here; a player that is still preparing picks up
                // the new pos in onPrepared.
                mediaPlayer.seekTo(pos);
                mediaPlayer.start();
            }
        }
    }

    /*
    *屏幕更新，保存状态
    * */

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        //记录当前mediaPlayer时刻
        if (mediaPlayer.isPlaying()) {
            pos = mediaPlayer.getCurrentPosition();
        }
        outState.putInt("pos", mediaPlayer.getCurrentPosition());
    }

    /*
     * 若有记录的时刻，从该时刻继续播放
     */

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // On the first start pos is 0, so nothing happens. When the user returns from another
        // activity, for example AtyQuestionAsk, onPause has stored, say, 42000, and playback
        // resumes at 42 s.
        if (pos != 0) {
            mediaPlayer.seekTo(pos);
            mediaPlayer.start();
        }
    }

    /*
     * 暂停画面，记录当前时刻并暂停播放
     */

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        MobclickAgent.onPause(this);

        //暂停的时候记录当前mediaPlayer时刻
        pos = mediaPlayer.getCurrentPosition();

        //暂停视频
        mediaPlayer.pause();

    }


    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Nulling the field after release makes the DecryptTask callback drop a result that
        // arrives after the activity is gone.
        mediaPlayer.release();
        mediaPlayer = null;
    }




    /*
     * 恢复播放，并设置提问按钮
     */

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        MobclickAgent.onResume(this);

        //视频开始
        if (videoPrepared)
            mediaPlayer.start();

        //监听点击按钮
        titleView.findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaPlayer.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(AtyCustomVideo.this).setMessage(getString(R.string.feedback_warning))
                        .setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(AtyCustomVideo.this, AtyQuestionAsk.class);
                                i.putExtra("course", course);
                                i.putExtra("lesson", lesson);
                                startActivity(i);
                            }
                        }).setNegativeButton(R.string.check_netstate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mediaPlayer.start();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
        });

    }

    /*
     * 开启动画面，做一些准备工作
     */
    private void configDataAndView() {
        //拿到课程和课时的属性
        course = getIntent().getParcelableExtra("course");
        lesson = getIntent().getParcelableExtra("lesson");

        // The URL path is the subject id and then the lesson id. For example, subject 7 and lesson
        // 42 give .../mp4/7/42.mp4.
        urlString = "http://video.host.example/mp4/" + lesson.getIdSubject() + "/" + lesson.getId() + ".mp4";

        //通过View，获取视图的主体和标题
        frameLayout = (FrameLayout) findViewById(R.id.delete_download_lessons);
        titleView = (RelativeLayout) findViewById(R.id.course_table_container);
        ((ViewGroup) titleView.getParent()).removeView(titleView);
        // Tapping this part of the title bar closes the player screen.
        titleView.findViewById(R.id.frame_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvCourseName = (TextView) titleView.findViewById(R.id.video_title);
        tvCourseName.setText(lesson.getTitle());


        surfaceView = (SurfaceView) this.findViewById(R.id.video_button_ask_question);
        //获取Holder监听surface事件
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(holderCallback);

        //视频控制进过属性更改，与播放视图监听绑定
        controller = VideoControllerView.fromXML(this, frameLayout);
        controller.enableFullScreen(false);
        controller.setTopView(titleView);

        JSONObject params = new JSONObject();
        try {
            //拼接参数
            params.put("idLesson", lesson.getId());
            // If the put throws, paramsString stays null and ExerTask is built with a null body.
            paramsString = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The exercise request runs alongside video preparation, so the exercise button may appear
        // at any point during playback.
        new ExerTask().execute();
    }

    /**
     * Turns each element into a string with getString. An empty array yields an empty list, and a
     * non-string element is converted rather than rejected.
     */
    private ArrayList<String> parseJSONArray2StringArray(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList<String> vals = new ArrayList<>();

        if (length > 0) {
            for (int i = 0; i < length; i++) {
                vals.add(array.getString(i));
            }
        }
        return vals;
    }

    /**
     * Passes the same lesson and course on to AtyExercise and closes the player screen.
     */
    private void startExercise() {
        Intent i = new Intent(this, AtyExercise.class);
        i.putExtra("lesson", lesson);
        i.putExtra("course", course);
        startActivity(i);
        finish();
    }


    /**
     * Its constructor reads paramsString at construction time, so the field must be set before the
     * task is created.
     */
    private class ExerTask extends NetTask {

        /**
         * 去服务器获取课后习题
         */

        public ExerTask() {
            super("/lesson/getExercise", paramsString);
        }

        @Override
        protected void onPostExecute(String s) {
            // Results are ignored when the activity is finishing, when the result is null, or when
            // it is the literal "Network not connected". A "notFound" reply means the lesson has
            // no exercises, and nothing follows.
            if (!isFinishing() && s != null && !s.equals("Network not connected")) {
                if (s.equals("notFound")) {
                } else {
                    try {
                        // Expects an object whose "exercise" array holds objects with content,
                        // _id, answer, type, option, stat, tip and idLesson. A missing key or
                        // wrong type throws, and the record request is skipped.
                        JSONObject valueJSON = new JSONObject(s);
                        JSONArray exercisesJSON = valueJSON.getJSONArray("exercise");

                        JSONObject exerciseJSON;
                        exercises = new ArrayList<>();
                        for (int exerciseIndex = 0; exerciseIndex < exercisesJSON.length(); exerciseIndex++) {
                            exerciseJSON = exercisesJSON.getJSONObject(exerciseIndex);
                            ArrayList<String> option = parseJSONArray2StringArray(exerciseJSON.getJSONArray("option"));
                            ArrayList<String> stat = parseJSONArray2StringArray(exerciseJSON.getJSONArray("stat"));
                            exercises.add(new Exercise(
                                    exerciseJSON.getString("content"),
                                    exerciseJSON.getString("_id"),
                                    exerciseJSON.getString("answer"),
                                    exerciseJSON.getString("type"),
                                    option,
                                    stat,
                                    exerciseJSON.getString("tip"),
                                    exerciseJSON.getString("idLesson")));
                        }

                        int exerciseLength = exercises.size();

                        // pa is stored as a string, not as a nested object. For ids a and b with
                        // course 3 the body reads
                        // {"doc":"{\"idCourse\":3,\"arrId\":[\"a\",\"b\"]}"}.
                        JSONObject doc = new JSONObject();
                        JSONObject pa = new JSONObject();

                        pa.put("idCourse", course.getID());
                        ArrayList<String> ids = new ArrayList<>();
                        for (int i = 0; i < exerciseLength; i++) {
                            ids.add(exercises.get(i).getId());
                        }

                        //数组型，传的是数组
                        pa.put("arrId", new JSONArray(ids));
                        doc.put("doc", pa.toString());

                        /**
                         * 此次传了一个doc，里面有一个一个pa，idCourse和arrId两个参数
                         */
                        recordParams = doc.toString();

                        /**
                         * 通过刚才得到的课程ID和课后ID获取本节课的习题练习成绩
                         */
                        new ExerRecordTask().execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Its constructor reads recordParams, which ExerTask sets just before creating it.
     */
    public class ExerRecordTask extends NetTask {

        public ExerRecordTask() {
            super("/data/getRecord", recordParams);
        }

        @Override
        protected void onPostExecute(String s) {
            if (!isFinishing() && s != null && !s.equals("Network not connected")) {
                try {
                    // The reply must be a JSON array. One or more records reveal the exercise
                    // button, and an empty array keeps it hidden.
                    JSONArray recordsJSON = new JSONArray(s);
                    int size = recordsJSON.length();
                    if (size > 0) {

                        Button btnExercise = (Button) titleView.findViewById(R.id.video_course_name);
                        btnExercise.setVisibility(View.VISIBLE);
                        btnExercise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AtyCustomVideo.this).setMessage(getString(R.string.logining))
                                        .setPositiveButton(R.string.go_to_exercise, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clearing the completion listener first means a
                                                // later completion event cannot run startExercise a
                                                // second time.
                                                mediaPlayer.setOnCompletionListener(null);
                                                mediaPlayer.stop();
                                                startExercise();
                                            }
                                        })
                                        .setNegativeButton(R.string.send_feedback_finish, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert);
                                builder.show();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 删除本地视频目录及其中的文件
     */

    private void deleteVideo() {
        // This is the app's own cache directory that holds the decrypted local video files.
        File directory = new File(getCacheDir() + File.separator + "config" + File.separator);

        if (directory.exists()) {
            File[] child = directory.listFiles();
            for (File aChild : child) {
                if (aChild.delete()) {
                    Log.d("deleteVideo", "delete video file OK");
                } else {
                    Log.d("deleteVideo", "deleteFailed");
                }
            }
            if (directory.delete()) {
                Log.d("deleteVideo", "delete video directory OK");
            }
        } else {
            Log.d("deleteVideo", "deleteFailed");
        }
    }

}
