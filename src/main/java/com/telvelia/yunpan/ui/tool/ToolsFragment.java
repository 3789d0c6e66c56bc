/*
 * Drives the tools tab: storage usage with a progress bar, the user's name and avatar, the device
 * name, a badge counting active transfers, and a list of tool entries that open other screens.
 * onCreateView finds the views, builds the list from two parallel resource arrays and loads user
 * info. onResume queries disk space and starts UIThread, which every 2000 ms posts MSG_REFRESH_UI
 * to the fragment's handler; the handler recounts the service's download and upload lists into the
 * badge on the UI thread. onPause drops pending handler work and stops the thread, and onDestroy
 * stops it as well. The device name is requested from the server on each resume and, when the
 * server returns one, written back to the stored device info.
 */
package com.telvelia.yunpan.ui.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.dao.DeviceInfoDao;
import com.telvelia.yunpan.model.glide.EliCacheGlideUrl;
import com.telvelia.yunpan.model.oneos.OneOSHardDisk;
import com.telvelia.yunpan.model.oneos.api.OneOSSpaceAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.OneServerDeviceInfoAPI;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFragment;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.device.DeviceManageActivity;
import com.telvelia.yunpan.ui.tool.setting.SettingsActivity;
import com.telvelia.yunpan.ui.tool.update.UpdateAssistantActivity;
import com.telvelia.yunpan.ui.tool.user.UserManageActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.GlideRoundTransform;
import com.telvelia.yunpan.widget.StickListView;

import java.util.ArrayList;
import java.util.List;

