/*
 * Decides at app start whether to restore the previous session or send the user to log in, while
 * showing a launcher picture. onCreate loads the last saved user and device, logs in to the CMAPI
 * network (doLoginMemenet), waits for the saved device to appear in the device list
 * (checkDevice/isFoundDevice), then logs in to that device (doLoginDevice) and moves on to
 * gotoMainActivity. The ip, lanIp, port, mac, lastDomain and lastSn fields carry the address data
 * between these asynchronous steps. Each step's callbacks or Handler-delayed retries start the
 * next step. A failure at any step ends in the login screen or in gotoDeviceActivity.
 */
package com.telvelia.yunpan.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.db.bean.UserInfo;
import com.telvelia.yunpan.db.dao.DeviceInfoDao;
import com.telvelia.yunpan.db.dao.OneServerUserInfoDao;
import com.telvelia.yunpan.db.dao.UserInfoDao;
import com.telvelia.yunpan.model.oneos.api.OneOSAccessAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerLauncherAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.ui.tool.setting.GestureLoginActivity;
import com.telvelia.yunpan.utils.EmptyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.ResultListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends BaseActivity {
    private static final String TAG = "LauncherActivity";
    /**
     * Starts as the saved WAN IP and is replaced by the device's virtual IP once the device is
     * found in the CMAPI list.
     */
    private String ip;
    private String port;
    /**
     * Starts as the saved LAN IP and is replaced in isFoundDevice by the device's private IP, or
     * by its dlt peer IP when one is usable.
     */
    private String lanIp;
    private String mac;

    /**
     * A share intent to pass on to MainActivity, or null when the launch did not come from a
     * share.
     */
    private Intent mSendIntent;
    private boolean needsAutoLogin;
    private String lastDomain;
    private String lastSn;
    /**
     * Compared case-insensitively with the failure message in doLoginDevice to detect an expired
     * access token.
     */
    private static final String ERROR_TOKEN = "Http error: 401";
    /**
     * Cleared after the first token refresh, so doLoginDevice retries at most once per activity
     * instance after a token error.
     */
    private boolean isNeedRefreshToken = true;

    private boolean isWifiAvailable = true;
    /**
     * Active only between onStart and onStop, because it is added and removed there.
     */
    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean connection, boolean wifi) {
            isWifiAvailable = wifi;
            // The isDestroyed check avoids building a dialog on an activity that is already gone,
            // since this callback can arrive after finish().
            if (!connection && !isDestroyed()) {
                new MiDialog.Builder(LauncherActivity.this)
                        .title(R.string.tips)
                        .content(R.string.network_not_available)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }

        @Override
        public void onStatusConnection(int status) {
            // 1: memenet link success, 2: memenet link failed
            if (status == 1) {
                FL.d(TAG, "NetworkListener onStatusConnection memenet link success");
                // A successful CMAPI login in doLoginMemenet ends up here, which is what moves
                // auto-login on to the device search.
                checkDevice(true);
            } else if (status == 2) {
                FL.d(TAG, "NetworkListener onStatusConnection memenet link failed");
                dismissLoading();
            }
        }
    };

    /**
     * Only errors are handled here; a successful CMAPI login is picked up through
     * onStatusConnection in mNetworkListener.
     */
    private ResultListener resultListener = new ResultListener() {
        @Override
        public void onError(int i) {
            dismissLoading();
            FL.d(TAG, "doLoginMemenet error = " + i);
            gotoLoginActivity();
            Log.d(TAG, "resultListener onError: " + i);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launcher);
        mRootView = $(R.id.app_info);
        // Called before any routing decision, so the picture shows and the picture-info request
        // starts even when the activity finishes right away.
        initLauncherPic();
        Intent intent = getIntent();
        if (intent != null) {
            // A share action overrides this extra, so a direct ACTION_SEND or ACTION_SEND_MULTIPLE
            // launch forwards the whole incoming intent.
            mSendIntent = intent.getParcelableExtra("extra_upload_intent");
            String action = intent.getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                mSendIntent = intent;
            }
        }

        LoginManage loginManage = LoginManage.getInstance();
        // With a share pending and a session already live, the auto-login steps below are skipped
        // entirely.
        if (mSendIntent != null && loginManage.isLogin()) {
            gotoMainActivity();
            return;
        }

        OneServerUserInfo lastOneServerUserInfo = OneServerUserInfoDao.lastUser();
        if (lastOneServerUserInfo != null) {
            loginManage.setOneServerUserInfo(lastOneServerUserInfo);
        }

        UserInfo lastUser = UserInfoDao.lastUser();
        // Auto-login needs all three: a saved user, that user not marked as logged out, and a
        // saved OneServer account. For example, a user whose getLogout() is true always goes to
        // LoginActivity.
        needsAutoLogin = lastUser != null && (!lastUser.getLogout()) && lastOneServerUserInfo != null;
        FL.d(TAG, "needsAutoLogin = " + needsAutoLogin);

        if (needsAutoLogin) {
            String mac = lastUser.getMac();
            DeviceInfo lastDeviceInfo = DeviceInfoDao.lastDevice();

            if (lastDeviceInfo != null) {
                String wanIp = lastDeviceInfo.getWanIp();
                lanIp = lastDeviceInfo.getLanIp();
                lastDomain = lastDeviceInfo.getDomain();
                lastSn = lastDeviceInfo.getSn();
                // Port "80" is fixed here and kept in the port field for the later doLoginDevice
                // call.
                doLoginMemenet(loginManage.getOneServerUserInfo().getMnetUsername(), loginManage.getOneServerUserInfo().getMnetPassword(), wanIp, "80", mac);
            } else {
                gotoLoginActivity();
            }
        } else {
            gotoLoginActivity();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Because finish() itself is overridden, every route out of this activity gets the same
        // slide transition.
        overridePendingTransition(R.anim.slide_nav_in_from_right, R.anim.slide_nav_out_to_left);
    }

    private void initBackgroud() {
        Random random = new Random();
        int num = random.nextInt(3);
        int[] array = {
                R.drawable.start_page_2,
                R.drawable.start_page_3,
                R.drawable.start_page_4,
                R.drawable.start_page_5,
        };

        ImageView background = $(R.id.bg_iv);
        background.setImageResource(array[num]);
    }

    @Override
    protected void onStart() {
        // The listener is added before super.onStart() and removed before super.onStop(), so
        // network events reach it only while the activity is started.
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
        super.onStart();
    }

    @Override
    public void onStop() {
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
        super.onStop();
    }

    private void gotoMainActivity() {
        FL.d(TAG, "go to MainActivity ...");
        // Runs on every route into the app, before any gesture or fingerprint check.
        MyApplication.getService().notifyUserLogin();
        //判断是否开启手势密码
        String gesture = SharedPreferencesHelper.get("gesture", "");
        boolean isFingerprintLogin = SharedPreferencesHelper.get("isFingerprintLogin", false);
        // A saved gesture takes precedence over fingerprint login. Both open GestureLoginActivity,
        // told apart by the isGesture extra. mSendIntent is attached only on the MainActivity
        // branch.
        if (!gesture.isEmpty()) {
            Intent intent = new Intent(this, GestureLoginActivity.class);
            intent.putExtra("isGesture", true);
            startActivity(intent);
            finish();
        } else if (isFingerprintLogin) {
            Intent intent = new Intent(this, GestureLoginActivity.class);
            intent.putExtra("isGesture", false);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            if (mSendIntent != null) {
                intent.putExtra("extra_upload_intent", mSendIntent);
            }
            startActivity(intent);
            finish();
        }
    }

    private void gotoLoginActivity() {
        FL.d(TAG, "go to loginActivity ...");
        // Drops any CMAPI connection made during the auto-login attempt before the user logs in by
        // hand.
        CMAPI.getInstance().disconnect();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    private void doLoginDevice(final String ip, final String lanIp, final String port, final String mac, final String domain) {
        FL.d(TAG, "do login device...");
        String accessToken = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        // The port comes from the field set in doLoginMemenet, and lastSn from the saved
        // DeviceInfo.
        OneOSAccessAPI api = new OneOSAccessAPI(ip, lanIp, port, accessToken, mac, lastSn);
        api.setOnLoginListener(new OneOSAccessAPI.OnAccessListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, LoginSession loginSession) {
                // The LAN IP chosen in isFoundDevice overrides whatever the login response
                // reported.
                loginSession.getDeviceInfo().setLanIp(lanIp);
                LoginManage.getInstance().setLoginSession(loginSession);
                // Reloads the stored OneServer record by the name in the new session, replacing
                // the one set in onCreate.
                LoginManage.getInstance().setOneServerUserInfo(OneServerUserInfoDao.query(loginSession.getUserInfo().getName()));
                FL.d(TAG, "do login device success...");
                gotoMainActivity();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                FL.d(TAG, "do login device failed, errorNo = " + errorNo + ", errorMsg = " + errorMsg);
                boolean isTokenError = errorMsg.equalsIgnoreCase(ERROR_TOKEN) || errorMsg.equalsIgnoreCase("Invalid access 'token'");
                // After the refresh starts, the retry waits a fixed 1500 ms. The outcome of the
                // refresh is not checked here; the retry itself shows whether the token now works.
                if (isTokenError && isNeedRefreshToken) {
                    FL.d(TAG, "need refresh token, start...");
                    TokenManage.getInstance().refreshToken();
                    isNeedRefreshToken = false;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                FL.d(TAG, "need refresh token, end...");
                                doLoginDevice(ip, lanIp, port, mac, domain);
                            } catch (Exception E) {
                                E.printStackTrace();
                            }

                        }
                    }, 1500);
                } else {
                    // Any other failure, or a second token error, gives up on auto-login.
                    needsAutoLogin = false;
                    gotoDeviceActivity(false);
                }
            }
        });
        api.login(domain);
    }

    //-----------------------------Memenet start----------------------------------------------
    private void doLoginMemenet(final String loginStr, final String pwd, final String ip, final String port, final String mac) {
        // These are stored in fields because the device search and device login run later from
        // callbacks and Handler posts.
        this.ip = ip;
        this.port = port;
        this.mac = mac;
        FL.d(TAG, "do Login Memenet ....");
        int nState = CMAPI.getInstance().getBaseInfo().getStatus();
        FL.d(TAG, "memenet cur status is " + nState);
        // In status 3 no new CMAPI login is issued; the device search starts at once.
        if (nState == 3) {
            checkDevice(true);
        } else {
            // Success is not reported through resultListener. It arrives as onStatusConnection(1)
            // in mNetworkListener.
            CMAPI.getInstance().login(this, loginStr, pwd, 1, resultListener);
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result of the system VPN permission prompt back to CMAPI.
        CMAPI.getInstance().onVpnPrepareResult(requestCode, resultCode);
    }

    /**
     * Makes two attempts at most: with check true a miss schedules one more search 2500 ms later
     * with check false, and a second miss calls gotoDeviceActivity(false). When the device is
     * found, isFoundDevice has already scheduled the device login.
     */
    private void checkDevice(final boolean check) {
        FL.d(TAG, "first checkDevice online : " + check);
        boolean isFoundDevice = isFoundDevice();
        if (isFoundDevice == false && check) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        checkDevice(false);
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
            }, 2500);
        } else {
            if (!isFoundDevice) {
                gotoDeviceActivity(false);
            }
        }
    }

    /**
     * Also starts the device login when it finds a match, so calling it has a side effect beyond
     * the returned flag.
     */
    private boolean isFoundDevice() {
        boolean isFound = false;
        List<Device> devices = CMAPI.getInstance().getDevices();
        if (!devices.isEmpty()) {
            FL.d(TAG, "last login device domain is " + lastDomain);
            for (final Device device : devices) {
                // Matching is by the domain saved in the last DeviceInfo. The loop stops at the
                // first match.
                if (device.getDomain().equals(lastDomain)) {
                    isFound = true;
                    ip = device.getVip();
                    lanIp = device.getPriIp();
                    Device.Dlt dlt = device.getDlt();
                    if (dlt != null) {
                        String peerIp = dlt.peer_ip;
                        // A peer IP is used only when it is non-empty and does not contain the
                        // text "null". Otherwise the private IP stays.
                        if (!EmptyUtils.isEmpty(peerIp)&&!peerIp.contains("null")) {
                            lanIp = peerIp;
                        }
                    }
                    // The runnable reads the ip and lanIp fields when it runs, 300 ms later, not
                    // the values at posting time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            doLoginDevice(ip, lanIp, port, mac, lastDomain);
                        }
                    }, 300);
                    break;
                }
            }

        }
        FL.d(TAG, "Memenet is found last login devide : " + isFound);
        return isFound;
    }
    //_---------------------------Memenet end-----------------------------------------------------------

    private void initLauncherPic() {
        ImageView bgIv = $(R.id.bg_iv);
        String launcherPicPath = SharedPreferencesHelper.get("launcherPicture", null);

        // Falls back to the bundled picture when no path has been saved or external storage is not
        // mounted.
        if (EmptyUtils.isEmpty(launcherPicPath) ||
                !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            bgIv.setImageResource(R.drawable.pic_start_page);

        } else {
            File file = new File(launcherPicPath);
            if (file.exists()) {
                try {
                    FileInputStream in = new FileInputStream(file);
                    try {
                        Bitmap bitmap = BitmapFactory.decodeStream(in);
                        bgIv.setImageBitmap(bitmap);
                    } finally {
                        // Closed in finally, so the stream is released even if decoding throws.
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                bgIv.setImageResource(R.drawable.pic_start_page);
            }
        }

        // Runs every launch. The response only stores a new picture for the next launch; the
        // picture shown now is not changed.
        OneServerLauncherAPI oneServerAPI = new OneServerLauncherAPI();
        oneServerAPI.setOnRequestListener(new OneServerLauncherAPI.OnRequestListener() {
            @Override
            public void onSuccess(String url, JSONObject jsonObject) {
                try {
                    String picUrl = jsonObject.getString("url");
                    String picName = jsonObject.getString("name");
                    //判断本地是否存有图片
                    File cacheDir = getExternalCacheDir();
                    if (cacheDir == null) {
                        return;
                    }
                    // The file name comes straight from the server response, which is why the path
                    // is checked with isInsideDir before use.
                    String path = cacheDir.getPath() +
                            File.separator +
                            picName;

                    File file = new File(path);
                    if (!isInsideDir(cacheDir, file)) {
                        return;
                    }
                    // The path is saved before the download finishes. If the download never
                    // completes, the exists() check in the code above falls back to the default
                    // picture next launch.
                    if (!file.exists()) {
                        //将图片路径存入sharepreference里
                        SharedPreferencesHelper.put("launcherPicture", path);
                        savePic(picUrl, path);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {

            }
        });
        oneServerAPI.getInfo();
    }

    /**
     * Compares canonical paths, so "." and ".." segments are resolved first. For example, dir
     * /c/cache and name "../x" give /c/x, which does not start with "/c/cache/", so the result is
     * false. The trailing separator keeps a sibling such as /c/cache2 from matching. An
     * IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void savePic(String url, final String path) {
        OkHttpClient okHttpClient = new OkHttpClient();

        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        Call call = okHttpClient.newCall(request);
        // The request runs asynchronously on OkHttp's own threads. Network failures are ignored,
        // leaving no file, so the default picture stays in use.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    InputStream inputStream = response.body().byteStream();
                    // Decoding first means only bytes that BitmapFactory accepts are written to
                    // disk.
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // response was not a decodable image
                    if (bitmap == null) {
                        return;
                    }

                    File file = new File(path);
                    file.createNewFile();
                    FileOutputStream out = new FileOutputStream(file);
                    // The image is always stored as PNG whatever the downloaded format. PNG is
                    // lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } finally {
                    // Closing the response in finally releases the connection on every path,
                    // including the early return for an image that can't be decoded.
                    response.close();
                }
            }
        });
    }
}
