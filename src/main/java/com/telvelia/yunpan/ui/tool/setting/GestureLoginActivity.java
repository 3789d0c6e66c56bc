/*
 * Lock screen that unlocks the app either with the stored gesture or by fingerprint, chosen by the
 * "isGesture" intent extra. In gesture mode each drawing is compared with the "gesture"
 * preference. After repeated wrong drawings a dialog forces a logout. In fingerprint mode
 * FingerPrintUtil authentication starts on every resume and on tapping the fingerprint area, and a
 * FingerPrintView popup shows its progress. Either success opens MainActivity and finishes the
 * activities tracked by ActivityCollector. A "forget" link logs out after clearing the credential
 * for the current mode, and two back presses send the app to the background instead of leaving
 * this screen.
 */
package com.telvelia.yunpan.ui.tool.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosphere.filelogger.FL;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.model.glide.EliCacheGlideUrl;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.utils.ActivityCollector;
import com.telvelia.yunpan.utils.FingerPrintUtil;
import com.telvelia.yunpan.utils.JDFinancePainter;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.FingerPrintView;
import com.telvelia.yunpan.widget.GlideRoundTransform;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;

public class GestureLoginActivity extends BaseActivity {
    private static final String TAG = "GestureLoginActivity";

    private boolean isGestureLogin; //true 手势登录  false 指纹登录

    private GestureLockView mGestureLockView;
    private TextView mErrorInfoTv;
    /**
     * Replaced each time makeSureFingerPrint runs. The authentication error and success callbacks
     * read it to dismiss the popup.
     */
    private FingerPrintView mPopupView;


