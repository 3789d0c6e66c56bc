/*
 * Manages the currently logged-in storage device: the screen shows free space, device name,
 * database status and LED state, and offers rename, reboot, power-off, unbind, standby, LED
 * control and QR-code authorisation of another login. Each action builds a new API object from the
 * shared mLoginSession or LoginManage, attaches a listener, and then fires the request. The
 * callbacks drive the loading dialog, toasts and switch positions. Admin-only actions are checked
 * before any dialog opens, and destructive actions need a MiDialog confirmation first. Flows that
 * end the session or put the device to sleep tell OneSpaceService to log out or stop transfers,
 * open another activity and finish this one.
 */
package com.telvelia.yunpan.ui.device;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.dao.DeviceInfoDao;
import com.telvelia.yunpan.db.dao.TransferHistoryDao;
import com.telvelia.yunpan.model.oneos.OneOSHardDisk;
import com.telvelia.yunpan.model.oneos.api.OneOSLightStateAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSMysqlAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSPowerAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSSpaceAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSStandbyAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerAuthInfoAPI;
import com.telvelia.yunpan.model.oneserver.OneServerDeleteUserAPI;
import com.telvelia.yunpan.model.oneserver.OneServerDeviceNameAPI;
import com.telvelia.yunpan.model.oneserver.OneServerPermitAPI;
import com.telvelia.yunpan.model.oneserver.OneServerUnbindAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import net.valnerel.cmapi.CMAPI;

/**
 * Acts as click listener for the buttons registered in initViews through $(id, this); the two
 * switches use checkedChangeListener instead.
 */
