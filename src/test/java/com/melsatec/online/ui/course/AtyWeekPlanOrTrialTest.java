package com.melsatec.online.ui.course;

import android.widget.FrameLayout;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyCourse;
import com.melsatec.online.ui.main.AtyCourseTest;
import com.melsatec.online.util.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AtyWeekPlanOrTrialTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    @After
    public void tearDown() {
        standInUp(server);
    }

    /** the week plan or trial list of the course's overview, as its first entry opens it */
    static AtyWeekPlanOrTrial open(AtyCourse course) {
        return Robolectric.buildActivity(AtyWeekPlanOrTrial.class,
                AtyCourseTest.tap(course, R.id.course_textview_first)).setup().get();
    }

    /** the list's rows as shown (AtyCourseTableTest.row), once it is there */
    static List<String> shown(AtyWeekPlanOrTrial list) {
        StandIn.waitFor(() -> list.listView.getAdapter() != null);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            shown.add(AtyCourseTableTest.row(list.adapter.getView(i, null, list.listView)));
        }
        return shown;
    }

    /** the stand-in goes away: the app's requests find nobody at its address */
    static void standInDown() throws IOException {
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(free.getLocalPort()));
        }
        // connections to the stand-in kept open for reuse go with it
        try {
            java.lang.reflect.Field client = OkHttpUtils.class.getDeclaredField("client");
            client.setAccessible(true);
            ((OkHttpClient) client.get(null)).connectionPool().evictAll();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void standInUp(StandInServer server) {
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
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
        standInDown();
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

        standInUp(server);
        planBox.findViewById(R.id.network_refresh).performClick();
        table.mCourseTable.findViewById(R.id.network_refresh).performClick();
        assertEquals(3, shown(plan).size());
        StandIn.waitFor(() -> table.mExList.getParent() != null);
        assertEquals(null, planBox.findViewById(R.id.network_prompt));
        assertEquals(null, table.mCourseTable.findViewById(R.id.network_prompt));
    }
}
