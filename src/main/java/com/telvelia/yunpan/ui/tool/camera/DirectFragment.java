/*
 * Shows the cameras listed by the OneOS camera API in a three-column grid and keeps that list
 * current while the fragment is resumed. Each successful fetch that returns at least one camera
 * also fetches the OneServer camera list. Names from that list overwrite differing local names and
 * are written back to OneOS, and the list is kept for the PIN check. A UIThread worker posts a
 * refresh message every 2000 ms to the main-thread handler. The worker is created or resumed in
 * onResume, paused in onPause and stopped in onDestroy. Tapping a camera as admin opens
 * PinCodeActivity or DirectPlayActivity, depending on the server's PIN flag.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.CameraListAdapter;
import com.telvelia.yunpan.model.camera.CameraBean;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSUpdateInfoAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerListCameraAPI;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.SpaceItemDecoration;
import com.telvelia.yunpan.widget.refresh.NormalHeaderView;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

import org.json.JSONException;

public class DirectFragment extends Fragment {
    private final static String TAG = "DirectFragment";

    /**
     * Request code for PinCodeActivity; onActivityResult acts only on results carrying this code.
     */
    private static final int REQUEST_CODE = 888;
    private static final int MSG_REFRESH_UI = 10;

    private RecyclerView mRecyclerView;
    private CameraListAdapter mAdapter;
    /**
     * This is the same list object handed to the adapter, so it is only changed in place
     * (clear/addAll). Assigning a new list would leave the adapter showing stale items.
     */
    private ArrayList<CameraInfo> mCameraList = new ArrayList<>();
    /**
     * Filled only by a successful server fetch and never cleared on failure. checkPincode searches
     * only this list, so a tap before the first server reply does nothing.
     */
    private ArrayList<CameraBean> mServerCameraList = new ArrayList<>();
    private NormalHeaderView mRefreshHeaderView;
    private EmptyLayout mEmptyLayout;

    private CameraListActivity mCurActivity;
    private LoginSession mLoginSession;

    /**
     * Created on the first onResume, paused in onPause, and stopped and set to null in onDestroy.
     */
    private UIThread mThread = null;    // 定时刷新摄像机列表线程

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nav_camera_direct, container, false);
        // Captured once when the view is created and reused by getCameraList and the server calls.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches at once. On the first resume the newly started worker also posts a refresh
        // immediately, so two requests go out close together.
        getCameraList();
        resumeRefreshUIThread();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only sets a flag. The worker blocks at the top of its next loop, after its current 2000
        // ms sleep.
        pauseRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting the field to null lets a later onResume start a fresh worker, because a stopped
        // Thread cannot be restarted.
        stopRefreshUIThread();
    }

    private void initViews(View root) {
        // The fragment must be hosted by CameraListActivity. The view lookup $, the loading dialog
        // and isNeedRefreshToken all come from it.
        mCurActivity = (CameraListActivity) getActivity();
        initAdapter(root);

        initEmptyLayout(root);

        mRefreshHeaderView = mCurActivity.$(root, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
                // Waits 300 ms before fetching. The header spinner is stopped in both the success
                // and failure callbacks of getCameraList.
                headerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getCameraList();
                    }
                }, 300);
            }
        });
    }

    private void initEmptyLayout(View root) {
        // Starts hidden and is shown only when a successful fetch returns no cameras.
        mEmptyLayout = mCurActivity.$(root, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_camerahelper_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_direct_camera);
    }

    private void initAdapter(View root) {
        mRecyclerView = mCurActivity.$(root, R.id.recycler_view);
        // The span count of 3 here must match the 3 passed to SpaceItemDecoration, or the 13 dp
        // spacing is computed for the wrong number of columns.
        mRecyclerView.setLayoutManager(new GridLayoutManager(mCurActivity, 3));
        mAdapter = new CameraListAdapter(mCurActivity, mCameraList);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(3, Utils.dipToPx(13), true));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                CameraInfo cameraInfo = mAdapter.getItem(position);
                String did = cameraInfo.getDid();
                Log.d(TAG, "onItemClick: did is " + did);
                // Reads the session from LoginManage at tap time rather than using mLoginSession.
                // Non-admins only get a one-button notice, and only admins reach checkPincode.
                if (!LoginManage.getInstance().getLoginSession().isAdmin()) {
                    new MiDialog.Builder(mCurActivity)
                            .title(R.string.tips)
                            .content(R.string.please_login_onespace_with_admin)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    checkPincode(did);
                }
            }
        });
    }

    /**
     * 查询摄像机列表
     */
    private void getCameraList() {
        // While the activity reports that a token refresh is needed, the call re-schedules itself
        // every 2000 ms without sending a request, with no retry limit.
        if (mCurActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCameraList();
                }
            }, 2000);
        } else {
            OneOSListCameraAPI api = new OneOSListCameraAPI(mLoginSession);
            api.setListener(new OneOSListCameraAPI.OnListCameraListener() {
                @Override
                public void onStart(String url) {
                }

                @Override
                public void onSuccess(String url, ArrayList<CameraInfo> cameraList) {
                    // Callbacks can arrive after the fragment is detached, so views are touched
                    // only while it is added.
                    if (!isAdded()) {
                        return;
                    }
                    mCurActivity.dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    mCameraList.clear();
                    mCameraList.addAll(cameraList);
                    mAdapter.notifyDataSetChanged();
                    if (EmptyUtils.isEmpty(cameraList)) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        // Server names are fetched only when there is at least one local camera.
                        // The adapter is notified again from that callback.
                        getServerCameraList();
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyLayout.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onFailure(String url, int error_id, String msg) {
                    if (!isAdded()) {
                        return;
                    }
                    mCurActivity.dismissLoading();
                    mRefreshHeaderView.stopRefresh();
                    // On failure the previous list and visibility stay as they were, and only a
                    // toast is shown.
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, error_id, msg));
                }
            });
            api.list();
        }
    }

    private void getServerCameraList() {
        OneServerListCameraAPI api = new OneServerListCameraAPI(mLoginSession.getSession());
        api.setOnListener(new OneServerListCameraAPI.OnListCameraListener() {
            @Override
            public void onSuccess(String url, ArrayList<CameraBean> cameraList) throws JSONException {
                // The server list is cached here for checkPincode.
                mServerCameraList.clear();
                mServerCameraList.addAll(cameraList);
                // Matches every local camera against every server camera by did, ignoring case. If
                // a local camera named "cam1" matches a server camera named "Garage", the local
                // entry becomes "Garage" and updataInfo sends the new name to OneOS. Entries with
                // equal names are left untouched.
                for (CameraInfo curInfo : mCameraList) {
                    String curDId = curInfo.getDid();
                    String curName = curInfo.getName();
                    for (CameraBean cameraBean : cameraList) {
                        String did = cameraBean.getDid();
                        String name = cameraBean.getName();
                        if (did.equalsIgnoreCase(curDId)) {
                            if (!name.equalsIgnoreCase(curName)) {
                                curInfo.setName(cameraBean.getName());
                                updataInfo(curDId, name);
                            }
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String url, int error_id, String msg) {
                // The adapter is refreshed even on failure, and the cached server list keeps its
                // last successful contents.
                mAdapter.notifyDataSetChanged();
            }
        });
        api.listCamera();
    }

    private void updataInfo(String did, String name) {
        OneOSUpdateInfoAPI api = new OneOSUpdateInfoAPI(mLoginSession);
        api.setOnListener(null); // 不关心是否成功
        // Called once for each renamed camera during the merge loop, so several updates can be in
        // flight at once.
        api.update(did, name, "");
    }

    private void startRefreshUIThread() {
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        // The else branch also covers the state after onDestroy has set the field to null.
        if (mThread != null) {
            mThread.resumeThread();
        } else {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Created on the thread that constructs the fragment, the main thread, so getCameraList runs
     * there even though the worker only posts messages.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理消息
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    getCameraList();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Loops until stop is set, posting MSG_REFRESH_UI and then sleeping 2000 ms. While pause is
     * set, it blocks on its own monitor until resumeThread notifies it.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        public void run() {
            while (!stop) {
                // 暂停线程
                if (pause) {
                    try {
                        synchronized (this) {
                            // Re-checks pause under the lock. A resumeThread that lands between
                            // the outer check and this block has already cleared the flag, so the
                            // thread does not wait for a notify that already happened.
                            if (pause) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        // An interrupt from stopThread lands here. The loop then still posts one
                        // more message and sleeps before it reads stop again.
                        e.printStackTrace();
                    }
                }

                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);

                    // An interrupt during this sleep is caught below, and the loop then sees stop
                    // and exits.
                    Thread.sleep(2000);
                } catch (Exception ef) {
                    ef.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                // Wakes the thread if it is waiting in run. If it is not waiting, the cleared flag
                // alone keeps it running.
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // The interrupt cuts short a sleep or wait so the thread ends without running out its
            // 2000 ms delay.
            this.interrupt();
        }
    }

    /**
     * Uses the first server entry whose did equals the tapped did exactly (case-sensitive, unlike
     * the ignore-case match used for names). A nonzero PIN flag opens PinCodeActivity for a
     * result, and zero opens playback directly. With no match, nothing happens.
     */
    private void checkPincode(String did) {
        for (CameraBean bean : mServerCameraList) {
            if (!did.equals(bean.getDid())) {
                continue;
            }
            if (bean.getIsSetPincode() != 0) {
                Intent intent = new Intent(mCurActivity, PinCodeActivity.class);
                intent.putExtra("did", bean.getDid());
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Intent intent = new Intent(mCurActivity, DirectPlayActivity.class);
                intent.putExtra("did", did);
                startActivity(intent);
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // PinCodeActivity sets result code 2 on a successful check, along with the "code" and
        // "did" extras read here. Playback opens only when the returned code is non-empty.
        if (resultCode == 2 && requestCode == REQUEST_CODE) {
            String code = data.getStringExtra("code");
            String did = data.getStringExtra("did");
            if (!EmptyUtils.isEmpty(code)) {
                Intent intent = new Intent(mCurActivity, DirectPlayActivity.class);
                intent.putExtra("did", did);
                startActivity(intent);
            }
        }
    }

}
