/*
 * Shows the DLNA app page: it reads whether the plugin named by the intent's "pack" extra is
 * running and lets an admin switch it on or off. Each resume fetches the plugin state through
 * OneOSAppManageAPI and the scan-path config through OneOSDlnaConfAPI, shown as a readable list in
 * mSmbaInfoTv. A user toggle sends on/off, shows a loading message, then re-reads the state after
 * 2000 ms so the switch follows the server. Non-admin users get a dialog instead of any server
 * call, both for the toggle and for the path-settings button.
 */
package com.telvelia.yunpan.ui.tool.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.app.OneOSAppManageAPI;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaConfAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class DlnaActivity extends BaseActivity {
    private final static String TAG = "SambaActivity";


    /**
     * Plugin package id taken from the launching intent, passed to state(), on() and off(); it
     * stays null if the intent lacks the extra.
     */
    private String pack = null;

    private Button mSetPathBtn;
    private Switch mGuestSwitch;
    private Switch mStatSwitch;
    private LinearLayout mSambaLayout;
    private RelativeLayout mGuestLayout;

    /**
     * Only the state switch is handled; other views sharing this listener fall through the switch
     * untouched.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // setChecked() calls made by code leave isPressed() false, so state updates coming
            // from the server and the revert below return here instead of sending another on/off
            // request.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {
                case R.id.btn_state:
                    if (LoginManage.getInstance().getLoginSession().isAdmin()) {
                        doOperatePluginToServer(isChecked);
                    } else {
                        // Puts the switch back to its previous position for non-admins; this call
                        // is not a press, so it does not re-enter the server branch.
                        mStatSwitch.setChecked(!isChecked);
                        showAdminDialog();
                    }
                    break;
            }
        }
    };
    private TextView mSmbaInfoTv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);

        initSystemBarStyle();
        initViews();
    }


    @Override
    public void onResume() {
        super.onResume();
        // When the base class says the token needs refreshing, the status fetch waits 2000 ms;
        // otherwise it runs at once.
        if(isNeedRefreshToken()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPluginsStatusFromServer();
                }
            },2000);
        }else {
            getPluginsStatusFromServer();
        }
        // The scan-path info is reloaded on every resume, so changes made in DlnaPathActivity show
        // when the user comes back.
        dlnaConf();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left,
                R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        String name = null;
        Intent intent = getIntent();
        if (intent != null) {
            // Either extra may be missing; a null name becomes the title and is concatenated as
            // "null" in the state label below.
            name = intent.getStringExtra("appname");
            pack = intent.getStringExtra("pack");
        }
        mSambaLayout = $(R.id.layout_samba, View.GONE);

        TitleBackLayout mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(name);

        TextView mAppInfo = $(R.id.txt_app_info);
        ImageView mImage = $(R.id.app_icon);
        RelativeLayout mContainer = $(R.id.app_icon_container);
        mGuestLayout = $(R.id.layout_guest);
        mSmbaInfoTv = $(R.id.txt_smb_info);
        mSetPathBtn = $(R.id.btn_set_path);

        // Only admins may open the path-settings screen; others get the same dialog as the switch.
        mSetPathBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LoginManage.getInstance().getLoginSession().isAdmin()) {
                    Intent intent = new Intent(DlnaActivity.this,DlnaPathActivity.class);
                    startActivity(intent);
                }else {
                    showAdminDialog();
                }
            }
        });

        //设置DLNA图标与说明
        mContainer.setBackground(getResources().
                getDrawable(R.drawable.app_background_dlna));
        mImage.setImageResource(R.drawable.pic_dlna);
        mAppInfo.setText(R.string.txt_app_dlna);
        mSetPathBtn.setText(R.string.text_path_setting_dlna);
        mSmbaInfoTv.setVisibility(View.VISIBLE);

        TextView appState = $(R.id.text_app_state);
        appState.setText(name+getResources().getString(R.string.txt_app_protocol));

        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);

    }

    private void showAdminDialog() {
        new MiDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.please_login_onespace_with_admin)
                .neutral(R.string.confirm)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 获取插件运行状态
     */

    private void getPluginsStatusFromServer() {
        // Each call builds a new API object with its own listener, so overlapping fetches do not
        // share state.
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();

        OneOSAppManageAPI api = new OneOSAppManageAPI(loginSession);
        api.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener(){

            @Override
            public void onStart(String pkg) {

            }

            @Override
            public void onSuccess(String pkg, String op, String path, boolean state) {
                // Mirrors the server state onto the switch; because this is not a press,
                // checkedChangeListener ignores it.
                if (state) {
                    mStatSwitch.setChecked(true);
                } else {
                    mStatSwitch.setChecked(false);
                }
            }

            @Override
            public void onFailure(String pkg, String op, int executeResult, String resultErr) {
                // For result -40001 the token is refreshed and the fetch retried after 2000 ms,
                // with no toast; each such failure starts another refresh and retry.
                if (executeResult == -40001) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPluginsStatusFromServer();
                        }
                    }, 2000);
                    return;
                }
                // Any other failure is shown as a toast built from the code and server message.
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, executeResult, resultErr));
            }
        });
        api.state(pack);
    }

    /**
     * String resource id of the loading message; set just before on()/off() so onStart() shows the
     * matching text.
     */
    private int loading = 0;

    /**
     * Sends on or off for the plugin; the switch has already moved, so whatever the outcome the
     * real state is read back afterwards.
     */
    private void doOperatePluginToServer(boolean state) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSAppManageAPI api = new OneOSAppManageAPI(loginSession);
        api.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {
            @Override
            public void onStart(String pkg) {
                showLoading(loading);
            }

            @Override
            public void onSuccess(String pkg, String op, String path, boolean state) {
                // Success and failure both go the same way: after the delay, the switch is reset
                // from the server, which undoes a toggle that failed.
                refreshListDelayed();
            }

            @Override
            public void onFailure(String pkg, String op, int executeResult, String resultErr) {
                refreshListDelayed();
            }
        });

        // isChecked false means the user turned the plugin off, so the closing message and off()
        // are used.
        if (!state) {
            loading = R.string.tip_closing_plugin;
            api.off(pack);
        } else {
            loading = R.string.tip_opening_plugin;
            api.on(pack);
        }
    }


    /**
     * After 2000 ms the loading view is dismissed and the plugin state fetched again.
     */
    private void refreshListDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                getPluginsStatusFromServer();
            }
        }, 2000);
    }

    /**
     * Builds the scan-path summary text; it does nothing without a login session or when the
     * device version is below 5010201.
     */
    private void dlnaConf() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }
        int version = loginSession.getOneOSInfo().getVerno();

        if (version >= 5010201) {

            OneOSDlnaConfAPI api = new OneOSDlnaConfAPI(loginSession);

            OneOSDlnaConfAPI.OnConfListener listener = new OneOSDlnaConfAPI.OnConfListener() {
                @Override
                public void onStart(String pkg) {

                }

                @Override
                public void onSuccess(String pkg, JSONArray defalutPath, JSONArray appendPath) {
                    // Default paths come first, then appended ones, so the summary keeps that
                    // order; entries that throw JSONException are logged and skipped.
                    ArrayList<String> guestList = new ArrayList<>();
                    for (int i = 0; i < defalutPath.length(); i++) {
                            try {
                                String path = (String) defalutPath.get(i);
                                guestList.add(path);
                                Log.d(TAG, "onSuccess: defaultPath is " + path);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                    for (int i = 0; i < appendPath.length(); i++) {
                            try {
                                String path = (String) appendPath.get(i);
                                guestList.add(path);
                                Log.d(TAG, "onSuccess: appendPath is " + path);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                    }
                    // The callback can arrive after the activity started finishing, so views are
                    // not touched then.
                    if (DlnaActivity.this.isFinishing()) {
                        return;
                    }
                    // With no paths at all the info line is hidden rather than shown with an empty
                    // label.
                    if (EmptyUtils.isEmpty(guestList)) {
                        mSmbaInfoTv.setVisibility(View.GONE);
                        return;
                    }
                    mSmbaInfoTv.setVisibility(View.VISIBLE);
                    String smbaInfoText = "";

                    // Order matters, as the download path also starts with "/". Examples:
                    // "/sata/download/complete" becomes the download label; "public/movies"
                    // becomes the public label plus "/movies"; "/sata/usbdisk1" becomes the USB
                    // label; "/music" becomes the my-files label plus "music"; anything else stays
                    // as is.
                    for(String path:guestList) {
                        if (path.equalsIgnoreCase("/sata/download/complete")){
                            path = getString(R.string.type_pop_aria);
                        }
                        else if (path.startsWith("public")) {
                            path =getString(R.string.item_type_public) + path.replaceFirst("public", "");
                        } else if (path.startsWith("/sata/usbdisk")) {
                            path = getString(R.string.item_tool_usb);
                        } else if (path.startsWith("/")) {
                            path = getString(R.string.item_type_myFile) + path.replaceFirst("/", "");
                        }


                        // The first path gets the label prefix and quotes; each later one is
                        // appended after a Chinese comma, e.g. two paths give prefix“A”，“B”.
                        if (EmptyUtils.isEmpty(smbaInfoText)){
                            smbaInfoText = "扫描路径："+"“"+path+"”";
                        }else {
                            smbaInfoText = smbaInfoText +"，"+"“"+path+"”";
                        }

                    }

                    mSmbaInfoTv.setText(smbaInfoText);

                }

                @Override
                public void onFailure(String pkg, int executeResult, String resultErr) {


                }
            };

            api.setListener(listener);
            api.conf();

        }
    }


}
