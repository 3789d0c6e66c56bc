/*
 * Shows and controls the device's Samba service. An admin can switch the service on or off, switch
 * guest access, change the Samba password and open the shared-path screen. Each onResume fetches
 * the plugin state through OneOSAppManageAPI and the guest state through OneOSSambaGuestAPI, and
 * the listener callbacks update the two switches, the isOpen and isGuest flags and whether the
 * password button is usable. Toggle requests show a loading dialog whose text comes from the
 * loading field, and refreshListDelayed hides it after two seconds and queries the state again.
 * The guest switch, password and path actions need an admin session, firmware version 5010301 or
 * higher and an open service; the state switch needs only admin.
 */
package com.telvelia.yunpan.ui.tool.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.eli.midialog.DialogAction;
import com.eli.midialog.DialogInputType;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.OneOSUserManageAPI;
import com.telvelia.yunpan.model.oneos.api.app.OneOSAppManageAPI;
import com.telvelia.yunpan.model.oneos.api.app.OneOSSambaGuestAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class SambaActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SambaActivity";
    /**
     * mStatSwitch mirrors the plugin's on/off state as the server reports it, and mGuestSwitch
     * mirrors guest access.
     */
    private Switch mStatSwitch, mGuestSwitch;

    /**
     * Package id read from the launching intent and passed to every state, on and off request; it
     * stays null if the intent has no "pack" extra.
     */
    private String pack = null;
    /**
     * Last plugin state from the server. It starts false, so the guest, password and path actions
     * are refused until the first state reply says the service is open.
     */
    private boolean isOpen = false;

    private LoginSession mLoginSession;
    private Button mPathBtn, mPwdBtn;
    private TextView mSmbaInfoTv;
    /**
     * Last guest-access state from the server. It is forwarded to SambaPathActivity, which hides
     * its private-path row when this is true.
     */
    private boolean isGuest = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info);
        initSystemBarStyle();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        // With no session the screen closes before any views are built, because initViews and the
        // handlers read the session's user info.
        if(mLoginSession == null){
            finish();
            return;
        }
        initViews();
    }

    @Override
    public void onResume(){
        super.onResume();
        // When isNeedRefreshToken reports true, the plugin-state query is delayed by 2000 ms
        // instead of being sent at once.
        if(isNeedRefreshToken()){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPluginsStatusFromServer();
                }
            }, 2000);
        }else{
            getPluginsStatusFromServer();
        }
        // The empty argument makes sambaGuset only read the guest state. This read runs on every
        // resume with no delay.
        this.sambaGuset("");
    }

    @Override
    public void finish(){
        super.finish();
        // Applies the slide-out animation on every close, including the early finish from onCreate
        // when there is no session.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews(){

        /* 获取Activity传过来的intent对象 */
        Intent intent = getIntent();
        /* 获取Intent中的appname键值对 */
        String appname = null;
        /* 获取Intent中的pack键值对 */
        if (null != intent) {
            appname = intent.getStringExtra("appname");
            pack = intent.getStringExtra("pack");
        }

        LinearLayout sambaLayout = $(R.id.layout_samba, View.VISIBLE);
        mPwdBtn = $(R.id.btn_samba_pwd, this);
        mPathBtn = $(R.id.btn_set_path, this);

        /* 标题栏 */
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(appname);

        TextView txtAppInfo = $(R.id.txt_app_info);

        ImageView iconImg = $(R.id.app_icon);
        RelativeLayout iconLayout = $(R.id.app_icon_container);
        RelativeLayout layoutGuest = $(R.id.layout_guest);
        mSmbaInfoTv = $(R.id.txt_smb_info);

        Button btn_set_path = $(R.id.btn_set_path);

        // Only the "samba" app name gets the samba icon, the description built from the user name,
        // the path-button label and the credentials text. The credentials view is hidden first, so
        // showUserInfo fills a view that stays hidden.
        if(appname.equalsIgnoreCase("samba")){
            iconLayout.setBackground(getResources().getDrawable(R.drawable.app_background_samba));
            iconImg.setImageResource(R.drawable.pic_samba);
            String info = String.format(
                    getResources().getString(R.string.txt_app_samba),
                    mLoginSession.getUserInfo().getName());
            autoSplitText(txtAppInfo, info);

            btn_set_path.setText(R.string.text_path_setting_samba);
            mSmbaInfoTv.setVisibility(View.GONE);
            showUserInfo();
        }
        TextView state = $(R.id.text_app_state);

        // The label is the app name followed by the protocol suffix string.
        state.setText(appname + getResources().getString(R.string.txt_app_protocol));

        mStatSwitch = $(R.id.btn_state);
        mStatSwitch.setOnCheckedChangeListener(checkedChangeListener);

        mGuestSwitch = $(R.id.btn_guest);
        mGuestSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * One listener serves both switches. The isPressed check ignores changes made in code, such as
     * server replies and the reverts below, so only a real tap sends a request.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!buttonView.isPressed()) return;
            LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
            if (mLoginSession == null) return;

            boolean isAdmin = mLoginSession.isAdmin();
            int ver = mLoginSession.getOneOSInfo().getVerno();
            switch (buttonView.getId()) {
                case R.id.btn_state:
                    if(isAdmin){
                        doOperatePluginToServer(isChecked);
                    }else{
                        // Non-admins see the switch flipped back to its previous value. That
                        // setChecked call is not a press, so it does not re-enter this listener.
                        mStatSwitch.setChecked(!isChecked);
                        showAdminDialog();
                    }
                    break;

                case R.id.btn_guest:
                    // Guest access cannot be changed while the last reply said the plugin is
                    // closed, so the tap is reverted and a hint is shown.
                    if(!isOpen){
                        mGuestSwitch.setChecked(!isChecked);
                        com.telvelia.yunpan.widget.toast.ToastHelper.showToast(R.string.tip_please_open_samba);
                        return;
                    }
                    if(isAdmin){
                        // Only firmware at version 5010301 or above takes a guest setting. On
                        // older firmware the tap is reverted and an update hint is shown.
                        if(ver >= 5010301){
                            // The checked state is sent as "yes" and the unchecked state as "no".
                            // The empty string is reserved for a read-only query.
                            String conf = "";
                            if(isChecked){
                                conf = "yes";
                            }else{
                                conf = "no";
                            }
                            sambaGuset(conf);
                        }else{
                            mGuestSwitch.setChecked(!isChecked);
                            com.telvelia.yunpan.widget.toast.ToastHelper.showToast(R.string.tip_device_ver_need_update);
                        }
                    }else{
                        mGuestSwitch.setChecked(!isChecked);
                        showAdminDialog();
                    }
                    break;

                default:
                    break;
            }

        }
    };

    @Override
    public void onClick(View v) {
        // Checks run in this order: session present, admin, firmware version, then, for each
        // button, an open service. The first check that fails stops the click.
        if(mLoginSession == null){
            return;
        }

        if(!mLoginSession.isAdmin()){
            showAdminDialog();
            return;
        }

        if(mLoginSession.getOneOSInfo().getVerno() < 5010301){
            com.telvelia.yunpan.widget.toast.ToastHelper.showToast(R.string.tip_device_ver_need_update);
            return;
        }

        int id = v.getId();
        switch (id) {

            case R.id.btn_samba_pwd:
                if(!isOpen){
                    com.telvelia.yunpan.widget.toast.ToastHelper.showToast(R.string.tip_please_open_samba);
                    return;
                }
                showModifyPwdDialog();
                break;
            case R.id.btn_set_path:
                if(!isOpen){
                    com.telvelia.yunpan.widget.toast.ToastHelper.showToast(R.string.tip_please_open_samba);
                    return;
                }
                Intent intent = new Intent(SambaActivity.this, SambaPathActivity.class);
                // Passes the guest state so the path screen can hide the private-path row while
                // guest access is on.
                intent.putExtra("isGuest", isGuest);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void showAdminDialog(){
        new MiDialog.Builder(this)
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
    }

    /**
     * 获取指定插件状态
     */
    private void getPluginsStatusFromServer(){
        // Each call builds a fresh API object and listener. The answer arrives later in the
        // callbacks, not as a return value.
        final LoginSession session = LoginManage.getInstance().getLoginSession();
        final OneOSAppManageAPI api = new OneOSAppManageAPI(session);
        api.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {
            @Override
            public void onStart(String name) {
            }

            @Override
            public void onSuccess(String name, String state, String path, boolean is) {
                // isOpen is stored before the switch is updated. The setChecked calls here are not
                // presses, so they send no request.
                isOpen = is;
                if(is){
                    mStatSwitch.setChecked(true);
                }else{
                    mStatSwitch.setChecked(false);
                }
            }

            @Override
            public void onFailure(String name, String pluginName, int errorNo, String strMsg) {
                // On error code -40001 the token is refreshed and the same query is sent again
                // 2000 ms later. Any other code shows the server's message instead.
                if(errorNo == -40001){
                    TokenManage.getInstance().refreshToken();
                    // 两秒后刷新列表
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPluginsStatusFromServer();
                        }
                    }, 2000);
                }else{
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
                }
            }
        });
        api.state(pack);
    }

    /**
     * String resource id for the loading-dialog text, read by the onStart callbacks.
     * doOperatePluginToServer and sambaGuset assign it before they send the request, because
     * onStart runs when the request is sent.
     */
    private int loading = 0;
    /**
     * 开启或关闭指定插件
     */
    private void doOperatePluginToServer(boolean isOn){
        final LoginSession session = LoginManage.getInstance().getLoginSession();
        final OneOSAppManageAPI api = new OneOSAppManageAPI(session);
        api.setOnManagePluginListener(new OneOSAppManageAPI.OnManagePluginListener() {
            @Override
            public void onStart(String pluignName) {
                showLoading(loading);
            }

            @Override
            public void onSuccess(String pluignName, String order, String appname, boolean value) {
                // Success and failure both re-query after the delay, so the switch ends up showing
                // the server's real state rather than the value that was tapped.
                refreshListDelayed(true);
            }

            @Override
            public void onFailure(String pluignName, String order, int errorno, String strMsg) {
                refreshListDelayed(true);
            }
        });
        if(!isOn){
            loading = R.string.tip_closing_plugin;
            api.off(pack);
        }else{
            loading = R.string.tip_opening_plugin;
            api.on(pack);
        }
    }

    /**
     * isStat chooses which state is fetched again: true fetches the plugin state and false fetches
     * the guest state. The loading dialog stays up for the full 2000 ms before the re-query.
     */
    private void refreshListDelayed(final boolean isStat){
        // 两秒后刷新列表
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissLoading();
                if(isStat){
                    getPluginsStatusFromServer();
                }else{
                    sambaGuset("");
                }

            }
        }, 2000);
    }

    private void showUserInfo(){
        String smbName = LoginManage.getInstance().getLoginSession().getUserInfo().getName();

        Log.d(TAG, "showUserInfo: uid = " + smbName);
        // Joins the account line, built from the session user name, and the password line into one
        // string for the info view.
        String txtInfo = String.format(
                getResources().getString(R.string.txt_user_account), smbName);
        txtInfo += String.format(
                getResources().getString(R.string.txt_user_pass), "123456");
        mSmbaInfoTv.setText(txtInfo);
    }

    private void showModifyPwdDialog() {
        final LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        // 用户信息
        if (mLoginSession.isAdmin()) {
            final String userName = mLoginSession.getUserInfo().getName();
            new MiDialog.Builder(this)
                .title(R.string.tv_app_setting_pwd)
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog miDialog, @NonNull DialogAction dialogAction) {
                        miDialog.dismiss();
                    }
                })
                .inputType(DialogInputType.PASSWORD)
                .input(userName, new MiDialog.InputCallbacks() {
                    @Override
                    public void onInput(@NonNull MiDialog miDialog, CharSequence pwd1, CharSequence pwd2) {
                        // Both fields must be non-empty and equal. Only then does the dialog close
                        // and the request go out; otherwise the dialog stays open and a toast
                        // explains why.
                        if (pwd1.toString().isEmpty() || pwd2.toString().isEmpty()) {
                            Toast.makeText(SambaActivity.this, R.string.tip_pwd_not_null, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (pwd1.toString().equals(pwd2.toString())) {
                            miDialog.dismiss();
                            modifyPassword(userName, pwd1.toString());
                        } else {
                            Toast.makeText(SambaActivity.this, R.string.tip_input_not_same, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
        } else {
            showAdminDialog();
        }
    }

    // ------------------------------------------ 修改密码的实现方法
    private void modifyPassword(final String userName, String pwd) {
        LoginSession mLoginSession = LoginManage.getInstance().getLoginSession();
        final OneOSUserManageAPI oneOSUserManageAPI = new OneOSUserManageAPI(mLoginSession);

        oneOSUserManageAPI.setOnUserManageListener(new OneOSUserManageAPI.OnUserManageListener() {
            @Override
            public void onStart(String manageName) {
                showLoading(R.string.loading_modify);
            }

            @Override
            public void onSuccess(String manageName, String name) {
                dismissLoading();
                ToastHelper.showToast(R.string.modify_succeed);
            }

            @Override
            public void onFailure(String manageName, int errorNo, String strMsg) {
                dismissLoading();
                // On a refused connection or an unresolvable host, a dialog is offered that leads
                // to the device screen. It is built only if the activity still exists, because the
                // callback can arrive after the activity has closed.
                if (errorNo == HttpErrorNo.ERR_CONNECT_REFUSED || errorNo == HttpErrorNo.ERR_UNABLE_HOST) { // UI层未处理的请求连接未认证错误
                    if (!SambaActivity.this.isDestroyed()) {
                        new MiDialog.Builder(SambaActivity.this)
                                .title(R.string.tips)
                                .content(R.string.connection_refused)
                                .neutral(R.string.confirm)
                                .onNeutral(new MiDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MiDialog dialog, DialogAction which) {
                                        dialog.dismiss();
                                        gotoDeviceActivity(false);
                                    }
                                })
                                .show();
                    }
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
                }
            }
        });

        // Sends the session user name and the new password; the reply arrives in the listener
        // above.
        oneOSUserManageAPI.chpwdsmb(userName, pwd);
    }

    // 文本自动缩进
    private void autoSplitText(final TextView tv, final String text) {
        final SpannableString ss = new SpannableString(text);
        // With margins of 0 and 20, the first line of the text has no indent and every wrapped
        // line after it is indented by 20 pixels.
        final LeadingMarginSpan.Standard ls = new LeadingMarginSpan.Standard(0, 20);
        ss.setSpan(ls, 0, ss.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setText(ss);
    }

    /**
     * 设置或获取 samba guest 开关
     * @param onoff "yes"/"no" 开启/关闭，空值表示获取当前状态
     */
    private void sambaGuset(final String onoff) {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Firmware below 5010301 sends no request. The guest switch is shown as on and the
        // password button is disabled.
        if(session.getOneOSInfo().getVerno() < 5010301){
            mGuestSwitch.setChecked(true);
            this.initPwdViews(false);
            return;
        }
        OneOSSambaGuestAPI api = new OneOSSambaGuestAPI(session);
        api.setListener(new OneOSSambaGuestAPI.OnRequestListener() {
            @Override
            public void onStart(String url) {
                // Only a set request ("yes" or "no") shows the loading dialog; the read-only query
                // with an empty argument runs silently.
                if(!EmptyUtils.isEmpty(onoff)){
                    showLoading(loading);
                }

            }

            @Override
            public void onSuccess(String url, boolean guest) {
                dismissLoading();
                isGuest = guest;
                // Guest access on disables and dims the password button; guest access off enables
                // it.
                if(isGuest){
                    mGuestSwitch.setChecked(true);
                    initPwdViews(false);
                }else{
                    mGuestSwitch.setChecked(false);
                    initPwdViews(true);
                }
            }

            @Override
            public void onFailure(String url, int errorno, String strMsg) {
                // Any failure schedules a read-only guest query 2000 ms later, even if the failed
                // request was a set.
                refreshListDelayed(false);
            }
        });
        // "yes" in any letter case selects the opening text. Everything else, including the empty
        // query, selects the closing text, but the query never shows the dialog.
        if(onoff.equalsIgnoreCase("yes")){
            loading = R.string.tip_opening_plugin;
        }else{
            loading = R.string.tip_closing_plugin;
        }
        api.conf(onoff);
    }

    /**
     * true makes the password button clickable at full opacity. false blocks clicks and dims it to
     * 0.7 opacity.
     */
    private void initPwdViews(boolean value){
        if(value){
            mPwdBtn.setClickable(true);
            mPwdBtn.setAlpha(1);
        }else{
            mPwdBtn.setClickable(false);
            mPwdBtn.setAlpha(0.7f);
        }

    }
}
