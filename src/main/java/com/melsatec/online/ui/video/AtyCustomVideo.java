/*
 * Plays one lesson's video on a SurfaceView, either from a finished download that DecryptTask
 * first writes out as a playable temporary copy, or streamed from a URL built from the lesson's
 * subject id and id. onCreate reads the course and lesson extras, builds the title bar and
 * controller, and asks the server whether the user already has exercise records; a positive answer
 * reveals a button that jumps to the exercises. It then picks a source, and each source that
 * succeeds ends in startVideoFromPos, which prepares the player asynchronously and hands it to the
 * controller. The position field pos is shared by the lifecycle callbacks and the saved instance
 * state so playback resumes where it stopped, and reaching the end of the video opens the exercise
 * screen for the same lesson.
 */
package com.melsatec.online.ui.video;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.ui.exercise.AtyExercise;
import com.melsatec.online.ui.question.AtyQuestionAsk;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.VideoDownloadUtil;
import com.melsatec.online.widget.VideoControllerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyCustomVideo extends BaseActivity {

    public static final String INTENT_LOCAL_FILE = "intent_local_file";
    private static final String TAG = "AtyCustomVideo";
    SurfaceView surfaceView;
    VideoControllerView controller;
    ArrayList<Exercise> exercises;
    MediaPlayer mediaPlayer;
    /**
     * Playback position in milliseconds, as given by MediaPlayer.getCurrentPosition; 0 means start
     * from the beginning and also makes onStart skip its seek.
     */
    int pos = 0;
    String urlString;
    /**
     * Starts true and is cleared only when a finished download exists on disk; it decides both
     * whether streaming is set up and whether deleteVideo runs after preparing.
     */
    boolean fromInternet = true;
    /**
     * Set only after setDataSource succeeds; startVideoFromPos finishes the activity while it is
     * false.
     */
    boolean videoSourceSetted = false;
    /**
     * True only once onPrepared has run; onPause and onResume check it because MediaPlayer rejects
     * pause and start before it is prepared.
     */
    boolean videoPrepared = false;
    /**
     * Kept so onDestroy can cancel a decryption that is still running.
     */
    AsyncTask<Void, Void, String> decryptTask;
    RelativeLayout titleView;
    FrameLayout frameLayout;
    private Course course;
    private Lesson lesson;

    private KeyguardManager mKeyguardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen from dimming while this window is visible during playback.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.aty_custom_video);

        // Used by startVideoFromPos to hold off starting while the lock screen restricts input.
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // configDataAndView must run first: prepareVideo reads course, lesson, urlString and the
        // views set there.
        configDataAndView();
        prepareVideo();
    }

    private void configDataAndView() {
        course = getIntent().getParcelableExtra("course");
        // The lesson extra must be present, since its ids and title are read with no null check.
        lesson = getIntent().getParcelableExtra("lesson");
        // The URL path ends in subject id, then lesson id plus ".mp4"; subject 3 and lesson 7 give
        // ".../mp4/3/7.mp4".
        urlString = "http://video.onlineschool.example/mp4/" + lesson.getIdSubject()
                + "/" + lesson.getId() + ".mp4";

        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        titleView = (RelativeLayout) findViewById(R.id.video_title);
        ((ViewGroup) titleView.getParent()).removeView(titleView);
        titleView.findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AtyCustomVideo.this.finish();
            }
        });
        TextView tvCourseName = (TextView) titleView.findViewById(R.id.video_course_name);
        tvCourseName.setText(lesson.getTitle());
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // holderCallback hands the surface to mediaPlayer once the surface is created.
        surfaceHolder.addCallback(holderCallback);

        // The controller is built over frameLayout, and its full-screen toggle is turned off.
        controller = VideoControllerView.fromXML(this, frameLayout);
        controller.enableFullScreen(false);
        controller.setTopView(titleView);
        checkCanSkipVideo();
    }

    // Shows the exercise button when the user already has records for this lesson's exercises
    private void checkCanSkipVideo() {
        // Two chained requests: the first fetches the lesson's exercises; the second sends the
        // course id and those exercise ids as a JSON string under "doc". For exercises with ids a
        // and b, doc is {"idCourse":…, "arrId":["a","b"]}.
        ArrayMap<String, Object> map = new ArrayMap<>();
        map.put("idLesson", lesson.getId());
        OkHttpUtils.post("http://www.onlineschool.example/lesson/getExercise", map, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject valueJSON = new JSONObject(s);
                    JSONArray exercisesJSON = valueJSON.getJSONArray("exercise");
                    // Rebuilt on each response; any missing key throws JSONException, which skips
                    // the records request.
                    exercises = new ArrayList<>();
                    for (int k = 0; k < exercisesJSON.length(); k++) {
                        JSONObject exerciseJSON = exercisesJSON.getJSONObject(k);
                        ArrayList<String> option = parseJSONArray2StringArray(exerciseJSON
                                .getJSONArray("option"));
                        ArrayList<String> stat = parseJSONArray2StringArray(exerciseJSON
                                .getJSONArray("stat"));
                        exercises.add(new Exercise(exerciseJSON.getString("content"), exerciseJSON
                                .getString("_id"), exerciseJSON.getString("answer"), exerciseJSON
                                .getString("type"), option, stat, exerciseJSON.getString("tip"), exerciseJSON
                                .getString("idLesson")));
                    }
                    int exerciseLength = exercises.size();
                    ArrayMap<String, Object> doc = new ArrayMap<>();
                    JSONObject courseJSON = new JSONObject();
                    courseJSON.put("idCourse", course.getID());

                    ArrayList<String> ids = new ArrayList<>();
                    for (int i = 0; i < exerciseLength; i++)
                        ids.add(exercises.get(i).getId());
                    courseJSON.put("arrId", new JSONArray(ids));
                    doc.put("doc", courseJSON.toString());
                    OkHttpUtils.post("http://www.onlineschool.example/data/getRecord", doc, TAG, new OkHttpUtils.SimpleOkCallBack() {
                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONArray recordsJSON = new JSONArray(s);
                                int size = recordsJSON.length();
                                // An empty records array leaves the exercise button hidden.
                                if (size > 0) {
                                    setCanSkip();
                                }
                            } catch (JSONException e) {

                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setCanSkip() {
        // The button lives in the detached title bar, so it is looked up there rather than in the
        // activity layout.
        Button btnExercise = (Button) titleView.findViewById(R.id.video_button_exercise);
        btnExercise.setVisibility(View.VISIBLE);
        btnExercise.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AtyCustomVideo.this).setMessage(getString(R.string.go_to_exercise_prompt))
                        .setPositiveButton(R.string.exercise_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The completion listener is removed first, so only this path
                                // opens the exercise screen.
                                mediaPlayer.setOnCompletionListener(null);
                                mediaPlayer.stop();
                                startExercise();
                            }
                        }).setNegativeButton(R.string.play_video_once_again, new DialogInterface.OnClickListener() {
                    // Dismissing the dialog only closes it, and the video keeps playing.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    private void startExercise() {
        Intent i = new Intent(AtyCustomVideo.this, AtyExercise.class);
        i.putExtra("lesson", lesson);
        i.putExtra("course", course);
        startActivity(i);
        // Finishing means Back from the exercises does not return to this video.
        finish();
    }

    private void prepareVideo() {
        // A new player is created on every call; later steps only set its source and prepare it.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // A finished download is decrypted to a temporary file and played locally
        if (VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON) == Lesson.FINISH) {
            // An empty path or a missing file falls through to streaming, because fromInternet
            // stays true.
            final String path = VideoDownloadUtil.getLessonVideoPath(course, lesson);
            final File video = new File(path);
            if (!path.equals("") && video.exists()) {
                fromInternet = false;
                // The anonymous subclass adds a progress spinner around the background decryption.
                decryptTask = new DecryptTask(this, video, this) {
                    ProgressBar progressBar;

                    @Override
                    protected void onPreExecute() {
                        progressBar = (ProgressBar) findViewById(R.id.progress);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(true);
                    }

                    @Override
                    protected void onPostExecute(String s) {
                        // The weak reference lets a result arriving after the activity is gone be
                        // ignored.
                        if (getActivityReference() != null) {
                            Activity aty = getActivityReference().get();
                            if (aty != null) {
                                // A null or empty path means decryption failed; the user is asked
                                // to download again and nothing plays.
                                if (s != null && !s.equals("")) {
                                    AtyCustomVideo theActivity = (AtyCustomVideo) aty;
                                    try {
                                        theActivity.mediaPlayer.setDataSource(s);
                                        videoSourceSetted = true;
                                        startVideoFromPos(pos);
                                        progressBar.setVisibility(View.GONE);
                                    } catch (IOException e) {
                                        finish();
                                    }
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(AtyCustomVideo.this, R.string.download_again, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                }.execute();
            }
        }
        // Also reached when the download is not finished.
        if (fromInternet) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network both flags are false, and only the toast below is shown.
            boolean isWifi = info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
            boolean isConnected = info != null && info.isConnectedOrConnecting();
            if (isConnected) {
                if (!isWifi) {
                    // On a non-Wi-Fi connection the user chooses to stream anyway, open Wi-Fi
                    // settings, or go back to the lesson list.
                    new AlertDialog.Builder(AtyCustomVideo.this).setMessage(
                            getString(R.string.play_video_when_under_no_wifi)).setPositiveButton(R.string.I_want_study,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Uri video = Uri
                                            .parse(urlString);
                                    try {
                                        mediaPlayer.setDataSource(AtyCustomVideo.this,
                                                video);
                                        videoSourceSetted = true;
                                        startVideoFromPos(pos);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        finish();
                                    }
                                }
                            }).setNeutralButton(R.string.go_to_open_wifi, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    }).setNegativeButton(R.string.return_to_lesson_list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    Uri video = Uri
                            .parse(urlString);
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
                // Nothing is played, and the activity stays open.
                Toast.makeText(this, R.string.check_netstate, Toast.LENGTH_SHORT).show();
            }
        }

    }

    SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.i(TAG, "SurfaceCreated");
            // Binds the player's video output to the surface.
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

    private void startVideoFromPos(final int pos) {
        // While the keyguard restricts input nothing is prepared or started.
        if (!mKeyguardManager.inKeyguardRestrictedInputMode()) {
            // No source means nothing can play, so the screen closes.
            if (!videoSourceSetted)
                finish();
            else {
                final ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
                bar.setVisibility(View.VISIBLE);
                bar.setIndeterminate(true);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoPrepared = true;
                        // The controller receives mediaPlayerControl only once the player is
                        // prepared, so its calls reach a ready player.
                        controller.setMediaPlayer(mediaPlayerControl);
                        controller.setAnchorView(frameLayout);
                        // the field, not the argument: a recreated screen restores pos after this call
                        mediaPlayer.seekTo(AtyCustomVideo.this.pos);
                        mediaPlayer.start();
                        bar.setVisibility(View.GONE);
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                Log.d(TAG, "onCompletion");
                                // Reaching the end of the video leads straight to this lesson's
                                // exercises.
                                startExercise();
                                AtyCustomVideo.this.finish();
                            }
                        });
                    }
                });
                // Remove the decrypted copy shortly after playback has been set up
                if (!fromInternet)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            deleteVideo();
                        }
                    }, 1000);
            }
        }
    }

    /**
     * Removes every file in the decrypt folder and then the folder itself; File.delete on a folder
     * succeeds only when it is empty, so the children go first.
     */
    private void deleteVideo() {
        File videoParentDir = DecryptTask.getDecryptPath();
        if (videoParentDir != null) {
            if (videoParentDir.exists()) {
                File[] child = videoParentDir.listFiles();
                for (File aChild : child) {
                    if (aChild.delete())
                        Log.d("deleteVideo", "delete video file OK");
                    else
                        Log.d("deleteVideo", "deleteFailed");
                }
                if (videoParentDir.delete())
                    Log.d("deleteVideo", "delete video directory OK");
            } else
                Log.d("deleteVideo", "deleteFailed");

        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // pos is restored only when a player exists; the saved value is read by the prepared
        // listener and by onStart.
        if (mediaPlayer != null) {
            pos = savedInstanceState.getInt("pos");
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // While paused, the position onPause already stored is saved instead; pausing at 42000 ms
        // saves 42000.
        if (mediaPlayer.isPlaying()) {
            pos = mediaPlayer.getCurrentPosition();
        }
        outState.putInt("pos", pos);
    }

    /**
     * Adapter the controller drives: pause and seeking in both directions are always allowed,
     * buffering is reported as 0, full screen is reported as on, and toggling it does nothing.
     */
    VideoControllerView.MediaPlayerControl mediaPlayerControl = new VideoControllerView.MediaPlayerControl() {
        @Override
        public void start() {
            mediaPlayer.start();
        }

        @Override
        public void pause() {
            mediaPlayer.pause();
        }

        @Override
        public int getDuration() {
            return mediaPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return mediaPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int i) {
            mediaPlayer.seekTo(i);
        }

        @Override
        public boolean isPlaying() {
            return mediaPlayer.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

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
        public boolean isFullScreen() {
            return true;
        }

        @Override
        public void toggleFullScreen() {
        }

    };

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // When the screen becomes visible again with a stored position, playback seeks there and
        // resumes.
        if (pos != 0) {
            mediaPlayer.seekTo(pos);
            mediaPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // a player still loading has no position of its own and cannot pause
        if (videoPrepared) {
            // Leaving at 42000 ms stores 42000, which onStart and the saved state use to resume.
            pos = mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) lets a running decryption finish, but AsyncTask then skips onPostExecute,
        // so no source is set on the released player.
        if (decryptTask != null)
            decryptTask.cancel(false);
        // The player cannot be used after release.
        mediaPlayer.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Playback resumes only for a prepared player.
        if (videoPrepared)
            mediaPlayer.start();
        // Set on every resume; each call replaces the previous listener.
        titleView.findViewById(R.id.video_button_ask_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Paused before the prompt; Cancel resumes playback, while asking opens the
                // question screen and leaves the video paused.
                mediaPlayer.pause();
                new AlertDialog.Builder(AtyCustomVideo.this).setMessage(getString(R.string.stop_video_to_ask_question)).setPositiveButton(R.string.ask_question, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(AtyCustomVideo.this, AtyQuestionAsk.class);
                        i.putExtra("course", course);
                        i.putExtra("lesson", lesson);
                        startActivity(i);
                    }
                }).setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mediaPlayer.start();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    /**
     * Converts each element with getString; an empty array gives an empty list, never null.
     */
    private ArrayList<String> parseJSONArray2StringArray(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList<String> vals = new ArrayList<>();
        if (length > 0) {
            for (int i = 0; i < length; i++)
                vals.add(array.getString(i));
        }
        return vals;
    }

    @Override
    public String tag() {
        // Supplies this screen's log tag.
        return TAG;
    }
}
