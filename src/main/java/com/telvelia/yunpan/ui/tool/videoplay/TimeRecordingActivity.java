/*
 * Shows and edits the timed-recording schedule of one camera, whose id arrives as the "did" intent
 * extra. Each onResume calls getCameraInfo, which fetches the camera settings, keeps the first
 * returned camera in mCameraInfo as the list's only row, and calls updateUI to choose between the
 * list and the empty view. A row tap or the add button opens RecPeriodActivity to edit or create
 * the schedule. The row switch resends the stored schedule with a new on/off flag, and a long
 * press confirms and then clears the schedule through OneOSUpdateTimingAPI. Both update calls and
 * the add button read mCameraInfo, so they rely on a load having finished.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Switch;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.RecyclerViewAdapter.CameraTimeRecordAdapter;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSUpdateTimingAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.camera.RecPeriodActivity;
import com.telvelia.yunpan.widget.EmptyLayout;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TimeRecordingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "TimeRecordingActivity";

    private TitleBackLayout mTitleLayout;
    private EmptyLayout mEmptyLayout;
    private RecyclerView mRecyclerView;
    private CameraTimeRecordAdapter mAdapter;

    private LoginSession mLoginSession;
    /**
     * Camera id read from the intent; onCreate shows an error toast and finishes when it is null
     * or empty, and getCameraInfo passes it to the info request.
     */
    private String did;
    /**
     * Rebuilt on each long press as "HH:mm-HH:mm" or as the all-day text, and shown as the content
     * of the delete dialog.
     */
    private String timeBucket; // 时间段描述
    /**
     * Given to the adapter when it is created; getCameraInfo refills this same list in place and
     * then notifies the adapter.
     */
    private List<CameraInfo> mTimeRecordList = new ArrayList<>();
    /**
     * Settings of the camera on screen; null until the first successful load, replaced on every
     * later load, and edited in place after a delete.
     */
    private CameraInfo mCameraInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timed_recording);
        initSystemBarStyle();
        Intent intent = getIntent();
        if (intent != null) {
            did = intent.getStringExtra("did");
        }
        if (did == null || did.isEmpty()) {
            ToastHelper.showToast(R.string.app_exception);
            finish();
        }
        // Taken before initView; getCameraInfo sends nothing while it is null.
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in RecPeriodActivity appear when the user comes
        // back.
        getCameraInfo();
    }

    private void initView() {
        initTitleLayout();
        initEmptyLayout();
        initAdapter();
    }

    private void initTitleLayout() {
        mTitleLayout = $(R.id.layout_title);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setTitle(R.string.timed_recording_setup);
        // Starts hidden and is shown only by updateUI when there is no schedule, so a schedule can
        // be added only when none exists.
        mTitleLayout.setRightButtonVisible(View.GONE);
        mTitleLayout.setRightButton(R.drawable.nav_icon_add);
        mTitleLayout.setOnRightClickListener(this);
    }

    private void initEmptyLayout() {
        mEmptyLayout = $(R.id.layout_empty, View.GONE);
        mEmptyLayout.setEmptyImage(R.drawable.pic_timerecord_empty);
        mEmptyLayout.setEmptyContent(R.string.txt_timerecord_empty);
    }

    private void initAdapter() {
        mRecyclerView = $(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.divider_height)
                .showLastDivider()
                .build());
        RecyclerLinearLayoutManager linearLayoutManager = new RecyclerLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mAdapter = new CameraTimeRecordAdapter(this, mTimeRecordList);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                CameraInfo cameraInfo = (CameraInfo) adapter.getItem(position);
                // Opens RecPeriodActivity for the tapped row and sets updateTAG, which the add
                // button in onClick does not send.
                Intent intent = new Intent(TimeRecordingActivity.this, RecPeriodActivity.class);
                intent.putExtra("camera_info", cameraInfo);
                intent.putExtra("updateTAG", true);
                startActivity(intent);
            }
        });
        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.btn_switch) {
                    // The switch has already toggled when this runs, so isChecked gives the state
                    // the user chose; doOffOn sends it for mCameraInfo, the list's only row.
                    Switch aSwitch = (Switch) view;
                    Log.d(TAG, "onItemChildClick: " + aSwitch.isChecked());
                    doOffOn(aSwitch.isChecked());
                }
           }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                CameraInfo cameraInfo = (CameraInfo) adapter.getItem(position);
                // A negative start time means all day; otherwise both ends are minutes of the day,
                // e.g. 480 and 1020 give "08:00-17:00".
                if (cameraInfo.getStartTime() < 0) {
                    timeBucket = getString(R.string.camera_recording_all_day);
                } else {
                    timeBucket = formatMinute(cameraInfo.getStartTime()) + "-" + formatMinute(cameraInfo.getEndTime());
                }
                new MiDialog.Builder(TimeRecordingActivity.this)
                        .title(R.string.tip_delete_time_record)
                        .content(timeBucket)
                        .positive(R.string.confirm)
                        .onPositive(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MiDialog midialog, @NonNull DialogAction action) {
                                // The dialog is closed before the request starts; the delete's
                                // result is reported only by toast.
                                midialog.dismiss();
                                deleteTimeRecord();
                            }
                        })
                        .negative(R.string.cancel)
                        .show();
                // Returning true marks the long press as handled.
                return true;
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        // Draws the still empty list until getCameraInfo fills it.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_title_right: // RecPeriodActivity
                Intent intent = new Intent(this, RecPeriodActivity.class);
                // mCameraInfo is set by the time this runs, because updateUI makes this button
                // visible only after a load has assigned it.
                intent.putExtra("camera_info", mCameraInfo);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /**
     * 时间格式化
     * @param minute    分钟数
     */
    @SuppressLint("DefaultLocale")
    private String formatMinute(int minute) {
        // Splits a minute count into hours and minutes, e.g. 605 gives 10 and 5 and so "10:05";
        // counts of 1440 or more give hours above 23.
        int hour = minute / 60;
        minute = minute % 60;
        return String.format("%02d:%02d", hour, minute);
    }

    private void updateUI() {
        // Type 0 with start time -1 is the no-schedule state that deleteTimeRecord writes; in that
        // case the empty view and the add button replace the row.
        if (mCameraInfo.getType() == 0 && mCameraInfo.getStartTime() == -1) {
            mRecyclerView.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mTitleLayout.setRightButtonVisible(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            mTitleLayout.setRightButtonVisible(View.GONE);
        }
    }

    /**
     * 开关
     */
    private void doOffOn(final boolean isOn) {
        OneOSUpdateTimingAPI api = new OneOSUpdateTimingAPI(mLoginSession);
        api.setOnListener(new OneOSUpdateTimingAPI.OnUpdateTimingListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                // isOn is captured by the listener so the toast matches the value that was sent.
                if (isOn) {
                    ToastHelper.showToast(R.string.success_update_record_on);
                } else {
                    ToastHelper.showToast(R.string.success_update_record_off);
                }
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        // Resends the stored type, parameter and times unchanged; only the last argument varies, 1
        // for on and 0 for off.
        api.update(mCameraInfo.getDid(), mCameraInfo.getType(), mCameraInfo.getTypeParam(), mCameraInfo.getStartTime(), mCameraInfo.getEndTime(), isOn ? 1 : 0);
    }

    /**
     * 删除定时录像
     */
    private void deleteTimeRecord() {
        // Sends the empty-schedule values that updateUI checks for (type 0, start -1). They are
        // written to mCameraInfo only once the device took them, so a failed request keeps the
        // schedule that the row shows and that the switch sends.
        OneOSUpdateTimingAPI api = new OneOSUpdateTimingAPI(mLoginSession);
        api.setOnListener(new OneOSUpdateTimingAPI.OnUpdateTimingListener() {
            @Override
            public void onStart(String tag) {
            }

            @Override
            public void onSuccess(String tag) {
                mCameraInfo.setStartTime(-1);
                mCameraInfo.setEndTime(0);
                mCameraInfo.setType(0);
                mCameraInfo.setTimeSwitch(0);
                mAdapter.notifyDataSetChanged();
                updateUI();
                ToastHelper.showToast(R.string.tip_delete_success);
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        api.update(mCameraInfo.getDid(), 0, mCameraInfo.getTypeParam(), -1, 0, 0);
    }

    /**
     * 获取摄像机设置信息
     */
    private void getCameraInfo() {
        // Without a session no request is sent, and the screen keeps its current state.
        if (mLoginSession == null) {
            return;
        }
        OneOSListCameraAPI api = new OneOSListCameraAPI(mLoginSession);
        api.setListener(new OneOSListCameraAPI.OnListCameraListener() {
            @Override
            public void onStart(String tag) {
                // The loading indicator shown here is dismissed in both onSuccess and onFailure.
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String tag, ArrayList<CameraInfo> cameraList) {
                dismissLoading();
                // An empty result leaves no camera to show, so the screen closes with an error
                // toast.
                if (cameraList.isEmpty()) {
                    ToastHelper.showToast(R.string.app_exception);
                    TimeRecordingActivity.this.finish();
                    return;
                }
                // The list is cleared first, so each resume shows a single row instead of
                // appending another copy.
                mTimeRecordList.clear();
                // Only the first camera is used, and the same object becomes both mCameraInfo and
                // the row, so edits to one show in the other.
                mCameraInfo = cameraList.get(0);
                mTimeRecordList.add(mCameraInfo);
                mAdapter.notifyDataSetChanged();
                updateUI();
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                dismissLoading();
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false, errorNo, strMsg));
            }
        });
        // Passes the camera id from the intent to the info request.
        api.info(did);
    }
}