    /**
     * Counts non-empty gesture attempts that were checked normally, successful or not. Drawings
     * answered with the lockout dialog do not increase it.
     */
    private int trys = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture_login);
        initSystemBarStyle(R.color.white);
        initViews();
    }

    /**
     * Time in milliseconds of the last back press that showed the exit hint. 0 means the first
     * press always shows the hint.
     */
    private long mExitTime = 0;

    @Override
    public void onBackPressed() {
        // For example, a press at time t shows the hint and stores t. A second press at t+1500 is
        // within 2000 ms, so the task is moved to the background rather than finishing the lock
        // screen.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ToastHelper.showToast(R.string.press_again_to_exit);
            mExitTime = System.currentTimeMillis();
        } else {
            moveTaskToBack(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fingerprint mode restarts authentication on every resume, including the first show and
        // each return from the background.
        if (!isGestureLogin) {
            onFingerprintClick();
        }
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to gesture mode when the extra is absent. If there is no intent at all, the
            // field keeps false and fingerprint mode is used.
            isGestureLogin = intent.getBooleanExtra("isGesture", true);
        }

        mErrorInfoTv = $(R.id.tip_error_info, View.INVISIBLE);
        // The dialog text defaults to the fingerprint wording and is replaced by the gesture
        // wording in gesture mode.
        TextView mForgetTv = $(R.id.tv_forget_gesture, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.txt_fingerprint_error);
                String content = getString(R.string.tip_login_again_info_fingerprint);
                if (isGestureLogin) {
                    title = getString(R.string.title_forget_gesture);
                    content = getResources().getString(R.string.txt_forget_gesture)
                            + ", " + getResources().getString(R.string.tip_login_again_info_gesture);
                }
                new MiDialog.Builder(GestureLoginActivity.this)
                        .title(title)
                        .content(content)
                        .positive(R.string.txt_login_again)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                showLoading(R.string.loading_logout);
                                // Only the credential of the current mode is dropped: the stored
                                // gesture, or the fingerprint login flag. In both cases
                                // "needInpuntAccount" is set before the logout runs.
                                if (isGestureLogin) {
                                    SharedPreferencesHelper.put("gesture", "");
                                } else {
                                    SharedPreferencesHelper.put("isFingerprintLogin", false);
                                }
                                SharedPreferencesHelper.put("needInpuntAccount", true);
                                doLoginOut();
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
        });
        mGestureLockView = $(R.id.view_gestureLockView);

        LinearLayout mLayoutFinger = $(R.id.layout_fingerprint);

        // Only gesture mode installs the lock listener. In fingerprint mode the lock view stays
        // hidden, and tapping the fingerprint area starts authentication again.
        if (isGestureLogin) {
            mLayoutFinger.setVisibility(View.GONE);
            mGestureLockView.setVisibility(View.VISIBLE);
            mForgetTv.setText(getString(R.string.txt_forget_gesture));
            initGestureView();
        } else {
            mGestureLockView.setVisibility(View.GONE);
            mLayoutFinger.setVisibility(View.VISIBLE);
            mForgetTv.setText(getString(R.string.txt_fingerprint_error));
            mLayoutFinger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFingerprintClick();
                }
            });
        }

        ImageView mAvatarIv = $(R.id.user_photo);
        LoginManage loginManage = LoginManage.getInstance();
        // The avatar is loaded only when a logged-in user's info is available. Otherwise the image
        // view keeps its layout default, and a failed load shows the default head drawable.
        if (loginManage != null && loginManage.getOneServerUserInfo() != null) {
            String avatar = loginManage.getOneServerUserInfo().getAvatar();
            RequestOptions options = new RequestOptions();
            options = RequestOptions.bitmapTransform(new CircleCrop())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .error(R.drawable.mine_head_default)
                    .transform(new GlideRoundTransform(this, 35));
            Glide.with(this).load(new EliCacheGlideUrl(avatar))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(mAvatarIv);
        }
    }

    private void initGestureView() {
        mGestureLockView.setGestureLockListener(mGestureLockLIstener);
        mGestureLockView.setLineThickness(Utils.dipToPx(2));

        JDFinancePainter painter = new JDFinancePainter();
        painter.initPainer();
        mGestureLockView.setPainter(painter);

        //drawCircle linetop
        mGestureLockView.setLineTop(true);
        mGestureLockView.setRadiusRatio(1);
    }


    /**
     * Only onComplete does any work. Start and progress events are ignored.
     */
    private OnGestureLockListener mGestureLockLIstener = new OnGestureLockListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(String password) {
        }

        @Override
        public void onComplete(final String passStr) {
            if (passStr.isEmpty()) return;
            // Drawings are checked normally while fewer than four attempts have been counted.
            // After that, only the correct pattern still unlocks. For example, with trys at 4 a
            // wrong drawing opens the lockout dialog and trys stays 4, so every later wrong
            // drawing reopens it.
            if (trys < 4 || SharedPreferencesHelper.get("gesture", "").equals(passStr)) {
                String pw = SharedPreferencesHelper.get("gesture", "");
                if (!pw.equals(passStr)) {
                    mErrorInfoTv.setVisibility(View.VISIBLE);
                    mErrorInfoTv.setText(R.string.tip_input_gesture_error);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mErrorInfoTv.setVisibility(View.INVISIBLE);
                            mGestureLockView.clearView();
                        }
                    }, 1500);
                } else {
                    // MainActivity is started before finishAll so that a screen remains after the
                    // tracked activities close.
                    Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    ActivityCollector.finishAll();
                }
                // Counts successful attempts too. A success has already started navigation by this
                // point.
                trys++;
            } else {
                // The dialog cannot be dismissed by the back button or an outside touch. Its only
                // button clears the stored gesture and logs out.
                new MiDialog.Builder(GestureLoginActivity.this)
                        .title(R.string.tip_input_password_error_five)
                        .content(getResources().getString(R.string.tip_input_gesture_error_five) + ", "
                                + getResources().getString(R.string.tip_login_again_info_gesture))
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                SharedPreferencesHelper.put("gesture", "");
                                doLoginOut();
                            }
                        })
                        .setCancelable(false)
                        .setTouchCancelable(false)
                        .show();
            }
            // Clears the drawing at once unless an error is showing, in which case the delayed
            // Handler callback clears it.
            if (mErrorInfoTv.getVisibility() != View.VISIBLE) mGestureLockView.clearView();
        }
    };


    /**
     * Shows the fingerprint popup. isAuthentication tells it whether a scan is in progress. Its
     * negative button dismisses the popup and cancels the scan. Its positive button opens the
     * app's system settings only when isSetting is true, and every call in this class passes
     * false.
     */
    private void makeSureFingerPrint(final boolean isAuthentication, final boolean isSetting) {
        mPopupView = new FingerPrintView(this, isAuthentication, isSetting);
        mPopupView.setOnCallbackListener(new FingerPrintView.OnCallbackListener() {
            @Override
            public void onNegative() {
                Log.d(TAG, "onNegative...");
                mPopupView.dismiss();
                FingerPrintUtil.cancel();
            }

            @Override
            public void onPositive() {
                Log.d(TAG, "onPositive...");
                if (isSetting) {
                    Utils.gotoAppDetailsSettings(GestureLoginActivity.this);
                }
            }
        });
        mPopupView.showDialog(getString(R.string.txt_fingerprint_by_phone));
    }

    /**
     * Maps each FingerPrintUtil outcome to the UI. An unsupported device only gets a toast. An
     * insecure device, or a failed enrollment check, opens the popup without a scan.
     * Authentication start opens it with a scan. A non-matching finger only asks the user to try
     * again, and help messages are only logged.
     */
    public void onFingerprintClick() {
        FingerPrintUtil.callFingerPrint(this, new FingerPrintUtil.OnCallBackListenr() {
            @Override
            public void onSupportFailed() {
                ToastHelper.showToast("当前设备不支持指纹");
            }

            @Override
            public void onInsecurity() {
                makeSureFingerPrint(false, false);
            }

            @Override
            public void onEnrollFailed() {
                makeSureFingerPrint(false, false);
            }

            @Override
            public void onAuthenticationStart() {
                makeSureFingerPrint(true, false);
            }

            @Override
            public void onAuthenticationError(int errMsgId, final CharSequence errString) {
                // A hard error shows the system's message, cancels the scan and closes the popup.
                // The isFinishing check avoids dismissing a dialog while the activity is closing.
                ToastHelper.showToast(errString.toString());
                FingerPrintUtil.cancel();
                if (!isFinishing() && mPopupView.isShow()) {
                    mPopupView.dismiss();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                ToastHelper.showToast("再试一次");
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                FL.i(TAG, "onAuthenticationHelp helpString is " + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Closes the popup first, then follows the same navigation as a correct gesture.
                if (!isFinishing() && mPopupView.isShow()) {
                    mPopupView.dismiss();
                }
                Intent intent = new Intent(GestureLoginActivity.this, MainActivity.class);
                startActivity(intent);
                ActivityCollector.finishAll();
            }
        });
    }
}
