package com.melsatec.online.ui.course;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.exercise.AtyExerciseTest;
import com.melsatec.online.ui.main.AtyCourseTest;
import com.melsatec.online.widget.InterceptViewPager;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONObject;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyOperationLessonTest {
    private static final String A03 = "5b3000000000000000000a03";
    private StandInServer server;
    private AtyWeekPlanOrTrial plan;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        // the week plan: Word 基础排版 (kjv), Word 综合操作题 (kjUpload: this operation lesson), 常用函数
        plan = weekPlan("13812345678", "123456");
    }

    /** signs in and opens the first course of the main list and its week plan, its rows shown */
    public static AtyWeekPlanOrTrial weekPlan(String account, String password) {
        AtyWeekPlanOrTrial plan = AtyWeekPlanOrTrialTest.open(AtyCourseTest.openCourse(account, password, 0));
        AtyWeekPlanOrTrialTest.shown(plan);
        return plan;
    }

    /** signs in and taps the lesson at row of the first course's week plan; the screen it starts */
    public static Intent fromWeekPlan(String account, String password, int row) {
        return tap(weekPlan(account, password), row);
    }

    /**
     * signs in and opens the first course of the main list and its course table, its first chapter
     * opened: its lessons are rows 2 and 3 (row 0 is the subject, 1 the chapter)
     */
    public static AtyCourseTable courseTable(String account, String password) {
        AtyCourseTable table = Robolectric.buildActivity(AtyCourseTable.class, AtyCourseTest.tap(
                AtyCourseTest.openCourse(account, password, 0), R.id.course_textview_course_table)).setup().get();
        StandIn.waitFor(() -> table.mExList.getParent() != null);
        table.mExList.expandGroup(1);
        return table;
    }

    /** taps the lesson at row of a lesson list, as the user would; the screen it starts */
    public static Intent tap(AtyLessonList list, int row) {
        AdapterView<?> rows = list instanceof AtyCourseTable ? ((AtyCourseTable) list).mExList : ((AtyWeekPlanOrTrial) list).listView;
        StandIn.waitFor(() -> rows.getChildCount() > row);
        rows.performItemClick(rows.getChildAt(row), row, 0);
        return shadowOf(list).getNextStartedActivity();
    }

    private AtyOperationLesson open() {
        AtyOperationLesson aty = Robolectric.buildActivity(AtyOperationLesson.class, tap(plan, 1)).setup().get();
        TabLayout tabs = aty.findViewById(R.id.tab_layout);
        StandIn.waitFor(() -> tabs.getTabCount() == 3);
        StandIn.waitForRequest("/data/isAnswerWatched");
        return aty;
    }

    private static void clickTab(AtyOperationLesson aty, int position) {
        TabLayout tabs = aty.findViewById(R.id.tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        StandIn.waitFor(() -> true);
    }

    private static InterceptViewPager pager(AtyOperationLesson aty) {
        return aty.findViewById(R.id.view_pager);
    }

    /** the texts shown under view */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void showsTheTaskAndTheRichTipsAndRecordsTheAnswerWatched() throws Exception {
        AtyOperationLesson aty = open();
        assertEquals("Word 综合操作题", ((TextView) aty.findViewById(R.id.toolbar)).getText().toString());
        TabLayout tabs = aty.findViewById(R.id.tab_layout);
        assertEquals("题目", tabs.getTabAt(0).getText().toString());
        assertEquals("第2问", tabs.getTabAt(2).getText().toString());
        assertTrue(texts(pager(aty)).contains("打开考生文件夹下的“Word.docx”，按下列要求完成操作：\n1. 将标题设置为“标题 1”样式；\n2. 为正文添加页码。"));

        // the answers are locked until the user agrees to watch them
        assertFalse(pager(aty).canScroll());
        clickTab(aty, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitForRequest("/data/watchAnswer");
        assertEquals(1, pager(aty).getCurrentItem());
        JSONArray watched = server.data().getJSONArray("watchedAnswers");
        assertEquals(1, watched.length());
        assertEquals(A03, watched.getJSONObject(0).getString("idData"));

        // the first answer: a numbered text and a picture
        StandIn.waitFor(() -> texts(pager(aty)).contains("选中标题文字，在“开始”选项卡的样式库中单击“标题 1”。"));
        assertTrue(texts(pager(aty)).contains("1"));
        StandIn.waitFor(() -> AtyExerciseTest.picture(pager(aty)) != null);
        // the second: a text and an animation (which GifView fetches; Robolectric draws no GIF)
        clickTab(aty, 2);
        assertEquals(2, pager(aty).getCurrentItem());
        assertTrue(texts(pager(aty)).contains("在“插入”选项卡中单击“页码”，选择“页面底端”。"));
        StandIn.waitFor(() -> server.requests("/1/richtip/0a03/2.gif") > 0);

        // opened again, the answers are open
        ShadowAlertDialog.reset();
        AtyOperationLesson again = open();
        assertTrue(pager(again).canScroll());
        clickTab(again, 2);
        assertEquals(2, pager(again).getCurrentItem());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void declinedTheAnswersStayLocked() throws Exception {
        AtyOperationLesson aty = open();
        clickTab(aty, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandIn.waitFor(() -> true);
        assertFalse(pager(aty).canScroll());
        assertEquals(0, pager(aty).getCurrentItem());
        assertEquals(0, server.requests("/data/watchAnswer"));
        assertEquals(0, server.data().getJSONArray("watchedAnswers").length());
    }

    @Test
    public void aPictureRowBoundAgainAndAnAnswerWithNoStepsShowWhatTheyHold() throws Exception {
        // the first answer gets a picture the stand-in lacks, the second no steps
        JSONArray tips = server.data().getJSONArray("lessons").getJSONObject(2).getJSONArray("richTip");
        tips.getJSONObject(0).getJSONArray("step").put(new JSONObject("{type: 'png', content: '9'}"));
        tips.put(1, new JSONObject());
        AtyOperationLesson aty = open();
        clickTab(aty, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitForRequest("/data/watchAnswer");

        // a picture row bound to the missing picture before its first one came keeps the cover
        RecyclerView steps = ((FgtOperationLesson) aty.getFragmentManager().findFragmentByTag("pager:" + R.id.view_pager + ":1")).recyclerView;
        RecyclerView.ViewHolder row = steps.getAdapter().createViewHolder(steps, steps.getAdapter().getItemViewType(1));
        Picasso.with(aty).invalidate("http://video.lessons.example/1/richtip/0a03/1.png");
        steps.getAdapter().bindViewHolder(row, 1);
        Object first = row.itemView.getTag(); // held, so that it is not collected before its picture comes
        steps.getAdapter().bindViewHolder(row, 2);
        long end = System.currentTimeMillis() + 1500;
        StandIn.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(AtyExerciseTest.picture(row.itemView));

        // the answer with no steps is an empty page
        clickTab(aty, 2);
        assertEquals(2, pager(aty).getCurrentItem());
        assertEquals(0, ((FgtOperationLesson) aty.getFragmentManager().findFragmentByTag("pager:" + R.id.view_pager + ":2")).recyclerView.getAdapter().getItemCount());
    }
}
