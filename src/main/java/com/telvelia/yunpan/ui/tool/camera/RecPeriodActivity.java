/*
 * Lets the user choose a weekly recording window for one camera and sends it to the server.
 * onCreate reads a CameraInfo from the intent and closes if it is missing. It then loads weekday
 * names, sets up the title bar and the weekday summary, and fills two wheels with the hours 0 to
 * 23. Wheel selections update mPickerStart and mPickerEnd. The repetition row opens another screen
 * whose result rewrites type and typeParam on the same CameraInfo. Saving checks that start is
 * before end and that at least one day is chosen, then calls OneOSUpdateTimingAPI with the hours
 * converted to minutes.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.oneos.api.camera.OneOSUpdateTimingAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.videoplay.TimeRecordRepetitionActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.timepicker.Pickers;
import com.telvelia.yunpan.widget.timepicker.WheelPicker;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecPeriodActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "RecPeriodActivity";
    public static final String EXTRA_CAMERA_INFO = "camera_info";

    /**
     * Starts as a single space, so the custom-day text built by appending labels begins with that
     * space; the every-day and Monday-to-Friday branches replace it entirely.
     */
    private String dates = " ";
    /**
     * Filled in onCreate from arrayWeek; entry i is the label for bit i of typeParam in
     * setWeekdaysText.
     */
    private static String[] WEEKDAY;

    private LoginSession mLoginSession;
    private CameraInfo mCameraInfo;

    private TextView mWeekdaysTextView;
    private WheelPicker mStartTimePicker;
    private WheelPicker mEndTimerPicker;

    /**
     * Hours 0 to 23, which are also the wheel positions; they are multiplied by 60 when saved.
     */
    private int mPickerStart;
    private int mPickerEnd;
    /**
     * Only chooses which success toast is shown after the update.
     */
    boolean updateTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_period);
        initSystemBarStyle();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        Intent intent = getIntent();
        if (intent != null) {
            //判断是否是更新录制时间bucket
            updateTag = intent.getBooleanExtra("updateTAG", false);
            mCameraInfo = (CameraInfo) intent.getSerializableExtra(EXTRA_CAMERA_INFO);
        }
        // Every later step reads mCameraInfo, so the return stops onCreate before the views are
        // built.
        if (mCameraInfo == null) {
            ToastHelper.showToast(R.string.app_exception);
            finish();
            return;
        }
        //初始化“一周中的天数”信息
        WEEKDAY = getResources().getStringArray(R.array.arrayWeek);
        initViews();
        //初始化录制时间选择器的数据
        initTimePickerData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.txt_title_back:
                finish();
                break;
            case R.id.tv_title_right:
                saveSettings();
                break;
            case R.id.layout_repetition:
                Intent intent = new Intent(RecPeriodActivity.this, TimeRecordRepetitionActivity.class);
                // The current day mask is passed as the starting state of the repetition screen.
                int value = mCameraInfo.getTypeParam();
                intent.putExtra("typeParam",value);
                startActivityForResult(intent, 1);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Missing extras fall back to the current values; the returned dates string is shown
            // as is, without rebuilding it from the mask.
            int type = data.getIntExtra("type", mCameraInfo.getType());
            int typeParam = data.getIntExtra("type_param", mCameraInfo.getTypeParam());
            String stringExtra = data.getStringExtra("dates");
            mCameraInfo.setType(type);
            mCameraInfo.setTypeParam(typeParam);
            mWeekdaysTextView.setText(stringExtra);
        }
    }

    //初始化界面元素
    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setBackTitle(R.string.cancel);
        titleBackLayout.setBackVisible(true);
        titleBackLayout.setBackBtnVisible(false);
        titleBackLayout.setRightTxtColor(R.color.blue);
        //若没有录制计划，则为添加；反之则修改
        if (mCameraInfo.getType() == 0 && mCameraInfo.getStartTime() == -1) {
            titleBackLayout.setRightTxt(R.string.confirm);
            titleBackLayout.setTitle(R.string.add_record_time_bucket);
        } else {
            titleBackLayout.setRightTxt(R.string.modify);
            titleBackLayout.setTitle(R.string.update_record_time_bucket);
        }
        //计划类型不为4时，录制开关置为1
        if (mCameraInfo.getType() != 4) {
            mCameraInfo.setTimeSwitch(1);
        }
        titleBackLayout.setOnRightTxtClickListener(this);
        titleBackLayout.setLeftTextOnClickListener(this);


        mWeekdaysTextView = $(R.id.repetition_date);
        setWeekdaysText();
        ((RelativeLayout) $(R.id.layout_repetition)).setOnClickListener(this);

        mStartTimePicker = $(R.id.wheelpicker_start);
        mStartTimePicker.setOnItemSelectedListener(mWheelPickerListener);

        mEndTimerPicker = $(R.id.wheelpicker_end);
        mEndTimerPicker.setOnItemSelectedListener(mWheelPickerListener);

    }

    private void setWeekdaysText() {
        int typeParam = mCameraInfo.getTypeParam();
        // typeParam is read before the branches, so the custom case decodes the original mask.
        // Type 0 forces 127 (all seven low bits set) and type 3 forces 31 (the five low bits).
        if (mCameraInfo.getType() == 0) {
            //录制类型：每天
            dates = getString(R.string.camera_recording_every_day);
            mCameraInfo.setTypeParam(127);
        } else if (mCameraInfo.getType() == 3) {
            //录制类型：周一至周五
            dates = getString(R.string.camera_recording_mon_to_fri);
            mCameraInfo.setTypeParam(31);
        } else {
            //录制类型：自定义
            ArrayList<String> arr = new ArrayList<String>();
            // Bit i selects WEEKDAY[i]; for example, mask 5 (binary 101) yields the first and
            // third labels. Bits beyond the array length are ignored.
            for (int i = 0; i < WEEKDAY.length; i++){
                if (((typeParam >> i) & 1) == 1){
                    arr.add(WEEKDAY[i]);
                }
            }
            for (int j = 0; j < arr.size(); j++){
                dates += arr.get(j) + " ";
            }
        }
        mWeekdaysTextView.setText(dates);
    }

    private void initTimePickerData() {
        ArrayList<Pickers> times = new ArrayList<Pickers>();
        // Position i holds hour i, so setSelectedItemPosition can take an hour value directly.
        for (int i = 0; i < 24; i++) {
            String showId = i + ":00";
            times.add(new Pickers(showId,String.valueOf(i)));
        }
        mStartTimePicker.setData(times);
        mEndTimerPicker.setData(times);

        // A start time of -1 means no stored window. Both wheels then default to the current hour,
        // and saving rejects that until the end wheel is moved later.
        if (mCameraInfo.getStartTime() == -1) {
            Date date = new Date();
            String hour = new SimpleDateFormat("HH").format(date);
            mPickerStart = Integer.parseInt(hour);
            mPickerEnd = Integer.parseInt(hour);
            mStartTimePicker.setSelectedItemPosition(mPickerStart);
            mEndTimerPicker.setSelectedItemPosition(mPickerEnd);
        } else {
            // Stored times are in minutes; integer division drops the remainder, so 570 becomes
            // hour 9.
            mPickerStart = mCameraInfo.getStartTime() / 60;
            mPickerEnd = mCameraInfo.getEndTime() / 60;

            mStartTimePicker.setSelectedItemPosition(mPickerStart);
            mEndTimerPicker.setSelectedItemPosition(mPickerEnd);
        }
    }

    private WheelPicker.OnItemSelectedListener mWheelPickerListener = new WheelPicker.OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelPicker picker, Pickers data, int position) {
            // Both wheels share this listener; the picker id decides which field is updated.
            switch (picker.getId()) {
                case R.id.wheelpicker_start:
                    mPickerStart = Integer.valueOf(data.getShowId());
                    break;
                case R.id.wheelpicker_end:
                    mPickerEnd = Integer.valueOf(data.getShowId());
                    break;
            }
        }
    };

    private void saveSettings(){
        // Equal or reversed hours are rejected, so a window such as 22 to 2 that crosses midnight
        // cannot be saved.
        if(mPickerStart >= mPickerEnd){
            ToastHelper.showToast(getString(R.string.tip_error_camera_time));
            return;
        }
        // A mask of 0 means no day is selected.
        if(mCameraInfo.getTypeParam() == 0){
            ToastHelper.showToast(getString(R.string.camera_recording_no_day));
            return;
        }
        OneOSUpdateTimingAPI oneOSTimingAPI = new OneOSUpdateTimingAPI(mLoginSession);
        oneOSTimingAPI.setOnListener(new OneOSUpdateTimingAPI.OnUpdateTimingListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {
                if (updateTag){
                    ToastHelper.showToast(R.string.success_update_record_timeBucket);
                }else {
                    ToastHelper.showToast(R.string.success_add_record_timeBucket);
                }

                // The screen closes only on success; on failure it stays open with the same values
                // so the user can retry.
                finish();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                ToastHelper.showToast(HttpErrorNo.getResultMsg(false,errorNo, strMsg));
            }
        });
        // Hours are sent as minutes, so hour 9 becomes 540, matching the division by 60 in
        // initTimePickerData.
        oneOSTimingAPI.update(mCameraInfo.getDid(),mCameraInfo.getType(),mCameraInfo.getTypeParam(),mPickerStart*60,mPickerEnd*60,mCameraInfo.getTimeSwitch());
    }
}
