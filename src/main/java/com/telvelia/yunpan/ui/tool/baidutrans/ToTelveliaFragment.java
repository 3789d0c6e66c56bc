/*
 * Shows a device's Baidu-transfer tasks as a sectioned list: active tasks first, then failed, then
 * completed. It lets the user pause, resume, retry, clear or delete those tasks. One refresh runs
 * as a chain of three requests, running then failed then complete, and only the last one rebuilds
 * the list. The requestComplete flag lets just one chain run at a time. A background UIThread
 * posts a tick every three seconds to the handler, which starts a chain. Lifecycle callbacks
 * start, pause, resume and stop that thread, and every task command calls getAllTask again after
 * it succeeds.
 */
package com.telvelia.yunpan.ui.tool.baidutrans;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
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
import com.telvelia.yunpan.model.RecyclerViewAdapter.DeviceBDTaskAdapter;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskInfo;
import com.telvelia.yunpan.model.baidu.DeviceBDTaskSection;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDGetTaskAPI;
import com.telvelia.yunpan.model.oneos.api.baidu.OneOSBDManageTaskAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class ToTelveliaFragment extends Fragment {

	private static final String TAG = "ToTelveliaFragment";
	/**
	 * Created in onCreateView, paused in onPause, resumed in onResume, and stopped and set to null
	 * in onDestroy.
	 */
	private UIThread mThread;

	private BDTransByDeviceActivity mCurActivity;
	private RecyclerView mRecyclerView;

	/**
	 * Shared with mAdapter by reference, so refreshTransferList changes the adapter's data in
	 * place and then calls notifyDataSetChanged.
	 */
	private ArrayList<DeviceBDTaskSection> mTransTaskList = new ArrayList<>();
	private DeviceBDTaskAdapter mAdapter;
	private EmptyLayout mEmptyLayout;

	/**
	 * These three lists are filled by getTaskList and read by refreshTransferList, operateAllTask
	 * and the have*Task queries.
	 */
	private ArrayList<DeviceBDTaskInfo> mActiveTaskList = new ArrayList<>();
	private ArrayList<DeviceBDTaskInfo> mCompleteTaskList = new ArrayList<>();
	private ArrayList<DeviceBDTaskInfo> mFailedTaskList = new ArrayList<>();

	private static final int MSG_REFRESH_UI = 10;

	private static final int TYPE_TRANSFER_REMOTE_ADD = 2;

	// task status values
	private static final int TASK_WAITING = 0;
	private static final int TASK_RUNNING = 1;
	private static final int TASK_PENDING = 3;
	private static final int TASK_PAUSED = 4;
	private static final int TASK_FAILED = 6;

	// task commands
	private static final int TASK_CMD_PAUSE = 1;
	private static final int TASK_CMD_RESUME = 2;
	private static final int TASK_CMD_CANCEL = 2;
	private static final int TASK_CMD_REFRESH_FAILED = 4;
	private static final int TASK_CMD_CLEAR = 7;

	// section header types
	private static final int TASK_TYPE_PROCESS = 1;
	private static final int TASK_TYPE_COMPLETE = 2;
	private static final int TASK_TYPE_FAILED = 3;

	// task list query status
	private static final int TASK_STATUS_RUNNING = 1;
	private static final int TASK_STATUS_COMPLETE = 2;
	private static final int TASK_STATUS_FAILED = 3;

	/**
	 * Fixed at 2 and passed both to the adapter and to every task request as the transfer type.
	 */
	private int mTransType = TYPE_TRANSFER_REMOTE_ADD;

	/**
	 * Gate for the refresh chain: getAllTask starts a chain only while this is true and sets it to
	 * false. It becomes true again when the complete list arrives, after a failed request's
	 * delayed retry, or in onResume.
	 */
	private boolean requestComplete = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_nav_baidu_transfer, container, false);
		initViews(root);
		startRefreshUIThread();
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Opens the gate before getAllTask, so resuming always starts a fresh chain even if an
		// earlier chain never finished.
		requestComplete = true;
		getAllTask();
		resumeRefreshUIThread();
	}


	@Override
	public void onPause() {
		super.onPause();
		pauseRefreshUIThread();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRefreshUIThread();
	}

	private void initViews(View root) {
		mCurActivity = (BDTransByDeviceActivity) getActivity();
		initEmptyLayout(root);

		mRecyclerView = (RecyclerView) mCurActivity.$(root, R.id.recycler_view);
		mRecyclerView.setLayoutManager(new RecyclerLinearLayoutManager(mCurActivity));
		mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mCurActivity)
				.colorResId(R.color.line_gray)
				.sizeResId(R.dimen.line_common_weight)
				.showLastDivider()
				.build());
		mAdapter = new DeviceBDTaskAdapter(mCurActivity, mTransTaskList, mTransType);
		mRecyclerView.setAdapter(mAdapter);

		initAdapter();
	}

	private void initEmptyLayout(View root) {
		mEmptyLayout = mCurActivity.$(root, R.id.layout_empty, View.GONE);
		mEmptyLayout.setEmptyImage(R.drawable.pic_transmit_empty);
		mEmptyLayout.setEmptyContent(R.string.tip_no_upload_telvelia);
	}

	private void initAdapter() {
		mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {

			}
		});

		mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
			@Override
			public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
				// The control icon and the progress bar on a task row both change the task
				// according to its status: 0, 1 or 3 sends pause (1), 4 sends resume (2), 6 sends
				// retry (4), and any other status does nothing.
				if (view.getId() == R.id.iv_control || view.getId() == R.id.progress) {
					DeviceBDTaskSection sectionItem = mAdapter.getItem(position);
					if (sectionItem == null) {
						return;
					}
					DeviceBDTaskInfo taskInfo = (DeviceBDTaskInfo) sectionItem.t;
					if(taskInfo == null){
						return;
					}
					int status = taskInfo.getStatus();
					int taskId = taskInfo.getId();
					//暂停
					if (TASK_RUNNING == status || TASK_PENDING == status || TASK_WAITING == status) {
						operateTask(taskId, TASK_CMD_PAUSE);
					} else if (TASK_PAUSED == status) {
						operateTask(taskId, TASK_CMD_RESUME);
					} else if (TASK_FAILED == status) {
						operateTask(taskId, TASK_CMD_REFRESH_FAILED);
					}
				} else if (view.getId() == R.id.tv_header_right) {
					DeviceBDTaskSection section = mAdapter.getItem(position);
					if(section == null || (!section.isHeader)) {
						return;
					}
					// A process header runs a pause-all or resume-all that depends on its control
					// text. A failed or complete header passes its own type (3 or 2) to
					// clearAllTask, which sends it as the clean target.
					int headTaskType = mAdapter.getItem(position).headerType;
					if (TASK_TYPE_PROCESS == headTaskType) {
						String rightText = section.ctrlTitle.toString();
						if (rightText.equals(getResources().getString(R.string.txt_task_pause))) {
							operateAllTask(TASK_CMD_PAUSE);
						} else if (rightText.equals(getResources().getString(R.string.txt_task_continue))) {
							operateAllTask(TASK_CMD_RESUME);
						}
					} else {
						clearAllTask(headTaskType, TASK_CMD_CANCEL);
					}
				}
			}
		});

		mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int i) {
				final DeviceBDTaskSection section = mAdapter.getItem(i);
				// Long-pressing a header is consumed without a dialog. Confirming the dialog on a
				// task row sends command 7 for that single task.
				if (section.isHeader) {
					return true;
				}
				new MiDialog.Builder(mCurActivity)
						.title(R.string.tips)
						.content(R.string.confirm_del_task_to_oneos)
						.positive(R.string.confirm).onPositive(new MiDialog.SingleButtonCallback() {
					@Override
					public void onClick(MiDialog dialog, DialogAction which) {
						dialog.dismiss();
						int id = ((DeviceBDTaskInfo) section.t).getId();
						operateTask(id, TASK_CMD_CLEAR);
					}
				}).negative(R.string.cancel).onNegative(new MiDialog.SingleButtonCallback() {
					@Override
					public void onClick(MiDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				}).show();
				return true;
			}
		});

	}


	private void startRefreshUIThread() {
		// Builds a new thread only when none exists or the previous one has ended, because a Java
		// Thread cannot be started twice.
		if (null == mThread || !mThread.isAlive()) {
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
		if (mThread != null) {
			mThread.resumeThread();
		}
	}

	private void stopRefreshUIThread() {
		if (mThread != null) {
			mThread.stopThread();
			mThread = null;
		}
	}

	private synchronized void refreshTransferList() {
		Log.e(TAG, "#######################");
		mTransTaskList.clear();
		// Runs after the clear so the shared list is already emptied. The return comes before
		// getString, which needs an attached fragment.
		if(!isAdded()) return;

		List<DeviceBDTaskSection> activeTask = new ArrayList<>();
		List<DeviceBDTaskSection> completeTask = new ArrayList<>();
		List<DeviceBDTaskSection> failedTask = new ArrayList<>();
		boolean isManual = false;

		if (!EmptyUtils.isEmpty(mActiveTaskList)) {
			for(DeviceBDTaskInfo taskInfo :mActiveTaskList){
				// Tasks with failed status (6) are left out of the active section, because the
				// failed query supplies them.
				if(taskInfo == null || taskInfo.getStatus() == TASK_FAILED){
					continue;
				}
				DeviceBDTaskSection uploadSection = new DeviceBDTaskSection(taskInfo);
				activeTask.add(uploadSection);
			}
			// True when any of the three lists has entries. Every header built below gets this
			// value.
			isManual = true;
		}

		if (!EmptyUtils.isEmpty(mCompleteTaskList)) {
			for(DeviceBDTaskInfo taskInfo :mCompleteTaskList){
				if(taskInfo == null){
					continue;
				}
				DeviceBDTaskSection uploadSection = new DeviceBDTaskSection(taskInfo);
				completeTask.add(uploadSection);
			}
			isManual = true;
		}

		if (!EmptyUtils.isEmpty(mFailedTaskList)) {
			for(DeviceBDTaskInfo taskInfo :mFailedTaskList){
				if(taskInfo == null){
					continue;
				}
				DeviceBDTaskSection failedSection = new DeviceBDTaskSection(taskInfo);
				failedTask.add(failedSection);
			}
			isManual = true;
		}

		boolean isPause = false;
		// A single paused task switches the active header's control text to resume. For example,
		// three active tasks with statuses 1, 4 and 0 give resume, and statuses 1, 1 and 0 give
		// pause.
		for(DeviceBDTaskSection lSection : activeTask){
			if(lSection.t.getStatus() == TASK_PAUSED){
				isPause = true;
				break;
			}
		}
		String ctrlTitle = isPause? getString(R.string.resume) : getString(R.string.pause);
		DeviceBDTaskSection activeSection = new DeviceBDTaskSection(TASK_TYPE_PROCESS, isManual, String.format(getString(R.string.fmt_transfer),
				activeTask.size()), ctrlTitle);
		// A header is added only together with its tasks. Two active tasks and one failed task
		// give five entries: the process header, two rows, the failed header and one row.
		if (!activeTask.isEmpty()) {
			mTransTaskList.add(activeSection);
			mTransTaskList.addAll(activeTask);
		}

		DeviceBDTaskSection clearFailedSection = new DeviceBDTaskSection(TASK_TYPE_FAILED, isManual, String.format(getString(R.string.fmt_upload_oneos), failedTask.size()),
				getString(R.string.clear));
		if (!failedTask.isEmpty()) {
			mTransTaskList.add(clearFailedSection);
			mTransTaskList.addAll(failedTask);
		}

		DeviceBDTaskSection clearFinishSection = new DeviceBDTaskSection(TASK_TYPE_COMPLETE, isManual, String.format(getString(R.string.fmt_finish), completeTask.size()),
				getString(R.string.clear));
		if (!completeTask.isEmpty()) {
			mTransTaskList.add(clearFinishSection);
			mTransTaskList.addAll(completeTask);
		}

		mAdapter.notifyDataSetChanged();

		// Shows the empty layout instead of the list when no section has any tasks.
		if (mTransTaskList.isEmpty()) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			mRecyclerView.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);
		}
	}

	private void getAllTask() {
		// When a chain is already running, periodic ticks and command callbacks do nothing here,
		// so requests for the three lists never overlap.
		if (requestComplete) {
			requestComplete = false;
			getTaskList(TASK_STATUS_RUNNING);
		}
	}

	/**
	 * 请求操作任务
	 */
	private void operateTask(int taskID, int cmd) {
		LoginSession loginSession = LoginManage.getInstance().getLoginSession();
		// A new API object and listener are made for each call, so each command shows and
		// dismisses its own loading indicator.
		OneOSBDManageTaskAPI api = new OneOSBDManageTaskAPI(loginSession);
		api.setOnListener(new OneOSBDManageTaskAPI.OnGetTaskListener() {
			@Override
			public void onStart(String reqString) {
				mCurActivity.showLoading(R.string.loading, true);
			}

			@Override
			public void onSuccess(String reqString) {
				mCurActivity.dismissLoading();
				// Reloads the lists after a successful command, but only when no refresh chain is
				// running at that moment.
				getAllTask();
			}

			@Override
			public void onFailure(String reqString, int responseCode, String responseBody) {
				mCurActivity.dismissLoading();
				ToastHelper.showToast(HttpErrorNo.getBaiduMsg(responseCode, responseBody));
			}
		});
		api.cmd(mTransType, taskID, cmd);
	}

	public void operateAllTask(int action) {
		// The loops below read a copy of the member list, so their own iteration does not go
		// through the list that getTaskList clears and refills.
		ArrayList<DeviceBDTaskInfo> tempList = new ArrayList<>();

		if (action == TASK_CMD_PAUSE) {
			tempList.clear();
			tempList.addAll(mActiveTaskList);
			for (DeviceBDTaskInfo taskInfo : tempList) {
				int taskId = taskInfo.getId();
				int status = taskInfo.getStatus();
				// Each matching task gets its own request. With three running tasks, three
				// operateTask calls go out and each shows the loading indicator.
				if (status == TASK_WAITING || status == TASK_RUNNING || status == TASK_PENDING) {
					operateTask(taskId, TASK_CMD_PAUSE);
				}
			}
		}

		if (action == TASK_CMD_RESUME) {
			tempList.clear();
			tempList.addAll(mActiveTaskList);
			for (DeviceBDTaskInfo taskInfo : tempList) {
				int taskId = taskInfo.getId();
				if (taskInfo.getStatus() == TASK_PAUSED) {
					operateTask(taskId, TASK_CMD_RESUME);
				}
			}
		}

		if (action == TASK_CMD_REFRESH_FAILED) {
			tempList.clear();
			tempList.addAll(mFailedTaskList);
			for (DeviceBDTaskInfo taskInfo : tempList) {
				int taskId = taskInfo.getId();
				operateTask(taskId, TASK_CMD_REFRESH_FAILED);
			}
		}
		// Tries to refresh right away, although the commands sent above may still be running.
		getAllTask();
	}

	public void clearAllTask(int taskType, int action) {
		// Sends nothing unless action equals TASK_CMD_CANCEL.
		if (TASK_CMD_CANCEL == action) {
			LoginSession loginSession = LoginManage.getInstance().getLoginSession();
			OneOSBDManageTaskAPI api = new OneOSBDManageTaskAPI(loginSession);
			api.setOnListener(new OneOSBDManageTaskAPI.OnGetTaskListener() {
				@Override
				public void onStart(String reqString) {
					mCurActivity.showLoading(R.string.loading, true);
				}

				@Override
				public void onSuccess(String reqString) {
					mCurActivity.dismissLoading();
					getAllTask();
				}

				@Override
				public void onFailure(String reqString, int responseCode, String responseBody) {
					mCurActivity.dismissLoading();
					ToastHelper.showToast(HttpErrorNo.getBaiduMsg(responseCode, responseBody));

				}
			});
			api.clean(mTransType, taskType);
		}
	}

	/**
	 * 请求任务列表
	 */
	private void getTaskList(final int status) {
		// While the activity needs a token refresh, this retries the same status every 2000 ms.
		// The gate stays closed in the meantime, so periodic ticks are skipped.
		if (mCurActivity.isNeedRefreshToken()) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getTaskList(status);
				}
			}, 2000);
			return;
		}
		LoginSession loginSession = LoginManage.getInstance().getLoginSession();
		OneOSBDGetTaskAPI api = new OneOSBDGetTaskAPI(loginSession);
		api.setOnListener(new OneOSBDGetTaskAPI.OnGetTaskListener() {
			@Override
			public void onStart(String reqString) {
			}

			@Override
			public void onSuccess(String reqString, ArrayList<DeviceBDTaskInfo> taskList) {
				Log.d(TAG, "onSuccess: " + taskList.toString());
				// The callback for each status starts the next request: running leads to failed,
				// failed leads to complete, and complete rebuilds the list and opens the gate
				// again. If the chain stops partway, the lists already fetched keep their new
				// contents, but nothing is shown until complete arrives.
				if (TASK_STATUS_RUNNING == status) {
					mActiveTaskList.clear();
					mActiveTaskList.addAll(taskList);
					Log.d(TAG, "onSuccess: get active task ========================================");
					getTaskList(TASK_STATUS_FAILED);
				} else if (TASK_STATUS_COMPLETE == status) {
					mCompleteTaskList.clear();
					mCompleteTaskList.addAll(taskList);
					requestComplete = true;
					refreshTransferList();
					Log.d(TAG, "onSuccess: get complete task ======================================");
				} else if (TASK_STATUS_FAILED == status) {
					mFailedTaskList.clear();
					mFailedTaskList.addAll(taskList);
					Log.d(TAG, "onSuccess: get failed task ========================================");
					getTaskList(TASK_STATUS_COMPLETE);
				}

			}

			@Override
			public void onFailure(String reqString, int responseCode, String responseBody) {
				// On any failure, after two seconds the whole chain restarts from the running
				// list. This happens only while the fragment is still attached, and the gate is
				// reopened first.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!isAdded()) {
							return;
						}
						requestComplete = true;
						getAllTask();
					}
				}, 2000);
			}
		});
		api.getTask(mTransType, status);
	}

	public boolean haveFailedTask() {
		// True when the last failed-status query returned any tasks.
		return !EmptyUtils.isEmpty(mFailedTaskList);
	}

	public boolean haveActiveTask() {
		return !EmptyUtils.isEmpty(mActiveTaskList);
	}

	/**
	 * Sends a refresh tick every 3000 ms from a background thread. The actual requests run on the
	 * thread that owns the handler.
	 */
	public class UIThread extends Thread {

		private volatile boolean stop = false;
		private volatile boolean pause = false;

		@Override
		public void run() {
			while (!stop) {

				try {
					synchronized (this) {
						// Waiting on this object's monitor lets resumeThread, which holds the same
						// monitor, wake the thread with notify.
						if (pause) {
							this.wait();
						}
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
					// An interrupt while waiting ends the thread at once.
					return;
				}

				try {
					Message message = new Message();
					message.what = MSG_REFRESH_UI;
					handler.sendMessage(message);
					Thread.sleep(3000);
				} catch (Exception e) {
					// An interrupt during sleep is caught here, and the loop then checks stop.
					e.printStackTrace();
				}
			}

		}

		public void resumeThread() {
			synchronized (this) {
				Log.d(TAG, "Resume refresh UI thread...");
				pause = false;
				this.notify();
			}
		}

		public void pauseThread() {
			// Only sets the flag without notifying, so the thread sees it on its next pass after
			// the current sleep.
			pause = true;
		}

		public void stopThread() {
			stop = true;
			// The interrupt breaks out of sleep or wait. The exception is caught and the thread then
			// ends.
			this.interrupt();
		}
	}

	/**
	 * Built with no looper argument, so it runs messages on the looper of the thread that creates
	 * the fragment. The ticks from UIThread therefore reach getAllTask on that thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REFRESH_UI) {
				getAllTask();
			}

			super.handleMessage(msg);
		}

	};
}