public class ToolsFragment extends BaseNavFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = ToolsFragment.class.getSimpleName();



    /**
     * The title resource ids also act as identifiers: onItemClick compares an item's title id
     * against these constants to choose the screen to open.
     */
    private static final int TOOL_DEVICE_SHARE = R.string.tool_device_share;

    private static final int TOOL_DEVICE_MANAGE = R.string.tool_device_manage;
    private static final int TOOL_APP_SETTING = R.string.tool_app_setting;
    private static final int TOOL_UPDATE_ASSISTANT = R.string.tool_update_assistant;
    private static final int TOOL_USE_HELP = R.string.tool_use_help;

    /**
     * TOOL_TITLE and TOOL_ICON are read by the same index in initDate, so they must keep the same
     * length and order; a shorter icon array throws ArrayIndexOutOfBoundsException, and reordering
     * one array pairs titles with the wrong icons.
     */
    private static final int[] TOOL_TITLE = {
            R.string.tool_device_share,
            R.string.tool_device_manage,
            R.string.tool_app_setting,
            R.string.tool_update_assistant,
            R.string.tool_use_help
    };
    private static final int[] TOOL_ICON = {
            R.drawable.mine_icon_share,
            R.drawable.mine_icon_control,
            R.drawable.mine_icon_set,
            R.drawable.mine_icon_update,
            R.drawable.mine_icon_help

    };
    /**
     * The fragment's copy of the entries, indexed by onItemClick; the adapter holds its own copy,
     * so setToolList must be called again after any change here.
     */
    private ArrayList<ToolBar> mToolList = new ArrayList<>();

    private TextView spaceText;
    private ProgressBar progressBar;
    private ToolAdapter mAdapter;
    private MainActivity mainActivity;
    private BadgeView mTransferBadgeView;
    private int uploadCount = 0;
    private int downloadCount = 0;
    /**
     * Null when no refresh thread is running; stopRefreshUIThread resets it so the next start
     * creates a fresh thread.
     */
    private UIThread mThread = null;
    /**
     * Created when the fragment is constructed on the main thread, so refreshTransferList runs on
     * the UI thread and may touch the badge view even though UIThread sends the messages.
     */
    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_REFRESH_UI) {
                refreshTransferList();
            }
            super.handleMessage(msg);
        }
    };
    private TextView mDevNameTxt, mUserNameText;
    private ImageView mImageHeadIv;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "On Create");
        View view = inflater.inflate(R.layout.fragment_nav_tools, container, false);
        // The fragment relies on being hosted by MainActivity: its $ helper is used for every view
        // lookup and its token check in onResume.
        this.mainActivity = (MainActivity) this.getActivity();

        // Order matters: initViews creates mAdapter, and initDate then calls mAdapter.setToolList;
        // running initDate first would throw a NullPointerException.
        initViews(view);
        initTransViews(view);
        initDate();
        getUserInfo();
        return view;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a token refresh is pending, the space query and refresh thread wait one fixed 2000
        // ms delay and then run without checking again.
        if (mainActivity.isNeedRefreshToken()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showSataSpace();
                    startRefreshUIThread();
                }
            }, 2000);
        } else {
            showSataSpace();
            startRefreshUIThread();
        }
        // Runs on every resume, so a device name changed elsewhere shows up when the tab comes
        // back.
        getDeviceName();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes both the delayed runnable posted in onResume and any queued MSG_REFRESH_UI, so
        // no UI update runs while paused.
        handler.removeCallbacksAndMessages(null);
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    @Override
    public void onNetworkChanged(boolean isConnected, boolean isWifi) {

    }

    private void initDate() {
        // Cleared first so that calling this again, e.g. when the view is recreated, does not
        // append a second set of entries.
        mToolList.clear();
        int[] titles = TOOL_TITLE;
        int[] icons = TOOL_ICON;
        int count = titles.length;

        ToolBar mToolBar = null;
        for (int i = 0; i < count; i++) {
            mToolBar = new ToolBar();
            mToolBar.toolTitle = titles[i];
            mToolBar.toolIcon = icons[i];
            mToolList.add(mToolBar);
        }
        mAdapter.setToolList(mToolList);
        mAdapter.notifyDataSetChanged();
    }

    private void initTransViews(View parent) {
        // The badge hangs off the title bar's right button and stays hidden until
        // refreshTransferList finds at least one transfer.
        ImageButton ibUpOrDownload = (ImageButton) mainActivity.$(parent, R.id.ibtn_title_right);
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 31, 0);
        mTransferBadgeView.setTargetView(ibUpOrDownload);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void initViews(View parent) {
        spaceText = (TextView) mainActivity.$(parent, R.id.space_text);
        progressBar = (ProgressBar) mainActivity.$(parent, R.id.space_progress);

        mDevNameTxt = (TextView) mainActivity.$(parent, R.id.tv_device_name);
        mUserNameText = (TextView) mainActivity.$(parent, R.id.user_name);
        mImageHeadIv = (ImageView) mainActivity.$(parent, R.id.user_photo);

        StickListView toolListView = (StickListView) mainActivity.$(parent, R.id.listview_tools);
        mAdapter = new ToolAdapter(getActivity());
        toolListView.setAdapter(mAdapter);
        toolListView.setOnItemClickListener(this);

        // On first creation mToolList is still empty here; initDate fills it right after and
        // pushes it to the adapter again.
        mAdapter.setToolList(mToolList);
        mAdapter.notifyDataSetChanged();

        TextView tvDebgu = (TextView) mainActivity.$(parent, R.id.tv_debug);
        tvDebgu.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mToolList, which matches the adapter's rows because both are filled
        // from the same list in initDate.
        int title = mToolList.get(position).toolTitle;

        if (title == TOOL_DEVICE_SHARE) {
            startActivity(new Intent(getActivity(), UserManageActivity.class));
        }else if (title == TOOL_DEVICE_MANAGE) {
            startActivity(new Intent(getActivity(), DeviceManageActivity.class));
        } else if (title == TOOL_APP_SETTING) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (title == TOOL_UPDATE_ASSISTANT) {
            startActivity(new Intent(getActivity(), UpdateAssistantActivity.class));
        } else if (title == TOOL_USE_HELP) {
            // The help page opens only when CheckAppExist returns false for the given package;
            // when it returns true, this tap does nothing here.
            if (!Utils.CheckAppExist(mainActivity, "com.telvelia.yunpan.oauth")) {
                Intent helpIntent = new Intent(getActivity(), WebViewActivity.class);
                helpIntent.putExtra("Url", "http://docs.example/doc/nas/faq/index.html");
                helpIntent.putExtra("Title", getResources().getString(R.string.tool_use_help));
                startActivity(helpIntent);
            }
        }
    }
    /**
     * Queries space with query(false); if the reported total is 0, it hands the used size to
     * getSataSpace for a second query, otherwise it shows used/total and the integer percentage
     * directly.
     */
    public void getUserSpace() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            return;
        }

        OneOSSpaceAPI spaceAPI = new OneOSSpaceAPI(loginSession);
        spaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String path) {
            }

            @Override
            public void onSuccess(String path, boolean isOnline, OneOSHardDisk diskInfo, OneOSHardDisk diskSecond) {
                long totalSize = diskInfo.getTotal();
                long usedSize = diskInfo.getUsed();
                Log.d(TAG, "get user space : " + usedSize);
                String usedStr = Utils.formatSize(usedSize);
                if (totalSize == 0) {
                    getSataSpace(usedSize, usedStr);
                } else {
                    String totalStr = Formatter.formatFileSize(getActivity(), totalSize);
                    // Multiplied in long before dividing, so the percentage is truncated; e.g.
                    // used 3,000 of 12,000 gives 300,000 / 12,000 = 25, and 199 of 1,000 gives 19.
                    int progress = (int) (usedSize * 100 / totalSize);
                    spaceText.setText(usedStr + " / " + totalStr);
                    progressBar.setProgress(progress);
                }

            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                // Only error number -40001 triggers a token refresh and a retry 2000 ms later; the
                // retry repeats as long as that error keeps coming back, and any other failure is
                // ignored.
                if (errorNo == -40001) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getUserSpace();
                        }
                    }, 2000);
                }
            }
        });

        spaceAPI.query(false);
    }
    private void getUserInfo() {
        LoginManage loginManage = LoginManage.getInstance();

        // Name and avatar are filled only when server user info exists; otherwise the layout's
        // defaults remain.
        if (loginManage != null && loginManage.getOneServerUserInfo() != null) {
            String userPhotoUrl = loginManage.getOneServerUserInfo().getAvatar();
            String userName = loginManage.getOneServerUserInfo().getNickname();
            mUserNameText.setText(userName);

            RequestOptions requestOptions  = new RequestOptions();
            RequestOptions options = RequestOptions.bitmapTransform(new CircleCrop()) // 圆形图片
                    .diskCacheStrategy(DiskCacheStrategy.ALL) // 硬盘缓存策略：缓存所有版本的图片
                    .fitCenter()
                    .error(R.drawable.mine_head_default)
                    .transform(new GlideRoundTransform(getActivity(), 35));

            Glide.with(getActivity())
                    .load(new EliCacheGlideUrl(userPhotoUrl))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options)
                    .into(mImageHeadIv);
        }
    }
    /**
     * Combines the used size from the first query with a total summed over both disks from
     * query(true).
     */
    private void getSataSpace(long usedSize, String usedStr) {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSSpaceAPI spaceAPI = new OneOSSpaceAPI(loginSession);

        spaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String path) {
            }

            @Override
            public void onSuccess(String path, boolean isOnline, OneOSHardDisk diskInfo, OneOSHardDisk diskSecond) {
                long totalSize = diskInfo.getTotal() + diskSecond.getTotal();
                String totalStr = Utils.formatFileSize(totalSize);
                // A total of 0 yields 0 instead of dividing by zero, and the next step raises
                // anything below 1 to 1; e.g. used 5 of 1,000 gives 0, shown as 1.
                int progress = totalSize == 0 ? 0 : (int) (usedSize * 100 / totalSize);
                Log.d(TAG, "onSuccess: progress = " + progress);
                progress = progress < 1 ? 1 : progress;
                spaceText.setText(usedStr + " / " + totalStr);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                Log.e(TAG, "Query Server Disk Size Failure, errorMsg = " + strMsg);
            }
        });

        spaceAPI.query(true);
    }

    /**
     * Unlike getUserSpace, both used and total sizes are summed over the two disks returned by
     * query(true).
     */
    private void showSataSpace() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSSpaceAPI spaceAPI = new OneOSSpaceAPI(loginSession);
        spaceAPI.setOnSpaceListener(new OneOSSpaceAPI.OnSpaceListener() {
            @Override
            public void onStart(String path) {

            }

            @Override
            public void onSuccess(String path, boolean isOnline, OneOSHardDisk diskInfo, OneOSHardDisk diskSecond) {
                long totalSize = diskInfo.getTotal() + diskSecond.getTotal();
                long usedSize = diskInfo.getUsed() + diskSecond.getUsed();
                String totalStr = Utils.formatFileSize(totalSize);
                int progress = totalSize == 0 ? 0 : (int) (usedSize * 100 / totalSize);
                Log.d(TAG, "onSuccess: progress = " + progress);
                // Same lower bound of 1 as in getSataSpace, so a nearly empty or zero-sized store
                // still draws a sliver on the bar.
                progress = progress < 1 ? 1 : progress;
                spaceText.setText(Utils.formatSize(usedSize) + " / " + totalStr);
                progressBar.setProgress(progress);
            }

            @Override
            public void onFailure(String path, int errorNo, String strMsg) {
                Log.e(TAG, "Query Server Disk Size Failure, errorMsg = " + strMsg);
            }
        });
        spaceAPI.query(true);
    }

    /**
     * Message code shared by UIThread, which sends it, and handler, which reacts to it.
     */
    private static final int MSG_REFRESH_UI = 10;

    private void startRefreshUIThread() {
        // A new thread is created only when none exists or the previous one has finished; since
        // onPause nulls mThread, each resume starts a fresh thread.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    /**
     * pauseThread only sets a flag; the loop blocks in wait() at its next check until resumeThread
     * clears the flag and notifies.
     */
    private void pauseRefreshUIThread() {
        if (mThread != null) {
            mThread.pauseThread();
        }
    }

    private void resumeRefreshUIThread() {
        if (mThread != null) {
            mThread.resumeThread();
        }
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            // The stop flag ends the loop, and the interrupt wakes a thread sleeping in
            // Thread.sleep so it exits without waiting out the 2000 ms.
            mThread.stopThread();
            mThread = null;
        }
    }

    /**
     * Background ticker: while not stopped it posts MSG_REFRESH_UI and sleeps 2000 ms, blocking in
     * wait() while paused; all view updates happen in the handler, not on this thread.
     */
    public class UIThread extends Thread {
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // Rechecks the flag in a loop so a wakeup that does not come from
                            // resumeThread still leaves the thread blocked while paused.
                            while (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        public void resumeThread() {
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            pause = true;
        }

        public void stopThread() {
            stop = true;
            interrupt();
        }
    }

    /**
     * Does nothing until the application's service is available, leaving the badge as it was;
     * otherwise the badge shows the combined list sizes.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (service == null) {
            return;
        }
        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();
        int count = downloadCount + uploadCount;
        // E.g. 2 downloads and 1 upload show "3"; a count of 0 resets the text and hides the
        // badge.
        if (count > 0) {
            mTransferBadgeView.setText(String.valueOf(count));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setText("0");
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }


    public class ToolAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<ToolBar> mToolList = new ArrayList<ToolBar>();

        public ToolAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Copies the entries, so later changes to the caller's list are not shown until this is
         * called again and notifyDataSetChanged runs.
         */
        public void setToolList(List<ToolBar> tools) {
            mToolList.clear();
            mToolList.addAll(tools);
        }

        @Override
        public int getCount() {
            return mToolList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the ToolBar; callers read entries from the
            // fragment's mToolList instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Standard holder reuse: views are looked up once per inflated row and kept in the tag
            // for recycled rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_home_tool, null);
                holder = new ViewHolder();

                holder.toolIcon = (ImageView) mainActivity.$(convertView, R.id.item_icon);
                holder.toolTitle = (TextView) mainActivity.$(convertView, R.id.item_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ToolBar tool = mToolList.get(position);
            holder.toolIcon.setImageResource(tool.toolIcon);
            holder.toolTitle.setText(tool.toolTitle);
            return convertView;
        }

        class ViewHolder {
            ImageView toolIcon;
            TextView toolTitle;
        }
    }
    /**
     * Holds a string resource id and a drawable resource id; 0 marks an unset value.
     */
    private class ToolBar {
        public int toolTitle = 0;
        public int toolIcon = 0;
    }
    private void getDeviceName() {
        LoginManage loginManage = LoginManage.getInstance();
        LoginSession mLoginSession = loginManage.getLoginSession();

        // Stops early without a session or device info, since the request needs the session token
        // and the device serial number.
        if (mLoginSession == null || mLoginSession.getDeviceInfo() == null) {
            return;
        }

        String session = mLoginSession.getSession();
        OneServerDeviceInfoAPI onServerDeviceInfoAPI = new OneServerDeviceInfoAPI(session);

        onServerDeviceInfoAPI.setOnListDeviceListener(new OneServerDeviceInfoAPI.OnDeviceInfoListener() {
            @Override
            public void onStart(String path) {
            }

            @Override
            public void onSuccess(String result, String name) {
                // An empty server name falls back to the name stored in the session's device info;
                // a non-empty one is displayed, copied into that device info and persisted with
                // DeviceInfoDao.update.
                if (EmptyUtils.isEmpty(name)) {
                    String deviceName = mLoginSession.getDeviceInfo().getName();
                    mDevNameTxt.setText(deviceName);
                } else {
                    mDevNameTxt.setText(name);

                    // Reads the session again when the callback runs instead of using the
                    // mLoginSession captured at request time.
                    DeviceInfo deviceInfo = LoginManage.getInstance().getLoginSession().getDeviceInfo();
                    deviceInfo.setName(name);
                    DeviceInfoDao.update(deviceInfo);
                }
            }

            @Override
            public void onFailure(String result, int errorNo, String strMsg) {
            }
        });

        onServerDeviceInfoAPI.getInfo(mLoginSession.getDeviceInfo().getSn());
    }
}
