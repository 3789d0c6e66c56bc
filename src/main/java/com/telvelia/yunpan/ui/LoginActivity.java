/*
 * Drives the sign-in screen: a first-run image banner that gives way to the login panel, an
 * agreement checkbox that gates the sign-in button, and a login path that either reuses a stored
 * session or obtains a new OAuth code. A code comes either from the companion oauth app through
 * startActivityForResult or from the OAuth SDK future. doLoginServer then exchanges that code for
 * server user info, and CMAPI.login starts the network connection. The outcome arrives through two
 * listeners: resultListener reports login errors, while the network-state listener's
 * onStatusConnection(1) picks DeviceActivity or StartUseActivity using the shared isHave flag.
 * That network listener is added in onResume and removed in onPause or on success, and storage
 * permissions are checked on each onStart.
 */
package com.telvelia.yunpan.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bingoogolapple.bgabanner.BGABanner;
import cn.bingoogolapple.bgabanner.BGALocalImageSize;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.db.dao.UserInfoDao;
import com.telvelia.yunpan.model.oneos.XiaomiOAuthFutureTask;
import com.telvelia.yunpan.model.oneserver.OneServerMiLoginAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.ui.device.DeviceActivity;
import com.telvelia.yunpan.ui.device.StartUseActivity;
import com.telvelia.yunpan.ui.tool.WebViewActivity;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

import org.json.JSONException;

public class LoginActivity extends BaseActivity {
    private static final String TAG = LoginActivity.class.getSimpleName();

    public final static int BUILD_VPN_REQUEST = 1;

    /**
     * 小米appid
     */
    private static final Long MI_APP_ID = 0L;
    // 回调地址
    private static final String MI_REDIRECT_URI = "http://127.0.0.1/oneserver/api/v1/oauth/mi";

    /**
     * Set as the whole flags value of the companion-app intent in jumpToMeizuOAuthApp, which is
     * why that method suppresses the WrongConstant lint check.
     */
    private static final int MI_OAUTH_FLAG = 10101;
    /**
     * Sent as the "action" extra; the reply's outcome and text are read back from the result and
     * message extras named below.
     */
    private static final String MI_OAUTH_ACTION = "MiOAuth";
    private static final String MI_OAUTH_RESULT = "MiOAuthResult";
    private static final String MI_OAUTH_MESSAGE = "MiOAuthMessage";
    /**
     * onActivityResult treats a result as an OAuth reply only when both this request code and the
     * response code below match; every other combination goes to CMAPI.
     */
    private static final int MI_OAUTH_REQUEST_CODE = 20102;
    private static final int MI_OAUTH_RESPONSE_CODE = 30103;

    private BGABanner mBackgroundBanner;
    private Button mAuthMiBtn;

    /**
     * Time of the last back press that showed the exit hint; a second press within 2000 ms of it
     * leaves the screen.
     */
    private long mExitTime;

    /* 该用户是否绑定了设备，用来登录后分发逻辑的 */
    private boolean isHave = false;
    /**
     * Updated on each network change to whether the current connection is Wi-Fi.
     */
    private boolean isWifiAvailable = true;

