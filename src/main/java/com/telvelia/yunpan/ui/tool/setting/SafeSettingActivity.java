/*
 * Lets the user turn fingerprint unlock and gesture unlock on or off, keeping the choice in
 * SharedPreferences under "isFingerprintLogin" (a boolean) and "gesture" (a string that is
 * non-empty when a gesture is set). initData copies the stored values into the two fields and
 * switches on every resume, and again whenever a dialog is cancelled or authentication ends. A
 * switch change from the user first updates a field, then stores the new value, asks to turn off
 * the other mode, or starts enrollment. Fingerprint is stored as on only after FingerPrintUtil
 * reports a successful authentication.
 */
package com.telvelia.yunpan.ui.tool.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.bosphere.filelogger.FL;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.FingerPrintUtil;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.FingerPrintView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class SafeSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "SafeSettingActivity";

    private FingerPrintView mPopupView;

    /**
     * Copies of the stored settings that initData reloads. The listener compares each new switch
     * value with these, so a change that matches the current value is ignored.
     */
    private boolean isFingerprintLogin;
    private boolean isGestureLogin;

    private Switch mFingerprintSwitch;
    private Switch mGestureSwitch;

    /**
     * The row for changing an existing gesture. initData shows it only while a gesture is stored,
     * and turning gesture off hides it.
     */
    private RelativeLayout mGestureUpdateLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_safe_setting);
        initSystemBarStyle();

        initViews();
    }

    private void initViews() {
        TitleBackLayout layout = $(R.id.layout_title);
        layout.setOnClickBack(this);
        layout.setTitle(R.string.txt_safe_setting);

        mFingerprintSwitch = $(R.id.switch_fingerprint);
        mGestureSwitch = $(R.id.switch_gesture);
        // Passing this registers the activity as the button's click listener, so presses reach
        // onClick.
        Button gestureBtn = $(R.id.create_update_gesture, this);
        mGestureUpdateLayout = $(R.id.layout_change_gesture);

        mFingerprintSwitch.setOnCheckedChangeListener(checkedChangeListener);
        mGestureSwitch.setOnCheckedChangeListener(checkedChangeListener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here means that returning from GestureActivity or from the phone settings
        // updates the switches from whatever is stored by then.
        initData();
    }

    private void initData() {
        isFingerprintLogin = SharedPreferencesHelper.get("isFingerprintLogin", false);
        // Gesture unlock counts as on exactly when the stored string is non-empty. Turning it off
        // writes "" for that reason.
        isGestureLogin = !SharedPreferencesHelper.get("gesture", "").isEmpty();

        // setChecked also calls the change listener, but that call returns at once because the
        // switch is not pressed.
        mFingerprintSwitch.setChecked(isFingerprintLogin);
        mGestureSwitch.setChecked(isGestureLogin);

        if (isGestureLogin) {
            mGestureUpdateLayout.setVisibility(View.VISIBLE);
        } else {
            mGestureUpdateLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.create_update_gesture) {
            // 修改手势密码
            Intent intent = new Intent(this, GestureActivity.class);
            // false opens GestureActivity to change the existing gesture. The switch path passes
            // true to create a new one.
            intent.putExtra("isCreateGesture", false);
            startActivity(intent);
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener =
        new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only user touches count. Without this check, the setChecked calls in initData
                // would run the enable and disable logic again.
                if (!compoundButton.isPressed()) {
                    return;
                }
                switch (compoundButton.getId()) {
                    case R.id.switch_fingerprint:
                        Log.d(TAG, "onCheckedChanged: fingerprint = " + b);
                        if (isFingerprintLogin != b) {
                            // The field is changed before the result is known. If the user cancels
                            // or authentication fails, initData later resets it from the stored
                            // value.
                            isFingerprintLogin = b;
                            // Turning fingerprint on stores nothing here. Only
                            // onAuthenticationSucceeded writes true, while turning it off is
                            // written at once.
                            if (isFingerprintLogin) {
                                // 打开指纹解锁
                                if (isGestureLogin) {
                                    // 关闭手势解锁
                                    showConfirm(false);
                                } else {
                                    // 打开指纹解锁
                                    onFingerprintClick();
                                }
                            } else {
                                // 关闭指纹解锁
                                SharedPreferencesHelper.put("isFingerprintLogin", isFingerprintLogin);
                            }
                        }
                        break;

                    case R.id.switch_gesture:
                        Log.d(TAG, "onCheckedChanged: gesture = " + b);
                        if (isGestureLogin != b) {
                            isGestureLogin = b;
                            // If fingerprint is on, the user must confirm turning it off before a
                            // gesture is created. showConfirm(true) handles that case.
                            if (isGestureLogin) {
                                // 打开手势解锁
                                if (isFingerprintLogin) {
                                    // 关闭指纹解锁
                                    showConfirm(true);
                                } else {
                                    // 打开手势解锁
                                    Intent intent = new Intent(SafeSettingActivity.this, GestureActivity.class);
                                    intent.putExtra("isCreateGesture", true);
                                    // Nothing is written here. After GestureActivity closes,
                                    // onResume reloads "gesture", so the switch shows whether a
                                    // gesture was actually stored.
                                    startActivity(intent);
                                }
                            } else {
                                // 关闭手势解锁
                                SharedPreferencesHelper.put("gesture", "");
                                mGestureUpdateLayout.setVisibility(View.GONE);
                            }
                        }

                        break;

                    default:
                        break;
                }
            }
        };

    /**
     * Shows the fingerprint dialog. isPhoneFingerprint picks the message: true for a running
     * authentication, false when the system has no usable fingerprint. isSetting makes the
     * positive button open the phone settings. Callers pass (true, false) when authentication
     * starts and (false, true) when the device is not secured or has no enrolled fingerprint.
     */
    private void makeSureFingerPrint(boolean isPhoneFingerprint, final boolean isSetting) {
        mPopupView = new FingerPrintView(this, isPhoneFingerprint, isSetting);
        mPopupView.setOnCallbackListener(new FingerPrintView.OnCallbackListener() {
            @Override
            public void onNegative() {
                Log.d(TAG, "onNegative...");
                // Cancelling reverts the switches to the stored state and stops the pending
                // authentication. No fingerprint value is written.
                initData();
                mPopupView.dismiss();
                FingerPrintUtil.cancel();
            }

            @Override
            public void onPositive() {
                Log.d(TAG, "onPositive...");
                // When isSetting is false, the positive button only logs.
                if (isSetting) {
                    // 跳转到设置界面
                    Utils.gotoPhoneSettings(SafeSettingActivity.this);
                }
            }
        });

        if (isPhoneFingerprint) {
            mPopupView.showDialog(getString(R.string.txt_fingerprint_by_phone));
        } else {
            mPopupView.showDialog(getString(R.string.txt_sys_not_set_fingerprint));
        }
    }

    /**
     * Starts fingerprint enrollment. The FingerPrintUtil callbacks below decide the result, and
     * each path that ends the flow calls initData.
     */
    public void onFingerprintClick() {
        FingerPrintUtil.callFingerPrint(this, new FingerPrintUtil.OnCallBackListenr() {
            @Override
            public void onSupportFailed() {
                ToastHelper.showToast("当前设备不支持指纹");
                // Nothing was stored, so reloading turns the switch back off.
                initData();
            }

            @Override
            public void onInsecurity() {
                // An unsecured device and a failed enrollment both lead to the same dialog, which
                // offers to open the phone settings.
                makeSureFingerPrint(false, true);
            }

            @Override
            public void onEnrollFailed() {
                makeSureFingerPrint(false, true);
            }

            @Override
            public void onAuthenticationStart() {
                makeSureFingerPrint(true, false);
            }

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                ToastHelper.showToast(errString.toString());
                // The error case stores false explicitly before reloading, so the switch ends up
                // off.
                SharedPreferencesHelper.put("isFingerprintLogin", false);
                mPopupView.dismiss();
                initData();
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                FL.i(TAG, "onAuthenticationHelp helpString is " + helpString);
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                // Of the callbacks below, this is the only one that stores fingerprint as on.
                SharedPreferencesHelper.put("isFingerprintLogin", true);
                ToastHelper.showToast(R.string.setting_success);
                mPopupView.dismiss();
                initData();
            }

            @Override
            public void onAuthenticationFailed() {
                // A single failed match only shows a toast. The dialog stays open so the user can
                // try again.
                ToastHelper.showToast("再试一次");
            }
        });
    }

    /**
     * isOpenGesture is true when the user turned gesture on while fingerprint was on. The title
     * then asks to turn off fingerprint, and the false case asks the reverse. Confirming clears
     * the other mode and then starts enabling the chosen one.
     */
    private void showConfirm(final boolean isOpenGesture) {
        String title;
        if (isOpenGesture) {
            title = "是否关闭指纹解锁";
        } else {
            title = "是否关闭手势解锁";
        }

        new MiDialog.Builder(this)
                .title(title)
                .content("手势解锁不能与指纹解锁同时使用")
                .positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();

                // Fingerprint is cleared before the gesture is created. If the user leaves
                // GestureActivity without saving, both modes show as off on resume.
                if (isOpenGesture) {
                    SharedPreferencesHelper.put("isFingerprintLogin", false);
                    Intent intent = new Intent(SafeSettingActivity.this, GestureActivity.class);
                    intent.putExtra("isCreateGesture", true);
                    startActivity(intent);
                } else {
                    // The gesture is cleared before fingerprint authentication starts. If
                    // authentication then fails, both modes end up off.
                    SharedPreferencesHelper.put("gesture", "");
                    onFingerprintClick();
                }
            }
        })
                .negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                initData();
            }
        })
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                        // Dismissing the dialog also reloads from storage, so the switch does not
                        // stay in the state the user was asked to confirm.
                        initData();
                    }
                })
                .show();
    }

}
