/*
 * Collects a feedback message and a contact string, then submits them to the server feedback API
 * together with the login session, the device serial number and the device firmware version. The
 * shared TextWatcher keeps the post button enabled only while both fields hold text. onResume
 * queries the device version and stores it in deviceVersion, which postFeedback reads at send
 * time, so feedback sent before that query succeeds carries an empty version. Both network paths
 * check isNeedRefreshToken() first and, while it is true, reschedule themselves every 2000 ms
 * until it turns false.
 */
package com.telvelia.yunpan.ui.tool;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSInfo;
import com.telvelia.yunpan.model.oneos.api.OneOSVersionAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerFeedbackAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.InputMethodUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

public class FeedbackActivity extends BaseActivity {

    private static final String TAG = FeedbackActivity.class.getSimpleName();

    private EditText mFeedbackEdit;
    private EditText mUserContactEdit;
    private Button mPostBtn;

    /**
     * Written only by the version query callback; it stays "" until a query succeeds, and that
     * empty string is what gets submitted in the meantime.
     */
    private String deviceVersion = "";

    /**
     * One watcher is attached to both fields, so an edit in either one re-checks both; e.g.
     * content "abc" with an empty contact keeps the button disabled.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            boolean havaText = mFeedbackEdit.getText().length() > 0;
            boolean haveContact = mUserContactEdit.getText().length() > 0;
            if (havaText && haveContact) {
                mPostBtn.setEnabled(true);
            } else {
                mPostBtn.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        initSystemBarStyle();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();

        getOneOSVersion();
    }

    private void initView() {
        TitleBackLayout layoutTitle = $(R.id.layout_title);
        layoutTitle.setOnClickBack(this);
        layoutTitle.setTitle(R.string.txt_faq_feedback);

        mFeedbackEdit = $(R.id.editext_content);
        mUserContactEdit = $(R.id.editext_contact);

        mFeedbackEdit.addTextChangedListener(watcher);
        mUserContactEdit.addTextChangedListener(watcher);

        mPostBtn = $(R.id.btn_post, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodUtils.hideKeyboard(FeedbackActivity.this);

                // Disabled before sending so a second tap cannot start a duplicate submission
                // while the request is pending; the button is enabled again only when the watcher
                // fires on the next text edit.
                mPostBtn.setEnabled(false);
                postFeedback();
            }
        });

        // The watcher runs only on text changes, so the initial disabled state has to be set here
        // to match the two empty fields.
        mPostBtn.setEnabled(false);
    }

    private void postFeedback() {
        // Shown before the token check so it also covers the deferred retries; each retry calls
        // showLoading again.
        showLoading(R.string.loading);

        // While a token refresh is pending, the call re-posts itself after 2000 ms on a new
        // Handler bound to the current thread instead of sending with the current session.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    postFeedback();
                }
            }, 2000);
        } else {
            final LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            if (loginSession != null) {
                String content = mFeedbackEdit.getText().toString();
                String contact = mUserContactEdit.getText().toString();
                String session = loginSession.getSession();
                String sn = loginSession.getDeviceInfo().getSn();
                OneServerFeedbackAPI onServerFeedBackAPI = new OneServerFeedbackAPI(session, sn, contact, content, deviceVersion);

                onServerFeedBackAPI.setListener(new OneServerFeedbackAPI.OnSubmitListener() {
                    @Override
                    public void onStart(String path) {
                    }

                    @Override
                    public void onSuccess(String result) {
                        // Fields are cleared and the activity is finished on success; the loading
                        // dialog is dismissed and the toast shown through helpers after finish()
                        // has been called.
                        mFeedbackEdit.setText(null);
                        mUserContactEdit.setText(null);
                        finish();

                        dismissLoading();
                        ToastHelper.showToast(R.string.tip_feedback_success);
                    }

                    @Override
                    public void onFailure(String path, int errorNo, String strMsg) {
                        dismissLoading();
                        ToastHelper.showToast(R.string.tip_feedback_failed);
                    }
                });
                onServerFeedBackAPI.submit();
            } else {
                // Without a login session nothing is sent, and the user sees the same failure
                // toast as a failed request.
                dismissLoading();
                ToastHelper.showToast(R.string.tip_feedback_failed);
            }
        }
    }

    private void getOneOSVersion() {
        // Same deferral as postFeedback: it keeps retrying every 2000 ms until no token refresh is
        // needed, then queries the device at the session's ip and port.
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSVersion();
                }
            }, 2000);
        } else {
            LoginSession loginSession = LoginManage.getInstance().getLoginSession();
            if (loginSession == null) {
                return;
            }
            String ip = loginSession.getIp();
            String port = loginSession.getPort();
            OneOSVersionAPI mVersionAPI = new OneOSVersionAPI(ip, port, true);
            mVersionAPI.setOnSystemVersionListener(new OneOSVersionAPI.OnSystemVersionListener() {
                @Override
                public void onSuccess(String path, OneOSInfo oneOSInfo) {
                    Log.d(TAG, "onSuccess: info = " + oneOSInfo.getVersion());
                    // Stored with a "V" prefix, e.g. a reported version "4.1.0" becomes "V4.1.0";
                    // a failed query leaves the previous value untouched.
                    deviceVersion = "V" + oneOSInfo.getVersion();
                }
                @Override
                public void onFailure(String path, int errorNo, String strMsg) {
                }
                @Override
                public void onStart(String path) {
                }
            });
            mVersionAPI.query();
        }
    }
}
