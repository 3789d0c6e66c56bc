/*
 * Provides a search screen for the user's files. The search is narrowed to one OneOSFileType read
 * from the launching intent, and pressing Enter in the search box triggers it. Results replace the
 * contents of mFileList, which the list adapter shares, and are shown with a result count and an
 * empty view when nothing matches. Tapping an entry opens the file, or hands a folder to
 * CloudActivity. Long presses switch to multi-select, where mSelectedList feeds the select and
 * manage panels. After a management action the list refreshes, and a later refresh restores the
 * scroll position that was saved when the row was clicked.
 */
package com.telvelia.yunpan.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileListAdapter;
import com.telvelia.yunpan.model.oneos.api.OneOSSearchAPI;
import com.telvelia.yunpan.model.oneos.comp.OneOSFileNameComparator;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.AnimUtils;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.InputMethodUtils;
import com.telvelia.yunpan.utils.Utils;
import com.telvelia.yunpan.widget.ClearEditText;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshBase;
import com.telvelia.yunpan.widget.pullrefresh.PullToRefreshListView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

public class SearchActivity extends BaseActivity {
	private static final String TAG = "SearchActivity";
	private PullToRefreshListView mPullRefreshListView;
	private EmptyLayout mEmptyLayout;
	private ListView mListView;
	private OneOSFileListAdapter mListAdapter;
	/**
	 * Defaults to ALL and is replaced in onCreate when the intent carries a "mFileType" extra. It
	 * picks the empty view, the search hint, the search scope and the panel items.
	 */
	private OneOSFileType mFileType = OneOSFileType.ALL;
	/**
	 * The adapter is built over this same list, so its contents are cleared and refilled in place
	 * rather than replaced.
	 */
	private ArrayList<OneOSFile> mFileList = new ArrayList<>();
	private LoginSession mLoginSession = null;
	private FileSelectPanel mSelectPanel;
	private FileManagePanel mManagePanel;
	/**
	 * Holds the raw text from the search box at the moment Enter was pressed. It stays null until
	 * the first Enter, so a pull-down before then only shows the "please input" toast.
	 */
	private String mSearchFilter = null;