public class DeviceManageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = DeviceManageActivity.class.getSimpleName();
    /**
     * Request code for the QR scanner started from the authorisation button; onActivityResult only
     * acts on results that carry this code together with RESULT_OK.
     */
    private static final int SCANNIN_GREQUEST_CODE = 666;
    private TextView mDeviceNameTv;
    private TextView mSataSpaceTv;
    private TextView mSqlTv;
    /**
     * Captured in onCreate and reused by most requests; getSataSpace fetches it again if it is
     * null, and the switch handler and ledManage return early when it is null.
     */
    private LoginSession mLoginSession;
    /**
     * Set when the QR scanner is launched so that coming back from it does not reload space, name,
     * database and light state. onResume sets it back to false after skipping that one refresh.
     */
    private boolean isRequestCode = false;
    private Switch mLightSwitch;
    private Switch mStandbySwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_device_manage);
        initSystemBarStyle();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish(), so every exit path in this class, including those after
        // unbind, logout or standby, slides the screen out to the right.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isRequestCode) {
            // When the base class reports that the token needs refreshing, only the space query
            // waits 2000 ms, giving the refresh time to finish; the name, database and LED
            // refreshes below run at once.
            if (isNeedRefreshToken()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSataSpace();
                    }
                }, 2000);

            } else {
                getSataSpace();
            }
            // Read from the cached session DeviceInfo, which setDeviceName updates on success, so
            // a rename still shows after leaving and returning.
            String name = mLoginSession.getDeviceInfo().getName();
            mDeviceNameTv.setText(name);
            // isFirst=true runs the status check silently: no loading dialog, the result only
            // updates mSqlTv, and failures are ignored.
            deviceSql("status", true);
            // "state" only queries the LED; ledManage shows no loading dialog for it, and
            // onSuccess sets the switch to the reported state.
            ledManage("state");
        }
        isRequestCode = false;
    }

    private void initViews() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setTitle(R.string.tool_device_manage);
        layout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        layout.setLeftTextVisible(false);
        mRootView = layout;
        mDeviceNameTv = $(R.id.device_name);
        mSataSpaceTv = $(R.id.space_size);
        mSqlTv = $(R.id.sql_info);
        // Passing this registers the activity's onClick for each of these views, including the
        // unbind row layout.
        Button modify_device_name = $(R.id.modify_device_name, this);
        Button device_reboot = $(R.id.device_reboot, this);
        Button btn_device_power = $(R.id.btn_device_power, this);
        Button device_info = $(R.id.device_info, this);
        Button btn_sql_status = $(R.id.btn_sql_status, this);
        Button btn_auth_permit = $(R.id.btn_auth_permit, this);
        LinearLayout layout_unbind = $(R.id.layout_unbind, this);
        mLightSwitch = $(R.id.btn_light_state);
        // Both switches share one listener, which tells them apart by view id.
        mLightSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mStandbySwitch = $(R.id.btn_standby_state);
        mStandbySwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // isPressed() is true only for a user touch, so the setChecked calls this class makes
            // to revert or sync a switch do not re-enter this handler.
            if (buttonView.isPressed()) {
                if (mLoginSession == null)
                    return;
                switch (buttonView.getId()) {
                    case R.id.btn_light_state:
                        if (mLoginSession.isAdmin()) {
                            // Firmware whose getVerno() is below 5010602 does not get the LED
                            // command; the switch is put back to its previous position and a toast
                            // asks for an upgrade.
                            if (mLoginSession.getOneOSInfo().getVerno() < 5010602) {
                                mLightSwitch.setChecked(!isChecked);
                                //提示需要升级版本
                                ToastHelper.showToast(R.string.tip_device_ver_need_update);
                            } else {
                                showLightDialog(isChecked);
                            }
                        } else {
                            // Non-admins get the switch reverted before the admin dialog, so the
                            // displayed state never runs ahead of the device.
                            mLightSwitch.setChecked(!isChecked);
                            //提示需要管理员权限
                            showAdminDialog();
                        }
                        break;
                    // Standby has no admin or version check; the new position picks the command,
                    // so turning the switch on sends "standby" and turning it off sends "active".
                    case R.id.btn_standby_state:
                        String action = isChecked ? "standby" : "active";
                        doStandby(action);
                        break;
                }
            }

        }
    };

    @Override
    public void onClick(View view) {

        // Power, reboot and rename need both a login and an admin session; device info, database
        // check and unbind need only a login and toast otherwise; the QR authorisation entry has
        // no check here.
        switch (view.getId()) {
            // 对设备进行断开电源操作
            case R.id.btn_device_power:
                if (LoginManage.getInstance().isLogin() && mLoginSession.isAdmin())
                    showPowerDialog(true);
                else
                    showAdminDialog();
                break;
            // 对设备进行重启操作
            case R.id.device_reboot:
                if (LoginManage.getInstance().isLogin() && mLoginSession.isAdmin())
                    showPowerDialog(false);
                else
                    showAdminDialog();
                break;
            // 查看设备信息
            case R.id.device_info:
                if (isLogin(true))
                    startActivity(new Intent(this, DeviceInfoActivity.class));
                break;
            case R.id.btn_sql_status:
                // isFirst=false makes the check interactive: a loading dialog, toasts or dialogs
                // for the result, and a toast for errors.
                if (isLogin(true))
                    deviceSql("status", false);
                break;
            case R.id.modify_device_name:
                Log.d(TAG, "onClick modify device name ...");

                if (LoginManage.getInstance().isLogin() && mLoginSession.isAdmin())
                    showModifyNameDialog();
                else
                    showAdminDialog();
                break;
            case R.id.layout_unbind:
                if (isLogin(true))
                    showUnbindDialog();
                break;
            case R.id.btn_auth_permit:

                Intent intent = new Intent(this, CaptureActivity.class);
                isRequestCode = true;
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理扫描结果（在界面上显示）
        if (requestCode == SCANNIN_GREQUEST_CODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            Log.d(TAG, "run: result= " + bundle.getString("code"));
            // An empty "code" extra is ignored; otherwise the code is shown and passed to
            // getAuthInfo, which fetches the requester's details, after which showAuthDialog asks
            // for consent and doAuth grants it.
            if (!bundle.getString("code").isEmpty()) {
                String code = bundle.getString("code");
                ToastHelper.showToast(code);
                getAuthInfo(code);
            }
        }
    }


    /**
     * 显示管理员登录弹窗提示
     */
    private void showAdminDialog() {
        new MiDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.please_login_onespace_with_admin)
                .neutral(R.string.confirm)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Returns the LoginManage login state; showDialog only controls whether a false result also
     * shows a toast.
     */
    private boolean isLogin(boolean showDialog) {
        if (LoginManage.getInstance().isLogin()) {
            return true;
        } else {
            if (showDialog) {
                ToastHelper.showToast(R.string.please_login_onespace);
            }
            return false;
        }
    }

    /**
     * 显示解除绑定信息弹窗
     */
    private void showUnbindDialog() {
        // Admins and ordinary users get different warnings because confirming leads to different
        // requests: unbind() for an admin, deleteUser() for anyone else.
        int tipMsg;
        if (mLoginSession.isAdmin()) {
            tipMsg = R.string.tip_admin_unbind;
        } else {
            tipMsg = R.string.tip_not_admin_unbind;
        }
        new MiDialog.Builder(this)
                .title(R.string.sure_unbind_device)
                .prompt(tipMsg)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .inputType(DialogInputType.PIN)
                .input(getResources().getString(R.string.txt_i_want_to_unbind), "", false,
                        new MiDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MiDialog dialog, CharSequence input) {
                                // Runs once the user confirms the PIN-type input; the typed text
                                // is not examined here, and the role alone decides which server
                                // request follows.
                                dialog.dismiss();
                                if (mLoginSession.isAdmin()) {
                                    unbind();
                                } else {
                                    deleteUser();
                                }
                            }
                        })
                .show();
    }

    /**
     * 解除绑定事件
     */

    private void unbind() {
        // Sends the device session and serial number; OneServerUnbindAPI.unbind() issues the
        // request and reports back through the listener below.
        final LoginManage loginManager = LoginManage.getInstance();
        String sn = loginManager.getLoginSession().getDeviceInfo().getSn();
        String sessison = loginManager.getLoginSession().getSession();
        OneServerUnbindAPI oneServerUnbindAPI = new OneServerUnbindAPI(sessison, sn);
        oneServerUnbindAPI.setUnbindListener(new OneServerUnbindAPI.OnUnbindListener() {
            @Override
            public void onStart(String action) {
                showLoading(R.string.loading_unbound);
            }

            @Override
            public void onSuccess(String result) {
                // Success is acted on 1500 ms later while the loading dialog stays up; then this
                // user's transfer history for the device is cleared, the service is told of the
                // logout, and DeviceActivity is brought to the top before this screen finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        ToastHelper.showToast(R.string.unbind_device_success);
                        OneSpaceService service = MyApplication.getService();
                        //清除本地db中的传输记录信息
                        TransferHistoryDao.clear(
                                loginManager.getLoginSession().getUserInfo().getUid(),
                                loginManager.getLoginSession().getDeviceInfo().getSn()
                        );
                        service.notifyUserLogout();
                        Intent intent = new Intent(DeviceManageActivity.this, DeviceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                }, 1500);

            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(R.string.unbind_device_failed);
            }
        });
        oneServerUnbindAPI.unbind();

    }

    private void deleteUser() {
        final LoginManage loginManager = LoginManage.getInstance();
        String session = loginManager.getLoginSession().getSession();
        String sn = loginManager.getLoginSession().getDeviceInfo().getSn();
        // This uid comes from the OneServer user info, while the transfer-history clear below
        // reads the uid from the device session's user info.
        String uid = loginManager.getOneServerUserInfo().getUid();
        String userName = loginManager.getLoginSession().getUserInfo().getName();

        OneServerDeleteUserAPI oneServerDeleteUserAPI = new OneServerDeleteUserAPI(session, sn, uid, userName);

        oneServerDeleteUserAPI.setDeleteUserListener(new OneServerDeleteUserAPI.OnDeleteUserListener() {
            @Override
            public void onStart(String action) {
            }

            @Override
            public void onSuccess(String result) {
                // Unlike unbind(), success is handled at once, also logs out of LoginManage and
                // disconnects CMAPI, and opens LoginActivity instead of the device list.
                ToastHelper.showToast(R.string.unbind_device_success);
                OneSpaceService service = MyApplication.getService();
                //清除本地db中的传输记录信息
                TransferHistoryDao.clear(
                        loginManager.getLoginSession().getUserInfo().getUid(),
                        loginManager.getLoginSession().getDeviceInfo().getSn()
                );
                service.notifyUserLogout();
                // logout() comes after the history clear, which reads the uid and sn from the
                // current login session.
                LoginManage.getInstance().logout();
                CMAPI.getInstance().disconnect();
                Intent intent = new Intent(DeviceManageActivity.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, errorMsg));
            }
        });
        oneServerDeleteUserAPI.deleteUser();
    }

    /**
     * 显示关机操作弹窗
     */
    private void showPowerDialog(final boolean isPowerOff) {
        // One dialog serves both actions; isPowerOff only picks the title and is passed unchanged
        // to doPowerOffOrRebootDevice on confirm.
        int titleRes;
        if (isPowerOff) {
            //确认关闭设备？
            titleRes = R.string.confirm_power_off_device;
        } else {
            //确认重启设备？
            titleRes = R.string.confirm_reboot_device;
        }
        new MiDialog.Builder(this)
                .title(titleRes)
                .content(R.string.warning_logout)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        doPowerOffOrRebootDevice(isPowerOff);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * 执行关闭或重启操作
     */
    private void doPowerOffOrRebootDevice(final boolean isPowerOff) {
        OneOSPowerAPI oneOSPowerAPI = new OneOSPowerAPI(LoginManage.getInstance().getLoginSession());
        oneOSPowerAPI.setOnPowerListener(new OneOSPowerAPI.OnPowerListener() {
            // Kept in the listener object, which is created anew for each request.
            private int timer;

            @Override
            public void onStart(String result) {
            }

            @Override
            public void onSuccess(String result, boolean isPowerOff) {
                // isPowerOff here is the callback's own parameter and shadows the method argument;
                // power-off gets timer 5 and reboot gets 40, and that value goes to showLoading
                // together with the dismiss listener.
                if (isPowerOff) {
                    timer = 5;
                } else {
                    timer = 40;
                }
                final int messageId;
                // Testing timer == 5 makes the same choice as isPowerOff, since 5 is only set for
                // power-off.
                if (timer == 5) {
                    // 关闭设备中
                    messageId = R.string.power_off_device;
                } else {
                    messageId = R.string.rebooting_device;
                }
                // Navigation waits for the loading dialog to be dismissed; both outcomes end in
                // gotoDeviceView, reboot with a tip view and power-off with a toast.
                showLoading(messageId, timer, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (isPowerOff) {
                            ToastHelper.showToast(R.string.success_power_off_device);
                            gotoDeviceView();
                        } else {
                            showTipView(R.string.success_reboot_device, true);
                            gotoDeviceView();
                        }
                    }
                });
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {

                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, errorMsg));
            }
        });

        // power(true) requests shutdown and power(false) a reboot; the rebuild-success dialog in
        // deviceSql also calls this method with false.
        oneOSPowerAPI.power(isPowerOff);
    }

    private void gotoDeviceView() {
        // The loading dialog stays up while the service drops its connection and the session is
        // logged out; 1500 ms later DeviceActivity is brought to the top, the dialog is closed and
        // this screen finishes.
        showLoading(R.string.loading_logout);
        //通过service将cm重新连接断开
        MyApplication.getService().notifyUserLogout();
        // 登出设备
        LoginManage.getInstance().logout();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // An exception while starting DeviceActivity is printed and swallowed, and in that
                // case dismissLoading and finish are skipped.
                try {
                    Intent intent = new Intent(DeviceManageActivity.this, DeviceActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    dismissLoading();
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1500);

    }

    /**
     * 加载SD卡和HD硬盘空间数值
     */
    private void getSataSpace() {
        // The session can be null when this runs, so it is fetched again from LoginManage before
        // the request is built.
        if (mLoginSession == null) {
            mLoginSession = LoginManage.getInstance().getLoginSession();
        }

        OneOSSpaceAPI oneOSSpaceAPI = new OneOSSpaceAPI(mLoginSession);

        oneOSSpaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String result) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String result, boolean isUpdate, OneOSHardDisk disk_sd, OneOSHardDisk disk_hd) {

                dismissLoading();
                long free_sd = disk_sd.getFree();
                long free_hd = disk_hd.getFree();
                // Shows the sum of both disks' free values; for example, free values of 1024 and
                // 2048 reach Utils.formatSize as 3072.
                mSataSpaceTv.setText(getResources().getString(R.string.txt_sata_free) + Utils.formatSize(free_sd + free_hd));
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                // access token 过期
                if (errorNo == -40001) {
                    // Error -40001 triggers a token refresh and a retry of this whole method 2000
                    // ms later, and this repeats for every reply with that code; any other error
                    // is only logged.
                    TokenManage.getInstance().refreshToken();
                    // 刷新access token 之后，重新获取数据，需要留时间间隔
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getSataSpace();
                        }
                    }, 2000);
                }
                dismissLoading();
                Log.e(TAG, "Query Server Disk Size Failure, errorMsg = " + errorMsg);
            }
        });
        oneOSSpaceAPI.query(true);
    }

    /**
     * cmd is passed to OneOSMysqlAPI.action unchanged; this class sends "status" and "rebuild",
     * and isFirst separates the silent check from onResume from the ones the user starts.
     */
    private void deviceSql(final String cmd, final boolean isFirst) {
        OneOSMysqlAPI oneOSMysqlAPI = new OneOSMysqlAPI(mLoginSession);
        oneOSMysqlAPI.setListener(new OneOSMysqlAPI.OnMysqlListener() {
            @Override
            public void onStart(String result) {
                // A loading dialog appears for a rebuild and for an interactive status check, but
                // not for the silent one.
                if (cmd.equalsIgnoreCase("rebuild")) {
                    showLoading(R.string.tip_sql_rebuild, false);
                } else if (cmd.equalsIgnoreCase("status")) {
                    if (!isFirst)
                        showLoading(R.string.tip_sql_checking, false);
                }
            }

            @Override
            public void onSuccess(String result, final int data) {
                // The loading dialog closes 350 ms later whatever the result, while the branches
                // below run at once.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                    }
                }, 350);

                if (isFirst) {
                    // Silent check: 0 shows normal, -1 or -2 shows abnormal, and any other value
                    // leaves mSqlTv unchanged.
                    if (data == 0) {
                        mSqlTv.setText(R.string.txt_device_sql_normal);
                    } else if (data == -1 || data == -2) {
                        mSqlTv.setText(R.string.txt_device_sql_abnormal);
                    }
                } else {
                    // Interactive check: 0 toasts "normal" after 350 ms; 1 reports a successful
                    // rebuild and offers a reboot through doPowerOffOrRebootDevice(false); any
                    // other value opens showRebuildDialog, so a status check returning -1 leads to
                    // a rebuild prompt.
                    if (data == 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(R.string.tip_sql_normal);
                            }
                        }, 350);

                    } else if (data == 1) {
                        //确认重启设备？
                        new MiDialog.Builder(DeviceManageActivity.this)
                                .title(R.string.tip_sql_rebuild_success)
                                .positive(R.string.confirm)
                                .onPositive(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog,
                                                        @NonNull DialogAction which) {
                                        dialog.dismiss();
                                        doPowerOffOrRebootDevice(false);
                                    }
                                })
                                .negative(R.string.cancel)
                                .onNegative(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else if (data != 0) {
                        showRebuildDialog();
                    }
                }
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                dismissLoading();
                // Silent checks drop the failure after closing the loading dialog; interactive
                // ones toast the error.
                if (isFirst)
                    return;
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, errorMsg));
            }
        });
        oneOSMysqlAPI.action(cmd);
    }


    /**
     * 显示修复数据弹窗
     */
    private void showRebuildDialog() {
        // Confirming runs deviceSql("rebuild", false), whose result goes through the same
        // interactive branches, so a returned 1 then offers a reboot.
        new MiDialog.Builder(this)
                .title(R.string.tip_sql_error_info)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        deviceSql("rebuild", false);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    /**
     * 设置设备名称
     */
    private void showModifyNameDialog() {
        // The current name serves both as the prefilled input and as the value used to skip an
        // unchanged submit.
        final String deviceName = mLoginSession.getDeviceInfo().getName();
        new MiDialog.Builder(this)
                .title(R.string.setting_modify_device_name)
                .inputMaxLength(30)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog,
                                                    @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            }
                )
                .input(getString(R.string.hint_new_folder), deviceName, false,
                        new MiDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MiDialog dialog, CharSequence input) {
                                String newname = input.toString();
                                // Names over 30 characters return before dismiss, so the dialog
                                // stays open for editing; the bound matches inputMaxLength(30).
                                if (newname.length() > 30) {
                                    ToastHelper.showToast(R.string.tip_device_name_too_long);
                                    return;
                                }
                                // An unchanged name closes the dialog without a request; for a new
                                // name the result arrives later through setDeviceName's listener.
                                if (!newname.equals(deviceName)) {
                                    setDeviceName(newname);
                                }
                                dialog.dismiss();
                            }
                        })
                .show();

    }

    private void setDeviceName(final String deviceName) {
        // Authenticates with the OneServer access token rather than the device session used by the
        // device-side requests.
        String accessToken = LoginManage.getInstance().getOneServerUserInfo()
                .getAccessToken();
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        OneServerDeviceNameAPI oneServerDeviceNameAPI = new OneServerDeviceNameAPI(
                accessToken, sn, deviceName);
        oneServerDeviceNameAPI.setSetNameListener(new OneServerDeviceNameAPI.OnSetNameListener() {
            @Override
            public void onStart(String result) {

            }

            @Override
            public void onSuccess(String result) {
                ToastHelper.showToast(getString(R.string.modify_succeed));
                mDeviceNameTv.setText(deviceName);
                // Success updates the label, the session's DeviceInfo and the stored row, so
                // onResume shows the new name.
                DeviceInfo deviceInfo = LoginManage.getInstance().getLoginSession().getDeviceInfo();
                deviceInfo.setName(deviceName);
                //更新数据库
                DeviceInfoDao.update(deviceInfo);
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, errorMsg));
            }
        });
        oneServerDeviceNameAPI.setDeviceName();
    }

    /**
     * action is the switch's new position; confirming sends "on" or "off", and cancelling puts the
     * switch back with setChecked(!action), which the isPressed guard keeps from re-triggering.
     */
    private void showLightDialog(final boolean action) {
        int title;
        if (action) {
            title = R.string.tip_open_linght;
        } else {
            title = R.string.tip_close_linght;
        }
        new MiDialog.Builder(this)
                .title(title)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        ledManage(action ? "on" : "off");
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        mLightSwitch.setChecked(!action);
                    }
                })
                .show();
    }

    /**
     * Message resource for the LED loading dialog, chosen per command in ledManage; it stays 0
     * until the first "on" or "off" command, and a "state" query does not change it.
     */
    private int lightLoading = 0;

    private void ledManage(final String cmd) {
        if (mLoginSession == null) {
            return;
        }
        OneOSLightStateAPI oneOSLightStateAPI = new OneOSLightStateAPI(mLoginSession);
        oneOSLightStateAPI.setOnListener(new OneOSLightStateAPI.OnLedStateListener() {
            @Override
            public void onStart(String action) {
                // A "state" query runs without a loading dialog; only "on" and "off" show one.
                if (!cmd.equals("state"))
                    showLoading(lightLoading);
            }

            @Override
            public void onSuccess(String result, boolean on) {
                // Success closes the loading dialog after 2000 ms and sets the switch to the state
                // the device reports.
                refreshListDelayed();
                mLightSwitch.setChecked(on);
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                dismissLoading();
                // On failure a state query leaves the switch on, and a command reverts it: a
                // failed "on" sets it off, a failed "off" sets it on.
                if (cmd.equals("state"))
                    mLightSwitch.setChecked(true);
                else
                    mLightSwitch.setChecked(cmd.equals("off"));

            }

        });
        // Assigned before manage() is called, because onStart reads lightLoading when the request
        // starts.
        if (cmd.equals("off"))
            lightLoading = R.string.tip_closing_plugin;
        else if (cmd.equals("on"))
            lightLoading = R.string.tip_opening_plugin;

        oneOSLightStateAPI.manage(cmd);
    }


    /*** 延迟关闭加载框 */
    private void refreshListDelayed() {
        // Shared by ledManage, doAuth and doStandby to close the loading dialog 2000 ms after a
        // success.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
            }
        }, 2000);
    }

    private void getAuthInfo(final String code) {

        // Sends the scanned code with the device session; the returned data string is shown in the
        // consent dialog, and the code itself is kept for doAuth.
        OneServerAuthInfoAPI oneServerAuthInfoAPI = new OneServerAuthInfoAPI(
                mLoginSession.getSession(), code);
        oneServerAuthInfoAPI.setOnGetCodeInfoListener(new OneServerAuthInfoAPI.OnGetCodeInfoListener() {
            @Override
            public void onSuccess(String result, String data) {
                showAuthDialog(data, code);
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, errorMsg));
            }
        });
        oneServerAuthInfoAPI.getCodeInfo();
    }

    private void showAuthDialog(String data, final String code) {
        // Outside touches do not cancel this dialog, so the request is only granted or refused
        // through its buttons.
        new MiDialog.Builder(this)
                .title(R.string.tips)
                .setTouchCancelable(false)
                .content(String.format(getString(R.string.setting_auth_others_login), data))//"是否允许此设备登录？"
                .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                doAuth(code);
            }
        })
                .negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        })
                .show();
    }

    private void doAuth(final String code) {
        // The device serial and LAN IP from the session are sent with the scanned code to permit
        // the other login.
        String oid = mLoginSession.getDeviceInfo().getSn();
        String pluginIP = mLoginSession.getDeviceInfo().getLanIp();
        OneServerPermitAPI oneServerPermitAPI = new OneServerPermitAPI(mLoginSession.getSession(),
                oid, code, pluginIP);

        oneServerPermitAPI.setRequestListener(new OneServerPermitAPI.OnRequestListener() {
            @Override
            public void onStart(String action) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String result) {
                refreshListDelayed();
                ToastHelper.showToast(R.string.tip_auth_login_success);
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, errorMsg));
            }
        });
        oneServerPermitAPI.auth();
    }

    private void doStandby(final String action) {
        OneOSStandbyAPI oneOSStandbyAPI = new OneOSStandbyAPI(mLoginSession);
        oneOSStandbyAPI.setOnListener(new OneOSStandbyAPI.OnStandbyListener() {
            @Override
            public void onStart(String result) {
                // action is "standby" or "active" from the switch; a loading dialog is shown for
                // anything other than "state".
                if (!action.equalsIgnoreCase("state"))
                    showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String result, boolean on) {
                refreshListDelayed();
                // The switch is synced to the reported state before a standby result leads away
                // from this screen.
                mStandbySwitch.setChecked(on);
                if (action.equalsIgnoreCase("standby")) {
                    gotoStandby();
                }
            }

            @Override
            public void onFailure(String result, int errorNo, String errorMsg) {
                dismissLoading();
                // 操作失败，恢复开关状态
                if (!action.equals("state"))
                    mStandbySwitch.setChecked(!mStandbySwitch.isChecked());

            }
        });
        oneOSStandbyAPI.operate(action);
    }

    private void gotoStandby() {
        // Downloads and uploads are cancelled and album and video backups stopped before
        // StandbyActivity opens; this screen then finishes, so Back does not return to it.
        OneSpaceService service = MyApplication.getService();
        service.cancelDownload();
        service.cancelUpload();

        service.stopBackupAlbum();
        service.stopBackupVideo();
        startActivity(new Intent(this, StandbyActivity.class));
        finish();
    }
}
