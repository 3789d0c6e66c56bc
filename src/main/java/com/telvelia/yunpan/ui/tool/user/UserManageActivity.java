/*
 * Lists the users who share the current device, and lets an admin invite or delete them. The list
 * loads on every resume and on pull-down through OneServerListUsersAPI. Entries flagged as admin
 * are dropped, and the rest go into mUserList, the same list UserAdapter shows. Deletion goes
 * through a confirmation dialog and then OneServerDeleteUserAPI, and reloads the list on success.
 * The invite row asks for a code and opens AddUserActivity with it in the "code" extra. As in
 * AddUserActivity, isFirst allows one token refresh and retry when a list load fails with a token
 * timeout.
 */
package com.telvelia.yunpan.ui.tool.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.bean.OneServerUserInfo;
import com.telvelia.yunpan.model.oneos.adapter.UserAdapter;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerDeleteUserAPI;
import com.telvelia.yunpan.model.oneserver.OneServerInviteGenCodeAPI;
import com.telvelia.yunpan.model.oneserver.OneServerListUsersAPI;
import com.telvelia.yunpan.model.oneserver.OneServerUserDevice;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.PercentLinearLayout;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Desc:    用户管理界面
 */
public class UserManageActivity extends BaseActivity {
    private static final String TAG = UserManageActivity.class.getSimpleName();

    private PullToRefreshListView mPullRefreshListView;
    private LoginSession mLoginSession;

    /**
     * Holds the raw user array from the last successful list response and is replaced on each
     * success.
     */
    private JSONArray userDataJson;

    private UserAdapter mAdapter;
    /**
     * Taken once in onCreate and stays false if there is no session. It decides whether the invite
     * row is visible, which mode the adapter uses, and whether a delete click opens the dialog.
     */
    private boolean isAdmin = false;
    /**
     * This is the same list instance handed to UserAdapter, so it is cleared and refilled in
     * place; replacing it would leave the adapter showing the old list.
     */
    private ArrayList<OneServerUserDevice> mUserList = new ArrayList<>();

