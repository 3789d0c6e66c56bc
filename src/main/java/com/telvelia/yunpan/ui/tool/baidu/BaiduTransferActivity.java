/*
 * Hosts three transfer lists, to Telvelia, to Baidu and offline downloads, as fragments in
 * R.id.content, switched by three tabs. initFragment builds them in a fixed order, removes any
 * copies the FragmentManager restored under the tags "0" to "2", and shows index 0.
 * changFragmentByIndex restyles the tabs, hides the current fragment and shows or adds the target,
 * recording it in mCurNavFragment and mCurPageIndex. The title's more button opens a menu with
 * three actions: clear active tasks, retry failed tasks and clear failed tasks. The current
 * fragment's active and failed task checks decide which actions are enabled, and the chosen one is
 * sent to that fragment according to mCurPageIndex.
 */
package com.telvelia.yunpan.ui.tool.baidu;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.eli.midialog.DialogAction;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class BaiduTransferActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BaiduTransferActivity.class.getSimpleName();

    /**
     * The order of this array matches the menu's which index: 0 clear active, 1 retry failed, 2
     * clear failed. Item 0 is enabled by active tasks, items 1 and 2 by failed tasks.
     */
    private static final int[] TRANS_CONTROL_TITLE = {
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks
    };

    /**
     * Assigned in initFragment, which must run before any call to changFragmentByIndex.
     */
    private FragmentManager fragmentManager;
    /**
     * Fixed order: 0 TransToTelveliaFragment, 1 TransToBaiduFragment, 2 OfflineDownloadFragment.
     * onClick and the dialog cast by these indexes, so a different order throws
     * ClassCastException.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();
    /**
     * Index of the shown fragment; it selects which fragment the menu queries and which one
     * receives the chosen action.
     */
    private int mCurPageIndex = 0;
    /**
     * Null until the first switch; it is the fragment hidden on the next switch to a different
     * tab.
     */
    private Fragment mCurNavFragment;

    /**
     * Tab labels and their underline views, recoloured and toggled together for each position in
     * changFragmentByIndex.
     */
    private TextView mUploadTelveliaTv;
    private TextView mOfflineDownloadTv;
    private TextView mUploadBaiduTv;
    private TextView mUploadTelveliaLine;
    private TextView mUploadBaiduLine;
    private TextView mOfflineDownloadLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_transfer);
        initSystemBarStyle();

        // initView must come first because initFragment calls changFragmentByIndex, which styles
        // the tab views assigned there.
        initView();
        initFragment();
    }

    private void initView() {
        initTitleLayout();

        mUploadTelveliaTv = $(R.id.text_upload_telvelia);
        mUploadBaiduTv = $(R.id.text_upload_baidu);
        mOfflineDownloadTv = $(R.id.text_offline_download);

        $(R.id.nav_upload_telvelia, this);
        $(R.id.nav_upload_baidu, this);
        $(R.id.nav_offline_download, this);

        mUploadTelveliaLine = $(R.id.line_upload_telvelia);
        mUploadBaiduLine = $(R.id.line_upload_baidu);
        mOfflineDownloadLine = $(R.id.line_offline_download);
    }

    private void initTitleLayout(){
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.title_trans);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduTransferActivity.this.finish();
            }
        });

        titleBackLayout.setRightTxtVisible(View.GONE);
        titleBackLayout.setRightButton(R.drawable.nav_icon_more);
        titleBackLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showControlTaskDialog();
            }
        });
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        mCurPageIndex = 0;

        TransToTelveliaFragment transTorTelveliaMgr = new TransToTelveliaFragment();
        mFragmentList.add(transTorTelveliaMgr);

        TransToBaiduFragment transToBaiduFragment = new TransToBaiduFragment();
        mFragmentList.add(transToBaiduFragment);

        OfflineDownloadFragment offlineDownloadFragment = new OfflineDownloadFragment();
        mFragmentList.add(offlineDownloadFragment);

        // After the activity is recreated, the FragmentManager restores the old fragments under
        // the tags "0" to "2". They are removed here so that only the fresh instances in
        // mFragmentList end up in R.id.content.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < mFragmentList.size(); i++) {
            Fragment restored = fragmentManager.findFragmentByTag(String.valueOf(i));
            if (null != restored) {
                transaction.remove(restored);
            }
        }
        // Transactions run in commit order, so this removal takes effect before the add queued by
        // the following switch.
        transaction.commitAllowingStateLoss();

        changFragmentByIndex(mCurPageIndex);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.nav_upload_telvelia:
                changFragmentByIndex(0);
                break;
            case R.id.nav_upload_baidu:
                changFragmentByIndex(1);
                break;
            case R.id.nav_offline_download:
                changFragmentByIndex(2);
                break;

        }
    }

    /**
     * Highlights the tab for position and shows its fragment. Any value other than 0 or 1 styles
     * the offline tab, and values outside 0 to 2 then fail in mFragmentList.get and end in the
     * catch block. Example: the first switch from 0 to 2 hides fragment 0 and adds fragment 2 with
     * the tag "2".
     */
    public void changFragmentByIndex(int position) {
        if (position == 0) {
            mUploadTelveliaTv.setTextColor(getResources().getColor(R.color.primary));
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.txt_file_gray));
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.txt_file_gray));

            mUploadTelveliaLine.setVisibility(View.VISIBLE);
            mUploadBaiduLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.GONE);
        } else if (position == 1) {
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.primary));
            mUploadTelveliaTv.setTextColor(getResources().getColor(R.color.txt_file_gray));
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.txt_file_gray));

            mUploadBaiduLine.setVisibility(View.VISIBLE);
            mUploadTelveliaLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.GONE);
        } else {
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.primary));
            mUploadTelveliaTv.setTextColor(getResources().getColor(R.color.txt_file_gray));
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.txt_file_gray));

            mUploadBaiduLine.setVisibility(View.GONE);
            mUploadTelveliaLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.VISIBLE);
        }

        try {
            Fragment targetFragment = mFragmentList.get(position);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Tapping the tab already shown leaves its fragment alone. Hiding does not change a
            // fragment's lifecycle state, so onPause is called directly to let it react to being
            // hidden.
            if (null != mCurNavFragment && targetFragment != mCurNavFragment) {
                mCurNavFragment.onPause();
                transaction.hide(mCurNavFragment);
            }
            // Recorded before the commit so the menu sees the new index right away.
            mCurNavFragment = targetFragment;
            mCurPageIndex = position;
            // A fragment already added is shown again, with a direct onResume, only if it is
            // hidden; a fragment not yet added is added with its index as the tag that
            // initFragment looks for on recreation.
            if (targetFragment.isAdded()) {
                if (!targetFragment.isVisible()) {
                    targetFragment.onResume();
                    transaction.show(targetFragment);
                }
            } else {
                transaction.add(R.id.content, targetFragment, String.valueOf(position));
            }
            // Allows a switch after the state has been saved without throwing, at the cost of the
            // change not being saved.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    /**
     * Builds the menu from the current fragment's task state. The casts depend on mFragmentList
     * keeping its fixed order of three fragment types.
     */
    private void showControlTaskDialog() {
        ArrayList<ListItemGenerator> listItems = new ArrayList<ListItemGenerator>();
        boolean hasActiveTask = false;
        boolean hasFailedTask = false;
        if (0 == mCurPageIndex) {
            TransToTelveliaFragment transToTelveliaFragment = (TransToTelveliaFragment) mFragmentList.get(0);
            hasActiveTask = transToTelveliaFragment.haveActiveTask();
            hasFailedTask = transToTelveliaFragment.haveFailedTask();
        } else if (1 == mCurPageIndex) {
            TransToBaiduFragment transToBaiduFragment = (TransToBaiduFragment) mFragmentList.get(1);
            hasActiveTask = transToBaiduFragment.haveActiveTask();
            hasFailedTask = transToBaiduFragment.haveFailedTask();
        } else if (2 == mCurPageIndex) {
            OfflineDownloadFragment offlineDownloadFragment = (OfflineDownloadFragment) mFragmentList.get(2);
            hasActiveTask = offlineDownloadFragment.haveActiveTask();
            hasFailedTask = offlineDownloadFragment.haveFailedTask();
        }

        // Example: with active tasks but no failed ones, item 0 is enabled in text_black_80, and
        // items 1 and 2 are disabled in txt_disable.
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            int colorId = R.color.txt_disable;
            boolean isEnable = false;
            if (0 == i) {
                if (hasActiveTask) {
                    isEnable = true;
                    colorId = R.color.text_black_80;
                }
            } else {
                if (hasFailedTask) {
                    isEnable = true;
                    colorId = R.color.text_black_80;
                }
            }

            listItems.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]), colorId, isEnable));
        }

        new MiDialog.Builder(this)
                .itemsCuston(listItems)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View view, int which, CharSequence text) {
                        dialog.dismiss();
                        // mCurPageIndex is read again when an item is chosen, and each of the
                        // three fragments receives the same argument values for the same item.
                        if (0 == mCurPageIndex) {
                            TransToTelveliaFragment transToTelveliaFragment = (TransToTelveliaFragment) mFragmentList.get(0);
                            if (0 == which) {
                                //清除所有正在传输的任务
                                transToTelveliaFragment.clearAllTask(1, 2);
                            } else if (1 == which) {
                                //重试所有失败的任务
                                transToTelveliaFragment.operateAllTask(4);
                            } else {
                                //清除所有失败的任务
                                transToTelveliaFragment.clearAllTask(3, 2);
                            }
                        } else if (1 == mCurPageIndex) {
                            TransToBaiduFragment transToBaiduFragment = (TransToBaiduFragment) mFragmentList.get(1);
                            if (0 == which) {
                                //清除所有正在传输的任务
                                transToBaiduFragment.clearAllTask(1, 2);
                            } else if (1 == which) {
                                //重试所有失败的任务
                                transToBaiduFragment.operateAllTask(4);
                            } else {
                                //清除所有失败的任务
                                transToBaiduFragment.clearAllTask(3, 2);
                            }
                        } else if (2 == mCurPageIndex) {
                            OfflineDownloadFragment offlineDownloadFragment = (OfflineDownloadFragment) mFragmentList.get(2);
                            if (0 == which) {
                                //清除所有正在传输的任务
                                offlineDownloadFragment.clearAllTask(1, 2);
                            } else if (1 == which) {
                                //重试所有失败的任务
                                offlineDownloadFragment.operateAllTask(4);
                            } else {
                                //清除所有失败的任务
                                offlineDownloadFragment.clearAllTask(3, 2);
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

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the transition applies to this activity's exit.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }
}
