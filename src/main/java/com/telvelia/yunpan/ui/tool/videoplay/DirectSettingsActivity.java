/*
 * Shows and edits the settings of one camera, identified by the "did" intent extra. Each onResume
 * fetches its info with OneOSListCameraAPI.info and keeps the first result in mCurCameraInfo.
 * updateUI renders that result as the cycle-days text and the recording switch. User actions send
 * requests of their own: the switch toggles recording, the cycle row picks 30, 15, 7 or 0 days,
 * and clearing videos or unbinding each go through a confirmation dialog first. The timed
 * recording button opens TimeRecordingActivity. Changes update mCurCameraInfo locally only after
 * the server reports success, then call updateUI again, so a failed change re-renders the previous
 * value.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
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
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSCameraSwitchAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSClearVideoAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSRemoveCameraAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSUpdateCycleAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.camera.CameraListActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class DirectSettingsActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "DirectSettingsActivity";
    /**
     * Read from the intent in initViews; it is the id passed to the info, switch, cycle, clear and
     * remove requests.
     */
    private String did;
    private LoginSession mLoginSession;
    /**
     * Null until the first successful info load; the cycle row, the timed recording button, the
     * switch, clearing and unbinding do nothing while it is null.
     */
    private CameraInfo mCurCameraInfo;
    private TextView mCycleDays;
    private Switch mCameraSwitcher;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_direct_storage_settings);
        initSystemBarStyle();
        // The session is read once here; when it is null, getCameraInfo, doCycleDelete, doOnOff,
        // doCleanVideo and doUnbind all return without a request.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera info is reloaded every time the screen comes to the foreground, so the
        // controls reflect the server's state.
        getCameraInfo();
    }

    /**
     * 获取摄像机信息
     */
    private void getCameraInfo(){
        if (mLoginSession == null){
            return;
        }

        OneOSListCameraAPI api = new OneOSListCameraAPI(mLoginSession);
        api.setListener(new OneOSListCameraAPI.OnListCameraListener() {

            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String tag, ArrayList<CameraInfo> data) {
                dismissLoading();
                // An empty result is treated as an error, and the screen closes instead of showing
                // controls with no data.
                if (data.isEmpty()){
                    ToastHelper.showToast(R.string.app_exception);
                    finish();
                    return;
                }
                // Only the first entry of the result is used for this screen.
                mCurCameraInfo = data.get(0);
                if (mCurCameraInfo == null){
                    ToastHelper.showToast(R.string.app_exception);
                    finish();
                    return;
                }
                updateUI();

            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });

        api.info(did);
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null){
            did = intent.getStringExtra("did");
        }
        TitleBackLayout title = findViewById(R.id.layout_title);
        title.setLeftTextVisible(false);
        title.setOnClickBack(this);
        title.setTitle(R.string.title_direct_settings);
        mCycleDays = findViewById(R.id.automatic_cycle_days);
        mCameraSwitcher = findViewById(R.id.btn_camera_switch);
        mCameraSwitcher.setOnCheckedChangeListener(mListener);
        Button cleanStorage = findViewById(R.id.clean_storage_content);
        cleanStorage.setOnClickListener(this);
        LinearLayout unBind = findViewById(R.id.layout_unbind_device);
        unBind.setOnClickListener(this);
        Button timeRecordingSetup = findViewById(R.id.time_recording_setup);
        timeRecordingSetup.setOnClickListener(this);
        RelativeLayout cycleLayout = findViewById(R.id.layout_cycle);
        cycleLayout.setOnClickListener(this);
    }

    CompoundButton.OnCheckedChangeListener mListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // updateUI calls setChecked, which also fires this listener. Checking isPressed limits
            // commands to user touches, so re-rendering never sends a switch request back to the
            // server.
            if (!buttonView.isPressed()) {
                return;
            }
            switch (buttonView.getId()) {
            case R.id.btn_camera_switch:
                Log.d(TAG, "onCheckedChanged: isChecked = "+ isChecked);
                int cmdParam;
                // Checked maps to 1, meaning recording on, and unchecked maps to 0, meaning off.
                if (isChecked) {
                    cmdParam = 1;
                } else {
                    cmdParam = 0;
                }
                doOnOff(did, cmdParam);
                break;
            }
        }
    };

    @SuppressLint("ResourceType")
    private void showDateSelectView(){


        // Each item's second argument is the day count as a string. The selection callback parses
        // it and sends it as the new cycle.
        ArrayList<ListItemGenerator> mMultiList = new ArrayList<>();
        ListItemGenerator thirtyDays = new ListItemGenerator(getString(R.string.thirty_days),"30",R.color.tab_text,true);
        ListItemGenerator fifteenDays = new ListItemGenerator(getString(R.string.fifteen_days),"15",R.color.primary,true);
        ListItemGenerator sevenDays = new ListItemGenerator(getString(R.string.seven_days),"7",R.color.tab_text,true);
        ListItemGenerator noDays = new ListItemGenerator(getString(R.string.no_day),"0",R.color.tab_text,true);

        // The item whose value equals the current cycle is colored primary, and the rest tab_text,
        // replacing the colors given in the constructors. For example, a cycle of 7 highlights
        // only the "7" item. A cycle other than 30, 15, 7 or 0 highlights none.
        int cycle = Integer.parseInt(mCurCameraInfo.getCycle()+"");
        mMultiList.add(thirtyDays);
        mMultiList.add(fifteenDays);
        mMultiList.add(sevenDays);
        mMultiList.add(noDays);
        for(ListItemGenerator list : mMultiList){
            if (String.valueOf(cycle).equals(list.getUseValue())){
                list.setTextColor(R.color.primary);
                continue;
            }
            list.setTextColor(R.color.tab_text);
        }

        new MiDialog.Builder(this)
                .title("循环自动删除")
                .itemsGravity(DialogGravity.CENTER)
                .itemsTextSize(R.dimen.text_size_sm)
                .itemsCuston(mMultiList)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View view, int which, CharSequence text) {
                        // which is the item's index in mMultiList. For example, which 2 is the "7"
                        // item, so 7 days is sent.
                        int value = Integer.parseInt(mMultiList.get(which).getUseValue());
                        Log.d(TAG, "onSelection value is " + value);
                        dialog.dismiss();
                        doCycleDelete(value);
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

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
        case R.id.layout_cycle:
            if (mCurCameraInfo == null){
                return;
            }
            showDateSelectView();
            break;
        case R.id.clean_storage_content:
            cleanStorageContentDialog();
            break;
        case R.id.layout_unbind_device:
            unbindDeviceDialog();
            break;
        case R.id.time_recording_setup:
            if (mCurCameraInfo == null){
                return;
            }
            // The id comes from the loaded camera info rather than from the did extra.
            Intent intent = new Intent(this, TimeRecordingActivity.class);
            intent.putExtra("did",mCurCameraInfo.getDid());
            startActivity(intent);
            break;
        }
    }
    /**
     * 设定视频循环删除天数
     * @param day 天数
     */
    private void doCycleDelete(final int day){
        if (mLoginSession == null){
            return;
        }
        OneOSUpdateCycleAPI api = new OneOSUpdateCycleAPI(mLoginSession);
        api.setOnListener(new OneOSUpdateCycleAPI.OnUpdateCycleListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {

                // The model changes only after the server confirms, so the displayed days always
                // match an accepted value.
                mCurCameraInfo.setCycle(day);
                int cycle = mCurCameraInfo.getCycle();
                updateUI();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Re-rendering from the unchanged model restores the previous days text, and no
                // error is shown for a failed cycle update.
                updateUI();
            }
        });
        api.update(did,day);
    }

    /**
     * 切换摄像机录像开关
     *
     * @param did 摄像机id
     * @param cmdParam 开关参数(0为关，1为开)
     */
    private void doOnOff(String did, final int cmdParam) {
        if (mLoginSession == null || mCurCameraInfo == null){
            return;
        }
        OneOSCameraSwitchAPI api = new OneOSCameraSwitchAPI(mLoginSession);
        api.setOnListener(new OneOSCameraSwitchAPI.OnSwitchListener() {
            @Override
            public void onStart(String tag) {

            }

            @Override
            public void onSuccess(String tag) {
                // The stored switch state is updated to the value just sent, so updateUI keeps the
                // switch where the user put it.
                if (cmdParam == 0) {
                    ToastHelper.showToast(R.string.camera_success_off);
                    mCurCameraInfo.setRecordSwitch(0);
                } else {
                    ToastHelper.showToast(R.string.camera_success_on);
                    mCurCameraInfo.setRecordSwitch(1);
                }
                updateUI();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // The model still holds the old state, so updateUI flips the switch back before
                // the error toast appears.
                updateUI();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        api.operation(did,cmdParam);
    }

    private void updateUI(){
        // A cycle of 0 shows the no_limit text; otherwise the number is joined to the day string,
        // for example 15 followed by the day text.
        if (mCurCameraInfo.getCycle() == 0){
            mCycleDays.setText(getString(R.string.no_limit));
        }else {
            mCycleDays.setText(mCurCameraInfo.getCycle()+getString(R.string.day));
        }

        if (mCurCameraInfo.getRecordSwitch() == 0){
            // This setChecked does not send a request, because the listener ignores changes that
            // are not pressed.
            mCameraSwitcher.setChecked(false);
        }else {
            mCameraSwitcher.setChecked(true);
        }
    }



    /**
     * 提示框是否清空摄影机内所有视频
     */
    private void cleanStorageContentDialog(){
        Log.d(TAG, "cleanStorageContentDialog: ====================");
        new MiDialog.Builder(DirectSettingsActivity.this)
                .title(R.string.confirm_clear_storage_content)
                .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(MiDialog dialog, DialogAction which) {
                doCleanVideo();
                dialog.dismiss();
            }
        }).negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    private void doCleanVideo(){
        // The confirmation dialog opens without checking for loaded info, so this check is what
        // blocks a clear request before the first load succeeds.
        if (mLoginSession == null || mCurCameraInfo == null){
            return;
        }
        OneOSClearVideoAPI api = new OneOSClearVideoAPI(mLoginSession);
        api.setOnListener(new OneOSClearVideoAPI.OnClearVideoListener() {

            @Override
            public void onStart(String tag) {
                showLoading(R.string.deleting, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                ToastHelper.showToast(R.string.storage_delete_success);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        api.clear(did,null,null);
    }

    /**
     * 提示框是否解绑摄影机
     */
    private void unbindDeviceDialog(){
        new MiDialog.Builder(DirectSettingsActivity.this)
                .title(R.string.sure_unbind_camera)
                .content(R.string.warning_unbound)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        doUnbind();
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

    private void doUnbind(){
        if (mLoginSession == null || mCurCameraInfo == null){
            return;
        }
        OneOSRemoveCameraAPI api = new OneOSRemoveCameraAPI(mLoginSession);
        api.setOnListener(new OneOSRemoveCameraAPI.OnRemoveCameraListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading_unbound, true);
            }

            @Override
            public void onSuccess(String tag) {
                dismissLoading();
                Intent intent = new Intent(DirectSettingsActivity.this, CameraListActivity.class);
                // CLEAR_TOP returns to an existing CameraListActivity in the back stack by
                // removing the activities above it, and finish() closes this screen as well.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // On failure the screen stays open with the camera still shown, and only the error
                // message is reported.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        api.remove(did);
    }

}
