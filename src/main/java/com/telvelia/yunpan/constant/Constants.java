package com.telvelia.yunpan.constant;

import android.os.Build;
import android.os.Environment;

/**
 * Fixed folders: the app's folders on the phone and the NAS folder of photo backups.
 */
public class Constants {
    /** The app's folder on the phone's storage. */
    public static final String APP_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Telvelia";
    /** Parent of each user's default download folder. */
    public static final String DOWNLOAD_DIR = APP_DIR + "/download";
    /** Folder of the app's log files. */
    public static final String LOG_DIR = APP_DIR + "/log";
    /** NAS folder of photo backups; each phone folder is backed up into a subfolder of its name. */
    public static final String PRE_BANCKUP_PICTURE_BY_FOLDER = "/来自" + Build.MODEL + "的照片备份/";
}
