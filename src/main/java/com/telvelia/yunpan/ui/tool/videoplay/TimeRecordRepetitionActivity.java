/*
 * Shows the seven weekdays as a checkable list and edits a weekly repeat pattern. The pattern
 * arrives as the int extra "typeParam", where bit i means weekday label i is checked. Each tap
 * toggles one day. The back button or the system back both pack the checks into a new bitmask and
 * return it with a type code and a display string, then finish the screen.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.RecyclerViewAdapter.CameraRepetitionListAdapter;
import com.telvelia.yunpan.model.camera.RepetitionDate;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.RecyclerLinearLayoutManager;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class TimeRecordRepetitionActivity extends BaseActivity implements View.OnClickListener {
    private CameraRepetitionListAdapter mAdapter;
    private List<RepetitionDate> mRepetitionDateList = new ArrayList<>();
    /**
     * Filled from resources in onCreate before initViews runs, because initWeekdays indexes it. It
     * must hold at least seven labels.
     */
    private static String[] WEEKDAY;
    private int typeParam;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timed_record_repetition);
        Intent intent = getIntent();
        if (intent != null) {
            // Without the extra, typeParam is 0 and every day starts unchecked.
            typeParam = intent.getIntExtra("typeParam", 0);
        }
        WEEKDAY = getResources().getStringArray(R.array.arrayWeek);
        initViews();
        initSystemBarStyle();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Only the title bar's back button is handled; it returns the result just as the
            // system back does.
            case R.id.ibtn_back:
                callbackResult();
                break;
        }
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnBackClickListener(this);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setBackTitle(R.string.title_back);
        titleBackLayout.setTitle(R.string.nav_title_repetition);

        initWeekdays();

        RecyclerView recyclerRepetition = $(R.id.recycler_view);

        recyclerRepetition.addItemDecoration(new HorizontalDividerItemDecoration.Builder(this)
                .colorResId(R.color.line_gray)
                .sizeResId(R.dimen.divider_height)
                .showLastDivider()
                .build());
        recyclerRepetition.setLayoutManager(new RecyclerLinearLayoutManager(this));

        mAdapter = new CameraRepetitionListAdapter(this, mRepetitionDateList);
        recyclerRepetition.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // A null item throws AssertionError, so taps are expected only on existing
                // positions. The whole list is then redrawn to show the toggled checkmark.
                RepetitionDate repetitionDate = mAdapter.getItem(position);
                if (repetitionDate == null)
                    throw new AssertionError();
                repetitionDate.toggleChecked();
                mAdapter.notifyDataSetChanged();
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    private void initWeekdays() {
        for (int i = 0; i < 7; i++) {
            // Tests bit i of the mask, so typeParam 5 (binary 101) checks labels 0 and 2.
            if ((typeParam >> i & 1) == 1) {
                mRepetitionDateList.add(new RepetitionDate(WEEKDAY[i], true));
            } else {
                mRepetitionDateList.add(new RepetitionDate(WEEKDAY[i], false));
            }
        }
    }

    @Override
    public void onBackPressed() {
        callbackResult();
    }

    /**
     * Any exit returns RESULT_OK, even when nothing was changed.
     */
    private void callbackResult() {
        int type = 0;
        typeParam = 0;
        StringBuilder dates = new StringBuilder();

        for (int i = 0; i < mRepetitionDateList.size(); i++) {
            if (mRepetitionDateList.get(i).isChecked()) {
                // Math.pow returns a double, and the compound assignment narrows the sum back to
                // int. Checking labels 0 to 4 gives 1+2+4+8+16 = 31.
                typeParam += Math.pow(2, i);
            }
        }
        // The type codes are 0 for all seven bits (127), 3 for 31, 5 for none, and 4 for any other
        // pattern.
        if (typeParam == 127) {//每天
            type = 0;
            dates = new StringBuilder(getString(R.string.camera_recording_every_day));
        } else if (typeParam == 31) {//周一至周五
            type = 3;
            dates = new StringBuilder(getString(R.string.camera_recording_mon_to_fri));
        } else if (typeParam == 0) {
            type = 5;
            dates = new StringBuilder(getString(R.string.camera_recording_no_day));
        } else {
            type = 4;
            for (int i = 0; i < mRepetitionDateList.size(); i++) {
                if (mRepetitionDateList.get(i).isChecked()) {
                    // For any other pattern, each checked label is followed by a space, so the
                    // string keeps a trailing space.
                    dates.append(WEEKDAY[i]).append(" ");
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("type", type);
        intent.putExtra("type_param", typeParam);
        intent.putExtra("dates", dates.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
