package com.telvelia.yunpan.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.dao.UserInfoDao;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.device.DeviceActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.widget.TipView;

import net.valnerel.cmapi.CMAPI;

/**
 * Base of the app's screens: view finders, system bar colour, the loading dialog, tips, and the
 * ways back to the device list or the login screen.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /** Anchor of tips and popups; the content view unless a screen sets another. */
    protected View mRootView;

    private Dialog mLoadingDialog;
    private TextView mLoadingTxt;
    private final Handler mLoadingHandler = new Handler();
    private Runnable mCountdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mRootView = findViewById(android.R.id.content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityCollector.setForeground(this, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityCollector.setForeground(this, false);
    }

    @Override
    protected void onDestroy() {
        stopCountdown();
        if (mLoadingDialog != null) {
            // Closing the screen is not the end of a timed loading: its listener is not told.
            mLoadingDialog.setOnDismissListener(null);
            dismissLoading();
        }
        ActivityCollector.removeActivity(this);
        super.onDestroy();
    }

    public <T extends View> T $(int id) {
        return findViewById(id);
    }

    public <T extends View> T $(int id, View.OnClickListener listener) {
        T view = $(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    public <T extends View> T $(int id, int visibility) {
        T view = $(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    public <T extends View> T $(int id, View.OnClickListener listener, int visibility) {
        T view = $(id, listener);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    public <T extends View> T $(View parent, int id) {
        return parent.findViewById(id);
    }

    public <T extends View> T $(View parent, int id, int visibility) {
        T view = $(parent, id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return view;
    }

    public <T extends View> T $(View parent, int id, View.OnClickListener listener) {
        T view = $(parent, id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return view;
    }

    /** Grey status bar, the default of the screens. */
    public void initSystemBarStyle() {
        initSystemBarStyle(R.color.bg_title_gray);
    }

    /**
     * Colours the status bar; on a light colour its icons turn dark.
     */
    public void initSystemBarStyle(int colorRes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        int color = ContextCompat.getColor(this, colorRes);
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            if (ColorUtils.calculateLuminance(color) > 0.5) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }

    public void showLoading(int msgId) {
        showLoading(msgId, false);
    }

    public void showLoading(int msgId, boolean cancelable) {
        showLoadingDialog(getString(msgId), cancelable, null);
    }

    /**
     * Shows the loading for the given seconds (counting them down), then closes it; the listener
     * hears when it closes.
     */
    public void showLoading(int msgId, final int seconds, DialogInterface.OnDismissListener listener) {
        final String msg = getString(msgId);
        if (!showLoadingDialog(msg, false, listener)) {
            return;
        }
        mCountdown = new Runnable() {
            private int left = seconds;

            @Override
            public void run() {
                if (left <= 0) {
                    dismissLoading();
                    return;
                }
                mLoadingTxt.setText(getString(R.string.fmt_loading_countdown, msg, left));
                left--;
                mLoadingHandler.postDelayed(this, 1000);
            }
        };
        mCountdown.run();
    }

    private boolean showLoadingDialog(String msg, boolean cancelable, DialogInterface.OnDismissListener listener) {
        if (isFinishing()) {
            return false;
        }
        stopCountdown();
        if (mLoadingDialog == null) {
            mLoadingDialog = new Dialog(this, R.style.LoadingDialog);
            mLoadingDialog.setContentView(R.layout.s2ui_loading_dialog);
            mLoadingTxt = mLoadingDialog.findViewById(R.id.txt_loading_tip);
        }
        mLoadingDialog.setCancelable(cancelable);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setOnDismissListener(listener);
        mLoadingTxt.setText(msg);
        if (!mLoadingDialog.isShowing()) {
            mLoadingDialog.show();
        }
        return true;
    }

    private void stopCountdown() {
        if (mCountdown != null) {
            mLoadingHandler.removeCallbacks(mCountdown);
            mCountdown = null;
        }
    }

    public void dismissLoading() {
        stopCountdown();
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            try {
                mLoadingDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window is already gone with the screen
                e.printStackTrace();
            }
        }
    }

    public void showTipView(int msgId, boolean isPositive) {
        View root = mRootView != null ? mRootView : getWindow().getDecorView();
        TipView.getInstance().show(this, root, msgId, isPositive);
    }

    /**
     * Opens the device list; in change mode it comes back here on "back", otherwise it is the
     * list after login (its "back" logs out).
     */
    public void gotoDeviceActivity(boolean isChangeDevice) {
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("isChangeDevice", isChangeDevice);
        startActivity(intent);
    }

    /**
     * Logs the user out: the device user is marked logged out (so the next start asks for a
     * login), the transfers stop, the VPN disconnects and only the login screen remains.
     */
    public void doLoginOut() {
        if (!LoginManage.getInstance().logout()) {
            UserInfo user = UserInfoDao.lastUser();
            if (user != null && !user.getLogout()) {
                user.setLogout(true);
                UserInfoDao.update(user);
            }
        }
        OneSpaceService service = MyApplication.getService();
        if (service != null) {
            service.notifyUserLogout();
        }
        CMAPI.getInstance().disconnect();
        dismissLoading();
        startActivity(new Intent(this, LoginActivity.class));
        ActivityCollector.finishAll();
    }

    /**
     * True while the cloud access token is being renewed, or when it has expired (a renewal is
     * started then). Callers wait and ask again before using the token.
     */
    public boolean isNeedRefreshToken() {
        TokenManage tokenManage = TokenManage.getInstance();
        if (tokenManage.refreshing()) {
            return true;
        }
        OneServerUserInfo user = LoginManage.getInstance().getOneServerUserInfo();
        if (user == null) {
            return false;
        }
        long now = System.currentTimeMillis() / 1000;
        long expires = SharedPreferencesHelper.get("accessTokenExpires", 24 * 60 * 60L);
        if (now - user.getLoginAt() >= expires) {
            tokenManage.refreshToken();
            return tokenManage.refreshing();
        }
        return false;
    }
}
