/*
 * Walks the user through linking a Baidu netdisk account to the current device as a chain of
 * requests, each started from the previous one's success callback. A button opens OauthActivity
 * with an authorization URL, and a returned code is exchanged for an access token by
 * ServerBDGetTokenAPI. The token is registered with the device through OneOSBaiduRegisterAPI, and
 * the device id it returns is bound together with the token through ServerBaiduBindAPI. On success
 * the token and id are stored as BaiduInfo in LoginManage, BaiduPanActivity opens and this screen
 * closes. A failure at any step dismisses the loading dialog, shows a toast and ends the chain.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.OneOSBaiduRegisterAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDGetTokenAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBaiduBindAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class BaiduLoginActivity extends BaseActivity {

    private static final String TAG = BaiduLoginActivity.class.getSimpleName();

    private final static String BAIDU_OAUTH_ACCESS_URL_ONE =
            "https://openapi.baidu.com/oauth/2.0/token?grant_type=authorization_code" +
                    "&client_id=YOUR_BAIDU_CLIENT_ID" +
                    "&client_secret=YOUR_BAIDU_CLIENT_SECRET" +
                    "&redirect_uri=mipassportYOUR_MI_APP_ID://baidu_netdisk&code=";

    /**
     * Read once in onCreate and shared by the register and bind steps; when it is null, both steps
     * return at once with no message.
     */
    private LoginSession mLoginSession;

    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_login);
        initSystemBarStyle(R.color.white);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setBackground(R.color.bg_page);
        titleBackLayout.setLineNavBarShow(false);

        // Starts authorization in OauthActivity under request code 1, the only code
        // onActivityResult acts on.
        $(R.id.auth_baidu, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BaiduLoginActivity.this, OauthActivity.class);
                String url = "https://openapi.baidu.com/oauth/2.0/authorize?response_type=code&client_id=YOUR_BAIDU_CLIENT_ID&redirect_uri=miandroid://baidu_netdisk&scope=netdisk&confirm_login=1&display=mobile";
                // The authorization URL is passed under the extra key "Url".
                intent.putExtra("Url", url);
                startActivityForResult(intent, 1);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or any other request code is ignored, so the user stays on this
        // screen with no message.
        if (requestCode==1 && resultCode==Activity.RESULT_OK){
            String code = data.getStringExtra("code");
            Log.d(TAG, "onActivityResult: code received");
            // A null or empty code stops the flow here and no token request is made.
            if (!EmptyUtils.isEmpty(code)){
                getToken(code);
            }
        }
    }

    /**
     * Exchanges the authorization code for an access token and passes it to updateDevice; the
     * handler and runnable live in the listener so every callback can reach the same pending task.
     */
    private void getToken(String code){
        ServerBDGetTokenAPI serverBDTokenAPI = new ServerBDGetTokenAPI(code);
        serverBDTokenAPI.setOnListener(new ServerBDGetTokenAPI.OnGetTokenListener() {
            // Created while getToken runs from onActivityResult on the main thread, so the delayed
            // task runs on the UI thread.
            private final Handler handler = new Handler();
            private final Runnable showLoadingTask = new Runnable() {
                        @Override
                        public void run() {
                            showLoading(R.string.loading, true);
                        }
                    };

            @Override
            public void onStart(String operation) {
                    // The loading dialog appears only if the token request is still running after
                    // 200 ms, so a quick response shows no spinner at all.
                    handler.postDelayed(showLoadingTask, 200);
            }

            @Override
            public void onSuccess(String operation, String accessToken) {
                // Cancels the spinner if it has not appeared yet; if it already showed, it stays
                // up while registration runs and is closed by a later failure or by bind success.
                handler.removeCallbacks(showLoadingTask);
                updateDevice(accessToken);
            }

            @Override
            public void onFailure(String operation, int errorCode, String errorMsg) {
                handler.removeCallbacks(showLoadingTask);
                // Needed because the delayed task may already have shown the dialog before the
                // failure arrived.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorCode, errorMsg));
            }
        });

        serverBDTokenAPI.getToken();
    }

    /**
     * Registers the token with the device; the device id from onSuccess becomes the gid passed to
     * bindBaidu together with the same token.
     */
    private void updateDevice(final String token){
        if (mLoginSession == null){
            return;
        }

        OneOSBaiduRegisterAPI oneOSBaiduRegisterAPI = new OneOSBaiduRegisterAPI(mLoginSession);
        oneOSBaiduRegisterAPI.setListener(new OneOSBaiduRegisterAPI.OnRegisterListener() {
            @Override
            public void onStart(String operation) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String operation, String deviceId){
                Log.d(TAG, "onSuccess: device id is " + deviceId);
                bindBaidu(deviceId, token);
            }

            @Override
            public void onFailure(String operation, int errorCode, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorCode, errorMsg));
            }
        });
        oneOSBaiduRegisterAPI.register(true, token);
    }

    /**
     * Binds the device id and token using the session, the device serial and name, and the OneOS
     * version. The session must carry device info and OneOS info, because both are dereferenced
     * without a check.
     */
    private void bindBaidu(String gid, String token){
        if (mLoginSession == null){
            return;
        }

        ServerBaiduBindAPI serverBaiduBindAPI = new ServerBaiduBindAPI(
                mLoginSession.getSession(),
                mLoginSession.getDeviceInfo().getSn(),
                mLoginSession.getDeviceInfo().getName(),
                mLoginSession.getOneOSInfo().getVersion());

        serverBaiduBindAPI.setOnBindListener(new ServerBaiduBindAPI.OnBindListener() {
            // Left empty because the loading dialog from the register step is still showing.
            @Override
            public void onStart(String operation) {

            }

            @Override
            public void onSuccess(String operation) {
                dismissLoading();
                // This BaiduInfo is what BaiduPanSettingActivity later reads through getBaiduInfo
                // to get the access token.
                LoginManage.getInstance().setBaiduInfo(new com.telvelia.yunpan.model.baidu.BaiduInfo(token, gid));
                ToastHelper.showToast(getString(R.string.tip_baidu_bind_success));
                Intent intent = new Intent(BaiduLoginActivity.this, BaiduPanActivity.class);
                // If BaiduPanActivity is already in the task, the activities above it are cleared
                // and it is brought to the front; finish() also removes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String operation, int errorCode, String errorMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(errorCode, errorMsg));
            }
        });

        serverBaiduBindAPI.bind(gid, token);
    }

}
