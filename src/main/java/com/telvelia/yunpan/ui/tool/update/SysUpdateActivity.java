/*
 * Shows the device's current system version, asks the device whether a newer one exists, and lets
 * an admin user start the install. onResume loads the login session and runs two queries:
 * getOneOSVersion fills the current version and checkOneOSVersion fills the new version and
 * installUrl. Install progress arrives as pushed event messages from OneSpaceService, not from the
 * install call. eventMsgListener forwards these to updateUI, which drives the progress bar. A
 * finished install leads to backToStart, then uploadLog and a reboot request, after which the user
 * is logged out. The session, URL and version strings are fields shared by these steps.
 */
package com.telvelia.yunpan.ui.tool.update;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSInfo;
import com.telvelia.yunpan.model.oneos.api.OneOSInstallAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSNewVersionAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSPowerAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSVersionAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerOperationLogAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.model.upgrade.DeviceVersionInfo;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SysUpdateActivity extends BaseActivity {

    private static final String TAG = "SysUpdateActivity";

    private OneSpaceService oneSpaceService;

    /**
     * Set only by a successful checkOneOSVersion that reports an update. doInstall is reachable
     * only from the click listener created in that same branch.
     */
    private String installUrl; //安装地址
    private TextView mNowVersionTv;
    private TextView mNewVersionTv;
    private boolean isNeedUp = false; //是否需要升级系统标识
    /**
     * Reset to true on each successful update check. backToStart shows the reboot dialog only
     * while it is true.
     */
    private boolean isNeedReboot = true;//是否设备需要重启

    private ProgressBar mDownloadProgressBar;
    private LoginSession loginSession;

    /**
     * Handles only events whose channel is "sys" and whose name is "upgrade". Any other event is
     * logged and ignored.
     */
    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject eventMsg) {
            try {
                String channMsg = eventMsg.getString("channel");
                String nameMsg = eventMsg.getString("name");
                Log.d(TAG, "Receive channel: " + channMsg);
                if(channMsg.toString().equals("sys")) {
                    if (nameMsg.equals("upgrade")) {
                        String action = eventMsg.getString("action");
                        Log.d(TAG, "onEventMsg: action = " + action );
                        // "percent" is read before the action is checked. An upgrade event without
                        // it throws JSONException, lands in the catch, and updates nothing.
                        int percent = eventMsg.getInt("percent");
                        if(action.equals("download")) { // 下载
                            // The first download event closes any loading dialog still showing
                            // from the check or install request.
                            dismissLoading();
                            Log.d(TAG, "onEventMsg: download percent = " + percent );
                            updateUI(true, percent);
                        } else if(action.equals("install")) { // 安装
                            Log.d(TAG, "onEventMsg: install percent = " + percent );
                            updateUI(false, percent);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * Holds the "V"-prefixed current version from getOneOSVersion. uploadLog sends it together
     * with newVersion.
     */
    private String oldVersion;
    private String newVersion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_update);
        initSystemBarStyle();

        oneSpaceService = MyApplication.getService();

        /**
         *在这里检测是否需要重建接收更新状态的线程
         */
        EventMsgManager.getInstance().tryRestartThread();

        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on every resume and removed only in onDestroy.
        oneSpaceService.addOnEventMsgListener(eventMsgListener);
        // When isNeedRefreshToken reports true, the session read and both queries wait 2000 ms.
        // The session is fetched inside the runnable, so the queries use the session as it stands
        // after the wait.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loginSession = LoginManage.getInstance().getLoginSession();
                    getOneOSVersion();
                    checkOneOSVersion();
                }
            }, 2 * 1000);
        } else {
            loginSession = LoginManage.getInstance().getLoginSession();
            getOneOSVersion();
            checkOneOSVersion();
        }
    }

    @Override
    protected void onDestroy() {
        oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        super.onDestroy();
    }

    private void initView() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setOnClickBack(this);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setTitle(R.string.title_device_ver);
        mRootView = titleLayout;

        mNowVersionTv = $(R.id.tv_now_verion);
        mNewVersionTv = $(R.id.tv_new_version);
        RelativeLayout layout = $(R.id.ver_info_layout, View.VISIBLE);

        mDownloadProgressBar = $(R.id.download_progress,View.INVISIBLE);

    }

    private void getOneOSVersion(){
        //获取版本信息
        String ip = loginSession.getIp();
        String port = loginSession.getPort();
        // The version query is built from the session's IP and port, not from the session object
        // itself.
        OneOSVersionAPI api = new OneOSVersionAPI(ip, port, true);
        api.setOnSystemVersionListener(new OneOSVersionAPI.OnSystemVersionListener() {
            @Override
            public void onStart(String url) {}

            @Override
            public void onSuccess(String url, OneOSInfo oneOSInfo) {
                Log.d(TAG, "onSuccess: info = " + oneOSInfo.getVersion() );
                // Prefixes "V" to the reported version, for example "5.1.0" becomes "V5.1.0". The
                // same string is shown and later uploaded as the old version.
                oldVersion = "V" + oneOSInfo.getVersion();
                mNowVersionTv.setText(oldVersion);
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                Log.e(TAG, "Get oneos version error: " + strMsg);
                // token 失效时刷新后重试
                if (errorNo == -40001) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSVersion();
                        }
                    }, 2 * 1000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
                }
            }
        });
        api.query();
    }

    /**
     * 获取系统更新信息接口
     */
    private void checkOneOSVersion() {
        OneOSNewVersionAPI api = new OneOSNewVersionAPI(loginSession);
        api.setOnSystemListener(new OneOSNewVersionAPI.OnVersionListener() {
            @Override
            public void onStart(String url) {
                // A loading dialog is shown at request start. Both onSuccess branches and
                // onFailure dismiss it.
                showLoading(R.string.txt_check_need_update,true);
            }

            @Override
            public void onSuccess(String url, boolean isNeedUpdate, DeviceVersionInfo info) {
                isNeedUp = isNeedUpdate;
                // An update is offered only when the device says one is needed and also returns
                // version info. Otherwise the row falls back to the non-clickable current text.
                if(isNeedUp&&info != null) {
                    installUrl = info.getUrl();
                    newVersion = "V" + info.getVer();
                    isNeedReboot = true; //默认都是所有的版本更新都需要重启系统
                    mNewVersionTv.setClickable(true);
                    showNewView();
                    mNewVersionTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only a logged-in admin gets the confirm dialog that leads to
                            // doInstall. Everyone else sees a notice that needs an admin login.
                            if (LoginManage.getInstance().isLogin()
                                    && loginSession.isAdmin()) {
                                new MiDialog.Builder(SysUpdateActivity.this)
                                        .title(R.string.tips)
                                        .content(R.string.tips_update_system)
                                        .positive(R.string.confirm)
                                        .onPositive(new MiDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MiDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                                doInstall();
                                            }
                                        })
                                        .negative(R.string.cancel)
                                        .onNegative(new MiDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MiDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            } else {
                                new MiDialog.Builder(SysUpdateActivity.this)
                                        .title(R.string.tips)
                                        .content(R.string.please_login_onespace_with_admin)
                                        .neutral(R.string.confirm)
                                        .onNeutral(new MiDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MiDialog dialog, DialogAction which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                    });
                } else{
                    // 不需要更新
                    mNewVersionTv.setClickable(false);
                    mNewVersionTv.setText(getString(R.string.txt_new_version));
                }
                dismissLoading();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_error_check_version));
            }
        });
        api.getVersion();

    }

    private void doInstall() {
        Log.d(TAG, "=======doInstall=======");
        Log.d(TAG, "InstallUrl === " + installUrl);

        OneOSInstallAPI api = new OneOSInstallAPI(loginSession);
        api.setOnSystemInstallListener(new OneOSInstallAPI.OnSystemInstallListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, boolean isSuccess) {
                // Success here only closes the loading dialog. Download and install progress come
                // later through eventMsgListener.
                dismissLoading();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(strMsg);
                //如果升级失败，刷新设备信息，重新检测设备升级情况
                getOneOSVersion();
                checkOneOSVersion();
            }
        });
        api.install(installUrl);
        // The bar is made visible right after the request is sent, so download percentages from
        // the event stream can be drawn on it.
        mDownloadProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Counts how many times a completed install has been handled. It is never reset, so the
     * success path runs once per activity instance.
     */
    private  int trys = 0;

    /**
     * 升级系统状态通知
     */
    private void updateUI(final boolean download, final int percent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (download) {
                    // Download percentages of 0 or more move the bar. -1 means the download
                    // failed. Other negative values change nothing.
                    if (percent >= 0) { // 正常下载的进度值
                        mNewVersionTv.setText(getResources().getString(R.string.txt_download_app));
                        mDownloadProgressBar.setProgress(percent);
                    } else if (percent == -1) { // 下载失败
                        ToastHelper.showToast(getString(R.string.tip_install_download_failed));
                        mDownloadProgressBar.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // During install, -1 restores the clickable new-version prompt so the user can
                    // try again. 100 finishes. Any other value just shows the updating text. For
                    // example, install events 40, 100, 100 show "updating", then the success
                    // dialog once.
                    if(percent == -1) {
                        ToastHelper.showToast(getString(R.string.tip_update_failed));
                        showNewView();
                        mDownloadProgressBar.setVisibility(View.INVISIBLE);
                    } else if (percent == 100) {
                        // Guards against repeated 100% install events opening more than one
                        // success dialog.
                        if(trys == 0) {
                            dismissLoading();
                            trys ++;
                            backToStart();
                        }
                    } else {
                        mNewVersionTv.setText(getResources().getString(R.string.tv_updatting));
                    }
                }
            }
        });
    }

    private void backToStart(){
        mNewVersionTv.setText(getResources().getString(R.string.tip_update_succ));
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
        if(isNeedReboot == true){
            new MiDialog.Builder(SysUpdateActivity.this)
                    .title(R.string.tip_update_succ)
                    .content(R.string.tip_update_succ_info)
                    .neutral(R.string.confirm)
                    .setTouchCancelable(false)
                    .onNeutral(new MiDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MiDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            // The log upload is submitted before the reboot request is sent.
                            uploadLog();
                            doPowerOffOrRebootDevice(false);
                        }
                    })
                    .show();
        }
    }

    private void uploadLog(){
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // With no session, nothing is sent. Any exception while building or submitting the log
        // entry is caught and written to the file log.
        if(session != null){
            String token = session.getSession();
            // The device serial number is sent as the uuid, along with the "upgrade_device" action
            // and the old and new version strings.
            String uuid = session.getDeviceInfo().getSn();
            try {
                OneServerOperationLogAPI api = new OneServerOperationLogAPI(token,
                        uuid, "upgrade_device", oldVersion, newVersion);
                api.submit();
            }catch (Exception e){
                FL.e(TAG, "upload log failed ...");
            }
        }
    }

    /**
     * 重启设备
     */
    private void doPowerOffOrRebootDevice(boolean isPowerOff) {
        // The power request uses the session current at the moment of the call, not the
        // loginSession field. The argument false asks for a reboot and true for power off.
        OneOSPowerAPI powerApi = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        powerApi.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String url) {}

            @Override
            public void onSuccess(String url, boolean isSuccess) {
                // After the power request succeeds, a loading dialog is shown. When it is
                // dismissed, the user is logged out, sent to the device screen and this activity
                // is finished.
                showLoading(R.string.rebooting_device, 40,
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                LoginManage.getInstance().logout();
                                ToastHelper.showToast(R.string.success_reboot_device);
                                gotoDeviceActivity(false);
                                finish();
                            }
                        });
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        powerApi.power(isPowerOff);
    }


    private void showNewView(){
        // Builds the same "<new version>, <go upgrade>" text as the app update screen, colours
        // each case-insensitive match of the upgrade string, and makes the row clickable again.
        mDownloadProgressBar.setVisibility(View.INVISIBLE);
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
        mNewVersionTv.setText(styledText);
        mNewVersionTv.setClickable(true);
    }
}
