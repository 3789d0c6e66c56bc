/*
 * Lists the cameras the server reports, drops those already bound to the device, and lets the user
 * pick one and add it. getCameraList runs on every onResume, from the retry button and on
 * pull-to-refresh. When it gets a non-empty result it hands the list to getDeviceCamera, which
 * filters it into mCameraList, the list the adapter shows. A checkbox click stores the choice in
 * the adapter, and updateRightView copies it into mSelected and enables the save text. Saving runs
 * addCamera, which first goes through PinCodeActivity when the camera needs a PIN and none is
 * held, then continues from onActivityResult.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.model.RecyclerViewAdapter.AddCameraListAdapter;
import com.telvelia.yunpan.model.camera.CameraBean;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSAddCameraAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerListCameraAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

import org.json.JSONException;

public class AddCameraActivity extends BaseActivity implements View.OnClickListener {

    //日志
    private static final String TAG = "AddCameraActivity";

    //PinCode页面请求码
    private static final int REQUEST_CODE = 888;

    //布局
    private TitleBackLayout mTitleLayout;
    private TextView mTitleRightTv;
    private EmptyLayout mEmptyLayout;
    private BaseHeaderView mRefreshHeaderView;

    private LoginSession mLoginSession;

    //适配器/数据
    private AddCameraListAdapter mAdapter;
    /**
     * Passed to the adapter at construction; getDeviceCamera clears and refills this same list and
     * then calls notifyDataSetChanged rather than giving the adapter a new list.
     */
    private ArrayList<CameraBean> mCameraList = new ArrayList<>();

    //用户操作
    private int mSelected = -1;
    /**
     * PIN returned by PinCodeActivity. Once it is non-empty, addCamera sends it instead of opening
     * PinCodeActivity again, until a failed add clears it.
     */
    private String pinCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_camera);

        // Session is read once here; getCameraList does nothing further when it is null, and both
        // camera API calls are built from it.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        initViews();

        initSystemBarStyle();
    }

    private void initViews() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_add_camera);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setOnBackClickListener(this);
        mTitleLayout.setRightTxt(R.string.txt_save);
        // Save text starts hidden; updateRightView shows it once a non-empty filtered list
        // arrives, and an empty result hides it again.
        mTitleLayout.setRightTxtVisible(View.INVISIBLE);
        mTitleLayout.setOnRightTxtClickListener(this);

        mTitleRightTv = $(R.id.tv_title_right);
    }


    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setPercentContent(true);
        mEmptyLayout.setEmptyInfoShow(View.VISIBLE);
        mEmptyLayout.setEmptyImage(R.drawable.icon_camera_add_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_found_camera, R.string.tip_empty_add_camera);
        // Retry reloads through getCameraList, the same path as onResume and pull-to-refresh.
        mEmptyLayout.setEmptyRetryBtnShow(View.VISIBLE);
        mEmptyLayout.setTextRetryBtn(R.string.txt_try_again);
        mEmptyLayout.setRetryBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCameraList();
            }
        });

    }

    private void initAdapter() {
        RecyclerView mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mAdapter = new AddCameraListAdapter(this, mCameraList);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                // The clicked child view is cast to CheckBox, so the row's child click target must
                // be a CheckBox; its checked state after the click decides between selecting this
                // row and clearing the selection to -1.
                CheckBox cb = (CheckBox) view;
                if (cb.isChecked()) {
                    mAdapter.setSelection(position);
                } else {
                    mAdapter.setSelection(-1);
                }
                mAdapter.notifyItemChanged(position);
                // updateRightView reads the selection back from the adapter, not from this click,
                // and runs in a Runnable posted 100 ms later on a new Handler.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRightView();
                    }
                }, 100);
            }
        });


        // 下拉刷新相关.
        mRefreshHeaderView = $(R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(
                new BaseHeaderView.OnRefreshListener() {
                    @Override
                    public void onRefresh(final BaseHeaderView baseHeaderView) {
                        // Reload starts 300 ms after onRefresh fires; the header is stopped by the
                        // list callbacks, not here.
                        baseHeaderView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getCameraList();
                            }
                        }, 300);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so a returned PIN starts the add call before this
        // reload begins.
        getCameraList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_back:
                // With a camera selected, leaving asks for confirmation first; with mSelected at
                // -1 the screen closes at once, and onBackPressed follows the same rule.
                if (mSelected >= 0) {
                    //当前选择了摄像头
                    showReturnView();
                } else {
                    finish();
                }
                break;
            case R.id.tv_title_right:
                addCamera();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mSelected >= 0) {
            //当前选择了摄像头
            showReturnView();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 获取TL摄像头列表
     */
    private void getCameraList() {
        // Two calls chain here: this server list, then getDeviceCamera's bound list; loading and
        // the refresh header are cleared by whichever step ends the chain.
        showLoading(R.string.loading, true);

        if (mLoginSession == null) return;

        OneServerListCameraAPI cameraAPI = new OneServerListCameraAPI(mLoginSession.getSession());
        cameraAPI.setOnListener(new OneServerListCameraAPI.OnListCameraListener() {
            @Override
            public void onSuccess(String operID, ArrayList<CameraBean> cameraList) throws JSONException {
                // An empty result ends the chain here without the bound-list call, showing the
                // empty layout and hiding save.
                if (EmptyUtils.isEmpty(cameraList)) {
                    dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mTitleLayout.setRightTxtVisible(View.INVISIBLE);
                } else {
                    getDeviceCamera(cameraList);
                }
            }

            @Override
            public void onFailure(String operID, int error_code, String errMsg) {
                dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // Only the invalid-login code gets a dialog; confirming stores needInpuntAccount
                // as true before doLoginOut, and any other code just shows a toast.
                if (error_code == HttpErrorNo.ERR_ONESERVER_MI_LOGIN_INVALID) {
                    new MiDialog.Builder(AddCameraActivity.this)
                            .title(R.string.tips)
                            .content(R.string.tips_mi_login_token_invalid)
                            .positive(R.string.txt_login_again)
                            .onPositive(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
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
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(error_code, errMsg));
                }

            }

        });
        cameraAPI.listCamera();
    }

    private void updateRightView() {
        // mSelected (-1 for none) is copied from the adapter only here; back navigation and
        // addCamera read it, so they see the selection as of the last call. Save is made visible
        // in both branches but is enabled, in the primary color, only when a row is chosen.
        mSelected = mAdapter.getSelected();

        mTitleLayout.setRightTxtVisible(View.VISIBLE);
        Log.d(TAG, "updateRightView: mSelected is " + mSelected);
        if (-1 != mSelected) {
            mTitleRightTv.setEnabled(true);
            mTitleRightTv.setTextColor(getResources().getColor(R.color.primary));
        } else {
            mTitleRightTv.setEnabled(false);
            mTitleRightTv.setTextColor(getResources().getColor(R.color.txt_disable_blue));
        }
    }

    /**
     * 确认返回对话框
     */
    private void showReturnView() {
        new MiDialog.Builder(this)
                .title(R.string.tip_add_camera)
                .positive(R.string.txt_exit)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        finish();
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
     * 添加摄像头
     */
    private void addCamera() {
        // Guard for mSelected at -1, meaning no camera is chosen.
        if (mSelected < 0) {
            return;
        }

        // mSelected indexes the adapter's current data, so it must still match the list on screen;
        // the failure path clears the adapter's selection before reloading.
        final CameraBean camera = mAdapter.getItem(mSelected);

        // A PIN is asked for only when getIsSetPincode is non-zero and none is held. For example,
        // a value of 1 with pinCode null opens PinCodeActivity. A value of 0 goes straight to the
        // add call with pinCode as it stands.
        if (camera.getIsSetPincode() != 0 && EmptyUtils.isEmpty(pinCode)) {
            //判断这个摄像头是否设置了Pincode，且当前没有对应的Pincode
            // 没有则去获取PINCODE
            Intent intent = new Intent(AddCameraActivity.this, PinCodeActivity.class);
            intent.putExtra("did", camera.getDid());
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            OneOSAddCameraAPI oneOSAddCameraAPI = new OneOSAddCameraAPI(mLoginSession);
            oneOSAddCameraAPI.setOnListener(new OneOSAddCameraAPI.OnAddCameraListener() {
                @Override
                public void onStart(String operID) {
                    showLoading(R.string.loading, true);
                }

                @Override
                public void onSuccess(String operID) {
                    dismissLoading();
                    // Success closes the screen before showing the toast; pinCode is not reset
                    // here because the activity finishes.
                    finish();
                    ToastHelper.showToast(R.string.add_user_succeed);
                }

                @Override
                public void onFailure(String operID, int error_code, String errMsg) {
                    dismissLoading();
                    // Failure discards the PIN, clears the adapter's selection and reloads, so the
                    // next try starts from a fresh list and asks for a PIN again when the camera
                    // needs one.
                    pinCode = null;
                    mAdapter.setSelection(-1);
                    getCameraList();
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(false, error_code, errMsg));
                }
            });

            // The online flag goes to the add call as 1 or 0.
            int isOnline = camera.isOnline() ? 1 : 0;
            oneOSAddCameraAPI.add(camera.getDid(),
                    pinCode,
                    camera.getName(),
                    camera.getDesc(),
                    camera.getModel(),
                    isOnline);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 together with REQUEST_CODE is used, and data is read only then; any
        // other result leaves pinCode and the selection unchanged.
        if (resultCode == 2) {
            // 从界面PinCodeActivity传递过来的值
            if (requestCode == REQUEST_CODE) {
                pinCode = data.getStringExtra("code");
                if (!EmptyUtils.isEmpty(pinCode)) {
                    // A non-empty PIN re-enters addCamera, which now takes the add branch because
                    // pinCode is set.
                    addCamera();
                }
            }
        }

    }

    /**
     * 获取已经绑定的TL摄像头列表，并且过滤列表数据
     *
     * @param cameraList TL摄像头列表
     */
    private void getDeviceCamera(final ArrayList<CameraBean> cameraList) {
        OneOSListCameraAPI oneOSListCameraAPI = new OneOSListCameraAPI(mLoginSession);
        oneOSListCameraAPI.setListener(new OneOSListCameraAPI.OnListCameraListener() {
            @Override
            public void onStart(String operID) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String operID, ArrayList<CameraInfo> boundCameraList) {

                dismissLoading();
                //将cameraList中已经绑定的摄像头过滤，重新添加
                mCameraList.clear();
                mRefreshHeaderView.stopRefresh();

                // A server camera is kept only if no bound camera has the same did, compared
                // ignoring case. For example, server dids A1, B2 and C3 with bound a1 leave B2 and
                // C3.
                boolean isContain = false;
                if (!EmptyUtils.isEmpty(boundCameraList)) {

                    for (CameraBean camera : cameraList) {
                        String did = camera.getDid();
                        isContain = false;
                        for (CameraInfo info : boundCameraList) {
                            if (info.getDid().equalsIgnoreCase(did)) {
                                isContain = true;
                                break;
                            }
                        }

                        if (!isContain) {
                            mCameraList.add(camera);
                        }
                    }

                    // When every listed camera is already bound, the filtered list is empty and
                    // the empty layout shows, as for an empty server list.
                    if (EmptyUtils.isEmpty(mCameraList)) {
                        mAdapter.notifyDataSetChanged();
                        mEmptyLayout.setVisibility(View.VISIBLE);
                        mTitleLayout.setRightTxtVisible(View.INVISIBLE);
                    } else {
                        mEmptyLayout.setVisibility(View.GONE);
                        mAdapter.notifyDataSetChanged();
                        updateRightView();
                    }
                } else {
                    // With no bound cameras, the whole server list is shown unfiltered.
                    mEmptyLayout.setVisibility(View.GONE);
                    mCameraList.addAll(cameraList);
                    mAdapter.notifyDataSetChanged();
                    updateRightView();
                }
            }

            @Override
            public void onFailure(String operID, int error_code, String errMsg) {
                // mCameraList is left as it was on failure; only the spinner and refresh header
                // are cleared before the toast.
                mRefreshHeaderView.stopRefresh();
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, error_code, errMsg));
            }
        });
        oneOSListCameraAPI.list();
    }
}
