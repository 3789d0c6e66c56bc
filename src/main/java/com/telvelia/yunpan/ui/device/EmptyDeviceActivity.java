/*
 * Runs a manual LAN scan for devices and hands the ones not in the server's bind-check result to
 * AddDeviceActivity. A scan started from btn_restart_scan shows a loading dialog. Its onScanOver
 * pairs each found MAC's serial number with that MAC's IP, keeping one device per serial number,
 * and getDeviceInfo then sends those serial numbers to the server's bind check. The success
 * callback drops each device whose SN the server returns and starts AddDeviceActivity with the
 * rest.
 */
package com.telvelia.yunpan.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.oneos.OneOSDevice;
import com.telvelia.yunpan.model.oneos.scan.OnScanDeviceListener;
import com.telvelia.yunpan.model.oneos.scan.ScanDeviceManager;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.OneServerCheckBindAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.MyClickSpanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class EmptyDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = EmptyDeviceActivity.class.getSimpleName();
    /**
     * Devices left after the server check; this is the list sent to AddDeviceActivity.
     */
    private List<OneOSDevice> mDeviceList = new ArrayList<>();
    /**
     * All devices from the latest scan, one per SN; cleared at the start of each onScanOver.
     */
    private ArrayList<OneOSDevice> mDeviceLists = new ArrayList<>();
    private ScanDeviceManager mScanManager = new ScanDeviceManager(this, new OnScanDeviceListener() {
        @Override
        public void onScanStart() {
            showLoading(R.string.scanning_device);
        }

        @Override
        public void onScanning(String deviceInfo, String message) {

        }

        @Override
        public void onScanOver(Map<String, String> macToIpMap, Map<String, String> macToSnMap, boolean findOne, boolean findMultiple) {

            mDeviceLists.clear();
            ArrayList<String> deviceSNS= new ArrayList<>();
            // Example: with SN map {A: S1, B: S1, C: S2} and IP map {A: ipA, C: ipC}, two devices
            // result, S1 at ipA and S2 at ipC. If B is visited first, it has no IP entry and adds
            // nothing, and A then adds S1.
            for (String mac : macToSnMap.keySet()){
                String sn = macToSnMap.get(mac);
                Log.d(TAG, "onScanOver: mac = " + mac);
                Log.d(TAG, "onScanOver: sn = " + sn);
                // An SN is recorded only after a device is added, so a MAC lacking an IP entry
                // does not block a later MAC with the same SN.
                if (!deviceSNS.contains(sn)){
                    for (String deviceMac : macToIpMap.keySet()){
                        String deviceIp = macToIpMap.get(deviceMac);
                        if (mac.equals(deviceMac)){
                            OneOSDevice device = new OneOSDevice();
                            device.deviceLanIP = deviceIp;
                            device.deviceSN = sn;
                            device.deviceName = getString(R.string.app_name);
                            mDeviceLists.add(device);
                            deviceSNS.add(sn);
                            break;
                        }
                    }
                }
            }

            // Called even when nothing was found; the SN list is then empty and the success
            // callback just dismisses loading.
            getDeviceInfo(deviceSNS);

        }
    });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_empty);
        initSystemBarStyle(R.color.white);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScanManager.stop();
    }

    private void initView() {
        ImageButton ibtn_back = $(R.id.ibtn_back, this);
        Button btn_restart_scan = $(R.id.btn_restart_scan, this);
        Button btn_qr_scan = $(R.id.btn_qr_scan, this);
        TextView text_two = $(R.id.text_two);
        // Passes this activity as the click listener; the text_two case in onClick opens
        // FaultReasonActivity.
        MyClickSpanUtils.setTextHighLightWithClick(text_two, getResources().getString(R.string.tip_no_found_device), getResources().getString(R.string.txt_high_light_not_found_reason), true, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                finish();
                break;
            case R.id.btn_restart_scan:
                mScanManager.start();
                break;
            case R.id.text_two:
                startActivity(new Intent(EmptyDeviceActivity.this, FaultReasonActivity.class));
                break;
            case R.id.btn_qr_scan:
                startActivity(new Intent(EmptyDeviceActivity.this, CaptureActivity.class));
                break;
        }
    }

    private void getDeviceInfo(ArrayList<String> deviceSNS) {
            OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
        // Without a logged-in user no server check is made and the scan's loading dialog is
        // closed.
        if (oneServerUserInfo == null){
            dismissLoading();
            return;
        }
        String accessToken = oneServerUserInfo.getAccessToken();
        OneServerCheckBindAPI oneServerCheckBindAPI = new OneServerCheckBindAPI(accessToken,deviceSNS);
        oneServerCheckBindAPI.setOnListDeviceListener(new OneServerCheckBindAPI.OnListDeviceListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, ArrayList dataArray) throws JSONException {
                Log.d(TAG, "onSuccess: dataArray = " + dataArray);
                if (!mDeviceLists.isEmpty()){
                    mDeviceList.clear();
                    for (int i = 0; i < mDeviceLists.size();i++){
                        // Scanned S1 and S2 with a response containing S1 sends only S2. If every
                        // device is left out, AddDeviceActivity still starts, with an empty list.
                        if (!dataArray.contains(mDeviceLists.get(i).deviceSN)){
                            mDeviceList.add(mDeviceLists.get(i));
                        }
                    }
                    Intent intent = new Intent(EmptyDeviceActivity.this,AddDeviceActivity.class);
                    // The cast relies on mDeviceList being an ArrayList, which is Serializable.
                    intent.putExtra("deviceList",(Serializable)mDeviceList);
                    startActivity(intent);
                }else {
                    dismissLoading();
                }
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                Log.e(TAG, "onFailure: errorNo = " + errorNo + ", msg = " + strMsg);
                dismissLoading();
                Toast.makeText(EmptyDeviceActivity.this, strMsg, Toast.LENGTH_SHORT).show();
            }
        });
        oneServerCheckBindAPI.list();
    }

}
