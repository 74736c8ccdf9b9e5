package com.melsatec.online.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.course.AtyCourseTable;
import com.melsatec.online.ui.course.AtyWeekPlanOrTrial;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.PicassoUtil;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyCourseTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
    }

    /** signs in and opens the course at position of the main list, as a user taps it; its overview */
    public static AtyCourse openCourse(String account, String password, int position) {
        AtyMain main = Robolectric.buildActivity(AtyMain.class, StandIn.signIn(account, password)).setup().get();
        FrameLayout fl = (FrameLayout) main.findViewById(R.id.main_course_framelayout);
        StandIn.waitFor(() -> fl.getChildAt(0) instanceof ListView && ((ListView) fl.getChildAt(0)).getChildCount() > position);
        ListView list = (ListView) fl.getChildAt(0);
        // the user taps once the cover is shown (the list keeps it in a file), however long it takes:
        // a collection meanwhile must not lose it
        String cover = Config.getPicName(((com.melsatec.online.model.Course) list.getItemAtPosition(position)).getID());
        System.gc();
        StandIn.waitFor(() -> PicassoUtil.loadBitmapFromFile(cover.replace('/', '_')) != null);
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent course = shadowOf(main).getNextStartedActivity();
        assertEquals(AtyCourse.class.getName(), course.getComponent().getClassName());
        return Robolectric.buildActivity(AtyCourse.class, course).setup().get();
    }

    /** the screen an entry of the overview opens */
    public static Intent tap(AtyCourse course, int id) {
        course.findViewById(id).performClick();
        return shadowOf(course).getNextStartedActivity();
    }

    /** a field a view draws from and shows no other way (the progress on a circle or button) */
    public static Object field(Object view, String name) {
        try {
            java.lang.reflect.Field f = view.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String text(AtyCourse aty, int id) {
        return ((TextView) aty.findViewById(id)).getText().toString();
    }

    @Test
    public void overviewShowsTheCoursesProgressScoreRankAndBlurredCover() {
        AtyCourse on = openCourse("13812345678", "123456", 0);
        StandIn.waitForRequest("/class/getInfo");
        assertEquals("计算机二级 MS Office", text(on, R.id.course_course_name));
        assertEquals("周计划", text(on, R.id.course_textview_first));
        // one lesson of five learned, score 2; lisi has 5 in this course
        assertEquals(20.0f, (float) field(on.findViewById(R.id.course_textview_progress), "progress"), 0.01);
        assertEquals("2", text(on, R.id.course_textview_score_xueba));
        assertEquals("2", text(on, R.id.current_action_xueba_rank));
        // the list keeps the cover in the files folder
        Bitmap cover = BitmapFactory.decodeFile(new File(on.getFilesDir(), Config.getPicName("ncre_24_2016").replace('/', '_')).getPath());
        assertNotNull(cover);
        Bitmap behind = ((BitmapDrawable) on.findViewById(R.id.course_linearLayout_cover).getBackground()).getBitmap();
        assertEquals(cover.getWidth(), behind.getWidth());
        assertEquals(AtyWeekPlanOrTrial.class.getName(), tap(on, R.id.course_textview_first).getComponent().getClassName());
        assertEquals(AtyCourseTable.class.getName(), tap(on, R.id.course_textview_course_table).getComponent().getClassName());

        AtyCourse trial = openCourse("13812345678", "123456", 1);
        StandIn.waitFor(() -> !"-".equals(text(trial, R.id.current_action_xueba_rank)));
        assertEquals("(试听)考研数学基础", text(trial, R.id.course_course_name));
        assertEquals("试听内容", text(trial, R.id.course_textview_first));
        assertEquals("0", text(trial, R.id.course_textview_score_xueba));
        assertEquals("1", text(trial, R.id.current_action_xueba_rank));
    }
}
