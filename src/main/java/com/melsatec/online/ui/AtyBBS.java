/*
 * Shows a course forum in a WebView and lets the user share the page currently open to WeChat
 * chats or Moments, QQ or Qzone. The forum address, and the cover image used for QQ and Qzone
 * shares, are chosen from the course passed in the intent. The share button opens a bottom popup
 * with four targets that all go through one click listener. Each share method sends the WebView's
 * URL and title as they are at the moment of the tap.
 */
package com.melsatec.online.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.melsatec.online.APP;
import com.melsatec.online.R;
import com.melsatec.online.model.Course;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class AtyBBS extends AtyHybrid {
    private static final String TAG = "AtyBBS";
    public static final String INTENT_COURSE = "ATYBBS_course";
    private Course course;
    String APP_ID = "YOUR_WX_APP_ID";
    /**
     * Created when the activity instance is built. Registration with the app id happens later, on
     * each WeChat share.
     */
    IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID, true);
    /**
     * Image shown in QQ and Qzone share cards. It is set in onCreate, before the share button can
     * be tapped.
     */
    String coverUrl;
    boolean isComputer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aty_bbs);
        // bar and mWebView are fields inherited from AtyHybrid.
        bar = (ProgressBar) findViewById(R.id.myProgressBar);
        course = getIntent().getParcelableExtra(INTENT_COURSE);

        String url;
        // load the url
        isComputer = course != null && course.getID().startsWith("ncre");
        if (isComputer) {
            url = "http://bbs.example/ncre";
            coverUrl = "http://stat.example/bbs/img/logo_ncre.jpg";
        } else {
            url = "http://bbs.example/kjcy";
            coverUrl = "http://stat.example/bbs/img/logo_kjcy.jpg";
        }

        mWebView = (WebView) findViewById(R.id.bbs_web_view);
        mWebView.loadUrl(url);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps every link inside this WebView. A URL starting with
                // "weixin" also closes the activity.
                if (url.startsWith("weixin")) {
                    finish();
                }
                mWebView.loadUrl(url);
                return true;
            }
        });

        configWebView();

        findViewById(R.id.bbs_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Kept as the anchor for showAtLocation, which uses it only to reach its window.
        shareView = findViewById(R.id.bbs_share);

        findViewById(R.id.bbs_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWindow();
            }
        });

    }

    private View shareView;

    private void showWindow() {

        // The WebView's parent is passed only to get layout params. Attach is false, so the popup
        // owns the view.
        View contentView = LayoutInflater.from(this).inflate(R.layout.aty_bbs_share, (ViewGroup) mWebView.getParent(), false);

        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置可以获取焦点
        popupWindow.setFocusable(true);
        //设置弹窗外可点击
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // The activity is dimmed to half alpha while the popup is open, and the dismiss listener
        // restores full alpha however the popup closes.
        backgroundAlpha(0.5f);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.popwin_anim_style);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        contentView.findViewById(R.id.wx).setOnClickListener(shareListener);
        contentView.findViewById(R.id.pyq).setOnClickListener(shareListener);
        contentView.findViewById(R.id.qq).setOnClickListener(shareListener);
        contentView.findViewById(R.id.qzone).setOnClickListener(shareListener);
        popupWindow.showAtLocation(shareView, Gravity.BOTTOM, 0, 0);

    }

    public void backgroundAlpha(float bgAlpha) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0-1.0
        getWindow().setAttributes(lp);
    }

    View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // wx and pyq both call shareToWX: true sends to a chat session, false to the Moments
            // timeline.
            switch (v.getId()) {
                case R.id.wx:
                    shareToWX(true);
                    break;
                case R.id.pyq:
                    shareToWX(false);
                    break;
                case R.id.qq:
                    shareToQQ();
                    break;
                case R.id.qzone:
                    shareToQzone();
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * @param isWX 分享至好友还是朋友圈 true=好友，false=朋友圈
     */
    private void shareToWX(boolean isWX) {
        //发动到好友还是朋友圈 0 好友 1 朋友圈
        //注册到微信
        registerToWX();
        //初始化web对象，填入分享的链接
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mWebView.getUrl();
        //初始化消息，填入链接标题和内容
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mWebView.getTitle();
        msg.description = "";
        //请求
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as a transaction id for matching WeChat's
        // response to this request.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        req.scene = isWX ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * 注册到微信
     */
    private void registerToWX() {
        // Called before every send, so the WeChat app is registered even if this is the first
        // share.
        api.registerApp(APP_ID);
    }


    private void shareToQzone() {
        // A new Tencent instance is created on each share, using the application context.
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", APP.context());
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", mWebView.getTitle());
        params.putString("targetUrl", mWebView.getUrl());
        ArrayList<String> imageUrls = new ArrayList<>();
        imageUrls.add(coverUrl);
        // Qzone takes a list of image URLs, here just the cover, whereas shareToQQ passes imageUrl
        // as a single string.
        params.putStringArrayList("imageUrl", imageUrls);
        params.putString("appName", getResources().getString(R.string.app_name));

        mTencent.shareToQzone(this, params, qZoneShareListener);
    }

    private void shareToQQ() {
        Tencent mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", APP.context());
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", mWebView.getTitle());
        params.putString("targetUrl", mWebView.getUrl());
        params.putString("imageUrl", coverUrl);

        params.putString("appName", getResources().getString(R.string.app_name));
        mTencent.shareToQQ(this, params, qZoneShareListener);
    }

    /**
     * Shared by QQ and Qzone shares. It only shows a toast with the name of the outcome.
     */
    IUiListener qZoneShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            Toast.makeText(AtyBBS.this, "onCancel", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(AtyBBS.this, "onError", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onComplete(Object response) {
            Toast.makeText(AtyBBS.this, "onComplete", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public String tag() {
        return TAG;
    }
}
