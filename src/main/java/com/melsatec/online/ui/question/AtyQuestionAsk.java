/*
 * Collects a question title and rich-text body for a course and posts it to the question endpoint;
 * a lesson and exercise from the launching intent can be attached. A click on the ask view first
 * checks the title. It then shows a blocking spinner, disables back and hands the editor's data to
 * UploadImageTask. The completion callback builds the content with generateContent and posts the
 * form. On failure the spinner closes and back works again; on success the quoted id in the
 * response opens AtyQuestionDetail for the new question and this screen finishes.
 */
package com.melsatec.online.ui.question;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.UploadImageTask;
import com.melsatec.online.widget.RichTextEditor;

import java.io.IOException;
import java.util.List;

public class AtyQuestionAsk extends AtyRichEditor {
    private static final String TAG = "AtyQuestionAsk";
    /**
     * Cleared while a submission is in flight so onBackPressed ignores the back key; both post
     * callbacks set it true again.
     */
    private boolean mBackEnabled = true;
    private EditText mTitleEdit;
    private Course course;
    private Lesson lesson;
    /**
     * Sent as idData only when a lesson is also present; without a lesson it is ignored.
     */
    private String exerciseId;
    private ProgressDialog mProgressDialog;
    @Override
    protected void inOnCreate() {
        setContentView(R.layout.aty_question_ask);

        course = getIntent().getParcelableExtra("course");
        lesson = getIntent().getParcelableExtra("lesson");
        exerciseId = getIntent().getStringExtra("exerciseId");

        mTitleEdit = (EditText) findViewById(R.id.question_ask_title);
        findViewById(R.id.question_ask_question).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askQuestion();
            }
        });
    }

    @Override
    public String tag() {
        return TAG;
    }

    @Override
    public void onBackPressed() {
        // While a submission is running the back key does nothing, which keeps the screen alive
        // until the server answers.
        if (mBackEnabled)
            super.onBackPressed();
    }

    private void askQuestion() {
        String title = mTitleEdit.getText().toString();
        // An empty title is rejected with a toast and nothing is uploaded; a title of only spaces
        // has a length above zero and passes.
        if (title.length() == 0) {
            Toast.makeText(this, R.string.title_cannot_be_empty, Toast.LENGTH_SHORT).show();
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.committing));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();
            mBackEnabled = false;
            List<RichTextEditor.EditData> dataList = mEditor.buildEditData();
            new UploadImageTask(dataList, new UploadImageTask.OnCompleteListener() {
                @Override
                public void onCompleted(List<UploadImageTask.PackedEditData> list) {
                    // If the screen is already finishing when the upload completes, nothing is
                    // posted.
                    if (isFinishing()) {
                        return;
                    }
                    String content = generateContent(list);

                    ArrayMap<String, Object> params = new ArrayMap<>();
                    params.put("idCourse", course.getID());
                    params.put("title", mTitleEdit.getText().toString());
                    params.put("content", content);
                    // Lesson fields are attached only when a lesson was passed in; AtyQuestions
                    // launches this screen with a course alone, so those asks carry just idCourse,
                    // title and content.
                    if (lesson != null) {
                        params.put("idLesson", lesson.getId());
                        params.put("typeLesson", lesson.getType());
                        params.put("titleLesson", lesson.getTitle());

                        if (exerciseId != null)
                        {
                            params.put("idData", exerciseId);
                        }
                    }

                    OkHttpUtils.post(
                            "http://www.school.example/question/new",
                            params,
                            TAG,
                            new OkHttpUtils.SimpleOkCallBack() {
                                @Override
                                public void onFailure(IOException e) {
                                    Toast.makeText(AtyQuestionAsk.this, R.string.ask_question_failed, Toast.LENGTH_SHORT).show();
                                    mProgressDialog.dismiss();
                                    mBackEnabled = true;
                                }

                                @Override
                                public void onResponse(String response) {
                                    mProgressDialog.dismiss();
                                    mBackEnabled = true;
                                    // the response is the new question id wrapped in quotes
                                    String questionID = response.substring(1,response.length()-1);
                                    Intent i = new Intent(AtyQuestionAsk.this, AtyQuestionDetail.class);
                                    i.putExtra("course",course);
                                    i.putExtra("questionID",questionID);
                                    startActivity(i);
                                    // Finishing here means back from the detail screen returns to
                                    // the screen below rather than to this form.
                                    AtyQuestionAsk.this.finish();
                                }
                            }
                    );

                }
            }).start();
        }
    }
}
