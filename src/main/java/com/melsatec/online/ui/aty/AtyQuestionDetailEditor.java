/*
 * Rich editor for writing an answer to a question, or a reply to one answer, started by
 * AtyQuestionDetail with the question, course ID, draft text and an optional answer. inOnCreate
 * reads these extras, sets the title and connects the commit button, and afterSetEditor loads the
 * draft into mEditor. On commit, performReply shows a spinner and hands the editor's blocks to
 * UploadImageTask. When the upload completes it builds the request body and posts it with
 * ReplyTask. ReplyTask reports RESULT_OK only for an exact "ok", then closes the screen so the
 * caller can reload.
 */
package com.melsatec.online.ui.aty;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.ui.question.AtyRichEditor;
import com.melsatec.online.model.Answer;
import com.melsatec.online.model.Question;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.util.UploadImageTask;
import com.melsatec.online.widget.RichTextEditor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyQuestionDetailEditor extends AtyRichEditor {
    TextView mTitle;
    TextView mCommit;
    Question mQuestion;
    String mCourseId;
    String mContent;
    Answer mAnswer;
    ProgressDialog mProgressDialog;

    @Override
    public String tag() {
        return getClass().getName();
    }

    @Override
    protected void inOnCreate() {
        setContentView(R.layout.aty_question_detail_editor);

        mQuestion = getIntent().getParcelableExtra("question");
        mCourseId = getIntent().getStringExtra("idCourse");
        mContent = getIntent().getStringExtra("content");
        // The answer is optional; when present, the post becomes a reply to that answer.
        mAnswer = getIntent().getParcelableExtra("answer");

        mTitle = (TextView) findViewById(R.id.title);
        mCommit = (TextView) findViewById(R.id.question_commit);

        StringBuilder titleText = new StringBuilder();
        // Without a question the screen closes, and the commit button is never connected, so
        // nothing can be sent.
        if (mQuestion == null) {
            finish();
        } else {
            if (mAnswer == null) {
                // Title is the answer label plus the question name, or the reply label plus the
                // answer's user name.
                titleText.append(getString(R.string.answer)).append(mQuestion.name).append(getString(R.string.register_phone_number));
            } else {
                titleText.append(getString(R.string.reply)).append(mAnswer.userName);
            }
            mTitle.setText(titleText);
            mCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performReply();
                }
            });
        }
    }

    @Override
    protected void afterSetEditor() {
        // Loads the text typed on the detail screen, so the draft carries over.
        mEditor.setText(mContent);
    }

    private void performReply() {
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.course_table));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The spinner stays up through the upload and the post. onDestroy closes it.
        mProgressDialog.show();

        // Snapshot of the editor's blocks; UploadImageTask uploads them and calls onCompleted with
        // the packed blocks.
        List<RichTextEditor.EditData> dataList = mEditor.buildEditData();
        new UploadImageTask(dataList, new UploadImageTask.OnCompleteListener() {
            @Override
            public void onCompleted(List<UploadImageTask.PackedEditData> dataList) {
                // If the user left during the upload, no post is sent.
                if (!isFinishing()) {
                    String urlString = "";
                    JSONObject json = new JSONObject();
                    try {
                        json.put("idQuestion", mQuestion._id);
                        json.put("idCourse", mCourseId);
                        json.put("content", generateContent(dataList));
                        if (mAnswer == null) {
                            urlString = "/question/answer";
                        } else {
                            json.put("idReply", mAnswer.idUser);
                            json.put("nameReply", mAnswer.userName);
                            json.put("idAnswerReply", mAnswer._id);
                            urlString = "/question/reply";
                        }
                    } catch (JSONException e) {

                    }
                    ReplyTask task = new ReplyTask(urlString, json.toString());
                    task.execute();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // The spinner stays up until the screen closes, after the reply or when it is left.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Only an exact "ok" sets RESULT_OK; null or any other text sets RESULT_CANCELED. The screen
     * closes either way, so the detail screen reloads only after a success.
     */
    class ReplyTask extends NetTask {
        public ReplyTask(String url, String param) {
            super(url, param);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null && result.equals("ok")) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();

        }
    }
}
