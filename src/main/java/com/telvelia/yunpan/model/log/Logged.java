/*
 * Global logging switches grouped by feature area. DEBUG is a compile-time constant, while the
 * others are mutable static flags that all start as true.
 */
package com.telvelia.yunpan.model.log;

/**
 * 日志设置
 */
public class Logged {

    public static final boolean DEBUG = false;

    public static boolean UPLOAD = true;

    public static boolean DOWNLOAD = true;

    public static boolean BACKUP_ALBUM = true;

    public static boolean BACKUP_CONTACTS = true;

    public static boolean BACKUP_SMS = true;

    public static boolean BACKUP_FILE = true;

    public static boolean CRASH_EXCEPTION = true;

}
