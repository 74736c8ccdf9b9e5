/*
 * Posts user feedback as a new forum article built with the inherited rich editor. sendFeedBack
 * requires a title, shows a loading prompt and blocks back. It uploads the editor's images through
 * UploadImageTask, turns the packed items into HTML and plain text, and posts them under a fixed
 * feedback group and categories. mBackEnabled ties onBackPressed to that request: it is cleared
 * when sending starts and set again once the post replies or fails.
 */
package com.melsatec.online.ui.main;

import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melsatec.online.R;
import com.melsatec.online.ui.question.AtyRichEditor;
import com.melsatec.online.util.Config;
import com.melsatec.online.util.OkHttpUtils;
import com.melsatec.online.util.UploadImageTask;
import com.melsatec.online.widget.LoadingPrompt;
import com.melsatec.online.widget.RichTextEditor;

import java.io.IOException;
import java.util.List;

/**
 * 用户反馈界面
 *
 */
public class AtyFeedBack extends AtyRichEditor {

    private static final String TAG = AtyFeedBack.class.getSimpleName();
    EditText etTitle;
    TextView tvSend;
    private LoadingPrompt mLoadingPrompt;
    /**
     * Cleared when a feedback send starts and set again when the post replies or fails; while it
     * is false, onBackPressed ignores the back key.
     */
    private boolean mBackEnabled = true;

    @Override
    public String tag() {
        return TAG;
    }

    /**
     * Sets this screen's layout and send button in place of the parent's setup; the mEditor read
     * in sendFeedBack is inherited from AtyRichEditor.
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
        // An empty title stops here with a toast, so no prompt is shown and back stays enabled.
        if (title.length() == 0)
            Toast.makeText(this, R.string.title_cannot_be_empty, Toast.LENGTH_SHORT).show();
        else {
            mLoadingPrompt = new LoadingPrompt(this);
            mLoadingPrompt.show(tvSend, getResources().getString(R.string.committing));
            mBackEnabled = false;
            // Snapshots the editor's text and image items; UploadImageTask uploads the images and
            // passes back packed items, whose mReturnedImagePath the generators below use for
            // image entries.
            List<RichTextEditor.EditData> dataList = mEditor.buildEditData();
            new UploadImageTask(dataList, "http://bbs.courses.example/ueditor/ue?action=uploadImage", new UploadImageTask.OnCompleteListener() {


                @Override
                public void onCompleted(List<UploadImageTask.PackedEditData> list) {
                    // If the screen is already finishing when the uploads complete, nothing is
                    // posted, and the prompt and back flag are left as they are.
                    if (!isFinishing()) {
                        String content = generateContent(list);
                        String text = generateText(list);
                        ArrayMap<String, Object> o = new ArrayMap<>();
                        o.put("title", title);
                        o.put("idGroup", "feedback");
                        o.put("category1", "问题反馈");
                        o.put("category2", "安卓App");
                        o.put("contentHtml", content);
                        o.put("contentText", text);
                        String url = "http://bbs.courses.example/article/new";
                        OkHttpUtils.post(url, o, TAG, new OkHttpUtils.SimpleOkCallBack() {
                            @Override
                            public void onFailure(IOException e) {
                                mLoadingPrompt.dismiss();
                                mBackEnabled = true;
                            }

                            @Override
                            public void onResponse(String s) {
                                mLoadingPrompt.dismiss();
                                mBackEnabled = true;
                                // Only a reply starting with /article counts as success; the
                                // screen then closes after 500 ms through a handler on the main
                                // looper. Any other reply, including null, shows the failure toast
                                // and leaves the screen open.
                                if (s != null && s.startsWith("/article")) {
                                    Toast.makeText(AtyFeedBack.this, R.string.send_feedback_finish, Toast.LENGTH_SHORT).show();
                                    Handler h = new Handler(getMainLooper());
                                    h.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                        }
                                    }, 500);
                                } else {
                                    Toast.makeText(AtyFeedBack.this, R.string.send_feedback_fail, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    protected String generateContent(List<UploadImageTask.PackedEditData> list) {
        StringBuilder sb = new StringBuilder();
        sb.append("<p>");
        for (UploadImageTask.PackedEditData data : list) {
            if (data != null) {
                if (data.mData.bitmap != null) {
                    sb.append("<img src=\"").append(data.mReturnedImagePath).append("\"/>").append("<br>");
                    Log.i("UploadImageTaskadd", sb.toString());
                } else {
                    sb.append(data.mData.inputStr).append("<br>");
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
                if (data.mData.bitmap != null) {
                    sb.append("<img src=\"").append(data.mReturnedImagePath).append("\"/>").append("\n");
                    Log.i("UploadImageTaskadd", sb.toString());
                } else {
                    sb.append(data.mData.inputStr).append("\n");
                    Log.i("UploadImageTaskadd", sb.toString());
                }
            }
        }
        sb.append(Config.getAppVersion()).append("\n");
        sb.append(Config.getPhoneInfo());
        return sb.toString();
    }

    @Override
    public void onBackPressed() {
        if (mBackEnabled)
            super.onBackPressed();
    }
}
