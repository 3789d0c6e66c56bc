/*
 * Shows offline download tasks on two tabs: index 0 holds a QbtTaskFragment and index 1 an
 * AriaTaskFragment, and the "isAriaDownload" intent extra picks which tab opens first. Switching
 * tabs hides the old fragment and shows or adds the new one in R.id.content, and it also sets the
 * tab label colours and underlines. The title bar's right button opens a dialog of three bulk
 * actions; each action is enabled by the current fragment's active or failed task state and is
 * then sent to that fragment. mCurPageIndex is shared state: changFragmentByIndex writes it and
 * the dialog reads it.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.qbt.QbtAction;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.ClickUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class AriaNewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = AriaNewActivity.class.getSimpleName();

    // 下载控制菜单
    private static final int[] TRANS_CONTROL_TITLE = new int[]{
            R.string.clear_transfer_tasks, R.string.retry_failed_tasks, R.string.clear_failed_tasks
    };

    // Views
    private TextView mHttpTaskTv;
    /**
     * Tab labels and their underline views; changFragmentByIndex recolours the labels and toggles
     * the underlines.
     */
    private TextView mBtTaskTv;
    private TextView mHttpTaskLine;
    private TextView mBtTaskLine;

    /**
     * Position in mFragmentList of the shown tab; it also picks which fragment the control dialog
     * queries and acts on.
     */
    private int mCurPageIndex = 0;
    /**
     * Filled once in initFragment, Qbt first and Aria second; the casts in showControlTaskDialog
     * depend on this order.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();
    /**
     * Null until the first switch, so nothing is hidden on the first call.
     */
    private Fragment mCurNavFragment;
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trans_aria_new);
        initSystemBarStyle();
        // initViews must run before initFragment, because changFragmentByIndex touches the tab
        // views outside its try block.
        initViews();
        initFragment();
    }

    @Override
    public void finish() {
        super.finish();
        // The slide animation is set after finishing, so it applies to this activity's exit.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_bt_download: {
                // The tab switch happens only when ClickUtils.isFastClick() returns true;
                // otherwise the click is ignored.
                if (!ClickUtils.isFastClick())
                    return;
                changFragmentByIndex(0);
            }
            break;
            case R.id.nav_link_download: {
                if (!ClickUtils.isFastClick())
                    return;
                changFragmentByIndex(1);
            }
            break;
            default:
                break;
        }
    }

    private void initViews() {
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.title_aria_download);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnClickBack(this);

        // more
        titleLayout.setRightButtonVisible(View.VISIBLE);
        titleLayout.setRightButton(R.drawable.nav_icon_more);
        titleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: more ...");
                showControlTaskDialog();
            }
        });

        // operate
        RelativeLayout btBtn = $(R.id.nav_bt_download, this);
        RelativeLayout httpBtn = $(R.id.nav_link_download, this);
        mHttpTaskTv = $(R.id.text_task_link);
        mBtTaskTv = $(R.id.text_task_bt);
        mHttpTaskLine = $(R.id.line_link);
        mBtTaskLine = $(R.id.line_bt);
    }

    private void initFragment() {

        Intent intent = getIntent();
        // With no intent or no extra, the index stays 0 and the Qbt tab opens.
        if (intent != null) {
            boolean isAria = intent.getBooleanExtra("isAriaDownload", false);
            mCurPageIndex = isAria ? 1 : 0;
        }

        Log.d(TAG, "initFragment: mCur page index is " + mCurPageIndex);

        fragmentManager = getSupportFragmentManager();
        Fragment qbtFragment = new QbtTaskFragment();
        mFragmentList.add(qbtFragment);
        Fragment aria2Fragment = new AriaTaskFragment();
        mFragmentList.add(aria2Fragment);

        // On this first call nothing is shown and the fragment is not yet added, so it is added to
        // R.id.content.
        changFragmentByIndex(mCurPageIndex);
    }

    // 根据index切换 Fragment
    public void changFragmentByIndex(int index) {
        // For an index other than 0 or 1 the tab styles stay unchanged, mFragmentList.get throws,
        // and the catch only logs it.
        if (index == 0) {
            mBtTaskTv.setTextColor(getResources().getColor(R.color.primary));
            mHttpTaskTv.setTextColor(getResources().getColor(R.color.txt_file_gray));
            mBtTaskLine.setVisibility(View.VISIBLE);
            mHttpTaskLine.setVisibility(View.GONE);
        } else if (index == 1) {
            mHttpTaskTv.setTextColor(getResources().getColor(R.color.primary));
            mBtTaskTv.setTextColor(getResources().getColor(R.color.txt_file_gray));
            mHttpTaskLine.setVisibility(View.VISIBLE);
            mBtTaskLine.setVisibility(View.GONE);
        }

        try {
            Fragment fragment = mFragmentList.get(index);
            FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
            // Selecting the tab already shown skips the hide; otherwise the old fragment gets
            // onPause called directly and is then hidden.
            if (mCurNavFragment != null && fragment != mCurNavFragment) {
                mCurNavFragment.onPause();
                beginTransaction.hide(mCurNavFragment);
            }
            mCurNavFragment = fragment;
            mCurPageIndex = index;

            // Example: opened on tab 0 with Qbt added; tapping tab 1 hides Qbt and adds Aria;
            // tapping tab 0 again hides Aria, and because Qbt is already added but hidden it gets
            // onResume and is shown.
            if (fragment.isAdded()) {
                if (!fragment.isVisible()) {
                    fragment.onResume();
                    beginTransaction.show(fragment);
                }
            } else {
                beginTransaction.add(R.id.content, fragment);
            }
            // Allowing state loss lets the commit go through even after the activity state has
            // been saved.
            beginTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    //dialog 选择操作下载的任务
    private void showControlTaskDialog() {
        ArrayList<ListItemGenerator> items = new ArrayList<>();

        // Both flags start false, so if the index matches neither tab every item is disabled.
        boolean activeControl = false;
        boolean failedControl = false;
        if (mCurPageIndex == 0) {
            QbtTaskFragment qbtTaskFragment = (QbtTaskFragment) mFragmentList.get(0);
            activeControl = qbtTaskFragment.haveActiveTask();
            failedControl = qbtTaskFragment.haveFailedTask();
        } else if (1 == mCurPageIndex) {
            AriaTaskFragment ariaTaskFragment = (AriaTaskFragment) mFragmentList.get(1);
            activeControl = ariaTaskFragment.haveActiveTask();
            failedControl = ariaTaskFragment.haveFailedTask();
        }

        // Item 0 (clear tasks) needs an active task, and items 1 and 2 (retry and clear failed)
        // need a failed task; for example, active tasks with no failed ones enable only the first
        // item.
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean isEnable = true;
            int textColor = R.color.text_black_80;
            if (i == 0 && !activeControl) {
                textColor = R.color.txt_disable;
                isEnable = false;
            }
            if (i > 0 && !failedControl) {
                textColor = R.color.txt_disable;
                isEnable = false;
            }
            items.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), textColor, isEnable));
        }

        // The list comes first and a neutral cancel button follows that only dismisses the dialog.
        new MiDialog.Builder(this)
                .itemsCuston(items)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int which, CharSequence text) {
                        dialog.dismiss();
                        // which is the item's position in TRANS_CONTROL_TITLE, and mCurPageIndex
                        // is read again at selection time to find the target fragment.
                        if (mCurPageIndex == 0) {
                            QbtTaskFragment qbtTaskFragment = (QbtTaskFragment) mFragmentList.get(0);
                            if (which == 0) {
                                // Item 0 maps to DELETESHIFT with 1, item 1 to RESUME with 5, and
                                // item 2 to DELETE with 5.
                                qbtTaskFragment.operateAllTask(QbtAction.DELETESHIFT, 1);
                            } else if (which == 1) {
                                qbtTaskFragment.operateAllTask(QbtAction.RESUME, 5);
                            } else {
                                qbtTaskFragment.operateAllTask(QbtAction.DELETE, 5);
                            }
                        } else if (1 == mCurPageIndex) {
                            AriaTaskFragment ariaTaskFragment = (AriaTaskFragment) mFragmentList.get(1);
                            if (which == 0) {
                                // Item 0 passes 3 and item 2 passes 2 to operateAllAriaTask.
                                ariaTaskFragment.operateAllAriaTask(3);
                            } else if (which != 1) {
                                ariaTaskFragment.operateAllAriaTask(2);
                            }
                        }
                    }
                })
                .neutral(R.string.cancel)
                .onNeutral(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
