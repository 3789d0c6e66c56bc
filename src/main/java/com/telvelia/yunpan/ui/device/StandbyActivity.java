/*
 * Shows a screen for a device in standby. On each resume it asks the device for its standby state
 * and moves to the main screen once the reply says the device is awake. Reboot and power-off go
 * through a confirm dialog, then a timed loading dialog, then logout and a return to
 * DeviceActivity. The standby button sends a wake or sleep request chosen from isStandby, which
 * holds the last state the device reported. Back has to be pressed twice within 2 seconds before
 * the task moves to the background.
 */
package com.telvelia.yunpan.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.api.OneOSPowerAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSStandbyAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class StandbyActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "StandbyActivity";

    private LoginSession mLoginSession;

    /**
     * Starts true, so a toggle pressed before the first reply sends "active"; each successful
     * reply overwrites it with the reported state.
     */
    private boolean isStandby = true;
    /**
     * Zero makes the first back press always show the hint, since the current time minus 0 is far
     * above 2000.
     */
    private long mExitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_standby);
        initSystemBarStyle();
        // Captured once here and reused by doStandby and gotoMainActivity, while
        // doPowerOffOrRebootDevice fetches the session from LoginManage again.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking on every resume means that if the device woke while this screen was hidden,
        // onSuccess goes straight to the main screen.
        doStandby("state");
    }

    @Override
    public void onBackPressed() {
        // Example: a press at 10,000 ms shows the hint and stores that time; a press at 11,500 ms
        // is 1,500 ms later, under 2,000, so the task moves back; a press at 12,500 ms would show
        // the hint again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }

    private void initViews() {
        Button reboot = $(R.id.reboot, this);
        Button shutdown = $(R.id.shutdown, this);
        Button standby = $(R.id.standby, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reboot:
                showPowerDialog(false);
                break;
            case R.id.shutdown:
                showPowerDialog(true);
                break;
            case R.id.standby:
                // When the device last reported standby this sends "active" to wake it, otherwise
                // "standby".
                doStandby(isStandby ? "active" : "standby");
                break;
        }
    }

    /**
     * Builds a new API object per call; the loading dialog opened in onStart is dismissed on both
     * success and failure, and a failure leaves isStandby unchanged and shows no message.
     */
    private void doStandby(String op) {
        OneOSStandbyAPI standbyAPI = new OneOSStandbyAPI(mLoginSession);
        standbyAPI.setOnListener(new OneOSStandbyAPI.OnStandbyListener() {
            @Override
            public void onStart(String taskTag) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String taskTag, boolean isCurStanBy) {
                dismissLoading();
                isStandby = isCurStanBy;
                // Leaves this screen only when the device reports it is awake; a standby reply
                // keeps the user here.
                if(!isCurStanBy) {
                    gotoMainActivity();
                }
            }

            @Override
            public void onFailure(String taskTag, int errorNo, String strMsg) {
                dismissLoading();
            }
        });
        standbyAPI.operate(op);
    }

    /**
     * Only the positive button sends the request; the title differs by mode and both warn that the
     * user will be logged out.
     */
    private void showPowerDialog(final boolean isPowerOff) {
        int title;
        if (isPowerOff) {
            title = R.string.confirm_power_off_device;
        } else {
            title = R.string.confirm_reboot_device;
        }
        new MiDialog.Builder(this).title(title).content(R.string.warning_logout)
                .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                doPowerOffOrRebootDevice(isPowerOff);
            }
        }).negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    private void doPowerOffOrRebootDevice(final boolean isPowerOff) {
        OneOSPowerAPI oneOSPowerAPI = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        oneOSPowerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, boolean isPowerOff) {
                int resId;
                int time;
                // Reboot passes a longer duration, 40, than power-off, 5, to showLoading; the
                // follow-up runs from the dismiss listener once that dialog closes.
                if (isPowerOff) {
                    resId = R.string.power_off_device;
                    time = 5;
                } else {
                    resId = R.string.rebooting_device;
                    time = 40;
                }

                showLoading(resId, time, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (isPowerOff) {
                            ToastHelper.showToast(R.string.success_power_off_device);
                            gotoDeviceView();
                        } else {
                            ToastHelper.showToast(R.string.success_reboot_device);
                            gotoDeviceView();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // onStart shows no loading dialog here, so failure only needs to turn the error
                // number and server text into a toast.
                String msg = HttpErrorNo.getResultMsg(false, errorNo, strMsg);
                ToastHelper.showToast(msg);
            }
        });
        oneOSPowerAPI.power(isPowerOff);
    }

    /**
     * Notifies the service of the logout before clearing the login state, then waits 1.5 s before
     * opening DeviceActivity with CLEAR_TOP and finishing this screen.
     */
    private void gotoDeviceView() {
        showLoading(R.string.loading_logout);
        MyApplication.getService().notifyUserLogout();
        LoginManage.getInstance().logout();
        // A Handler created on the UI thread posts the runnable back to that thread, so starting
        // the activity and dismissing the dialog run there.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(StandbyActivity.this, DeviceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    dismissLoading();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // execute after one and a half seconds
        handler.postDelayed(runnable, 1500);
    }

    private void gotoMainActivity() {
        // Restores the session captured in onCreate and loads the matching server user info by the
        // session's user name.
        LoginManage.getInstance().setLoginSession(mLoginSession);
        LoginManage.getInstance().setOneServerUserInfo(OneServerUserInfoDao.query(mLoginSession.getUserInfo().getName()));

        if (LoginManage.getInstance().isLogin()) {
            OneSpaceService service = MyApplication.getService();
            // With no service the method returns before starting MainActivity, so the user stays
            // on this screen.
            if (service == null) {
                return;
            }
            service.notifyUserLogin();
            EventMsgManager.getInstance().tryRestartThread();
        }

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
