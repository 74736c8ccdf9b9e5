package com.melsatec.online.ui.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.melsatec.online.service.SerDownloadVideo;
import com.melsatec.online.ui.course.AtyOperationLessonTest;
import com.melsatec.online.ui.course.AtyWeekPlanOrTrial;
import com.melsatec.online.ui.exercise.AtyExercise;
import com.melsatec.online.ui.main.AtyCourseTest;
import com.melsatec.online.ui.question.AtyQuestionAsk;
import com.melsatec.online.util.VideoDownloadUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

@RunWith(RobolectricTestRunner.class)
public class AtyCustomVideoTest {
    private static final String A01 = "5b3000000000000000000a01";
    private static final String MP4_PATH = "/mp4/5b2000000000000000000001/" + A01 + ".mp4";
    private static final String MP4 = "http://video.onlineschool.example" + MP4_PATH;
    private static final DataSource NONE = DataSource.toDataSource("no source yet");
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        devicePlays();
    }

    /**
     * lets Robolectric's media players stand in for the device's; returns them as they are made.
     * Each player starts with a silent placeholder source, so that a player the screen has given no
     * source yet (the dialog or the decryption comes first) shows as such; any other source decodes
     * to a minute of video.
     */
    public static List<ShadowMediaPlayer> devicePlays() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.addMediaInfo(NONE, new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
            shadow.doSetDataSource(NONE);
            players.add(shadow);
        });
        return players;
    }

    /** opens the video screen the intent starts and waits until the video plays */
    public static AtyCustomVideo play(Intent intent) {
        AtyCustomVideo video = Robolectric.buildActivity(AtyCustomVideo.class, intent).setup().get();
        waitForPlayback(video);
        return video;
    }

    /** plays the video to its end; the screen it opens then, as it closes */
    public static Intent end(AtyCustomVideo video) {
        player(video).invokeCompletionListener();
        assertTrue(video.isFinishing());
        return shadowOf(video).getNextStartedActivity();
    }

    /** clicks a button of the latest (support) alert dialog */
    public static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        StandIn.waitFor(() -> true);
    }

    public static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) APP.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static byte[] read(File f) {
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowMediaPlayer player(AtyCustomVideo video) {
        return shadowOf(video.mediaPlayer);
    }

    /** waits until the video plays, its controller laid over it */
    private static void waitForPlayback(AtyCustomVideo video) {
        StandIn.waitFor(() -> video.findViewById(R.id.video_controller_bar) != null && player(video).getState() == STARTED);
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
        AtyCustomVideo video = play(AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 0));
        assertEquals(DataSource.toDataSource(MP4), player(video).getDataSource());
        assertNull(ShadowDialog.getLatestDialog());
        // the title bar comes with the controller
        assertEquals("Word 基础排版", ((TextView) video.findViewById(R.id.video_course_name)).getText().toString());

        // the controller pauses, plays and seeks
        View pause = video.findViewById(R.id.video_controller_pause);
        pause.performClick();
        assertEquals(PAUSED, player(video).getState());
        pause.performClick();
        assertEquals(STARTED, player(video).getState());
        touch((SeekBar) video.findViewById(R.id.video_controller_seek), 0.5f);
        StandIn.waitFor(() -> true);
        assertEquals(30000, video.mediaPlayer.getCurrentPosition(), 500);

        // ask a question: the video stops, the question form gets the course and the lesson
        video.findViewById(R.id.video_button_ask_question).performClick();
        assertEquals(PAUSED, player(video).getState());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent ask = shadowOf(video).getNextStartedActivity();
        assertEquals(AtyQuestionAsk.class.getName(), ask.getComponent().getClassName());
        assertEquals("ncre_24_2016", ((Course) ask.getParcelableExtra("course")).getID());
        assertEquals(A01, ((Lesson) ask.getParcelableExtra("lesson")).getId());

        video.findViewById(R.id.video_back).performClick();
        assertTrue(video.isFinishing());
    }

    @Test
    public void rotatedItPlaysOnFromWhereItWas() throws Exception {
        onWifi();
        // as on a device, a call the player's state does not allow puts it in its error state
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        ActivityController<AtyCustomVideo> screen = Robolectric.buildActivity(AtyCustomVideo.class,
                AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 0)).setup();
        AtyCustomVideo video = screen.get();
        assertEquals(PREPARING, player(video).getState());
        waitForPlayback(video);
        video.mediaPlayer.seekTo(30000);
        StandIn.waitFor(() -> video.mediaPlayer.getCurrentPosition() >= 30000);

        // the old screen's player is released; the new one plays on from 30 s, even when the
        // screen is turned again while it still loads
        screen.recreate();
        assertEquals(END, player(video).getState());
        AtyCustomVideo again = screen.recreate().get();
        waitForPlayback(again);
        assertEquals(30000, again.mediaPlayer.getCurrentPosition(), 500);
    }

    @Test
    public void onMobileDataTheWarningComesFirst() throws Exception {
        AtyCustomVideo video = Robolectric.buildActivity(AtyCustomVideo.class,
                AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 0)).setup().get();
        StandIn.waitFor(() -> true);
        assertEquals(NONE, player(video).getDataSource());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(video.getString(R.string.play_video_when_under_no_wifi), message.getText().toString());

        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitForPlayback(video);
        assertEquals(DataSource.toDataSource(MP4), player(video).getDataSource());
    }

    @Test
    public void playsADownloadedLessonDecryptedAndRemovesTheCopy() throws Exception {
        // the user downloads the lesson by its button (through the download service), then taps it
        AtyWeekPlanOrTrial plan = AtyOperationLessonTest.weekPlan("13812345678", "123456");
        View download = plan.listView.getChildAt(0).findViewById(R.id.plan_child_load_video);
        download.performClick();
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(SerDownloadVideo.class, command).create().startCommand(0, 1);
        StandIn.waitFor(() -> (int) AtyCourseTest.field(download, "status") == Lesson.FINISH);
        Intent intent = AtyOperationLessonTest.tap(plan, 0);
        Course course = intent.getParcelableExtra("course");
        Lesson lesson = intent.getParcelableExtra("lesson");
        // the device decodes the decrypted copy: an mp4 in the decrypt folder with the stand-in's
        // bytes (its name is made when it is written)
        byte[] mp4 = read(new File(System.getProperty("standin.dir", "stubs/server"), "files" + MP4_PATH));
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

        try {
            AtyCustomVideo video = play(intent);
            assertEquals(DataSource.toDataSource(played[0].getAbsolutePath()), player(video).getDataSource());
            assertNull(ShadowDialog.getLatestDialog());
            assertEquals(0, server.requests(MP4_PATH));

            // the copy is removed once playback is set up; the download stays
            StandIn.waitFor(() -> !played[0].exists());
            assertEquals(STARTED, player(video).getState());
            assertEquals(mp4.length, new File(VideoDownloadUtil.getLessonVideoPath(course, lesson)).length());

            // at its end the video opens the lesson's exercises
            Intent next = end(video);
            assertEquals(AtyExercise.class.getName(), next.getComponent().getClassName());
            assertEquals(A01, ((Lesson) next.getParcelableExtra("lesson")).getId());
        } finally {
            // the download database outlives the test
            VideoDownloadUtil.deleteLesson(course, lesson);
        }
    }

    @Test
    public void theExerciseButtonShowsOnlyWithRecords() throws Exception {
        onWifi();
        // lisi has no answers to this lesson's exercises
        AtyCustomVideo video = play(AtyOperationLessonTest.fromWeekPlan("13912345678", "abc123", 0));
        StandIn.waitForRequest("/data/getRecord");
        assertEquals(View.GONE, video.findViewById(R.id.video_button_exercise).getVisibility());

        // zhangsan has
        AtyCustomVideo again = play(AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 0));
        View exercise = again.findViewById(R.id.video_button_exercise);
        StandIn.waitFor(() -> exercise.getVisibility() == View.VISIBLE);
        exercise.performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(AtyExercise.class.getName(), next.getComponent().getClassName());
        assertEquals(A01, ((Lesson) next.getParcelableExtra("lesson")).getId());
        assertEquals("ncre_24_2016", ((Course) next.getParcelableExtra("course")).getID());
        assertTrue(again.isFinishing());
    }
}
