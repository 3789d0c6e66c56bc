package com.telvelia.yunpan.ui.tansfer.upload;

import android.support.v4.app.Fragment;
import android.view.animation.Animation;

import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.model.phone.adapter.LocalFileBaseAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * A child page of UploadNavFragment listing phone files of one LocalFileType; the selection is shown
 * by the select bar and upload button of mParentFragment.
 */
public abstract class BaseLocalFragment extends Fragment {
    protected ArrayList<LocalFile> mFileList = new ArrayList<>();
    protected ArrayList<LocalFile> mSelectedList = new ArrayList<>();
    protected LocalFileType mFileType;
    protected UploadNavFragment mParentFragment;

    /** scroll back to mLastClickPosition on the next refresh */
    protected boolean isSelectionLastPosition = false;
    protected int mLastClickPosition = 0;
    protected int mLastClickItem2Top = 0;
    protected Animation mSlideInAnim, mSlideOutAnim;

    /**
     * May run before the view exists (the parent calls it before adding the page); the list is
     * (re)loaded in onResume.
     *
     * @param fileDir folder to show, null for the type's root
     */
    public abstract void setFileType(LocalFileType fileType, File fileDir);

    /** @return true when the page handled "back" itself */
    public abstract boolean onBackPressed();

    public abstract LocalFileBaseAdapter getFileAdapter();
}
