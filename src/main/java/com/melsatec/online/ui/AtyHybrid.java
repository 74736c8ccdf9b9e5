package com.melsatec.online.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * An activity around a WebView: configWebView() sets the page up and drives the progress bar
 * from the page's loading progress. The subclass sets bar and mWebView and its own WebViewClient.
 */
public abstract class AtyHybrid extends BaseActivity {

    protected ProgressBar bar;
    protected WebView mWebView;

    protected void configWebView() {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                bar.setProgress(newProgress);
                bar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        });
    }
}
