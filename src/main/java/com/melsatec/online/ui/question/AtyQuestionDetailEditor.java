/*
 * Full-screen rich editor for answering a question or replying to one of its answers.
 * AtyQuestionDetail launches it with the question, course id, draft text and optional answer as
 * extras. The presence of the answer picks both the title wording and the endpoint. Committing
 * shows a prompt, runs the editor's data through UploadImageTask, builds the content with
 * generateContent and posts it. Whatever the outcome the screen finishes, setting RESULT_OK only
 * when the server replies exactly ok, which is what makes the detail screen reload.
 */
package com.melsatec.online.ui.question;

import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.TextView;

import com.melsatec.online.R;
import com.melsatec.online.model.Answer;
import com.melsatec.online.model.Question;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.UploadImageTask;
import com.melsatec.online.widget.LoadingPrompt;
import com.melsatec.online.widget.RichTextEditor;

import java.io.IOException;
import java.util.List;

public class AtyQuestionDetailEditor extends AtyRichEditor {
    private static final String TAG = "AtyQuestionDetailEditor";
    Question mQuestion;
    String mCourseId;
    /**
     * Null for an answer to the question itself; set when replying to a specific answer.
     */
    Answer mAnswer;
    String mContent;
    TextView mTitle;
    TextView mCommit;
    @Override
    public String tag() {
        return TAG;
    }

    @Override
    protected void inOnCreate() {
        setContentView(R.layout.aty_question_detail_editor);
        mQuestion = getIntent().getParcelableExtra("question");
        mCourseId = getIntent().getStringExtra("idCourse");
        mContent = getIntent().getStringExtra("content");
        mAnswer = getIntent().getParcelableExtra("answer");
        mTitle = (TextView) findViewById(R.id.title);
        mCommit = (TextView) findViewById(R.id.question_commit);
        StringBuilder titleText = new StringBuilder();
        // Without a question extra the screen closes at once and the commit button is never wired.
        if (mQuestion == null) {
            finish();
        } else {
            if (mAnswer == null) {
                // For an answer the title reads answer string, asker's name, ones_question string;
                // for a reply it reads reply string and the answerer's name.
                titleText
                        .append(getString(R.string.answer))
                        .append(mQuestion.name)
                        .append(getString(R.string.ones_question));
            } else {
                titleText
                        .append(getString(R.string.reply))
                        .append(mAnswer.userName);
            }
            mTitle.setText(titleText);
            mCommit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performReply(v);
                }
            });
        }
    }

    @Override
    protected void afterSetEditor() {
        // the text typed in the detail screen's chat bar goes on here
        mEditor.setText(mContent);
    }

    private void performReply(final View target) {
        final LoadingPrompt loadingPrompt = new LoadingPrompt(this);
        loadingPrompt.show(target,getResources().getString(R.string.committing));
        List<RichTextEditor.EditData> dataList = mEditor.buildEditData();
        new UploadImageTask(dataList, new UploadImageTask.OnCompleteListener() {
            @Override
            public void onCompleted(List<UploadImageTask.PackedEditData> list) {
                // Skips the post if the screen is already closing when the upload finishes.
                if (isFinishing()) {
                    return;
                }
                ArrayMap<String, Object> json = new ArrayMap<String, Object>();
                json.put("idQuestion", mQuestion._id);
                json.put("idCourse", mCourseId);
                json.put("content", generateContent(list));
                String urlString = null;
                // Uses the same reply fields and endpoints as the chat bar in AtyQuestionDetail,
                // so both paths produce the same kind of post.
                if (mAnswer != null) {
                    json.put("idReply", mAnswer.idUser);
                    json.put("nameReply", mAnswer.userName);
                    json.put("idAnswerReply", mAnswer._id);
                    urlString = "http://www.school.example/question/reply";
                } else {
                    urlString = "http://www.school.example/question/answer";
                }
                OkHttpUtils.post(
                        urlString,
                        json,
                        TAG,
                        new OkHttpUtils.SimpleOkCallBack() {
                            @Override
                            public void onResponse(String response) {
                                // Any body other than exactly ok, including null, counts as
                                // canceled, and the detail screen then does not reload.
                                if (response != null && response.equals("ok")) {
                                    setResult(RESULT_OK);
                                } else {
                                    setResult(RESULT_CANCELED);
                                }
                                finish();
                            }

                            @Override
                            public void onFailure(IOException e) {
                                // A network failure also returns canceled, and the draft typed
                                // here is gone once the screen finishes.
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }
                );
            }
        }).start();
    }
}
