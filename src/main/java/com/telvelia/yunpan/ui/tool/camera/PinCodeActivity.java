/*
 * Asks for a four-digit PIN for the camera whose did came in the "did" extra and checks it with
 * OneServerCheckPinAPI. A check starts as soon as the fourth digit is entered. On success it
 * returns result code 2 with "code" and "did" extras and closes, which is what
 * DirectFragment.onActivityResult expects. On failure it shows an error line and reopens the
 * keyboard.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.chaos.view.PinView;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerCheckPinAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.InputMethodUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;

public class PinCodeActivity extends BaseActivity {
    private final static String TAG = "PinCodeActivity";

    private PinView pinView;
    private TextView mErrorTv;

    /**
     * Stays null if the intent carries no "did" extra, and is sent as-is to the PIN check.
     */
    private String did;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode);
        initSystemBarStyle();
        initViews();
    }

    @Override
    public void finish() {
        // Hides the keyboard before finishing so it does not stay open over the calling screen.
        InputMethodUtils.hideKeyboard(this, pinView);
        super.finish();
    }

    private void initViews() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("did") != null) {
                did = intent.getStringExtra("did");
            }
        }

        TitleBackLayout mTitleBack = $(R.id.layout_title);
        mTitleBack.setOnClickBack(this);
        mTitleBack.setTitle(R.string.title_pincode);

        mErrorTv = $(R.id.tip_check_error, View.GONE);

        pinView = $(R.id.pin_view);
        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the previous error.
                mErrorTv.setVisibility(View.GONE);
                if (EmptyUtils.isEmpty(s)) {
                    return;
                }
                // Fires only when the length becomes exactly 4. Deleting a digit and typing it
                // again sends a new check.
                if (s.length() == 4) {
                    checkPincode(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The keyboard opens after a 500 ms delay.
        InputMethodUtils.showKeyboard(this, pinView, 500);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void checkPincode(final String code) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Without a login session the PIN is silently ignored: no request is sent and no error is
        // shown.
        if (loginSession == null) {
            return;
        }
        OneServerCheckPinAPI api = new OneServerCheckPinAPI(loginSession);
        api.setOnListener(new OneServerCheckPinAPI.OnCheckPinListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url) {
                dismissLoading();
                Intent intent = new Intent();
                intent.putExtra("code", code);
                intent.putExtra("did", did);
                // The result code 2 and the "code" and "did" extras must stay in step with
                // DirectFragment.onActivityResult.
                setResult(2, intent);
                finish();
            }

            @Override
            public void onFailure(String url, int error_id, String msg) {
                dismissLoading();
                // The entered digits stay in place, and a new check starts only after the text
                // changes again.
                mErrorTv.setVisibility(View.VISIBLE);
                InputMethodUtils.showKeyboard(PinCodeActivity.this, pinView);
            }
        });
        api.check(did, code);
    }
}
