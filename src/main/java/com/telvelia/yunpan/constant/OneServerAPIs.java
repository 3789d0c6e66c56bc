/*
 * Collects the cloud service's endpoint URLs and a lookup for a saved server address. Each
 * ONE_SERVER_* endpoint is concatenated from the fixed ONE_SERVER_IP constant when the class
 * loads. Those endpoints therefore do not follow getServerUrl, which reads a "serverUrl"
 * preference and falls back to ONE_SERVER_IP. The last three constants are absolute Baidu netdisk
 * URLs that do not depend on any server setting.
 */
package com.telvelia.yunpan.constant;

import android.util.Log;

import com.telvelia.yunpan.db.SharedPreferencesHelper;

public class OneServerAPIs {
    private static final String TAG = "OneServerAPIs";

    /**
     * A compile-time constant that nothing in this class reads.
     */
    public static final boolean IS_DEBUG = false;

    /**
     * ONE_SERVER_RELEASE and ONE_SERVER_IP hold the same string, and staging differs only by its
     * "-staging" suffix. All endpoints below are built from ONE_SERVER_IP.
     */
    public static final String ONE_SERVER_RELEASE = "https://api.nas-cloud.example/service/nas001";

    public static final String ONE_SERVER_STAGING = "https://api.nas-cloud.example/service/nas001-staging";

    public static final String ONE_SERVER_IP = "https://api.nas-cloud.example/service/nas001";

    //获取serverUrl，未保存时返回默认地址
    public static String getServerUrl() {
        // Reads the raw "serverUrl" key from the "OneSpace" preferences through the String
        // overload. If the key was never saved, the result is ONE_SERVER_IP.
        String serverUrl = SharedPreferencesHelper.get("serverUrl", OneServerAPIs.ONE_SERVER_IP);
        // Logs the resolved URL at debug level on every call.
        Log.d(TAG, "getServerUrl: url = " + serverUrl);
        return serverUrl;
    }

    //获取链接的service地址
    public static final String ONE_SERVER_URL = "http://203.0.113.10/oneserver/ini";

    // 获取验证码
    public static final String ONE_SERVER_CAPTCHA = ONE_SERVER_IP + "/api/v1/user/code";
    // 登录
    public static final String ONE_SERVER_LOGIN = ONE_SERVER_IP + "/api/v1/user/login";
    // 忘记密码
    public static final String ONE_SERVER_FOREGETPWD = ONE_SERVER_IP + "/api/v1/user/forget/passwd";
    // 修改密码
    public static final String ONE_SERVER_MODIFYPWD = ONE_SERVER_IP + "/api/v1/user/modify/passwd";
    //注册
    public static final String ONE_SERVER_REGISTER = ONE_SERVER_IP + "/api/v1/user/register";
    // 邀请用户
    public static final String ONE_SERVER_INVITEUSER = ONE_SERVER_IP + "/api/v1/user/invite";
    // 退出登录
    public static final String ONE_SERVER_UNBIND = ONE_SERVER_IP + "/api/v1/user/unbind";
    // 获取设备用户列表
    public static final String ONE_SERVER_USERS = ONE_SERVER_IP + "/api/v1/user/device/members";
    // 管理用户
    public static final String ONE_SERVER_CHANGE_ADMIN = ONE_SERVER_IP + "/api/v1/user/modify/admin";
    // 移除用户
    public static final String ONE_SERVER_REMOVEUSER = ONE_SERVER_IP + "/api/v1/user/remove";
    // 获取用户所有ONE设备
    public static final String ONE_SERVER_DEVICES = ONE_SERVER_IP + "/api/v1/user/devices";
    // 设置设备别名
    public static final String ONE_SERVER_DEVICE_NAME = ONE_SERVER_IP + "/api/v1/user/device/info";
    // 重启/关机设备
    public static final String ONE_SERVER_DEVICE_OPERATION = ONE_SERVER_IP + "/api/v1/user/device/operation";
    // 设备重启
    public static final String ONE_SERVER_DEVICE_REBOOT = ONE_SERVER_IP + "/api/v1/device/reboot";
    // 通过SN查询设备信息
    public static final String ONE_SERVER_DEVICE_INFO = ONE_SERVER_IP + "/api/v1/device/info";
    /**
     * Ends at "/device" with no trailing slash, so anything appended must start with its own
     * separator.
     */
    public static final String ONE_SERVER_DEVICE_INFO_BY_SN = ONE_SERVER_IP + "/api/v1/device";
    // hdformat
    public static final String ONE_SERVER_HDFORMAT = ONE_SERVER_IP + "/api/v1/device/hdformat";
    // fetch format result
    public static final String ONE_SERVER_FORMAT_RESULT = ONE_SERVER_IP + "/api/v1/device/hdformat/result";
    // 绑定盒子
    public static final String ONE_SERVER_BIND = ONE_SERVER_IP + "/api/v1/user/bind";
    // 设备状态查询
    public static final String ONE_SERVER_DEVICE_STATUS = ONE_SERVER_IP + "/api/v1/device/status";
    // 绑定百度网盘(refresh_token)
    public static final String ONE_SERVER_USER_BAIDU_BIND = ONE_SERVER_IP + "/api/v1/user/device/baidu/bind";
    // 解绑百度网盘
    public static final String ONE_SERVER_USER_BAIDU_UNBIND = ONE_SERVER_IP + "/api/v1/user/device/baidu/unbind";
    // 是否绑定百度网盘
    public static final String ONE_SERVER_USER_BAIDU_TOKEN = ONE_SERVER_IP + "/api/v1/user/device/baidu/token";
    // refresh token
    public static final String ONE_SERVER_REFRESH_TOKEN = ONE_SERVER_IP + "/api/v1/user/refresh/token";


