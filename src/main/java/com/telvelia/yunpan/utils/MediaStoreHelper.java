/*
 * Loads the phone's picture or video folders from the media store on a background thread and
 * delivers them on the main thread. Rows arrive newest first and are grouped by bucket id; a
 * folder is created on its first row, which sets its name, cover and date, and every row then adds
 * its path to that folder. The folders keep the order of their first row, so the folder holding
 * the newest file comes first.
 */
package com.telvelia.yunpan.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import com.telvelia.yunpan.model.phone.PhotoDirectory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's photo (or video) folders from the media store.
 */
public class MediaStoreHelper {
    /** Bundle key: include GIF pictures (default false). */
    public static final String EXTRA_SHOW_GIF = "SHOW_GIF";
    /** Bundle key: list video folders instead of picture folders (default false). */
    public static final String EXTRA_IS_VIDEO = "isVideo";

    public interface PhotosResultCallback {
        void onResultCallback(List<PhotoDirectory> directories);
    }

    /**
     * Queries off the main thread and answers on it, newest files first; each folder's cover is
     * its newest file.
     */
    public static void getPhotoDirs(final FragmentActivity activity, Bundle args, final PhotosResultCallback callback) {
        // Missing args mean picture folders without GIFs.
        final boolean showGif = args != null && args.getBoolean(EXTRA_SHOW_GIF, false);
        final boolean isVideo = args != null && args.getBoolean(EXTRA_IS_VIDEO, false);
        final ContentResolver resolver = activity.getContentResolver();
        // A handler on the main looper, so the callback runs on the UI thread whichever thread
        // called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<PhotoDirectory> dirs = query(resolver, isVideo, showGif);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A finishing activity, or a null callback, gets no delivery.
                        if (!activity.isFinishing() && callback != null) {
                            callback.onResultCallback(dirs);
                        }
                    }
                });
            }
        }).start();
    }

    private static List<PhotoDirectory> query(ContentResolver resolver, boolean isVideo, boolean showGif) {
        Uri uri = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String bucketId = isVideo ? MediaStore.Video.Media.BUCKET_ID : MediaStore.Images.Media.BUCKET_ID;
        String bucketName = isVideo ? MediaStore.Video.Media.BUCKET_DISPLAY_NAME : MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        // The column order matters: the loop reads path, bucket id, bucket name and date added by
        // index 0 to 3.
        String[] projection = {MediaStore.MediaColumns.DATA, bucketId, bucketName, MediaStore.MediaColumns.DATE_ADDED};
        String selection = null;
        String[] selectionArgs = null;
        // GIFs are filtered out by MIME type only for pictures; video queries ignore the flag.
        if (!isVideo && !showGif) {
            selection = MediaStore.MediaColumns.MIME_TYPE + "!=?";
            selectionArgs = new String[]{"image/gif"};
        }
        // LinkedHashMap keeps folders in the order of their first row.
        Map<String, PhotoDirectory> dirs = new LinkedHashMap<>();
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // ContentResolver.query may return null; the result is then an empty list.
        if (cursor == null) {
            return new ArrayList<>();
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no file path are skipped.
                if (path == null) {
                    continue;
                }
                String id = cursor.getString(1);
                long added = cursor.getLong(3);
                PhotoDirectory dir = dirs.get(id);
                if (dir == null) {
                    dir = new PhotoDirectory();
                    dir.setId(id);
                    dir.setName(cursor.getString(2));
                    dir.setCoverPath(path);
                    // The folder date stays in seconds as the media store gives it, while addPhoto
                    // below receives milliseconds: 5 s becomes 5000 ms.
                    dir.setDateAdded(added);
                    dirs.put(id, dir);
                }
                dir.addPhoto(path, added * 1000L);
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return new ArrayList<>(dirs.values());
    }
}
