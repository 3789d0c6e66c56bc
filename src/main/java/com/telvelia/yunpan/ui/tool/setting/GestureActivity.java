/*
 * Lets the user either create a gesture pattern (draw it, then confirm it) or update one (verify
 * the stored pattern, draw a new one, confirm it). The accepted pattern is saved under the
 * "gesture" preference key. The intent extra "isCreateGesture" picks the mode. The lock view's
 * onComplete callback runs a small step machine: trys holds the current step, and password holds
 * the value the next drawing is compared with. A "forget" link offers to log out, which also
 * clears the stored gesture.
 */
package com.telvelia.yunpan.ui.tool.setting;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.JDFinancePainter;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.wangnan.library.GestureLockView;
import com.wangnan.library.listener.OnGestureLockListener;

public class GestureActivity extends BaseActivity {
    private static final String TAG = "GestureActivity";

    private GestureLockView mGestureLockView;
    private TextView mErrorInfoTv;
    private TextView mActionTv;
    private TextView mForgetTv;

    /**
     * In update mode this starts as the stored gesture. It is emptied once the old pattern is
     * verified, then holds the first drawing of the new pattern so the confirmation drawing can be
     * compared with it.
     */
    private String password;
    /**
     * Current step index: create mode uses 0 (draw) and 1 (confirm), update mode uses 0 (verify
     * old), 1 (draw new) and 2 (confirm). It only advances on success, so a failed step is simply
     * repeated.
     */
    private int trys = 0;
    private boolean isCreateGesture = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gesture);
        initSystemBarStyle();
        initViews();
        initPainer();
        initGestureView();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to create mode when the extra is absent.
            isCreateGesture = intent.getBooleanExtra("isCreateGesture", true);
        }
        TitleBackLayout backLayout = $(R.id.layout_title);
        backLayout.setLeftTextVisible(false);
        backLayout.setOnClickBack(this);
        mErrorInfoTv = $(R.id.tip_error_info, View.INVISIBLE);
        mActionTv = $(R.id.tip_gesture_action);
        mForgetTv = $(R.id.tv_forget_gesture);
        if (isCreateGesture) {
            backLayout.setTitle(R.string.title_create_gesture);
            mActionTv.setText("1." + getString(R.string.tip_please_create_gesture));
        } else {
            // Reads the stored gesture, or "" when none is saved. Empty drawings return early in
            // onComplete, so with nothing stored step 0 can never succeed and only the forget link
            // leads out.
            password = SharedPreferencesHelper.get("gesture", "");
            backLayout.setTitle(R.string.title_update_gesture);
            mActionTv.setText("1." + getString(R.string.tip_please_input_old_gesture));
            // The forget link is shown only in update mode, and is hidden again once the old
            // pattern has been verified.
            mForgetTv.setVisibility(View.VISIBLE);
        }
        mForgetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginoutView();
            }
        });
    }

    private void initPainer() {
        Paint mBottomFinderPaint = new Paint();
        mBottomFinderPaint.setAntiAlias(true);
        mBottomFinderPaint.setDither(true);
        mBottomFinderPaint.setColor(getResources().getColor(R.color.title_bottom_line));
        Paint mFinderInsidePaint = new Paint();
        mFinderInsidePaint.setAntiAlias(true);
        mFinderInsidePaint.setDither(true);
        mFinderInsidePaint.setColor(getResources().getColor(R.color.bg_title_gray));
    }

    private void initGestureView() {
        mGestureLockView = $(R.id.view_gestureLockView);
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
     * Asks for confirmation before logging out. Cancelling only dismisses the dialog. Confirming
     * runs the logout inherited from BaseActivity behind a loading indicator.
     */
    private void showLoginoutView() {
        new MiDialog.Builder(this)
                .title(R.string.title_forget_gesture)
                .content(getResources().getString(R.string.txt_forget_gesture)
                        + ", " + getResources().getString(R.string.tip_login_again_info_gesture))
                .positive(R.string.txt_login_again)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        // The stored gesture is cleared and "needInpuntAccount" is set before the
                        // logout starts, so both are already written when doLoginOut runs.
                        SharedPreferencesHelper.put("gesture", "");
                        SharedPreferencesHelper.put("needInpuntAccount", true);
                        showLoading(R.string.loading_logout);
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
            // An empty result does not count as an attempt and leaves the step unchanged.
            if (passStr.isEmpty()) return;
            if (isCreateGesture) {
                if (trys == 0) {
                    // Too short a pattern is rejected without advancing. For example, a result of
                    // length 4 shows the error, and trys stays 0.
                    if (passStr.length() < 5) {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_gesture_point_less);
                        // The error and the drawn pattern stay on screen for 1500 ms before both
                        // are cleared. Because the error view is visible, the final clear at the
                        // end of this method is skipped.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    } else {
                        // Keeps the first drawing and moves to the confirmation step.
                        password = passStr;
                        trys++;
                        mActionTv.setText("2." + getString(R.string.tip_please_sure_gesture));
                        mGestureLockView.clearView();
                    }
                } else if (trys == 1) {
                    // On a mismatch trys stays 1 and the first drawing is kept, so only the
                    // confirmation is retried.
                    if (password.equals(passStr)) {
                        SharedPreferencesHelper.put("gesture", password);
                        ToastHelper.showToast(R.string.setting_success);
                        finish();
                    } else {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_input_gesture_not_same);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    }
                }
            } else {
                if (trys == 0) {
                    // In update mode, step 0 must reproduce the stored pattern before a new one
                    // may be drawn.
                    if (password.equals(passStr)) {
                        mActionTv.setText("2." + getString(R.string.tip_please_set_new_gesture));
                        mForgetTv.setVisibility(View.INVISIBLE);
                        // Emptying password drops the old pattern. Step 1 then fills it with the
                        // first drawing of the new one.
                        password = "";
                        trys++;
                    } else {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_input_gesture_error);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    }
                } else if (trys == 1) {
                    // Same minimum length as in create mode.
                    if (passStr.length() < 5) {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_gesture_point_less);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    } else {
                        password = passStr;
                        mActionTv.setText("3." + getString(R.string.tip_please_sure_new_gesture));
                        trys++;
                        mGestureLockView.clearView();
                    }
                } else if (trys == 2) {
                    // The new pattern is saved only when this confirmation matches the drawing
                    // kept at step 1.
                    if (password.equals(passStr)) {
                        SharedPreferencesHelper.put("gesture", password);
                        ToastHelper.showToast(R.string.tip_update_gesture_success);
                        finish();
                    } else {
                        mErrorInfoTv.setVisibility(View.VISIBLE);
                        mErrorInfoTv.setText(R.string.tip_input_gesture_not_same);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mErrorInfoTv.setVisibility(View.INVISIBLE);
                                mGestureLockView.clearView();
                            }
                        }, 1500);
                    }
                }
            }
            // Successful steps clear the view at once. Error paths leave it visible for the
            // delayed clear in their Handler callbacks.
            if (mErrorInfoTv.getVisibility() != View.VISIBLE) mGestureLockView.clearView();
        }
    };
}
