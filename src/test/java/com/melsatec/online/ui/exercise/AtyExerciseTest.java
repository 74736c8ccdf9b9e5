/*
 * Walks lesson exercises end to end. Each test opens a lesson from the week plan or the course
 * table, plays its video to the end through AtyCustomVideoTest, and starts the AtyExercise screen
 * that the finished video asks for. Helpers read the current pager page, choose options by letter,
 * submit, move on, and inspect the answer page, the right/wrong overlay and the last media
 * player's sound. Tests then check the records and statistics the server keeps in its data, found
 * with record and exercise.
 */
package com.melsatec.online.ui.exercise;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.StandIn;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.ui.course.AtyCourseTable;
import com.melsatec.online.ui.course.AtyOperationLessonTest;
import com.melsatec.online.ui.question.AtyQuestionAsk;
import com.melsatec.online.ui.video.AtyCustomVideo;
import com.melsatec.online.ui.video.AtyCustomVideoTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AtyExerciseTest {
    /**
     * The course id that the ask-a-question screen must receive with its intent.
     */
    private static final String COURSE = "ncre_24_2016";
    /**
     * Id of the lesson that owns the exercises edited and checked by several tests below.
     */
    private static final String A01 = "5b3000000000000000000a01";
    private StandInServer server;
    /** the media players made: the video's, then the answers' sounds */
    private List<ShadowMediaPlayer> players;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        players = AtyCustomVideoTest.devicePlays();
        AtyCustomVideoTest.onWifi();
    }

    /** watches the video the intent starts to its end; the exercises it opens then */
    private static Intent watch(Intent video) {
        // play starts the video screen from the intent and end runs it to completion. The Intent
        // returned is the exercise screen the video starts next.
        return AtyCustomVideoTest.end(AtyCustomVideoTest.play(video));
    }

    /** the exercises of the lesson whose video the intent starts, once loaded */
    private static AtyExercise open(Intent video) {
        AtyExercise aty = start(watch(video));
        // The view pager exists only after the exercise set has loaded. A failed load shows an
        // error view instead, and the pager is absent until a refresh succeeds.
        StandIn.waitFor(() -> aty.getViewPager() != null);
        return aty;
    }

    private static AtyExercise start(Intent exercises) {
        return Robolectric.buildActivity(AtyExercise.class, exercises).setup().get();
    }

    private static View page(AtyExercise aty) {
        StandIn.waitFor(() -> true);
        // Pending work runs first, so the page returned is the fragment at the pager's current
        // item.
        return aty.getAdapter().getFragments().get(aty.getViewPager().getCurrentItem()).getView();
    }

    private static String title(AtyExercise aty) {
        return ((TextView) aty.findViewById(R.id.exercise_name)).getText().toString();
    }

    /** chooses the options of the exercise on the page, by letter */
    private static void choose(AtyExercise aty, String letters) {
        ViewGroup options = page(aty).findViewById(R.id.exercise_options);
        for (char c : letters.toCharArray()) {
            // Letters map to option indexes, A to 0 and B to 1. Clicking a letter that is already
            // chosen removes it again, which the multiple-choice test relies on.
            options.getChildAt(c - 'A').performClick();
        }
    }

    private static void submit(AtyExercise aty) {
        page(aty).findViewById(R.id.exercise_button_submit).performClick();
    }

    /**
     * goes on to the next page and waits until the pager settles there (the title follows);
     * Robolectric draws no frames, so the test scrolls the pager as each frame would
     */
    private static void next(AtyExercise aty) {
        // Waiting on the title, for example from "单选题 1/3" to "多选题 2/3", assumes consecutive pages
        // never share a title. After the last exercise the new title is the finish string.
        String before = title(aty);
        page(aty).findViewById(R.id.exercise_button_next_question).performClick();
        StandIn.waitFor(() -> {
            aty.getViewPager().computeScroll();
            return !title(aty).equals(before);
        });
    }

    /** the resource of the right/wrong picture laid over the screen last */
    private static int mark(AtyExercise aty) {
        ViewGroup root = aty.findViewById(R.id.exer_root_view);
        // Walks the root's children from the last, so the overlay added most recently is found
        // first. It returns 0 when no ImageView child is present.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof ImageView) {
                // The resource id that the background was created from tells which picture it is;
                // tests compare it with R.mipmap.pic_wrong and R.mipmap.pic_correct.
                return shadowOf(root.getChildAt(i).getBackground()).getCreatedFromResId();
            }
        }
        return 0;
    }

    /** the sound playing last */
    private int sound() {
        ShadowMediaPlayer last = players.get(players.size() - 1);
        // Asserting STARTED makes the helper fail if the last player has already finished or was
        // never started, so it must be called before the completion listener runs.
        assertEquals(ShadowMediaPlayer.State.STARTED, last.getState());
        return last.getSourceResId();
    }

    /** the letters of the options marked as the user's choice on an answer page */
    private static String marked(View page) {
        ViewGroup options = page.findViewById(R.id.exercise_answer_options);
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            // An option counts as chosen when its prompt child is visible. Letters follow option
            // order, so visible prompts at indexes 0 and 1 give "AB".
            if (options.getChildAt(i).findViewById(R.id.exer_option_prompt).getVisibility() == View.VISIBLE) {
                letters.append((char) ('A' + i));
            }
        }
        return letters.toString();
    }

    /** the letters of the options shown as right on an answer page */
    private static String right(View page) {
        ViewGroup options = page.findViewById(R.id.exercise_answer_options);
        StringBuilder letters = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            Drawable background = options.getChildAt(i).getBackground();
            // Only a ColorDrawable with exactly this color counts as right. Any other background,
            // including a drawable of another type, does not.
            if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == 0xffdff0d8) {
                letters.append((char) ('A' + i));
            }
        }
        return letters.toString();
    }

    private static int submitVisibility(AtyExercise aty) {
        return page(aty).findViewById(R.id.exercise_button_submit).getVisibility();
    }

    private JSONObject exercise(String idLesson, int i) throws Exception {
        JSONArray lessons = server.data().getJSONArray("lessons");
        // The loop has no upper bound on k: an id missing from lessons ends with the JSONException
        // that getJSONObject throws past the array's end.
        for (int k = 0; ; k++) {
            if (lessons.getJSONObject(k).getString("_id").equals(idLesson)) {
                // Returns the i-th entry inside the lesson's exercise object. This is the same
                // JSON the server answers from, so edits made before open change what the screen
                // loads.
                return lessons.getJSONObject(k).getJSONObject("exercise").getJSONArray("exercise").getJSONObject(i);
            }
        }
    }

    /** the first downloaded picture shown under view (not the placeholder), or null */
    public static Bitmap picture(View view) {
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            // Drawables created from R.mipmap.cover are the placeholder and are skipped, so a
            // non-null result means a downloaded bitmap has arrived. The depth-first walk returns
            // the first one it finds.
            if (d instanceof BitmapDrawable && shadowOf(d).getCreatedFromResId() != R.mipmap.cover) {
                return ((BitmapDrawable) d).getBitmap();
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Bitmap b = picture(((ViewGroup) view).getChildAt(i));
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /** the texts shown under view */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Unlike the texts helper in AtyOperationLessonTest, hidden TextViews are included.
        // Subclasses such as Button are read as text rather than searched as groups.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private JSONObject record(String idUser, String idData) throws Exception {
        JSONArray records = server.data().getJSONArray("exerciseRecords");
        // Linear search for the first record that matches both the user id and the exercise id. It
        // returns null when the server holds none, so callers that call methods on the result then
        // fail with a NullPointerException.
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            if (r.getString("idUser").equals(idUser) && r.getString("idData").equals(idData)) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void answersALessonsExercisesToItsResult() throws Exception {
        // lisi opens the course's course table, its first lesson, and watches the video to its end
        AtyExercise aty = open(AtyOperationLessonTest.tap(AtyOperationLessonTest.courseTable("13912345678", "abc123"), 2));
        assertEquals("单选题 1/3", title(aty));
        assertTrue(texts(page(aty)).contains("在 Word 中，设置段落首行缩进应使用哪个对话框？"));
        assertTrue(texts(page(aty)).contains("段落"));

        // B and A are right, while AB misses D, which the second question needs. That gives the +2
        // checked on the finish page and makes AB the collected answer.
        choose(aty, "B");
        submit(aty);
        assertTrue(texts(page(aty)).contains("首行缩进在“段落”对话框的“缩进和间距”选项卡中设置。"));
        next(aty);
        assertEquals("多选题 2/3", title(aty));
        StandIn.waitFor(() -> picture(page(aty).findViewById(R.id.exercise_textview_question)) != null);
        choose(aty, "AB");
        submit(aty);
        next(aty);
        assertEquals("判断题 3/3", title(aty));
        choose(aty, "A");
        submit(aty);
        next(aty);

        // the result: 2 right; lisi's course score, 2 here + 2 in another lesson, beats both
        // classmates (2 and 0); every answer is kept, the wrong one collected
        assertEquals(aty.getString(R.string.exercise_finish), title(aty));
        // The finish page is read only after both the lesson result and the collected update have
        // reached the server.
        StandIn.waitForRequest("/lesson/new");
        StandIn.waitForRequest("/data/updateCollected");
        View finish = page(aty);
        assertEquals("+2", ((TextView) finish.findViewById(R.id.finish_score_xueba)).getText().toString());
        assertEquals("4", ((TextView) finish.findViewById(R.id.current_score_Xueba)).getText().toString());
        assertEquals("1", ((TextView) finish.findViewById(R.id.current_rank)).getText().toString());
        assertEquals("100%", ((TextView) finish.findViewById(R.id.finish_defeat_people_number)).getText().toString());
        String lisi = "5a1000000000000000000002";
        // Answers are stored per user and exercise id. The wrong multiple choice keeps the letters
        // chosen and is flagged collected, and the right single choice is not.
        assertEquals("AB", record(lisi, "5b4000000000000000000e12").getString("myAnswer"));
        assertTrue(record(lisi, "5b4000000000000000000e12").getBoolean("collected"));
        assertEquals(false, record(lisi, "5b4000000000000000000e11").getBoolean("collected"));
        assertEquals("A", record(lisi, "5b4000000000000000000e13").getString("myAnswer"));

        // the next lesson of the course table is a video
        Button nextLesson = finish.findViewById(R.id.goto_next_lesson);
        assertEquals(aty.getString(R.string.next_lesson), nextLesson.getText().toString());
        nextLesson.performClick();
        // The intent is read from the exercise activity, because it starts the next lesson itself
        // and then finishes.
        Intent video = shadowOf(aty).getNextStartedActivity();
        assertEquals(AtyCustomVideo.class.getName(), video.getComponent().getClassName());
        // A next lesson exists only because the exercises were opened from the course table.
        // Opened from the week plan, the finish page offers a return button instead, as a later
        // test shows.
        assertEquals("5b3000000000000000000a02", ((Lesson) video.getParcelableExtra("lesson")).getId());
        assertTrue(aty.isFinishing());
    }

    @Test
    public void aRightAndAWrongAnswerAreMarkedWithTheirSound() throws Exception {
        AtyExercise aty = open(AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 2));
        // The signed-in user's id in the server data, used to find that user's records.
        String zhangsan = "5a1000000000000000000001";

        // wrong: A for B
        choose(aty, "A");
        submit(aty);
        assertEquals(R.mipmap.pic_wrong, mark(aty));
        assertEquals(R.raw.wrong, sound());
        // played out, the sound lets its player go
        players.get(players.size() - 1).invokeCompletionListener();
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
        assertEquals("A", marked(page(aty)));
        assertEquals("B", right(page(aty)));
        assertTrue(texts(page(aty)).contains("AVERAGE 返回参数的算术平均值。"));
        StandIn.waitForRequest("/data/new");
        assertEquals("A", record(zhangsan, "5b4000000000000000000e41").getString("myAnswer"));
        assertEquals(false, record(zhangsan, "5b4000000000000000000e41").getBoolean("isCorrect"));
        // The server updates the exercise's stat array on each answer. After this save, its entry
        // at index 0 must read "3".
        assertEquals("3", exercise("5b3000000000000000000a04", 0).getJSONArray("stat").getString(0));

        // right: true (A) for a yes/no question
        next(aty);
        assertEquals("判断题 2/2", title(aty));
        // A yes/no question shows two options, each as a letter and then its text, so texts yields
        // four strings in that order.
        assertEquals(Arrays.asList("A", "正确", "B", "错误"), texts(page(aty).findViewById(R.id.exercise_options)));
        choose(aty, "A");
        submit(aty);
        assertEquals(R.mipmap.pic_correct, mark(aty));
        assertEquals(R.raw.correct, sound());
        assertEquals("A", marked(page(aty)));
        // Both answers are saved through /data/new. Waiting for the count to reach 2 makes sure
        // the second save was sent before its record is checked.
        StandIn.waitFor(() -> server.requests("/data/new") == 2);
        StandIn.waitForRequest("/data/new");
        assertEquals(true, record(zhangsan, "5b4000000000000000000e42").getBoolean("isCorrect"));
    }

    @Test
    public void aMultipleChoiceTakesTwoOrMoreAndIsRightOnlyWhole() throws Exception {
        // its question shows two pictures with a text between them
        String views = "#imgsrc=\"http://stat.lessonsite.example/img/exercise/views.png\"#";
        // The question is edited in the server data before the screen opens, with a picture marker
        // after the text and after the word, so the screen must split it into text and picture
        // parts.
        exercise(A01, 1).put("content", "下列哪些是 Word 的视图方式？" + views + "比较" + views);
        AtyExercise aty = open(AtyOperationLessonTest.fromWeekPlan("13912345678", "abc123", 0));
        // The first question is answered and left, so the multiple choice is the page on screen.
        choose(aty, "B");
        submit(aty);
        next(aty);
        // Only the two text parts remain as TextViews; the markers become pictures, and none of
        // their text is shown.
        assertEquals(Arrays.asList("下列哪些是 Word 的视图方式？", "比较"), texts(page(aty).findViewById(R.id.exercise_textview_question)));

        choose(aty, "A");
        // Submit stays invisible while fewer than two options are chosen: A alone hides it, A and
        // B show it, and removing B hides it again.
        assertEquals(View.INVISIBLE, submitVisibility(aty));
        choose(aty, "B");
        assertEquals(View.VISIBLE, submitVisibility(aty));
        choose(aty, "B");
        assertEquals(View.INVISIBLE, submitVisibility(aty));
        // Adding B and D gives ABD, the full right set, and only that whole set is marked correct.
        choose(aty, "BD");
        submit(aty);
        assertEquals(R.mipmap.pic_correct, mark(aty));
        assertEquals("ABD", marked(page(aty)));
        assertEquals("ABD", right(page(aty)));
        StandIn.waitFor(() -> server.requests("/data/new") == 2);
        StandIn.waitForRequest("/data/new");
        JSONObject record = record("5a1000000000000000000002", "5b4000000000000000000e12");
        assertEquals("ABD", record.getString("myAnswer"));
        assertEquals(true, record.getBoolean("isCorrect"));
        // The whole stat array is compared as JSON text, so both the values and their string form
        // must match.
        assertEquals("[\"11\",\"10\",\"2\",\"9\"]", exercise(A01, 1).getJSONArray("stat").toString());
    }

    @Test
    public void aLessonAnsweredBeforeShowsItsAnswersAndCanBeAskedAbout() throws Exception {
        // This user already answered the lesson, so the first page opens as an answer page. It
        // shows the earlier choice B and a visible ask button.
        AtyExercise aty = open(AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 0));
        assertEquals("单选题 1/3", title(aty));
        assertEquals("B", marked(page(aty)));
        View ask = aty.findViewById(R.id.exercise_ask_question);
        assertEquals(View.VISIBLE, ask.getVisibility());
        ask.performClick();
        Intent question = shadowOf(aty).getNextStartedActivity();
        assertEquals(AtyQuestionAsk.class.getName(), question.getComponent().getClassName());
        // The ask screen receives the exercise, lesson and course it is about through intent
        // extras.
        assertEquals("5b4000000000000000000e11", question.getStringExtra("exerciseId"));
        assertEquals(A01, ((Lesson) question.getParcelableExtra("lesson")).getId());
        assertEquals(COURSE, ((Course) question.getParcelableExtra("course")).getID());

        next(aty);
        assertEquals("AB", marked(page(aty)));
        assertEquals("ABD", right(page(aty)));
        // Two more next steps pass the third question and reach the finish page.
        next(aty);
        next(aty);
        // the course table wasn't seen: no next lesson, back to it
        StandIn.waitForRequest("/lesson/new");
        Button back = page(aty).findViewById(R.id.goto_next_lesson);
        assertEquals(aty.getString(R.string.return_to_course_table), back.getText().toString());
        back.performClick();
        assertTrue(aty.isFinishing());
        assertNull(shadowOf(aty).getNextStartedActivity());
    }

    @Test
    public void theResultCanBeLeftWhenItCannotBeSaved() throws Exception {
        // the server goes down before the result page: its button still leads back
        AtyExercise aty = open(AtyOperationLessonTest.fromWeekPlan("13812345678", "123456", 0));
        // The server stops after the exercises have loaded, so only saving the result fails. The
        // three next steps pass the already answered pages without submitting.
        StandIn.stop();
        next(aty);
        next(aty);
        next(aty);
        Button back = page(aty).findViewById(R.id.goto_next_lesson);
        // Waiting until the button is enabled shows that a failed save still releases it.
        StandIn.waitFor(back::isEnabled);
        back.performClick();
        assertTrue(aty.isFinishing());
    }

    @Test
    public void loadFailuresShowAndCanBeRetried() throws Exception {
        // a lesson without exercises (the course table's second) says so and closes
        AtyCourseTable table = AtyOperationLessonTest.courseTable("13812345678", "123456");
        // Row 3 is the opened chapter's second lesson. Its video is still watched to the end
        // before the exercise screen starts, and that screen then reports that there are no
        // exercises.
        AtyExercise none = start(watch(AtyOperationLessonTest.tap(table, 3)));
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(none.getString(R.string.no_such_exercise), shadowOf(dialog).getMessage().toString());
        // The dialog's positive button closes the exercise screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(none::isFinishing);

        // a set it can't read (an exercise without its explanation): the same error view
        exercise(A01, 0).remove("tip");
        AtyExercise unread = start(watch(AtyOperationLessonTest.tap(table, 2)));
        StandIn.waitFor(() -> unread.findViewById(R.id.network_refresh) != null);

        // the stand-in down: the network-error view, whose refresh loads once it is back
        Intent exercises = watch(AtyOperationLessonTest.tap(table, 2));
        StandIn.stop();
        AtyExercise aty = start(exercises);
        StandIn.waitFor(() -> aty.findViewById(R.id.network_refresh) != null);
        StandIn.start();
        // A refresh after the restart loads the set, the pager appears, and the first question is
        // shown as on a first visit.
        aty.findViewById(R.id.network_refresh).performClick();
        StandIn.waitFor(() -> aty.getViewPager() != null);
        assertEquals("单选题 1/3", title(aty));
    }
}
