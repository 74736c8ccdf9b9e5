/*
 * Robolectric tests of AtyMain, the screen a signed-in user lands on: the course list with its
 * covers, the drawer's user details with its about and classroom pages, sign-out, recovery once
 * the server comes back up, and the view for a user with no course. Each test signs in through
 * StandIn to get the launch intent and builds the activity through its whole lifecycle. Because
 * loading happens in the background, the tests poll with StandIn.waitFor before they assert. The
 * courseList helper waits for exactly two rows, so it fits only accounts that have two courses.
 */
package com.melsatec.online.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.intro.AtyLogin;
import com.melsatec.online.ui.intro.AtyWelcome;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyMainTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with the server up; the server-down test
        // stops it and starts it again itself.
        server = StandIn.start();
    }

    /**
     * StandIn.signIn returns the intent that launches AtyMain for that account; setup() drives
     * create, start and resume, so the views exist when this returns.
     */
    private AtyMain signInAndOpen(String account, String password) {
        Intent main = StandIn.signIn(account, password);
        return Robolectric.buildActivity(AtyMain.class, main).setup().get();
    }

    /**
     * Returns null while the layout holds no view with that id, which is why courseList checks for
     * null first.
     */
    private FrameLayout courseFrame(AtyMain main) {
        return (FrameLayout) main.findViewById(R.id.main_course_framelayout);
    }

    /**
     * The wait ends only when the frame's first child is a ListView showing exactly two rows; a
     * list with one or three courses never meets it.
     */
    private ListView courseList(AtyMain main) {
        StandIn.waitFor(() -> courseFrame(main) != null && courseFrame(main).getChildAt(0) instanceof ListView
                && ((ListView) courseFrame(main).getChildAt(0)).getChildCount() == 2);
        return (ListView) courseFrame(main).getChildAt(0);
    }

    /**
     * Casts whatever view has the id to TextView; a missing id makes findViewById return null and
     * the call fails with a NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheUsersCoursesWithCovers() {
        // This account shows a course it is enrolled in first and a trial course second; only the
        // first row carries an end date.
        AtyMain main = signInAndOpen("13812345678", "123456");
        ListView list = courseList(main);
        View on = list.getChildAt(0), trial = list.getChildAt(1);
        assertEquals("计算机二级 MS Office", text(on, R.id.course_adapter_name));
        assertEquals("有效期至：2027-06-30", text(on, R.id.course_adapter_end_date));
        assertEquals("(试听)考研数学基础", text(trial, R.id.course_adapter_name));
        // the stand-in's cover (160 px wide) replaces the placeholder
        ImageView cover = (ImageView) on.findViewById(R.id.course_adapter_picture);
        // The loaded cover is 160 pixels wide, so the wait ends only once the real cover has taken
        // the placeholder's place.
        StandIn.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 160);

        // a course opens its overview
        list.performItemClick(on, 0, 0);
        // getNextStartedActivity takes the intent off the shadow's queue, and the click must have
        // queued one for AtyCourse.
        Intent course = shadowOf(main).getNextStartedActivity();
        assertEquals(AtyCourse.class.getName(), course.getComponent().getClassName());
    }

    @Test
    public void aRowBoundAgainKeepsItsCourseCoverWhenAnEarlierCoverComesLate() {
        AtyMain main = signInAndOpen("13812345678", "123456");
        ListView list = courseList(main);
        // both covers came and were kept; the trial course's is to be fetched again
        String url = "http://stat.lessonsite.example/img/course/kaoyan_math_2016/cover.jpg";
        File kept = new File(main.getFilesDir(), url.replace('/', '_'));
        // Replacing "kaoyan_math" with "ncre_24" in the trial URL gives the enrolled course's
        // cover URL, whose file name is built the same way.
        File on = new File(main.getFilesDir(), url.replace("kaoyan_math", "ncre_24").replace('/', '_'));
        StandIn.waitFor(() -> kept.exists() && on.exists());
        // Deleting the trial cover's file and invalidating Picasso's memory entry makes the next
        // bind fetch it again, so it arrives after the row has been bound a second time.
        kept.delete();
        Picasso.with(main).invalidate(url);

        // the first row bound to the trial course and at once again to the on course, as a recycled row is
        View row = list.getChildAt(0);
        ImageView cover = (ImageView) row.findViewById(R.id.course_adapter_picture);
        // Binding position 1 into the row starts the slow trial-cover fetch for that ImageView.
        list.getAdapter().getView(1, row, list);
        Object first = cover.getTag(); // held, so that it is not collected before its cover comes
        list.getAdapter().getView(0, row, list);
        Bitmap own = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // The trial cover's file reappearing shows that its late load has finished.
        StandIn.waitFor(kept::exists);
        // The row is now bound to the enrolled course, so the late trial cover must leave its
        // bitmap untouched.
        assertSame(own, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void drawerShowsTheUserAboutAndClassroom() {
        AtyMain main = signInAndOpen("13812345678", "123456");
        assertEquals("张三", text(main.getWindow().getDecorView(), R.id.user_name));
        assertEquals("学校：北京大学", text(main.getWindow().getDecorView(), R.id.come_from));
        ImageView avatar = (ImageView) main.findViewById(R.id.avatar);
        // The avatar only counts as loaded once its drawable is a BitmapDrawable; the loaded
        // avatar is 64 pixels wide.
        StandIn.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());

        main.findViewById(R.id.main_menu_about).performClick();
        // The version view exists only after the about page has replaced the drawer's content.
        StandIn.waitFor(() -> main.findViewById(R.id.keju_version) != null);
        assertEquals("1.1.0", text(main.getWindow().getDecorView(), R.id.keju_version));

        main.findViewById(R.id.main_menu_classroom).performClick();
        // Going back to the classroom must bring back the two-row course list; courseList itself
        // does the asserting by waiting.
        courseList(main);
    }

    @Test
    public void signOutAsksThenReturnsToSignIn() {
        AtyMain main = signInAndOpen("13812345678", "123456");
        main.findViewById(R.id.main_menu_logout).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the sign-out; the sign-in screen then starts in the
        // background, so the next line waits for it.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(AtyLogin.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        // A fresh AtyWelcome also goes straight to AtyLogin, so the sign-out holds beyond the
        // closed AtyMain.
        AtyWelcome welcome = Robolectric.buildActivity(AtyWelcome.class).setup().get();
        assertEquals(AtyLogin.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withTheServerDownTheRefreshLoadsOnceItIsUp() throws Exception {
        Intent intent = StandIn.signIn("13812345678", "123456");
        // Signing in happens while the server is up; stopping it afterwards makes only AtyMain's
        // own loads fail.
        StandIn.stop();
        AtyMain main = Robolectric.buildActivity(AtyMain.class, intent).setup().get();
        // The refresh button exists only in the network-error layout, so its appearance means the
        // course load has failed.
        StandIn.waitFor(() -> main.findViewById(R.id.network_refresh) != null);
        assertEquals(main.getString(R.string.network_error), text(main.getWindow().getDecorView(), R.id.network_prompt));

        StandIn.start();
        // With the server back, one tap on refresh has to load the full two-row list.
        main.findViewById(R.id.network_refresh).performClick();
        assertNotNull(courseList(main));
    }

    @Test
    public void aUserWithNoCourseSeesTheNoCourseView() {
        AtyMain main = signInAndOpen("15012345678", "wang2016");
        // This account has no course, so the frame holds two children and the second one is the
        // text showing none_course.
        StandIn.waitFor(() -> courseFrame(main).getChildCount() == 2);
        View none = ((ViewGroup) courseFrame(main)).getChildAt(1);
        assertEquals(main.getString(R.string.none_course), ((TextView) none).getText().toString());
    }
}
