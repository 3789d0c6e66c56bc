/*
 * Holds the device's folder paths and relative endpoint paths, plus helpers that build file URLs
 * from a login session. Each helper percent-encodes the file path and appends it as the last query
 * parameter, after the session token, on the session's base URL. Both genOpenUrl overloads and
 * genDownloadUrl build the same "/oneapi/file/download" URL. They differ only in whether the path
 * comes from an OneOSFile or a plain String.
 */
package com.telvelia.yunpan.constant;

import android.net.Uri;

import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

public class OneOSAPIs {

    public static final String PREFIX_HTTP = "http://";

    private static final String TAG = "OneOSAPIs";

    public static final String ONE_API_DEFAULT_PORT = "80";

    // oneos 私有目录根目录
    public static final String ONE_OS_PRIVATE_ROOT_DIR = "/";
    /**
     * Resolves to "/.recycle/", because the private root is just "/".
     */
    public static final String ONE_OS_RECYCLE_ROOT_DIR = ONE_OS_PRIVATE_ROOT_DIR + ".recycle/";
    // oneos 公共目录根目录
    public static final String ONE_OS_PUBLIC_ROOT_DIR = "public/";
    /**
     * Resolves to "public/.recycle/", which, like the public root, has no leading slash, unlike
     * the private paths.
     */
    public static final String ONE_OS_PUBLIC_RECYCLE_ROOT_DIR = ONE_OS_PUBLIC_ROOT_DIR + ".recycle/";
    // oneos usb目录
    public static final String ONE_OS_USBDISK_ROOT_DIR = "public/USBDISK";
    //百度离线下载文件夹
    public static final String ONE_OS_BAIDU_ROOT_DIR = ONE_OS_PRIVATE_ROOT_DIR + "百度离线下载/";
    // 离线下载文件夹
    public static final String ONE_OS_ARIADOWNLOAD_ROOT_DIR = "/sata/download/complete/";
    /**
     * Absolute paths under "/sata", not relative to the private or public roots.
     */
    public static final String ONE_OS_ARIADOWNLOAD_RECYCLE_ROOT_DIR = "/sata/download/.recycle/";
    public static final String ONE_OS_USB_ROOT_DIR = "/sata/usbdisk/";

    public static final String GET_VERSION = "/ver.json";

    public static final String FILE_UPLOAD = "/oneapi/file/upload";

    public static final String GET_BD_TASK_API = "/oneapi/apps/netdisk/baidu";

    // user/login
    public static final String USER = "/oneapi/user";

    public static final String NET_GET_MAC = "/oneapi/net";

    public static final String ONE_API = "/oneapi";

    public static final String APP_API = "/oneapi/app";

    // 获取文件列表，上传下载准备，检查文件是否存在等
    public static final String FILE_API = "/oneapi/file";
    // 文件缩略图
    public static final String FILE_THUMBNAIL = "/oneapi/file/thumbnail";
    // 备份设置
    public static final String BACKUP_API = "/oneapi/backup";
    /**
     * GET_SN_API and LED_MANAGE_API hold the same path, so changing one does not change the other.
     */
    public static final String GET_SN_API = "/oneapi/v1/sys";
    public static final String LED_MANAGE_API = "/oneapi/v1/sys";

    //SAMBA相关
    public static final String SAMBA_API = "/oneapi/v1/app/samba";

    //DLNA相关
    public static final String DLNA_API = "/oneapi/v1/app/dlna";

    //个人摄像头相关
    public static final String CAMERA_API = "/oneapi/camera";

    //Oneos 端QBT相关接口
    public static final String ONE_QBT_BASE = "/qbt/api/v2/torrents/";
    /**
     * ONE_QBT_DOWNLOAD and ONE_QBT_UPLOAD point at the same "add" endpoint.
     */
    public static final String ONE_QBT_DOWNLOAD = "/qbt/api/v2/torrents/add";
    public static final String ONE_QBT_UPLOAD = "/qbt/api/v2/torrents/add";
    public static final String ONE_QBT_TORRENT_LIST = "/qbt/api/v2/torrents/info";
    public static final String ONE_QBT_FILES_LIST = "/qbt/api/v2/torrents/files";
    public static final String ONE_QBT_PAUSE ="/qbt/api/v2/torrents/pause";
    public static final String ONE_QBT_RESUME ="/qbt/api/v2/torrents/resume";
    public static final String ONE_QBT_DELETE = "/qbt/api/v2/torrents/delete";
    public static final String ONE_QBT_FILE_PRIO = "/qbt/api/v2/torrents/filePrio";

    public static final String SYSTEM_SYS = "/oneapi/sys";

    //device stat
    public static final String DEVICE_STAT_API =  "/oneapi/stat";
    //user experience plan
    public static final String USER_EXPERIENCE_API = "/oneapi/log";

    // Baidu Netdisk
    public static final String DEVICE_REGISTER_BAIDU = "/oneapi/apps/netdisk/baidu";
    public static final String BAIDU_REGISTER = "/register";

    /**
     * An int, unlike ONE_API_DEFAULT_PORT, which is kept as a String.
     */
    public static final int OneOS_UPLOAD_SOCKET_PORT = 7777;
    public static final String DOWNLOAD_AUTH_API = "/oneapi/v1/app/download";
    // 事件订阅
    public static final String BD_SUB = "/oneapi/event/sub";

    // 打开文件
    // 参数 path，session，url
    public static String genOpenUrl(LoginSession loginSession, OneOSFile file) {

        String path = file.getPath();
        // Uri.encode also encodes '/', so "/a b/c.txt" becomes "%2Fa%20b%2Fc.txt" and the whole
        // path travels as one query value.
        path = Uri.encode(path);

        // The endpoint starts with "/", so a base URL ending in "/" would produce a double slash.
        String url = loginSession.getUrl() + "/oneapi/file/download?session="
                + loginSession.getSession() + "&path=";

        // The path is appended last and without a following '&', so any new query parameter must
        // go before "&path=".
        url = url + path;
        return url;
    }

    public static String genOpenUrl(LoginSession loginSession, String path) {

        path = Uri.encode(path);

        String url = loginSession.getUrl() + "/oneapi/file/download?session="
                + loginSession.getSession() + "&path=";

        url = url + path;
        return url;
    }

    public static String genDownloadUrl(LoginSession loginSession, OneOSFile file) {

        String path = file.getPath();

        path = Uri.encode(path);

        String url = loginSession.getUrl() + "/oneapi/file/download?session="
                + loginSession.getSession() + "&path=";

        url = url + path;
        return url;
    }

    // 文件缩略图
    // url + session + path
    public static String genThumbnailUrl(LoginSession loginSession, OneOSFile file) {

        String path = file.getPath();
        path = Uri.encode(path);

        // Unlike the download helpers, this one builds its URL from the FILE_THUMBNAIL constant
        // rather than an inline literal.
        String url = loginSession.getUrl() + FILE_THUMBNAIL + "?session="
                + loginSession.getSession() + "&path=";

        url = url + path;
        return url;
    }

}
