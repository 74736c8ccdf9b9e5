package com.melsatec.online.ui.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.exercise.AtyExercise;
import com.melsatec.online.ui.question.AtyQuestionAsk;
import com.melsatec.online.util.VideoDownloadUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

@RunWith(RobolectricTestRunner.class)
public class AtyCustomVideoTest {
    private static final String A01 = "5b3000000000000000000a01";
    private static final String MP4_PATH = "/mp4/5b2000000000000000000001/" + A01 + ".mp4";
    private static final String MP4 = "http://video.onlineschool.example" + MP4_PATH;
    private static final DataSource NONE = DataSource.toDataSource("no source yet");
    private StandInServer server;
    private ShadowMediaPlayer player;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // The screen starts its player in onResume, before the player has a source (the dialog
        // or the decryption comes first). A device's fresh player ignores that start; Robolectric's
        // plays its source, and without one fails. So its players get a silent source to ignore.
        ShadowMediaPlayer.addMediaInfo(NONE, new ShadowMediaPlayer.MediaInfo(3600000, 0));
        // the device decodes the stand-in's mp4: a minute of video
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MP4), new ShadowMediaPlayer.MediaInfo(60000, 500));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.doSetDataSource(NONE);
            mediaPlayer = mp;
            player = shadow;
        });
    }

    /** the stand-in's object of array whose key holds value */
    public static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optJSONObject(i).optString(key))) {
                return array.optJSONObject(i);
            }
        }
        throw new AssertionError(value);
    }

    /** the course as the course list gives it (C1) */
    public static Course course(StandInServer s, String id) throws Exception {
        JSONObject c = find(s.data().getJSONArray("courses"), "id", id);
        return Course.fromJSON(new JSONObject().put("id", id).put("title", c.getString("title"))
                .put("graduatedAt", c.getString("graduatedAt")).put("totalLesson", c.getInt("totalLesson")), true);
    }

    /** the lesson as the course table gives it */
    public static Lesson lesson(StandInServer s, Course course, String id) throws Exception {
        JSONObject l = find(s.data().getJSONArray("lessons"), "_id", id);
        return Lesson.lessonForCourseTable(new JSONObject().put("_id", id).put("title", l.getString("title"))
                .put("type", l.getString("type")), l.getString("idSubject"), course);
    }

    /** what the lesson list starts for a video lesson (AtyLessonList.startVideo) */
    public static Intent videoIntent(StandInServer s, String idCourse, String idLesson) throws Exception {
        Course course = course(s, idCourse);
        return new Intent(APP.context(), AtyCustomVideo.class)
                .putExtra("course", course).putExtra("lesson", lesson(s, course, idLesson));
    }

    /** clicks a button of the latest (support) alert dialog */
    public static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        StandIn.waitFor(() -> true);
    }

    private static byte[] mp4() {
        return read(new File(System.getProperty("standin.dir", "stubs/server"), "files" + MP4_PATH));
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) APP.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private AtyCustomVideo open(String idLesson) throws Exception {
        return Robolectric.buildActivity(AtyCustomVideo.class, videoIntent(server, "ncre_24_2016", idLesson)).setup().get();
    }

    /** waits until the video plays, its controller laid over it */
    private void waitForPlayback(AtyCustomVideo video) {
        StandIn.waitFor(() -> video.findViewById(R.id.video_controller_bar) != null && player.getState() == STARTED);
    }

    /** touches the seek bar at fraction of its length, as a finger would */
    private static void touch(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void streamsALessonNotDownloaded() throws Exception {
        onWifi();
        StandIn.signIn("13812345678", "123456");
        AtyCustomVideo video = open(A01);
        waitForPlayback(video);
        assertEquals(DataSource.toDataSource(MP4), player.getDataSource());
        assertNull(ShadowDialog.getLatestDialog());
        // the title bar comes with the controller
        assertEquals("Word 基础排版", ((TextView) video.findViewById(R.id.video_course_name)).getText().toString());

        // the controller pauses, plays and seeks
        View pause = video.findViewById(R.id.video_controller_pause);
        pause.performClick();
        assertEquals(PAUSED, player.getState());
        pause.performClick();
        assertEquals(STARTED, player.getState());
        touch((SeekBar) video.findViewById(R.id.video_controller_seek), 0.5f);
        StandIn.waitFor(() -> true);
        assertEquals(30000, mediaPlayer.getCurrentPosition(), 500);

        // ask a question: the video stops, the question form gets the course and the lesson
        video.findViewById(R.id.video_button_ask_question).performClick();
        assertEquals(PAUSED, player.getState());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent ask = shadowOf(video).getNextStartedActivity();
        assertEquals(AtyQuestionAsk.class.getName(), ask.getComponent().getClassName());
        assertEquals("ncre_24_2016", ((Course) ask.getParcelableExtra("course")).getID());
        assertEquals(A01, ((Lesson) ask.getParcelableExtra("lesson")).getId());

        video.findViewById(R.id.video_back).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void onMobileDataTheWarningComesFirst() throws Exception {
        StandIn.signIn("13812345678", "123456");
        AtyCustomVideo video = open(A01);
        StandIn.waitFor(() -> true);
        assertEquals(NONE, player.getDataSource());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(video.getString(R.string.play_video_when_under_no_wifi), message.getText().toString());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitForPlayback(video);
        assertEquals(DataSource.toDataSource(MP4), player.getDataSource());
    }

    @Test
    public void playsADownloadedLessonDecryptedAndRemovesTheCopy() throws Exception {
        // the download as the download service leaves it: the stand-in's mp4, each byte plus 13
        Intent intent = videoIntent(server, "ncre_24_2016", A01);
        Course course = intent.getParcelableExtra("course");
        Lesson lesson = intent.getParcelableExtra("lesson");
        byte[] mp4 = mp4();
        byte[] kjv2 = mp4.clone();
        for (int i = 0; i < kjv2.length; i++) {
            kjv2[i] += 13;
        }
        Files.write(VideoDownloadUtil.createVideoFile(course, lesson).toPath(), kjv2);
        VideoDownloadUtil.updateLessonStatus(course, lesson, Lesson.FINISH);
        // the device decodes the decrypted copy: an mp4 in the decrypt folder with the stand-in's
        // bytes (its name is made when it is written)
        File[] played = new File[1];
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] copies = DecryptTask.getDecryptPath().listFiles();
            for (File f : copies == null ? new File[0] : copies) {
                if (source.equals(DataSource.toDataSource(f.getAbsolutePath())) && f.getName().endsWith(".mp4")
                        && Arrays.equals(mp4, read(f))) {
                    played[0] = f;
                    return new ShadowMediaPlayer.MediaInfo(60000, 500);
                }
            }
            return null;
        });

        StandIn.signIn("13812345678", "123456");
        try {
            AtyCustomVideo video = Robolectric.buildActivity(AtyCustomVideo.class, intent).setup().get();
            waitForPlayback(video);
            assertEquals(DataSource.toDataSource(played[0].getAbsolutePath()), player.getDataSource());
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(0, server.requests(MP4_PATH));

            // the copy is removed once playback is set up; the download stays
            StandIn.waitFor(() -> !played[0].exists());
            assertEquals(STARTED, player.getState());
            assertArrayEquals(kjv2, read(new File(VideoDownloadUtil.getLessonVideoPath(course, lesson))));

            // at its end the video opens the lesson's exercises
            player.invokeCompletionListener();
            Intent next = shadowOf(video).getNextStartedActivity();
            assertEquals(AtyExercise.class.getName(), next.getComponent().getClassName());
            assertEquals(A01, ((Lesson) next.getParcelableExtra("lesson")).getId());
            assertTrue(video.isFinishing());
        } finally {
            // the download database outlives the test
            VideoDownloadUtil.deleteLesson(course, lesson);
        }
    }

    @Test
    public void theExerciseButtonShowsOnlyWithRecords() throws Exception {
        onWifi();
        // lisi has no answers to this lesson's exercises
        StandIn.signIn("13912345678", "abc123");
        AtyCustomVideo video = open(A01);
        StandIn.waitForRequest("/data/getRecord");
        waitForPlayback(video);
        assertEquals(View.GONE, video.findViewById(R.id.video_button_exercise).getVisibility());

        // zhangsan has
        StandIn.signIn("13812345678", "123456");
        video = open(A01);
        waitForPlayback(video);
        View exercise = video.findViewById(R.id.video_button_exercise);
        StandIn.waitFor(() -> exercise.getVisibility() == View.VISIBLE);
        exercise.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(video).getNextStartedActivity();
        assertEquals(AtyExercise.class.getName(), next.getComponent().getClassName());
        assertEquals(A01, ((Lesson) next.getParcelableExtra("lesson")).getId());
        assertEquals("ncre_24_2016", ((Course) next.getParcelableExtra("course")).getID());
        assertTrue(video.isFinishing());
    }
}