	/**
	 * These three fields let notifyRefreshComplete scroll back to the last clicked row, kept that
	 * many pixels from the top. This happens only once after a file was opened or a management
	 * action ran.
	 */
	private int mLastClickPosition = 0;
	private int mLastClickItem2Top = 0;
	private boolean isSelectionLastPosition = false;
	private TextView mSearchResultTv;
	/**
	 * The adapter receives this list and both panels read its size and contents, so every toggle
	 * must update it before the adapter and panels are refreshed.
	 */
	protected ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
	public String curPath=null;
	private int intoDir=0;
	/**
	 * The file type has to be resolved from the intent before initViews, because initEmptyLayout
	 * and showSearchLayout both branch on it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		initSystemBarStyle();
		mLoginSession = LoginManage.getInstance().getLoginSession();
		Intent intent = getIntent();
		if (intent != null) {
			OneOSFileType fileType = (OneOSFileType) intent.getSerializableExtra("mFileType");
			if (fileType != null) {
				mFileType = fileType;
			}
		}
		initViews();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Both the cancel button and the system back path end here, so each exit plays the slide-out
	 * animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
	}

	private void initViews() {
		initEmptyLayout();
		mSelectPanel = $(R.id.layout_select_top_panel);
		mManagePanel = $(R.id.layout_operate_bottom_panel);
		Button mbtnCancel = $(R.id.button_cancel);
		mbtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodUtils.hideKeyboard(SearchActivity.this);
				finish();
			}
		});
		// The inherited mRootView is set to the cancel button. It is later handed to
		// OneOSFileManage as its view.
		mRootView = mbtnCancel;
		mSearchResultTv = $(R.id.tv_search_count, View.GONE);
		mPullRefreshListView = $(R.id.listview_filelist);
		mPullRefreshListView.setEmptyView(mEmptyLayout);
		// With BOTH modes, pulling down repeats the current search. Pulling up does no paging and
		// only reports that everything is loaded.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Multi-select is left first, so a stale selection never survives into the new
				// result set.
				setMultiModel(false, 0);
				searchOneOsFile();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The 200 ms delay lets the pull-up gesture finish before onRefreshComplete resets
				// the header.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setMultiModel(false, 0);
						showTipView(R.string.all_loaded, true);
						mPullRefreshListView.onRefreshComplete();
					}
				}, 200);
			}
		});
		mListView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(mListView);
		// The adapter reads the same mFileList and mSelectedList that the listeners below modify.
		mListAdapter = new OneOSFileListAdapter(SearchActivity.this,
				 mFileList,mSelectedList, new OneOSFileBaseAdapter.OnMultiChooseClickListener() {
					@Override
					public void onClick(View v) {
						AnimUtils.shortVibrator();
						// The clicked view's tag must hold its Integer row index, which
						// setMultiModel uses to pre-select that file.
						setMultiModel(true, (Integer) v.getTag());
						updateSelectAndManagePanel(false);
					}
				}, mLoginSession);
		mListAdapter.setSearchResult(true);// 设置当前界面为“搜索结果页面”
		mListView.setOnItemClickListener(mFileItemClickListener);
		mListView.setOnItemLongClickListener(mFileItemLongClickListener);
		mListView.setAdapter(mListAdapter);

		// 显示“搜索图层”
		showSearchLayout();
	}

	/**
	 * ALL, and any type not listed here, keeps the generic file-list image and text set before the
	 * branches.
	 */
	private void initEmptyLayout() {
		mEmptyLayout = $(R.id.layout_empty, View.GONE);
		// 根据不同的mFileType 定制显示不同的“空视图”
		int emptyImageRes = R.drawable.pic_file_empty;
		int emptyTextRes = R.string.txt_empty_filelist;
		if (mFileType.equals(OneOSFileType.PRIVATE) || mFileType.equals(OneOSFileType.PUBLIC)) {
			emptyImageRes = R.drawable.pic_file_empty;
			emptyTextRes = R.string.txt_empty_filelist;
		} else if (mFileType.equals(OneOSFileType.PICTURE)) {
			emptyImageRes = R.drawable.pic_picture_empty;
			emptyTextRes = R.string.txt_empty_pic;
		} else if (mFileType.equals(OneOSFileType.VIDEO)) {
			emptyImageRes = R.drawable.pic_video_empty;
			emptyTextRes = R.string.txt_empty_video;
		} else if (mFileType.equals(OneOSFileType.AUDIO)) {
			emptyImageRes = R.drawable.pic_music_empty;
			emptyTextRes = R.string.txt_empty_audio;
		} else if (mFileType.equals(OneOSFileType.DOC)) {
			emptyImageRes = R.drawable.pic_document_empty;
			emptyTextRes = R.string.txt_empty_doc;
		}
		mEmptyLayout.setEmptyImage(emptyImageRes);
		mEmptyLayout.setEmptyContent(emptyTextRes);
	}

	/**
	 * 用于通知界面刷新列表数据<br>
	 * 以及重置刷新布局状态等
	 * 
	 * @param isSearched
	 *            是否为“搜索结果页面”
	 */
	private void notifyRefreshComplete(boolean isSearched) {
		mListAdapter.notifyDataSetChanged(isSearched);
		mPullRefreshListView.onRefreshComplete();
		// 按名称排序
		Collections.sort(mFileList, new OneOSFileNameComparator());
		// Restoring happens at most once: the flag is set by opening a file or running a manage
		// action, and it is cleared here.
		if (isSelectionLastPosition) {
			mListView.setSelectionFromTop(mLastClickPosition, mLastClickItem2Top);
			isSelectionLastPosition = false;
		}
	}

	/**
	 * Returns false and does nothing when the adapter is already in the requested mode. Repeated
	 * calls with false, as from pull-down and pull-up, are therefore harmless.
	 */
	private boolean setMultiModel(boolean isMultiModel, int position) {
		if (mListAdapter.isMultiChooseModel() == isMultiModel) {
			return false;
		}
		if (isMultiModel) {
			// 进入多选模式
			updateSelectAndManagePanel(false);
			showSelectAndOperatePanel(true);
			mListAdapter.setIsMultiModel(true);
			// Entering the mode always selects the row that triggered it, so the panels start with
			// one file chosen.
			mSelectedList.add(mFileList.get(position));
			mListAdapter.notifyDataSetChanged();
		} else {
			// 退出多选模式
			showSelectAndOperatePanel(false);
			mListAdapter.setIsMultiModel(false);
			mListAdapter.notifyDataSetChanged();
		}
		return true;
	}
	
