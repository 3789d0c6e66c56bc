/*
 * Shows the profile of the linked Baidu account and lets the user unlink it. A loading dialog is
 * shown in every onStart, and every onResume fetches user info with the access token stored in
 * LoginManage, filling the name, account, VIP badge and avatar. Unlinking goes through a confirm
 * dialog and then ServerBaiduUnbindAPI. On success it sends an unbind notice to the device with
 * OneOSBDUnbindAPI and returns to MainActivity. The session and BaiduInfo are read once in
 * onCreate and used by both paths.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.glide.EliCacheGlideUrl;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDUnbindAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDUserInfoAPI;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBaiduUnbindAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.widget.GlideRoundTransform;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class BaiduPanSettingActivity extends BaseActivity {
    private static final String TAG = "BaiduPanSettingActivity";

    private LoginSession mLoginSession;
    /**
     * Snapshot taken in onCreate; null means no account is linked, and getUserInfo then only
     * closes the loading dialog.
     */
    private BaiduInfo mBaiduInfo;

    /**
     * Bound in initViews and filled only from getUserInfo's success callback.
     */
    private ImageView mAvatarIv;
    private TextView mUsernameTv;
    private ImageView mVipTypeIv;
    private TextView mAccountTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_pan_setting);

        mLoginSession  = LoginManage.getInstance().getLoginSession();
        mBaiduInfo = LoginManage.getInstance().getBaiduInfo();
        initSystemBarStyle();

        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.title_my_baidu_yun_file);
        titleBackLayout.setRightTxtVisible(View.GONE);

        $(R.id.btn_unbind, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUnbindView();
            }
        });

        mAvatarIv = $(R.id.user_avatar);
        mUsernameTv = $(R.id.user_name);
        mVipTypeIv = $(R.id.user_vip);
        mAccountTv = $(R.id.user_account);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The lifecycle always runs onStart before onResume, so the dialog shown here is closed by
        // getUserInfo on each of its outcomes: missing BaiduInfo, success or failure.
        showLoading(R.string.loading, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the profile is fetched again each time, not
        // only once.
        getUserInfo();
    }

    /**
     * Fetches the Baidu profile with the stored access token and writes it into the views. Every
     * path through it calls dismissLoading to match the dialog shown in onStart.
     */
    private void getUserInfo(){
        if (mBaiduInfo == null){
            dismissLoading();
            return;
        }

        String accessToken = mBaiduInfo.getAccessToken();
        ServerBDUserInfoAPI serverBDUserInfoAPI = new ServerBDUserInfoAPI(accessToken);
        serverBDUserInfoAPI.setOnListener(new ServerBDUserInfoAPI.OnGetUserInfoListener() {
            @Override
            public void onStart(String operation) {

            }

            @Override
            public void onSuccess(String uk, String name, String netdiskName, String authUrl, int vipType) {
                dismissLoading();

                Log.d(TAG, "onSuccess: avatar url is " +  authUrl);

                mUsernameTv.setText(name);
                mAccountTv.setText(netdiskName);
                // A vipType of 0 shows the grey super-VIP badge, 1 the VIP badge and 2 the
                // super-VIP badge; any other value leaves the image as the layout set it.
                if (vipType == 0) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip_grey);
                } else if (1 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_vip);
                } else if (2 == vipType) {
                    mVipTypeIv.setImageResource(R.drawable.pic_supervip);
                }

                RequestOptions options = new RequestOptions();
                // If the avatar fails to load, mine_head_default is shown instead.
                options = RequestOptions.bitmapTransform(new CircleCrop())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .fitCenter()
                        .error(R.drawable.mine_head_default)
                        .transform(new GlideRoundTransform(BaiduPanSettingActivity.this, 40));

                // Skips the load when the response arrives after the activity has begun finishing,
                // because Glide refuses loads for a destroyed activity.
                if (!isFinishing()) {
                    Glide.with(BaiduPanSettingActivity.this)
                            .load(new EliCacheGlideUrl(authUrl))
                            .transition(DrawableTransitionOptions.withCrossFade())
                            .apply(options)
                            .into(mAvatarIv);
                }

            }

            @Override
            public void onFailure(String operation, int errorCode, String errorMsg) {
                dismissLoading();
                // Error text comes from getBaiduMsg, unlike the getResultMsg used by the other
                // requests on these screens.
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(errorCode, errorMsg));
            }
        });

        serverBDUserInfoAPI.getInfo();
    }

    /**
     * Only the positive button goes on to unBindBaiduYun; cancel just closes the dialog.
     */
    private void showUnbindView(){
        MiDialog.Builder builder = new MiDialog.Builder(this);
        builder.title(R.string.tips)
                .content(R.string.tips_baidu_pan_unbind)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction action) {
                        dialog.dismiss();
                        unBindBaiduYun();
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

    /**
     * Removes the binding that the session and device serial identify on the server; with no
     * session, nothing happens.
     */
    private void unBindBaiduYun(){
        if (mLoginSession == null){
            return;
        }

        ServerBaiduUnbindAPI serverBaiduUnbindAPI = new ServerBaiduUnbindAPI(
                mLoginSession.getSession(),
                mLoginSession.getDeviceInfo().getSn());


        serverBaiduUnbindAPI.setOnBindListener(new ServerBaiduUnbindAPI.OnUnbindListener() {
            @Override
            public void onStart(String operation) {
                showLoading(R.string.loading_unbound, true);
            }

            @Override
            public void onSuccess(String operation) {
                dismissLoading();
                // The device notice is started without waiting for its result, and navigation to
                // MainActivity follows at once.
                notifyDevice();

                Intent intent = new Intent(BaiduPanSettingActivity.this, MainActivity.class);
                // Brings an existing MainActivity to the front and clears the Baidu screens above
                // it in the task.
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

        serverBaiduUnbindAPI.unbind();
    }

    /**
     * Tells the device about the unbind; it is skipped when there is no session or no OneOS info.
     */
    private void notifyDevice(){
        if (mLoginSession == null || mLoginSession.getOneOSInfo() == null){
            return;
        }

        mLoginSession.getOneOSInfo().getVerno();
        OneOSBDUnbindAPI oneOSBDUnbindAPI = new OneOSBDUnbindAPI(mLoginSession);
        // No listener is set, so the result of this notice is never reported to the user.
        oneOSBDUnbindAPI.notifys();
    }
}
