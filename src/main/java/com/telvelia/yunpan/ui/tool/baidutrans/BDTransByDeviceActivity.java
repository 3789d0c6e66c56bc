/*
 * Hosts three task-list pages in one activity, switched by a tab row, with a title-bar menu that
 * acts on the page in view. onCreate builds the views, then initFragment finds each page by its
 * index tag (reusing one the fragment manager restored) or creates it, and shows page 0.
 * changFragmentByIndex is the single path for switching: it recolors the tab labels and
 * underlines, then hides the previous page and shows or adds the chosen one in one transaction.
 * mCurPageIndex and mFragmentList are shared with the menu, which reads the current page's task
 * state to enable items and sends the chosen action to that same page.
 */
package com.telvelia.yunpan.ui.tool.baidutrans;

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
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.ui.tool.baidu.OfflineDownloadFragment;
import com.telvelia.yunpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class BDTransByDeviceActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = BDTransByDeviceActivity.class.getSimpleName();
    /**
     * Menu titles in display order. A title's index is the item index checked in
     * showControlTaskDialog, so row 0 depends on active tasks and rows 1 and 2 on failed tasks.
     * Reordering the titles changes which action each row runs.
     */
    private static final int[] TRANS_CONTROL_TITLE = new int[]{
            R.string.clear_transfer_tasks,
            R.string.retry_failed_tasks,
            R.string.clear_failed_tasks
    };

    private FragmentManager fragmentManager;

    private TextView mUploadTelveliaTv;
    private TextView mUploadTelveliaLine;
    private TextView mUploadBaiduTv;
    private TextView mUploadBaiduLine;
    private TextView mOfflineDownloadTv;
    private TextView mOfflineDownloadLine;

    /**
     * The page currently shown, or null before the first switch when nothing was restored. The
     * next switch to a different page hides it.
     */
    private Fragment mCurNavFragment;
    /**
     * Index into mFragmentList of the shown page, 0 to 2. The menu uses it to pick which page to
     * query and command.
     */
    private int mCurPageIndex = 0;
    /**
     * Filled once in initFragment in tab order, so the list index, the tab index and the tag
     * suffix all agree.
     */
    private List<Fragment> mFragmentList = new ArrayList<Fragment>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_transfer);
        initSystemBarStyle();
        initView();
        // Must run after initView, because the first switch recolors the tab labels and lines that
        // initView looks up.
        initFragment();
    }

    private void initView() {
        initTitleLayout();
        mUploadTelveliaTv = $(R.id.text_upload_telvelia);
        mUploadBaiduTv = $(R.id.text_upload_baidu);
        mOfflineDownloadTv = $(R.id.text_offline_download);

        RelativeLayout uploadTelveliaLayout = $(R.id.nav_upload_telvelia, this);
        RelativeLayout uploadBaiduLayout = $(R.id.nav_upload_baidu, this);
        RelativeLayout offlineDownloadLayout = $(R.id.nav_offline_download, this);

        mUploadTelveliaLine = $(R.id.line_upload_telvelia);
        mUploadBaiduLine = $(R.id.line_upload_baidu);
        mOfflineDownloadLine = $(R.id.line_offline_download);
    }

    private void initTitleLayout() {
        //设置标题栏
        TitleBackLayout titleLayout = $(R.id.layout_title);
        titleLayout.setTitle(R.string.title_trans);
        titleLayout.setLeftTextVisible(false);
        titleLayout.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BDTransByDeviceActivity.this.finish();
            }
        });

        titleLayout.setRightTxtVisible(View.GONE);
        titleLayout.setRightButton(R.drawable.nav_icon_more);
        titleLayout.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showControlTaskDialog();
            }
        });
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        mCurPageIndex = 0;

        // After a restart the manager may already hold a page under its tag. Reusing it keeps a
        // second copy from being added to the container. The cast relies on each tag having been
        // given only to the page of that index.
        ToTelveliaFragment uploadTelvelia = (ToTelveliaFragment) fragmentManager.findFragmentByTag(getFragmentTag(0));
        if (uploadTelvelia == null) {
            uploadTelvelia = new ToTelveliaFragment();
        }
        mFragmentList.add(uploadTelvelia);

        ToBaiduFragment uploadBaidu = (ToBaiduFragment) fragmentManager.findFragmentByTag(getFragmentTag(1));
        if (uploadBaidu == null) {
            uploadBaidu = new ToBaiduFragment();
        }
        mFragmentList.add(uploadBaidu);

        OfflineDownloadFragment offlineDownload = (OfflineDownloadFragment) fragmentManager.findFragmentByTag(getFragmentTag(2));
        if (offlineDownload == null) {
            offlineDownload = new OfflineDownloadFragment();
        }
        mFragmentList.add(offlineDownload);

        // A restored page that is still shown is hidden by the first switch.
        for (Fragment fragment : mFragmentList) {
            // If more than one restored page is still visible, the last one in tab order wins.
            if (fragment.isAdded() && !fragment.isHidden()) {
                mCurNavFragment = fragment;
            }
        }

        changFragmentByIndex(mCurPageIndex);
    }

    private static String getFragmentTag(int index) {
        // For example, index 2 gives "BDTransByDeviceActivity_page_2". Both add() and
        // findFragmentByTag must use this same form.
        return TAG + "_page_" + index;
    }

    @Override
    public void onClick(View view) {
        // Each tab layout id maps to the page index of the same position in mFragmentList.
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

            default:
                break;
        }
    }

    /**
     * Public entry for switching pages. Highlighting treats any index other than 0 and 1 as the
     * third tab. An index outside the list makes get throw, which the catch logs, leaving the
     * shown page and mCurPageIndex unchanged.
     */
    public void changFragmentByIndex(int index) {
        if (index == 0) {
            mUploadTelveliaTv.setTextColor(getResources().getColor(R.color.primary));
            mUploadBaiduTv.setTextColor(getResources().getColor(R.color.txt_file_gray));
            mOfflineDownloadTv.setTextColor(getResources().getColor(R.color.txt_file_gray));

            mUploadTelveliaLine.setVisibility(View.VISIBLE);
            mUploadBaiduLine.setVisibility(View.GONE);
            mOfflineDownloadLine.setVisibility(View.GONE);
        } else if (index == 1) {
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
            Fragment curFragment = mFragmentList.get(index);
            FragmentTransaction trans = fragmentManager.beginTransaction();
            // Switching to the page already shown skips the hide, so the transaction then only
            // re-shows that page or does nothing.
            if ((mCurNavFragment != null) && (curFragment != mCurNavFragment)) {
                // The page is told directly that it is paused, since hide alone leaves a fragment
                // resumed.
                mCurNavFragment.onPause();
                trans.hide(mCurNavFragment);
            }

            // Updated before commit, so the menu sees the new page even while the transaction is
            // pending.
            mCurNavFragment = curFragment;
            mCurPageIndex = index;

            // A page already in the manager is only shown. A new one is added under its index tag
            // so initFragment can find it after recreation.
            if (curFragment.isAdded()) {
                if (!curFragment.isVisible()) {
                    // A page restored in onCreate has no view yet; its own onResume comes later.
                    if (curFragment.isResumed()) {
                        curFragment.onResume();
                    }
                    trans.show(curFragment);
                }
            } else {
                trans.add(R.id.content, curFragment, getFragmentTag(index));
            }
            // Allowing state loss lets a switch made after state has been saved go through instead
            // of throwing. The change may then be lost on restore.
            trans.commitAllowingStateLoss();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

    /**
     * 显示传输任务操作对话框
     */
    private void showControlTaskDialog() {
        // Builds one row per title, each enabled or greyed by the current page's task state.
        ArrayList<ListItemGenerator> items = new ArrayList<>();

        boolean existActive = false;
        boolean existError = false;
        // Each branch asks the page whether it has active tasks and whether it has failed tasks.
        // With both false, every row is disabled.
        if (mCurPageIndex == 0) {
            ToTelveliaFragment curFragment =(ToTelveliaFragment) mFragmentList.get(0);
            existActive = curFragment.haveActiveTask();
            existError = curFragment.haveFailedTask();
        } else if (1 == mCurPageIndex) {
            ToBaiduFragment curFragment = (ToBaiduFragment) mFragmentList.get(1);
            existActive = curFragment.haveActiveTask();
            existError = curFragment.haveFailedTask();
        } else if (2 == mCurPageIndex) {
            OfflineDownloadFragment curFragment = (OfflineDownloadFragment) mFragmentList.get(2);
            existActive = curFragment.haveActiveTask();
            existError = curFragment.haveFailedTask();
        }
        for (int i = 0; i < TRANS_CONTROL_TITLE.length; i++) {
            boolean isEnable = true;
            int textColor = R.color.text_black_80;
            // Example: a page with active tasks but no failures gives row 0 enabled in
            // text_black_80, and rows 1 and 2 disabled in txt_disable.
            if (i == 0 && !existActive) {
                isEnable = false;
                textColor = R.color.txt_disable;
            } else if (i > 0 && !existError) {
                isEnable = false;
                textColor = R.color.txt_disable;
            }
            items.add(new ListItemGenerator(getString(TRANS_CONTROL_TITLE[i]),
                    textColor,
                    isEnable));
        }

        new MiDialog.Builder(this)
                .itemsCuston(items)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(@NonNull MiDialog dialog, View itemView, int which, CharSequence text) {
                        // Dismissed first. The action then goes to whichever page mCurPageIndex
                        // names now, which is the same page the rows were enabled for.
                        dialog.dismiss();

                        // which follows TRANS_CONTROL_TITLE order, and the three pages receive
                        // identical arguments for each row.
                        if (mCurPageIndex == 0) {
                            ToTelveliaFragment curFragment = (ToTelveliaFragment) mFragmentList.get(0);
                            if (which == 0) {
                                curFragment.clearAllTask(1, 2);
                            } else if (which == 1) {
                                curFragment.operateAllTask(4);
                            } else {
                                curFragment.clearAllTask(3, 2);
                            }
                        } else if (1 == mCurPageIndex) {
                            ToBaiduFragment curFragment = (ToBaiduFragment) mFragmentList.get(1);
                            if (which == 0) {
                                curFragment.clearAllTask(1, 2);
                            } else if (which == 1) {
                                curFragment.operateAllTask(4);
                            } else {
                                curFragment.clearAllTask(3, 2);
                            }
                        } else if (2 == mCurPageIndex) {
                            OfflineDownloadFragment curFragment = (OfflineDownloadFragment) mFragmentList.get(2);
                            if (which == 0) {
                                curFragment.clearAllTask(1, 2);
                            } else if (which == 1) {
                                curFragment.operateAllTask(4);
                            } else {
                                curFragment.clearAllTask(3, 2);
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
        // Called after super.finish so the exit slides out to the right. This also covers the
        // title back arrow, which ends the activity through finish.
        overridePendingTransition(R.anim.slide_nav_in_from_left, R.anim.slide_nav_out_to_right);
    }
}
