/*
 * Lets the user write a new question with a title and a rich-text body, then posts it. inOnCreate
 * builds the toolbar and reads the course, lesson and exerciseId extras. The commit menu item runs
 * commit_question, which checks the title, shows a blocking progress dialog and uploads the
 * editor's images through UploadImageTask. It then sends the JSON to /question/new through
 * AskQuestionTask. Back stays disabled until that task finishes or is cancelled; on success the
 * new question opens in AtyQuestionDetail and this screen closes.
 */
package com.melsatec.online.ui.aty;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toolbar;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.ui.question.AtyRichEditor;
import com.melsatec.online.model.Course;
import com.melsatec.online.model.Lesson;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.util.UploadImageTask;
import com.melsatec.online.widget.RichTextEditor;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描    述：提问界面<br>
 */
public class AtyQuestionAsk extends AtyRichEditor {
    private Course course;
    private Lesson lesson;
    private String exerciseId; // 题目 id

    private ProgressDialog mProgressDialog;
    private EditText mTitleEdit;

    /**
     * False from the start of a commit until AskQuestionTask finishes or is cancelled;
     * onBackPressed ignores back in the meantime.
     */
    private boolean mBackEnabled = true;

    @Override
    public String tag() {
        return getClass().getName();
    }

    @Override
    protected void inOnCreate() {
        setContentView(R.layout.aty_question_ask);
        Toolbar toolbar = (Toolbar) findViewById(R.id.search_voice_btn);
        toolbar.setTitle("提个新问题");
        toolbar.setTitleTextColor(Color.WHITE);
        setActionBar(toolbar);
        course = getIntent().getParcelableExtra("course");
        lesson = getIntent().getParcelableExtra("lesson");
        exerciseId = getIntent().getStringExtra("exerciseId");
        mTitleEdit = (EditText) findViewById(R.id.question_ask_title);
    }

    private void commit_question() {
        String title = mTitleEdit.getText().toString();
        // An empty title stops here with a toast, and nothing is uploaded.
        if (title.length() == 0) {
            Toast.makeText(this, R.string.title_cannot_be_empty, Toast.LENGTH_SHORT).show();
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(this.getResources().getString(R.string.course_table));
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Touches outside don't close the dialog and back is blocked below, so the user has to
            // wait for the request.
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();

            mBackEnabled = false;

            List<RichTextEditor.EditData> dataList = mEditor.buildEditData();
            new UploadImageTask(dataList, new UploadImageTask.OnCompleteListener() {
                @Override
                public void onCompleted(List<UploadImageTask.PackedEditData> list) {
                    // The upload can finish after the user has left; in that case no question is
                    // sent.
                    if (!isFinishing()) {
                        String content = generateContent(list);
                        JSONObject json = new JSONObject();
                        try {
                            json.put("idCourse", course.getID());
                            json.put("title", mTitleEdit.getText().toString());
                            json.put("content", content);
                            // Lesson fields are added only when the screen was opened with a
                            // lesson, and idData only when an exerciseId came with it as well.
                            if (lesson != null) {
                                json.put("idLesson", lesson.getId());
                                json.put("typeLesson", lesson.getType());
                                json.put("titleLesson", lesson.getTitle());
                                if (exerciseId != null) {
                                    json.put("idData", exerciseId);
                                }
                            }
                        } catch (JSONException e) {
                            // A failed put is only logged; whatever was added so far is still
                            // sent.
                            e.printStackTrace();
                        }
                        new AskQuestionTask(json.toString()).execute();
                    }
                }
            }).start();
        }
    }

    class AskQuestionTask extends NetTask {

        public AskQuestionTask(String params) {
            super("/question/new", params);
        }

        @Override
        protected void onCancelled() {
            mProgressDialog.dismiss();
            mBackEnabled = true;
        }

        @Override
        protected void onPostExecute(String response) {
            if (!isFinishing()) {
                mProgressDialog.dismiss();
                mBackEnabled = true;
                // A null reply or the text Network not connected counts as a failure, and the user
                // stays on this screen to retry.
                if (response == null || response.equals("Network not connected")) {
                    Toast.makeText(AtyQuestionAsk.this, R.string.cancle, Toast.LENGTH_SHORT).show();

                } else {
                    // The reply is the id wrapped in one character on each side; for example, "q1"
                    // with its quotes gives q1.
                    String questionID = response.substring(1, response.length() - 1);
                    Intent intent = new Intent(AtyQuestionAsk.this, AtyQuestionDetail.class);
                    intent.putExtra("course", course);
                    intent.putExtra("questionID", questionID);
                    startActivity(intent);
                    finish();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        if (mBackEnabled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aty_question_ask, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The commit item starts posting; every item is also passed to the base handler.
        switch (item.getItemId()) {
            case R.id.question_ask_commit:
                commit_question();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page resume and pause are reported to MobclickAgent in matching pairs.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
