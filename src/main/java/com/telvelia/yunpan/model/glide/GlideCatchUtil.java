/*
 * Measures and clears Glide's image caches through one shared instance. getCacheSize adds up the
 * photo cache directory with the recursive folderSize and turns the total into text with
 * formatSize. The two clear methods each check the current thread, because Glide needs disk
 * clearing off the main thread and memory clearing on it.
 */
package com.telvelia.yunpan.model.glide;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.telvelia.yunpan.MyApplication;

import java.io.File;
import java.math.BigDecimal;

/**
 * Size and clearing of Glide's image caches.
 */
public class GlideCatchUtil {
    private static final GlideCatchUtil INSTANCE = new GlideCatchUtil();

    private GlideCatchUtil() {
    }

    public static GlideCatchUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Size of the disk cache, e.g. "0.0 Byte", "12.5KB", "3.25MB".
     */
    public String getCacheSize() {
        File dir = Glide.getPhotoCacheDir(MyApplication.getAppContext());
        // A null cache directory counts as 0 bytes and shows as "0.0 Byte".
        return formatSize(dir == null ? 0 : folderSize(dir));
    }

    /**
     * Clears the disk cache, off the main thread (Glide requires it).
     */
    public void clearCacheDiskSelf() {
        // On the main thread the clear is moved to a new thread; on any other thread it runs right
        // away and blocks the caller.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Glide.get(MyApplication.getAppContext()).clearDiskCache();
                }
            }).start();
        } else {
            Glide.get(MyApplication.getAppContext()).clearDiskCache();
        }
    }

    /**
     * Clears the memory cache; main thread only.
     */
    public void clearCacheMemory() {
        // Called from any other thread, this does nothing and gives no sign of it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Glide.get(MyApplication.getAppContext()).clearMemory();
        }
    }

    private static long folderSize(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for an unreadable directory, which then adds 0 instead of failing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    /**
     * Each step divides by 1024 and rounds half up to two places. For example, 3407872 bytes gives
     * 3328 KB, then 3.25 MB, so "3.25MB". Under 1024 bytes the raw double is printed, e.g. "512.0
     * Byte".
     */
    private static String formatSize(double size) {
        double kb = size / 1024;
        if (kb < 1) {
            return size + " Byte";
        }
        double mb = kb / 1024;
        if (mb < 1) {
            return new BigDecimal(kb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "KB";
        }
        double gb = mb / 1024;
        if (gb < 1) {
            return new BigDecimal(mb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "MB";
        }
        return new BigDecimal(gb).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "GB";
    }
}
