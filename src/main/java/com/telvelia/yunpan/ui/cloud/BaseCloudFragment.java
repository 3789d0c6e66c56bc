package com.telvelia.yunpan.ui.cloud;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;

import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.FileOrderType;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.adapter.OneOSFileBaseAdapter;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseNavFileFragment;

import java.util.ArrayList;

/**
 * A child list of CloudNavFragment: one NAS folder or category, its files and the selection, which
 * the select and manage bars of mParentFragment show.
 */
public abstract class BaseCloudFragment extends Fragment {
    protected ArrayList<OneOSFile> mFileList = new ArrayList<>();
    protected ArrayList<OneOSFile> mSelectedList = new ArrayList<>();
    protected OneOSFileType mFileType;
    /** the listed folder; CloudNavFragment resets it when it shows this page again */
    String curPath;
    protected LoginSession mLoginSession;
    protected UserSettings mUserSettings;
    protected FileOrderType mOrderType;
    protected BaseNavFileFragment mParentFragment;

    protected boolean isListShown = true;
    /** scroll back to mLastClickPosition on the next refresh */
    protected boolean isSelectionLastPosition = false;
    protected int mLastClickPosition = 0;
    protected int mLastClickItem2Top = 0;
    protected Animation mSlideInAnim, mSlideOutAnim;

    protected void initLoginSession() {
        mLoginSession = LoginManage.getInstance().getLoginSession();
        if (mLoginSession != null) {
            mUserSettings = mLoginSession.getUserSettings();
        }
    }

    public String getCurPath() {
        return curPath;
    }

    public abstract void setFileType(OneOSFileType type, String path);

    /** @return true when the page handled "back" itself */
    public abstract boolean onBackPressed();

    public abstract OneOSFileBaseAdapter getFileAdapter();
}
