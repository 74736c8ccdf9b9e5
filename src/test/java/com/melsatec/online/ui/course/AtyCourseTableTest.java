package com.melsatec.online.ui.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.main.AtyCourse;
import com.melsatec.online.ui.main.AtyCourseTest;
import com.melsatec.online.util.VideoDownloadUtil;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyCourseTableTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    /** signs in, opens the course at position of the main list and its course table */
    static AtyCourseTable open(int position) {
        AtyCourse course = AtyCourseTest.openCourse("13812345678", "123456", position);
        AtyCourseTable table = Robolectric.buildActivity(AtyCourseTable.class,
                AtyCourseTest.tap(course, R.id.course_textview_course_table)).setup().get();
        StandIn.waitFor(() -> table.mExList.getParent() != null);
        return table;
    }

    /** a lesson row as the table shows it: its text, learned mark (+ or -) and download button (v) */
    static String row(View row) {
        int mark = shadowOf(((ImageView) row.findViewById(R.id.plan_child_indicator)).getDrawable()).getCreatedFromResId();
        return ((TextView) row.findViewById(R.id.plan_child_text)).getText()
                + (mark == R.drawable.lesson_completed ? " +" : " -")
                + (row.findViewById(R.id.plan_child_load_video).getVisibility() == View.VISIBLE ? " v" : "");
    }

    /** the group headers, each followed by its lesson rows */
    private static List<String> shown(AtyCourseTable table) {
        List<String> shown = new ArrayList<>();
        ExpandableAdapter adapter = table.adapter;
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            shown.add((String) adapter.getGroup(g));
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                shown.add(row(adapter.getChildView(g, c, false, null, table.mExList)));
            }
        }
        return shown;
    }

    @Test
    public void listsTheSubjectsChaptersAndLessonsWithTheUsersLearnedMarks() {
        AtyCourseTable table = open(0);
        assertEquals("计算机二级 MS Office", ((TextView) table.findViewById(R.id.plan_course_name)).getText().toString());
        assertEquals("课程表", ((TextView) table.findViewById(R.id.plan_textview_left)).getText().toString());
        // a kjUpload (operation) lesson has no download button
        assertEquals(List.of("Word 文字处理",
                "第1章 文档排版", "第1课 Word 基础排版 + v", "第2课 样式与目录 - v",
                "第2章 综合操作", "第1课 Word 综合操作题 -",
                "Excel 电子表格",
                "第1章 公式与函数", "第1课 常用函数 - v", "第2课 Excel 综合操作题 -"), shown(table));
    }

    @Test
    public void aTrialCourseLetsOnlyItsTrialLessonsBeLearned() {
        AtyCourseTable table = open(1);
        assertEquals(List.of("高等数学", "第1章 函数与极限", "第1课 函数与极限 - v", "第2课 导数的概念 -"), shown(table));

        // the lesson that is no trial lesson asks the user to buy the course
        table.mExList.expandGroup(1);
        StandIn.waitFor(() -> table.mExList.getChildCount() >= 4);
        table.mExList.performItemClick(table.mExList.getChildAt(3), 3, 0);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("这节课还未开放，购买课程后即可学习", shadowOf(prompt).getMessage().toString());
        assertEquals(null, shadowOf(table).getNextStartedActivity());
    }

    @Test
    public void aLongPressOffersToDeleteTheLessonOfItsRowAlone() throws Exception {
        // 样式与目录 moves to the second chapter, after Word 综合操作题; it and Word 基础排版 are downloaded
        JSONArray chapters = server.data().getJSONArray("courses").getJSONObject(0)
                .getJSONArray("subject").getJSONObject(0).getJSONArray("chapter");
        chapters.getJSONObject(1).getJSONArray("lesson").put(chapters.getJSONObject(0).getJSONArray("lesson").remove(1));
        AtyCourseTable table = open(0);
        Lesson basics = table.adapter.getChild(1, 0), styles = table.adapter.getChild(2, 1);
        VideoDownloadUtil.updateLessonStatus(table.getCourse(), basics, Lesson.FINISH);
        VideoDownloadUtil.updateLessonStatus(table.getCourse(), styles, Lesson.FINISH);

        // rows: the subject, the open first chapter and its lesson, the closed second chapter
        table.mExList.expandGroup(1);
        StandIn.waitFor(() -> table.mExList.getChildCount() >= 4);
        table.mExList.getOnItemLongClickListener().onItemLongClick(table.mExList, table.mExList.getChildAt(3), 3, 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // with the subject row tapped (it opens on nothing) the lesson's row still offers it
        table.mExList.performItemClick(table.mExList.getChildAt(0), 0, 0);
        table.mExList.getOnItemLongClickListener().onItemLongClick(table.mExList, table.mExList.getChildAt(2), 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> true);
        assertEquals(Lesson.COMMON, VideoDownloadUtil.getLessonStatus(table.getCourse(), basics, Lesson.COMMON));
        assertEquals(Lesson.FINISH, VideoDownloadUtil.getLessonStatus(table.getCourse(), styles, Lesson.COMMON));
    }
}
