/*
 * Shows the bound device's serial number, MAC, user UID and LAN IP, and copies each one to the
 * clipboard on tap. onCreate reads the login session once. Each onResume refills the masked SN and
 * UID from that session and starts an asynchronous request whose callback stores and shows the IP.
 * The copy handlers read the unmasked SN and UID again, so the clipboard gets the full values
 * while the screen shows masked ones.
 */
package com.telvelia.yunpan.ui.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.OneOSGetMacAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class DeviceInfoActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceInfoActivity";
    private TextView mDeviceSnTv, mDeviceMacTv, mUidTv, mLocalIpTv;
    private LoginSession mLoginSession;
    private ClipboardManager myClipboard;
    /**
     * Holds the last clip built by onClick; each copy case replaces it before calling
     * setPrimaryClip.
     */
    private ClipData myClip;
    /**
     * Set only by the IP request's success callback, so it stays null until then and a copy_ip tap
     * before that does nothing.
     */
    private String localIP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_device_info);
        initSystemBarStyle();
        // Read once here; if it is null, initDatas finishes the activity and getLocalIP skips its
        // request on the next onResume.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.txt_device_info);
        titleBackLayout.setOnClickBack(this);
        mDeviceSnTv = $(R.id.tv_sn_info);
        mUidTv = $(R.id.tv_uid_info);
        mDeviceMacTv = $(R.id.tv_mac_info);
        mLocalIpTv = $(R.id.tv_ip_info);
        $(R.id.copy_sn, this);
        $(R.id.copy_mac, this);
        $(R.id.copy_uid, this);
        $(R.id.copy_ip, this);
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the values are shown again and the IP is fetched anew after
        // returning from another screen.
        initDatas();
        getLocalIP();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.copy_sn:
                String deviceSn = mLoginSession.getDeviceInfo().getSn();
                // An SN starting with n1 in any letter case is cut to its first ten characters
                // before copying, e.g. "N1ABCDEFGHXY" copies "N1ABCDEFGH"; other SNs are copied
                // whole.
                if (deviceSn.toLowerCase().startsWith("n1")) {
                    myClip = ClipData.newPlainText("text", deviceSn.substring(0, 10));
                }else {
                    myClip = ClipData.newPlainText("text", deviceSn);
                }
                myClipboard.setPrimaryClip(myClip);
                ToastHelper.showToast(getResources().getString(R.string.txt_device_sn) + getResources().getString(R.string.tip_copy_complete));
                break;
            case R.id.copy_mac:
                myClip = ClipData.newPlainText("text", mLoginSession.getDeviceInfo().getMac());
                myClipboard.setPrimaryClip(myClip);
                ToastHelper.showToast(getResources().getString(R.string.txt_device_mac) + getResources().getString(R.string.tip_copy_complete));
                break;
            case R.id.copy_uid:
                String uid = LoginManage.getInstance().getOneServerUserInfo().getUid();
                myClip = ClipData.newPlainText("text", uid);
                myClipboard.setPrimaryClip(myClip);
                ToastHelper.showToast(getResources().getString(R.string.txt_device_uid) + getResources().getString(R.string.tip_copy_complete));
                break;
            case R.id.copy_ip:
                // Nothing is copied and no toast appears until the IP request has succeeded with a
                // non-empty value.
                if (!EmptyUtils.isEmpty(localIP)) {
                    myClip = ClipData.newPlainText("text", localIP);
                    myClipboard.setPrimaryClip(myClip);
                    ToastHelper.showToast(getResources().getString(R.string.txt_device_ip) + getResources().getString(R.string.tip_copy_complete));
                }
                break;
        }
    }

    private void initDatas() {
        if (mLoginSession == null) {
            finish();
            return;
        }
        String deviceSn = mLoginSession.getDeviceInfo().getSn();
        String mac = mLoginSession.getDeviceInfo().getMac();
        String uid = LoginManage.getInstance().getOneServerUserInfo().getUid();
        // Needs at least six characters. For example, "AB12345678" becomes "AB12******". Only
        // the last six characters are masked.
        deviceSn = deviceSn.substring(0, deviceSn.length() - 6) + "******";
        // Masks the last three characters, e.g. "user12345" becomes "user12***"; the UID needs at
        // least three characters.
        uid = uid.substring(0, uid.length() - 3) + "***";
        mDeviceSnTv.setText(deviceSn);
        mUidTv.setText(uid);
        // The MAC is shown unmasked.
        mDeviceMacTv.setText(mac);

    }

    private void getLocalIP() {
        if (mLoginSession == null) {
            return;
        }
        OneOSGetMacAPI oneOSGetSystemAPI = new OneOSGetMacAPI(mLoginSession.getIp(), mLoginSession.getPort(), true);
        // The callbacks update localIP and the text view, so the copy_ip branch sees the value
        // from the latest successful request.
        oneOSGetSystemAPI.setOnGetMacListener(new OneOSGetMacAPI.OnGetMacListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag, String mac, String ip) {
                localIP = ip;
                mLocalIpTv.setText(localIP);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // A failure keeps the previous localIP and text and only shows a toast.
                String errorMsg = HttpErrorNo.getResultMsg(false, errorNo, strMsg);
                ToastHelper.showToast(errorMsg);
            }
        });
        oneOSGetSystemAPI.getMac();
    }
}