    /**
     * Only ever set from true to false, so only the first token timeout in this activity's life
     * triggers a refresh and retry.
     */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_user_list);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (null != mLoginSession) {
            isAdmin = mLoginSession.isAdmin();
        }
        initSystemBarStyle();

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate does not load the list, so this call covers the first load as well as every
        // return to the screen.
        getServerUserList();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setTitle(R.string.tool_device_share);
        titleBackLayout.setOnClickBack(this);

        RelativeLayout layout_add_user = $(R.id.layout_add_user, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //邀请用户
                getInviteCode();
            }
        });
        // Visibility is fixed when the views are built, from the isAdmin value read in onCreate.
        if (isAdmin) {
            layout_add_user.setVisibility(View.VISIBLE);
        } else {
            layout_add_user.setVisibility(View.GONE);
        }

        mPullRefreshListView = $(R.id.listview_users);
        // Only pull-from-start is enabled, which is why the pull-up callback is empty.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                getServerUserList();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
            }
        });
        ListView listView = mPullRefreshListView.getRefreshableView();
        registerForContextMenu(listView);
        mAdapter = new UserAdapter(this, mUserList, listView.getListPaddingRight(), isAdmin);
        listView.setAdapter(mAdapter);

        mAdapter.setOnClickRightListener(new UserAdapter.OnClickRightListener() {
            @Override
            public void onClick(View v, int position) {
                // The position indexes mUserList, which holds only the non-admin entries the
                // adapter shows.
                final OneServerUserDevice oneServerUserDevice = mUserList.get(position);

                switch (v.getId()) {
                    case R.id.delete_user:
                        // The admin check is made again here, so a non-admin never reaches the
                        // delete dialog even if the adapter reports a click on delete_user.
                        if (isAdmin) {
                            showDeleteUserDialog(oneServerUserDevice);
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void getServerUserList() {
        // While isNeedRefreshToken returns true, the load posts itself again every 2000 ms and
        // sends no request; nothing limits how many times this repeats.
        if (isNeedRefreshToken()) {
            int time = 2000;
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    getServerUserList();
                }
            }, time);
        } else {
            // The session is fetched again if it was null in onCreate.
            if (null == mLoginSession) {
                mLoginSession = LoginManage.getInstance().getLoginSession();
            }
            OneServerUserInfo oneServerUserInfo = LoginManage.getInstance().getOneServerUserInfo();
            // Without OneServer user info, the method returns without sending a request or showing
            // a message.
            if (oneServerUserInfo == null) {
                return;
            }
            final String accessToken = oneServerUserInfo.getAccessToken();
            final String sn = mLoginSession.getDeviceInfo().getSn();
            OneServerListUsersAPI api = new OneServerListUsersAPI(accessToken, sn);
            api.setOnListUserListener(new OneServerListUsersAPI.OnListUserListener() {
                @Override
                public void onStart(String tag) {
                    Log.d(TAG, "onStart: get users from OneServer");
                }

                @Override
                public void onSuccess(String tag, ArrayList<OneServerUserDevice> deviceList, JSONArray userArray) throws JSONException {
                    userDataJson = userArray;
                    mUserList.clear();
                    if (deviceList != null) {
                        for (OneServerUserDevice oneServerUserDevice : deviceList) {
                            // Admin entries are left out, so the list and the adapter positions
                            // cover only non-admin users.
                            if (oneServerUserDevice.isAdmin()) { //自己是管理员
                                Log.d(TAG, "onSuccess: user is admin");
                            } else {//自己不是管理员
                                Log.d(TAG, "onSuccess: user not is admin");
                                mUserList.add(oneServerUserDevice);
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                    // Both the refresh spinner and the loading dialog are cleared here. This also
                    // ends the loading that deleteUser starts, because a successful delete reloads
                    // the list without dismissing it.
                    mPullRefreshListView.onRefreshComplete();
                    dismissLoading();

                    // Runs after mUserList is refilled, so an answer containing only admin entries
                    // shows the empty layout.
                    showEmptyLayout();
                    return;
                }

                @Override
                public void onFailure(String tag, int errorNo, String errorMsg) {
                    String result = HttpErrorNo.getResultMsg(errorNo, errorMsg);
                    // A token timeout while isFirst is true refreshes the token and retries once
                    // after 1500 ms; every other failure ends the refresh, hides the loading
                    // dialog and shows the error as a toast.
                    if (isFirst && errorNo == HttpErrorNo.ERR_TOKEN_TIMEOUT) {
                        TokenManage.getInstance().refreshToken();
                        isFirst = false;
                        int time = 1500;
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    getServerUserList();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, time);
                    } else {
                        mPullRefreshListView.onRefreshComplete();
                        dismissLoading();
                        ToastHelper.showToast(result);
                    }
                }
            });
            api.list();
        }
    }

    private void showEmptyLayout() {
        PercentLinearLayout layout_empty_list = $(R.id.layout_empty_list);
        // Hidden when at least one user is listed, and shown for zero users.
        if (mUserList != null && mUserList.size() >= 1) {
            layout_empty_list.setVisibility(View.GONE);
        } else {
            layout_empty_list.setVisibility(View.VISIBLE);
        }
    }

    private void showDeleteUserDialog(final OneServerUserDevice oneServerUserDevice) {
        new MiDialog.Builder(this)
                .title(R.string.delete_user)
                .content(R.string.warning_delete_user)
                .positive(R.string.delete)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // The dialog is dismissed before the request starts; the confirmed device
                        // is captured by the enclosing method's final parameter.
                        deleteUser(oneServerUserDevice);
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

    private void deleteUser(OneServerUserDevice oneServerUserDevice) {
        // Deletion uses the OneServer access token, while getInviteCode uses the device session
        // from mLoginSession.
        String session = LoginManage.getInstance().getOneServerUserInfo().getAccessToken();
        String sn = mLoginSession.getDeviceInfo().getSn();
        // The same getUid() value is passed as both the id and the uid argument.
        String id = oneServerUserDevice.getUid();
        String uid = oneServerUserDevice.getUid();
        OneServerDeleteUserAPI oneServerDeleteUserAPI = new OneServerDeleteUserAPI(session, sn, id, uid);
        oneServerDeleteUserAPI.setDeleteUserListener(new OneServerDeleteUserAPI.OnDeleteUserListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.deleting_file);
            }

            @Override
            public void onSuccess(String tag) {
                // The loading dialog stays up here; the reload's success or failure callback
                // dismisses it.
                ToastHelper.showToast(R.string.delete_user_succeed);
                getServerUserList();
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                String result = HttpErrorNo.getResultMsg(errorNo, errorMsg);
                dismissLoading();
                ToastHelper.showToast(result);
            }
        });
        oneServerDeleteUserAPI.deleteUser();
    }

    /**
     * 获取邀请码
     */
    private void getInviteCode() {
        // The generated code travels to AddUserActivity as the "code" extra, so that screen draws
        // it directly without a second request. Unlike the list load, a failure here is shown at
        // once with no token retry.
        String accessToken = mLoginSession.getSession();
        String sn = LoginManage.getInstance().getLoginSession().getDeviceInfo().getSn();
        OneServerInviteGenCodeAPI oneServerAuthAPI = new OneServerInviteGenCodeAPI(accessToken, sn, "");
        oneServerAuthAPI.setGenCodeListener(new OneServerInviteGenCodeAPI.OnGenCodeListener() {
            @Override
            public void onStart(String tag) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String tag, String code) {
                Intent intent = new Intent(UserManageActivity.this, AddUserActivity.class);
                dismissLoading();
                intent.putExtra("code", code);
                startActivity(intent);
            }

            @Override
            public void onFailure(String tag, int errorNo, String errorMsg) {
                String result = HttpErrorNo.getResultMsg(errorNo, errorMsg);
                dismissLoading();
                ToastHelper.showToast(result);
            }
        });
        oneServerAuthAPI.genCode();
    }
}
