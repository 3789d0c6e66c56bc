/*
 * Shows the devices bound to the signed-in account in a pull-to-refresh list and logs into the one
 * the user taps. getDevice first copies the device list held by CMAPI into devicesList. It then
 * asks the server for the account's devices and matches each entry to that copy by domain to get
 * its WAN and LAN addresses, marking entries with no match as offline. A tapped row goes through
 * doLogin, which stores the new LoginSession and then runs userExperiencePlan; that either shows
 * the opt-in dialog or continues to gotoMainActivity. The isChangeDevice flag from the launch
 * intent sets the title, what back does, and whether the current device is flagged in the list.
 */
package com.telvelia.yunpan.ui.device;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.dao.DeviceInfoDao;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSDevice;
import com.telvelia.yunpan.model.oneos.api.OneOSAccessAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSUserExperienceAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerListDeviceAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.tool.WebViewActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.EventObserver;
import net.valnerel.cmapi.protocal.ResultListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描  述：设备列表相关，登录账号后获取设备列表<br>
 * 包结构：{@link com.telvelia.yunpan.ui.device}
 */

public class DeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DeviceActivity";

    public static final int BUILD_VPN_REQUEST = 1;

    private PullToRefreshListView mPullRefreshListView;

    private DeviceListAdapter mAdapter;

    /**
     * Scratch list that is rebuilt from each server reply and then copied into mDeviceList. The
     * adapter never reads this list directly.
     */
    private ArrayList<OneOSDevice> mDeviceLists = new ArrayList<OneOSDevice>();

    private LoginSession mLoginSession;

    private Intent uploadIntent = null;

    /**
     * Copy of the CMAPI device list, refilled at the start of every getDevice call. getDeviceIP
     * and getDeviceLanIP search it by domain, so it must be filled before the server reply is
     * parsed.
     */
    private List<Device> devicesList = new ArrayList<Device>();

    /**
     * Read from the launch intent in initView. When true, back only finishes this screen, the row
     * for the session's device is flagged, and tapping that row closes the screen instead of
     * logging in again.
     */
    private boolean isChangeDevice = false; //是否切换设备
    /**
     * On losing the network it only shows a toast, and only while this activity is in the
     * foreground. The connection-status callback reacts to two values and ignores every other
     * value.
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isAvailable, boolean hasChanged) {
            if (!isAvailable) {
                if (ActivityCollector.isForeground(DeviceActivity.this)) {
                    ToastHelper.showToast(R.string.network_not_available);
                }
            }
        }

        @Override
        public void onStatusConnection(int status) {
            // Status 2 closes the screen. Status 1 reloads the list after 500 ms, posted through a
            // Handler on the thread that runs this callback.
            if (status == 2) {
                dismissLoading();
                finish();
            } else if (status == 1) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getDevice();
                    }
                }, 500);
            }
        }
    };
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int errorCode) {
            if (errorCode != 0 && errorCode != 1) {
                if (errorCode == 6) {
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_password_error));
                } else if (errorCode == 5) {
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_user_no_exist));
                } else {
                    dismissLoading();
                    ToastHelper.showToast("error code: " + String.valueOf(errorCode));
                }
            }
            Log.d(TAG, "resultListener onError: " + errorCode);
        }
    };
    /**
     * Backing list for DeviceListAdapter. Only a successful server reply replaces it, so after a
     * failed request the previous rows stay on screen.
     */
    private List<OneOSDevice> mDeviceList = new ArrayList<>();

    /**
     * Set by toUserExperienceText before the plan page opens. The next onResume shows the opt-in
     * dialog again once and then clears the flag.
     */
    private boolean isShowDialog = false;
    /**
     * Subscribed in onCreate and unsubscribed in onDestroy. It reloads only when CMAPI reports at
     * least one device, so a change to an empty list leaves the current rows in place.
     */
    private EventObserver observer = new EventObserver() {
        @Override
        public void onDeviceChanged() {
            Log.d(TAG, "======================onDeviceChanged=======================");
            List<Device> deviceList = new ArrayList<>();
            deviceList.addAll(CMAPI.getInstance().getDeviceList());

            if (!deviceList.isEmpty()) {
                getDevice();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ready_select_device);
        initSystemBarStyle();
        initView();

        // Pairs with the unsubscribe in onDestroy, so device changes are only received while this
        // activity exists.
        CMAPI.getInstance().subscribe(observer);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is fetched again after coming back from
        // AddDeviceActivity or the plan page.
        getDevice();
        if (isShowDialog) {
            addUserExperienceDialog();
            isShowDialog = false;
        }
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CMAPI.getInstance().unsubscribe(observer);
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            // The title's back arrow, the title's back text and the hardware back key (through
            // onBackPressed) all lead to doBackAction.
            case R.id.ibtn_back:
            case R.id.txt_title_back:
                doBackAction();
                break;
            case R.id.tv_title_right:
                Intent intent = new Intent(DeviceActivity.this, AddDeviceActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_nav_in_from_right, R.anim.slide_nav_out_to_left);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        doBackAction();
    }

    /**
     * Reads the intent extras before building the title, because both the title text and whether
     * an upload intent is kept depend on isChangeDevice.
     */
    private void initView() {
        Intent splashIntent = this.getIntent();
        if (splashIntent != null) {
            isChangeDevice = splashIntent.getBooleanExtra("isChangeDevice", false);
            mLoginSession = LoginManage.getInstance().getLoginSession();
            if (!isChangeDevice) {
                // The upload intent is only kept when choosing a device for the first time.
                // gotoMainActivity later forwards it to MainActivity.
                uploadIntent = splashIntent.getParcelableExtra("extra_upload_intent");
            }
        }
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setOnBackClickListener(this);
        layout.setLeftTextVisible(false);
        layout.setLeftTextOnClickListener(this);
        layout.setRightTxt(R.string.title_add_device);
        layout.setOnRightTxtClickListener(this);
        if (isChangeDevice)
            layout.setTitle(R.string.title_change_device);
        else
            layout.setTitle(R.string.title_device_list);
        mRootView = layout;

        mPullRefreshListView = $(R.id.listview_devices);
        // Only pull-down refresh is enabled, which reloads the whole list through getDevice.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                getDevice();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {

            }
        });

        ListView mListView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(mListView);
        mAdapter = new DeviceListAdapter(this);
        mListView.setAdapter(mAdapter);
    }

    /**
     * Builds the list in two steps: a synchronous copy of the CMAPI devices, then an asynchronous
     * server request whose listener fills the adapter. The server reply is parsed against the copy
     * taken in the first step.
     */
    private void getDevice() {
        devicesList.clear();
        devicesList.addAll(CMAPI.getInstance().getDeviceList());
        Log.d(TAG, "getDevice: " + devicesList);

        for (int i = 0; i < devicesList.size(); i++) {
            Log.d(TAG, "getDevice: " + devicesList.get(i).getDomain() + "  ||  "
                    + devicesList.get(i).getVip() + "  ||  " + devicesList.get(i).getDeviceType());
        }


        // Without OneServer user info there is no access token. In that case only the CMAPI copy
        // is refreshed, and the rows and loading state stay as they are.
        if (LoginManage.getInstance().getOneServerUserInfo() == null) {
            return;
        }

        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneServerListDeviceAPI listDeviceAPI = new OneServerListDeviceAPI(accessToken);
        listDeviceAPI.setOnListDeviceListener(new OneServerListDeviceAPI.OnListDeviceListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.getting_file_attr);
            }

            @Override
            public void onSuccess(String tag, JSONArray deviceList) throws JSONException {
                dismissLoading();
                mDeviceLists.clear();
                // The reply replaces what the adapter shows; an empty one empties the list.
                if (deviceList.length() != 0) {
                    for (int i = 0; i < deviceList.length(); i++) {
                        OneOSDevice itemDevice = new OneOSDevice();

                        JSONObject jsonObject = deviceList.getJSONObject(i);
                        // The domain is what joins the two sources. A server entry whose domain
                        // matches no CMAPI device gets an empty string for both addresses. For
                        // example, if the server lists domains a and b but CMAPI only knows b,
                        // then a ends up with an empty WAN IP.
                        String wanIP = getDeviceIP(jsonObject.getString("domain"));
                        String lanIP = getDeviceLanIP(jsonObject.getString("domain"));
                        itemDevice.setDeviceWanIP(wanIP);
                        itemDevice.setDeviceLanIP(lanIP);
                        itemDevice.setDeviceDomain(jsonObject.getString("domain"));
                        itemDevice.setDeviceSN(jsonObject.getString("sn"));
                        itemDevice.setIsAdmin(jsonObject.getInt("admin"));
                        // Starts with the app name as the label and replaces it with device.name
                        // only when that field is present and non-empty.
                        itemDevice.setDeviceName(getResources().getString(R.string.app_name));

                        if (!jsonObject.isNull("device")) {
                            String deviceName = jsonObject.getJSONObject("device").getString("name");
                            Log.d(TAG, "onSuccess: device name = " + deviceName);
                            if (!deviceName.isEmpty()) {
                                itemDevice.setDeviceName(deviceName);
                            }
                        }
                        // Online status depends only on whether getDeviceIP found a matching CMAPI
                        // device. An empty WAN IP is shown as offline, and doLogin later refuses
                        // it.
                        if (wanIP.equals(""))
                            itemDevice.setDeviceStatus(getResources().getString(R.string.txt_device_offline));
                        else {
                            itemDevice.setDeviceWanIP(wanIP);
                            itemDevice.setDeviceStatus(getResources().getString(R.string.txt_device_online));
                        }
                        mDeviceLists.add(itemDevice);
                    }
                }

                // The adapter list is replaced before notifyDataSetChanged so that the redraw sees
                // the new rows. onRefreshComplete then stops the pull spinner.
                mDeviceList.clear();
                mDeviceList.addAll(mDeviceLists);
                Log.d(TAG, "onSuccess: mDeviceList ==== " + mDeviceList);
                mAdapter.notifyDataSetChanged();
                mPullRefreshListView.onRefreshComplete();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                Log.d(TAG, "onFailure: errrNo is " + errorNo);
                // An expired token is recognised from the message text. The token is refreshed and
                // the whole getDevice is run again after 1500 ms. The loading indicator is not
                // dismissed on this path; the retried request's onStart shows it again.
                if (strMsg.contains("Invalid access token")) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                getDevice();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, 1500);

                } else {
                    // Any other failure keeps the rows already shown and just ends the loading and
                    // the pull state.
                    dismissLoading();
                    mAdapter.notifyDataSetChanged();
                    mPullRefreshListView.onRefreshComplete();
                }
                Log.d(TAG, "onFailure: errorMsg = " + strMsg);
            }
        });
        listDeviceAPI.list();
    }

    /**
     * Linear search by domain that returns the VIP of the first matching CMAPI device, or an empty
     * string when nothing matches or the copy is empty.
     */
    private String getDeviceIP(String domain) {
        for (int i = 0; i < devicesList.size(); i++) {
            if (domain.equals(devicesList.get(i).getDomain())) {
                Log.d(TAG, "device domain is " + devicesList.get(i).getDomain() + ", ip is " + devicesList.get(i).getVip());
                return devicesList.get(i).getVip();
            }
        }
        return "";
    }

    /**
     * Uses the same domain match. It starts from getPriIp and prefers dlt.peer_ip when that is
     * non-empty and does not contain the text "null". For example, with a peer_ip of "null" the
     * private IP is kept, while a real peer_ip replaces it.
     */
    private String getDeviceLanIP(String domain) {
        for (int i = 0; i < devicesList.size(); i++) {
            if (domain.equals(devicesList.get(i).getDomain())) {
                Log.d(TAG, "device domain is " + devicesList.get(i).getDomain() + ", ip is " + devicesList.get(i).getVip());
                String priIp = devicesList.get(i).getPriIp();
                Device.Dlt dlt = devicesList.get(i).getDlt();
                if (dlt != null) {
                    String pipPeer = dlt.peer_ip;
                    if (!EmptyUtils.isEmpty(pipPeer) && !pipPeer.contains("null")) {
                        priIp = pipPeer;
                    }
                }
                return priIp;
            }
        }
        return "";
    }

    /**
     * Logs into one listed device with the account's access token. Devices without a WAN IP get
     * the connection-refused dialog straight away, and no request is made.
     */
    private void doLogin(final OneOSDevice itemDevice) {
        final String wanIP = itemDevice.getDeviceWanIP();
        final String lanIp = itemDevice.getDeviceLanIP();
        final String deviceSN = itemDevice.getDeviceSN();
        final String deviceName = itemDevice.getDeviceName();
        String domain = itemDevice.getDeviceDomain();
        if (wanIP.isEmpty()) {
            dismissLoading();
            // The dialog is only built while the activity is alive, since showing a dialog on a
            // destroyed activity's window fails.
            if (!isDestroyed()) {
                new MiDialog.Builder(DeviceActivity.this)
                        .title(R.string.tips)
                        .content(R.string.connection_refused)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
            return;
        }

        // Assumes LoginManage still holds the OneServer user info. getDevice only builds rows when
        // that info is present.
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        OneOSAccessAPI onlineLoginAPI = new OneOSAccessAPI(wanIP, lanIp, "80", accessToken, null, deviceSN);
        Log.d(TAG, "doLogin: device name is " + deviceName);
        onlineLoginAPI.setDeviceName(deviceName);
        onlineLoginAPI.setOnLoginListener(new OneOSAccessAPI.OnAccessListener() {

            @Override
            public void onStart(String tag) {
                showLoading(R.string.device_logining, false);
            }

            // Copies the addresses and name from the tapped row into the session's DeviceInfo. It
            // stores the session globally before userExperiencePlan, because gotoMainActivity
            // reads it back from mLoginSession.
            @Override
            public void onSuccess(String tag, LoginSession session) {
                dismissLoading();
                mLoginSession = session;
                DeviceInfo deviceInfo = mLoginSession.getDeviceInfo();
                deviceInfo.setWanIp(wanIP);
                deviceInfo.setLanIp(lanIp);
                deviceInfo.setName(deviceName);
                LoginManage.getInstance().setLoginSession(mLoginSession);
                userExperiencePlan(-2);
            }

            @Override
            @TargetApi(17)
            public void onFailure(String tag, int errorNo, String err) {
                dismissLoading();
                // Refused connections and unknown hosts get the same dialog as an offline device.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!DeviceActivity.this.isDestroyed()) {
                        new MiDialog.Builder(DeviceActivity.this)
                                .title(R.string.tips)
                                .content(R.string.connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MiDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                } else {
                    // A 401 refreshes the token and retries this login after 1500 ms. Execution
                    // still continues to the checks below, so a toast can appear alongside the
                    // retry.
                    if (err.equals("Http error: 401")) {
                        TokenManage.getInstance().refreshToken();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doLogin(itemDevice);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }, 1500);
                    }
                    // For -40001, only the two known version texts get a dialog titled as a
                    // version error and showing the raw text. Other texts, and any other error
                    // number, get a toast from HttpErrorNo.getResultMsg.
                    if (errorNo == -40001) {
                        if (err.equalsIgnoreCase(getResources().getString(R.string.tip_version_error_one)) || err.equalsIgnoreCase(getResources().getString(R.string.tip_version_error_two))) {
                            new MiDialog.Builder(DeviceActivity.this)
                                    .title(R.string.tip_version_error)
                                    .content(err)
                                    .neutral(R.string.confirm)
                                    .onNeutral(new MiDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MiDialog dialog, DialogAction which) {
                                            dialog.dismiss();

                                        }
                                    })
                                    .show();
                        } else {
                            ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, err));
                        }

                    } else {
                        ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, err));
                    }

                }
            }
        });
        onlineLoginAPI.login(domain, deviceName);
    }

    /**
     * Writes the session into LoginManage and reloads the OneServer user info from the database by
     * the session's user name. When logged in, it tells the service and restarts the event thread,
     * then opens MainActivity.
     */
    private void gotoMainActivity() {
        LoginManage lm = LoginManage.getInstance();
        lm.setLoginSession(mLoginSession);
        LoginManage.getInstance().setOneServerUserInfo(OneServerUserInfoDao.query(mLoginSession.getUserInfo().getName()));
        if (lm.isLogin()) {
            OneSpaceService service = MyApplication.getService();
            // Without a running service it returns before navigating, so the user stays on this
            // screen.
            if (service == null) return;
            service.notifyUserLogin();
            EventMsgManager.getInstance().tryRestartThread();
        }
        Intent intent = new Intent(DeviceActivity.this, MainActivity.class);
        if (uploadIntent != null) {
            intent.putExtra("extra_upload_intent", uploadIntent);
        }
        // NEW_TASK together with CLEAR_TASK starts MainActivity as the only activity in a fresh
        // task. finishAll then closes every activity tracked by ActivityCollector, including this
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        ActivityCollector.finishAll();
    }

    /**
     * Non-admin sessions go straight to MainActivity. For admins, the request result decides: a
     * status of -1 shows the opt-in dialog, and any other status continues to MainActivity. A
     * failure shows a toast unless the error is -40012, and in both failure cases the user stays
     * here.
     */
    private void userExperiencePlan(int operation) {
        if (!mLoginSession.isAdmin()) {
            gotoMainActivity();
            return;
        }
        OneOSUserExperienceAPI request = new OneOSUserExperienceAPI(mLoginSession);
        request.setOnListener(new OneOSUserExperienceAPI.OnSwitchListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag, int currentStatus) {
                if (currentStatus == -1) {
                    addUserExperienceDialog();
                } else {
                    gotoMainActivity();
                }
            }

            @Override
            public void onFailure(String tag, int errorNo, String err) {
                if (errorNo != -40012) {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, err));
                }
            }
        });
        request.operation(operation);
    }

    /**
     * 显示用户体验计划
     */
    private void addUserExperienceDialog() {

        new MiDialog.Builder(this)
                .title(R.string.title_user_experience)
                .content(R.string.user_experience_content, true)
                .onContent(new MiDialog.ContentCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Opens the plan text. isShowDialog makes onResume show this dialog again
                        // after the page is closed.
                        toUserExperienceText();
                    }
                })
                .positive(R.string.agree)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Agree sends operation 1 and disagree sends 0. Both go back through
                        // userExperiencePlan, so navigation happens only after the request
                        // succeeds with a status other than -1.
                        userExperiencePlan(1);
                    }
                })
                .negative(R.string.disagree)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        userExperiencePlan(0);
                    }
                })
                .show();

    }

    /**
     * Sets the flag before the check. The web page is started only when the named package is not
     * installed; otherwise nothing is opened.
     */
    private void toUserExperienceText() {
        isShowDialog = true;
        if (!Utils.CheckAppExist(this, "com.telvelia.yunpan.oauth")) {
            Intent intent = new Intent(this, WebViewActivity.class);  //用戶體驗計劃
            intent.putExtra("Url", "http://www.nas-docs.example/doc/nas/improvement/zh_CN.html");
            intent.putExtra("Title", getResources().getString(R.string.txt_user_experience_plan));
            startActivity(intent);
        }
    }

    /**
     * In change-device mode the previous session is kept and this screen simply closes. Otherwise
     * a logout indicator is shown and doLoginOut is called.
     */
    private void doBackAction() {
        if (isChangeDevice) {
            finish();
        } else {
            showLoading(R.string.loading_logout);
            doLoginOut();
        }
    }

    private void gotoStandby() {
        LoginManage lm = LoginManage.getInstance();
        lm.setLoginSession(mLoginSession);
        LoginManage.getInstance().setOneServerUserInfo(OneServerUserInfoDao.query(mLoginSession.getUserInfo().getName()));
        if (lm.isLogin()) {
            OneSpaceService service = MyApplication.getService();
            if (service == null) return;

            //调用refresh刷新Token
            TokenManage.getInstance().refreshing();
            EventMsgManager.getInstance().tryRestartThread();

            service.cancelDownload();
            service.cancelUpload();
            service.stopBackupAlbum();
            service.stopBackupVideo();
            startActivity(new Intent(DeviceActivity.this, StandbyActivity.class));
        }
    }

    /**
     * Reads the outer activity's mDeviceList directly. Each row stores its index in the nav
     * layout's tag so that one shared click listener can find the row's device.
     */
    public class DeviceListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public DeviceListAdapter(Context mContext) {
            super();
            this.mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row only when there is no recycled view, and caches its child views in a
         * ViewHolder stored as the row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = this.mInflater.inflate(R.layout.item_listview_devices, null);

                holder = new ViewHolder();
                holder.mDevice_icon = $(convertView, R.id.iv_device);
                holder.mDevice_icon = $(convertView, R.id.iv_device);
                holder.mDevice_name = $(convertView, R.id.tv_device_name);
                holder.mDevice_status = $(convertView, R.id.tv_device_status);
                holder.mDevice_current = $(convertView, R.id.btn_current_device);
                holder.mDevice_nav = $(convertView, R.id.device_nav_layout);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // 复用的视图也要更新位置
            holder.mDevice_nav.setTag(position);

            OneOSDevice item = mDeviceList.get(position);
            holder.mDevice_name.setText(item.deviceName);
            holder.mDevice_status.setText(item.deviceStatus);
            holder.mDevice_nav.setOnClickListener(listener);
            // In change-device mode, the row whose domain equals the session's device is flagged
            // as current. If the list shows a different name, the session's DeviceInfo is renamed
            // and saved. For example, a row named Home against a stored name NAS writes Home to
            // the database.
            if (isChangeDevice && mLoginSession != null && item.getDeviceDomain().equals(mLoginSession.getDeviceInfo().getDomain())) {
                String dbDeviceName = mLoginSession.getDeviceInfo().getName();
                if (!item.deviceName.equals(dbDeviceName)) {
                    DeviceInfo deviceInfo = mLoginSession.getDeviceInfo();
                    deviceInfo.setName(item.deviceName);
                    DeviceInfoDao.update(deviceInfo);
                }
                holder.mDevice_current.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so every row keeps the same
                // layout.
                holder.mDevice_current.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Shared by all rows. Tapping the current device in change-device mode closes the screen;
         * any other row starts doLogin for that device.
         */
        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                OneOSDevice item = mDeviceList.get(position);
                if (isChangeDevice && mLoginSession != null && item.getDeviceDomain().equals(mLoginSession.getDeviceInfo().getDomain())) {
                    finish();
                } else {
                    doLogin(item);
                }

            }
        };

        /**
         * Holds the child views found once per inflated row, so recycled rows skip the view
         * lookups.
         */
        class ViewHolder {
            ImageView mDevice_icon;
            TextView mDevice_name;
            TextView mDevice_status;
            Button mDevice_current;
            RelativeLayout mDevice_nav;
        }
    }


}
