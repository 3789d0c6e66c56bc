/*
 * Drives the bind or join request and then waits on network state callbacks to finish. A success
 * sets isAutoLoginMnet and disconnects CMAPI. mNetworkListener is registered in onResume and
 * removed in onDestroy; it logs in again when status 2 arrives and navigates away on status 1,
 * both gated on that flag. The loading dialog stays up through this reconnect and is closed by a
 * request failure, a CMAPI login error or the final status 1 step.
 */
package com.telvelia.yunpan.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.OneServerBindAPI;
import com.telvelia.yunpan.model.oneserver.OneServerCodeJoinAPI;
import com.telvelia.yunpan.model.oneserver.OneServerInviteCodeInfoAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.protocal.ResultListener;

import org.json.JSONException;

/**
 * Binds the device named by the "sn" extra, or joins through the "inviteCode" extra when
 * "isBindDevice" is false. After success it reconnects CMAPI with the user's MNet credentials.
 * Once status 1 is reported after that success, it calls gotoDeviceActivity and finishes.
 */
public class ScanBindDeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ScanBindDeviceActivity.class.getSimpleName();
    /**
     * Allows one automatic retry of a join that failed with 401; cleared on the first retry and
     * never reset.
     */
    private boolean isFirst = true ;
    /**
     * Serial number from the "sn" extra, used only in bind mode; null if the intent lacks it.
     */
    private String SN;
    /**
     * Set only by a successful bind or join; until then the connection status callbacks ignore
     * status 1 and 2.
     */
    private boolean isAutoLoginMnet = false;
    public static final int BUILD_VPN_REQUEST = 1;
    /**
     * Latest isWifi value reported by onChanged.
     */
    private boolean isWifiAvailable = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        initSystemBarStyle();
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removed in onDestroy rather than onPause, so the listener also receives status changes
        // while the activity is paused.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }


    private void initViews() {
        int strTitle = R.string.txt_bind_device;
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra means bind mode; join mode reads inviteCode and switches the title
            // and button text to the join string.
            isBindDevice =intent.getBooleanExtra("isBindDevice",true);
            if (!isBindDevice){
                strTitle = R.string.join_device;
                inviteCode = intent.getStringExtra("inviteCode");
            }else {
                SN = intent.getStringExtra("sn");
            }
        }
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(strTitle);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setLeftTextVisible(false);

        TextView refresh = $(R.id.refresh, this);

        // The button label uses the same string as the title.
        Button btn_bind_device = $(R.id.btn_bind_device, this);
        btn_bind_device.setText(strTitle);
    }

    /**
     * Declared after initViews but initialized at construction, before onCreate runs, so the value
     * read from the intent is not overwritten.
     */
    private boolean isBindDevice = true;
    private String inviteCode;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.refresh:
                // The refresh view closes the screen without starting any request.
                finish();
                break;
            case R.id.btn_bind_device:
                if(isBindDevice){
                    doBind(SN);
                }else {
                    doJoin();
                }
                break;
        }
    }

    private void doBind(String sn) {
        // 请求绑定设备
        showLoading(R.string.loading_bind);
        LoginManage loginManage = LoginManage.getInstance();
        OneServerUserInfo userInfo = loginManage.getOneServerUserInfo();
        String accessToken = userInfo.getAccessToken();
        String remarkName = getResources().getString(R.string.app_name);
        OneServerBindAPI oneServerBindAPI = new OneServerBindAPI(accessToken, sn, remarkName);
        oneServerBindAPI.setOnBindListener(new OneServerBindAPI.OnBindListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                Log.d(TAG, "doBind onSuccess...... ");
                isAutoLoginMnet = true;
                ToastHelper.showToast(getString(R.string.tip_bind_success));
                // After the disconnect, mNetworkListener performs the login when status 2 is
                // reported, because isAutoLoginMnet is now true.
                CMAPI.getInstance().disconnect();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, strMsg));
            }
        });
        oneServerBindAPI.bind();
    }

    private void doJoin() {
        LoginManage loginManage = LoginManage.getInstance();
        OneServerUserInfo userInfo = loginManage.getOneServerUserInfo();
        String accessToken = userInfo.getAccessToken();
        OneServerCodeJoinAPI oneServerCodeJoinAPI = new OneServerCodeJoinAPI(accessToken, inviteCode);
        oneServerCodeJoinAPI.setJoinListener(new OneServerCodeJoinAPI.OnJoinListener() {
            @Override
            public void onStart(String tag) {
                // Unlike doBind, the dialog opens in onStart, so a retry opens it again.
                showLoading(R.string.loading_wait);
            }

            @Override
            public void onSuccess(String tag) {
                isAutoLoginMnet = true;
                ToastHelper.showToast(getString(R.string.tip_bind_success));
                CMAPI.getInstance().disconnect();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
               String msg = HttpErrorNo.getResultMsg(errorNo,strMsg);
                // On the first 401 it calls refreshToken and, 1500 ms later, runs doJoin again,
                // which reads the access token afresh from LoginManage while the dialog stays
                // open. A second 401 or any other error closes the dialog and shows the message.
                if (isFirst && errorNo ==401){
                    TokenManage tokenManage = TokenManage.getInstance();
                    tokenManage.refreshToken();
                    isFirst = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                doJoin();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },1500);
                }else {
                    dismissLoading();
                    ToastHelper.showToast(msg);
                }


            }
        });
        oneServerCodeJoinAPI.join();
    }

    /**
     * Requests details for inviteCode; both callbacks discard the result.
     */
    private void getInviteCoeInfo() {
        LoginManage loginManage = LoginManage.getInstance();
        OneServerUserInfo userInfo = loginManage.getOneServerUserInfo();
        String accessToken = userInfo.getAccessToken();

        OneServerInviteCodeInfoAPI oneServerInviteCodeInfoAPI = new OneServerInviteCodeInfoAPI(accessToken, inviteCode);
        oneServerInviteCodeInfoAPI.setOnGetCodeInfoListener(new OneServerInviteCodeInfoAPI.OnGetCodeInfoListener() {
            @Override
            public void onSuccess(String tag, boolean status) throws JSONException {

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {

            }
        });
        oneServerInviteCodeInfoAPI.getCodeInfo();
    }


    /**
     * 此监听用于 onResume 和 onDestroy 间 MNet 链接状态的监听
     */

    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isAvailable, boolean isWifi) {
            // Stored on every change, whether or not the network is available.
            isWifiAvailable = isWifi;
            // The offline toast appears only while this activity is in the foreground.
            if (!isAvailable && ActivityCollector.isForeground(ScanBindDeviceActivity.this)) {
                ToastHelper.showToast(R.string.network_not_available);
            }
        }

        @Override
        public void onStatusConnection(int statusConnection) {
            LoginManage loginManage = LoginManage.getInstance();
            // Without a logged-in user both statuses are ignored.
            if (loginManage.getOneServerUserInfo() == null){
                return;
            }
            String mUsername = loginManage.getOneServerUserInfo().getMnetUsername();
            String mPassword = loginManage.getOneServerUserInfo().getMnetPassword();
            // Status 2 starts the CMAPI login only after a successful bind or join. Status 1 ends
            // the flow only after such a success too.
            if (statusConnection == 2) {
                if (isAutoLoginMnet) {
                    CMAPI cmapi = CMAPI.getInstance();
                    // Errors from this login come back through resultListener.onError.
                    cmapi.login(ScanBindDeviceActivity.this, mUsername, mPassword, 1, resultListener);
                }
            } else if (statusConnection == 1 && isAutoLoginMnet) {
                dismissLoading();
                gotoDeviceActivity(false);
                // Finishing after the navigation means this screen is not returned to.
                finish();

            }
        }
    };

    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int code) {
            // Codes 0 and 1 keep the dialog open and show nothing. Codes 6 and 5 show the
            // password-error and missing-user messages, and any other code shows its number. Each
            // code is logged.
            switch (code) {
                case 0:
                case 1:
                    break;
                case 6:
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_password_error));
                    break;
                case 5:
                    dismissLoading();
                    ToastHelper.showToast(getString(R.string.tip_user_no_exist));
                    break;
                default:
                    dismissLoading();
                    ToastHelper.showToast("error code: " + String.valueOf(code));
            }
            Log.d(TAG, "resultListener onError: " + code);
        }
    };


}
