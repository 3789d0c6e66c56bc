/*
 * Hosts two camera pages, DirectFragment at index 0 and IndirectFragment at index 1, switched by
 * two tab headers. initFragment builds both and shows index 0. changFragmentByIndex restyles the
 * tabs, hides the current page, and shows or adds the chosen one tagged TAG plus its index. The
 * title's add button opens AddCameraActivity and is visible only to an admin session while index 0
 * is current.
 */
package com.telvelia.yunpan.ui.tool.camera;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.ClickUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

public class CameraListActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "CameraListActivity";

    private TitleBackLayout mTitleLayout;

    /**
     * Index of the page now shown, 0 or 1; showAddButtonView reads it, so it must be updated
     * before that call.
     */
    private int mCurPageIndex = 0;
    /**
     * The fragment now shown, or null before the first switch; the next switch hides it.
     */
    private Fragment mCurNavFragment;
    private FragmentManager fragmentManager;
    /**
     * Position in this list is the page index, which the tab styling and the fragment tags both
     * rely on.
     */
    private List<Fragment> mFragmentList = new ArrayList<>();

    private TextView mDirectTv;
    private TextView mIndierectTv;
    private TextView mDirectLine;
    private TextView mIndirectLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_list);

        initSystemBarStyle();

        initViews();

        initFragment();
    }

    private void initViews() {
        mTitleLayout = findViewById(R.id.layout_title);
        mTitleLayout.setTitle(R.string.tool_videoplay);
        mTitleLayout.setLeftTextVisible(false);
        mTitleLayout.setOnClickBack(this);
        mTitleLayout.setRightButton(R.drawable.nav_icon_add);
        mTitleLayout.setOnRightClickListener(this);
        // Runs before initFragment, while mCurPageIndex is still 0; with no login session it
        // finishes the activity.
        showAddButtonView();

        mDirectTv = findViewById(R.id.text_direct);
        mIndierectTv = findViewById(R.id.text_indirect);

        RelativeLayout mRlDirect = findViewById(R.id.nav_direct);
        RelativeLayout mRlIndirect = findViewById(R.id.nav_indirect);
        mRlDirect.setOnClickListener(this);
        mRlIndirect.setOnClickListener(this);

        mDirectLine = findViewById(R.id.line_direct);
        mIndirectLine = findViewById(R.id.line_indirect);
    }

    private void initFragment() {
        fragmentManager = getSupportFragmentManager();
        // Fragments restored after the activity is recreated are removed, so only the ones
        // created below are shown.
        FragmentTransaction restoreTransaction = fragmentManager.beginTransaction();
        // Tags TAG0 and TAG1 match those given in changFragmentByIndex, so copies the system
        // restored after recreation are removed and the fresh instances below take their place
        // instead of stacking on top.
        for (int i = 0; i < 2; i++) {
            Fragment restored = fragmentManager.findFragmentByTag(TAG + i);
            if (restored != null) {
                restoreTransaction.remove(restored);
            }
        }
        restoreTransaction.commitAllowingStateLoss();
        mCurPageIndex = 0;
        DirectFragment directFragment = new DirectFragment();
        mFragmentList.add(directFragment);

        IndirectFragment indirectFragment = new IndirectFragment();
        mFragmentList.add(indirectFragment);

        changFragmentByIndex(mCurPageIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_title_right:
                Intent intent = new Intent(this, AddCameraActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_direct:
                // The switch happens only when ClickUtils.isFastClick returns true.
                if (ClickUtils.isFastClick()) {
                    changFragmentByIndex(0);
                }
                break;
            case R.id.nav_indirect:
                if (ClickUtils.isFastClick()) {
                    changFragmentByIndex(1);
                }
                break;
            default:
                break;
        }
    }

    private void showAddButtonView() {
        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        if (loginSession == null) {
            finish();
            return;
        }

        // Admin on page 0 gets the add button; page 1 always hides it.
        if (loginSession.isAdmin() && mCurPageIndex == 0)
            mTitleLayout.setRightButtonVisible(View.VISIBLE);
        else
            mTitleLayout.setRightButtonVisible(View.GONE);
    }

    public void changFragmentByIndex(int index) {
        // Any index other than 0 styles tab 1, but mFragmentList.get throws for an index past 1
        // and the catch below only logs it, after the tab styles have already changed.
        if (index == 0) {
            mDirectTv.setTextColor(getResources().getColor(R.color.primary));
            mIndierectTv.setTextColor(getResources().getColor(R.color.txt_file_gray));

            mDirectLine.setVisibility(View.VISIBLE);
            mIndirectLine.setVisibility(View.GONE);
        } else {
            mIndierectTv.setTextColor(getResources().getColor(R.color.primary));
            mDirectTv.setTextColor(getResources().getColor(R.color.txt_file_gray));

            mIndirectLine.setVisibility(View.VISIBLE);
            mDirectLine.setVisibility(View.GONE);
        }

        try {
            Fragment fragment = mFragmentList.get(index);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // onPause and onResume are called directly alongside hide and show. Tapping the
            // current tab skips the pause and, because that fragment is already visible, skips the
            // show too.
            if (mCurNavFragment != null) {
                if (fragment != mCurNavFragment) {
                    mCurNavFragment.onPause();
                    transaction.hide(mCurNavFragment);
                }
            }
            mCurNavFragment = fragment;
            mCurPageIndex = index;
            if (fragment.isAdded()) {
                if (!fragment.isVisible()) {
                    fragment.onResume();
                    transaction.show(fragment);
                }
            } else {
                // On its first visit a page is added into R.id.content with tag TAG plus its
                // index, which initFragment looks up after recreation.
                transaction.add(R.id.content, fragment, TAG + index);
            }
            transaction.commitAllowingStateLoss();

            // Refreshed after each switch because mCurPageIndex has just changed.
            showAddButtonView();
        } catch (Exception e) {
            Log.e(TAG, "Switch Fragment Exception", e);
        }
    }

}
