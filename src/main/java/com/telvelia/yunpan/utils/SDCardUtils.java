package com.telvelia.yunpan.utils;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;

import com.telvelia.yunpan.MyApplication;

import java.io.File;
import java.util.ArrayList;

public class SDCardUtils {

    /**
     * Root folders of the mounted storages: the primary external storage first, then each
     * removable card (its root, derived from the app's files folder on it).
     */
    public static ArrayList<File> getSDCardList() {
        ArrayList<File> list = new ArrayList<>();
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            list.add(Environment.getExternalStorageDirectory());
        }
        File[] dirs = ContextCompat.getExternalFilesDirs(MyApplication.getAppContext(), null);
        for (File dir : dirs) {
            if (dir == null || !Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int index = path.indexOf("/Android/data/");
            File root = index > 0 ? new File(path.substring(0, index)) : dir;
            if (!list.contains(root)) {
                list.add(root);
            }
        }
        return list;
    }
}