    //创建
    public static final String ONE_SERVER_AUTH_CODE = ONE_SERVER_IP + "/api/v1/auth/gen/code";
    // 获取upgrade url
    public static final String ONE_SERVER_UPGRADE_INFO = ONE_SERVER_IP + "/api/v1/app/upgrade?client=firmware";
    // 获取ip url
    public static final String ONE_SERVER_LAUNCHER_INFO = ONE_SERVER_IP + "/api/v1/app/launcher?client=android";

    // 获取授权码
    public static final String ONE_SERVER_AUTH_PERMIT_CODE = ONE_SERVER_IP + "/api/v1/auth/permit/code";
    // oauth的方式申请
    public static final String ONE_SERVER_AUTH_MI = ONE_SERVER_IP + "/api/v1/oauth/mi";
    /**
     * ONE_SERVER_AUTH_INFO ("/auth/code") is a different path from ONE_SERVER_AUTH_PERMIT_CODE
     * ("/auth/permit/code").
     */
    public static final String ONE_SERVER_AUTH_INFO = ONE_SERVER_IP + "/api/v1/auth/code";

    // 获取device是否是admin
    public static final String ONE_SERVER_USER_IS_ADMIN = ONE_SERVER_IP + "/api/v1/user/device";
    // 意见反馈
    public static final String ONE_SERVER_USER_FEEDBACK = ONE_SERVER_IP + "/api/v1/user/feedback";
    // 是否绑定百度网盘
    public static final String ONE_SERVER_BAIDU_INFO = ONE_SERVER_IP + "/api/v1/user/device/baidu";

    //邀请码系列接口
    public static final String ONE_SERVER_USER_INVITE_CODE_INFO = ONE_SERVER_IP + "/api/v1/user/invite/code";
    /**
     * The join URL is the invite-code info path with "/join" appended.
     */
    public static final String ONE_SERVER_USER_INVITE_CODE_JOIN = ONE_SERVER_IP + "/api/v1/user/invite/code/join";
    public static final String ONE_SERVER_USER_INVITE_GEN_CODE = ONE_SERVER_IP + "/api/v1/user/invite/gen/code";

    //check mi缺少相机
    public static final String ONE_SERVER_USER_CAMERAS_CHECK = ONE_SERVER_IP + "/api/v1/user/mi/camera/check/pin";
    /**
     * Lists cameras, whereas the constant above points at the PIN check.
     */
    public static final String ONE_SERVER_USER_MI_CAMERAS = ONE_SERVER_IP + "/api/v1/user/mi/cameras";

    /**
     * Absolute Baidu URLs, so a saved serverUrl has no effect on them.
     */
    public static final String ONE_BAIDU_URL = "https://pan.baidu.com/rest/2.0/xpan/nas";//用于获取user_info
    public static final String ONE_BAIDU_FILE_DB_URL = "https://pan.baidu.com/api/categorylist";
    public static final String ONE_BAIDU_FILE_URL = "https://pan.baidu.com/rest/2.0/xpan/file";
}
