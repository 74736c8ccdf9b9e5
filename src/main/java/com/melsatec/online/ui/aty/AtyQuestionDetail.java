/*
 * Shows one question of a course with its answers, and lets the user delete the question, post an
 * answer, reply to one answer, or hand the draft to a rich editor. onCreate reads the course and
 * question ID from the intent, then reloadView starts a QuestionTask that fetches the question.
 * Its result fills the dayi/zhujiao arrays, the me flag and the question, and refreshView rebuilds
 * the list from them. answerReplyTo is the shared reply target: replyToAnswer sets it, the send
 * button uses it to choose between the answer and reply endpoints, and reloadView and the back key
 * clear it. A successful reply, an editor result of RESULT_OK or a finished AdoptTask each call
 * reloadView to show the new state.
 */
package com.melsatec.online.ui.aty;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.adapter.QuestionDetailAdapter;
import com.melsatec.online.model.Answer;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Question;
import com.melsatec.online.net.NetTask;

import java.lang.ref.WeakReference;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built on SwipeBackActivity, so a swipe from the left edge closes the screen like the back
 * button.
 */
public class AtyQuestionDetail extends SwipeBackActivity {
    /**
     * Request code for the rich editor; onActivityResult matches it to decide whether to reload.
     */
    private final static int REQUEST_REPLY = 0xff;
    private ProgressDialog mProgressDialog;
    private RecyclerView rvQuestionDetail;
    private Course course;
    private String questionID;
    private Question question;
    private TextView tvDelete;
    /**
     * Filled from the "dayi" array of the response's "course" object and handed to the adapter. It
     * is null until a response carries that array, and it keeps its old value when a later
     * response lacks it.
     */
    private String[] dayi;
    /**
     * Same handling as dayi, but from the "zhujiao" array.
     */
    private String[] zhujiao;
    /**
     * Taken from the response's "me" flag on each load. It shows or hides the delete button and is
     * passed to the adapter.
     */
    private boolean me = false;
    private TextView tvCommit;
    private EditText etReplyContent;
    /**
     * Answer the next reply is aimed at; null means a plain answer to the question itself.
     */
    private Answer answerReplyTo;
    private TextView tvTitle;
    /**
     * May be null, so every keyboard call checks it first.
     */
    InputMethodManager mgr;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_question_detail);

        SwipeBackLayout mSwipeBackLayout = getSwipeBackLayout();
        // Half the screen width counts as the swipe edge, e.g. 540 px on a 1080 px wide screen, so
        // a swipe starting anywhere in the left half closes the screen.
        mSwipeBackLayout.setEdgeSize(getResources().getDisplayMetrics().widthPixels / 2);
        mSwipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);

        tvTitle = (TextView) findViewById(R.id.question_detail_title);
        // Placeholder only; refreshView replaces it with the question's name once the question has
        // loaded.
        tvTitle.setText(R.string.sure_to_delete_video);
        tvDelete = (TextView) findViewById(R.id.question_detail_delete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation before anything is sent. The negative button does nothing,
                // so nothing is deleted.
                new AlertDialog.Builder(AtyQuestionDetail.this).setMessage(getString(R.string.sure_to_delete_question))
                        .setPositiveButton(R.string.about_us, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Request body is {"idQuestion": questionID}.
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("idQuestion", questionID);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                mProgressDialog.show();
                                new NetTask("/question/delete", json.toString()) {
                                    @Override
                                    protected void onPostExecute(String result) {
                                        mProgressDialog.dismiss();
                                        // The request may finish after the user has left, so
                                        // screen work is skipped when the activity is finishing.
                                        if (!isFinishing()) {
                                            // A null result or the literal "Network not connected"
                                            // counts as a network failure and shows a toast.
                                            if (result == null || result.equals("Network not connected")) {
                                                Toast.makeText(AtyQuestionDetail.this, R.string.exercies_finish, Toast.LENGTH_SHORT).show();
                                            } else {
                                                // Only an exact "ok" closes the screen; any other
                                                // reply leaves it open without a message.
                                                if (result.equals("ok")) {
                                                    // delete successfully
                                                    finish();
                                                }
                                            }
                                        }
                                    }
                                }.execute();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // DO nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        // Send button. The listener below enables it and ReplyTask sets it again after each send.
        tvCommit = (TextView) findViewById(R.id.course_adapter_end_date);
        tvCommit.setClickable(false);
        etReplyContent = (EditText) findViewById(R.id.course_adapter_name);
        ImageView ivAddImage = (ImageView) findViewById(R.id.course_adapter_picture);
        // One listener serves both the send button and the image button and tells them apart by
        // view ID.
        ChatViewClickListener listener = new ChatViewClickListener();
        tvCommit.setOnClickListener(listener);
        ivAddImage.setOnClickListener(listener);

        mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        rvQuestionDetail = (RecyclerView) findViewById(R.id.question_detail_recycler_view);

        // The course is required: reloadView builds its URL from course.getID() immediately.
        course = getIntent().getParcelableExtra("course");
        questionID = getIntent().getStringExtra("questionID");

        // The first load does not scroll; only loads after a new reply scroll to the bottom.
        reloadView(false);
        initProgressDialog();
    }

    /**
     * Starts the fetch and resets the input at once, without waiting for the result. For course ID
     * "c1" and question "q9" the URL is "/question/c1/q9". The keyboard is hidden and focus is
     * moved to the window so the input no longer holds it.
     */
    public void reloadView(boolean autoScroll) {
        String url = "/question/" + course.getID() + "/" + questionID;
        QuestionTask task = new QuestionTask(url, autoScroll);
        task.execute();
        // The reply target is cleared even if the fetch later fails, so the user must pick the
        // answer again.
        answerReplyTo = null;
        etReplyContent.setHint("");
        etReplyContent.setText("");
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(etReplyContent.getWindowToken(), 0);
        }
        getWindow().getDecorView().requestFocus();
    }

    /**
     * Rebuilds the layout manager and adapter from the current fields on each call instead of
     * updating the old adapter. When no question has loaded, only the options menu is refreshed.
     */
    private void refreshView(boolean autoScroll) {
        if (question != null) {
            String title = question.name + getResources().getString(R.string.register_phone_number);
            tvTitle.setText(title);

            LinearLayoutManager llm = new LinearLayoutManager(this);

            rvQuestionDetail.setLayoutManager(llm);
            rvQuestionDetail.setHasFixedSize(true);
            QuestionDetailAdapter adapter = new QuestionDetailAdapter(this, question, me, dayi, zhujiao);
            rvQuestionDetail.setAdapter(adapter);

            if (autoScroll) {
                // Jumps to the last row, e.g. position 4 when the adapter holds 5 items, so a
                // reply that was just posted is in view.
                rvQuestionDetail.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Aims the next send at the given answer. It focuses the input, shows a hint such as "<reply>
     * name：" and opens the keyboard. The target stays set until reloadView or the back key clears
     * it.
     */
    public void replyToAnswer(Answer answer) {
        answerReplyTo = answer;
        etReplyContent.requestFocus();
        etReplyContent.setHint(getHint(answerReplyTo));
        if (mgr != null) {
            mgr.showSoftInput(etReplyContent, 0);
        }
    }

    /**
     * While a reply target is set and the input is empty, back cancels the target and clears the
     * hint instead of leaving. A second back then leaves. With text typed, back goes to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (answerReplyTo != null) {
            if (etReplyContent.getText().length() == 0) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    answerReplyTo = null;
                    etReplyContent.setHint("");
                    isHandled = true;
                }
            }
        }
        if (!isHandled) {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }

    /**
     * One spinner dialog is shared by delete and send. A touch outside it does not close it.
     */
    private void initProgressDialog() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.course_table));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
    }

    private String getHint(Answer answerReplyTo) {
        // Ends with a full-width colon after the answer's user name.
        return getString(R.string.reply) + " " + answerReplyTo.userName + "：";
    }

    /**
     * Wraps plain text as one HTML paragraph, e.g. "hi" becomes "<p>hi</p>", as the content field
     * of a post.
     */
    private String htmlPack(String input) {
        return "<p>" + input + "</p>";
    }

    /**
     * Posts the given params to "/question/best" and reloads the screen afterwards, whatever the
     * result. It holds the activity only through a WeakReference, so a request still running does
     * not keep a closed screen in memory.
     */
    public static class AdoptTask extends NetTask {
        int mPosition;
        WeakReference<AtyQuestionDetail> atyRef;

        public AdoptTask(String params, int position, AtyQuestionDetail aty) {
            super("/question/best", params);
            mPosition = position;
            atyRef = new WeakReference<AtyQuestionDetail>(aty);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Null when the activity has already been collected; then nothing is reloaded.
            AtyQuestionDetail aty = atyRef.get();
            if (aty != null) {
                aty.reloadView(false);
            }
        }
    }

    /**
     * Inner class, so the result is written straight into the activity's fields. mBottom is passed
     * on to refreshView.
     */
    class QuestionTask extends NetTask {
        boolean mBottom;

        public QuestionTask(String url, boolean scrollToBottom) {
            super(url, "");
            mBottom = scrollToBottom;
        }

        @Override
        protected void onPostExecute(String result) {
            if (!isFinishing()) {
                if (result == null || result.equals("Network not connected")) {
                    Toast.makeText(AtyQuestionDetail.this, R.string.play_video_when_under_no_wifi, Toast.LENGTH_SHORT).show();
                } else {
                    JSONObject json = null;
                    try {
                        // Text that is not valid JSON is logged and dropped, and the screen keeps
                        // what it showed before.
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    // The course object is optional. Each of its two arrays replaces the stored
                    // one only when present.
                    JSONObject courseJSON = json.optJSONObject("course");
                    if (courseJSON != null) {
                        JSONArray dayiArray = courseJSON.optJSONArray("dayi");
                        if (dayiArray != null) {
                            int size = dayiArray.length();
                            dayi = new String[size];
                            for (int i = 0; i < size; i++) {
                                // optString turns each element into text, so non-string entries
                                // are kept as their string form.
                                dayi[i] = dayiArray.optString(i);
                            }
                        }

                        JSONArray zhujiaoArray = courseJSON.optJSONArray("zhujiao");
                        if (zhujiaoArray != null) {
                            int size = zhujiaoArray.length();
                            zhujiao = new String[size];
                            for (int i = 0; i < size; i++) {
                                zhujiao[i] = zhujiaoArray.optString(i);
                            }
                        }
                    }

                    me = json.optBoolean("me", false);
                    // The delete button is shown only when the response marks the question as the
                    // user's own.
                    tvDelete.setVisibility(me ? View.VISIBLE : View.GONE);
                    boolean learning = json.optBoolean("learning", false);
                    LinearLayout llChatView = (LinearLayout) findViewById(R.id.chat_view);
                    // The reply bar is only ever hidden here. A later load with "learning" true
                    // does not show it again.
                    if (!learning) {
                        // can not reply if not learn
                        llChatView.setVisibility(View.GONE);
                    }

                    // Without a "question" object refreshView is skipped, so the title and list
                    // stay as before.
                    JSONObject questionObject = json.optJSONObject("question");
                    if (questionObject != null) {
                        question = Question.fromQuestionDetail(questionObject);
                        refreshView(mBottom);
                    }
                }
            }
        }
    }

    /**
     * Used for both plain answers and replies; the caller picks the endpoint.
     */
    class ReplyTask extends NetTask {
        public ReplyTask(String url, String param) {
            super(url, param);
        }

        @Override
        protected void onPostExecute(String result) {
            // The button is re-enabled in every case. On success the list reloads and scrolls to
            // the bottom; on failure the typed text and the reply target are kept for a retry.
            mProgressDialog.dismiss();
            tvCommit.setEnabled(true);
            if (result == null || result.equals("Network not connected")) {
                Toast.makeText(AtyQuestionDetail.this, R.string.reply_failed, Toast.LENGTH_SHORT).show();
            } else {
                reloadView(true);
            }
        }
    }

    class ChatViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            String content = etReplyContent.getText().toString();
            switch (view.getId()) {
                case R.id.course_adapter_end_date:
                    // Text that is empty or only blank is ignored. Otherwise the untrimmed text is
                    // sent, e.g. " hi " as "<p> hi </p>".
                    if (etReplyContent.getText().toString().trim().length() != 0) {
                        // Disabled until ReplyTask finishes, so a second tap cannot send the same
                        // text twice.
                        tvCommit.setEnabled(false);
                        mProgressDialog.show();
                        JSONObject json = new JSONObject();
                        try {
                            json.put("idQuestion", questionID);
                            json.put("idCourse", course.getID());
                            json.put("content", htmlPack(content));
                            // With a target, the author's user ID, name and the answer ID are
                            // added and the post goes to "/question/reply"; without one it goes to
                            // "/question/answer".
                            if (answerReplyTo != null) {
                                json.put("idReply", answerReplyTo.idUser);
                                json.put("nameReply", answerReplyTo.userName);
                                json.put("idAnswerReply", answerReplyTo._id);
                                ReplyTask task = new ReplyTask("/question/reply", json.toString());
                                task.execute();
                            } else {
                                ReplyTask task = new ReplyTask("/question/answer", json.toString());
                                task.execute();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(AtyQuestionDetail.this, R.string.reply_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case R.id.course_adapter_picture:
                    // Opens the rich editor with the question, course ID, the typed text and any
                    // reply target, so the draft continues there. Its result comes back in
                    // onActivityResult.
                    Intent i = new Intent(AtyQuestionDetail.this, AtyQuestionDetailEditor.class);
                    i.putExtra("question", question);
                    i.putExtra("idCourse", course.getID());
                    i.putExtra("content", content);
                    if (answerReplyTo != null)
                        i.putExtra("answer", answerReplyTo);
                    startActivityForResult(i, REQUEST_REPLY);
                    break;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads and scrolls to the bottom. A cancelled editor leaves the typed
        // text and the reply target unchanged.
        if (requestCode == REQUEST_REPLY) {
            if (resultCode == Activity.RESULT_OK) {
                reloadView(true);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
