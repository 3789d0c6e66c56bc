/*
 * Lists the apps installed on the logged-in device, fetching again on every resume, and opens a
 * detail screen for the two apps that have one. getAppList asks OneOSAppManageAPI for the list
 * and, on success, refills mAppList in place, which the adapter shares, and then redraws. On error
 * -40001 it refreshes the token once per resume and retries after 2 s through mHandler. onPause
 * cancels that pending retry and clears mActive, so a late -40001 is ignored. Any other failure,
 * or a second -40001, shows a toast.
 */
package com.telvelia.yunpan.ui.tool.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.app.OneOSAppManageAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.RecyclerViewEmptySupport;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/**
 * The device's apps (Home "more"), each with whether it runs. A tap opens SambaActivity or
 * DlnaActivity with the extras "appname" (the app's name) and "pack" (its id on the device).
 */
public class AppListActivity extends BaseActivity {
    /**
     * The same list object the adapter holds; it is only ever cleared and refilled, so the adapter
     * always sees the current contents.
     */
    private final ArrayList<OneOSAppManageAPI.PluginInfo> mAppList = new ArrayList<>();
    private AppListAdapter mAdapter;
    private final Handler mHandler = new Handler();
    /**
     * True between onResume and onPause.
     */
    private boolean mActive;
    /**
     * Limits the token refresh to one per resume; onResume resets it.
     */
    private boolean mTokenRetried;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        initSystemBarStyle();

        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);
        titleLayout.setTitle(R.string.title_app_list);

        EmptyLayout emptyLayout = $(R.id.layout_empty);
        emptyLayout.setEmptyContent(R.string.txt_no_app);
        RecyclerViewEmptySupport recyclerView = $(R.id.recycler_view);
        recyclerView.setLayoutManager(new RecyclerLinearLayoutManager(this));
        mAdapter = new AppListAdapter(mAppList);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setEmptyView(emptyLayout);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Positions map straight to mAppList because no header rows are added to the
                // adapter.
                OneOSAppManageAPI.PluginInfo app = mAppList.get(position);
                Class<?> screen = screenOf(app);
                // Apps other than samba and dlna do nothing when tapped.
                if (screen != null) {
                    Intent intent = new Intent(AppListActivity.this, screen);
                    intent.putExtra("appname", app.getName());
                    intent.putExtra("pack", app.getPack());
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mActive = true;
        // Each resume allows one new token retry and fetches again, so the running states are
        // current when the screen returns.
        mTokenRetried = false;
        getAppList();
    }

    @Override
    public void onPause() {
        super.onPause();
        mActive = false;
        // Drops a pending 2 s retry so no request starts while the screen is paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    /** Samba's and DLNA's screens; other apps have none. */
    private static Class<?> screenOf(OneOSAppManageAPI.PluginInfo app) {
        // Names are matched ignoring case, so "Samba" and "SAMBA" both open SambaActivity.
        if ("samba".equalsIgnoreCase(app.getName())) return SambaActivity.class;
        if ("dlna".equalsIgnoreCase(app.getName())) return DlnaActivity.class;
        return null;
    }

    private void getAppList() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        // Without a session nothing is fetched and the list stays as it was.
        if (loginSession == null) {
            return;
        }
        OneOSAppManageAPI api = new OneOSAppManageAPI(loginSession);
        api.setOnListPluginListener(new OneOSAppManageAPI.OnListPluginListener() {
            @Override
            public void onStart(String url) {
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String url, ArrayList<OneOSAppManageAPI.PluginInfo> apps) {
                dismissLoading();
                mAppList.clear();
                // The list is replaced, not appended to, so repeated resumes do not duplicate
                // rows.
                mAppList.addAll(apps);
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                dismissLoading();
                // A -40001 that arrives after onPause is dropped without a toast.
                if (errorNo == -40001 && !mActive) {
                    return;
                }
                // Example: the first -40001 sets mTokenRetried, refreshes the token and calls
                // getAppList again after 2000 ms. If that call also fails with -40001, the flag is
                // already set, so the failure falls through to the toast.
                if (errorNo == -40001 && !mTokenRetried) {
                    mTokenRetried = true;
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getAppList();
                        }
                    }, 2000);
                    return;
                }
                // HttpErrorNo builds the message from the error number and the server's text.
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, errorMsg));
            }
        });
        api.list();
    }

    private static class AppListAdapter extends BaseQuickAdapter<OneOSAppManageAPI.PluginInfo, BaseViewHolder> {
        AppListAdapter(ArrayList<OneOSAppManageAPI.PluginInfo> apps) {
            super(R.layout.item_listview_app, apps);
        }

        @Override
        protected void convert(BaseViewHolder holder, OneOSAppManageAPI.PluginInfo app) {
            Class<?> screen = screenOf(app);
            // The icon follows screenOf, so only Samba and DLNA get their own picture and all
            // other apps share one default icon.
            holder.setImageResource(R.id.app_icon, screen == SambaActivity.class ? R.drawable.pic_samba
                    : screen == DlnaActivity.class ? R.drawable.pic_dlna : R.drawable.nav_icon_more);
            holder.setText(R.id.tv_app_name, app.getName());
            holder.setText(R.id.tv_app_state, app.isRunning() ? R.string.txt_app_running : R.string.txt_app_stopped);
        }
    }
}
