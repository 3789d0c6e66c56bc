/*
 * Fills the upload list from the Android media store: loadFiles queries on a background thread
 * under the activity's loading view and passes the result to showFiles on the UI thread. VIDEO and
 * AUDIO read their own media tables, and every other type reads the general files table filtered
 * by document extensions. Only rows whose path is an existing regular file are kept, newest
 * modification first. The folder argument is ignored and openFile returns false, so a tap always
 * starts selection.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.model.phone.LocalFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's videos, music or documents from the media store, newest first, for upload.
 */
public class UploadDbFragment extends LocalListFragment {
    /** document extensions, as the NAS document category */
    private static final String[] DOC_EXTS = {"txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf"};

    @Override
    public void setFileType(LocalFileType fileType, File fileDir) {
        // Only the type is kept; this page has no folders.
        mFileType = fileType;
    }

    @Override
    protected void loadFiles() {
        // Captured so the answer can be matched against the type current when it arrives.
        final LocalFileType type = mFileType;
        final ContentResolver resolver = mMainActivity.getContentResolver();
        mMainActivity.showLoading(R.string.loading, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<LocalFile> files = query(resolver, type);
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Loading ends before the check, so a dropped answer doesn't leave it
                        // shown.
                        mMainActivity.dismissLoading();
                        // a later setFileType wins over a late answer
                        if (isAdded() && type == mFileType) {
                            showFiles(files);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected boolean openFile(LocalFile file) {
        return false;
    }

    private static List<LocalFile> query(ContentResolver resolver, LocalFileType type) {
        Uri uri;
        String selection = null;
        String[] args = null;
        if (type == LocalFileType.VIDEO) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type == LocalFileType.AUDIO) {
            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            uri = MediaStore.Files.getContentUri("external");
            StringBuilder sb = new StringBuilder();
            args = new String[DOC_EXTS.length];
            for (int i = 0; i < DOC_EXTS.length; i++) {
                // Builds "_data LIKE ? OR _data LIKE ? ..." with args "%.txt", "%.doc" and so on;
                // SQLite LIKE ignores ASCII case, so "A.PDF" also matches.
                sb.append(i == 0 ? "" : " OR ").append(MediaStore.MediaColumns.DATA).append(" LIKE ?");
                args[i] = "%." + DOC_EXTS[i];
            }
            selection = sb.toString();
        }
        List<LocalFile> files = new ArrayList<>();
        Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args,
                MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
        // A null cursor gives an empty list.
        if (cursor == null) {
            return files;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                File file = path == null ? null : new File(path);
                // Media store rows can have no path or point at a file that no longer exists; both
                // are skipped.
                if (file != null && file.isFile()) {
                    files.add(new LocalFile(file));
                }
            }
        } finally {
            cursor.close();
        }
        return files;
    }
}
