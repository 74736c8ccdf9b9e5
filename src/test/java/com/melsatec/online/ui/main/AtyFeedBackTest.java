/*
 * Sends a feedback post from the About page of AtyMain and checks what StandInServer recorded: the
 * title, the feedback group, and HTML content holding the typed text followed by the picked
 * picture. A send with no title is refused by a toast first.
 */
package com.melsatec.online.ui.main;

import android.widget.EditText;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.melsatec.online.ui.question.QuestionsTest.next;
import static com.melsatec.online.ui.question.QuestionsTest.pickPicture;
import static com.melsatec.online.ui.question.QuestionsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AtyFeedBackTest {

    @Test
    public void sendsFeedbackWithAPictureFromAbout() throws Exception {
        StandInServer server = StandIn.start();
        AtyMain main = Robolectric.buildActivity(AtyMain.class, StandIn.signIn("13812345678", "123456")).setup().get();
        main.findViewById(R.id.main_menu_about).performClick();
        // The feedback entry exists only after the About content is shown, so the test waits for
        // the view before clicking it.
        StandIn.waitFor(() -> main.findViewById(R.id.feedback) != null);
        main.findViewById(R.id.feedback).performClick();
        AtyFeedBack feedback = next(main, AtyFeedBack.class);

        // no title: refused
        feedback.findViewById(R.id.send).performClick();
        assertEquals(feedback.getString(R.string.title_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) feedback.findViewById(R.id.feedback_ask_title)).setText("视频卡顿");
        type(feedback, "播放到一半就停了");
        pickPicture(feedback);
        feedback.findViewById(R.id.send).performClick();
        StandIn.waitFor(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.send_feedback_finish), ShadowToast.getTextOfLatestToast());

        JSONObject article = server.data().getJSONArray("articles").getJSONObject(0);
        assertEquals("视频卡顿", article.getString("title"));
        assertEquals("feedback", article.getString("idGroup"));
        String html = article.getString("contentHtml");
        // The body becomes a paragraph with a line break before the picture's img tag, which
        // points under the ueditor images path. The message argument prints the HTML if the check
        // fails.
        assertTrue(html, html.startsWith("<p>播放到一半就停了<br><img src=\"http://bbs.courses.example/images/ueditor/"));
        // The /ueditor/ue path was requested exactly once for the single picture.
        assertEquals(1, server.requests("/ueditor/ue"));
    }
}
