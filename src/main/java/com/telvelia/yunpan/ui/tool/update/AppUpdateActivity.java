/*
 * Shows the installed app version and, through the Bugly Beta upgrade library, whether a newer app
 * build exists. onCreate builds the views first (initView, which also calls loadUpgradeInfo) and
 * only then registers the download listener in initBeta, so every callback finds upgradeInfoTv and
 * mDownloadProgressBar already set. Download progress flows from the listener through updateUI
 * onto the UI thread. The text view switches between a "downloading" state, which is not
 * clickable, and the highlighted new-version prompt from showNewView, which is clickable again.
 * The listener is unregistered in onDestroy.
 */
package com.telvelia.yunpan.ui.tool.update;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.AppVersionUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.UpgradePopupView;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.download.DownloadListener;
import com.tencent.bugly.beta.download.DownloadTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUpdateActivity extends BaseActivity {

    private static final String TAG = "AppUpdateActivity";

    /**
     * Shows either the current-version text or the highlighted upgrade prompt. Its click listener
     * is attached only when Beta reports upgrade info.
     */
    private TextView upgradeInfoTv; // 新版本信息

    private ProgressBar mDownloadProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        initSystemBarStyle();

        initView();

        initBeta();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Removes the listener registered in initBeta before teardown, so download callbacks stop
        // reaching this activity's views.
        Beta.unregisterDownloadListener();
        super.onDestroy();
    }

    private void initView() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        titleLayout.setBackTitle(R.string.title_back);
        titleLayout.setTitle(R.string.title_about);

        ((TextView) $(R.id.app_version)).setText(AppVersionUtils.formatAppVersion(AppVersionUtils.getAppVersion()));
        upgradeInfoTv = $(R.id.version_info);

        mDownloadProgressBar = $(R.id.download_progress,View.INVISIBLE);

        loadUpgradeInfo();
    }


    private void loadUpgradeInfo() {
        // Guards against being called before initView has assigned the view.
        if (upgradeInfoTv == null) {
            return;
        }

        if (Beta.getUpgradeInfo() == null) {
            upgradeInfoTv.setText(R.string.txt_new_version);
        } else {
            showNewView();
            // The click opens the upgrade popup. While a download runs, updateUI marks the view
            // not clickable, and showNewView makes it clickable again.
            upgradeInfoTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new UpgradePopupView(AppUpdateActivity.this);
                }
            });
        }
    }

    private void initBeta() {
        Beta.registerDownloadListener(new DownloadListener() {
            @Override
            public void onReceive(DownloadTask downloadTask) {
                // Converts bytes saved into a whole percentage, for example 512 of 2048 bytes
                // gives 51200 / 2048 = 25.
                int progress = (int)(downloadTask.getSavedLength()*100/downloadTask.getTotalLength());
                Log.d(TAG, "onReceive: progress = " + progress);
                // The callback hands off to updateUI, which posts to the UI thread, so views are
                // touched there whatever thread the callback runs on.
                updateUI(progress);
            }

            @Override
            public void onCompleted(DownloadTask downloadTask) {
                showNewView();
            }

            @Override
            public void onFailed(DownloadTask downloadTask, int i, String s) {
                // On failure the bar is hidden and a toast is shown. The text view keeps whatever
                // state the last progress update left it in.
                mDownloadProgressBar.setVisibility(View.INVISIBLE);
                ToastHelper.showToast(R.string.download_app_failed);
            }
        });
    }

    private void updateUI(final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Below 100 the row shows the download text with the bar, for example 99 sets the
                // bar to 99. Exactly 100 falls through to showNewView, which hides the bar.
                if(progress < 100) {
                    upgradeInfoTv.setText(R.string.txt_download_app);
                    upgradeInfoTv.setClickable(false);
                    mDownloadProgressBar.setVisibility(View.VISIBLE);
                    mDownloadProgressBar.setProgress(progress);
                } else {
                    showNewView();
                }
            }
        });

    }

    private void showNewView(){
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        // Joins the two strings with ", " and colours every case-insensitive match of the upgrade
        // string in the primary colour. For example, "New version" + ", " + "Upgrade" colours
        // characters 13 to 20.
        String newVerText = getResources().getString(R.string.txt_app_ver_have_new)
                + ", " + getResources().getString(R.string.txt_app_go_upgrade);
        SpannableString styledText = new SpannableString(newVerText);
        Pattern pattern = Pattern.compile(
                getResources().getString(R.string.txt_app_go_upgrade), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(newVerText);

        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            styledText.setSpan(
                    new ForegroundColorSpan(getResources().getColor(R.color.primary)),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        upgradeInfoTv.setText(styledText);
        upgradeInfoTv.setClickable(true);
    }
}
