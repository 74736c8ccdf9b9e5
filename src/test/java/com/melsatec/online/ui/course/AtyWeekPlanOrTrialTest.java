/*
 * Tests the list screen that a course overview opens from its first entry. An on course shows its
 * week plan and a trial course shows its trial lessons. While the server is down, both this list
 * and the course table show a network-error view. open and shown are static helpers that other
 * tests reuse to reach a loaded list. setUp starts the server before each test, and the network
 * test stops and restarts it itself.
 */
package com.melsatec.online.ui.course;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyCourse;
import com.melsatec.online.ui.main.AtyCourseTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;


import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AtyWeekPlanOrTrialTest {
    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /** the week plan or trial list of the course's overview, as its first entry opens it */
    static AtyWeekPlanOrTrial open(AtyCourse course) {
        // The Intent comes from tapping the overview's first entry, so the list opens with
        // whatever extras the course screen put there. setup() then drives the activity through to
        // resumed.
        return Robolectric.buildActivity(AtyWeekPlanOrTrial.class,
                AtyCourseTest.tap(course, R.id.course_textview_first)).setup().get();
    }

    /** the list's rows as shown (AtyCourseTableTest.row), once it is there */
    static List<String> shown(AtyWeekPlanOrTrial list) {
        // The adapter is set only once the list has loaded, so rows are read only after it exists.
        // getView gets a null convertView, so each row is built fresh instead of being taken from
        // what the ListView happens to hold on screen.
        StandIn.waitFor(() -> list.listView.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            // Each row is reduced to one string by AtyCourseTableTest.row, so the expected lists
            // in the test below follow that format.
            shown.add(AtyCourseTableTest.row(list.adapter.getView(i, null, list.listView)));
        }
        return shown;
    }

    private static String subtitle(AtyWeekPlanOrTrial list) {
        return ((TextView) list.findViewById(R.id.plan_textview_left)).getText().toString();
    }

    @Test
    public void listsTheWeekPlanOfAnOnCourseAndTheTrialLessonsOfATrialCourse() {
        AtyWeekPlanOrTrial plan = open(AtyCourseTest.openCourse("13812345678", "123456", 0));
        assertEquals("周计划", subtitle(plan));
        assertEquals(List.of("Word 基础排版 + v", "Word 综合操作题 -", "常用函数 - v"), shown(plan));

        AtyWeekPlanOrTrial trial = open(AtyCourseTest.openCourse("13812345678", "123456", 1));
        assertEquals("试听内容", subtitle(trial));
        assertEquals(List.of("函数与极限 - v"), shown(trial));
    }

    @Test
    public void withTheStandInDownTheListsShowTheNetworkErrorViewAndRefreshOnceItIsBack() throws IOException {
        AtyCourse course = AtyCourseTest.openCourse("13812345678", "123456", 0);
        // Stopping the server before the course screen is rebuilt makes that screen's load fail
        // with a toast. The list and the table opened next from the same course then fail as well.
        StandIn.stop();
        Robolectric.buildActivity(AtyCourse.class, course.getIntent()).setup();
        StandIn.waitFor(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));

        AtyWeekPlanOrTrial plan = open(course);
        AtyCourseTable table = Robolectric.buildActivity(AtyCourseTable.class,
                AtyCourseTest.tap(course, R.id.course_textview_course_table)).setup().get();
        FrameLayout planBox = (FrameLayout) plan.findViewById(R.id.plan_week_container);
        StandIn.waitFor(() -> planBox.findViewById(R.id.network_prompt) != null
                && table.mCourseTable.findViewById(R.id.network_prompt) != null);
        assertEquals("网络连接失败", ((TextView) planBox.findViewById(R.id.network_prompt)).getText().toString());
        assertEquals("网络连接失败", ((TextView) table.mCourseTable.findViewById(R.id.network_prompt)).getText().toString());

        // Refresh is clicked only after the server is back, so each screen's reload can succeed.
        // shown waits for the adapter, so the size check sees the week plan's three rows.
        StandIn.start();
        planBox.findViewById(R.id.network_refresh).performClick();
        table.mCourseTable.findViewById(R.id.network_refresh).performClick();
        assertEquals(3, shown(plan).size());
        StandIn.waitFor(() -> table.mExList.getParent() != null);
        // findViewById also finds hidden views, so a null here shows that the error view was
        // removed from both containers after the reload.
        assertEquals(null, planBox.findViewById(R.id.network_prompt));
        assertEquals(null, table.mCourseTable.findViewById(R.id.network_prompt));
    }
}
