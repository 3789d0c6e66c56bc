/*
 * Shows and edits per-user settings held in the login session's user settings: the mobile-data
 * download prompt, the download folder, hidden-file display and the same-name upload policy, plus
 * cache clearing, logout and a server-side user experience switch. onResume refreshes the controls
 * from the session and the server. Several loaders re-post themselves every two seconds through
 * mHandler while isNeedRefreshToken reports true. Switch changes go through mListener, which
 * reacts only to presses, so the code can set switches freely to mirror stored or server state.
 * Settings edited here live in the shared session object and are written out with
 * UserSettingDao.update in onDestroy, which also cancels pending retries.
 */
package com.telvelia.yunpan.ui.tool.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogGravity;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.Constants;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.db.dao.UserSettingDao;
import com.telvelia.yunpan.model.glide.GlideCatchUtil;
import com.telvelia.yunpan.model.oneos.api.OneOSUserExperienceAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.model.phone.LocalFileManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.WebViewActivity;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG="SettingsActivity";

    private TextView mCacheSizeText;
    private Switch mDownloadSwitcher;
    private TextView mSavePathTv;
    /**
     * Set when the plan page is opened from the join dialog, so onResume shows that dialog again
     * on return and then clears the flag.
     */
    private boolean isShowDialog = false;
    /**
     * Cached session that onCreate fills. Most loaders reload it from LoginManage if it is null,
     * but userExperiencePlan just returns.
     */
    private LoginSession loginSession;
    private Switch mUserExperienceSwitcher;
    private Switch mShowHiddenSwitcher;
    private RelativeLayout mShowFileLayout;
    /**
     * Runs every two-second retry on the main thread; onDestroy drops all pending ones.
     */
    private final Handler mHandler = new Handler();

    private CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only user presses get through. The setChecked calls made elsewhere in this class to
            // mirror stored or server state also fire this listener and are dropped here, so they
            // neither save settings nor open dialogs.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.switch_download://是否开启免流量强制下载

                    // The setting is stored inverted: checked means downloads go ahead on mobile
                    // data without a prompt, so isTipTransferNotWifi becomes false.
                    loginSession.getUserSettings().setIsTipTransferNotWifi(!isChecked);

                    break;
                case R.id.switch_onoff_user_experience://改进用户体验计划
                    // Only an admin session may change the plan. Other users get a notice, and the
                    // switch is put back to its previous state.
                    boolean isAdmin = LoginManage.getInstance().getLoginSession().isAdmin();
                    if (!isAdmin) {
                        new MiDialog.Builder(SettingsActivity.this)
                                .title(R.string.tips)
                                .content(R.string.please_login_onespace_with_admin)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                        mUserExperienceSwitcher.setChecked(!isChecked);
                        return;
                    }
                    // Both dialogs reset the switch when the user disagrees or cancels; on
                    // confirm, the server's reply sets it.
                    if (isChecked) {
                        //打开用户改进计划
                        addUserExperienceDialog();
                    } else {
                        //关闭改进用户体验计划
                        offUserExperienceDialog();
                    }
                    break;

                case R.id.switch_show_hidden://显示隐藏文件
                    LoginManage.getInstance().getLoginSession().getOneOSInfo().getVerno();
                    // Changed in the session only; it is persisted in onDestroy.
                    loginSession.getUserSettings().setShowHiddenFiles(isChecked);
                    break;
                default:
                    break;
            }

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_settings);
        initSystemBarStyle();
        loginSession = LoginManage.getInstance().getLoginSession();

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentUserInfo();
        getCacheSize();
        getDownloadPath();
        // The value -2 is sent to read the current state: the success callback sets the switch
        // from the returned flag and shows no toast for this value.
        userExperiencePlan(-2);
        // Reopens the join dialog after returning from the plan web page.
        if (isShowDialog) {
            addUserExperienceDialog();
            isShowDialog = false;
        }
        initHiddenFiles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending retry runnables so none runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        // The one place in this class that persists the session's user settings, covering changes
        // from the switches and the upload type dialog.
        UserSettingDao.update(loginSession.getUserSettings());

    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit uses the slide-out animation.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout mTitleBackLayout = $(R.id.layout_title);
        mTitleBackLayout.setOnClickBack(this);
        mTitleBackLayout.setLeftTextVisible(false);
        mTitleBackLayout.setBackTitle(R.string.title_back);
        mTitleBackLayout.setTitle(R.string.tool_app_setting);

        mCacheSizeText = $(R.id.cache_size);
        $(R.id.clean_cache, this);
        $(R.id.savepath, this);
        $(R.id.safe_setting, this);
        $(R.id.layout_set_download_path, this);


        mDownloadSwitcher = $(R.id.switch_download);
        mDownloadSwitcher.setOnCheckedChangeListener(mListener);
        $(R.id.layout_logout, this);

        // Used as the anchor view that setSavePath hands to LocalFileManage.
        mRootView = mTitleBackLayout;
        mSavePathTv = $(R.id.download_save_path);

        //改进用户体验计划
        mUserExperienceSwitcher = $(R.id.switch_onoff_user_experience);
        mUserExperienceSwitcher.setOnCheckedChangeListener(mListener);
        $(R.id.layout_user_experience,0);

        //显示隐藏文件
        mShowHiddenSwitcher = $(R.id.switch_show_hidden);
        mShowHiddenSwitcher.setOnCheckedChangeListener(mListener);

        //上传同名文件类型
        $(R.id.file_upload_type,this);
        mShowFileLayout = $(R.id.layout_show_file);
    }

    private void setCurrentUserInfo() {
        // When logged out, the switch keeps whatever state the layout gives it.
        if (isLogin(false)) {
            mDownloadSwitcher.setEnabled(true);
            // Inverse of the stored prompt flag, matching how mListener writes it.
            boolean switchFlag = !loginSession.getUserSettings().getIsTipTransferNotWifi();
            mDownloadSwitcher.setChecked(switchFlag);
        }
    }

    /**
     * Reports login state from LoginManage. When isTip is true and the answer is false, it also
     * shows a toast asking the user to log in.
     */
    private boolean isLogin(boolean isTip) {
        if (LoginManage.getInstance().isLogin()) {
            return true;
        } else {
            if (isTip) {
                ToastHelper.showToast(R.string.please_login_onespace);
            }
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clean_cache:
                // Cache clearing and path setting both require a login, and the user gets a toast
                // otherwise.
                if (isLogin(true)) {
                    cleanCacheDialog();
                }
                break;
            case R.id.safe_setting:
                startActivity(new Intent(this, SafeSettingActivity.class));
                break;
            case R.id.layout_logout:
                loginOutDialog();
                break;
            case R.id.txt_title_back:
                // Closes the screen using the exit animation set in finish.
                finish();
                break;
            case R.id.layout_set_download_path:
                if (isLogin(true)) {
                    setSavePath();
                }
                break;
            case R.id.file_upload_type://上传同名文件
                getUploadType();
                break;
            default:
                break;
        }
    }

    /**
     * 设置下载保存路径
     */
    public void setSavePath() {
        // Once a folder is chosen, the callback refreshes the path label from the session;
        // isSwitchUser and destPath are ignored.
        LocalFileManage localFileManage = new LocalFileManage(this, mRootView, new LocalFileManage.OnManageCallback() {
            @Override
            public void onComplete(boolean isSwitchUser, String destPath) {
                getDownloadPath();
            }
        });
        localFileManage.setDownloadPath();
    }

    private void getCacheSize() {
        String memorySize = GlideCatchUtil.getInstance().getCacheSize();
        // An empty cache is reported as "0.0 Byte". It is shown as "0 MB" so that cleanCacheDialog
        // can detect the empty state by comparing the label text.
        if (memorySize.equals("0.0 Byte")) {
            memorySize = "0 MB";
        }
        mCacheSizeText.setText(memorySize);
    }

    private void cleanCacheDialog() {
        Log.d(TAG, "cleanCacheDialog: ====================");
        new MiDialog.Builder(this)
                .title(R.string.confirm_clear_cache)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        // When the label already reads "0 MB", nothing is deleted, including the
                        // hidden files and logs below, and the dialog just closes.
                        if (!mCacheSizeText.getText().equals("0 MB")) {
                            GlideCatchUtil.getInstance().clearCacheDiskSelf();
                            GlideCatchUtil.getInstance().clearCacheMemory();
                            // The label is set directly rather than recomputed from the cache.
                            mCacheSizeText.setText("0 MB");
                            //清理秘密文件夹
                            String downloadPath = LoginManage.getInstance().getLoginSession().getDownloadPath();

                            // Only regular files directly in the download folder whose names start
                            // with a dot are deleted; subfolders and visible files stay.
                            File file = new File(downloadPath);
                            //判断文件是否存在
                            if (file.exists()) {
                                //获得该文件夹下的文件列表
                                File[] files = file.listFiles();
                                // listFiles returns null on an I/O error or when the path is not a
                                // directory. Substituting an empty array makes the loop run zero
                                // times.
                                if (files == null || files.length < 1) {
                                    files = new File[0];
                                }
                                for (int i = 0; i < files.length; i++) {
                                    String title = files[i].getName();
                                    boolean isFile = files[i].isFile();
                                    boolean startsWith = title.startsWith(".");
                                    if (isFile & startsWith) {
                                        File file1 = new File(files[i].getAbsolutePath());
                                        file1.delete();
                                    }

                                }

                            }
                            //清理崩溃日志
                            String userPath = Constants.LOG_DIR;
                            // Each entry listed in the log directory is deleted. File.delete fails
                            // on a non-empty subdirectory, so nested folders remain.
                            File userPathFile = new File(userPath);
                            boolean isExists = userPathFile.exists();
                            boolean isDirectory = userPathFile.isDirectory();
                            if (isExists && isDirectory) {
                                File[] files = userPathFile.listFiles();
                                for (File file1 : files) {
                                    file1.delete();
                                }

                            }
                        }
                        // Reached whether or not anything was cleared.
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

    private void loginOutDialog() {
        new MiDialog.Builder(this)
                .title(R.string.confirm_logout)
                .content(R.string.warning_logout)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        // The dialog closes first, then the loading indicator appears, and the
                        // guide flag is stored before doLoginOut runs.
                        dialog.dismiss();
                        showLoading(R.string.loading_logout);
                        // Stores false under the isNeedGuide key in shared preferences.
                        SharedPreferencesHelper.put("isNeedGuide", false);
                        doLoginOut();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void getDownloadPath() {
        // Retries every two seconds, with no limit, for as long as isNeedRefreshToken stays true;
        // each retry is a fresh postDelayed.
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDownloadPath();
                }
            }, 2 * 1000);
        } else {
            if (loginSession == null) {
                loginSession = LoginManage.getInstance().getLoginSession();
            }
            String path = loginSession.getUserSettings().getDownloadPath();
            mSavePathTv.setText(path);
        }
    }

    private void initHiddenFiles() {
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initHiddenFiles();
                }
            }, 2 * 1000);
        } else {
            if (loginSession == null) {
                loginSession = LoginManage.getInstance().getLoginSession();
            }

            int verno = loginSession.getOneOSInfo().getVerno();
            // When the reported version number is below this threshold, the hidden-files row is
            // hidden. Otherwise the row shows and the switch mirrors the saved setting.
            if (verno < 5010901) {//OneOS小于这个版本，不显示隐藏文件
                mShowFileLayout.setVisibility(View.GONE);
            } else {
                mShowFileLayout.setVisibility(View.VISIBLE);
                boolean showHiddenFiles = loginSession.getUserSettings().getShowHiddenFiles();
                mShowHiddenSwitcher.setChecked(showHiddenFiles);
            }
        }



    }

    /**
     * 添加改进用户体验计划Dialog
     */
    private void addUserExperienceDialog() {
        new MiDialog.Builder(this)
                .title(R.string.title_user_experience)
                .content(R.string.user_experience_content, true)
                .onContent(new MiDialog.ContentCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        toUserExperienceText();
                    }
                })
                .positive(R.string.agree)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // Sends 1 to the server; the switch is then set from the server's returned
                        // flag.
                        userExperiencePlan(1);

                    }
                })
                .negative(R.string.disagree)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Undoes the user's toggle. The listener ignores this change because it is
                        // not a press.
                        mUserExperienceSwitcher.setChecked(false);
                    }
                })
                .show();
    }

    private void toUserExperienceText() {
        String packageName = "com.telvelia.yunpan.oauth";
        // The web page opens only when the app check fails. When it passes, nothing further
        // happens and the dialog stays closed.
        boolean appInstalled = Utils.CheckAppExist(this, packageName);
        if (!appInstalled) {
            //应用不存在，则打开网页
            isShowDialog = true;
            Intent intent = new Intent(this, WebViewActivity.class);
            String webUrl = "http://www.nasvendor.example/doc/nas/improvement/zh_CN.html";
            intent.putExtra("Url", webUrl);
            intent.putExtra("Title", getResources().getString(R.string.txt_user_experience_plan));
            startActivity(intent);
        }
    }

    private void offUserExperienceDialog() {
        new MiDialog.Builder(this)
                .title(R.string.title_user_experience)
                .content(R.string.confirm_off_user_experience)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Sends 0 to ask the server to turn the plan off.
                        userExperiencePlan(0);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Restores the switch after the user cancels turning the plan off.
                        mUserExperienceSwitcher.setChecked(true);
                    }
                })
                .show();
    }

    /**
     * 用户体验计划
     */
    private void userExperiencePlan(final int action) {
        // Without a session, nothing is sent and no retry is queued.
        if (loginSession == null) {
            return;
        }
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    userExperiencePlan(action);
                }
            }, 2 * 1000);
        } else {
            OneOSUserExperienceAPI oneOSUserExperienceAPI = new OneOSUserExperienceAPI(loginSession);
            oneOSUserExperienceAPI.setOnListener(new OneOSUserExperienceAPI.OnSwitchListener() {
                @Override
                public void onSuccess(String jsonObject, int onOff) {
                    // The switch follows the server's onOff value, not the requested action. For
                    // example, action 1 answered with 0 leaves the switch off and shows the off
                    // toast.
                    if (onOff == 1) {//开启改进用户体验计划
                        mUserExperienceSwitcher.setChecked(true);
                        if (action != -2) {
                            ToastHelper.showToast(R.string.camera_success_on);
                        }
                    } else {
                        mUserExperienceSwitcher.setChecked(false);
                        if (action != -2) {
                            ToastHelper.showToast(R.string.camera_success_off);
                        }
                    }
                }

                @Override
                public void onFailure(String jsonObject, int code, String reason) {
                    // Error -40001 is treated as an expired token: a token refresh starts, and the
                    // same action is retried after two seconds. Any other failure leaves the
                    // switch as it was.
                    if (code == -40001) {
                        //token过期
                        TokenManage.getInstance().refreshToken();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                userExperiencePlan(action);
                            }
                        }, 2 * 1000);
                    }
                }

                @Override
                public void onStart(String msg) {

                }
            });

            // Called only after the listener is attached, so the reply reaches the callbacks
            // above.
            oneOSUserExperienceAPI.operation(action);

        }
    }

    /**
     * 上传同名文件
     */
    private void getUploadType(){
        if (isNeedRefreshToken()) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getUploadType();
                }
            }, 2 * 1000);
        } else {
            if (loginSession == null) {
                loginSession = LoginManage.getInstance().getLoginSession();
            }
            // Current policy code, matched against the dialog items' use values "0" and "1".
            int uploadType = loginSession.getUserSettings().getUploadType();
            uploadTypeDialog(uploadType);
        }
    }

    /**
     * 上传同名文件Dialog
     */
    private void uploadTypeDialog(int type){
        final ArrayList<ListItemGenerator> arrayList = new ArrayList<>();
        // Each item carries its policy code as its use value: "0" for rename and "1" for
        // overwrite.
        ListItemGenerator listItem = new ListItemGenerator(getString(R.string.txt_upload_rename),"0",R.color.tab_text,true);
        ListItemGenerator listItem1 = new ListItemGenerator(getString(R.string.txt_upload_overwrite),"1",R.color.primary,true);
        arrayList.add(listItem);
        arrayList.add(listItem1);
        // Overrides the colors given above so that the item whose use value equals type is
        // highlighted. With type 1, overwrite gets primary and rename gets tab_text; a type
        // matching neither leaves both plain.
        for (ListItemGenerator item : arrayList) {
            String itemType = item.getUseValue();
            if (String.valueOf(type).equals(itemType)){
                item.setTextColor(R.color.primary);
            }else {
                item.setTextColor(R.color.tab_text);
            }
        }
        new MiDialog.Builder(this)
                .title(R.string.setting_uoload_same_name)
                .itemsGravity(DialogGravity.CENTER)
                .itemsTextSize(R.dimen.text_size_sm)
                .itemsCuston(arrayList)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int position, CharSequence text) {

                        // The list position maps back to the code through arrayList. The parsed
                        // int is stored in the session and saved in onDestroy.
                        String useValue = arrayList.get(position).getUseValue();
                        int uploadType = Integer.parseInt(useValue);
                        loginSession.getUserSettings().setUploadType(uploadType);
                        dialog.dismiss();
                    }
                })
                .checkBox(false)
                .checkCallback(new MiDialog.CheckBoxCallback() {
                    @Override
                    public void onCheckBoxChange(@NonNull MiDialog dialog, boolean isCheck) {
                        Log.d(TAG, "onCheckBoxChange: check is "+isCheck);
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                }
                })
                .show();
    }
}
