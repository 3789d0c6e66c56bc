/*
 * Lets the user step through the phone's folders one level at a time, starting from a root chosen
 * by setFileType. mCurDir is the folder on show. setFileType sets it, openFile moves it down into
 * a tapped folder and onBackPressed moves it up, and the last two call refresh() after the change.
 * loadFiles lists whatever mCurDir holds at that moment, so setFileType must run before the first
 * listing.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import android.os.Environment;

import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.model.phone.comp.FileNameComparator;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Browses the phone's folders for upload: PRIVATE from the storage root, DOWNLOAD from the user's
 * download folder. A tap opens a folder, back returns to its parent up to that root.
 */
public class UploadDirFragment extends LocalListFragment {
    private File mRootDir;
    private File mCurDir;

    @Override
    public void setFileType(LocalFileType fileType, File fileDir) {
        mFileType = fileType;
        // DOWNLOAD falls back to this storage root when there is no session or the session has no
        // download path.
        mRootDir = Environment.getExternalStorageDirectory();
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (fileType == LocalFileType.DOWNLOAD && session != null && session.getDownloadPath() != null) {
            mRootDir = new File(session.getDownloadPath());
        }
        // A given fileDir opens there, but back still walks toward mRootDir, or to the top of the
        // filesystem if fileDir lies outside it.
        mCurDir = fileDir != null ? fileDir : mRootDir;
    }

    @Override
    protected void loadFiles() {
        ArrayList<LocalFile> files = new ArrayList<>();
        File[] subFiles = mCurDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isHidden();
            }
        });
        // listFiles gives null when mCurDir is not a readable folder, which shows an empty list.
        if (subFiles != null) {
            for (File file : subFiles) {
                files.add(new LocalFile(file));
            }
        }
        Collections.sort(files, new FileNameComparator());
        showFiles(files);
    }

    @Override
    protected boolean openFile(LocalFile file) {
        if (!file.isDirectory()) {
            // Plain files are not opened here; false reports the tap as not handled.
            return false;
        }
        mCurDir = file.getFile();
        refresh();
        return true;
    }

    @Override
    public boolean onBackPressed() {
        if (super.onBackPressed()) {
            return true;
        }
        // Back stops at the root (File.equals compares paths) or at the filesystem top and returns
        // false so the press is left unhandled.
        if (mCurDir == null || mCurDir.equals(mRootDir) || mCurDir.getParentFile() == null) {
            return false;
        }
        mCurDir = mCurDir.getParentFile();
        refresh();
        return true;
    }
}
