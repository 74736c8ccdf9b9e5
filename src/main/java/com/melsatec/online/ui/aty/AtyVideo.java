/*
 * Plays one lesson's video, either from a finished download that DecryptTask turns into a playable
 * path or streamed from a URL built from the lesson's subject and lesson IDs, and asks first
 * before streaming over a non-Wi-Fi network. The playback position is kept in pos across onPause,
 * onSaveInstanceState, onStop and onStart, so a paused or recreated screen seeks back to where it
 * was. Alongside playback, ExerTask fetches the lesson's exercises and then starts ExerRecordTask,
 * which needs the recordParams built from those results. A non-empty record list shows an exercise
 * button, and playing the video to the end opens the exercise screen.
 */
package com.melsatec.online.ui.aty;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.melsatec.online.R;
import com.melsatec.online.util.Config;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Exercise;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.DecryptTask;
import com.melsatec.online.net.NetTask;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyVideo extends Activity {
    RelativeLayout titleView;
    private Course course;
    private Lesson lesson;
    private String urlString;
    private String paramsString;
    private String recordParams;
    FrameLayout rootView;
    /**
     * Playback position in milliseconds (VideoView.seekTo units). It is 0 on a fresh start, taken
     * in onPause or from the saved bundle otherwise, and read by startVideoFromPos and onStart.
     */
    int pos;
    /**
     * Stays true unless a finished download with an existing file is found. It picks the streaming
     * branch, the prepare spinner and the delayed file deletion.
     */
    boolean fromInternet = true;
    /**
     * Set only when the decrypted path or the confirmed non-Wi-Fi stream is handed to the view.
     * onStart reads it together with fromInternet.
     */
    boolean videoSourceSetted = false;
    VideoView videoView;
    /**
     * Null until ExerTask parses a successful response.
     */
    ArrayList<Exercise> exercises;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_view);
        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.hide();
        }
        // The intent must carry a lesson, because the next line dereferences it at once.
        this.course = getIntent().getParcelableExtra("course");
        this.lesson = getIntent().getParcelableExtra("lesson");
        // For example, subject "s1" and lesson "l7" give ".../mp4/s1/l7.mp4". This URL is used
        // only when streaming.
        this.urlString = "http://video.lessons.example/mp4/" + lesson.getIdSubject() + "/" + lesson.getId() + ".mp4";
        rootView = (FrameLayout) findViewById(R.id.chat_view_add_image);
        titleView = (RelativeLayout) findViewById(R.id.course_table_container);
        // Tapping this container closes the screen.
        findViewById(R.id.frame_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvCourseName = (TextView) findViewById(R.id.video_title);
        tvCourseName.setText(lesson.getTitle());
        titleView.setVisibility(View.VISIBLE);
        pos = 0;
        // A recreated activity resumes from the saved position; otherwise playback starts at 0.
        if (savedInstanceState != null) {
            pos = savedInstanceState.getInt("pos");
        }

        // The body is {"idLesson": <id>}. If put throws, paramsString stays null and ExerTask is
        // still built with it.
        JSONObject params = new JSONObject();
        try {
            params.put("idLesson", lesson.getId());
            this.paramsString = params.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The exercise request runs asynchronously and does not wait for or affect video
        // preparation.
        new ExerTask().execute();
        prepareVideo();
    }

    private void prepareVideo() {
        // This stays true unless the check below finds no usable active network.
        boolean isConnected = true;
        this.videoView = (VideoView) findViewById(R.id.chat_view_content);
        SharedPreferences sp = this.getSharedPreferences("com.melsatec.online.lesson",
                MODE_PRIVATE);
        // The download state is read under a per-lesson key and defaults to COMMON. Only FINISH
        // tries the local file.
        if (sp.getInt(Config.getLessonDownloadState(lesson.getId()), Lesson.COMMON) == Lesson.FINISH) {
            final String path = sp.getString(Config.getLessonVideoPath(lesson.getId()), "");
            File video = new File(path);
            // An empty stored path or a missing file leaves fromInternet true, so control falls
            // through to streaming.
            if (!path.equals("") && video.exists()) {
                fromInternet = false;
                // Decryption runs in the background. The spinner shown in onPreExecute is hidden
                // in both outcomes of onPostExecute.
                DecryptTask decryptTask = new DecryptTask(this, video, this) {
                    ProgressBar progressBar;

                    @Override
                    protected void onPreExecute() {
                        this.progressBar = (ProgressBar) findViewById(R.id.chat_view_commit);
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setIndeterminate(true);
                    }

                    @Override
                    protected void onPostExecute(String url) {
                        // The view is reached through the task's activity reference, and nothing
                        // happens if that reference or the view is null.
                        if (getActivityReference() != null) {
                            VideoView videoView = ((AtyVideo) getActivityReference().get()).videoView;

                            if (videoView != null) {
                                // A null or empty result means no playable path, so only a toast
                                // is shown and no source is set.
                                if (url != null && !url.equals("")) {
                                    videoView.setVideoPath(url);
                                    videoSourceSetted = true;
                                    progressBar.setVisibility(View.GONE);
                                    startVideoFromPos(pos);
                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    Toast.makeText(AtyVideo.this, R.string.exercise_type_multi_choice, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
                };
                decryptTask.execute();
            }
        }

        // This is skipped whenever the local branch found a file, even though decryption may still
        // fail later.
        if (fromInternet) {
            ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            // With no active network, isWifi is false and isConnected is cleared below, so the
            // toast branch runs.
            boolean isWifi = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            // A connection that is still being set up counts as connected.
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                isConnected = false;
            }
            if (isConnected) {
                // On a non-Wi-Fi link, the positive button streams. The neutral button only opens
                // Wi-Fi settings and starts nothing. The negative button closes the screen.
                if (!isWifi) {
                    new AlertDialog.Builder(this).setMessage(this.getString(R.string.set_new_password))
                            .setPositiveButton(R.string.abc_toolbar_collapse_description,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Uri video = Uri.parse(urlString);
                                            videoView.setVideoURI(video);
                                            videoSourceSetted = true;
                                            startVideoFromPos(pos);
                                        }
                                    })
                            .setNeutralButton(R.string.modify_succeed_and_login, new DialogInterface.OnClickListener() {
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
                    // On Wi-Fi, streaming starts without asking, and videoSourceSetted is left
                    // false here.
                    Uri video = Uri.parse(this.urlString);
                    videoView.setVideoURI(video);
                    startVideoFromPos(pos);
                }
            } else {
                // Without a network, only a toast appears and the view gets no source.
                Toast.makeText(this, R.string.community, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void startVideoFromPos(int pos) {
        // The controller tracks whether it is attached to a window. hide only acts while it is
        // attached, show only acts while it is detached and the activity is not finishing, and the
        // title bar appears and disappears with it.
        MediaController mc = new MediaController(this) {
            boolean mAttached = false;

            @Override
            public void hide() {
                if (mAttached) {
                    super.hide();
                    titleView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void show(int timeout) {
                if (!mAttached && !isFinishing()) {
                    super.show(timeout);
                    titleView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                mAttached = true;
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
                mAttached = false;
            }
        };
        mc.setAnchorView(videoView);
        mc.setMediaPlayer(videoView);
        this.videoView.setMediaController(mc);
        // Only streams get a spinner that waits for onPrepared, because the local path already hid
        // its spinner once decryption finished.
        if (fromInternet) {
            final ProgressBar bar = (ProgressBar) findViewById(R.id.chat_view_commit);
            bar.setVisibility(View.VISIBLE);
            bar.setIndeterminate(true);
            this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    bar.setVisibility(View.GONE);
                }
            });
        }
        // Playing to the end opens the exercise screen, and this screen is closed.
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                startExercise();
                finish();
            }
        });
        // Seeking before start makes a restored or restarted screen continue from pos. With pos 0,
        // playback starts from the beginning.
        videoView.seekTo(pos);
        videoView.start();

        // Remove the decrypted local copy shortly after playback has started
        if (!fromInternet) {
            Handler handler = new Handler();
            // The one-second delay lets playback begin on the decrypted file before its directory
            // is emptied.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deleteVideo();
                }
            }, 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved pos replaces whatever onCreate set, and playback restarts there if the view
        // already exists.
        if (videoView != null) {
            pos = savedInstanceState.getInt("pos");
            videoView.seekTo(pos);
            videoView.start();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // pos is refreshed only while playing; otherwise it holds the position taken in onPause,
        // as a player stopped in onStop reports 0.
        if (videoView.isPlaying()) {
            pos = videoView.getCurrentPosition();
        }
        outState.putInt("pos", pos);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // start runs on every resume, and the back button listener is bound again each time.
        videoView.start();
        findViewById(R.id.video_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback pauses while the dialog is open. The positive button opens the question
                // screen with the same course and lesson, and the negative button resumes
                // playback.
                videoView.pause();
                new AlertDialog.Builder(AtyVideo.this).setMessage(getString(R.string.stop_video_to_ask_question))
                        .setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent i = new Intent(AtyVideo.this, AtyQuestionAsk.class);
                                i.putExtra("course", course);
                                i.putExtra("lesson", lesson);
                                startActivity(i);
                            }
                        }).setNegativeButton(R.string.check_netstate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        videoView.start();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A pos of 0 starts from the beginning. Otherwise the view seeks back and resume() reopens
        // the source released in onStop. The decrypted local copy is deleted once playback has
        // started, so it is decrypted again instead.
        if (!fromInternet && videoSourceSetted) {
            // Clearing the URI drops the deleted local source before prepareVideo runs the
            // download check and decryption again.
            videoView.setVideoURI(null);
            prepareVideo();
        } else if (pos != 0) {
            videoView.seekTo(pos);
            videoView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // The position is captured before pausing, so it survives the stop that follows.
        pos = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This releases the player, and onStart brings it back.
        videoView.stopPlayback();
    }

    private void deleteVideo() {
        // The target is cache/config. Each file directly inside it is deleted, then the directory
        // itself, which File.delete removes only once it is empty.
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
            // A missing directory logs the same message as a failed file delete.
            Log.d("deleteVideo", "deleteFailed");
        }
    }

    /**
     * The exercise screen receives the same lesson and course, and this screen finishes.
     */
    private void startExercise() {
        Intent i = new Intent(this, AtyExercise.class);
        i.putExtra("lesson", this.lesson);
        i.putExtra("course", this.course);
        startActivity(i);
        finish();
    }

    /**
     * Each element is read with getString. An empty array gives an empty list, and an element that
     * cannot be read throws JSONException to the caller.
     */
    private ArrayList<String> parseJSONArray2StringArray(JSONArray array) throws JSONException {
        int length = array.length();
        ArrayList<String> vals = new ArrayList<String>();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                vals.add(array.getString(i));
            }
        }
        return vals;
    }

    /**
     * Sends recordParams to /data/getRecord. The constructor reads that field, so an instance must
     * only be created after ExerTask has set it.
     */
    public class ExerRecordTask extends NetTask {
        public ExerRecordTask() {
            super("/data/getRecord", recordParams);
        }

        @Override
        protected void onPostExecute(String returnVal) {
            // A finishing activity, a null reply or the "Network not connected" reply leaves the
            // button hidden.
            if (!AtyVideo.this.isFinishing() && returnVal != null && !returnVal.equals("Network not connected")) {
                try {
                    JSONArray recordsJSON = new JSONArray(returnVal);
                    int size = recordsJSON.length();
                    // Only the array's size matters, not its contents. For example, "[{}]" has
                    // size 1 and shows the button, while "[]" keeps it hidden.
                    if (size > 0) {
                        final Button btnExercise = (Button) findViewById(R.id.video_course_name);
                        btnExercise.setVisibility(View.VISIBLE);
                        btnExercise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Confirming stops playback before opening the exercises. The
                                // negative button just closes the dialog, and the video stays
                                // paused or playing as it was.
                                new AlertDialog.Builder(AtyVideo.this).setMessage(AtyVideo.this.getString(R.string.logining)).setPositiveButton(R.string.go_to_exercise, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        videoView.stopPlayback();
                                        startExercise();
                                    }
                                }).setNegativeButton(R.string.send_feedback_finish, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_alert).show();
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
     * Sends paramsString to /lesson/getExercise and, on success, triggers the record request.
     */
    private class ExerTask extends NetTask {

        public ExerTask() {
            super("/lesson/getExercise", paramsString);
        }

        @Override
        protected void onPostExecute(String returnVal) {
            if (!AtyVideo.this.isFinishing()) {
                // A null reply, "Network not connected" or "notFound" ends processing, so neither
                // exercises nor recordParams are set.
                if (returnVal == null || returnVal.equals("Network not connected") || returnVal.equals("notFound")) {
                    return;
                }
                try {
                    JSONObject valueJSON = new JSONObject(returnVal);
                    // The reply must be an object with an "exercise" array. Any missing key in any
                    // entry throws, which abandons the whole list and the record request.
                    JSONArray exercisesJSON = valueJSON.getJSONArray("exercise");
                    exercises = new ArrayList<>();
                    for (int exerciseIndex = 0; exerciseIndex < exercisesJSON.length(); exerciseIndex++) {
                        JSONObject exerciseJSON = exercisesJSON.getJSONObject(exerciseIndex);
                        ArrayList<String> option = parseJSONArray2StringArray(exerciseJSON.getJSONArray("option"));
                        ArrayList<String> stat = parseJSONArray2StringArray(exerciseJSON.getJSONArray("stat"));
                        exercises.add(new Exercise(exerciseJSON.getString("content"), exerciseJSON.getString("_id"),
                                exerciseJSON.getString("answer"), exerciseJSON.getString("type"), option,
                                stat, exerciseJSON.getString("tip"), exerciseJSON.getString("idLesson")));
                    }
                    int exerciseLength = exercises.size();
                    // The "doc" value is the string form of the inner object, not a nested object.
                    // For example, course "c1" with ids a and b gives
                    // {"doc":"{\"idCourse\":\"c1\",\"arrId\":[\"a\",\"b\"]}"}.
                    JSONObject doc = new JSONObject();
                    JSONObject pa = new JSONObject();
                    pa.put("idCourse", course.getID());
                    ArrayList<String> ids = new ArrayList<String>();
                    for (int i = 0; i < exerciseLength; i++) {
                        ids.add(exercises.get(i).getId());
                    }
                    pa.put("arrId", new JSONArray(ids));
                    doc.put("doc", pa.toString());
                    recordParams = doc.toString();
                    // This runs even when the array is empty; arrId is then [] and the record
                    // request is still sent.
                    new ExerRecordTask().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
