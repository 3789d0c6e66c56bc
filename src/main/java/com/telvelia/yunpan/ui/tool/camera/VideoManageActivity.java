/*
 * Lists the hours of saved camera video for one device, grouped by day, and lets the user open an
 * hour or delete chosen hours. Each resume asks the server for the days that hold video, then
 * sends one hour request per day. The replies fill mOldDateList, and the last reply to arrive,
 * counted down in mDateSize, runs initData. initData turns every day into 24 hour cells for the
 * grid and keeps the cells with video in mDateList, and updateAdapter then numbers the cells by
 * day for the sticky headers. Selection mode tracks picked cells in mDateSelectedList, and
 * deleteVideos sends them grouped by day before the list is fetched again.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.camera.DateInfo;
import com.telvelia.yunpan.model.camera.DateSection;
import com.telvelia.yunpan.model.camera.VideoDateBean;
import com.telvelia.yunpan.model.oneos.adapter.CameraVideoListAdapter;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSClearVideoAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSLisHourAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListVideoDateAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 文件管理视图
 */

public class VideoManageActivity extends BaseActivity {
    private static final String TAG = VideoManageActivity.class.getSimpleName();
    private CameraVideoListAdapter mAdapter;//列表数据适配器
    private EmptyLayout mEmptyLayout;//列表为空的提示布局
    private StickyGridHeadersView mRecyclerView;//瀑布流列表
    private FileSelectPanel mSelectPanel;//文件选择布局
    private RelativeLayout mDeleteView; //文件删除编辑布局
    private RelativeLayout mDeleteViewReplace; //文件删除编辑布局占位
    private boolean isSelectView = false;//是否处于编辑状态
    /**
     * Read once in onCreate; getHourList sends nothing while it is null.
     */
    private LoginSession mLoginSession;
    /**
     * The adapter is built on this same list object, and initData appends 24 cells per day to it
     * in ascending day order.
     */
    private ArrayList<DateSection> mAllDateList = new ArrayList<>();//总的时间数据list，遍历0-23小时
    /**
     * Holds either the DateSection objects handed out by the adapter or, after select all, those
     * of mDateList; the two lists hold separate objects for the same cell that share only the id.
     */
    private ArrayList<DateSection> mDateSelectedList = new ArrayList<>();//选中的时间数据list
    /**
     * Holds only hour cells with status 1; its size is the total shown in the select panel, and an
     * empty list blocks selection mode.
     */
    private ArrayList<DateSection> mDateList = new ArrayList<>();//请求获取到的数据，日期，时间戳
    /**
     * Holds one VideoDateBean per day whose hour request returned a non-empty array, in arrival
     * order until initData sorts it.
     */
    private ArrayList<VideoDateBean> mOldDateList = new ArrayList<>();
    /**
     * Device id taken from the launching intent; it is sent with every list, hour and clear
     * request and passed on to VideoListActivity.
     */
    private String did;
    /**
     * Running cell id, reset to 0 per listing round; initData gives each of the 24 cells of each
     * day the next value, so with two days the ids run 1 to 48 and are unique within a round.
     */
    private int dateId = 0;
    private int mDateSize = 0;//尚未返回小时组的日期数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The list is not requested here but in onResume, which also runs right after onCreate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_video_manage_gridview);
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initSystemBarStyle();
        initViews();
    }

    @Override
    protected void onResume() {
        // Reloading on every resume means that returning from VideoListActivity or from the
        // background shows the current server state; when the token needs refreshing, the request
        // waits 2000 ms.
        super.onResume();
        if (isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getDateList();
                }
            }, 2000);
        } else {
            getDateList();
        }
    }

    @Override
    public void onBackPressed() {
        // While selecting, back only leaves selection mode by hiding the panel and the delete bar;
        // the activity closes only from normal mode.
        if (isSelectView) {
            isSelectView = false;
            mSelectPanel.hidePanel(true);
            mDeleteView.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    private void initViews() {
        // Reads the device id, builds the title, the empty view and the grid, then wires the
        // select panel and the delete bar; the bar views start hidden and are shown by selection
        // changes.
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getStringExtra("did") != null) {
                did = intent.getStringExtra("did");
            }
        }
        initTitleLayout();
        initEmptyLayout();
        initAdapter();

        mSelectPanel = $(R.id.layout_select_top_panel);
        mSelectPanel.setOnSelectListener(new FileSelectPanel.OnFileSelectListener() {
            @Override
            public void onSelect(boolean isSelectAll) {
                // Select all and select none from the panel both go through doAll, which rebuilds
                // the picks from mDateList.
                doAll(isSelectAll);
            }

            @Override
            public void onDismiss() {
                // Closing the panel ends selection mode, clears all picks and hides both the
                // delete bar and its placeholder.
                isSelectView = false;
                doAll(false);
                mDeleteView.setVisibility(View.GONE);
                mDeleteViewReplace.setVisibility(View.GONE);
            }
        });

        mDeleteView = $(R.id.layout_bottom, View.GONE);
        mDeleteViewReplace = $(R.id.layout_bottom_replace, View.GONE);

        // 删除按钮
        LinearLayout delete = $(R.id.layout_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion happens only after the user confirms in the dialog; cancelling just
                // closes it and keeps the selection.
                Log.d(TAG, "onClick: delete file .............");
                new MiDialog.Builder(VideoManageActivity.this).title(R.string.tips)
                        .content(R.string.tip_shift_delete).positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                                deleteVideos();
                            }
                        }).negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();

            }
        });
        delete.setEnabled(true);
    }

    private void initTitleLayout() {
        // The right title button is the entry into selection mode.
        TitleBackLayout backLayout = $(R.id.layout_title);
        backLayout.setOnClickBack(this);
        backLayout.setTitle(R.string.title_camera_save_file);
        backLayout.setRightTxtVisible(View.VISIBLE);
        backLayout.setRightButton(R.drawable.nav_icon_edit);
        backLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no hour holding video there is nothing to pick, so a toast is shown
                // instead; otherwise the old picks are dropped and the placeholder, not the delete
                // bar, is shown until something is selected.
                if (mDateList.isEmpty()) {
                    ToastHelper.showToast(R.string.empty_file_handle);
                } else {
                    mDateSelectedList.clear();
                    isSelectView = true;
                    mSelectPanel.showPanel(true);
                    mDeleteViewReplace.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    // 初始化列表为空布局
    private void initEmptyLayout() {
        // Starts hidden; the listing results decide when it appears.
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_file_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_storage_list);
    }

    // 初始化适配器，GridView 列表
    private void initAdapter() {
        // Cells with status 0 ignore taps; in selection mode a tap toggles the cell, otherwise it
        // opens the video list for that day and hour.
        mAdapter = new CameraVideoListAdapter(this, mAllDateList);
        mRecyclerView = $(R.id.gridview_timeline);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Positions outside 0 to count minus 1 are ignored.
                if (mAdapter.getCount() > 0 && mAdapter.getCount() - 1 >= position) {
                    DateSection s = (DateSection) mAdapter.getItem(position);
                    DateInfo date = s.t;
                    if (date.getStatus() == 0)//Status是0，说明没有可选的视频，不响应点击事件
                        return;
                    if (isSelectView) {
                        // Deselect path: besides unmarking the cell, it also drops the adapter's
                        // select-all flag.
                        if (mAdapter.mSelectedList.get(position)) {
                            if (mAdapter.isSelectedAll()) {
                                mAdapter.setSelectedAll(false);
                            }
                            mAdapter.mSelectedList.put(position, false);
                            // Removal is by id, not by object, because the stored entry may be the
                            // mDateList copy added by doAll rather than this adapter item; the
                            // loop breaks right after removing so it never iterates the changed
                            // list.
                            int sectionId = s.getId();
                            for (DateSection section : mDateSelectedList) {
                                if (section.getId() == sectionId) {
                                    mDateSelectedList.remove(section);
                                    break;
                                }
                            }
                            if (mDateSelectedList.size() == 0) {
                                mDeleteView.setVisibility(View.GONE);
                                mDeleteViewReplace.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Select path: the cell is marked, its section is stored, and the
                            // delete bar replaces the placeholder.
                            mAdapter.mSelectedList.put(position, true);
                            mDateSelectedList.add(s);
                            if (mDateSelectedList.size() > 0) {
                                mDeleteView.setVisibility(View.VISIBLE);
                                mDeleteViewReplace.setVisibility(View.GONE);
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                        // The panel shows picked cells out of all hours with video, not out of all
                        // 24-hour cells.
                        mSelectPanel.updateCount(mDateList.size(), mDateSelectedList.size());
                    } else {
                        Log.d(TAG, "onItemClick: go to file list ...");
                        // Day and hour are the strings built in initData, with the hour
                        // zero-padded, for example 07.
                        Intent intent = new Intent(VideoManageActivity.this, VideoListActivity.class);
                        intent.putExtra("did", did);
                        intent.putExtra("day", date.getDay());
                        intent.putExtra("hour", date.getHours());
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * 获取日期cloude ts组
     *
     */

    private void getDateList() {
        // Starts a listing round: each date in the reply triggers one hour request, and those
        // replies build the grid.
        OneOSListVideoDateAPI listAPI = new OneOSListVideoDateAPI(mLoginSession);
        listAPI.setListener(new OneOSListVideoDateAPI.OnListVideoDateListener() {
            @Override
            public void onStart(String devId) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String devId, JSONArray result) {
                Log.d(TAG, "onSuccess: dateList " + result.toString());
                if (result.length() != 0) {
                    // An empty reply leaves the count as it is, since no hour request follows it.
                    mDateSize = result.length();
                }
                // The old lists are cleared before any hour request is sent, so every response
                // from this round appends to empty lists. An empty result shows the empty view.
                mAllDateList.clear();
                mDateList.clear();
                mOldDateList.clear();
                dateId = 0;
                // With no dates, updateAdapter runs on the cleared lists so the grid empties at
                // once, and the empty view is shown.
                if (result.length() == 0) {
                    updateAdapter();
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setEmptyView(mEmptyLayout);
                }
                // Requests go out one per date in reply order; their replies may come back in any
                // order, which is why initData sorts mOldDateList first.
                for (int i = 0; i < result.length(); i++) {
                    try {
                        String day = result.getString(i);
                        getHourList(day);//根据时间组获取小时组
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Loading is closed once all hour requests are sent; each hour request's onStart
                // shows it again.
                dismissLoading();
            }

            @Override
            public void onFailure(String devId, int code, String msg) {
                Log.e(TAG, "onFailure: error msg is " + msg);
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, code, msg));
            }

        });
        listAPI.list(did);
    }

    /**
     * 获取小时组
     *
     * @param date 某一天，格式 yyyy-MM-dd
     */
    private void getHourList(String date) {
        if (mLoginSession == null)
            return;
        OneOSLisHourAPI listAPI = new OneOSLisHourAPI(mLoginSession);
        listAPI.setListener(new OneOSLisHourAPI.OnListHourListener() {
            @Override
            public void onStart(String devId) {
                showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String devId, String date, JSONArray result) {
                if (result.length() != 0) {//日期和小时组
                    VideoDateBean videoDateBean = new VideoDateBean();
                    videoDateBean.setDate(date);
                    ArrayList<String> hours = new ArrayList<>();
                    for (int i = 0; i < result.length(); i++) {
                        try {
                            hours.add(String.valueOf(result.get(i)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    videoDateBean.setHours(hours);
                    mOldDateList.add(videoDateBean);
                }

                // mDateSize starts at the number of dates and drops by one per hour response or
                // failure. The response that finds it at 1 is the last one, and only that response
                // builds the list. A null session in getHourList leaves the count unchanged.
                if (mDateSize == 1) {//所有日期的小时组都已返回，生成列表数据
                    initData();
                    dismissLoading();
                } else {
                    mDateSize--;
                }
                // mDateList is filled only by initData, so every reply before the last still finds
                // it empty and shows the empty view; the last reply hides it if any hour has
                // video.
                if (mDateList.isEmpty()) {//当List为空时，显示空list的布局
                    mEmptyLayout.setVisibility(View.VISIBLE);
                    mRecyclerView.setEmptyView(mEmptyLayout);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                }
                dismissLoading();
            }

            @Override
            public void onFailure(String devId, int code, String msg) {
                // A failed date counts as answered, with no hours, so the other dates still show.
                if (mDateSize == 1) {
                    initData();
                } else {
                    mDateSize--;
                }
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, code, msg));
            }

        });
        listAPI.list(did, date);
    }

    private void initData() {
        // Runs once per round, after every hour reply: days are sorted ascending, then each day
        // yields 24 cells for hours 00 to 23, all added to mAllDateList. Cells whose hour the
        // server listed get status 1 and a second DateSection with the same id in mDateList.
        Collections.sort(mOldDateList, new sortHours());
        for (VideoDateBean videoDateBean : mOldDateList) {
            for (int i = 0; i < 24; i++) {
                DateInfo dateInfo; //默认 Status 为 0，有视频的小时再置为 1
                // Hours below 10 get a leading zero, so i = 7 gives 07 and i = 15 gives 15,
                // matching the two-digit form.
                if (i < 10) {
                    String hour = "0" + String.valueOf(i);
                    dateInfo = new DateInfo(videoDateBean.getDate(), hour, 0, false);
                } else {
                    String hour = String.valueOf(i);
                    dateInfo = new DateInfo(videoDateBean.getDate(), hour, 0, false);
                }
                // The id is raised before either DateSection is made, so both share it.
                dateId  = dateId + 1;
                if (videoDateBean.getHours().contains(dateInfo.getHours())) {
                    dateInfo.setStatus(1);
                    mDateList.add(new DateSection(dateInfo, dateId));//有视频的小时加入 mDateList
                }
                mAllDateList.add(new DateSection(dateInfo, dateId));
            }

        }
        updateAdapter();
    }

    /**
     * Orders days ascending by removing the dashes of yyyy-MM-dd and comparing the eight-digit
     * yyyyMMdd numbers, which sort in calendar order; a date not in that form makes parseInt throw
     * NumberFormatException.
     */
    private class sortHours implements Comparator<VideoDateBean> {
        @Override
        public int compare(VideoDateBean v1, VideoDateBean v2) {
            int time1 = Integer.parseInt(v1.getDate().replace("-", ""));
            int time2 = Integer.parseInt(v2.getDate().replace("-", ""));
            if (time1 > time2) {
                return 1;
            } else if (time1 == time2) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    // 更新适配器数据
    private void updateAdapter() {
        //实现了数据的封装分组
        String lastDay = "";//上一条数据的日期
        // Gives each non-header cell the index of its day in first-seen order: with days A then B,
        // the 24 cells of A get section 0 and those of B section 1. The day list then goes to the
        // adapter for the sticky headers.
        int section = 0;
        ArrayList<String> days = new ArrayList<>();
        for (DateSection dateSection : mAllDateList) {
            if (!dateSection.isHeader) {
                String day = dateSection.t.getDay();
                // A day not yet seen takes the next index; a day seen before, or the same day as
                // the last cell, reuses its earlier index, so a day that comes back later still
                // joins its first section.
                if (!lastDay.equals(day)) {

                    if (!days.contains(day)) {
                        days.add(day);
                        dateSection.setSection(section);

                        section = section + 1;
                    } else dateSection.setSection(days.indexOf(day));

                } else {
                    dateSection.setSection(days.indexOf(day));
                }
                lastDay = day;
            }
        }

        //更新sections，用于StickyGridHeadersAdapter的getSectionForPosition()，实现日期头部悬浮显示 。
        String[] daysArray = new String[days.size()];
        // Copies the days into an array for updateSections; init then resets the adapter's cell
        // list with selection off.
        for (int i = 0; i < daysArray.length; i++) {
            daysArray[i] = days.get(i);
        }
        mAdapter.updateSections(daysArray);
        mAdapter.init(mAllDateList, false);
        mAdapter.notifyDataSetChanged();
    }

    private void deleteVideos() {
        // Turns the picked cells into one VideoDateBean per day with its hours and sends them in
        // one clear request. For example, picks D 08, D 09 and E 10 give D with 08 and 09, and E
        // with 10.
        ArrayList<VideoDateBean> videoDateBeans = new ArrayList<>();
        for (DateSection dateSection : mDateSelectedList) {
            DateInfo dateInfo = dateSection.t;
            String day = dateInfo.getDay();
            String hour = dateInfo.getHours();
            boolean hasDate = false;
            for (VideoDateBean videoDateBean : videoDateBeans) {
                if (videoDateBean.getDate().equalsIgnoreCase(day) && !videoDateBean.getHours().contains(hour)) {
                    hasDate = true;
                    videoDateBean.getHours().add(hour);
                    break;
                }
            }
            if (hasDate == false){
                VideoDateBean videoDateBean = new VideoDateBean();
                ArrayList<String> hours = new ArrayList<>();
                hours.add(hour);
                videoDateBean.setDate(day);
                videoDateBean.setHours(hours);
                videoDateBeans.add(videoDateBean);
            }

        }

        OneOSClearVideoAPI videoApi = new OneOSClearVideoAPI(mLoginSession);
        videoApi.setOnListener(new OneOSClearVideoAPI.OnClearVideoListener() {
            @Override
            public void onStart(String devId) {
                showLoading(R.string.deleting_file, true);
            }

            @Override
            public void onSuccess(String devId) {
                // On success the panel closes, the picks are dropped, and a new listing round
                // rebuilds the grid from the server.
                dismissLoading();
                mSelectPanel.hidePanel(true);
                mDateSelectedList.clear();
                getDateList();
                ToastHelper.showToast(R.string.tip_delete_success);
            }

            @Override
            public void onFailure(String devId, int statusCode, String errorMsg) {
                // On failure the selection and panel stay as they were, so the same picks can be
                // sent again.
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, statusCode, errorMsg));

            }
        });
        videoApi.clear(did, videoDateBeans,null);
    }

    // 批量选择/反选mAdapter.isSelectedAll()
    public void doAll(boolean isSelectAll) {
        // Select all fills the picks from mDateList, which holds only hours with video, so
        // status-0 cells never count; select none empties them. The adapter is then reinitialised
        // with the matching flag, and the delete bar or its placeholder is shown to match the
        // count.
        mDateSelectedList.clear();
        if (isSelectAll) {
            mDateSelectedList.addAll(mDateList);
        }
        mSelectPanel.updateCount(mDateList.size(), mDateSelectedList.size());
        mAdapter.setSelectedAll(isSelectAll);
        mAdapter.init(mAllDateList, isSelectAll);
        if (mDateSelectedList.size() > 0) {
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteViewReplace.setVisibility(View.GONE);
        } else if (mDateSelectedList.size() == 0) {
            mDeleteView.setVisibility(View.GONE);
            mDeleteViewReplace.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

}
