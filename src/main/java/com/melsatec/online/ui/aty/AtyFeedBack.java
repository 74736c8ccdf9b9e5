/*
 * Feedback screen built on AtyRichEditor's editor. Sending requires a non-empty title; it then
 * shows a progress dialog that touches outside cannot dismiss and blocks the back key.
 * UploadImageTask uploads the editor's blocks, and the completion callback builds HTML and
 * plain-text bodies and posts them through FeedBackTask. The task re-enables back and dismisses
 * the dialog. On success it shows a toast and closes the screen 500 ms later.
 */
package com.melsatec.online.ui.aty;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.ui.question.AtyRichEditor;
import com.melsatec.online.util.Config;
import com.melsatec.online.net.NetTask;
import com.melsatec.online.util.UploadImageTask;
import com.melsatec.online.widget.RichTextEditor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AtyFeedBack extends AtyRichEditor {


    TextView tvSend;
    EditText etTitle;
    private ProgressDialog mProgressDialog;
    /**
     * Stays false from send until FeedBackTask finishes or is cancelled. While false,
     * onBackPressed ignores the back key.
     */
    private boolean mBackEnabled = true;

    @Override
    public String tag() {
        return getClass().getName();
    }

    /**
     * Layout setup hook called by AtyRichEditor. It wires the send button to sendFeedBack.
     */
    @Override
    protected void inOnCreate() {
        setContentView(R.layout.aty_feed_back);
        etTitle = (EditText) findViewById(R.id.feedback_ask_title);
        tvSend = (TextView) findViewById(R.id.send);
        tvSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedBack();
            }
        });

    }

    private void sendFeedBack() {
        final String title = etTitle.getText().toString();
        // Only the length is checked, so a title of spaces passes while an empty one shows a toast
        // and sends nothing.
        if (title.length() == 0) {
            Toast.makeText(this, R.string.check_feedback_title, Toast.LENGTH_SHORT).show();
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.committing));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();

        mBackEnabled = false;

        List<RichTextEditor.EditData> dataList = mEditor.buildEditData();

        new UploadImageTask(dataList, "http://bbs.forum-site.example/ueditor/ue?action=uploadImage", new UploadImageTask.OnCompleteListener() {
            @Override
            public void onCompleted(List<UploadImageTask.PackedEditData> list) {
                // The upload may finish after the activity is closing, in which case nothing is
                // posted.
                if (isFinishing()) return;
                String content = generateContent(list);
                String text = generateText(list);

                // idGroup and both category values are fixed for every submission. A JSONException
                // is only logged, so the posted body may lack fields.
                JSONObject json = new JSONObject();
                try {
                    json.put("title", title);
                    json.put("idGroup", "feedback");
                    json.put("category1", "问题反馈");
                    json.put("category2", "安卓App");
                    json.put("contentHtml", content);
                    json.put("contentText", text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new FeedBackTask(json.toString()).execute();
            }
        }).start();
    }


    @Override
    public void onBackPressed() {
        if (mBackEnabled) super.onBackPressed();
    }

    @Override
    protected String generateContent(List<UploadImageTask.PackedEditData> list) {

        StringBuilder sb = new StringBuilder();
        sb.append("<p>");
        for (UploadImageTask.PackedEditData data : list) {
            if (data != null) {
                if (data.mData.bitmap == null) {
                    sb.append(data.mData.inputStr)
                            .append("<br>");
                    Log.i("UploadImageTaskadd", sb.toString());
                } else {
                    sb.append("<img src=\"")
                            .append(data.mReturnedImagePath)
                            .append("\"/>")
                            .append("<br>");
                    Log.i("UploadImageTaskadd", sb.toString());
                }
            }
        }

        sb.append(Config.getAppVersion()).append("\n");
        sb.append(Config.getPhoneInfo());
        sb.append("</p>");
        return sb.toString();

    }

    @Override
    protected String generateText(List<UploadImageTask.PackedEditData> list) {
        StringBuilder sb = new StringBuilder();
        for (UploadImageTask.PackedEditData data : list) {
            if (data != null) {
                if (data.mData.bitmap == null) {
                    sb.append(data.mData.inputStr)
                            .append("\n");
                    Log.i("UploadImageTaskadd", sb.toString());
                } else {
                    sb.append("<img src=\"")
                            .append(data.mReturnedImagePath)
                            .append("\"/>")
                            .append("\n");
                    Log.i("UploadImageTaskadd", sb.toString());
                }
            }
        }

        sb.append(Config.getAppVersion()).append("\n");
        sb.append(Config.getPhoneInfo());
        return sb.toString();
    }

    class FeedBackTask extends NetTask {

        /**
         * setFullUrl(true) makes the task use the given address as-is instead of as a path.
         */
        public FeedBackTask(String params) {
            super("http://bbs.forum-site.example/article/new", params);
            setFullUrl(true);
        }

        /**
         * Cancelling restores the same state as completion: the dialog closes and back works
         * again.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProgressDialog.dismiss();
            mBackEnabled = true;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            mBackEnabled = true;

            super.onPostExecute(result);
            // Success is recognized only by a response that starts with "/article". A null or any
            // other response shows the failure toast.
            if (result == null || !result.startsWith("/article")) {
                Toast.makeText(AtyFeedBack.this, R.string.feedback_fail, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(AtyFeedBack.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                // The handler runs on the main looper, so finish() is called on the UI thread 500
                // ms after the success toast.
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 500);
            }
        }
    }

}
