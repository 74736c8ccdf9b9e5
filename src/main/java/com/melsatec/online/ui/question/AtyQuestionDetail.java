/*
 * Displays one question of a course with its answers and lets the user post an answer or reply to
 * a chosen answer. It also offers deletion when the server reports the question as theirs.
 * reloadView is the single refresh path: it clears the reply state and chat bar, fetches the
 * question by course id and question id, and stores the dayi and zhujiao lists and the me flag;
 * refreshView hands them with the parsed Question to a new QuestionDetailAdapter. The chat bar
 * posts short text directly, while the image button opens AtyQuestionDetailEditor for a rich
 * reply, and both paths end in reloadView(true). answerReplyTo, set by replyToAnswer and cleared
 * on each reload, decides whether a post is an answer or a reply.
 */
package com.melsatec.online.ui.question;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Answer;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Question;
import com.melsatec.online.ui.BaseActivity;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.widget.LoadingPrompt;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AtyQuestionDetail extends BaseActivity {
    static final String TAG = "AtyQuestionDetail";
    private RecyclerView rvQuestionDetail;
    private TextView tvCommit;
    private EditText etReplyContent;
    private TextView tvTitle;
    private TextView tvDelete;
    private Question question;
    private Course course;
    private String questionID;
    /**
     * Filled from the course object's dayi array on each load and handed to the adapter; it keeps
     * its earlier value when a response lacks that array.
     */
    private String[] dayi;
    private String[] zhujiao;
    /**
     * True when the server's me flag is set; it controls the delete action and is passed to the
     * adapter.
     */
    private boolean me = false;
    private LoadingPrompt loadingPrompt;
    /**
     * The answer being replied to, or null for a plain answer to the question; reloadView resets
     * it to null.
     */
    private Answer answerReplyTo;
    /**
     * Request code for AtyQuestionDetailEditor; onActivityResult reloads only for this code
     * together with RESULT_OK.
     */
    private static final int REQUEST_REPLY = 0xff;
    InputMethodManager mgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_question_detail);
        loadingPrompt = new LoadingPrompt(this);
        tvTitle = (TextView) findViewById(R.id.question_detail_title);
        tvTitle.setText(R.string.question_detail);
        tvDelete = (TextView) findViewById(R.id.question_detail_delete);
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(AtyQuestionDetail.this)
                        .setMessage(getString(R.string.sure_to_delete_question))
                        .setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ArrayMap<String, Object> map = new ArrayMap<String, Object>();
                                // Deletion only needs the question id; on any response the screen
                                // closes, and on failure a toast shows and the screen stays.
                                map.put("idQuestion", questionID);
                                OkHttpUtils.post(
                                        "http://www.school.example/question/delete",
                                        map,
                                        TAG,
                                        new OkHttpUtils.SimpleOkCallBack() {
                                            @Override
                                            public void onResponse(String response) {
                                                finish();
                                            }

                                            @Override
                                            public void onFailure(IOException e) {
                                                Toast.makeText(AtyQuestionDetail.this,R.string.delete_question_failed,Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });
        tvCommit = (TextView) findViewById(R.id.chat_view_commit);

        tvCommit.setClickable(false);
        etReplyContent = (EditText) findViewById(R.id.chat_view_content);
        ImageView ivAddImage = (ImageView)findViewById(R.id.chat_view_add_image);
        ChatViewClickListener listener = new ChatViewClickListener();
        tvCommit.setOnClickListener(listener);
        ivAddImage.setOnClickListener(listener);
        mgr = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
        rvQuestionDetail = (RecyclerView) findViewById(R.id.question_detail_recycler_view);
        course = getIntent().getParcelableExtra("course");
        questionID = getIntent().getStringExtra("questionID");
        // The first load does not scroll, so the question itself is shown at the top.
        reloadView(false);
    }

    public void reloadView(final boolean bottom) {
        // Every reload drops the reply target and empties the chat bar, so a reply target never
        // carries over to the next post.
        answerReplyTo = null;
        etReplyContent.setHint("");
        etReplyContent.setText("");
        if (mgr != null) {
            mgr.hideSoftInputFromWindow(etReplyContent.getWindowToken(),0);
        }
        // Moving focus to the decor view takes it off the text field, pairing with the keyboard
        // hide above.
        getWindow().getDecorView().requestFocus();
        String url = "http://www.school.example/question/" + course.getID() + "/" + questionID;
        // The request is a post with no parameters; all identifying data is in the path, so course
        // id c1 and question id q2 give question/c1/q2.
        OkHttpUtils.post(url, null, TAG, new OkHttpUtils.SimpleOkCallBack() {
            @Override
            public void onFailure(IOException e) {
                Toast.makeText(AtyQuestionDetail.this, R.string.network_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response) {
                JSONObject json = null;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                JSONObject courseJSON = json.optJSONObject("course");
                if (courseJSON != null) {
                    // dayi
                    JSONArray dayiArray = courseJSON.optJSONArray("dayi");
                    if (dayiArray != null) {
                        int size = dayiArray.length();
                        dayi = new String[size];
                        for (int i = 0; i < size; i++) {
                            dayi[i] = dayiArray.optString(i);
                        }
                    }
                    // zhujiao
                    JSONArray zhujiaoArray = courseJSON.optJSONArray("zhujiao");
                    if (zhujiaoArray != null) {
                        int size = zhujiaoArray.length();
                        zhujiao = new String[size];
                        for (int i = 0; i < size; i++) {
                            zhujiao[i] = zhujiaoArray.optString(i);
                        }
                    }
                }
                // A missing flag counts as false, so the delete action stays hidden unless the
                // server marks the question as the user's.
                me = json.optBoolean("me", false);
                tvDelete.setVisibility(me ? View.VISIBLE : View.GONE);
                boolean learning = json.optBoolean("learning", false);
                LinearLayout llChatView = (LinearLayout) findViewById(R.id.chat_view);
                // The chat bar is hidden when learning is false or absent.
                if (!learning) {
                    llChatView.setVisibility(View.GONE);
                }
                JSONObject questionObject = json.optJSONObject("question");
                // Without a question object nothing is redrawn, so the title and list keep their
                // previous content.
                if (questionObject != null) {
                    question = Question.fromQuestionDetail(questionObject);
                    refreshView(bottom);
                }
            }
        });
    }

    /**
     * Rebuilds the list from scratch: a new layout manager and adapter are created on every call,
     * using the dayi, zhujiao and me values set by the latest reload.
     */
    private void refreshView(boolean bottom) {
        if (question != null) {
            // The title is the asker's name followed by the ones_question string.
            String title = question.name + getResources().getString(R.string.ones_question);
            tvTitle.setText(title);
            LinearLayoutManager llm = new LinearLayoutManager(this);
            rvQuestionDetail.setLayoutManager(llm);
            rvQuestionDetail.setHasFixedSize(true);
            QuestionDetailAdapter adapter = new QuestionDetailAdapter(this, question, me, dayi, zhujiao);
            rvQuestionDetail.setAdapter(adapter);
            if (bottom) {
                // Jumps to the last item so a newly posted answer is visible; with 5 items it
                // scrolls to position 4.
                rvQuestionDetail.scrollToPosition(adapter.getItemCount() - 1);
            }
        }
        // Runs even when no question has been parsed.
        invalidateOptionsMenu();
    }

    /**
     * Marks an answer as the reply target, focuses the chat field with a hint naming its author
     * and opens the keyboard; the next commit then goes to the reply endpoint.
     */
    public void replyToAnswer(Answer answer) {
        answerReplyTo = answer;
        etReplyContent.requestFocus();
        etReplyContent.setHint(getHint(answerReplyTo));
        if (mgr != null) {
            mgr.showSoftInput(etReplyContent,0);
        }
    }

    private String getHint(Answer answer) {
        // Builds the hint from the reply string, a space, the answerer's name and a full-width
        // colon.
        return getString(R.string.reply) + " " + answer.userName + "：";
    }

    private String htmlPack(String content) {
        // Chat text is sent as one HTML paragraph, so hello becomes <p>hello</p>.
        return "<p>" + content + "</p>";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // an answer or reply posted from the full editor shows once it returns
        if (requestCode == REQUEST_REPLY && resultCode == RESULT_OK) {
            reloadView(true);
        }
    }

    @Override
    public String tag() {
        return null;
    }

    /**
     * Handles both chat bar buttons; the content is read once at the start and used by either
     * branch.
     */
    class ChatViewClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String content = etReplyContent.getText().toString();
            switch (v.getId()) {
                case R.id.chat_view_add_image :
                    // Carries the typed text and any reply target into the full editor, which
                    // posts on its own and reports back through onActivityResult.
                    Intent i = new Intent(AtyQuestionDetail.this, AtyQuestionDetailEditor.class);
                    i.putExtra("question", question);
                    i.putExtra("idCourse", course.getID());
                    i.putExtra("content", content);
                    if (answerReplyTo != null) {
                        i.putExtra("answer", answerReplyTo);
                    }
                    startActivityForResult(i, REQUEST_REPLY);
                    break;
                case R.id.chat_view_commit :
                    // Text that is empty after trimming sends nothing; otherwise the untrimmed
                    // text is sent.
                    if (AtyQuestionDetail.this.etReplyContent.getText().toString().trim().length() != 0) {
                        // Disabled until the post returns either way, which stops a second tap
                        // from sending the same text twice.
                        AtyQuestionDetail.this.tvCommit.setEnabled(false);

                        String url = null;
                        ArrayMap<String, Object> json = new ArrayMap<>();
                        json.put("idQuestion", AtyQuestionDetail.this.questionID);
                        json.put("idCourse",AtyQuestionDetail.this.course.getID());
                        json.put("content",AtyQuestionDetail.this.htmlPack(content));
                        // A reply also names the answer's author by id and name plus the answer's
                        // own id, and goes to the reply endpoint instead of the answer one.
                        if (answerReplyTo != null) {
                            json.put("idReply", answerReplyTo.idUser);
                            json.put("nameReply", answerReplyTo.userName);
                            json.put("idAnswerReply", answerReplyTo._id);
                            url = "http://www.school.example/question/reply";
                        } else {
                            url = "http://www.school.example/question/answer";
                        }
                        loadingPrompt.show(v, "正在回复");

                        OkHttpUtils.post(url,
                                json,
                                AtyQuestionDetail.TAG,
                                new OkHttpUtils.SimpleOkCallBack() {
                                    @Override
                                    public void onResponse(String response) {
                                        loadingPrompt.dismiss();
                                        AtyQuestionDetail.this.tvCommit.setEnabled(true);
                                        // The response body is not checked; any response reloads,
                                        // clearing the chat bar and scrolling to the newest entry.
                                        reloadView(true);
                                    }

                                    @Override
                                    public void onFailure(IOException e) {
                                        // On failure the typed text stays in the field because no
                                        // reload happens.
                                        loadingPrompt.dismiss();
                                        AtyQuestionDetail.this.tvCommit.setEnabled(true);
                                    }
                                });
                    }
                    break;
            }
        }
    }
}
