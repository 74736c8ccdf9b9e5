/*
 * Robolectric tests of the forum screen AtyBBS. Each test starts the StandIn server, signs in and
 * opens a course's forum from its overview, then waits until the page's progress bar reaches 100.
 * LoadingWebView, installed through @Config, fetches each URL for real over HTTP and keeps the
 * page text and title. The tests check the loaded URL and title, the progress bar, links staying
 * in the view and closing. They also check the share popup's dimming and the messages that the
 * WeChat and QQ share targets log or toast.
 */
package com.melsatec.online.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.ui.main.AtyCourse;
import com.melsatec.online.ui.main.AtyCourseTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melsatec.online.ui.question.QuestionsTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AtyBBSTest.LoadingWebView.class)
public class AtyBBSTest {

    /**
     * Robolectric's WebView loads nothing: this one fetches the page (through the proxy, so from
     * the stand-in), takes its title, and reports the load to the page's clients.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        String title, page;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The page's clients hear of the load before the page is fetched; a failed fetch ends
            // the test with an AssertionError.
            performSuccessfulPageLoadClientCallbacks();
            // URL.openStream follows the http.proxyHost and http.proxyPort properties that
            // StandIn.start sets, so the page comes from the StandIn server.
            try (InputStream in = new URL(url).openStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // The reluctant group stops at the first closing tag. A page without a title fails the
            // test through find's assertion.
            title = find("<title>(.*?)</title>");
            // The parent shadow records the URL, which is what WebView.getUrl returns in the
            // tests.
            super.loadUrl(url);
        }

        @Implementation
        @Override
        protected String getTitle() {
            return title;
        }

        /**
         * Only the first match in the last fetched page counts, and its first group is returned.
         */
        String find(String regex) {
            Matcher m = Pattern.compile(regex).matcher(page);
            assertTrue(m.find());
            return m.group(1);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Started before every test; a server already running only has its data reset.
        StandIn.start();
    }

    /** the forum of zhangsan's course at that place of the main list, opened from its overview and loaded */
    private static AtyBBS forum(int position) {
        AtyCourse overview = AtyCourseTest.openCourse("13812345678", "123456", position);
        overview.findViewById(R.id.course_textview_community).performClick();
        AtyBBS bbs = next(overview, AtyBBS.class);
        // Runs the main looper for up to 10 s until the bar shows 100.
        StandIn.waitFor(() -> ((ProgressBar) bbs.findViewById(R.id.myProgressBar)).getProgress() == 100);
        return bbs;
    }

    private static LoadingWebView web(AtyBBS bbs) {
        return Shadow.extract(bbs.findViewById(R.id.bbs_web_view));
    }

    @Test
    public void opensTheCoursesForumFollowsLinksAndCloses() throws Exception {
        // The course at position 1 opens its own forum URL, unlike position 0 below.
        AtyBBS other = forum(1);
        assertEquals("http://bbs.example/kjcy", ((WebView) other.findViewById(R.id.bbs_web_view)).getUrl());

        AtyBBS bbs = forum(0);
        WebView wv = bbs.findViewById(R.id.bbs_web_view);
        assertEquals("http://bbs.example/ncre", wv.getUrl());
        assertEquals("计算机等级考试论坛", wv.getTitle());
        ProgressBar bar = bbs.findViewById(R.id.myProgressBar);
        assertEquals(View.GONE, bar.getVisibility());
        // the bar shows while a page loads
        web(bbs).getWebChromeClient().onProgressChanged(wv, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());

        // a link opens inside the view
        String link = web(bbs).find("href=\"(.*?)\"");
        // A true result means the screen handles the link itself and loads it in the same view, so
        // the URL and title change to the linked page.
        assertTrue(web(bbs).getWebViewClient().shouldOverrideUrlLoading(wv, link));
        assertEquals(link, wv.getUrl());
        assertEquals("课程创业论坛", wv.getTitle());

        bbs.findViewById(R.id.bbs_close).performClick();
        assertTrue(bbs.isFinishing());
    }

    /** opens the share popup (the screen dims), taps a target, and dismisses it (it brightens) */
    private static void share(AtyBBS bbs, int target) {
        bbs.findViewById(R.id.bbs_share).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(0.5f, bbs.getWindow().getAttributes().alpha, 0f);
        popup.getContentView().findViewById(target).performClick();
        popup.dismiss();
        assertEquals(1f, bbs.getWindow().getAttributes().alpha, 0f);
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the newest message for the tag; with none logged, get(-1) throws.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void sharesThePageToAWeChatChatAndTheFriendsCircle() throws Exception {
        AtyBBS bbs = forum(0);
        share(bbs, R.id.wx);
        assertEquals("send to session: 计算机等级考试论坛 http://bbs.example/ncre", lastLog("WXAPI(stand-in)"));
        share(bbs, R.id.pyq);
        assertEquals("send to timeline: 计算机等级考试论坛 http://bbs.example/ncre", lastLog("WXAPI(stand-in)"));
    }

    @Test
    public void sharesThePageToQQAndQzoneAndShowsTheResult() throws Exception {
        AtyBBS bbs = forum(0);
        share(bbs, R.id.qq);
        assertEquals("share to QQ: 计算机等级考试论坛 http://bbs.example/ncre", lastLog("Tencent(stand-in)"));
        StandIn.waitFor(() -> "onComplete".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so that the next wait needs a new toast from the Qzone share, not the QQ one.
        ShadowToast.reset();
        share(bbs, R.id.qzone);
        assertEquals("share to Qzone: 计算机等级考试论坛 http://bbs.example/ncre", lastLog("Tencent(stand-in)"));
        StandIn.waitFor(() -> "onComplete".equals(ShadowToast.getTextOfLatestToast()));
    }
}
