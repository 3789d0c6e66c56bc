/*
 * Lets the user choose whether the USB and download folders are in the DLNA scan paths. On resume
 * it reads the device's default and appended paths and sets the two switches from the appended
 * list. A user toggle asks for confirmation; confirming writes a new appended list and, once the
 * write succeeds, asks the device to rescan, while cancelling reloads the config so the switches
 * go back. Every device call is skipped without a login session or below version 5010301.
 */
package com.telvelia.yunpan.ui.tool.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaAPI;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaConfAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DlnaPathActivity extends BaseActivity {
    private final static String TAG = "DlnaPathActivity";

    /**
     * Appended paths that map to the two switches; any other appended path is kept unchanged when
     * the list is rewritten.
     */
    private static final String DOWNLOAD_PATH = "/sata/download/complete";
    private static final String USB_PATH = "/sata/usbdisk";

    private Switch mUSBSwitch;
    private Switch mDownloadSwitch;

    /**
     * Both lists are refilled from the server on each successful config reply; only the appended
     * list feeds updatePath().
     */
    private ArrayList<String> mDefalutPathList = new ArrayList<>();
    private ArrayList<String> mAppendPathList = new ArrayList<>();

    /**
     * Both switches open the same confirmation; the switch already shows its new position, and
     * updatePath() reads that position.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Skips changes made by setChecked() when the config loads, so only user taps ask for
            // confirmation.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {

                case R.id.btn_usb:
                    showSureDialog();

                    break;
                case R.id.btn_download:
                    showSureDialog();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlna_path);

        initSystemBarStyle();
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null argument makes this a read-only load that only sets the switches.
        dlnaConf(null);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout rl = $(R.id.layout_title);
        rl.setLeftTextVisible(false);
        rl.setOnClickBack(this);
        rl.setTitle(R.string.text_path_setting_dlna);
        rl.setRightTxtVisible(View.VISIBLE);

        mUSBSwitch = $(R.id.btn_usb);
        mUSBSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mDownloadSwitch = $(R.id.btn_download);
        mDownloadSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // The public path screen needs version 5010301 or higher and an admin session; older
        // devices get an update toast instead.
        Button mUserBtn = $(R.id.btn_public_path_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginSession loginSession = LoginManage.getInstance().getLoginSession();
                if (loginSession == null){
                    return;
                }
                int version = loginSession.getOneOSInfo().getVerno();
                boolean isAdmin = loginSession.isAdmin();
                    if (version >= 5010301) {
                        if(isAdmin) {
                            Intent intent = new Intent(DlnaPathActivity.this, DlnaPubPathActivity.class);
                            startActivity(intent);
                        }else {
                            showAdminDialog();
                        }
                    } else {
                        ToastHelper.showToast(R.string.tip_device_ver_need_update);
                    }
            }
        });
    }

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
                }).show();
    }


    /**
     * With guestPathList null this only reads the config; with a list it hands the list to the API
     * before conf(), and a successful reply also triggers reloadDlna().
     */
    private void dlnaConf(final ArrayList guestPathList) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null){
            return;
        }
        int version = loginSession.getOneOSInfo().getVerno();
        if(version >= 5010301) {
            OneOSDlnaConfAPI api = new OneOSDlnaConfAPI(loginSession);
            OneOSDlnaConfAPI.OnConfListener listener = new OneOSDlnaConfAPI.OnConfListener() {
                @Override
                public void onStart(String pkg) {

                }

                @Override
                public void onSuccess(String pkg, JSONArray defalutPath, JSONArray appendPath) {

                    // Clearing first keeps repeated loads from piling up duplicate entries.
                    mDefalutPathList.clear();
                    mAppendPathList.clear();
                    for (int i = 0; i < defalutPath.length(); i++) {
                        try {
                            String path = (String) defalutPath.get(i);
                            mDefalutPathList.add(path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    for (int i = 0; i < appendPath.length(); i++) {
                        try {
                            String path = (String) appendPath.get(i);
                            mAppendPathList.add(path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    //根据追加路径设置开关状态
                    if (mAppendPathList.contains(DOWNLOAD_PATH)) {
                        mDownloadSwitch.setChecked(true);

                    } else {
                        mDownloadSwitch.setChecked(false);
                    }

                    if (mAppendPathList.contains(USB_PATH)) {
                        mUSBSwitch.setChecked(true);
                    } else {
                        mUSBSwitch.setChecked(false);
                    }
                    // A rescan is asked for only after a write, not after a plain read.
                    if (guestPathList != null) {
                        reloadDlna();
                    }

                }

                @Override
                public void onFailure(String pkg, int executeResult, String resultErr) {

                }
            };

            api.setListener(listener);
            if (guestPathList != null) {
                api.setPath(guestPathList);
            }
            api.conf();

        }
    }


    /**
     * Confirm writes the switch positions to the device; cancel re-reads the config, which puts
     * the switches back to the stored state.
     */
    private void showSureDialog() {
        new MiDialog.Builder(DlnaPathActivity.this)
                .title(R.string.tips)
                .content(R.string.tip_sure_dlna_path)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        updatePath();
                        dialog.dismiss();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dlnaConf(null);
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Example: appended ["/sata/usbdisk", "/music"], user turns USB off with download on: the list
     * sent is ["/sata/download/complete", "/music"]. Default paths are not included.
     */
    private void updatePath() {
        ArrayList pathList = new ArrayList();


        //设置自定义路径
        if (mUSBSwitch.isChecked()) {
            pathList.add(USB_PATH);
        }

        if (mDownloadSwitch.isChecked()) {
            pathList.add(DOWNLOAD_PATH);
        }

        // Other appended paths are carried over; the two switch paths are dropped here, ignoring
        // case, so they are never added twice and an unchecked one is removed.
        for (String appendPath : mAppendPathList) {
            //用户手动添加并同步的路径
            if (!appendPath.equalsIgnoreCase(USB_PATH) && !appendPath.equalsIgnoreCase(DOWNLOAD_PATH))
                pathList.add(appendPath);
        }
        dlnaConf(pathList);
    }
    /**
     * Sends the rescan command so the device picks up the new path list; skipped without a session
     * or below version 5010301.
     */
    private void reloadDlna() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null){
            return;
        }
        int version = loginSession.getOneOSInfo().getVerno();
        if (version >= 5010301){
            OneOSDlnaAPI api = new OneOSDlnaAPI(loginSession);
            api.cmd("rescan");
        }
    }
}
