/*
 * Runs a Baidu authorization page in a WebView and hands the authorization code back to the
 * calling activity as its result. The caller passes the page address and title in the "Url" and
 * "Title" intent extras, and with no address the screen closes at once. Navigation stays inside
 * the WebView until a redirect with scheme "miandroid" and host "baidu_netdisk" arrives, and that
 * redirect's "code" query parameter becomes the result. Page downloads go to the system
 * DownloadManager, and the Back key steps through the WebView history before leaving.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.FeedbackActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;

/**
 * 百度授权WebView界面
 */
public class OauthActivity extends BaseActivity {

    private static final String TAG = "OauthActivity";
    /**
     * Page address and title come from the launching intent. An empty address ends the activity in
     * onCreate before initView runs, so initView can assume it is set.
     */
    private String mLoadUrl = null;
    private String mTitle = null;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * True while the loading dialog is showing, so showLoading runs once per load rather than on
     * every progress callback below 100.
     */
    private boolean isShowLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initSystemBarStyle();

        Intent intent = getIntent();
        if (null != intent) {
            mLoadUrl = intent.getStringExtra("Url");
            mTitle = intent.getStringExtra("Title");
        }
        // A missing intent also leaves mLoadUrl null, so that case ends here as well.
        if (EmptyUtils.isEmpty(mLoadUrl)) {
            finish();
            return;
        }
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initView() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(mTitle);

        RelativeLayout bottomLayout = $(R.id.layout_bottom, View.GONE);
        LinearLayout feedbackLayout = $(R.id.layout_feedback, View.GONE);
        feedbackLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OauthActivity.this, FeedbackActivity.class);
                        startActivity(intent);
                    }
                });

        mProgressBar = $(R.id.progressbar);
        mWebView = $(R.id.web_view);

        mWebView.loadUrl(mLoadUrl);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: host = " + Uri.parse(url).getHost());
                Uri uri = Uri.parse(url);
                // The redirect is recognised by scheme and host only. A non-empty code returns
                // RESULT_OK with a "code" extra, anything else returns RESULT_CANCELED, and both
                // close the page.
                if (uri.getScheme().equals("miandroid") &&
                        uri.getHost().equals("baidu_netdisk")) {
                    String code = uri.getQueryParameter("code");
                    if (!EmptyUtils.isEmpty(code)) {
                        Intent intent = new Intent();
                        intent.putExtra("code", code);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                } else {
                    // Every other address loads in this same WebView, so links do not leave for an
                    // external browser.
                    view.loadUrl(url);
                }
                // return true是拦截url的加载,反之则自行根据url加载
                return true;
            }
        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // Progress 100 ends the load: the dialog is dismissed, the flag is reset and the
                // bar is hidden. Lower values show the dialog only if it is not already up, so
                // callbacks of 10, 40 and 80 call showLoading once.
                if (newProgress == 100) {
                    isShowLoading = false;
                    dismissLoading();
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (isShowLoading == false) {
                        isShowLoading = true;
                        showLoading(R.string.loading, true);
                    }
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The file name is guessed from the URL, the Content-Disposition header and the
                // MIME type. The file is saved under the public Downloads directory, with a
                // notification that stays after the download completes.
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                Log.d(TAG, ">>>> Download, Url=" + url + "; Agent=" + userAgent + "; Content=" + contentDisposition +
                        "; MimeType=" + mimetype + "; Len=" + contentLength + "; Guess FileName=" + fileName);

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
            }
        });

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.supportMultipleWindows();
        // JavaScript and DOM storage are on for the authorization page, and local file access is
        // off.
        settings.setAllowFileAccess(false);
        settings.setNeedInitialFocus(true);
        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLoadWithOverviewMode(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDisplayZoomControls(false);

        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists from API 21. On those versions, HTTP resources inside an
            // HTTPS page are blocked.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps one page back in the WebView history while there is one, and consumes the
        // event. With no history, onBackPressed runs and the key event is still passed on to
        // super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            } else {
                this.onBackPressed();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
