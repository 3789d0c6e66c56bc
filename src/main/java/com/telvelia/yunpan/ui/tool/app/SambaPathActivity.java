/*
 * Shows and saves which device locations Samba shares: the download folder and the USB disk, each
 * with its own switch. Each resume reads the current values through OneOSSambaPathAPI and sets the
 * switches. The title bar's save text opens a confirm dialog; confirming sends both switch states
 * as 1 or 0 and closes the screen on success, while cancelling reloads the server values. The
 * isGuest extra from the caller decides whether the private-path row is shown.
 */
package com.telvelia.yunpan.ui.tool.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.app.OneOSSambaPathAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.HashMap;
import java.util.Map;

public class SambaPathActivity extends BaseActivity {
    private static final String TAG = "SambaPathActivity";
    /**
     * The switch states are read only when saving; each load overwrites them with the server's
     * values.
     */
    private Switch mUSBSwitch, mDownloadSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_samba_path);
        initSystemBarStyle();

        initViews();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reloading on every resume discards any unsaved switch changes.
        this.sambaPath(false);
    }

    @Override
    public void finish(){
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }


    private void initViews(){

        /* 标题栏 */
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.text_path_setting_samba);
        titleBackLayout.setRightTxtVisible(View.VISIBLE);
        titleBackLayout.setRightTxt(R.string.text_save);
        titleBackLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSureDialog();
            }
        });

        mUSBSwitch = $(R.id.btn_usb);
        mUSBSwitch.setOnCheckedChangeListener(checkedChangeListener);

        mDownloadSwitch = $(R.id.btn_download);
        mDownloadSwitch.setOnCheckedChangeListener(checkedChangeListener);

        // The private-path row starts hidden and is shown only when an intent exists and its
        // isGuest extra is false.
        RelativeLayout privatePathLayout = $(R.id.layout_private_path, View.GONE);
        /* 获取Activity传过来的intent对象 */
        Intent intent = getIntent();
        /* 获取Intent中的isGuest键值对 */
        if (null != intent) {
            boolean isGuest = intent.getBooleanExtra("isGuest", false);
            privatePathLayout.setVisibility(isGuest ? View.GONE : View.VISIBLE);
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Taps only change the switch itself, because no branch sends a request. Values are
            // sent when the user saves, and changes made in code are ignored by the isPressed
            // check.
            if (!buttonView.isPressed()) return;

            switch (buttonView.getId()) {
                case R.id.btn_usb:
                    break;
                case R.id.btn_download:
                    break;

                default:
                    break;
            }
        }
    };


    private void showSureDialog(){
        new MiDialog.Builder(this)
                .title(R.string.tips)
                .content(R.string.tip_sure_samba_path)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        sambaPath(true);
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Cancelling reloads the server values, which undoes any toggles the user
                        // has not saved.
                        sambaPath(false);
                    }
                })
                .show();
    }
    /**
     * 获取/修改samba插件的共享路径（download、usbdisk：1开启，0关闭）
     * @param isSave true 保存当前开关状态，false 仅获取
     */
    private void sambaPath(final boolean isSave){
        LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSSambaPathAPI api = new OneOSSambaPathAPI(session);
        api.setListener(new OneOSSambaPathAPI.OnRequestListener() {
            @Override
            public void onStart(String url) {
                if(isSave){
                    showLoading(R.string.txt_saving);
                }else{
                    showLoading(R.string.loading);
                }
            }

            @Override
            public void onSuccess(String url, int download, int usb) {
                dismissLoading();
                // The server sends 1 for shared, and any other value counts as not shared. For
                // example, download=1 and usb=0 turn the download switch on and the USB switch
                // off.
                boolean downloadshare = download == 1;
                boolean usbshare = usb == 1;
                mDownloadSwitch.setChecked(downloadshare);
                mUSBSwitch.setChecked(usbshare);
                // A successful save also applies the returned values to the switches before the
                // toast is shown and the screen closes.
                if(isSave){
                    com.telvelia.yunpan.widget.toast.ToastHelper.showToast(R.string.txt_save_success);
                    finish();
                }
            }
            @Override
            public void onFailure(String url, int errorno, String strMsg) {
                dismissLoading();
                com.telvelia.yunpan.widget.toast.ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorno, strMsg));
            }
        });
        if(isSave){
            // For example, download on and USB off are sent as {download: 1, usbdisk: 0}.
            int dl = mDownloadSwitch.isChecked() ? 1 : 0;
            int usb = mUSBSwitch.isChecked() ? 1 : 0;
            Map<String, Object> param = new HashMap<>();
            param.put("download", dl);
            param.put("usbdisk", usb);
            api.conf(param);
        }else{
            // A null map turns the same conf call into a read-only query.
            api.conf(null);
        }
    }
}
