/*
 * Robolectric tests of the course question screens. They cover listing in four tabs with paging
 * and pull to refresh, asking with text and a picture, and pictures from a gallery, a document
 * provider and the camera, with the editor recreated while the camera is in front. They also cover
 * answering, replying and adopting a best answer, answering from the full editor, deleting a
 * question, and a question asked from an exercise. The StandIn server is started before each test,
 * and server.requests gives how many calls a path has had, which the tests compare against exact
 * counts. Helpers open screens the way the app does: next builds whichever activity was started
 * last, tab taps a pager tab, refresh fires the swipe listener, and type and picture reach into
 * the rich editor's item column. The account last signed in through StandIn.signIn decides what
 * the activities built after it show, so the answer test signs in again before opening each
 * detail.
 */
package com.melsatec.online.ui.question;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.AtyShowImage;
import com.melsatec.online.ui.main.AtyCourse;
import com.melsatec.online.ui.main.AtyCourseTest;
import com.melsatec.online.widget.DataImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionsTest {
    /**
     * Course id used both in request paths such as "/question/ncre_24_2016" and as the id of the
     * Course put into intents.
     */
    static final String NCRE = "ncre_24_2016";
    /**
     * Read by the camera and document-provider test; the asserted sizes show this picture decodes
     * to 120x60.
     */
    private static final File VIEWS = new File("stubs/server/files/img/exercise/views.png");
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
    }

    /** zhangsan's questions of the computer course, opened from its overview */
    private static AtyQuestions questions() {
        // Opens the first course (index 0) of the first account's list through AtyCourseTest.
        AtyCourse course = AtyCourseTest.openCourse("13812345678", "123456", 0);
        course.findViewById(R.id.course_textview_questions).performClick();
        return next(course, AtyQuestions.class);
    }

    /** starts the activity the given one started last */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // built only once this way.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // The activity is built from the very intent the app started it with, so its extras are
        // the app's own.
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** the question titles a list shows */
    static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        // Counts only the rows laid out at the moment, not every item in the adapter.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.question_title);
            // A child without a title view adds null, so each index in the result still matches a
            // child's index.
            titles.add(title == null ? null : title.getText().toString());
        }
        return titles;
    }

    /** taps a tab (of four) and returns its list, once it has loaded */
    static RecyclerView tab(AtyQuestions questions, int position) {
        // The tab strip is the first child of the tabs view, and it must hold exactly four tabs.
        ViewGroup strip = (ViewGroup) ((ViewGroup) questions.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(4, strip.getChildCount());
        TextView tab = (TextView) strip.getChildAt(position);
        assertEquals(questions.getResources().getStringArray(R.array.string_array_question_tabs)[position], tab.getText().toString());
        tab.performClick();
        // The page fragment is found by a tag made from the pager id and the position, e.g.
        // position 2 gives "pager:" + R.id.pager + ":2".
        String tag = "pager:" + R.id.pager + ":" + position;
        StandIn.waitFor(() -> questions.getFragmentManager().findFragmentByTag(tag) != null);
        View page = questions.getFragmentManager().findFragmentByTag(tag).getView();
        RecyclerView rv = page.findViewById(R.id.recycler_view);
        // Ends when the list is visible with rows or when the empty view shows, so a tab with no
        // questions returns a list with no children.
        StandIn.waitFor(() -> rv.getVisibility() == View.VISIBLE && rv.getChildCount() > 0
                || page.findViewById(R.id.question_list_empty).getVisibility() == View.VISIBLE);
        return rv;
    }

    /** pulls a list to refresh */
    static void refresh(RecyclerView list) throws Exception {
        // The listener is read from SwipeRefreshLayout's private field by reflection; this works
        // only while the list's direct parent is the SwipeRefreshLayout and the field keeps that
        // name.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(list.getParent())).onRefresh();
    }

    @Test
    public void listsTheQuestionsInFourTabsPagedAndRefreshed() throws Exception {
        AtyQuestions questions = questions();

        RecyclerView all = tab(questions, 0);
        // The first page holds ten questions.
        assertEquals(10, all.getAdapter().getItemCount());
        assertEquals("这道视图题为什么不选 C？", titles(all).get(0));
        // scrolling to the end loads page 2
        all.scrollBy(0, 10000);
        StandIn.waitFor(() -> all.getAdapter().getItemCount() == 12);
        // Two requests to the course's question path mean that page 1 and page 2 were each fetched
        // once.
        assertEquals(2, server.requests("/question/" + NCRE));

        // someone asks meanwhile; pulling to refresh shows page 1 again, with it on top
        server.data().getJSONArray("questions").put(new JSONObject("{_id:'5b6000000000000000000f99',"
                + "idCourse:'" + NCRE + "',idUser:'5a1000000000000000000002',title:'新问题',askedAt:'2016-03-05T08:00:00.000Z',"
                + "answerBest:'',answer:[]}"));
        // A refresh must load page 1 again: a third request, with the count back to ten instead of
        // growing to thirteen.
        refresh(all);
        StandIn.waitFor(() -> server.requests("/question/" + NCRE) == 3 && all.getAdapter().getItemCount() == 10);
        all.scrollToPosition(0);
        // An always-true condition, so the scroll gets one pass through waitFor before the titles
        // are read.
        StandIn.waitFor(() -> true);
        assertEquals("新问题", titles(all).get(0));

        // mine, my answers, my best answers
        assertEquals(Arrays.asList("这道视图题为什么不选 C？", "考试时可以用快捷键吗？"), titles(tab(questions, 1)));
        assertEquals(Arrays.asList("怎样给页码设置起始值？", "SUMIF 的条件怎么写？"), titles(tab(questions, 2)));
        assertEquals(Arrays.asList("怎样给页码设置起始值？"), titles(tab(questions, 3)));
    }

    /** picks a picture from the gallery through the editor's picture dialog */
    public static void pickPicture(AtyRichEditor editor) throws Exception {
        // In the picture dialog, position 1 is the gallery entry (it starts ACTION_PICK); position
        // 0 starts the camera, as the camera test shows.
        editor.findViewById(R.id.add_image).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // a fresh device: the photo folder doesn't exist yet, the picture lies elsewhere
        File[] saved = AtyRichEditor.PHOTO_DIR.listFiles();
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
        AtyRichEditor.PHOTO_DIR.delete();
        // The picked file is a copy in the cache folder, so the editor has to read it from outside
        // its own photo folder.
        File picture = new File(editor.getCacheDir(), "gallery.png");
        Files.copy(new File("stubs/server/files/img/exercise/views.png").toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Delivers the gallery result to the editor's onActivityResult as the answer to the pick
        // intent.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** types into the editor's last text field */
    public static void type(AtyRichEditor editor, String text) {
        // The editor's rows lie in the first child of the editor view; the last row has to be an
        // EditText, or the cast fails.
        ViewGroup items = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.editor)).getChildAt(0);
        EditText et = (EditText) items.getChildAt(items.getChildCount() - 1);
        et.setText(text);
        // Puts the cursor after the typed text.
        et.setSelection(text.length());
    }

    @Test
    public void asksWithTextAndAPictureAndOpensItsDetail() throws Exception {
        AtyQuestions questions = questions();
        // The ask form is built from the intent AtyQuestions started, so it gets that screen's
        // course.
        questions.findViewById(R.id.add_question).performClick();
        AtyQuestionAsk ask = next(questions, AtyQuestionAsk.class);

        // no title: refused
        ask.findViewById(R.id.question_ask_question).performClick();
        // The refusal shows as a toast, and no screen is started.
        assertEquals(ask.getString(R.string.title_cannot_be_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) ask.findViewById(R.id.question_ask_title)).setText("图里的按钮叫什么？");
        // The body is typed into the editor's last text row before the picture is added below it.
        type(ask, "见下图");
        pickPicture(ask);
        ask.findViewById(R.id.question_ask_question).performClick();
        // Submitting works in the background; the detail screen starts only after the upload and
        // the question are saved.
        StandIn.waitFor(() -> shadowOf(ask).peekNextStartedActivity() != null);
        // Exactly one upload request, for the single picture.
        assertEquals(1, server.requests("/ueditor/ue"));
        AtyQuestionDetail detail = next(ask, AtyQuestionDetail.class);
        // The detail loads its question by the id the ask form passed in the "questionID" extra.
        StandIn.waitForRequest("/question/" + NCRE + "/" + detail.getIntent().getStringExtra("questionID"));

        RecyclerView rv = detail.findViewById(R.id.question_detail_recycler_view);
        View top = rv.getChildAt(0);
        assertEquals("图里的按钮叫什么？", ((TextView) top.findViewById(R.id.question_title)).getText().toString());
        ViewGroup content = top.findViewById(R.id.question_content);
        assertEquals("见下图", ((TextView) content.getChildAt(0)).getText().toString());
        DataImageView picture = (DataImageView) content.getChildAt(1);
        String path = picture.getUrl().substring("http://www.exam-online.example".length());
        assertTrue(path.startsWith("/images/ueditor/"));
        // the uploaded picture has the picked picture's size
        Bitmap uploaded = BitmapFactory.decodeStream(new URL("http://127.0.0.1:" + server.port() + path).openStream());
        assertEquals("120x60", uploaded.getWidth() + "x" + uploaded.getHeight());
        // The picture view takes the picture's width, 120, only after its request has been served.
        StandIn.waitFor(() -> server.requests(path) > 0 && picture.getLayoutParams().width == 120);

        // tapping the picture shows it full screen
        picture.performClick();
        AtyShowImage show = next(detail, AtyShowImage.class);
        // The full-screen screen gets the same URL through its "url" extra.
        assertEquals(picture.getUrl(), show.getIntent().getStringExtra("url"));
        ImageView full = show.findViewById(R.id.show_image);
        StandIn.waitFor(() -> full.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 120);
    }

    /** the size of the picture put in the editor (its second row) */
    static String picture(AtyRichEditor editor) {
        // Row 0 is the text field and row 1 the picture, which has to be an ImageView holding a
        // BitmapDrawable; the result reads like "120x60".
        ViewGroup items = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.editor)).getChildAt(0);
        Bitmap b = ((BitmapDrawable) ((ImageView) items.getChildAt(1)).getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void picturesComeFromADocumentProviderAndFromACameraTheEditorWasClosedFor() throws Exception {
        // Only a course is passed; building the Course from just an id and title is enough for the
        // ask form.
        Intent i = new Intent().putExtra("course", Course.fromJSON(new JSONObject().put("id", NCRE).put("title", NCRE), true));
        // The controller is kept so the activity can be saved, destroyed and rebuilt later in the
        // test.
        ActivityController<AtyQuestionAsk> c = Robolectric.buildActivity(AtyQuestionAsk.class, i).setup();
        // a document provider's picture has no file, only its bytes
        Uri doc = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The content resolver now serves the PNG's bytes for that content URI, and no file stands
        // behind it.
        shadowOf(c.get().getContentResolver()).registerInputStream(doc, new FileInputStream(VIEWS));
        c.get().findViewById(R.id.add_image).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Hands the content URI back as the gallery result; the editor must decode it from the
        // stream.
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals("120x60", picture(c.get()));

        // the camera writes its photo where the editor asks; the system closes the editor while
        // the camera, then the crop app, is in front
        c.get().findViewById(R.id.add_image).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The editor names the photo's location in EXTRA_OUTPUT; only its last path segment is
        // used to place the file in PHOTO_DIR.
        Uri photo = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the picture where the camera would have put the photo.
        Files.copy(VIEWS.toPath(), new File(AtyRichEditor.PHOTO_DIR, photo.getLastPathSegment()).toPath());
        // Saving the state, destroying the activity and building a new one from that Bundle is
        // what a system kill while the camera is in front looks like.
        Bundle saved = new Bundle();
        c.saveInstanceState(saved).pause().stop().destroy();
        c = Robolectric.buildActivity(AtyQuestionAsk.class, i).setup(saved);
        // The camera returns no data when EXTRA_OUTPUT is set, so the rebuilt editor must find the
        // photo location in its restored state.
        c.get().onActivityResult(AtyRichEditor.REQUEST_CODE_CAPTURE_CAMERA, Activity.RESULT_OK, null);
        Intent crop = shadowOf(c.get()).getNextStartedActivity();
        // The crop request has to point at the same photo URI the camera was given before the
        // restart.
        assertEquals(photo, crop.getData());
        // A second restart, this time while the crop app is in front, uses a fresh Bundle.
        c.saveInstanceState(saved = new Bundle()).pause().stop().destroy();
        c = Robolectric.buildActivity(AtyQuestionAsk.class, i).setup(saved);
        // The cropped picture is written under the last segment of the crop intent's "output" URI.
        Files.copy(VIEWS.toPath(), new File(AtyRichEditor.PHOTO_DIR, ((Uri) crop.getParcelableExtra("output")).getLastPathSegment()).toPath());
        // An empty result intent, so the editor must take the cropped file from the output it
        // asked for.
        c.get().onActivityResult(AtyRichEditor.REQUEST_CODE_PIC_CROP, Activity.RESULT_OK, new Intent());
        assertEquals("120x60", picture(c.get()));
    }

    /** the detail of a question, opened as a list row opens it, once loaded */
    static AtyQuestionDetail detail(String id) throws Exception {
        // Builds the same extras a list row passes: the course and the question id.
        Course course = Course.fromJSON(new JSONObject().put("id", NCRE).put("title", NCRE), true);
        Intent i = new Intent().putExtra("course", course).putExtra("questionID", id);
        AtyQuestionDetail detail = Robolectric.buildActivity(AtyQuestionDetail.class, i).setup().get();
        // The first row is the question itself, so any child means the detail has loaded.
        StandIn.waitFor(() -> rows(detail).getChildCount() > 0);
        return detail;
    }

    static RecyclerView rows(AtyQuestionDetail detail) {
        return detail.findViewById(R.id.question_detail_recycler_view);
    }

    /** the row at that position, scrolled to */
    static View row(AtyQuestionDetail detail, int position) {
        // findViewHolderForAdapterPosition gives null for rows not laid out, so the row is
        // scrolled to and waited for first.
        rows(detail).scrollToPosition(position);
        StandIn.waitFor(() -> rows(detail).findViewHolderForAdapterPosition(position) != null);
        return rows(detail).findViewHolderForAdapterPosition(position).itemView;
    }

    /** the text of an answer row */
    static String answerText(View row) {
        // Reads the first child of the answer content, trimmed of surrounding whitespace.
        return ((TextView) ((ViewGroup) row.findViewById(R.id.answer_content)).getChildAt(0)).getText().toString().trim();
    }

    /** sends text from the chat bar and waits for the detail to reload with one more row */
    static void send(AtyQuestionDetail detail, String text) {
        // Counts the items before sending; the wait ends only at exactly one more, so a send that
        // adds nothing keeps it waiting.
        int rows = rows(detail).getAdapter().getItemCount();
        ((EditText) detail.findViewById(R.id.chat_view_content)).setText(text);
        detail.findViewById(R.id.chat_view_commit).performClick();
        StandIn.waitFor(() -> rows(detail).getAdapter().getItemCount() == rows + 1);
    }

    /** taps an answer row and returns the menu it opens */
    static AlertDialog menu(AtyQuestionDetail detail, int position) {
        row(detail, position).performClick();
        // This row menu is a framework AlertDialog, unlike the support dialogs used elsewhere,
        // hence ShadowAlertDialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void anotherUserAnswersAndRepliesAndTheAskerPicksTheBest() throws Exception {
        String f02 = "5b6000000000000000000f02";
        // This account is not the asker, so the detail hides the delete button.
        StandIn.signIn("13912345678", "abc123");
        AtyQuestionDetail lisi = detail(f02);
        assertEquals(View.GONE, lisi.findViewById(R.id.question_detail_delete).getVisibility());
        // blank text is not sent
        ((EditText) lisi.findViewById(R.id.chat_view_content)).setText("  ");
        lisi.findViewById(R.id.chat_view_commit).performClick();
        // An always-true condition, so the click's work gets a turn before the request count is
        // checked.
        StandIn.waitFor(() -> true);
        assertEquals(0, server.requests("/question/answer"));
        // The answer becomes row 1, after the question row.
        send(lisi, "幻灯片视图属于 PowerPoint");

        StandIn.signIn("18612345678", "teach2016");
        AtyQuestionDetail zhao = detail(f02);
        // Opens the menu of the answer at row 1.
        AlertDialog menu = menu(zhao, 1);
        // not the asker: no adopting
        assertEquals(View.GONE, menu.findViewById(R.id.adopt).getVisibility());
        menu.findViewById(R.id.reply).performClick();
        // Choosing reply names the answer's author in the chat bar's hint.
        assertEquals("回复 李四：", ((EditText) zhao.findViewById(R.id.chat_view_content)).getHint().toString());
        // The reply becomes row 2.
        send(zhao, "对，选 ABD");

        // Signs in as the asker, who may delete and adopt.
        StandIn.signIn("13812345678", "123456");
        AtyQuestionDetail zhangsan = detail(f02);
        assertEquals(View.VISIBLE, zhangsan.findViewById(R.id.question_detail_delete).getVisibility());
        assertEquals("幻灯片视图属于 PowerPoint", answerText(row(zhangsan, 1)));
        View reply = row(zhangsan, 2);
        assertEquals("对，选 ABD", answerText(reply));
        // Exactly one reply request, made by the earlier send.
        assertEquals(1, server.requests("/question/reply"));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.answer_dayi).getVisibility());
        // Adopting reloads the detail with a new adapter, so the wait ends when the adapter object
        // changes.
        RecyclerView.Adapter<?> before = rows(zhangsan).getAdapter();
        menu(zhangsan, 1).findViewById(R.id.adopt).performClick();
        StandIn.waitFor(() -> rows(zhangsan).getAdapter() != before);
        assertEquals(View.VISIBLE, row(zhangsan, 1).findViewById(R.id.answer_best_answer).getVisibility());
        // Only the adopted answer is marked as best; the reply below it is not.
        assertEquals(View.GONE, row(zhangsan, 2).findViewById(R.id.answer_best_answer).getVisibility());
        // one best answer only
        assertEquals(View.GONE, menu(zhangsan, 2).findViewById(R.id.adopt).getVisibility());
    }

    @Test
    public void anAnswerWrittenInTheFullEditorShowsWhenItReturns() throws Exception {
        StandIn.signIn("13912345678", "abc123");
        AtyQuestionDetail detail = detail("5b6000000000000000000f02");
        // the text typed in the chat bar goes on in the editor
        ((EditText) detail.findViewById(R.id.chat_view_content)).setText("在编辑器里写的回答");
        // This button opens the full editor; the intent it starts is kept so the result can be
        // sent back to it.
        detail.findViewById(R.id.chat_view_add_image).performClick();
        Intent open = shadowOf(detail).getNextStartedActivity();
        // The editor is built from the detail's own intent, so the text from the chat bar comes
        // with it.
        AtyQuestionDetailEditor editor = Robolectric.buildActivity(AtyQuestionDetailEditor.class, open).setup().get();
        editor.findViewById(R.id.question_commit).performClick();
        // The editor finishes once its answer is saved.
        StandIn.waitFor(editor::isFinishing);
        // Delivers the editor's result code to the detail with no data, as the system would when
        // the editor closes.
        shadowOf(detail).receiveResult(open, shadowOf(editor).getResultCode(), null);
        // Two items: the question and the new answer.
        StandIn.waitFor(() -> rows(detail).getAdapter().getItemCount() == 2);
        assertEquals("在编辑器里写的回答", answerText(row(detail, 1)));
    }

    @Test
    public void theAskerDeletesAQuestionAndItLeavesTheLists() throws Exception {
        AtyQuestions questions = questions();
        // The "mine" tab, which holds two questions before the delete.
        RecyclerView mine = tab(questions, 1);
        assertEquals(2, mine.getAdapter().getItemCount());
        // Opens the second question of the list.
        mine.getChildAt(1).performClick();
        AtyQuestionDetail detail = next(questions, AtyQuestionDetail.class);
        StandIn.waitFor(() -> rows(detail).getChildCount() > 0);
        detail.findViewById(R.id.question_detail_delete).performClick();
        // Confirms the delete in the framework AlertDialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(detail::isFinishing);
        // The list the test already holds is refreshed, and the deleted question must drop out of
        // it.
        refresh(mine);
        StandIn.waitFor(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("这道视图题为什么不选 C？"), titles(mine));
    }

    @Test
    public void aQuestionAskedFromAnExerciseShowsIt() throws Exception {
        StandIn.signIn("13812345678", "123456");
        // what the exercise screen hands over
        Intent i = new Intent()
                .putExtra("course", Course.fromJSON(new JSONObject().put("id", NCRE).put("title", NCRE), true))
                .putExtra("lesson", new Lesson("Word 基础排版", "5b3000000000000000000a01", "5b2000000000000000000001", true, "kjv"))
                .putExtra("exerciseId", "5b4000000000000000000e11");
        // Built from the extras the exercise screen hands over, so the question records its
        // course, lesson and exercise.
        AtyQuestionAsk ask = Robolectric.buildActivity(AtyQuestionAsk.class, i).setup().get();
        ((EditText) ask.findViewById(R.id.question_ask_title)).setText("为什么选段落？");
        // Only a title is given, which is enough to submit.
        ask.findViewById(R.id.question_ask_question).performClick();
        StandIn.waitFor(() -> shadowOf(ask).peekNextStartedActivity() != null);
        AtyQuestionDetail detail = next(ask, AtyQuestionDetail.class);
        StandIn.waitFor(() -> rows(detail).getChildCount() > 0);
        // The question row names the lesson the question came from.
        TextView from = rows(detail).getChildAt(0).findViewById(R.id.question_come_from_lesson);
        assertEquals("Word 基础排版", from.getText().toString());
        ((View) from.getParent()).performClick();
        // Tapping the row holding the lesson name opens AtyQuestionComeFrom, which shows the
        // exercise's question text.
        AtyQuestionComeFrom comeFrom = next(detail, AtyQuestionComeFrom.class);
        ViewGroup exercise = comeFrom.findViewById(R.id.exercise_textview_question);
        assertEquals("在 Word 中，设置段落首行缩进应使用哪个对话框？", ((TextView) exercise.getChildAt(0)).getText().toString());
    }
}
