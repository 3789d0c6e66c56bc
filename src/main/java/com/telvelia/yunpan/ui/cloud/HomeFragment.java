/*
 * Builds the home screen: three tile grids (file categories, media and download categories, tools)
 * whose taps open browsing or tool activities, plus two count badges. While the fragment is
 * resumed, a background UIThread posts a refresh message every two seconds to the handler. The
 * handler then updates the transfer badge from the service's download and upload lists. When
 * downloads are allowed, it also chains three requests (active aria tasks, waiting aria tasks, qbt
 * torrents) and puts their summed count on the aria tile. onResume fetches the download permission
 * and starts or resumes the thread; onPause and onDestroy stop it. The downloadAuth flag is shared
 * by onItemClick, the handler and getDownloadAuth, and is persisted under "OthersUseDownload".
 */
package com.telvelia.yunpan.ui.cloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.db.SharedPreferencesHelper;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAuthStatusAPI;
import com.telvelia.yunpan.model.oneos.api.download.QbtGetTorrentListAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaUtils;
import com.telvelia.yunpan.model.oneos.qbt.QbtContants;
import com.telvelia.yunpan.model.oneos.qbt.QbtTaskInfo;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBaiduInfoAPI;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFragment;
import com.telvelia.yunpan.ui.MainActivity;
import com.telvelia.yunpan.ui.download.DownloadActivity;
import com.telvelia.yunpan.ui.tool.app.AppListActivity;
import com.telvelia.yunpan.ui.tool.backup.BackupActivity;
import com.telvelia.yunpan.ui.tool.baidu.BaiduLoginActivity;
import com.telvelia.yunpan.ui.tool.baidu.BaiduPanActivity;
import com.telvelia.yunpan.ui.tool.baidutrans.BaiduFileListActivity;
import com.telvelia.yunpan.ui.tool.camera.CameraListActivity;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.ClearEditText;
import com.telvelia.yunpan.widget.StickGridView;
import com.telvelia.yunpan.widget.StickListView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseNavFragment implements AdapterView.OnItemClickListener{
    final public static String TAG = "HomeFragment";

    /**
     * Set in onCreateView by casting getActivity(), so a host that is not a MainActivity fails
     * there with a ClassCastException.
     */
    private MainActivity mCurActivity;

    private StickGridView mSecondGridView;
    private View mRootview;

    /**
     * Created once by initTransViews on the first onResume and attached to the title's right
     * button; refreshTransferList skips its work while this is still null.
     */
    private BadgeView mTransferBadgeView = null;
    /**
     * Stays null until initAriaViews finds the fifth child of the second grid; it is reset to null
     * when that lookup throws, so the next call tries again.
     */
    private BadgeView mAriaBadgeView = null;
    /**
     * The refresh thread currently running, or null once stopped; resumeRefreshUIThread creates a
     * new one when it is null.
     */
    private UIThread mThread = null;
    /**
     * Each tile key is a string resource id that serves both as the tile label and as the value
     * onItemClick compares to choose the screen to open.
     */
    public static final int ITEM_MYFILE = R.string.item_type_myFile;
    public static final int ITEM_PUBLIC= R.string.item_type_public;
    public static final int ITEM_PIC = R.string.item_type_pic;
    public static final int ITEM_VIDEO = R.string.item_type_video;
    public static final int ITEM_AUDIO = R.string.item_type_audio;
    public static final int ITEM_DOC = R.string.item_type_doc;
    public static final int ITEM_ARIA2 = R.string.item_type_aria2;
    public static final int ITEM_DOWNLOAD = R.string.item_type_download;
    public static final int ITEM_RECENT = R.string.item_type_recent;
    public static final int ITEM_RECYLE = R.string.item_type_recycle;

    public static final int TOOL_BACKUP = R.string.item_tool_backup;
    public static final int TOOL_CAMERA = R.string.item_tool_camera;
    public static final int TOOL_BAIDU = R.string.item_tool_baidu;
    public static final int TOOL_MORE = R.string.item_tool_more;
    public static final int TOOL_USB = R.string.item_tool_usb;

    /**
     * Each text array pairs index by index with the icon array below it; initDatas reads icon[i]
     * for every index of the text array, so an icon array shorter than its text array throws.
     */
    public static final int[] ITEM_TEXT_FIRST  = {ITEM_MYFILE, ITEM_PUBLIC};
    public static final int[] ITEM_ICON_FIRST  = {R.drawable.home_icon_mine_file, R.drawable.home_icon_public_file};
    /**
     * Array order is tile order on screen; ITEM_ARIA2 sits at index 4, which initAriaViews relies
     * on when it picks the grid child to badge.
     */
    public static final int[] ITEM_TEXT_SECOND = {ITEM_PIC, ITEM_VIDEO, ITEM_AUDIO, ITEM_DOC, ITEM_ARIA2, ITEM_DOWNLOAD, ITEM_RECYLE, ITEM_RECENT};
    public static final int[] ITEM_ICON_SECOND = {R.drawable.home_icon_pic, R.drawable.home_icon_video, R.drawable.home_icon_music, R.drawable.home_icon_document,
            R.drawable.home_icon_cloud_download, R.drawable.home_icon_my_download, R.drawable.home_icon_trash, R.drawable.home_icon_recently};
    public static final int[] ITEM_TEXT_THIRD  = {TOOL_BACKUP, TOOL_CAMERA, TOOL_BAIDU, TOOL_USB, TOOL_MORE};
    public static final int[] ITEM_ICON_THIRD  = {R.drawable.home_icon_back_up, R.drawable.home_icon_video_camera, R.drawable.home_icon_baidu, R.drawable.home_icon_usb,  R.drawable.home_icon_more};
    /**
     * Kept as fields so onItemClick can tell, by adapter identity, which grid raised the click.
     */
    private GridListAdapter mFirstAdapter;
    private GridListAdapter mSecondAdapter;
    private GridListAdapter mThirdAdpter;
    /**
     * The what value that UIThread sends and the handler checks for.
     */
    private static final int MSG_REFRESH_UI = 10;

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a denied storage permission is asked for again each time the
        // fragment comes back.
        checkStoragePermission();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_nav_home, container, false);
        mRootview = view;
        mCurActivity = (MainActivity) getActivity();
        initViews(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the in-flight guard so the first refresh tick after resuming can start a new aria
        // query chain even if an earlier chain never reported back.
        ariaRequestOK = true;
        getDownloadAuth();
        // The handler runs on the main thread only after onResume returns, so initTransViews below
        // has created the transfer badge before the first tick reaches refreshTransferList.
        resumeRefreshUIThread();
        initTransViews(mRootview);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here rather than pausing nulls mThread, so onResume builds a fresh thread.
        stopRefreshUIThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshUIThread();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the text array of the adapter that raised the click, because each
        // adapter's items were built from that array in order; e.g. position 4 in the second grid
        // is ITEM_ARIA2.
        int itemTitle = 0;
        if (parent.getAdapter() == mFirstAdapter) {
            itemTitle = ITEM_TEXT_FIRST[position];
        } else if (parent.getAdapter() == mSecondAdapter) {
            itemTitle = ITEM_TEXT_SECOND[position];
        } else if (parent.getAdapter() == mThirdAdpter) {
            itemTitle = ITEM_TEXT_THIRD[position];
        }
        Intent intent = null;
        if (itemTitle == ITEM_MYFILE) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.PRIVATE);
        } else if (itemTitle == ITEM_PUBLIC) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.PUBLIC);
        } else if (itemTitle == ITEM_PIC) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.PICTURE);
        } else if (itemTitle == ITEM_VIDEO) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.VIDEO);
        } else if (itemTitle == ITEM_AUDIO) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.AUDIO);
        } else if (itemTitle == ITEM_DOC) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.DOC);
        } else if (itemTitle == ITEM_DOWNLOAD) {
            intent = new Intent(getActivity(), DownloadActivity.class);
            intent.putExtra("type", OneOSFileType.PUBLIC);
        } else if (itemTitle == ITEM_ARIA2) {
            // downloadAuth holds the last result of getDownloadAuth or the value the handler last
            // read from preferences; when it is false, the tile only shows a toast.
            if (!downloadAuth) {
                ToastHelper.showToast(getString(R.string.tip_user_no_permission));
                return;
            }
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.ARIADOWNLOAD);
        } else if (itemTitle == ITEM_RECYLE) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.RECYCLE);
        } else if (itemTitle == ITEM_RECENT) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.RECENT);
        } else if (itemTitle == TOOL_BACKUP) {
            intent = new Intent(getActivity(), BackupActivity.class);
        } else if (itemTitle == TOOL_CAMERA) {
            intent = new Intent(getActivity(), CameraListActivity.class);
        } else if (itemTitle == TOOL_BAIDU) {
            // Only admins reach the Baidu check; no intent is built here because checkBaiduInfo
            // starts the right activity from its callback, so the null check below starts nothing.
            if (LoginManage.getInstance().getLoginSession().isAdmin()) {
                checkBaiduInfo();
            } else {
                ToastHelper.showToast(getString(R.string.tip_baidu_no_permission));
            }
        } else if (itemTitle == TOOL_USB) {
            intent = new Intent(getActivity(), CloudActivity.class);
            intent.putExtra("type", OneOSFileType.USB);
        } else if (itemTitle == TOOL_MORE) {
            intent = new Intent(getActivity(), AppListActivity.class);
        }
        Log.d(TAG, "onItemClick: itemTitle = " + getResources().getString(itemTitle));
        // Stays null for a Baidu tap or an unknown key, in which case no activity is started.
        if (intent != null) {
            startActivity(intent);
        }
    }

    @Override
    public void onNetworkChanged(boolean have_net, boolean isWifi) {}

    private void initViews(View view){
        TitleBackLayout mTitleLayout = (TitleBackLayout) mCurActivity.$(view, R.id.layout_title);
        mTitleLayout.setTitle(R.string.title_main);
        mTitleLayout.setBackground(R.color.white);
        mTitleLayout.setLineNavBarShow(false);
        mTitleLayout.setBackBtnVisible(false);

        mTitleLayout.setLeftTextVisible(true);
        mTitleLayout.setLeftTxt(R.string.txt_home_change_device);
        mTitleLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG," change device ");
                mCurActivity.gotoDeviceActivity(true);
            }
        });

        mTitleLayout.setRightTxtVisible(View.GONE);

        mTitleLayout.setRightButton(R.drawable.nav_transmission_black);
        mTitleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG," goto  TransActivity ");
                mCurActivity.gotoTransActivity(v);
            }
        });

        final StickGridView firstGridView = mCurActivity.$(view, R.id.first_list_gridview);
        // The second argument picks the tile layout in getView: 1 uses the large tile, 2 the tool
        // row, any other value the normal tile.
        mFirstAdapter = new GridListAdapter(getActivity(),1);
        firstGridView.setAdapter(mFirstAdapter);
        firstGridView.setOnItemClickListener(this);
        initDatas(ITEM_TEXT_FIRST,ITEM_ICON_FIRST,mFirstAdapter);

        mSecondGridView = mCurActivity.$(view, R.id.second_list_gridview);
        mSecondAdapter = new GridListAdapter(getActivity(),0);
        mSecondGridView.setAdapter(mSecondAdapter);
        mSecondGridView.setOnItemClickListener(this);
        initDatas(ITEM_TEXT_SECOND,ITEM_ICON_SECOND,mSecondAdapter);

        // The tools use a list view but share the same adapter class, with order 2.
        final StickListView thirdListView = mCurActivity.$(view, R.id.third_list_gridview);
        mThirdAdpter = new GridListAdapter(getActivity(),2);
        thirdListView.setAdapter(mThirdAdpter);
        thirdListView.setOnItemClickListener(this);
        initDatas(ITEM_TEXT_THIRD,ITEM_ICON_THIRD,mThirdAdpter);

        ClearEditText searchEditText = mCurActivity.$(view, R.id.search_edit);
        // The search field acts only as a button here and opens SearchActivity over all file
        // types.
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                intent.putExtra("mFileType", OneOSFileType.ALL);
                startActivity(intent);
            }
        });
    }

    /**
     * Builds one TypeItem per index of icon_text, then replaces the adapter's contents and
     * notifies it so the grid redraws.
     */
    private void initDatas(int icon_text[],int icon[],GridListAdapter dapter) {

        ArrayList<TypeItem> mDatas = new ArrayList<TypeItem>();

        for (int i=0;i<icon_text.length;i++){
            TypeItem  mItem = new TypeItem();
            mItem.itemText = icon_text[i];
            mItem.itemIcon = icon[i];
            mDatas.add(mItem);
        }
        dapter.setArrayList(mDatas);
        dapter.notifyDataSetChanged();
    }

    /**
     * A pair of resource ids, one string label and one drawable, for one tile.
     */
    private class TypeItem{
        private int itemText;
        private int itemIcon;
    }

    /**
     * Runtime permissions exist only from Android 6 (M); on older versions storage is granted at
     * install, so there is nothing to ask.
     */
    protected void checkStoragePermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        // onStart can run again while a Dexter request is still showing, and starting a second
        // request at that point is skipped.
        if (Dexter.isRequestOngoing()) {
            return;
        }

        MultiplePermissionsListener storagePermissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // Nothing is shown when both permissions are granted; otherwise a dialog offers
                // the app settings screen, where the user can grant them by hand.
                if (report.areAllPermissionsGranted()) {
                    return;
                }
                new MiDialog.Builder(getActivity())
                        .title(R.string.permission_denied)
                        .content(R.string.perm_denied_storage)
                        .positive(R.string.settings)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                                Utils.gotoAppDetailsSettings(getActivity());
                                dialog.dismiss();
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

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Continues straight to the system prompt without showing an extra explanation
                // first.
                token.continuePermissionRequest();
            }
        };

        Dexter.checkPermissions(
                storagePermissionsListener,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void initTransViews(View target) {
        // Guards against a call after the host activity is gone, since the BadgeView needs a live
        // context.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Runs only once per fragment instance; later onResume calls leave the existing badge
        // alone.
        if (mTransferBadgeView == null) {
            mTransferBadgeView = new BadgeView(getActivity());
            ImageButton ibtnRight = mCurActivity.$(target, R.id.ibtn_title_right);

            mTransferBadgeView.setText("0");
            mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
            mTransferBadgeView.setBadgeMargin(0, 0, 31, 0);
            mTransferBadgeView.setTargetView(ibtnRight);
            mTransferBadgeView.setTypeface(Typeface.DEFAULT);
            // Hidden until refreshTransferList sees a nonzero transfer count.
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void initAriaViews(int num) {
        // The query chain calls this from a network callback, which may arrive after the fragment
        // was detached; those late results are dropped.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // The badge and its target are looked up until found. Index 4 must stay equal to the
        // position of ITEM_ARIA2 in ITEM_TEXT_SECOND, or the badge lands on another tile. If the
        // grid has no child there yet, findViewById throws, the exception is caught and the method
        // returns before any text is set.
        if (mAriaBadgeView == null) {
            try {
                mAriaBadgeView = new BadgeView(getActivity());
                // the badge sits on the aria2 download item of the second grid
                mItemLayout = (LinearLayout) mSecondGridView.getChildAt(4);
                imageView = mItemLayout.findViewById(R.id.item_icon);
            } catch (Exception e) {
                mAriaBadgeView = null;
                return;
            }
        }
        // Every call re-applies text, gravity and target, so the badge tracks the latest count:
        // for num 5 it shows "5", and for 0 it is hidden.
        mAriaBadgeView.setText(String.valueOf(num));
        mAriaBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mAriaBadgeView.setTargetView(imageView);
        mAriaBadgeView.setTypeface(Typeface.DEFAULT);
        if (num > 0 ) {
            mAriaBadgeView.setVisibility(View.VISIBLE);
        } else {
            mAriaBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Loops until stopped, each round posting MSG_REFRESH_UI to the handler and then sleeping two
     * seconds. While paused, it blocks on its own monitor until resumeThread notifies it.
     */
    public class UIThread extends Thread {

        /**
         * Both flags are written by the main thread through the methods below and read by the loop
         * in run.
         */
        private boolean stop = false;
        private boolean pause = false;

        public void run(){
            while (!stop){
                if(pause){
                    try {
                        synchronized (this) {
                            // Re-checks pause in a loop so that a wakeup without resumeThread
                            // waits again.
                            while (pause) {
                                wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // stopThread interrupts the sleep, which is caught below, and the loop then sees
                // stop and exits. If the interrupt lands in wait instead, one more message is
                // posted before the loop ends.
                try{
                    Message msg = new Message();
                    msg.what = MSG_REFRESH_UI;
                    handler.sendMessage(msg);
                    sleep(2000);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        public void resumeThread(){
            // Holding the monitor is required for notify and wakes the wait in run.
            synchronized (this) {
                Log.d(TAG, "Resume refresh UI thread...");
                pause = false;
                notify();
            }
        }
        public void pauseThread(){
            // Takes effect only when run next checks the flag, so one more message may still
            // arrive after the current sleep.
            pause = true;
        }
        public void stopThread(){
            stop = true;
            // The interrupt cuts a pending sleep or wait short so the thread ends promptly instead
            // of after up to two seconds.
            interrupt();
        }
    }

    private void startRefreshUIThread() {
        // Replaces the thread only when none exists or the old one has finished, since a Thread
        // can be started only once.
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
        // For a live thread this just clears pause; a thread that has finished but is still
        // referenced only gets its flag cleared.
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
            // Dropping the reference makes the next resume create a new thread, because calling
            // start on the stopped one would throw IllegalThreadStateException.
            mThread = null;
        }
    }
    /**
     * Icon of the aria tile, looked up once by initAriaViews and reused as the badge target on
     * every later call.
     */
    private ImageView imageView;
    private LinearLayout mItemLayout;

    @SuppressLint("HandlerLeak")
    final Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == MSG_REFRESH_UI){
                // A tick that arrives while the fragment is hidden stops the thread; onResume
                // starts it again.
                if(!isVisible()) {
                    stopRefreshUIThread();
                } else {
                     refreshTransferList();

                    // Re-read on every tick with a default of true, so an unset preference counts
                    // as allowed; getDownloadAuth writes this key.
                    downloadAuth = SharedPreferencesHelper.get("OthersUseDownload", true);
                    if (downloadAuth) {
                        getActiveAriaList();
                    } else {
                        // When downloads are not allowed, a nonzero aria count is cleared to zero.
                        if (mAriaBadgeView != null) {  // aria badge节点可能不存在
                            if (mAriaBadgeView.getBadgeCount() != 0) {
                                mAriaBadgeView.setBadgeCount(0);
                            }
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Shows the combined download and upload list sizes; e.g. 2 downloads and 1 upload give "3",
     * and a total of 0 hides the badge.
     */
    private synchronized void refreshTransferList() {
        OneSpaceService service = MyApplication.getService();
        if (service == null) {
            return;
        }
        if (mTransferBadgeView == null) {
            return;
        }
        int downloadTotal = service.getDownloadList().size();
        int transferTotal = downloadTotal + service.getUploadList().size();
        if (transferTotal > 0) {
            mTransferBadgeView.setText(String.valueOf(transferTotal));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setText("0");
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * Accumulates across the three chained requests: active aria tasks, then waiting aria tasks,
     * with qbt tasks added only at display time.
     */
    private int ariaTaskTotal = 0;
    /**
     * True when no query chain is in flight. It is set false when a chain starts and set true
     * again only by the qbt success or by any failure callback, so a tick every two seconds never
     * starts overlapping chains.
     */
    private boolean ariaRequestOK = true;
    private synchronized void getActiveAriaList() {
        if (!ariaRequestOK) {
            return;
        }
        ariaRequestOK = false;
        // Reset before each chain so the badge count is not carried over from the previous one.
        ariaTaskTotal = 0;
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        OneOSAriaTaskAPI ariaTaskAPI = new OneOSAriaTaskAPI(session);
        ariaTaskAPI.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, String response) {
                List ariaList = new ArrayList<>();
                ariaList.addAll(AriaUtils.getAriaList(response));
                // Sets the count of active tasks, then continues to the waiting list; the guard
                // stays false until the chain ends.
                ariaTaskTotal = ariaList.size();
                getWaitingAriaList();
            }

            @Override
            public void onFailure(String cmd, int errorNo, String strMsg) {
                ariaRequestOK = true;
            }
        });
        // active tasks
        ariaTaskAPI.initAriaCmdParam(1);
        // The request is asynchronous; the listener above continues the chain from its callback.
        ariaTaskAPI.getTaskList();
    }

    private synchronized void getWaitingAriaList() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        OneOSAriaTaskAPI ariaTaskAPI = new OneOSAriaTaskAPI(session);
        ariaTaskAPI.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, String response) {
                List ariaList = new ArrayList<>();
                ariaList.addAll(AriaUtils.getAriaList(response));
                // Adds the waiting tasks to the active ones; e.g. 2 active and 1 waiting give
                // ariaTaskTotal 3 before the qbt step.
                ariaTaskTotal += ariaList.size();
                getQbtaList();
            }

            @Override
            public void onFailure(String cmd, int errorNo, String strMsg) {
                ariaRequestOK = true;
            }
        });
        // waiting tasks
        ariaTaskAPI.initAriaCmdParam(0);
        ariaTaskAPI.getTaskList();
    }

    private synchronized void getQbtaList() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        QbtGetTorrentListAPI qbtTaskAPI = new QbtGetTorrentListAPI(session);
        qbtTaskAPI.setOnListener(new QbtGetTorrentListAPI.OnGetTaskListener() {
            @Override
            public void onStart(String cmd) {

            }

            @Override
            public void onSuccess(String cmd, ArrayList<QbtTaskInfo> qbtList) {
                // The qbt step ends the chain, so the guard is released before counting.
                ariaRequestOK = true;
                int qbtTaskTotal = 0;
                for (QbtTaskInfo qbtTask : qbtList) {
                    int status = QbtContants.getQbtTaskStatus(qbtTask.getState());
                    // Only torrents whose state QbtContants maps to status 1, 2 or 3 are counted;
                    // every other status is left out of the badge.
                    if (status == 1 || status == 3 || status == 2) {
                        qbtTaskTotal++;
                    }
                }
                // 显示下载角标
                initAriaViews(ariaTaskTotal + qbtTaskTotal);
            }

            @Override
            public void onFailure(String cmd, int errorNo, String strMsg) {
                ariaRequestOK = true;
            }
        });
        // Asks for torrents of every state; filtering happens in onSuccess, and e.g. 3 aria tasks
        // and 2 counted torrents make the badge show "5".
        qbtTaskAPI.getTask("all");
    }

    /**
     * Asks the server for the Baidu account bound to this device, using the session token and
     * device serial, and shows a loading dialog meanwhile. On success it stores the info and opens
     * a file screen chosen by firmware version. A no-bind error opens the Baidu login, and any
     * other error shows a toast.
     */
    private void checkBaiduInfo() {
        final LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }
        String token = session.getSession();
        String sn = session.getDeviceInfo().getSn();

        ServerBaiduInfoAPI baiduAPI = new ServerBaiduInfoAPI();
        baiduAPI.setOnGetInfoListener(new ServerBaiduInfoAPI.OnGetInfoListener() {
            @Override
            public void onStart(String cmd) {
                mCurActivity.showLoading(R.string.checking_baidu_loading, true);
            }

            @Override
            public void onSuccess(String cmd, BaiduInfo baiduInfo) {
                mCurActivity.dismissLoading();
                // The reply can arrive after the fragment was detached, and Fragment.startActivity
                // throws IllegalStateException when not attached, so nothing is opened then.
                if (isAdded()) {
                    // A null info only dismisses the loading dialog; no screen opens.
                    if ( baiduInfo != null){
                        LoginManage.getInstance().setBaiduInfo(baiduInfo);
                        // The version picks the screen: verno 5010601 or above opens
                        // BaiduFileListActivity, while e.g. 5010600, or a missing OneOS info,
                        // opens BaiduPanActivity.
                        if (session.getOneOSInfo() != null &&
                                session.getOneOSInfo().getVerno() >= 5010601) {
                            // go to baidu file list
                            Intent intent = new Intent(mCurActivity, BaiduFileListActivity.class);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(mCurActivity, BaiduPanActivity.class);
                            startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onFailure(String cmd, int errorNo, String strMsg) {
                mCurActivity.dismissLoading();

                // An unbound account is sent to the login screen instead of getting an error
                // toast.
                if (errorNo == HttpErrorNo.ERR_ONESERVER_BAIDU_NO_BIND) {
                    Intent intent = new Intent(getActivity(), BaiduLoginActivity.class);
                    startActivity(intent);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(errorNo, strMsg));
                }
            }
        });
        baiduAPI.getInfo(token, sn);
    }

    private boolean downloadAuth = true;
    /**
     * Below verno 5010402 downloads are always allowed and stored at once; otherwise the server is
     * asked, and status 1 means allowed. A failure leaves the earlier value, and a missing session
     * or OneOS info changes nothing.
     */
    private void getDownloadAuth () {
        LoginSession currentSession = LoginManage.getInstance().getLoginSession();
        if (currentSession != null && currentSession.getOneOSInfo() != null) {
             if (currentSession.getOneOSInfo().getVerno() < 5010402) {
                 downloadAuth = true;
                 SharedPreferencesHelper.put("OthersUseDownload", downloadAuth);
             } else {
                 OneOSAuthStatusAPI authStatusAPI = new OneOSAuthStatusAPI(currentSession);
                 authStatusAPI.setOnListener(new OneOSAuthStatusAPI.OnGetAuthStatusListener() {
                     @Override
                     public void onStart(String cmd) {

                     }

                     @Override
                     public void onSuccess(String cmd, int status) {
                         // Arrives asynchronously; persisting it lets the handler's per-tick read
                         // pick up the new value.
                         downloadAuth = status == 1;
                         SharedPreferencesHelper.put("OthersUseDownload", downloadAuth);
                     }

                     @Override
                     public void onFailure(String cmd, int errorNo, String strMsg) {

                     }
                 });
                 authStatusAPI.getAuth();
             }
        }
    }

    /**
     * Serves one list of TypeItems to one grid; order, fixed at construction, chooses which tile
     * layout getView inflates.
     */
    private class GridListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<TypeItem> arrayList = new ArrayList<>();
        private int order = 0;
        GridListAdapter(Context context, int order) {

            mInflater = LayoutInflater.from(context);
            this.order = order;
        }

        /**
         * Copies the entries into the adapter's own list, so the caller's list is not kept.
         */
        private void setArrayList(ArrayList<TypeItem> arrayList) {
            this.arrayList.clear();
            this.arrayList.addAll(arrayList);
        }
        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return arrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the tile list is fixed after initDatas.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // The layout is chosen only when inflating; a recycled view reuses its ViewHolder, and
            // since order never changes, one adapter never mixes layouts.
            if (convertView == null) {
                if (order == 1) {
                    convertView = mInflater.inflate(R.layout.item_type_home_large, null);
                }else if (order == 2) {
                    convertView = mInflater.inflate(R.layout.item_home_tool, null);
                } else {
                    convertView = mInflater.inflate(R.layout.item_type_home, null);
                }
                vh = new ViewHolder();
                vh.iv_icon = (ImageView) convertView
                        .findViewById(R.id.item_icon);
                vh.tv_name = (TextView) convertView
                        .findViewById(R.id.item_name);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Only icon and label are rebound, so a recycled view always shows the item at the
            // current position.
            TypeItem item = arrayList.get(position);
            vh.iv_icon.setImageResource(item.itemIcon);
            vh.tv_name.setText(item.itemText);
            return convertView;
        }

        class ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
        }
    }

}
