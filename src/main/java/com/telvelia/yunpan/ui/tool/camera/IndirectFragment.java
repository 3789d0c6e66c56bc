/*
 * Lists camera recordings from the OneOS camera API as a three-column grid and opens
 * VideoPlayActivity with the tapped entry's path. Each entry of the returned JSON array becomes an
 * IndirectCameraInfo with a numbered display title. The list is fetched on every resume and on
 * pull-to-refresh, with no periodic worker. Failures either show a one-at-a-time connection
 * dialog, refresh the token and retry after 2000 ms, or show a toast. When the list is empty, a
 * help button leads to VideoHelpActivity.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.IndirectCameraListAdapter;
import com.telvelia.yunpan.model.camera.IndirectCameraInfo;
import com.telvelia.yunpan.model.oneos.api.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.tool.videoplay.VideoHelpActivity;
import com.telvelia.yunpan.ui.tool.videoplay.VideoPlayActivity;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.SpaceItemDecoration;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.ybao.pullrefreshview.layout.BaseHeaderView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class IndirectFragment extends Fragment {
    private final static String TAG = "IndirectFragment";

    private RecyclerView mRecyclerView;
    private IndirectCameraListAdapter mAdapter;
    /**
     * This is the same list object handed to the adapter, so it is only cleared and appended in
     * place.
     */
    private ArrayList<IndirectCameraInfo> mCameraList = new ArrayList<>();
    private BaseHeaderView mRefreshHeaderView;
    private EmptyLayout mEmptyLayout;

    private CameraListActivity mCurActivity;
    private LoginSession mLoginSession;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the direct-camera layout, so the view ids looked up below are the same as in
        // DirectFragment.
        View root = inflater.inflate(R.layout.fragment_nav_camera_direct, container, false);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The only automatic refresh. Pull-to-refresh calls the same method after 300 ms.
        getCameraList();
    }

    private void initViews(View root) {
        mCurActivity = (CameraListActivity) getActivity();

        initEmptyLayout(root);
        initAdapter(root);

        mRefreshHeaderView = mCurActivity.$(root, R.id.pull_refresh_header);
        mRefreshHeaderView.setOnRefreshListener(new BaseHeaderView.OnRefreshListener() {
            @Override
            public void onRefresh(final BaseHeaderView headerView) {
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
        // Hidden until a successful fetch yields no parsed entries.
        mEmptyLayout = mCurActivity.$(root, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_camerahelper_empty);
        mEmptyLayout.setEmptyContent(R.string.tip_no_indirect_camera);

        // 添加空布局帮助按钮
        mEmptyLayout.setEmptyHelpBtnShow(View.VISIBLE);
        mEmptyLayout.setTexHelpBtn(R.string.txt_help_add_camera);
        mEmptyLayout.setHelpBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开视频帮助页面
                Intent intent = new Intent(mCurActivity, VideoHelpActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initAdapter(View root) {
        mRecyclerView = mCurActivity.$(root, R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(mCurActivity, 3));
        mAdapter = new IndirectCameraListAdapter(mCurActivity, mCameraList);
        mRecyclerView.addItemDecoration(new SpaceItemDecoration(3, Utils.dipToPx(13), true));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                IndirectCameraInfo cameraInfo = mAdapter.getItem(position);
                // The path is the only data passed to the player, under the "path" extra.
                String path = cameraInfo.getPath();
                Log.d(TAG, "onItemClick: path is " + path);
                Intent intent = new Intent(mCurActivity, VideoPlayActivity.class);
                intent.putExtra("path", path);
                startActivity(intent);
            }
        });
    }

    /**
     * 查询摄像机列表
     */
    private void getCameraList() {
        // Re-reads the session on every call, so a retry after refreshToken uses whatever session
        // LoginManage now holds.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSListCameraAPI api = new OneOSListCameraAPI(mLoginSession);
        api.setListener(new OneOSListCameraAPI.OnListCameraListener() {
            @Override
            public void onStart(String url) {
                // The loading dialog opened here is dismissed in both the success and failure
                // callbacks.
                mCurActivity.showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url, JSONArray array) {
                // Dismissed before the isAdded check, so the activity's dialog closes even when
                // the fragment has been detached.
                mCurActivity.dismissLoading();
                if (!isAdded()) {
                    return;
                }
                mCameraList.clear();
                mRefreshHeaderView.stopRefresh();

                for (int i = 0; i < array.length(); i++) {
                    try {
                        String name = array.getJSONObject(i).getString("name");
                        String path = array.getJSONObject(i).getString("path");
                        // The title is the camera-title string followed by the 1-based array
                        // index. The third entry gets title + "3". The index counts entries that
                        // fail to parse, so a skipped entry leaves a gap in the numbering.
                        String curName = mCurActivity.getResources().getString(R.string.tv_camera_title) + (i + 1);
                        IndirectCameraInfo info = new IndirectCameraInfo(curName, name, path, "veldevan.camera.xiaobai");
                        mCameraList.add(info);
                        // Notifies once per added entry rather than once after the loop.
                        mAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Visibility follows the parsed list. An array whose entries all fail to
                // parse shows the empty view.
                if (!mCameraList.isEmpty()) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyLayout.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String url, int error_id, String msg) {
                mCurActivity.dismissLoading();
                mRefreshHeaderView.stopRefresh();
                // Connection refused and unknown host share a single notice. DialogUtils.isShown
                // prevents stacking a second dialog while one is open.
                if (error_id == HttpErrorNo.ERR_CONNECT_REFUSED || error_id == HttpErrorNo.ERR_UNABLE_HOST) {
                    if (!DialogUtils.isShown()) {
                        // OneOS连接被拒绝
                        DialogUtils.showNotifyDialog(mCurActivity, R.string.tips, R.string.connection_refused, R.string.ok, null);
                    }
                } else if (error_id == -40001) {
                    // Retries after a fixed 2000 ms without waiting for the refresh to finish, while
                    // the fragment is still shown. This repeats for as long as -40001 keeps coming
                    // back.
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isAdded()) {
                                getCameraList();
                            }
                        }
                    }, 2000);
                } else {
                    // All other errors show a toast and leave the current list as it was.
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, error_id, msg));
                }
            }
        });
        api.list();
    }
}
