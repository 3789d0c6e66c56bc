/*
 * Lets the user switch offline downloading between admin-only and open to all users, through one
 * switch backed by OneOSAuthConfAPI. authConf serves two cases: with an empty mode it only reads
 * the current setting (on every resume), and with "admin" or "all" it writes a new one. A user
 * toggle runs through an admin check and a confirm dialog before authConf is called. Every outcome
 * moves the switch back to a known state: the server's reported mode on success, or the previous
 * position on cancel, failure or a non-admin user.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAuthConfAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

/**
 * 功能单元：离线下载设置页面
 */
public class DownloadSetActivity extends BaseActivity {
    private static final String TAG = "DownloadSetActivity";

    /**
     * Its checked state means "all" (open to every user) and unchecked means "admin"; otherUse
     * maps the server mode string onto this.
     */
    private Switch mAuthSwitcher;
    /**
     * Read once in onCreate; when it is null, authConf returns at once and the switch never
     * reflects the server.
     */
    private LoginSession loginSession;

    private int loading = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_setting);
        initSystemBarStyle();
        loginSession = LoginManage.getInstance().getLoginSession();
        initViews();

    }

    /**
     * Refreshes the switch from the server each time the page returns to the front, so a change
     * made elsewhere shows up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // When the base activity reports that the token needs refreshing, the query waits 2
        // seconds before it runs.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    authConf("");
                }
            }, 2000);
        } else {
            authConf("");
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setOnClickBack(this);
        layout.setLeftTextVisible(false);
        layout.setBackTitle(R.string.title_back);
        layout.setTitle(R.string.download_setting);

        mAuthSwitcher = $(R.id.switch_auth_admin);
        mAuthSwitcher.setOnCheckedChangeListener(mListener);
    }

    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only presses by the user go on; the setChecked calls that revert or sync the switch
            // also fire this listener, and without this guard they would open the dialogs again.
            if (!buttonView.isPressed()) return;
            if(buttonView.getId() == R.id.switch_auth_admin) {
                Log.d(TAG, "onCheckedChanged: isChecked = " + isChecked);
                // Only an admin session may change the mode; anyone else sees the switch snap back
                // at once.
                if (loginSession != null && loginSession.isAdmin()) {
                    showSureDialog(isChecked);
                } else {
                    mAuthSwitcher.setChecked(!isChecked);
                    showAdminDialog();
                }
            }
        }

    };

    private void showAdminDialog() {
        new MiDialog.Builder(this).title(R.string.tips)
                .content(R.string.please_login_onespace_with_admin)
                .neutral(R.string.confirm).onNeutral(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void showSureDialog(final boolean isChecked) {
        int contentRes = isChecked ? R.string.download_open_all_use : R.string.download_close_all_use;
        // The switch's new position picks the mode to send: checked gives "all" and unchecked
        // gives "admin".
        final String newMode = isChecked ? "all" : "admin";
        new MiDialog.Builder(this).title(R.string.tips)
                .content(contentRes)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        authConf(newMode);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Cancel returns the switch to where it was before the press, so it never
                        // shows a mode that was not applied.
                        mAuthSwitcher.setChecked(!isChecked);
                    }
                }).show();
    }

    /**
     * 如果mode为空，表示查询当前的配置 否则配置新的
     * @param newMode
     */
    private void authConf(final String newMode) {
        // With no session nothing is sent, neither the query nor the change, and the switch keeps
        // whatever state it had.
        if (loginSession == null) {
            return;
        }
        OneOSAuthConfAPI api = new OneOSAuthConfAPI(loginSession);
        api.setOnListener(new OneOSAuthConfAPI.OnAuthConfListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String url, String mode) {
                //如果mode为空，表示查询当前的配置 否则配置新的
                dismissLoading();
                // The success toast is shown only for a write; the plain query on resume stays
                // silent.
                if(!EmptyUtils.isEmpty(newMode)){
                    ToastHelper.showToast(R.string.setting_success);
                }
                // The switch follows the mode the server returns, not the one requested; for
                // example, a reply of "ALL" checks it.
                mAuthSwitcher.setChecked(otherUse(mode));
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
                // A failed query leaves the switch alone; a failed write puts it back, so a failed
                // "all" unchecks it.
                if (!EmptyUtils.isEmpty(newMode)) {
                    mAuthSwitcher.setChecked(!otherUse(newMode));
                }
            }
        });
        if (EmptyUtils.isEmpty(newMode)) {
            loading = R.string.loading;
        } else if (otherUse(newMode)) {
            loading = R.string.tip_opening_plugin;
        } else {
            loading = R.string.tip_closing_plugin;
        }
        api.conf(newMode);
    }

    /**
     * Compares without regard to case: "all" gives true, and "admin" or any other string gives
     * false.
     */
    private boolean otherUse(String mode) {
        if(mode.equalsIgnoreCase("admin")){
            return false;
        }else if (mode.equalsIgnoreCase("all")){
            return true;
        }
        return false;
    }
}
