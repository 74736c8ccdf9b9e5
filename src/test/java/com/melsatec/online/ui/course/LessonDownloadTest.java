/*
 * Drives lesson video downloads from the week plan's per-row buttons through the SerDownloadVideo
 * service. It checks the button's state, the status VideoDownloadUtil stores and the file on disk.
 * tap clicks a row's LoadingButton, takes the service command that click started and feeds it by
 * hand to one service instance built on first use, so every tap in a test reaches that same
 * instance. status and progress read the button's own fields, while stored reads the saved status,
 * which can lag behind the button.
 */
package com.melsatec.online.ui.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.service.SerDownloadVideo;
import com.melsatec.online.ui.main.AtyCourseTest;
import com.melsatec.online.ui.video.DecryptTask;
import com.melsatec.online.util.VideoDownloadUtil;
import com.melsatec.online.widget.LoadingButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonDownloadTest {
    /**
     * The path at which the server serves row 0's video file; the number of requests for it shows
     * how many times the download connected.
     */
    private static final String A01 = "/kjv2/5b2000000000000000000001/5b3000000000000000000a01.kjv2";
    private StandInServer server;
    private AtyWeekPlanOrTrial plan;
    /**
     * Built by tap from the first command and then kept, so later commands reach the same service
     * and the downloads it is running.
     */
    private SerDownloadVideo service;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // the week plan of the on course: Word 基础排版 (kjv), Word 综合操作题 (kjUpload), 常用函数 (kjv)
        plan = AtyWeekPlanOrTrialTest.open(AtyCourseTest.openCourse("13812345678", "123456", 0));
        // shown waits until the list's adapter is set, so the row views that button looks up exist
        // before any test taps.
        AtyWeekPlanOrTrialTest.shown(plan);
    }

    private LoadingButton button(int row) {
        return (LoadingButton) plan.listView.getChildAt(row).findViewById(R.id.plan_child_load_video);
    }

    private int status(int row) {
        // The fields are read by name through AtyCourseTest.field, so renaming status or
        // currentProgress in LoadingButton breaks these helpers.
        return (int) AtyCourseTest.field(button(row), "status");
    }

    private int progress(int row) {
        return (int) AtyCourseTest.field(button(row), "currentProgress");
    }

    /** taps the row's download button; the command it starts reaches the download service */
    private void tap(int row) {
        button(row).performClick();
        // Robolectric does not run started services, so the Intent is taken from the application's
        // queue and delivered through onStartCommand below. The assertion checks that the click
        // was aimed at SerDownloadVideo.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SerDownloadVideo.class.getName(), command.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(SerDownloadVideo.class, command).create().get();
        }
        // Every command goes to the same instance with flags 0 and start id 1, and the service is
        // not stopped between taps.
        service.onStartCommand(command, 0, 1);
    }

    @Test
    public void downloadsPausesResumesTheSameFileFinishesAndDeletes() throws Exception {
        Lesson lesson = plan.adapter.getItem(0);
        tap(0);
        StandIn.waitFor(() -> status(0) == Lesson.DOWNLOAD);

        // the button shows paused at once; the service stops and keeps the paused state
        tap(0);
        // The button switches to PAUSE right after the click. The service's own stop is seen only
        // through the stored status, which the next line polls.
        assertEquals(Lesson.PAUSE, status(0));
        StandIn.waitFor(() -> VideoDownloadUtil.getLessonStatus(plan.getCourse(), lesson, 0) == Lesson.PAUSE);
        File file = new File(VideoDownloadUtil.getLessonVideoPath(plan.getCourse(), lesson));
        // The paused file keeps its partial bytes on disk, and the resume appends to them.
        long part = file.length();
        assertTrue(part > 0 && part < 49176);
        assertEquals(Lesson.PAUSE, status(0));
        assertTrue(progress(0) > 0 && progress(0) < 100);

        tap(0);
        StandIn.waitFor(() -> status(0) == Lesson.FINISH);
        assertEquals(100, progress(0));
        // Exactly two connections to the video path: the first start and the resume.
        assertEquals(2, server.requests(A01));
        // the rest was asked for from where the file stopped: the whole, decrypted, is the lesson's mp4
        String decrypted = new DecryptTask(plan, file, plan).execute().get();
        // The decrypted output must equal, byte for byte, the mp4 that the server's stub files
        // hold for this lesson, so any gap or overlap at the resume point fails the test.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/files/mp4/5b2000000000000000000001/5b3000000000000000000a01.mp4").toPath()),
                Files.readAllBytes(new File(decrypted).toPath()));

        // deleting asks first
        plan.listView.getOnItemLongClickListener().onItemLongClick(plan.listView, plan.listView.getChildAt(0), 0, 0);
        // The long click only opens a confirmation dialog, so the file must still exist until the
        // positive button is pressed.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除这个视频吗？", shadowOf(ask).getMessage().toString());
        assertTrue(file.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        assertFalse(file.exists());
        assertEquals("视频已删除", ShadowToast.getTextOfLatestToast());
        assertEquals(Lesson.COMMON, status(0));
        assertEquals(Lesson.COMMON, VideoDownloadUtil.getLessonStatus(plan.getCourse(), lesson, Lesson.COMMON));
    }

    private int stored(int row) {
        // Reads the status VideoDownloadUtil stores for the row's lesson, which can differ from
        // the button's status right after a tap.
        return VideoDownloadUtil.getLessonStatus(plan.getCourse(), plan.adapter.getItem(row), 0);
    }

    @Test
    public void aLessonResumedAsSoonAsItsPauseIsSavedCanBePausedAgain() throws Exception {
        tap(0);
        StandIn.waitFor(() -> status(0) == Lesson.DOWNLOAD);
        tap(0);
        // resumed before the main thread has run anything the paused download posted
        for (int i = 0; i < 1000 && stored(0) != Lesson.PAUSE; i++) {
            Thread.sleep(10);
        }
        tap(0);
        StandIn.waitFor(() -> stored(0) == Lesson.DOWNLOAD);
        tap(0);
        // The stored status returning to PAUSE shows that the resumed download is the one the
        // service stops, not a leftover from the first pause.
        StandIn.waitFor(() -> stored(0) == Lesson.PAUSE);
    }

    @Test
    public void aDownloadCutOffByTheServerLetsGoOfItsFile() throws Exception {
        tap(0);
        StandIn.waitFor(() -> status(0) == Lesson.DOWNLOAD);
        // Stopping the server mid-download cuts the connection, and the service then stores PAUSE
        // for a download that had already started.
        StandIn.stop();
        StandIn.waitFor(() -> stored(0) == Lesson.PAUSE);
        // toRealPath resolves links, so this path can be compared with the link targets read from
        // /proc/self/fd.
        Path file = new File(VideoDownloadUtil.getLessonVideoPath(plan.getCourse(), plan.adapter.getItem(0))).toPath().toRealPath();
        // no descriptor of this process is left open on the partial file
        StandIn.waitFor(() -> Arrays.stream(new File("/proc/self/fd").listFiles()).map(File::toPath).noneMatch(fd -> {
            try {
                return Files.readSymbolicLink(fd).equals(file);
            } catch (IOException e) {
                return false;
            }
        }));
    }

    @Test
    public void aDownloadThatCannotReachTheStandInGoesBackToNotDownloaded() throws Exception {
        StandIn.stop();
        tap(2);
        // With the server down before the tap, the button first shows WAIT and then goes back to
        // COMMON. The stored status is COMMON as well, unlike a download that is cut off after it
        // began.
        assertEquals(Lesson.WAIT, status(2));
        StandIn.waitFor(() -> status(2) == Lesson.COMMON);
        assertEquals(Lesson.COMMON, VideoDownloadUtil.getLessonStatus(plan.getCourse(), plan.adapter.getItem(2), 0));
        // The button stays visible, so the lesson can be downloaded again later.
        assertEquals(View.VISIBLE, button(2).getVisibility());
    }
}
