/*
 * Shows one status row for the app version and one for the device system version, each with a
 * small badge that appears when an update is available. onCreate must run initView and
 * initNewVersion before onResume, because onResume's appVersion and deviceVersion write to the
 * text views and badges those methods create. Both checks run again on every resume, so each row
 * reflects the latest state after returning from the detail screens. Tapping a row opens
 * AppUpdateActivity or SysUpdateActivity.
 */
package com.telvelia.yunpan.ui.tool.update;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.api.OneOSNewVersionAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.upgrade.DeviceVersionInfo;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.BadgeHelper;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.tencent.bugly.beta.Beta;

public class UpdateAssistantActivity extends BaseActivity implements View.OnClickListener {


    private TextView mDeviceVerTv;
    private BadgeHelper mAppVerBadgeHelper;
    private BadgeHelper mDeviceVerBadgeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_update);
        initSystemBarStyle();
        initView();

        initNewVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appVersion();
        deviceVersion();
    }

    private void initView() {

        TitleBackLayout titlleLayout = $(R.id.layout_title);
        titlleLayout.setOnClickBack(this);
        titlleLayout.setTitle(R.string.tool_update_assistant);

        // Both rows are passed this activity as their second argument. onClick dispatches on these
        // two ids.
        RelativeLayout layoutAppVer = $(R.id.layout_app_ver, this);
        mVersionTv = $(R.id.app_ver);

        RelativeLayout layoutDeviceVer = $(R.id.layout_device_version, this);
        mDeviceVerTv = $(R.id.device_version_info);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_app_ver:
                startActivity(new Intent(UpdateAssistantActivity.this, AppUpdateActivity.class));
                break;
            case R.id.layout_device_version:
                startActivity(new Intent(UpdateAssistantActivity.this, SysUpdateActivity.class));
                break;
            default:
                break;
        }
    }

    private TextView mVersionTv;

    private void appVersion() {
        // Starts a Beta upgrade check, then reads whatever upgrade info Beta holds at that moment
        // to choose the text and badge.
        Beta.checkUpgrade(false, true);
        if (Beta.getUpgradeInfo() == null){
            mVersionTv.setText(getString(R.string.txt_app_ver_is_new));
            mAppVerBadgeHelper.setVisibility(View.GONE);
        }else {
            mVersionTv.setText(getString(R.string.txt_app_ver_have_new));
            mAppVerBadgeHelper.setVisibility(View.VISIBLE);

        }

    }

    private void deviceVersion() {

        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Without a login session the device row keeps its previous text, and its badge stays
        // hidden from initNewVersion.
        if (loginSession == null)
            return;

        OneOSNewVersionAPI api = new OneOSNewVersionAPI(loginSession);
        api.setOnSystemListener(new OneOSNewVersionAPI.OnVersionListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url, boolean isNeedUpgrade, DeviceVersionInfo info) {
                // The badge follows the device's own need-upgrade flag. The returned version info
                // is not used here.
                if (isNeedUpgrade)
                {
                    mDeviceVerTv.setText(R.string.txt_app_ver_have_new);
                    mDeviceVerBadgeHelper.setVisibility(View.VISIBLE);
                }
                else
                {
                    mDeviceVerTv.setText(R.string.txt_app_ver_is_new);
                    mDeviceVerBadgeHelper.setVisibility(View.GONE);
                }

            }

            // Failures are ignored, so the row keeps the result of the last successful check.
            @Override
            public void onFailure(String url, int errorNo, String strMsg) {

            }
        });
        api.getVersion();
    }

    private void initNewVersion()
    {
        Button appVerBtn = $(R.id.about);
        mAppVerBadgeHelper = new BadgeHelper(this);
        // Anchors a 20 x 20 dp badge to the top-end of the button, shifted by -5 dp and 12 dp
        // margins and overlapping the button. It starts hidden until a check reports a newer
        // version.
        mAppVerBadgeHelper.setBadgeType(0)
                .setBadgeGravity(Gravity.END | Gravity.TOP)
                .setBadgeMargins(Utils.dipToPx(-5),Utils.dipToPx(12),Utils.dipToPx(0),Utils.dipToPx(0))
                .setBadgeSize(Utils.dipToPx(20), Utils.dipToPx(20))
                .setBadgeOverlap(true)
                .bindToTargetView(appVerBtn);
        mAppVerBadgeHelper.setVisibility(View.GONE);


        Button deviceVerBtn = $(R.id.device_version);
        mDeviceVerBadgeHelper = new BadgeHelper(this);
        // Configured the same way as the app badge, but bound to the device-version button.
        mDeviceVerBadgeHelper.setBadgeType(0)
                .setBadgeGravity(Gravity.END | Gravity.TOP)
                .setBadgeMargins(Utils.dipToPx(-5),Utils.dipToPx(12),Utils.dipToPx(0),Utils.dipToPx(0))
                .setBadgeSize(Utils.dipToPx(20), Utils.dipToPx(20))
                .setBadgeOverlap(true)
                .bindToTargetView(deviceVerBtn);
        mDeviceVerBadgeHelper.setVisibility(View.GONE);

    }


}