    // 网络状态的监听
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isAvailable, boolean isWifi) {
            isWifiAvailable = isWifi;
            // The dialog is skipped once the activity is destroyed, because a dialog needs a live
            // window to attach to.
            if (!isAvailable && !isDestroyed()) {
                new MiDialog.Builder(LoginActivity.this)
                        .title(R.string.tips)
                        .content(R.string.network_not_available)
                        .neutral(R.string.confirm).onNeutral((dialog, which) -> dialog.dismiss())
                        .show();
            }
        }

        @Override
        public void onStatusConnection(int type) {
            // Type 1 is handled as a finished connection after CMAPI.login and triggers
            // navigation; type 2 only hides the loading dialog; any other value is ignored.
            if (type == 1) {
                dismissLoading();
                FL.d(TAG, "do login memenet success");
                /* 这里要做跳转分发
                 * 1. 如果登录前有绑定了设备的，自动跳转DeviceActivity
                 * 2. 如果登录前没有设备，跳转StartUseActivity*/
                if (isHave) {
                    // 有设备
                    FL.d(TAG, "use have device , go to DeviceActivity");
                    // isHave was set to true by the stored-session branch in initViews, or to the
                    // server's answer in doLoginServer.
                    Intent intent = new Intent(LoginActivity.this, DeviceActivity.class);
                    intent.putExtra("isChangeDevice", false);
                    LoginActivity.this.overridePendingTransition(R.anim.slide_nav_in_from_right, R.anim.slide_nav_out_to_left);
                    LoginActivity.this.startActivity(intent);
                } else {
                    // 新用户，无设备
                    FL.d(TAG, "use not have device, go to DeviceActivity");
                    Intent intent = new Intent(LoginActivity.this, StartUseActivity.class);
                    LoginActivity.this.overridePendingTransition(R.anim.slide_nav_in_from_right, R.anim.slide_nav_out_to_left);
                    LoginActivity.this.startActivity(intent);
                }
                /* 登录成功后直接就跳转了移除监听 */
                NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
            } else if (type == 2) {
                dismissLoading();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initSystemBarStyle(R.color.white);
        initViews();

        // 检查是否为新用户，如果是新用户则显示背景图片，作为使用指导。
        boolean isNeedGuild = SharedPreferencesHelper.get("isNeedGuide", true);
        // The flag defaults to true, so the first launch shows the banner; initGuide stores false
        // once the last page is reached, and later launches skip the guide.
        if (isNeedGuild) {
            initGuide();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back from the system settings page checks the storage
        // permissions again.
        checkStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so navigation from onStatusConnection can only
        // happen while this screen is in front.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 没登录成功也要移除
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    public void onBackPressed() {
        // mExitTime starts at 0, so the first press always shows the hint. Example: presses at t=0
        // and t=1500 ms exit, while presses at t=0 and t=2500 ms each show the hint and reset the
        // timer.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            // The CMAPI connection is dropped before the default back handling closes the
            // activity.
            CMAPI.getInstance().disconnect();
            super.onBackPressed();
        }
    }

    private void initViews() {
        // The click reuses the last stored session while it is still valid; otherwise it starts a
        // fresh authorization through doMiAuth.
        mAuthMiBtn = $(R.id.auth_mi, v -> {
            // 每次登录先查看用户是否存在，如果存在就判断是否需要重新授权
            OneServerUserInfo onLineUserInfo = OneServerUserInfoDao.lastUser();
            UserInfo userInfo = UserInfoDao.lastUser();

            // If either stored record is missing, there is no session to reuse.
            if (userInfo == null || onLineUserInfo == null) {
                doMiAuth();
            } else {
                // The login time is in seconds, so the current time is divided by 1000. Example:
                // with the default expiry of 86400 s, a login at 1000 becomes stale from 87400
                // onward.
                long evoke = onLineUserInfo.getLoginAt();
                long currentTime = System.currentTimeMillis() / 1000;
                boolean isLogout = userInfo.getLogout();
                long accessTokenExp = SharedPreferencesHelper.get("accessTokenExpires", 24 * 60 * 60L);
                if (isLogout || currentTime - evoke >= accessTokenExp) {
                    // 退出了或者accesstoken超时了，需要重新授权登录
                    doMiAuth();
                } else {
                    //不需要登录了，刷新下保持连接
                    showLoading(R.string.logining);
                    // The session is still valid, so the token is refreshed and CMAPI is logged in
                    // with the stored credentials. isHave is forced to true, so a successful
                    // connection opens DeviceActivity.
                    TokenManage.getInstance().refreshToken();
                    isHave = true;
                    CMAPI.getInstance().login(LoginActivity.this, onLineUserInfo.getMnetUsername(), onLineUserInfo.getMnetPassword(),
                            1, resultListener);
                }
            }

        });
        mAuthMiBtn.setVisibility(View.VISIBLE);
        RelativeLayout mRootLayout = $(R.id.layout_info);
        mRootLayout.setVisibility(View.VISIBLE);

        CheckBox mCkAgree = $(R.id.agree_check);
        // The sign-in button follows the agreement box on each change; its state before the first
        // change comes from the layout.
        mCkAgree.setOnCheckedChangeListener((buttonView, isChecked) -> mAuthMiBtn.setEnabled(isChecked));
        TextView mTvprovisions = $(R.id.tv_provisions, v -> {
            Log.d(TAG, "onClick: 1");
            // The web page opens only when the companion oauth app is absent; with that app
            // installed, the click only logs.
            if (!Utils.CheckAppExist(LoginActivity.this, "com.telvelia.yunpan.oauth")) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("Url", "http://docs.example/doc/nas/license/zh_CN.html");
                intent.putExtra("Title", getResources().getString(R.string.txt_provisions));
                startActivity(intent);
            }
        });
        TextView mTvPrivacyPolicy = $(R.id.tv_privacy_policy, v -> {
            Log.d(TAG, "onClick: 2");
            // Same rule as the provisions link, opening the privacy page instead.
            if (!Utils.CheckAppExist(LoginActivity.this, "com.telvelia.yunpan.oauth")) {
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("Url", "http://docs.example/doc/nas/privacy/zh_CN.html");
                intent.putExtra("Title", getResources().getString(R.string.txt_privacy_policy));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, the message extra carries the authorization code that doLoginServer sends to
        // the server; on failure, it carries the error text.
        if (resultCode == MI_OAUTH_RESPONSE_CODE && requestCode == MI_OAUTH_REQUEST_CODE) {
            //从授权App返回授权信息
            boolean result = data.getBooleanExtra(MI_OAUTH_RESULT, false);
            String message = data.getStringExtra(MI_OAUTH_MESSAGE);
            if (result) {
                FL.d(TAG, "Mi APP oauth success ");
                doLoginServer(message);  //进行并发送网络请求进行登录的逻辑
                // Reset so that the next SDK authorization passes false to setNoMiui.
                SharedPreferencesHelper.put("needInpuntAccount", false);
            } else {
                FL.d(TAG, "Mi APP oauth failed, errMsg = " + message);
                ToastHelper.showToast(getString(R.string.tip_login_MI_failed));
            }

        } else {
            // Every result that is not a matching OAuth reply is forwarded to CMAPI's VPN-prepare
            // handler.
            CMAPI.getInstance().onVpnPrepareResult(requestCode, resultCode);
        }
    }

    @SuppressLint("WrongConstant")
    private void jumpToMeizuOAuthApp() {
        // Opens the companion app's MainActivity by explicit component. Its reply returns through
        // onActivityResult under MI_OAUTH_REQUEST_CODE.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.telvelia.yunpan.oauth", "com.telvelia.yunpan.oauth.MainActivity"));
        intent.setFlags(MI_OAUTH_FLAG);
        intent.putExtra("action", MI_OAUTH_ACTION);
        startActivityForResult(intent, MI_OAUTH_REQUEST_CODE);
    }

    /**
     * Holds the latest SDK result from onSuccess; only its code is used in this class.
     */
    private XiaomiOAuthResults results;

    /**
     * 这里区分两种登陆情况：
     * 1. 已安装授权App时走App之间的Intent跳转获取授权信息回调
     * 2. 否则走小米OAuth SDK获取授权码
     */
    private void doMiAuth() {
        // When the companion app is installed, the SDK path is skipped entirely, and no loading
        // dialog is shown at this point.
        if (Utils.CheckAppExist(this, "com.telvelia.yunpan.oauth")) {
            jumpToMeizuOAuthApp();
            return;
        }

        FL.d(TAG, "start do mi auth ...");
        showLoading(R.string.accrediting);
        // 是否不走MIUI系统账号，需手动输入用户名密码
        boolean need = SharedPreferencesHelper.get("needInpuntAccount", false);
        // Builds the SDK authorization request with the stored manual-entry preference.
        // startGetOAuthCode returns a future that XiaomiOAuthFutureTask resolves and reports to
        // the listener below.
        XiaomiOAuthFuture<XiaomiOAuthResults> future =
                new XiaomiOAuthorize().setAppId(MI_APP_ID)
                        .setRedirectUrl(MI_REDIRECT_URI)
                        .setScope(new int[]{1, 3, 6000})
                        .setNoMiui(need)
                        .setSkipConfirm(false)
                        .startGetOAuthCode(LoginActivity.this);

        new XiaomiOAuthFutureTask<>(future).listener(new XiaomiOAuthFutureTask.OnXiaomiFutureListener<XiaomiOAuthResults>() {
            @Override
            public void onStart() {
                Log.d(TAG, "onStart: login Mi");
            }

            @Override
            public void onSuccess(XiaomiOAuthResults results) {
                LoginActivity.this.results = results;
                FL.d(TAG, "Mi oauth success ");

                String codeStr = results.getCode();
                // The SDK authorization code goes through the same server exchange as a code from
                // the companion app.
                doLoginServer(codeStr);
                SharedPreferencesHelper.put("needInpuntAccount", false);
            }

            @Override
            public void onError(String errMsg) {
                ToastHelper.showToast(getString(R.string.tip_login_MI_failed));
                FL.d(TAG, "Mi oauth failed, errMsg = " + errMsg);
            }
        }).execute();

    }

    /* 请求屏云服务器登录 */
    private void doLoginServer(String codeStr) {
        // The loading dialog is shown 200 ms later through a Handler bound to the current thread's
        // looper, independent of the request started below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showLoading(R.string.accrediting);
            }
        }, 200);

        FL.d(TAG, "start do login server ...");
        OneServerMiLoginAPI api = new OneServerMiLoginAPI();
        api.setOnGetUrlListener(new OneServerMiLoginAPI.OnMiLoginListener() {
            @Override
            public void onSuccess(String data, OneServerUserInfo userInfo, boolean isHave) throws JSONException {
                // The server says whether this user already has a bound device. onStatusConnection
                // reads the stored value to choose between DeviceActivity and StartUseActivity.
                LoginActivity.this.isHave = isHave;
                FL.d(TAG, "do login server success");
                // Success of this login arrives as a type-1 connection status on the network
                // listener; failure arrives through resultListener.onError.
                CMAPI.getInstance().login(LoginActivity.this, userInfo.getMnetUsername(), userInfo.getMnetPassword(),
                        1, resultListener);
            }

            @Override
            public void onFailure(String data, int errorCode, String msg) {
                FL.d(TAG, "do login server failed, errMsg = " + msg);
                // A failed server exchange hides the loading dialog and shows a toast, without
                // starting CMAPI.
                LoginActivity.this.dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_login_service_failed));
            }
        });
        api.doLogin(codeStr);
    }

    /**
     * Only onError is overridden, because success is signalled through onStatusConnection on the
     * network listener.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int err) {
            LoginActivity.this.dismissLoading();
            // Error 2018 is shown with the message about another VPN being active; every other
            // code is shown with its number appended.
            if (2018 == err) {
                ToastHelper.showToast("系统已开启其他VPN，请先前往设置里将其关闭");
            } else {
                ToastHelper.showToast("登录VPN失败, " + err);
            }

            FL.d(TAG, "memenet login failed, errMsg = " + err);
        }


    };

    private void initGuide() {
        // After the last guide page, the login panel slides in from the right.
        RelativeLayout mLoginLayout = $(R.id.layout_login);

        // 动画效果
        TranslateAnimation mShowAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // mShowAction moves the panel from one full own width to the right back into place over
        // 300 ms.
        mShowAction.setDuration(300);

        TranslateAnimation mDismissAction = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mDismissAction.setDuration(0);

        // 引导页功能
        mBackgroundBanner = $(R.id.banner_guide_background);
        mBackgroundBanner.setBackgroundResource(R.color.white);
        BGALocalImageSize localImageSize = new BGALocalImageSize(720, 1280, 320, 640);
        // Five resource ids are passed, the last one being 0; onPageSelected waits for position 4,
        // which is the fifth entry.
        mBackgroundBanner.setData(localImageSize, ImageView.ScaleType.CENTER_CROP,
                R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4, 0);
        mBackgroundBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d(TAG, "onPageScrolled: position " + position);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(TAG, "onPageSelected: position " + position);
                // Reaching position 4 hides the banner after 1 s, slides in the login panel and
                // stores isNeedGuide=false, so later launches skip the guide.
                if (4 == position) {
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mBackgroundBanner.setVisibility(View.GONE);
                            mLoginLayout.startAnimation(mShowAction);
                            mLoginLayout.setVisibility(View.VISIBLE);
                            SharedPreferencesHelper.put("isNeedGuide", false);
                        }
                    }, 1000);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d(TAG, "onPageScrollStateChanged: state " + state);
            }
        });
    }

    protected void checkStoragePermission() {
        // Runtime permission requests exist only from Android 6.0 (M); earlier versions grant
        // permissions at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No new request starts while a Dexter request is still in progress, so repeated
            // onStart calls do not overlap.
            if (!Dexter.isRequestOngoing()) {
                Dexter.checkPermissions(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // If any of the two storage permissions is denied, a dialog offers a
                        // shortcut to the app's system settings page.
                        if (!report.areAllPermissionsGranted()) {
                            new MiDialog.Builder(LoginActivity.this)
                                    .title(R.string.permission_denied)
                                    .content(R.string.perm_denied_storage)
                                    .positive(R.string.settings)
                                    .onPositive((@NonNull MiDialog dialog, @NonNull DialogAction which) -> {
                                        Utils.gotoAppDetailsSettings(LoginActivity.this);
                                        dialog.dismiss();
                                    })
                                    .negative(R.string.cancel)
                                    .onNegative((dialog, which) -> dialog.dismiss())
                                    .show();
                        }

                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // The system request continues without a custom rationale being shown
                        // first.
                        token.continuePermissionRequest();
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }


}
