/*
 * Main screen after login, with two bottom tabs (home and tools) shown by hiding and showing
 * fragments, and a panel that starts uploads, folder creation or offline downloads. On start it
 * forwards to LauncherActivity if nobody is logged in, nesting any share/view intent so it can
 * come back. It then takes files shared from other apps and starts a direct upload. It checks
 * device firmware, then app updates, after a delay. It tracks network changes and CMAPI device
 * events to keep the session's WAN/LAN addresses current and to test whether the device can be
 * reached on the LAN.
 */
package com.telvelia.yunpan.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.dao.DeviceInfoDao;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.api.OneOSGetMacAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSGetSNAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSNewVersionAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerUpgradeAPI;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileManage;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.model.upgrade.DeviceVersionInfo;
import com.telvelia.yunpan.receiver.NetworkStateManager;
import com.telvelia.yunpan.ui.cloud.HomeFragment;
import com.telvelia.yunpan.ui.tansfer.TransferActivity;
import com.telvelia.yunpan.ui.tansfer.offlineDownload.AddAriaTaskActivity;
import com.telvelia.yunpan.ui.tansfer.upload.UploadActivity;
import com.telvelia.yunpan.ui.tool.ToolsFragment;
import com.telvelia.yunpan.ui.tool.update.SysUpdateActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.utils.ClickUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.SelectManageTypeView;
import com.telvelia.yunpan.widget.SysUpgradePopupView;
import com.telvelia.yunpan.widget.UpgradePopupView;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.tencent.bugly.beta.Beta;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.Device;
import net.valnerel.cmapi.protocal.EventObserver;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    private final static String TAG = "MainActivity";
    /**
     * Key for a share/view intent nested inside the intent sent to LauncherActivity when nobody is
     * logged in; getUploadIntent reads this extra before the activity's own intent.
     */
    public final static String EXTRA_UPLOAD_INTENT = "extra_upload_intent";

    private FragmentManager fragmentManager;
    /**
     * Filled by initFragment in tab order: index 0 is HomeFragment and index 1 is ToolsFragment,
     * and changeFragmentByIndex uses the tab index to pick from it.
     */
    private List<BaseNavFragment> mFragmentList = new ArrayList<>();
    /**
     * Fragment now on screen; it gets the first chance to consume back presses and is hidden when
     * another tab is chosen.
     */
    private BaseNavFragment mCurNavFragment;
    /**
     * 0 for the home tab, any other value for the tools tab; it decides the status bar colour when
     * the upload panel is dismissed.
     */
    private int mCurPageIndex = 0;

    private TextView tab_homeTv;
    private TextView tab_mineTv;
    private ImageView tab_homeIv;
    private ImageView tab_mineIv;

    private SelectManageTypeView mSelectMangeTypeView;

    private NetworkStateManager.OnNetworkStateChangedListener mNetworkListener = new NetworkStateManager.OnNetworkStateChangedListener() {
        @Override
        public void onChanged(boolean isConnected, boolean isMobile) {
            // The toast appears only while this activity is in the foreground, but the Wi-Fi/LAN
            // check below runs on every change.
            if (!isConnected && ActivityCollector.isForeground(MainActivity.this)){
                ToastHelper.showToast(R.string.network_not_available);
            }
            MainActivity.this.checkWifiChange(isMobile);
        }

        @Override
        public void onStatusConnection(int connectionStatus) {

        }
    };


    /**
     * The panel item position goes to gotoUploadActivity, and the panel is dismissed whatever that
     * position leads to.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            Log.d(TAG, "onItemClick: position=" + position);
            MainActivity.this.gotoUploadActivity(position);
            mSelectMangeTypeView.dismiss();
        }
    };
    /**
     * Time of the last back press that showed the exit toast, compared against a 2000 ms window in
     * onBackPressed.
     */
    private long mExitTime = 0;
    /**
     * Time of the last checkLan run that got past its throttle, so repeated triggers within 2000
     * ms are dropped.
     */
    private long requestTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initSystemBarStyle(R.color.white);
        initViews();
        // This is null unless the intent carries ACTION_VIEW, ACTION_SEND or ACTION_SEND_MULTIPLE,
        // and onNewIntent ignores null.
        Intent intent = getUploadIntent();
        if (LoginManage.getInstance().isLogin()) {
            onNewIntent(intent);
        } else {
            Intent loginIntent = new Intent(this, LauncherActivity.class);
            if (intent != null) {
                loginIntent.putExtra(EXTRA_UPLOAD_INTENT, intent);
            }
            startActivity(loginIntent);
            finish();
        }
        // This still runs when finish() was called just above, so the fragment list is always
        // built once per onCreate.
        initFragment();
        // The firmware check is delayed 1500 ms; when it fails or the user declines, it leads into
        // the app upgrade check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkSysUpdate();
            }
        }, 1500);
        // Sync addresses from CMAPI's current device list right away, before initNetwork
        // subscribes for later changes.
        checkIp();
        initNetwork();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the permission dialog can appear again each time the activity
        // comes back into view.
        checkStoragePermission();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undo what initNetwork registered: the CMAPI observer and the network listener. CMAPI is
        // disconnected as well.
        CMAPI.getInstance().unsubscribe(observer);
        CMAPI.getInstance().disconnect();
        NetworkStateManager.getInstance().removeNetworkStateChangedListener(mNetworkListener);
    }

    private void initViews() {
        mSelectMangeTypeView = $(R.id.type_view);
        $(R.id.ib_add, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the panel switches the status bar colour; the dismiss listener below
                // restores it for the current tab.
                mSelectMangeTypeView.showTypeView();
                initSystemBarStyle(R.color.bg_upload_title);
            }
        });
        mSelectMangeTypeView.setOnItemClickListener(mOnItemClickListener);
        mSelectMangeTypeView.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Home gets white; the tools tab gets the default bar style here, not the gray set
                // by changeFragmentByIndex.
                if (mCurPageIndex == 0) {
                    initSystemBarStyle(R.color.white);
                } else {
                    initSystemBarStyle();
                }
            }
        });

        mRootView = $(R.id.layout_root);


        tab_homeTv = $(R.id.tab_home);
        tab_mineTv = $(R.id.tab_mine);
        tab_homeIv = $(R.id.iv_home);
        tab_mineIv = $(R.id.iv_mine);

        $(R.id.layout_home, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch runs only when ClickUtils.isFastClick() returns true; otherwise the
                // tap is ignored.
                if (!ClickUtils.isFastClick()) return;
                changeFragmentByIndex(0);
            }
        });
        $(R.id.layout_mine, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ClickUtils.isFastClick()) return;
                changeFragmentByIndex(1);
            }
        });


    }

    /**
     * Call once: each call adds two more fragments to mFragmentList and resets to the home tab,
     * which is then shown.
     */
    public void initFragment() {
        fragmentManager = getSupportFragmentManager();
        mCurPageIndex = 0;
        HomeFragment oneOsFragment = new HomeFragment();
        mFragmentList.add(oneOsFragment);
        ToolsFragment toolsFragment = new ToolsFragment();
        mFragmentList.add(toolsFragment);
        changeFragmentByIndex(mCurPageIndex);
    }

    /**
     * 在上传选择面板里点击后打开文件浏览器
     */
    private void gotoUploadActivity(int position) {

        // Positions 0 to 3 choose a local file type, 4 and 5 return early, and any other position
        // keeps PRIVATE. For example, position 7 opens UploadActivity as if "files" was chosen.
        LocalFileType fileType = LocalFileType.PRIVATE;
        if (position == 0) {    // 图片
            fileType = LocalFileType.PICTURE;
        } else if (position == 1) {  // 视频
            fileType = LocalFileType.VIDEO;
        } else if (position == 2) {  // 音频
            fileType = LocalFileType.AUDIO;
        } else if (position == 3) {  // 文件
            fileType = LocalFileType.PRIVATE;
        } else if (position == 4) {  // 新建文件夹
            showNewFolder();
            return;
        } else if (position == 5) {  // 添加离线下载
            Intent intent = new Intent(this, AddAriaTaskActivity.class);
            startActivity(intent);
            return;
        }

        // 文件分类
        Intent intent = new Intent(this, UploadActivity.class);
        // type
        intent.putExtra("fileType", fileType);
        // dir path
        intent.putExtra("dirPath", "/");
        // UploadActivity receives the chosen type under "fileType" and the root path "/" under
        // "dirPath".
        startActivity(intent);
    }

    /**
     * 显示新建文件夹对话框
     */
    private void showNewFolder() {
        // The folder is created at the device root "/" with the current login session; the panel
        // view is passed to OneOSFileManage and the completion result is ignored.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSFileManage fileManage = new OneOSFileManage(this, loginSession, mSelectMangeTypeView,
                new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean success, String targetPath) {
                    }
                });
        fileManage.manage(FileManageAction.MKDIR, "/", true);
    }


    /**
     * 传输列表
     */
    public void gotoTransActivity(View view) {
        Intent intent = new Intent(this, TransferActivity.class);
        startActivity(intent);
    }

    /**
     * Hides the old fragment and shows or adds the new one in a single transaction.
     * onPause/onResume are called by hand because hide/show does not drive those lifecycle calls.
     * commitAllowingStateLoss lets the switch commit even after state was saved.
     */
    public void changeFragmentByIndex(int index) {
        Log.d(TAG, "changeFragmentByIndex: " + index);
        try {
            BaseNavFragment fragment = mFragmentList.get(index);
            FragmentTransaction mTransaction = fragmentManager.beginTransaction();

            // Choosing the tab already shown skips the hide, so the fragment is not paused and
            // then resumed again.
            if (mCurNavFragment != null && fragment != mCurNavFragment) {
                mCurNavFragment.onPause();
                mTransaction.hide(mCurNavFragment);
            }

            mCurNavFragment = fragment;
            mCurPageIndex = index;

            // A fragment added before is only shown, keeping its state; the first visit adds it
            // into R.id.content.
            if (fragment.isAdded()) {// 界面已经加载，切换显示
                if (!fragment.isVisible()) {
                    fragment.onResume();
                    mTransaction.show(fragment);
                }
            } else {// 界面重新加载
                mTransaction.add(R.id.content, fragment);
            }
            mTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }

        // Tab styling follows mCurPageIndex: the selected label gets tab_text colour and the
        // selected icon variant, while the other gets txt_disable.
        if (mCurPageIndex == 0) {
            initSystemBarStyle(R.color.white);
            tab_homeTv.setTextColor(getResources().getColor(R.color.tab_text));
            tab_mineTv.setTextColor(getResources().getColor(R.color.txt_disable));
            tab_homeIv.setImageResource(R.drawable.tab_icon_home_s);
            tab_mineIv.setImageResource(R.drawable.tab_icon_mine_n);
        } else {

            initSystemBarStyle(R.color.bg_title_gray);
            tab_mineTv.setTextColor(getResources().getColor(R.color.tab_text));
            tab_homeTv.setTextColor(getResources().getColor(R.color.txt_disable));
            tab_homeIv.setImageResource(R.drawable.tab_icon_home_n);
            tab_mineIv.setImageResource(R.drawable.tab_icon_mine_s);
        }

    }

    @Override
    public void onBackPressed() {

        // Back handling order: the current fragment may consume it, then an open upload panel is
        // closed, and only then does the double-press exit apply.
        if (mCurNavFragment != null) {
            if (mCurNavFragment.onBackPressed()) {
                return;
            }
        }

        if (mSelectMangeTypeView.isShow()) {
            mSelectMangeTypeView.dismiss();
            return;
        }
        // Example: a press at t=10000 shows the toast and stores 10000; a press at 11500 (1500 ≤
        // 2000) sends the task to the background without finishing the activity.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(true);
        }
    }


    /**
     * 检查存储空间权限
     */
    protected void checkStoragePermission() {
        // Skip when Dexter is already running a request, since onStart and uri2File can both
        // trigger this check.
        if(!Dexter.isRequestOngoing()){
            Dexter.checkPermissions(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // If either storage permission is denied, a dialog offers to open the app's
                    // system settings page.
                    if (!report.areAllPermissionsGranted()) {
                        new MiDialog.Builder(MainActivity.this)
                                .title(R.string.permission_denied)
                                .content(R.string.perm_denied_storage)
                                .positive(R.string.settings)
                                .onPositive(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        Utils.gotoAppDetailsSettings(MainActivity.this);
                                        dialog.dismiss();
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
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // No rationale is shown; the request simply continues to the system prompt.
                    token.continuePermissionRequest();
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * Only an admin session checks device firmware; a missing session or non-admin goes straight
     * to the app upgrade check. If firmware has an update, a popup lets the user decline (then app
     * upgrade check) or open SysUpdateActivity (no app check). A failed query or no new version
     * also falls back to initUpgrade.
     */
    private void checkSysUpdate() {
        Log.d(TAG, "======================检测设备是否需要升级======================");
        final LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null || !mLoginSession.isAdmin()) {
            initUpgrade();
            return;
        }

        OneOSNewVersionAPI api = new OneOSNewVersionAPI(mLoginSession);
        api.setOnSystemListener(new OneOSNewVersionAPI.OnVersionListener() {
            @Override
            public void onSuccess(String tag, boolean result, DeviceVersionInfo data) {
                if (result && data != null) {
                    new SysUpgradePopupView(MainActivity.this, data)
                            .setOnItemClickListener(new SysUpgradePopupView.OnItemClickListener() {
                                @Override
                                public void onItemClick(Button btn) {
                                    switch (btn.getId()) {
                                        case R.id.btn_dialog_left: // 不同意
                                            initUpgrade();
                                            break;
                                        case R.id.btn_dialog_right: // 更新
                                            Intent intent = new Intent(MainActivity.this, SysUpdateActivity.class);
                                            startActivity(intent);
                                            break;
                                    }
                                }
                            });
                } else {
                    initUpgrade();
                }
            }

            @Override
            public void onFailure(String tag, int code, String errorInfo) {
                initUpgrade();
            }

            @Override
            public void onStart(String tag) {
            }
        });
        api.getVersion();

    }

    /**
     * Same admin gate as checkSysUpdate; it asks OneServerUpgradeAPI using the device's OneOS
     * version number, and both result callbacks are empty.
     */
    private void updateByServer() {
        Log.d(TAG, "======================检测设备是否需要升级======================");
        final LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null || !mLoginSession.isAdmin()) {
            initUpgrade();
            return;
        }

        OneServerUpgradeAPI api = new OneServerUpgradeAPI();
        api.setOnRequestListener(new OneServerUpgradeAPI.OnRequestListener() {
            @Override
            public void onSuccess(String tag, JSONObject result) {
            }

            @Override
            public void onFailure(String tag, int code, String errorInfo) {
            }
        });
        api.getInfo((mLoginSession.getOneOSInfo().getVerno()));

    }


    /**
     * 检测APP升级或安装补丁。
     */
    private void initUpgrade() {
        Log.d(TAG, "======================检测app是否需要升级======================");
        Beta.checkUpgrade(false, true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Beta.getUpgradeInfo() == null) {
                    Log.d(TAG, "initUpgrade: 无升级信息");
                    return;
                }
                UpgradePopupView popupView = new UpgradePopupView(MainActivity.this);

            }
        }, 2000);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Null comes from onCreate when the launch intent is not a share/view intent, so there is
        // nothing to handle.
        if (intent == null) {
            return;
        }
        super.onNewIntent(intent);
        // external file open intent
        final String action = intent.getAction();
        Log.e(TAG, ">>>>>>> Action: " + action);
        // Only view, single send and multiple send intents carry files to upload; anything else is
        // ignored.
        if (!(Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)
                || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
            return;
        }
        // handle the intent
        handleUploadIntent(intent);
    }

    private Intent getUploadIntent() {
        // An intent nested by the launcher takes precedence; without one, the activity's own
        // intent counts only if its action is one of the three upload actions.
        Intent intent = getIntent().getParcelableExtra(EXTRA_UPLOAD_INTENT);
        if (intent == null) {
            intent = getIntent();
            // external file open intent
            final String action = intent.getAction();
            if (!(Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)
                    || Intent.ACTION_SEND_MULTIPLE.equals(action))) {
                intent = null;
            }
        }
        return intent;
    }

    private void handleUploadIntent(final Intent mIntent) {
        // Files are resolved and the upload is started 500 ms later on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> uris = new ArrayList<>();
                final String action = mIntent.getAction();
                // VIEW carries its URI as data, SEND as a single EXTRA_STREAM and SEND_MULTIPLE as
                // a list. A SEND without a stream adds null, which uri2File turns into null and
                // skips.
                if (Intent.ACTION_VIEW.equals(action)) {
                    uris.add(mIntent.getData());
                } else if (Intent.ACTION_SEND.equals(action)) {
                    uris.add((Uri) mIntent.getParcelableExtra(Intent.EXTRA_STREAM));
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> list = mIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (list != null) {
                        uris.addAll(list);
                    }
                }
                if (!EmptyUtils.isEmpty(uris)) {
                    ArrayList<LocalFile> lfiles = new ArrayList<>();
                    for (Uri uri : uris) {
                        File file = uri2File(uri);
                        if (file != null) {
                            LocalFile localFile = new LocalFile(file);
                            lfiles.add(localFile);
                        }
                    }
                    // Uploads as DIRECTUPLOAD of PRIVATE-type files; if no URI resolved to a file,
                    // the failure tip is shown instead.
                    if (lfiles.size() > 0) {
                        LocalFileManage lfManage = new LocalFileManage(MainActivity.this, mRootView, null);
                        lfManage.manage(LocalFileType.PRIVATE, FileManageAction.DIRECTUPLOAD, lfiles);
                    } else {
                        showTipView(R.string.failed_get_upload_file, false);
                    }
                } else {
                    showTipView(R.string.failed_get_upload_file, false);
                }
            }
        }, 500);
    }


    /**
     * Tries the URI path as a file first, then the MediaStore DATA column, and rejects anything
     * inside the app's data directory. Example: "/root/sdcard/a.jpg" (any case of "/root") becomes
     * "/sdcard/a.jpg"; if it exists it is returned directly.
     */
    private File uri2File(Uri uri) {
        if (uri == null) return null;
        String path = uri.getPath();
        if (path.toLowerCase().startsWith("/root")) {
            // 去掉路径开头的 "/root"
            path = path.substring(5);
        }
        File file = null;
        if (!EmptyUtils.isEmpty(path)) {
            file = new File(path);
            if (file.exists()) {
                return isInAppDataDir(file) ? null : file;
            }
        }
        // 文件不存在时，通过 ContentResolver 查询真实路径
        Cursor cursor = null;
        try {
            // The path did not exist or was empty, so the ContentResolver is asked for the file
            // path in the DATA column of the first row.
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = getContentResolver().query(uri, proj, null, null, null);
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(proj[0]);
            if (cursor.getCount() > 0) {
                path = cursor.getString(index);
            } else {
                path = null;
            }
            cursor.close();
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // A failed query also runs the storage permission check again, and path keeps its
            // earlier value.
            checkStoragePermission();
            Log.e(TAG, "uri2File Exception", e);
        }
        // With no path from the query, the result falls back to the File built from the URI path,
        // which may not exist or may be null when that path was empty.
        File result = path != null ? new File(path) : file;
        if (result != null && isInAppDataDir(result)) {
            return null;
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, so a path that climbs back into the data
     * directory still matches. The added separator stops a sibling such as "<dataDir>x" from
     * matching as a prefix. An IOException counts as inside, so the file is rejected.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * When isMobile is true, the active network's extra info is compared case-insensitively with
     * the stored "wifiName". A change is stored and triggers checkLan, while no active network
     * does nothing. When isMobile is false, the stored name is cleared, so the next true call
     * always differs.
     */
    private void checkWifiChange(boolean isMobile) {
        if(isMobile){
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            String wifiName = SharedPreferencesHelper.get("wifiName","");
            if(networkInfo == null){
                return;
            }
            if(!wifiName.equalsIgnoreCase(networkInfo.getExtraInfo())){
                SharedPreferencesHelper.put("wifiName",networkInfo.getExtraInfo());
                checkLan();
            }

        }else{
            SharedPreferencesHelper.put("wifiName","");
        }

    }

    /**
     * Throttled: calls at t=0 and t=1500 ms run once, a call at t=2500 runs again. It needs a
     * session with device info, OneOS info and a non-empty LAN IP.
     */
    private void checkLan() {
        long newRequestTime = System.currentTimeMillis();


        if (newRequestTime - requestTime < 2000) return;
        requestTime = newRequestTime;

        LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        if(mLoginSession == null || mLoginSession.getDeviceInfo() == null || mLoginSession.getOneOSInfo() == null){
            return;
        }
        if(EmptyUtils.isEmpty(mLoginSession.getDeviceInfo().getLanIp())){
            return;
        }
        //重置为公网
        mLoginSession.getDeviceInfo().setLan(false);
        LoginManage.getInstance().setLoginSession(mLoginSession);
        // Devices with a OneOS version number of 5010501 or more are identified by serial number,
        // older ones by MAC.
        if (mLoginSession.getOneOSInfo().getVerno() >= 5010501) {
            getSnInfo(mLoginSession);
        } else {
            getMacInfo(mLoginSession);
        }


    }
    /**
     * Asks the LAN IP on the session port for its serial number. A case-insensitive match sets the
     * LAN flag, saves the device info through DeviceInfoDao and stores the session again; a
     * failure leaves the flag false.
     */
    private void getSnInfo(final LoginSession mLoginSession) {
        OneOSGetSNAPI api = new OneOSGetSNAPI(mLoginSession.getDeviceInfo().getLanIp(), mLoginSession.getPort(), true);
        api.setOnListener(new OneOSGetSNAPI.OnGetSNListener() {
            @Override
            public void onSuccess(String tag, String sn) {
                if (mLoginSession.getDeviceInfo().getSn().equalsIgnoreCase(sn)) {
                    mLoginSession.getDeviceInfo().setLan(true);
                    DeviceInfoDao.update(mLoginSession.getDeviceInfo());
                    LoginManage.getInstance().setLoginSession(mLoginSession);
                }
            }

            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onFailure(String tag, int code, String errorInfo) {

            }
        });
        api.getSN();
    }



    /**
     * Same probe as getSnInfo, but it compares the returned MAC to the stored one with an exact,
     * case-sensitive match.
     */
    private void getMacInfo(final LoginSession mLoginSession){
        OneOSGetMacAPI api = new OneOSGetMacAPI(mLoginSession.getDeviceInfo().getLanIp(), mLoginSession.getPort(), true);
        api.setOnGetMacListener(new OneOSGetMacAPI.OnGetMacListener() {
            @Override
            public void onSuccess(String tag, String o, String eth0) {
                if (o.equals(mLoginSession.getDeviceInfo().getMac())) {
                    mLoginSession.getDeviceInfo().setLan(true);
                    DeviceInfoDao.update(mLoginSession.getDeviceInfo());
                    LoginManage.getInstance().setLoginSession(mLoginSession);
                }
            }

            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onFailure(String tag, int code, String errorInfo) {

            }
        });
        api.getMac();
    }
    /**
     * With the stored name cleared, checkWifiChange(true) sees a change whenever an active network
     * reports non-empty extra info, so a LAN check runs at startup.
     */
    private void initNetwork(){
        SharedPreferencesHelper.put("wifiName","");
        checkWifiChange(true);
        NetworkStateManager.getInstance().addNetworkStateChangedListener(mNetworkListener);
        CMAPI.getInstance().subscribe(observer);
    }
    /**
     * Each CMAPI device-change event re-syncs the session's WAN/LAN addresses through checkIp.
     */
    private EventObserver observer = new EventObserver() {
        @Override
        public void onDeviceChanged() {
            Log.d(TAG, "======================onDeviceChanged=======================");
            checkIp();
            Log.d(TAG, "======================onDeviceChanged=======================");
        }

    };
    /**
     * Finds the CMAPI device whose domain equals the session device's domain; only the first match
     * is used. Its vip becomes the WAN IP, and its private IP becomes the LAN IP. A non-empty
     * peer_ip without "null" in it takes the place of the private IP.
     */
    private void checkIp(){
        List<Device> devices = CMAPI.getInstance().getDevices();
        if(devices.isEmpty()){
            return;
        }
        LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession == null || mLoginSession.getDeviceInfo() == null) {
            return;
        }

        String domain = mLoginSession.getDeviceInfo().getDomain();
        for (Device device : devices) {
            if (device.getDomain().equals(domain)) {
                String vip = device.getVip();
                String priIp = device.getPriIp();


                Device.Dlt dlt = device.getDlt();
                if(dlt != null){
                    String peer_ip = dlt.peer_ip;
                    if(!EmptyUtils.isEmpty(peer_ip) && !peer_ip.contains("null")){
                        priIp = peer_ip;
                    }
                }
                // Fields are set on the device info returned by getLoginSession(), without calling
                // setLoginSession here.
                String currWanIp = LoginManage.getInstance().getLoginSession().getDeviceInfo().getWanIp();
                String currLanIp = LoginManage.getInstance().getLoginSession().getDeviceInfo().getLanIp();
                if (!vip.equals(currWanIp)) {
                    Log.d(TAG, String.format("change current device vip from %s to %s", currWanIp, vip));
                    LoginManage.getInstance().getLoginSession().getDeviceInfo().setWanIp(vip);

                } else {
                    Log.d(TAG, String.format("current device vip not change"));
                }
                // Only a changed LAN IP starts checkLan, which marks the device as not on the LAN
                // until a probe of the new address succeeds.
                if (!priIp.equals(currLanIp)) {
                    Log.d(TAG, String.format("change current device priIp from %s to %s", currLanIp, priIp));
                    LoginManage.getInstance().getLoginSession().getDeviceInfo().setLanIp(priIp);
                    checkLan();
                    Log.d(TAG, "onDeviceChanged: lanip is " + LoginManage.getInstance().getLoginSession().getDeviceInfo().getLanIp());

                } else {
                    Log.d(TAG, String.format("current device priIp not change"));
                }
                break;
            }
        }
    }



}
