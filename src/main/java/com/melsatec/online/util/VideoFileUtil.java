/*
 * Checks that a downloaded lesson's file is still on disk, and deletes lesson videos together with
 * their records, all through VideoDownloadUtil. checkLesson drops the record when its file is
 * gone; deleteVideo removes the file first and the record only once the file no longer exists, and
 * deleteAllVideo applies that to nested lesson lists.
 */
package com.melsatec.online.util;

import android.text.TextUtils;

import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;

import java.io.File;
import java.util.List;

public final class VideoFileUtil {
    private VideoFileUtil() {
    }

    /**
     * 检查视频文件完整性、有效性
     *
     * @param lesson 要检查的视频
     */
    public static boolean checkLesson(Course course, Lesson lesson) {
        // Lesson.COMMON is the status used when none is stored; only statuses above Lesson.WAIT
        // are checked against the disk, and any other status returns true.
        if (VideoDownloadUtil.getLessonStatus(course, lesson, Lesson.COMMON) > Lesson.WAIT) {
            String path = VideoDownloadUtil.getLessonVideoPath(course, lesson);
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            File f = new File(path);
            if (!f.exists()) {
                // The record is deleted when its file is missing, and the lesson is reported
                // invalid.
                VideoDownloadUtil.deleteLesson(course, lesson);
                return false;
            }
        }
        return true;
    }

    public static boolean deleteVideo(Course course, Lesson lesson) {

        String path = VideoDownloadUtil.getLessonVideoPath(course, lesson);

        //path存在才删除文件
        if (path != null && !path.equals("")) {
            File videoFile = new File(path);
            // Success means the file was deleted or was already missing; false only when it still
            // exists, and then the record is kept.
            boolean deleteSuc = videoFile.delete() || !videoFile.exists();

            if (deleteSuc)//文件删除成功或已不存在
                VideoDownloadUtil.deleteLesson(course, lesson);
            else
                return false;
        } else//path 不存在 直接删除视频信息
        {
            VideoDownloadUtil.deleteLesson(course, lesson);
        }

        return true;
    }

    public static boolean deleteAllVideo(Course course, List<List<Lesson>> lessonLists) {
        boolean suc = true;
        // A null outer list counts as success; null inner lists and null lessons are skipped.
        if (lessonLists == null) return true;

        for (List<Lesson> list : lessonLists) {
            if (list == null) continue;

            for (Lesson lesson : list) {
                if (lesson == null) continue;
                // Continues past a failure so every other lesson is still tried; any single
                // failure makes the result false.
                boolean deleteSuc = deleteVideo(course, lesson);
                if (!deleteSuc) suc = false;
            }
        }
        return suc;
    }

}
