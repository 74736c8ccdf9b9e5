/*
 * Checks that VideoDownloadUtil stores a lesson's download state (status, progress, length and
 * file path) per course. It also checks that the state is cleared by deleteLesson, or by the video
 * file being deleted through VideoFileUtil. Each getter's last argument is the value returned when
 * nothing is stored.
 */
package com.melsatec.online.util;

import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadUtilTest {

    @Test
    public void keepsStatusProgressPathAndLengthPerCourse() {
        // The two courses differ in the third argument, "course_a" and "course_b". That value
        // becomes the directory in the video path, and the state lookups are expected to be
        // separate per course.
        Course course = new Course("C", null, "course_a", 1, 0, 0);
        Course other = new Course("D", null, "course_b", 1, 0, 0);
        Lesson lesson = new Lesson("L", "5b3000000000000000000a01", "subject1", true, Lesson.TYPE_COMMON);

        File file = VideoDownloadUtil.createVideoFile(course, lesson);
        // The file name is the lesson's subject and id joined by an underscore, inside the
        // course's directory.
        assertTrue(file.getPath().endsWith("course_a" + File.separator + "subject1_5b3000000000000000000a01"));
        // The arguments are length 4096, progress 40 and status PAUSE, matching the three getters
        // read below.
        VideoDownloadUtil.updateLesson(course, lesson, 4096, 40, Lesson.PAUSE);

        assertEquals(Lesson.PAUSE, VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON));
        assertEquals(40, VideoDownloadUtil.getLessonProgress(course, lesson, 0));
        assertEquals(4096, VideoDownloadUtil.getLessonVideoLength(course, lesson, 0));
        assertEquals(file.getPath(), VideoDownloadUtil.getLessonVideoPath(course, lesson));

        // the same lesson in another course has none of it
        assertEquals(Lesson.COMMON, VideoDownloadUtil.getLessonStatus(other, lesson, Lesson.COMMON));
        // A course with no stored path gives the empty string, not null.
        assertEquals("", VideoDownloadUtil.getLessonVideoPath(other, lesson));

        VideoDownloadUtil.deleteLesson(course, lesson);
        // After deleteLesson the status falls back to the default passed in, just as for a lesson
        // never stored.
        assertEquals(Lesson.COMMON, VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON));
    }

    @Test
    public void aCourseWithNothingStoredHasNoPathAndAVanishedFileIsStillForgotten() {
        Course course = new Course("E", null, "course_c", 1, 0, 0);
        Lesson lesson = new Lesson("L", "5b3000000000000000000a01", "subject1", true, Lesson.TYPE_COMMON);
        assertEquals("", VideoDownloadUtil.getLessonVideoPath(course, lesson));

        // a finished download whose file is no longer on storage
        VideoDownloadUtil.createVideoFile(course, lesson);
        VideoDownloadUtil.updateLesson(course, lesson, 4096, 100, Lesson.FINISH);
        // FINISH was stored, yet once the file is deleted the status reads as the default. A
        // finished lesson whose file is gone therefore counts as not downloaded.
        assertTrue(VideoFileUtil.deleteVideo(course, lesson));
        assertEquals(Lesson.COMMON, VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON));
    }
}
