/*
 * Shows cloud files of the current mFileType in a sticky-header grid grouped by date, loading them
 * page by page from OneOSListDBAPI through pull-down and pull-up refresh; the search and empty
 * views are set up for pictures. Taps, long presses and section checkboxes edit mSelectedList, and
 * each change is pushed to the parent fragment's select and manage bars, whose callbacks run
 * actions through OneOSFileManage and then schedule a refresh. While the fragment is resumed, a
 * UIThread posts a message every two seconds so the handler can update the transfer badge and
 * reload the list when uploads finish. Copy events from the service drive a progress bar. onResume
 * starts loading, the ticker and the event listener; onPause and onDestroy stop the ticker and
 * remove the listener.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.FileViewerType;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSStickyGridPhotoAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSListDBAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSListTimeFileAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSTimelineAPI;
import com.telvelia.yunpan.model.oneos.comp.OneOSFileCTTimeComparator;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseNavFileFragment;
import com.telvelia.yunpan.ui.tansfer.TransferActivity;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.BadgeView;
import com.telvelia.yunpan.widget.ClearEditText;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.PullToRefreshView;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.sticky.gridview.StickyGridHeadersView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFragment extends BaseCloudFragment {
    private static final String TAG = "PhotoFragment";
    private CloudActivity mMainActivity;
    private RelativeLayout mGridLayout;
    private PullToRefreshView mGridPullToRefreshView;
    private EmptyLayout mEmptyLayout;
    private BadgeView mTransferBadgeView;

    /**
     * Tells notifyRefreshComplete which indicator to close: the header when true, the footer when
     * false. It starts true so the first load started from onResume closes the header.
     */
    private boolean isPullDownRefresh = true;

    private StickyGridHeadersView mGridView;
    private OneOSStickyGridPhotoAdapter mGridAdapter;
    /**
     * Filled only by getOneOSTimeline; onResume starts a load only when both this and mFileList
     * are empty.
     */
    private List timeList = new ArrayList();

    /**
     * Both values are written only when a page arrives with files, so an empty page leaves the
     * previous paging state unchanged.
     */
    private int mPage = 0;
    private int mPages = 0;

    //Listener
    private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position and its top offset are kept so that a later notifyRefreshComplete can
            // scroll back with setSelection when isSelectionLastPosition is set.
            mLastClickPosition = position;
            mLastClickItem2Top = view.getTop();

            OneOSFileBaseAdapter fileAdapter = getFileAdapter();
            // In multi-choose mode a tap toggles selection. The checkbox state is read before
            // toggle() to decide between remove and add, which keeps mSelectedList and the box in
            // step. Outside that mode the file opens with the whole list and its position.
            if (fileAdapter.isMultiChooseModel()) {
                CheckBox checkBox = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile onItemFile = mFileList.get(position);

                if (checkBox.isChecked()) {
                    mSelectedList.remove(onItemFile);
                } else {
                    mSelectedList.add(onItemFile);
                }
                checkBox.toggle();
                fileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            } else {
                // Flagged so that the next notifyRefreshComplete returns the grid to the opened
                // item.
                isSelectionLastPosition = true;
                FileUtils.openOneOSFile(mLoginSession, mMainActivity, position, mFileList, mFileType);
            }
        }
    };

    private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // The first long press enters multi-choose mode with the pressed item preselected.
            // Later long presses toggle items exactly as a tap does. Returning true consumes the
            // gesture, so no item click follows it.
            OneOSFileBaseAdapter fileAdapter = getFileAdapter();
            if (!fileAdapter.isMultiChooseModel()) {
                setMultiModel(true, position);
                updateSelectAndManagePanel(false);
            } else {
                CheckBox checkBox = (CheckBox) mMainActivity.$(view, R.id.cb_select);
                OneOSFile onItemFile = mFileList.get(position);

                if (checkBox.isChecked()) {
                    mSelectedList.remove(onItemFile);
                } else {
                    mSelectedList.add(onItemFile);
                }
                checkBox.toggle();
                fileAdapter.notifyDataSetChanged();
                updateSelectAndManagePanel(false);
            }
            return true;
        }
    };

    private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
        @Override
        public void onSelect(boolean select) {
            // Selects or clears every item through the adapter, then redraws the bars so the count
            // matches.
            getFileAdapter().selectAllItem(select);
            getFileAdapter().notifyDataSetChanged();
            updateSelectAndManagePanel(false);
        }

        @Override
        public void onDismiss() {
            // Dismissing the select bar leaves multi-choose mode and hides both bars.
            setMultiModel(false, 0);
        }
    };

    private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
        @Override
        public void onClick(View v, ArrayList<?> selectFileList, final FileManageAction action) {
            // With nothing selected only a toast is shown and no OneOSFileManage is built.
            if (EmptyUtils.isEmpty(selectFileList)) {
                ToastHelper.showToast(R.string.tip_select_file);
            } else {
                // The reload that follows an action scrolls back to mLastClickPosition.
                isSelectionLastPosition = true;
                OneOSFileManage fileManage = new OneOSFileManage(mMainActivity, mLoginSession, mGridLayout
                        , new OneOSFileManage.OnManageCallback() {

                    @Override
                    public void onComplete(boolean isSuccess, String result) {
                        // Every action except ATTR reloads the list one second after it completes,
                        // through autoPullToRefresh.
                        if (!action.equals(FileManageAction.ATTR)) {
                            autoPullToRefresh();
                        }
                    }
                });
                // MORE and BACK only redraw the manage bar: MORE passes backToRoot true and BACK
                // passes false. Every other action goes to fileManage.
                if (action.equals(FileManageAction.MORE)) {
                    Log.d(TAG, "Manage More======");
                    updateSelectAndManagePanel(true);
                } else if (action.equals(FileManageAction.BACK)) {
                    updateSelectAndManagePanel(false);
                } else {
                    // The selection arrives as ArrayList<?> and is cast to OneOSFile elements
                    // without a check.
                    fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectFileList);
                }
            }
        }

        @Override
        public void onDismiss() {
        }
    };

    private PullToRefreshView.OnHeaderRefreshListener mHeaderRefreshListener = new PullToRefreshView.OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // A pull-down leaves multi-choose mode and reloads page 0. The onSuccess handler
            // clears mFileList first for that page.
            isPullDownRefresh = true;
            setMultiModel(false, 0);
            getOneOSFileList(0);
        }
    };

    private PullToRefreshView.OnFooterRefreshListener mFooterRefreshListener = new PullToRefreshView.OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // Marks the load as a footer load so that notifyRefreshComplete closes the footer
            // indicator.
            isPullDownRefresh = false;
            setMultiModel(false, 0);

            // mPage is zero-based and mPages is a count. With mPages = 3, footer pulls load pages
            // 1 and 2, then show the all-loaded tip. mPage is advanced when the page arrives with files.
            if (mPage < mPages - 1) {
                getOneOSFileList(mPage + 1);
            } else {
                mMainActivity.showTipView(R.string.all_loaded, true);
                mGridPullToRefreshView.onFooterRefreshComplete();
            }
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public PhotoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, ">>>>>>>>On Create>>>>>>>");

        View view = inflater.inflate(R.layout.fragment_nav_cloud_photo, container, false);
        // The activity and parent fragment are fetched first because initView, the panels and the
        // listeners all go through them.
        mMainActivity = (CloudActivity) getActivity();
        mParentFragment = (BaseNavFileFragment) getParentFragment();
        // Reset here; notifyRefreshComplete recomputes it from the user's viewer setting on each
        // load.
        isListShown = false;
        oneSpaceService = MyApplication.getService();

        // Called before initView, which passes mLoginSession to the grid adapter.
        initLoginSession();
        initView(view);
        initTransViews(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, ">>>>>>>>On Resume>>>>>>>");
        // A load starts only when nothing is shown yet. Later resumes keep the current grid and
        // rely on refreshes.
        if (mFileList.isEmpty() && timeList.isEmpty()) {
            mMainActivity.showLoading(R.string.loading, true);
            getOneOSFileList(0);
        }

        // The ticker and the listener registered here are removed in onPause, so each resume adds
        // at most one of each.
        startRefreshUIThread();

        if (oneSpaceService != null) {
            oneSpaceService.addOnEventMsgListener(eventMsgListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving multi-choose mode here keeps the select and manage bars from staying up after
        // the page is hidden.
        setMultiModel(false, 0);
        stopRefreshUIThread();
        if (oneSpaceService != null) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Repeats the onPause cleanup. stopRefreshUIThread checks for null, so a second call does
        // nothing.
        stopRefreshUIThread();
        if (oneSpaceService != null) {
            oneSpaceService.removeOnEventMsgListener(eventMsgListener);
        }
    }

    private void initView(View view) {
        initTitleLayout(view);
        initEmptyLayout(view);
        // This layout is handed to OneOSFileManage as its parent view.
        mGridLayout = mMainActivity.$(view, R.id.include_file_grid);

        mSlideInAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_in_from_top);
        mSlideOutAnim = AnimationUtils.loadAnimation(mMainActivity, R.anim.slide_out_to_top);

        mGridPullToRefreshView = mMainActivity.$(view, R.id.layout_pull_refresh_grid);
        mGridPullToRefreshView.setOnHeaderRefreshListener(mHeaderRefreshListener);
        mGridPullToRefreshView.setOnFooterRefreshListener(mFooterRefreshListener);

        // Built after the pull view because the grid sits inside it and the adapter needs the
        // session loaded earlier.
        initAdapter(view);

        ClearEditText searchEdit = mMainActivity.$(view, R.id.search_edit);
        searchEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, " go to search view ");
                Intent intent = new Intent(mMainActivity, SearchActivity.class);
                // The search screen always opens for PICTURE, whatever mFileType holds.
                intent.putExtra("mFileType", OneOSFileType.PICTURE);
                startActivity(intent);

            }
        });

        mProgressLayout = mMainActivity.$(view, R.id.layout_progress);
        mProgressBar = mMainActivity.$(view, R.id.progress_copy);
        mProgressTxt = mMainActivity.$(view, R.id.tv_progress);

        // The copy progress views stay hidden until a copy event arrives through eventMsgListener.
        mProgressLayout.setVisibility(View.GONE);
    }

    private void initTitleLayout(View view) {
        TitleBackLayout titleBackLayout = mMainActivity.$(view, R.id.cloud_title);
        titleBackLayout.setRightButton(R.drawable.nav_transmission_black);
        titleBackLayout.setOnClickBack(mMainActivity);
        // The title comes from mFileType, so setFileType must run before the view is created for
        // the title to match.
        titleBackLayout.setTitle(OneOSFileType.getTypeName(mFileType));

        titleBackLayout.setLeftTextVisible(true);
        // The left text closes the whole host activity rather than only this fragment.
        titleBackLayout.setLeftTextOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMainActivity.finish();
            }
        });
        titleBackLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mMainActivity, TransferActivity.class);
                mMainActivity.startActivity(intent);
            }
        });
    }

    private void initEmptyLayout(View view) {
        // The empty layout is made visible only by getOneOSFileList(int) when a load leaves
        // mFileList empty.
        mEmptyLayout = (EmptyLayout) mMainActivity.$(view, R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_picture_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_empty_pic);
    }

    private void initAdapter(View view) {
        mGridView = (StickyGridHeadersView) mMainActivity.$(view, R.id.gridview_timeline);
        // The adapter draws from mFileList and mSelectedList, so the fragment edits those lists
        // and then calls notifyDataSetChanged.
        mGridAdapter = new OneOSStickyGridPhotoAdapter(getContext(), mFileList, mSelectedList
                , new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
            @Override
            public void onClick(View v) {
                AnimUtils.shortVibrator();
                // The clicked view's tag is used as the item index, and that item is preselected
                // when the mode starts.
                setMultiModel(true, (int) v.getTag());
                updateSelectAndManagePanel(false);
            }
        },mLoginSession);

        mGridView.setOnItemClickListener(mFileItemClickListener);
        mGridView.setOnItemLongClickListener(mFileItemLongClickListener);
        mGridView.setOnHeaderClickListener(new StickyGridHeadersView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(AdapterView<?> parent, View view, long id) {
                Log.d(TAG, "onHeaderClick: id = "+ view.getId());
                // Header clicks are only logged; section selection is handled by the title
                // checkbox listener below.
                if (view.getId() == R.id.layout_select) {
                    Log.d(TAG, "onHeaderClick: selected");
                }
            }
        });

        mGridAdapter.setmTitleCheckClickListener(new OneOSStickyGridPhotoAdapter.OnTitleCheckClickListener() {
            @Override
            public void onClick(View v, int sec) {
                Log.d(TAG, "onClick: sec  = " + sec);
                CheckBox checkBox = (CheckBox) v;
                Log.d(TAG, "onClick: ischecked = " + checkBox.isChecked());
                // The checkbox has already changed state when this runs. Checked adds every file
                // whose section equals sec, and unchecked removes them. Section numbers are
                // assigned in notifyRefreshComplete.
                if (checkBox.isChecked()){
                    for (OneOSFile oneOSFile: mFileList) {
                        Log.d(TAG, "onClick: file section = " + oneOSFile.getSection());
                        if (oneOSFile.getSection() == sec) {
                            mSelectedList.add(oneOSFile);
                        }
                    }
                    getFileAdapter().notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                } else {
                    for (OneOSFile oneOSFile: mFileList) {
                        if (oneOSFile.getSection() == sec) {
                            mSelectedList.remove(oneOSFile);
                        }
                    }
                    getFileAdapter().notifyDataSetChanged();
                    updateSelectAndManagePanel(false);
                }
            }
        });

        // Attached last, after the listeners and the section callback are in place.
        mGridView.setAdapter(mGridAdapter);
    }

    @Override
    public void setFileType(OneOSFileType fileType, String filePath) {
        // Only the type is stored; filePath is ignored.
        mFileType = fileType;
        Log.d(TAG, "========Set FileType: " + fileType);
    }

    @Override
    public boolean onBackPressed() {
        // In multi-choose mode the back press is consumed and the bars are hidden. Otherwise false
        // lets the host handle it.
        if (getFileAdapter().isMultiChooseModel()) {
            showSelectAndOperatePanel(false);
            return true;
        }
        return false;
    }

    @Override
    public OneOSFileBaseAdapter getFileAdapter() {
        return mGridAdapter;
    }

    protected void autoPullToRefresh() {
        // Waits 1000 ms and then starts the header refresh on the pull view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mGridPullToRefreshView.headerRefreshing();
            }
        }, 1000);
    }

    private void notifyRefreshComplete(boolean succeed) {
        // Runs after every successful load and after failed paged loads, so the loading dialog is
        // always dismissed here.
        mMainActivity.dismissLoading();

        // The sort runs before sections are numbered. Numbers go to dates in order of first
        // appearance, so section 0 is the first date in sort order.
        Collections.sort(mFileList, new OneOSFileCTTimeComparator());
        isListShown = FileViewerType.isList(mUserSettings.getFileViewerType());
        // build sections
        List<String> sectionTitles = new ArrayList();
        String format = mMainActivity.getResources().getString(R.string.fmt_time_line);
        int i = 0;

        for (OneOSFile oneOSFile : mFileList) {
            // The stored times are multiplied by 1000 to turn them into milliseconds. The cast to
            // long comes first so the product cannot overflow an int.
            String time = FileUtils.formatTime((long) oneOSFile.getTime() * 1000, format);
            // Pictures are grouped by cttime instead of time.
            if (mFileType == OneOSFileType.PICTURE) {
                time = FileUtils.formatTime((long) oneOSFile.getCttime() * 1000, format);
            }
            // A new date title gets the next number and a repeated one reuses its index. For dates
            // formatted A, B, A the files get sections 0, 1, 0 and the titles are [A, B].
            if (!sectionTitles.contains(time)) {
                sectionTitles.add(time);
                oneOSFile.setSection(i);
                i++;
            } else {
                oneOSFile.setSection(sectionTitles.indexOf(time));
            }
        }
        int sectionSize = sectionTitles.size();
        // The adapter takes the titles as an array whose index is the section number.
        String[] builtTitles = new String[sectionSize];
        for (i = 0; i < sectionSize; i++) {
            builtTitles[i] = sectionTitles.get(i);
        }

        mGridAdapter.updateSections(builtTitles);
        mGridAdapter.notifyDataSetChanged(succeed);

        // The saved position is restored once and the flag is then cleared, so ordinary refreshes
        // keep the scroll position.
        if (isSelectionLastPosition) {
            mGridView.setSelection(this.mLastClickPosition);
            isSelectionLastPosition = false;
        }

        // Closes the indicator that matches the load's origin, as set by the header or footer
        // listener.
        if (isPullDownRefresh) {
            mGridPullToRefreshView.onHeaderRefreshComplete();
        } else {
            mGridPullToRefreshView.onFooterRefreshComplete();
        }
    }

    private void showSelectAndOperatePanel(boolean show) {
        mParentFragment.showSelectBar(show);
        mParentFragment.showManageBar(show);
    }

    private void updateSelectAndManagePanel(boolean backToRoot) {
        // Sends the total and selected counts and the selection to the parent's bars together with
        // this fragment's listeners. backToRoot controls which level the manage bar shows.
        mParentFragment.updateSelectBar(mFileList.size(), mSelectedList.size(), mFileSelectListener);
        mParentFragment.updateManageBar(mFileType, mSelectedList, backToRoot, mFileManageListener);
    }

    public boolean setMultiModel(boolean isMultiModel, int longPressIndex) {
        // Returns false without change when the adapter is already in the requested mode; every
        // real switch returns true.
        if (getFileAdapter().isMultiChooseModel() == isMultiModel) {
            return false;
        }

        if (isMultiModel) {
            // On entry the bars are updated before they are shown, so they never show stale
            // counts.
            updateSelectAndManagePanel(false);
            showSelectAndOperatePanel(true);
            mGridAdapter.setIsMultiModel(true);

            // A non-negative index preselects that file. Callers leaving the mode pass 0, but that
            // value is read only on entry.
            if (longPressIndex >= 0) {
                mSelectedList.add(mFileList.get(longPressIndex));
                getFileAdapter().notifyDataSetChanged();
            }

            return true;
        } else {
            showSelectAndOperatePanel(false);
            mGridAdapter.setIsMultiModel(false);
            getFileAdapter().notifyDataSetChanged();

            return true;
        }
    }

    /**
     * 获取云空间时间轴
     */
    private void getOneOSTimeline() {
        // Requests the timeline list and, when it is non-empty, loads the files for those time
        // entries through getTimelineFileList.
        mMainActivity.showLoading(R.string.loading);

        mLoginSession = LoginManage.getInstance().getLoginSession();
        OneOSTimelineAPI oneOSTimelineAPI = new OneOSTimelineAPI(mLoginSession);
        oneOSTimelineAPI.setListener(new OneOSTimelineAPI.OnTimelineListListener() {
            @Override
            public void onSuccess(String path, List ties) {
                // An empty timeline clears the grid and finishes the refresh, which shows no
                // sections.
                if (ties.size() == 0) {
                    mFileList.clear();
                    notifyRefreshComplete(true);
                } else {
                    mFileList.clear();
                    timeList = ties;
                    getTimelineFileList(ties);
                }
            }

            @Override
            public void onFailure(String path, int errNo, String error) {
                mMainActivity.dismissLoading();
                // Connection-refused and unknown-host errors show a dialog whose confirm button
                // dismisses it and opens the device screen. Other errors show a toast built by
                // HttpErrorNo.
                if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errNo, error));
                }
            }
        });
        oneOSTimelineAPI.list();
    }

    /**
     * 获取云空间时间轴下文件列表
     */
    private void getTimelineFileList(List timeList) {
        OneOSListTimeFileAPI oneOSListTimeFileAPI = new OneOSListTimeFileAPI(mLoginSession);
        oneOSListTimeFileAPI.setOnFileListListener(new OneOSListTimeFileAPI.OnFileListListener() {
            @Override
            public void onSuccess(String resultInfo, ArrayList<OneOSFile> fileList) {
                // The returned files replace mFileList completely; a null or empty result leaves
                // the grid empty.
                mFileList.clear();
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String path, int errNo, String error) {
                mMainActivity.dismissLoading();
                if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errNo, error));
                }
            }
        });

        oneOSListTimeFileAPI.getFileList(timeList);
    }

    /**
     * 获取云空间文件
     */
    private void getOneOSFileList(final int page) {
        Log.d(TAG, "---------File type: " + mFileType);

        // While the activity reports that a token refresh is needed, the request is retried every
        // 2000 ms with the same page.
        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList(page);
                }
            }, 2000);
            return;
        }

        // Without a session no request is made and no indicator is closed.
        if (mLoginSession == null) {
            return;
        }

        OneOSListDBAPI fileApi = new OneOSListDBAPI(mLoginSession, mFileType);
        fileApi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String resultInfo) {
            }

            @Override
            public void onSuccess(String resultInfo, OneOSFileType fileCate, int fileNum, int pages, int page, ArrayList<OneOSFile> fileList) {
                // Page 0 replaces the list and later pages are appended to it.
                if (page == 0) {
                    mFileList.clear();
                }
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                    mPage = page;
                    mPages = pages;
                }

                // The empty layout is updated after the grid so that it reflects the merged list.
                notifyRefreshComplete(true);

                if (mFileList.isEmpty()) {
                    mEmptyLayout.setVisibility(View.VISIBLE);
                } else {
                    mEmptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(String path, int errNo, String error) {
                // Indicators and the loading dialog are closed before the error is handled.
                notifyRefreshComplete(true);

                if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else if (errNo == -40001) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList(page);
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errNo, error));
                }
            }
        });
        // Both callbacks fire for this request; the page number comes back as the callback's page
        // argument.
        fileApi.list(page);
    }

    private void initTransViews(View view) {
        ImageButton mTransferBtn = (ImageButton) mMainActivity.$(view, R.id.ibtn_title_right);
        // The badge is attached to the title's right button and stays hidden with "0" until
        // refreshTransferList finds transfers.
        mTransferBadgeView = new BadgeView(getActivity());
        mTransferBadgeView.setText("0");
        mTransferBadgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
        mTransferBadgeView.setBadgeMargin(0, 0, 31, 0);
        mTransferBadgeView.setTargetView(mTransferBtn);
        mTransferBadgeView.setTypeface(Typeface.DEFAULT);
        mTransferBadgeView.setVisibility(View.GONE);
    }

    private void startRefreshUIThread() {
        // A new ticker is created only when none exists or the old one has ended, so repeated
        // resumes never run two tickers.
        if (mThread == null || !mThread.isAlive()) {
            mThread = new UIThread();
            mThread.start();
        }
    }

    private void pauseRefreshUIThread() {
        if (mThread != null)
            mThread.pauseThread();
    }

    private void resumeRefreshUIThread() {
        if (mThread != null)
            mThread.resumeThread();
    }

    private void stopRefreshUIThread() {
        if (mThread != null) {
            // The reference is dropped so that the next startRefreshUIThread creates a fresh
            // thread instead of reusing a stopped one.
            mThread.stopThread();
            mThread = null;
        }
    }

    // 更新UI线程
    public class UIThread extends Thread {
        /**
         * stop ends the loop; pause holds it in wait() until resumeThread clears it and calls
         * notify().
         */
        private boolean stop = false;
        private boolean pause = false;

        @Override
        public void run() {
            // Each pass posts one MSG_REFRESH_UI and then sleeps 2000 ms. stopThread's interrupt
            // wakes the sleep, the exception is caught, and the loop exits on its next stop check.
            while (!stop) {
                if (pause) {
                    try {
                        synchronized (this) {
                            // wait() runs inside this object's monitor, the same one resumeThread
                            // locks before it calls notify(), so the wake-up reaches this loop.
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
                    // The handler uses the Looper of the thread that constructed it, so
                    // refreshTransferList runs there and not on this background thread.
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
                // pause is cleared before notify() so the woken wait loop sees false and leaves.
                pause = false;
                notify();
            }
        }

        public void pauseThread() {
            // Takes effect at the top of the next pass, after the current sleep ends.
            pause = true;
        }

        public void stopThread() {
            stop = true;
            // interrupt() cuts the current sleep or wait short so the loop stops without waiting
            // up to 2000 ms.
            this.interrupt();
        }
    }

    //*********************************************************
    //
    // 更新传输列表，有上传或下载文件时，该页面需要刷新
    //
    //*********************************************************
    private static final int MSG_REFRESH_UI = 10;

    /**
     * Counts from the previous tick, compared against the service's lists on the next tick.
     */
    private int uploadCount = 0;
    private int downloadCount = 0;

    private UIThread mThread = null;

    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH_UI:
                    // Each tick refreshes the badge and may reload the file list.
                    refreshTransferList();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private synchronized void refreshTransferList() {
        OneSpaceService service = (OneSpaceService) MyApplication.getService();
        // Nothing changes when the service or its upload list is missing; the counts keep their
        // previous values.
        if (!(service != null && service.getUploadList() != null)) {
            return;
        }

        // A drop in the upload count means uploads left the queue, so the list is reloaded. For
        // example, 3 at the last tick and 1 now gives 2 > 0 and a reload.
        if (uploadCount - service.getUploadList().size() > 0) {
            refreshFilelist();
        }

        downloadCount = service.getDownloadList().size();
        uploadCount = service.getUploadList().size();

        // The badge shows uploads plus downloads and is hidden when both are zero.
        int totalCount = uploadCount + downloadCount;
        if (totalCount > 0) {
            mTransferBadgeView.setText(String.valueOf(totalCount));
            mTransferBadgeView.setVisibility(View.VISIBLE);
        } else {
            mTransferBadgeView.setVisibility(View.GONE);
        }
    }

    private void refreshFilelist() {
        // No reload happens while multi-choose mode is active, so the current selection and bars
        // are left alone.
        if (getFileAdapter().isMultiChooseModel()) {
            return;
        }

        getOneOSFileList();
    }

    /**
     * 获取云空间文件
     */
    private void getOneOSFileList() {
        // A quiet reload used after uploads. Unlike the paged version it does not change mPage,
        // mPages or the empty layout.
        Log.d(TAG, "---------File type: " + mFileType);

        if (mMainActivity.isNeedRefreshToken()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getOneOSFileList();
                }
            }, 2000);
            return;
        }

        if (mLoginSession == null) {
            return;
        }
        // The session is fetched again from LoginManage only after the null check has passed.
        mLoginSession = LoginManage.getInstance().getLoginSession();

        OneOSListDBAPI fileApi = new OneOSListDBAPI(mLoginSession, mFileType);
        fileApi.setOnFileListListener(new OneOSListDBAPI.OnFileDBListListener() {
            @Override
            public void onStart(String resultInfo) {
            }

            @Override
            public void onSuccess(String resultInfo, OneOSFileType fileCate, int fileNum, int pages, int page, ArrayList<OneOSFile> fileList) {
                // Page 0 replaces the list and later pages are appended, as in the paged loader.
                if (page == 0) {
                    mFileList.clear();
                }
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                }

                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String path, int errNo, String error) {
                if (errNo == HttpErrorNo.ERR_CONNECT_REFUSED || errNo == HttpErrorNo.ERR_UNABLE_HOST) {
                    new MiDialog.Builder(mMainActivity)
                            .title(R.string.tips)
                            .content(R.string.connection_refused)
                            .neutral(R.string.confirm)
                            .onNeutral(new MiDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MiDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                    mMainActivity.gotoDeviceActivity(false);
                                }
                            })
                            .show();
                } else if (errNo == -40001) {
                    TokenManage.getInstance().refreshToken();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getOneOSFileList();
                        }
                    }, 2000);
                } else {
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errNo, error));
                }
                // Runs after every kind of error, so the indicators and the loading dialog always
                // close.
                notifyRefreshComplete(true);
            }
        });
        // Passes 0 and the current mPage to the API's two-argument list.
        fileApi.list(0, mPage);
    }

    //*****************************************
    //
    // 文件复制实时进度更新
    //
    //*****************************************
    private OneSpaceService oneSpaceService;
    //提示当前复制进度
    private TextView mProgressTxt;
    /**
     * Bar and container for the copy progress, shown and hidden by the two updateUI overloads.
     */
    private ProgressBar mProgressBar;
    private RelativeLayout mProgressLayout;

    private EventMsgManager.OnEventMsgListener eventMsgListener = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject data) {
            try {
                // Only "file" channel events for the logged-in user's name with the action "copy"
                // are handled. A missing key throws JSONException, and that message is then
                // skipped.
                String channel = data.getString("channel");
                String user = data.getString("user");
                String currentUser = mLoginSession.getUserInfo().getName();

                Log.d(TAG, "Receive channel: " + channel);
                if (channel.toString().equals("file") && user.equals(currentUser)) {
                    String action = data.getString("action");
                    Log.d(TAG, "onEventMsg: action = " + action);
                    if (action.equals("copy")) {
                        JSONObject content = data.getJSONObject("content");
                        // Devices whose verno is below 5010201 send count, total, progress and
                        // src_path. Newer ones send size and length, from which the percentage is
                        // derived.
                        if (mLoginSession.getOneOSInfo().getVerno() < 5010201)
                        {
                            int count =  content.getInt("count");
                            int total = content.getInt("total");
                            int progress = content.getInt("progress");
                            String srcPath = content.getString("src_path");
                            updateUI(count,total,progress,srcPath);
                        }else
                        {
                            int count = content.getInt("count");
                            int total = content.getInt("total");
                            long size = content.getLong("size");
                            long length = content.getLong("length");
                            // Computed in long arithmetic. For size 200 and length 50 this gives
                            // 25; size 0 gives 0.
                            int progress = size > 0 ? (int)(length * 100 /size) : 0;
                            Log.e(TAG, "onEventMsg: size is "+size);
                            Log.e(TAG, "onEventMsg: length is "+length);
                            Log.e(TAG, "onEventMsg: progress is "+progress);
                            // State 1 forces 100, and the three-argument updateUI then hides the
                            // bar.
                            int state =  content.getInt("state");
                            if (state == 1)
                            {
                                progress = 100;
                            }
                            updateUI(count,total,progress);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private void updateUI(final int count, final int total, final int progress,final String srcPath) {
        // Both overloads post their view changes through runOnUiThread, so the listener may call
        // them from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty srcPath hides the bar. Otherwise the percentage is count * 100 / total;
                // for 3 of 4 files that is 75.
                if (srcPath.isEmpty()) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    int percent = count * 100 / total ;
                    // With zero of one file done, the event's own progress is shown instead of 0.
                    // For example, count 0, total 1 and progress 40 gives 40.
                    if(count == 0 && total == 1){
                        percent = progress ;
                    }

                    mProgressBar.setProgress(percent);
                    String countStr = count+"/"+total;
                    // The label fills txt_progress_copy with "count/total", for example "3/4".
                    mProgressTxt.setText(String.format(PhotoFragment.this.getString(R.string.txt_progress_copy),countStr));
                }
            }
        });
    }

    private void updateUI(final int count, final int total, final int progress) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Exactly 100 hides the bar. Any other value is shown as is, together with the
                // count/total label.
                if (100 == progress) {
                    mProgressLayout.setVisibility(View.GONE);
                } else {
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(progress);
                    String countStr = count+"/"+total;
                    mProgressTxt.setText(String.format(PhotoFragment.this.getString(R.string.txt_progress_copy),countStr));
                }
            }
        });
    }
}
