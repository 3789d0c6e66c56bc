/*
 * Lets the signed-in user pick a nearby device that is not yet bound and bind it to their account.
 * The device list comes either from a serializable "deviceList" intent extra or from a LAN scan.
 * Scan results are deduplicated by serial number, then checked with the server, which drops
 * serials that are already bound. Tapping a row makes it the single selection and enables the bind
 * button, while a QR scan returns a serial that is bound directly. After a successful bind the
 * CMAPI connection is dropped; the network-state listener then logs in on state 2 and, on state 1,
 * opens DeviceActivity and closes this screen.
 */
package com.telvelia.yunpan.ui.device;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.oneos.OneOSDevice;
import com.telvelia.yunpan.model.oneos.scan.OnScanDeviceListener;
import com.telvelia.yunpan.model.oneos.scan.ScanDeviceManager;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.OneServerBindAPI;
import com.telvelia.yunpan.model.oneserver.OneServerCheckBindAPI;
import com.telvelia.yunpan.model.oneserver.OneServerDeviceNameAPI;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.LoginActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.StickListView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

import org.json.JSONException;

/**
 * Implements OnClickListener for the title back button, refresh, bind and QR-scan views,
 * dispatched by view id in onClick.
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "AddDeviceActivity";

    /**
     * Request code for CaptureActivity; onActivityResult only acts on results that carry this code
     * together with RESULT_OK.
     */
    private static final int SCANNIN_GREQUEST_CODE = 666;

    public static final int BUILD_VPN_REQUEST = 1;

    private StickListView mListView;

    private DeviceListAdapter mAdapter;
    /**
     * Every device found by the last scan, one per serial number, before already-bound serials are
     * removed; getDeviceInfo filters it into mDeviceList.
     */
    private ArrayList<OneOSDevice> mScanDeviceList = new ArrayList<>();

    /**
     * Set true only by a successful bind, so the state-2 callback logs into CMAPI only after this
     * screen has bound a device; nothing here resets it.
     */
    private boolean isAutoLoginMnet = false;

    /**
     * Rows the adapter shows; filled from the intent extra or by getDeviceInfo, and the selected
     * flags on its devices drive selectedSn.
     */
    private List<OneOSDevice> mDeviceList = new ArrayList<>();

    private EmptyLayout mEmptyLayout;
    private Button mBindDeviceBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_add_device);
        initSystemBarStyle();
        initView();
    }

    /**
     * 网络连接状态改变监视
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isAvailble, boolean isWifiAvailble) {
            // Warns only when connectivity is lost and this screen is in front, so a background
            // instance stays silent.
            if (!isAvailble && ActivityCollector.isForeground(AddDeviceActivity.this)) {
                ToastHelper.showToast(R.string.network_not_available);
            }
        }

        @Override
        public void onStatusConnection(int state) {
            // Credentials are read on every status change, before the state is checked, but only
            // the state-2 branch uses them.
            String mnetUserName = LoginManage.getInstance().getOneServerUserInfo().getMnetUsername();
            String mnetPassword = LoginManage.getInstance().getOneServerUserInfo().getMnetPassword();
            if (state == 2) {        // 注册完成
                if (isAutoLoginMnet) {
                    CMAPI.getInstance().login(AddDeviceActivity.this, mnetUserName, mnetPassword,1,resultListener);
                }
            } else if (state == 1) {    // 打开盟联
                // Closes the bind flow: clears the loading dialog that doBind's success path
                // leaves open and replaces this screen with DeviceActivity.
                dismissLoading();
                Intent intent1 = new Intent(AddDeviceActivity.this, DeviceActivity.class);
                startActivity(intent1);
                finish();
            }
        }
    };

    //自动登陆
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int error) {
            // Codes 0 and 1 neither dismiss the loading dialog nor show a toast. Every other code
            // dismisses it and shows a message: 6 and 5 get specific texts, and the rest show the
            // raw code.
            if (error == 0 || error ==1){
            }else if (error == 6){
                //密码错误
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_password_error));
            }else if (error == 5){
                //用户不存在
                dismissLoading();
                ToastHelper.showToast(getString(R.string.tip_user_no_exist));
            }else {
                dismissLoading();
              ToastHelper.showToast("error code: " +String.valueOf(error));
            }
            // Logged for every code, including the silent 0 and 1.
            Log.d(TAG, "resultListener onError: "+error);
        }

    };


    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with removal in onDestroy, so the listener keeps receiving state
        // changes while the activity is paused or in the background.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
  }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the scanner that initView or the refresh button may have started, before the
        // network listener is removed.
        mScanManager.stop();
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Built as a field initializer with this activity as context. start() is called from initView
     * and the refresh button, and onScanOver turns the result maps into mScanDeviceList.
     */
    private ScanDeviceManager mScanManager = new ScanDeviceManager(this, new OnScanDeviceListener() {
        @Override
        public void onScanStart() {
            showLoading(R.string.scanning_device);
        }

        @Override
        public void onScanning(String IP, String MAC) {
        }

        @Override
        public void onScanOver(Map<String, String> all, Map<String, String> map, boolean isDirectlyHasBind, boolean hasError) {
            // The list is rebuilt from scratch on each scan. sns both collects the serials sent to
            // the server check and skips keys whose serial was already added.
            mScanDeviceList.clear();
            ArrayList<String> sns = new ArrayList<>();
            Set<String> macs = map.keySet();
            Iterator<String> macit = macs.iterator();
            while (macit.hasNext()) {
                String mac = macit.next();
                String sn = map.get(mac);
                if (sns.contains(sn)) {
                    continue;
                }
                Set<String> ips = all.keySet();
                Iterator<String> it = ips.iterator();
                while (it.hasNext()) {
                    String ip = it.next();
                    String m = all.get(ip);
                    // A device is kept only if the same key exists in all. That entry's value
                    // becomes deviceLanIP, and the first match ends the inner search.
                    if (mac.equals(ip)) {
                        OneOSDevice Device = new OneOSDevice();
                        Device.deviceLanIP = m;
                        Device.deviceSN = sn;
                        String MAC = mac.replace(":", "");
                        // The name suffix is the last four characters of the key with colons
                        // removed. For example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF, giving
                        // EEFF. A key shorter than four characters after removal makes substring
                        // throw.
                        String ID = MAC.substring(MAC.length() - 4, MAC.length());
                        Device.deviceName = getResources().getString(R.string.app_name) + ID;
                        mScanDeviceList.add(Device);
                        sns.add(sn);
                        break;
                    }
                }
            }
            // Loading is dismissed before the server check, so the list only appears once
            // getDeviceInfo succeeds. With no matches the empty layout is shown and mDeviceList
            // keeps its previous contents.
            dismissLoading();
            if (sns.isEmpty()) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                getDeviceInfo(sns);
            }
        }
    });


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_title_left:
                finish();
                break;
            case R.id.refresh:
                // Refresh disables bind and clears selectedSn before rescanning, since the rows
                // are about to be replaced.
                mBindDeviceBtn.setBackground(getResources().getDrawable(R.drawable.button_primary_d));
                mBindDeviceBtn.setClickable(false);
                selectedSn = null;
                mScanManager.start();
                break;
            case R.id.bind_device:
                // Bind acts only when a row is selected; the button is also made unclickable
                // whenever the selection is cleared.
                if (selectedSn != null)
                doBind(selectedSn);
                break;
            case R.id.layout_scan_qr:
                Intent intent = new Intent(this, CaptureActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                break;
            default:
                break;

        }
    }

    private void initView() {
        initTitleLayout();
        initEmptyLayout();
        TextView refresh = $(R.id.refresh,this);
        mBindDeviceBtn = $(R.id.bind_device,this);
        // Bind stays disabled until the row listener selects a device.
        mBindDeviceBtn.setClickable(false);
        mListView = ($(R.id.listview_devices));
        mAdapter = new DeviceListAdapter(this);
        mListView.setAdapter(mAdapter);
        RelativeLayout layout_scan_qr = $(R.id.layout_scan_qr,this);

        Intent intent = getIntent();
        if (intent != null) {
            // With no list extra a scan starts. An empty list only shows the empty layout. A
            // non-empty list shows the list view with its devices.
            ArrayList<OneOSDevice> list = (ArrayList<OneOSDevice>) intent.getSerializableExtra("deviceList");
            if (list == null) {
                mScanManager.start();
            } else if (list.isEmpty()) {
                mEmptyLayout.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
            } else {
                mDeviceList.addAll(list);
                mEmptyLayout.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void initTitleLayout() {
        TitleBackLayout mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.txt_bind_device);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setLeftTextVisible(false);
        mRootView = mTitleLayout;
    }

    private void initEmptyLayout() {
        // The empty layout starts hidden; scan results and the intent extra decide when it
        // replaces the list.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImageShow(false);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_near_device);
    }

    /**
     * Renders mDeviceList with one reusable ViewHolder per row and keeps at most one device
     * selected.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DeviceListAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (mDeviceList != null)
                return mDeviceList.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int i) {
            // Returns the position itself, not the device; the code here reads devices from
            // mDeviceList directly.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_listview_devices_scan, null);

                holder = new ViewHolder();

                holder.mDevice_icon = $(convertView, R.id.iv_device);
                holder.mDevice_name = $(convertView, R.id.tv_device_name);
                holder.mDevice_status = $(convertView, R.id.tv_device_sn);
                holder.mDevice_ip = $(convertView, R.id.tv_device_ip);
                holder.mDevice_ver = $(convertView, R.id.tv_device_version);
                holder.mDevice_check = $(convertView, R.id.device_check);
                holder.mDevice_nav = $(convertView, R.id.device_nav_layout);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // the position tag must follow recycled views
            holder.mDevice_nav.setTag(i);

            OneOSDevice mDevice = mDeviceList.get(i);

            holder.mDevice_name.setText(mDevice.deviceName);
            holder.mDevice_status.setText(mDevice.deviceSN);
            holder.mDevice_ip.setText(mDevice.deviceLanIP);
            holder.mDevice_ver.setText(mDevice.deviceVer);

            // The check icon mirrors the device's selected flag, so after notifyDataSetChanged
            // every row redraws its current state.
            if (mDevice.isDeviceSelected()) {
                holder.mDevice_check.setImageResource(R.drawable.icon_selct_s);
            } else {
                holder.mDevice_check.setImageResource(R.drawable.icon_selct_n);
            }

            // One listener is shared by all rows and learns which row was tapped from the nav
            // view's position tag.
            holder.mDevice_nav.setOnClickListener(listener);

            return convertView;
        }

        class ViewHolder {
            ImageView mDevice_icon;
            TextView mDevice_name;
            TextView mDevice_status;
            TextView mDevice_ip;
            TextView mDevice_ver;
            ImageView mDevice_check;
            RelativeLayout mDevice_nav;
        }

        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks every row so the tapped one toggles and all others are deselected. For
                // example, tapping row 2 while row 0 is selected clears row 0 and selects row 2,
                // and tapping a selected row deselects it and disables bind.
                int i = (int) v.getTag();
                for (int j = 0; j < mDeviceList.size(); j++) {
                    if (i == j) {
                        OneOSDevice mDevice = mDeviceList.get(i);
                        boolean isCheck = mDevice.deviceSelected;
                        if (isCheck) {
                            mBindDeviceBtn.setBackground(getResources().getDrawable(R.drawable.button_primary_d));
                            mBindDeviceBtn.setClickable(false);
                            selectedSn = null;
                            selectedName = null;
                        } else {
                            mBindDeviceBtn.setBackground(getResources().getDrawable(R.drawable.selector_button_telvelia_blue));
                            mBindDeviceBtn.setClickable(true);
                            selectedSn = mDevice.deviceSN;
                            selectedName = mDevice.deviceName;
                        }
                        mDevice.setDeviceSelected(!isCheck);
                    } else {
                        mDeviceList.get(j).setDeviceSelected(false);
                    }
                }
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Serial and name of the row picked in the list, null when nothing is selected; doBind sends
     * selectedName along with whatever serial it is given.
     */
    private String selectedSn = null;
    private String selectedName = null;

    private void doBind(String sn) {
        showLoading(R.string.loading_bind);
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        // The name sent is selectedName from the list, so a bind started from a QR serial carries
        // the name of the row last selected, or null.
        OneServerBindAPI api = new OneServerBindAPI(accessToken, sn, selectedName);
        api.setOnBindListener(new OneServerBindAPI.OnBindListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String msg) {
                Log.d(TAG, "doBind onSuccess...... ");
                // Loading stays up on success. This flag arms the state-2 login in
                // mNetworkListener, and that listener's state-1 branch is what dismisses the
                // dialog.
                isAutoLoginMnet = true;
                ToastHelper.showToast(getString(R.string.tip_bind_success));
                CMAPI.getInstance().disconnect();
            }

            @Override
            public void onFailure(String tag, int statusCode, String error_msg) {
                dismissLoading();
                // error -40010 is not shown to the user
                if (statusCode != -40010) {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(statusCode, error_msg));
                }
            }
        });
        api.bind();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful CaptureActivity result is handled; its extras must hold an "sn"
        // string, and an empty one is ignored.
        if (requestCode == SCANNIN_GREQUEST_CODE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            Log.d(TAG, "run: result= " + bundle.getString("sn"));
            if (!bundle.getString("sn").isEmpty()) {
                // The scanned serial is bound directly, bypassing both the list selection and the
                // already-bound check.
                doBind(bundle.getString("sn"));
            }
        }
    }

    private void setDeviceName(String name, String sn) {
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerDeviceNameAPI setDeviceName = new OneServerDeviceNameAPI(accessToken, sn, name);
        setDeviceName.setSetNameListener(new OneServerDeviceNameAPI.OnSetNameListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String msg) {
                ToastHelper.showToast(getString(R.string.tip_bind_success));
                CMAPI.getInstance().disconnect();
            }

            @Override
            public void onFailure(String tag, int statusCode, String error_msg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, statusCode, error_msg));
            }
        });
        setDeviceName.setDeviceName();
    }

    /**
     * Asks the server which scanned serials are already bound and shows only the rest.
     */
    private void getDeviceInfo(final ArrayList<String> snList) {

        OneServerUserInfo info = LoginManage.getInstance().getOneServerUserInfo();
        // With no signed-in server user there is no token, so the user is sent to LoginActivity
        // and this screen closes.
        if (info == null) {
            startActivity(new Intent(AddDeviceActivity.this, LoginActivity.class));
            finish();
            return;
        }
        String accessToken = info.getAccessToken();

        OneServerCheckBindAPI api = new OneServerCheckBindAPI(accessToken, snList);
        api.setOnListDeviceListener(new OneServerCheckBindAPI.OnListDeviceListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String msg, ArrayList dataArray) throws JSONException {
                Log.d(TAG, "onSuccess: dataArray = "+dataArray);

                // mDeviceList is rebuilt from mScanDeviceList, dropping any device whose serial
                // appears in dataArray. For example, scanned serials A, B and C with dataArray [B]
                // leave A and C.
                if (mDeviceList != null) {
                    mDeviceList.clear();
                }
                for (int i = 0; i < mScanDeviceList.size(); i++) {
                    if (!dataArray.contains(mScanDeviceList.get(i).deviceSN)) {
                        mDeviceList.add(mScanDeviceList.get(i));
                    }
                }
                if (!mDeviceList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mListView.setVisibility(View.GONE);
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String tag, int statusCode, String error_msg) {
            }
        });
        api.list();
    }
}
