/*
 * Runs the first-use flow. The start button launches a LAN scan, and the results are joined by MAC
 * into device entries with one entry per serial number. Those serials are checked against the
 * server, and only devices missing from its reply are passed to AddDeviceActivity; if none are
 * left, EmptyDeviceActivity opens instead. A network listener is added on resume and removed on
 * stop, when the scan is also halted. Exit and Back both disconnect CMAPI and finish after a 1.5 s
 * loading delay.
 */
package com.telvelia.yunpan.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSDevice;
import com.telvelia.yunpan.model.oneos.scan.OnScanDeviceListener;
import com.telvelia.yunpan.model.oneos.scan.ScanDeviceManager;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.OneServerCheckBindAPI;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.ui.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.valnerel.cmapi.CMAPI;

import org.json.JSONException;

public class StartUseActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "StartUseActivity";

    /**
     * Every device built from the latest scan; cleared at the start of each onScanOver so results
     * never carry over between scans.
     */
    private ArrayList<OneOSDevice> mDeviceLists = new ArrayList<>();
    /**
     * Set from the isWifi flag of each network change.
     */
    private boolean isWifiAvailable = true;
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean available, boolean isWifi) {
            isWifiAvailable = isWifi;
            // The dialog appears only when the network is unavailable, and the isDestroyed check
            // keeps it from being built on an activity that is already gone.
            if (!available && !isDestroyed()) {
                new MiDialog.Builder(StartUseActivity.this).title(R.string.tips)
                        .content(R.string.network_not_available)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog materialDialog, DialogAction dialogAction) {
                                materialDialog.dismiss();
                            }
                        }).show();
            }
        }

        @Override
        public void onStatusConnection(int ConnectStatus) {

        }
    };

    /**
     * Subset of mDeviceLists whose serials are absent from the server reply; an ArrayList, so the
     * Serializable cast below holds.
     */
    private List<OneOSDevice> mDeviceList = new ArrayList<>();

    private ScanDeviceManager mScanManager = new ScanDeviceManager(this, new OnScanDeviceListener() {
        @Override
        public void onScanStart() {
            // The loading dialog stays up through the server check until getDeviceInfo reaches a
            // result.
            showLoading(R.string.scanning_device);
        }

        @Override
        public void onScanning(String oldMac, String newSN) {

        }

        @Override
        public void onScanOver(Map<String, String> ips, Map<String, String> sns, boolean isScanAccessToken, boolean isScanReset) {

            mDeviceLists.clear();
            // Serials already added; a second MAC reporting the same serial is skipped, so the
            // first one in keySet iteration order wins.
            ArrayList snDatas = new ArrayList<>();

            for (String mac : sns.keySet()) {
                String sn = sns.get(mac);
                Log.d(TAG, "onScanOver over mac = " + mac + ", sn =" + sn);
                if (snDatas.contains(sn)) {
                    continue;
                }
                // A MAC with a serial but no IP entry yields no device; the break stops at the
                // first matching IP.
                for (String ipmac : ips.keySet()) {
                    String ip = ips.get(ipmac);
                    if (mac.equals(ipmac)) {
                        OneOSDevice dev = new OneOSDevice();
                        dev.deviceLanIP = ip;
                        dev.deviceSN = sn;
                        String sub = mac.replace(":", "");
                        // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", whose last four
                        // characters "EEFF" are appended to the app name; at least four characters
                        // must remain after removing the colons.
                        String subMac = sub.substring(sub.length() - 4, sub.length());
                        dev.deviceName = getResources().getString(R.string.app_name) + subMac;
                        mDeviceLists.add(dev);
                        snDatas.add(sn);
                        break;
                    }
                }
            }

            // An empty serial list here opens EmptyDeviceActivity directly without a server call.
            getDeviceInfo(snDatas);
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_use);
        initSystemBarStyle(R.color.white);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Halts any running scan once the screen is no longer visible.
        mScanManager.stop();
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    public void onBackPressed() {
        // Back runs the delayed logout, which finishes the screen after 1.5 s.
        doLogout();
    }

    private void initViews() {
        Button mStartUse = $(R.id.btn_start_use, this);
        TextView mToUnderstand = $(R.id.tv_to_understand, this);
        TextView mExitTv = $(R.id.tv_exit, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start_use:
                Log.d(TAG, " go to scan ...");
                mScanManager.start();
                break;
            case R.id.tv_to_understand:
                Log.d(TAG, " go to understand ...");
                break;
            case R.id.tv_exit:
                doLogout();
                break;
        }
    }

    /**
     * Three outcomes: no serials opens the empty screen; no server user info only dismisses
     * loading and stays here; otherwise the access token and serials go to the bind check.
     */
    private void getDeviceInfo(ArrayList snList) {
        if (snList == null || snList.isEmpty()) {
            dismissLoading();
            startActivity(new Intent(this, EmptyDeviceActivity.class));
            return;
        }
        if(LoginManage.getInstance().getOneServerUserInfo() == null){
            dismissLoading();
            return;
        }
        String token = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerCheckBindAPI api = new OneServerCheckBindAPI(token, snList);
        api.setOnListDeviceListener(new OneServerCheckBindAPI.OnListDeviceListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Failure only closes the loading dialog, leaving the user on this screen with no
                // navigation.
                dismissLoading();
            }

            @Override
            public void onSuccess(String code, ArrayList dataArray) throws JSONException {

                Log.d(TAG, "onSuccess: dataArray = " + dataArray);
                dismissLoading();
                mDeviceList.clear();
                // Example: scanned serials A, B and C with dataArray [B] leave A and C in
                // mDeviceList.
                for (int i = 0; i < mDeviceLists.size(); i++){
                    if(!dataArray.contains(mDeviceLists.get(i).deviceSN)){
                        mDeviceList.add(mDeviceLists.get(i));
                    }
                }
                // Decided by the filtered list: when every SN is in dataArray, the empty-device
                // screen opens.
                if(!mDeviceList.isEmpty()) {
                    Intent intent = new Intent(StartUseActivity.this, AddDeviceActivity.class);
                    intent.putExtra("deviceList", (Serializable)mDeviceList);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(StartUseActivity.this, EmptyDeviceActivity.class);
                    startActivity(intent);
                }

            }
        });
        api.list();
    }

    private void doLogout() {
        // Disconnects immediately; the delayed runnable only closes the dialog and finishes.
        CMAPI.getInstance().disconnect();
        showLoading(R.string.loading_logout);
        // The posted runnable runs on the UI thread after 1500 ms, and any exception it throws is
        // printed and swallowed.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                try {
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

}
