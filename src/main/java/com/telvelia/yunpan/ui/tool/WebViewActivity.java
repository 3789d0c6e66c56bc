/*
 * Opens one web page in a WebView under a title bar, with the page and title taken from the
 * launching intent, and shows a progress bar while it loads. Links followed from the page load in
 * the same view. The back key steps through the view's history before leaving the screen, and the
 * view is destroyed together with the activity.
 */
package com.telvelia.yunpan.ui.tool;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;

/**
 * Shows the page of extra "Url" under the title of extra "Title" (terms, privacy, help, user
 * experience plan). Links open in place; back walks the page history first.
 */
public class WebViewActivity extends BaseActivity {
    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initSystemBarStyle();

        String url = getIntent().getStringExtra("Url");
        // Without a URL there is nothing to show.
        if (EmptyUtils.isEmpty(url)) {
            finish();
            return;
        }
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(getIntent().getStringExtra("Title"));
        mRootView = titleBackLayout;

        mProgressBar = $(R.id.progressbar);
        mWebView = $(R.id.web_view);
        WebSettings settings = mWebView.getSettings();
        // JavaScript and DOM storage are on, and the page is fitted to the screen width through
        // the wide viewport with overview mode; file access is off, so the view does not load
        // files from the device.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setAllowFileAccess(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // The bar hides at 100 and shows again as soon as a new load reports less.
                mProgressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Goes to the previous page while there is one; mWebView stays null if onCreate finished
        // early for a missing URL, so the check falls through to the normal back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // Null when onCreate ended early without a URL.
            mWebView.destroy();
        }
        super.onDestroy();
    }
}