	/**
	 * 列表项点击事件监听
	 */
	private AdapterView.OnItemClickListener mFileItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position is shifted down by one to index mFileList. For example, the first file
			// is reported as 1 and maps to index 0.
			if (parent instanceof ListView) {
				position = position - 1;
			}
			// 记录选中item的起始坐标
			mLastClickPosition = position;
			// The row's current pixel offset is saved alongside its index, so a later restore puts
			// it back at the same height.
			mLastClickItem2Top = view.getTop();
			OneOSFileBaseAdapter listAdapter = mListAdapter;
			if (listAdapter.isMultiChooseModel()) {
				// 多选模式
				CheckBox cbSelect = $(view, R.id.cb_select);
				OneOSFile fileBean = mFileList.get(position);
				if (cbSelect.isChecked())
					mSelectedList.remove(fileBean);
				else
					mSelectedList.add(fileBean);
				cbSelect.toggle();
				listAdapter.notifyDataSetChanged();
				// 重新设置选择栏和操作栏
				updateSelectAndManagePanel(false);
			} else {
				// 非多选模式
				OneOSFile fileBean = mFileList.get(position);
				// A folder is not listed here. Its path goes to CloudActivity, and this activity
				// stays on the back stack.
				if (fileBean.isDirectory()) {
					curPath=fileBean.getPath();
					intoDir++;
					gotoSearchDir(curPath);
				} else {
					// Marks the scroll position for restoring, because returning from the opened
					// file may trigger a refresh.
					isSelectionLastPosition = true;
					// 打开文件
					FileUtils.openOneOSFile(mLoginSession, SearchActivity.this, position,
							mFileList, mFileType);
				}
			}
		}
	};

	/**
	 * 列表项长按事件监听
	 */
	private AdapterView.OnItemLongClickListener mFileItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Uses the same one-row offset as the click listener.
			if (parent instanceof ListView) {
				position = position - 1;
			}
			// 管理模式切换
			OneOSFileBaseAdapter listAdapter = mListAdapter;
			// The first long press enters multi-select with that row selected. Later long presses
			// toggle rows the same way a click does.
			if (!listAdapter.isMultiChooseModel()) {
				setMultiModel(true, position);
				updateSelectAndManagePanel(false);
			} else {
				CheckBox cbSelect = $(view, R.id.cb_select);
				OneOSFile fileBean = mFileList.get(position);
				if (cbSelect.isChecked())
					mSelectedList.remove(fileBean);
				else
					mSelectedList.add(fileBean);
				cbSelect.toggle();
				listAdapter.notifyDataSetChanged();
				updateSelectAndManagePanel(false);
			}
			return true;
		}
	};

	/**
	 * 全选面板监听
	 */
	private FileSelectPanel.OnFileSelectListener mFileSelectListener = new FileSelectPanel.OnFileSelectListener() {
		@Override
		public void onSelect(boolean isSelectAll) {
			// 全选或取消全选，并更新列表内容
			mListAdapter.selectAllItem(isSelectAll);
			// The panel count is refreshed after the adapter changes the selection, so its numbers
			// match what is shown.
			mListAdapter.notifyDataSetChanged();
			updateSelectAndManagePanel(false);
		}

		@Override
		public void onDismiss() {
			// Dismissing the select panel ends multi-select through the same path used for
			// refreshes.
			setMultiModel(false, 0);
		}
	};

	/**
	 * 文件管理操作按钮点击事件监听
	 */
	private FileManagePanel.OnFileManageListener mFileManageListener = new FileManagePanel.OnFileManageListener() {
		@Override
		public void onClick(final View v, final ArrayList<?> selectList, final FileManageAction action) {
			// An empty selection only shows a toast. No manager is created and the scroll flag
			// stays unchanged.
			if (EmptyUtils.isEmpty(selectList)) {
				ToastHelper.showToast(R.string.tip_select_file);
			} else {
				isSelectionLastPosition = true;
				// 执行文件管理操作
				OneOSFileManage fileManage = new OneOSFileManage(SearchActivity.this, mLoginSession,
						mRootView, new OneOSFileManage.OnManageCallback() {
							@Override
							public void onComplete(boolean isSuccess, String errorInfo) {
								// Every action except ATTR leads to a delayed refresh, which
								// reruns the search so the list shows the result of the operation.
								if (!action.equals(FileManageAction.ATTR)) {
									// 不是查看属性
									autoPullToRefresh();
								}
							}
						});
				// MORE and BACK only switch the bottom panel between its extended and normal item
				// sets. All other actions go to OneOSFileManage with the selection cast to
				// OneOSFile items.
				if (action.equals(FileManageAction.MORE)) {
					Log.d(TAG, "Manage More======");
					updateSelectAndManagePanel(true);
				}else if (action.equals(FileManageAction.BACK)) {
					updateSelectAndManagePanel(false);
				} else {
					// 根据不同操作执行不同行为
					fileManage.manage(mFileType, action, (ArrayList<OneOSFile>) selectList);
				}
			}
		}

		@Override
		public void onDismiss() {
		}
	};

	/**
	 * Waits 350 ms, then puts the pull-to-refresh view into its refreshing state.
	 */
	public void autoPullToRefresh() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullRefreshListView.setRefreshing();
			}
		}, 350);
	}

	/**
	 * 是否显示“选择面板”和“操作面板”
	 * 
	 * @param isShow
	 */
	private void showSelectAndOperatePanel(boolean isShow) {
		Log.d(TAG, "showSelectAndOperatePanel: isShow = " + isShow);
		if (isShow) {
			// 显示
			mSelectPanel.showPanel(true);
			mManagePanel.showPanel(true);
		} else {
			// 隐藏
			mSelectPanel.hidePanel(true);
			// The select panel and the manage panel use different hide signatures, so the manage
			// panel receives an extra flag.
			mManagePanel.hidePanel(true, true);
		}
	}

	/**
	 * 更新面板信息，“选择面板”与“操作面板”的状态都由列表内容决定
	 */
	private void updateSelectAndManagePanel(boolean showSpecificPannel) {
		// 设置选择面板状态
		mSelectPanel.setOnSelectListener(mFileSelectListener);
		// Shows the selected count against the total number of results.
		mSelectPanel.updateCount(mFileList.size(), mSelectedList.size());
		// 设置操作面板状态
		mManagePanel.setOnOperateListener(mFileManageListener);
		// Passing true requests the panel's specific item set, as used by MORE. False returns it
		// to the normal set.
		mManagePanel.updatePanelItems(mFileType, showSpecificPannel, mSelectedList);
	}

	/**
	 * 搜索功能，使用OneOSSearchAPI这个类
	 */
	private void searchOneOsFile() {
		// 需要刷新TOKEN时延时重试
		if (isNeedRefreshToken()) {
			// While isNeedRefreshToken() reports true, no request is sent. The whole search is
			// retried every 2000 ms until it returns false.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					searchOneOsFile();
				}
			}, 2000);
			return;
		}
		// 开始搜索
		OneOSSearchAPI fileApi = new OneOSSearchAPI(mLoginSession);
		// A new API object and listener are created for each search, so each callback only refers
		// to the request that started it.
		fileApi.setOnFileListListener(new OneOSSearchAPI.OnSearchFileListener() {
			@Override
			public void onStart(String requestApi) {
				showLoading(R.string.seaching_file);
			}
			@Override
			public void onSuccess(String requestApi, ArrayList<OneOSFile> searchList) {
				dismissLoading();
				// A null or empty result leaves mFileList empty, so updateSearchNav shows a count
				// of 0 and the empty view.
				mFileList.clear();
				if (!EmptyUtils.isEmpty(searchList)) {
					mFileList.addAll(searchList);
				}
				// 显示“搜索结果导航”
				updateSearchNav();
				// 列表项变色
				String[] searchKeywords = Utils.searchKeywords(mSearchFilter);
				// The keywords are taken from the same mSearchFilter that was sent, so
				// highlighting matches the shown results.
				mListAdapter.setmSearchFilter(searchKeywords);
				notifyRefreshComplete(true);
			}

			@Override
			public void onFailure(String requestApi, int errorNo, String strMsg) {
				dismissLoading();
				// Error numbers 5001 and 0 show a connection-refused dialog whose button leads to
				// the device page. For -40001, the token is refreshed and the search retried after
				// 2000 ms.
				if (errorNo == 5001
						|| errorNo == 0) {
					new MiDialog.Builder(SearchActivity.this).title(R.string.tips)
					.content(R.string.connection_refused)
							.neutral(R.string.confirm)
					.onNeutral(new MiDialog.SingleButtonCallback() {
						@Override
						public void onClick(MiDialog dialog, DialogAction which) {
							// 跳转到“我的设备”页面
							gotoDeviceActivity(false);
						}
					}).show();
				}else if (errorNo==-40001) {
					TokenManage.getInstance().refreshToken();
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							searchOneOsFile();
						}
					}, 2000);
				} else {
					ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
				}
				// Runs for every failure branch so that the refresh indicator stops even when a
				// retry is pending.
				notifyRefreshComplete(true);
			}
		});
		// The listener is attached before this check, but with an empty filter no request is made,
		// so none of its callbacks fire.
		if (EmptyUtils.isEmpty(mSearchFilter)) {
			// 提示输入搜索内容
			ToastHelper.showToast(getResources().getString(R.string.tip_please_input_search_content));
		} else {
			// 调用“文件搜索接口”
			fileApi.search(mFileType, mSearchFilter);
		}
	}

	private void showSearchLayout() {
		final ClearEditText searchEdit = $(R.id.search_edit);
		// 设置搜索栏提示文字
		if (mFileType.equals(OneOSFileType.PICTURE)) {
			searchEdit.setHint(R.string.hint_search_pic);
		} else if (mFileType.equals(OneOSFileType.VIDEO)) {
			searchEdit.setHint(R.string.hint_search_video);
		} else if (mFileType.equals(OneOSFileType.AUDIO)) {
			searchEdit.setHint(R.string.hint_search_audio);
		} else if (mFileType.equals(OneOSFileType.DOC)) {
			searchEdit.setHint(R.string.hint_search_doc);
		} else if (mFileType.equals(OneOSFileType.PRIVATE)) {
			searchEdit.setHint(R.string.hint_search_private);
		} else if (mFileType.equals(OneOSFileType.PUBLIC)) {
			searchEdit.setHint(R.string.hint_search_public);
		} else {
			searchEdit.setHint(R.string.hint_search_all);
		}

		searchEdit.requestFocus();// 获取焦点
		// The field gets focus first, so the keyboard opens on the search box when the screen
		// appears.
		InputMethodUtils.showKeyboard(this, searchEdit, 200);
		// 回车搜索（enter键的监听）
		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 只在按下时搜索一次，避免按下和抬起各触发一次
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					// The text is read only on ACTION_DOWN of Enter, so one key press starts
					// exactly one search.
					mSearchFilter = String.valueOf(searchEdit.getText());
					InputMethodUtils.hideKeyboard(SearchActivity.this);
					searchOneOsFile();
				}
				// Returning false lets the edit text still handle the key itself.
				return false;
			}
		});
	}

	private void updateSearchNav() {
		mSearchResultTv.setVisibility(View.VISIBLE);
		// The result count is inserted as a string. For example, three results fill the
		// txt_search_result pattern with "3".
		String result = String.format(getResources().getString(R.string.txt_search_result),
				String.valueOf(mFileList.size()));
		mSearchResultTv.setText(result);
		// An empty result shows the empty layout and registers it again as the list's empty view.
		// Otherwise the list is made visible and the empty layout is hidden.
		if (mFileList.isEmpty()) {
			mEmptyLayout.setVisibility(View.VISIBLE);
			mPullRefreshListView.setEmptyView(mEmptyLayout);
		} else {
			mPullRefreshListView.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);
		}

	}

	@Override
	public void onBackPressed() {
		// In multi-select, back hides the panels instead of leaving the screen.
		if (mListAdapter.isMultiChooseModel()) {
			showSelectAndOperatePanel(false);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 跳转到CloudActivity
	 */
	private void gotoSearchDir(String folderPAth) {
		// 启动CloudActivity
		Log.d(TAG, "gotoSearchDir: path = " + folderPAth);
		// The folder always opens with type ALL, whatever mFileType this search used.
		Intent intent = new Intent(this, CloudActivity.class);
		intent.putExtra("type", OneOSFileType.ALL);
		intent.putExtra("path", folderPAth);
		startActivity(intent);
	}

}
