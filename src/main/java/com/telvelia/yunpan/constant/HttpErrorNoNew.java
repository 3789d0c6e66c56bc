/*
 * Turns numeric error codes from HTTP, device-server, file/user and Baidu cloud-drive requests
 * into localized resource strings, and shows them to the user. manageErrorMsg is the entry point
 * and needs an Activity. It opens a dialog for connection failures and for identity errors whose
 * text matches one of two version-error strings; every other case goes to showErrorMsg, which
 * picks a lookup table by request type and toasts the result. Each lookup method first stores the
 * caller's text in the shared static msg, replaces it only when the code matches a known entry,
 * and then returns that field, so an unknown code comes back with the server's own text. Several
 * constants in different groups share one value, so the request type, not the code alone, decides
 * which message is shown.
 */
package com.telvelia.yunpan.constant;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpErrorNoNew {
    private static final String TAG = "HttpErrorNo";
    /**
     * Shared result slot. Each lookup method writes it and showErrorMsg reads it; every call
     * overwrites it, so a returned string holds only until the next lookup. The local msg in
     * manageErrorMsg shadows this field.
     */
    private static String msg;

    /**
     * Read once when the class initializes, so MyApplication must already hold its app context the
     * first time this class is used. Every string lookup below resolves resources through this
     * context, never through a caller's context.
     */
    private static Context context = MyApplication.getAppContext();

    public final static int ILLEGAL_ARGUMENT = -10000;

    // Http 返回错误
    public final static int ERR_UNABLE_HOST = 0;
    /**
     * Both 5001 and 0 send manageErrorMsg to the connection-refused dialog instead of a toast.
     */
    public final static int ERR_CONNECT_REFUSED = 5001;

    // OneOS返回错误
    public static final int ERR_ONEOS_VERSION = 5002;
    public static final int ERR_FORMAT_FAILURE = 5003;
    public static final int ERR_NETWORK = 5004;
    public static final int ERR_UNKNOWN = 5005;
    /**
     * A plain HTTP status value placed among the 5000-range codes. Only getResultMsg(int, String)
     * maps it, to the log-in-again text.
     */
    public static final int ERR_TOKEN_TIMEOUT = 401;

    public static final int ERR_JSON_EXCEPTION = 5000;

    /**
     * Request-type selectors passed as the first argument of manageErrorMsg and showErrorMsg, each
     * choosing one lookup table: 1 the device-server table, 2 the Baidu table, 3 the file/user
     * table, 4 the system table. They are compared with ==, not combined as bit flags.
     */
    public static final int ERR_TYPE_SERVER_REQUEST = 0x1;
    public static final int ERR_TYPE_SYSTEM_REQUEST = 0x4;
    public static final int ERR_TYPE_FILEORUSER_REQUEST = 0x3;
    public static final int ERR_TYPE_BAIDU_REQUEST = 0x2;

    // new OneOS 错误码 -----------------------------------
    public final static int ERR_ONESERVER_REQUEST = -40000;
    /**
     * Equal to ERR_ONE_NO_LOGIN (-40001). The device-server table maps it to the identity-error
     * text and the file/user and system tables to the log-in-again text; in manageErrorMsg it can
     * also trigger the version dialog.
     */
    public final static int ERR_ONESERVER_IDENTITY_ERROR = -40001;
    public final static int ERR_ONESERVER_PARAM = -40002;
    public final static int ERR_ONESERVER_PERMISSION = -40003;
    public final static int ERR_ONESERVER_PASSWORD = -41002;
    public final static int ERR_ONESERVER_NO_USER = -41001;
    public final static int ERR_ONESERVER_CAPTCHA = -41004;
    public final static int ERR_ONESERVER_DEVICE_BOUND = -45002;
    public final static int ERR_ONESERVER_HDERROR = -40010;
    public final static int ERR_ONESERVER_DEVICE_OFFLINE = -45005;
    public final static int ERR_ONESERVER_REQUEST_TIMEOUT = -40008;
    public final static int ERR_ONESERVER_DEVICE_NOT_FOUND = -45004;
    public final static int ERR_ONESERVER_USEREXIST = -41003;
    public final static int ERR_ONESERVER_USER_UNREGISTED = -41005;
    public final static int ERR_ONESERVER_CODE_INVALID = -41010;
    public final static int ERR_ONESERVER_CODE_USED = -41011;
    public final static int ERR_ONESERVER_CODE_USED_EXIST = -41012;
    public final static int ERR_ONESERVER_INVALID_SN = -45006;
    public final static int ERR_ONESERVER_DEVICE_NOT_REGISTED = -45007; // 设备未注册
    /**
     * Shares -46001 with ERR_ONE_CAMERA_HANDSHAKE. getResultMsg(int, String) treats the code as
     * this server response and inspects the text, while getResultMsg(boolean, ...) shows the
     * camera handshake message for it.
     */
    public final static int ERR_ONESERVER_MEMENET_RESPONSE = -46001;
    public static final int ERR_ONESERVER_DEVICE_USER_MAX = -45008;
    /**
     * Unlike its neighbours this is a String, a text form of the 401 case, so it can't be compared
     * with the int errno values.
     */
    public static final String ERR_ONESERVER_TOKEM_TIMEOUT = "response status error code:401"; // token失效
    public static final int ERR_ONESERVER_BAIDU_NO_BIND = -48003;  // 未绑定百度网盘

    public static final int ERR_ONESERVER_MI_SERVICE = -47001;  //米家服务相关错误
    public static final int ERR_ONESERVER_MI_LOGIN_CODE = -47002;  //账号登录码错误
    public static final int ERR_ONESERVER_MI_LOGIN_INVALID = -47003;  //账号登录Token失效

    /**
     * 相机 error
     */
    public static final int ERR_ONE_CAMERA_HANDSHAKE = -46001;  //本地与相机端握手失败
    public static final int ERR_ONE_CAMERA_SERVICE = -46002;  // 服务端相机服务异常
    public static final int ERR_ONE_CAMERA_COUNT_OUTSIZE = -46003;  // 超出单个用户相机最大绑定数量
    public static final int ERR_ONE_CAMERA_NOT_FOUND = -46004;  //相机未找到

    // Onespace Error 错误码 ----------------------
    public static final int ERR_ONE_NO_LOGIN = -40001;
    public static final int ERR_ONE_REQUEST = -40000;
    public static final int ERR_ONE_PARAM = -40002;
    public static final int ERR_ONE_PERMISION = -40003;
    public static final int ERR_ONE_NO_FOUND = -40004;  // 找不到 文件或文件夹相关
    public static final int ERR_ONE_EXISTED = -40005;

    public static final int ERR_ONE_NO_SATA = -40010; // 没有sata相关
    public static final int ERR_ONE_SQL_REBULID = -40011; // sql 重建中

    public static final int ERR_ONE_FILELIST = -42000;
    public static final int ERR_ONE_NO_USERNAME = -41001;
    public static final int ERR_ONE_PASSWORD = -41002;
    public static final int ERR_ONE_USER_SPACE = -41004;



    public static final int ERR_ONE_DELETE_PERM = -45001;
    public static final int ERR_ONE_ENCRYPT_PASSWORD = -42001;

    // Baidu 错误码 --------------------------------------------

    private static final int ERR_BAIDUPAN_RESOLVE = 42607;   // 无资源错误
    private static final int ERR_BAIDUPAN_PROBATION_FINISH = 42612;   // 体验结束。用户下的免费空间可下载时长已经用完
    private static final int ERR_BAIDUPAN_BIND_MAX_USER = 42103;   // 设备绑定的用户数已达上限
    private static final int ERR_BAIDUPAN_DEVICE_OFFFLINE = 42602;  // 设备离线
    private static final int ERR_BAIDUPAN_CAPACITY_FULL = 42610;  // 设备空间已满
    public static final int ERR_BAIDUPAN_WEIGHT_ACCESS_TOKEN = -6;  // 重新获取百度授权码
    private static final int ERR_BAIDUPAN_QUOTA_FULL = 42601;   // 设备绑着用户的baidu 网盘空间已用完
    private static final int ERR_BAIDUPAN_LIMIT_DOWNLOAD = 42603;   // 设备绑定用户的下载次数达到上限
    private static final int ERR_BAIDUPAN_FAILURE = 1;       //接口运行错误；
    private static final int ERR_BAIDUPAN_PARAMETER = 2;   // 内部参数错误
    private static final int ERR_BAIDUPAN_UNBIND_USER_DEVICE = 42650;
    private static final int ERR_BAIDUPAN_HEADWARE_OFFLINE = 42651;
    private static final int ERR_BAIDUPAN_UNINTRUSIVE_DEVICE_USB = 42652;
    private static final int ERR_BAIDUPAN_LIECNSE_KEY = 42614;   // 不合法license_key
    private static final int ERR_BAIDUPAN_GENERAL_DOWNGRADE = 100;   // 通用降级错误。该错误码表示对应接口服务暂时进入降级状态
    private static final int ERR_BAIDUPAN_OVERVIST = 42000;   // 请求次数超限
    private static final int ERR_BAIDUPAN_RAND_CHECKOUT = 42001;   // 请求校验随机串错误
    private static final int ERR_BAIDUPAN_FUNCTION_OFFLINE = 42999;   // 该功能功能已下线
    private static final int ERR_BAIDUPAN_TOKEN_INVALID = 42615;   // Token过期
    private static final int ERR_BAIDUPAN_DEVICE_REGISTERED = 42101;   // 设备未注册
    private static final int ERR_BAIDUPAN_BIND_MAX_DEVICE = 42102;   // 绑定的设备数已达上限
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_ACCESS = -7;   // 文件无读写权限
    private static final int ERR_BAIDUPAN_UPPER_LIMIT_UPLOAD = 42611;   // 单个文件超过上传大小限制
    private static final int ERR_BAIDUPAN_PART_OF_UPLOAD = 42620;   //分片数据未上传
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_EXIST = -8;   //文件已存在
    private static final int ERR_BAIDUPAN_SPACE_FULL = -10;     //空间不足
    private static final int ERR_BAIDUPAN_CREATE_SUPERFILE = 10;   //创建超大文件失败
    private static final int ERR_BAIDUPAN_LIMIT_BT_FILE = 42604;   // 一次离线的torrent种子文件达到上限
    private static final int ERR_BAIDUPAN_LIMIT_BATCH_FILE = 42605;   // 用户自己的文件数量大于限制，或者一次上传的文件数量大于限制
    private static final int ERR_BAIDUPAN_REMOTE_DOWNLOAD_TASK = 42606;   // 用户的离线下载任务数大于限制
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_INEXIST = -9;   //文件未找到


    /**
     * Example: errno -40001 whose text equals tip_version_error_one opens the version dialog. The
     * same errno with any other text and type 1 toasts the identity-error string.
     */
    public static void manageErrorMsg(Context context, int isBaiDuPanRequest, int errno, String errmsg) {
        String msg = errmsg;
        // context must be an Activity or this cast throws ClassCastException. The cast runs on
        // every call, although only the isFinishing check uses it.
        Activity activity = (Activity) context;
        if (errno == ERR_CONNECT_REFUSED || errno == ERR_UNABLE_HOST) {
            // Skips the dialog while the activity is finishing, since a dialog tied to a closing
            // window may fail to show. Nothing appears at all in that case, not even a toast.
            if (!activity.isFinishing()) {
                new MiDialog.Builder(context)
                        .title(R.string.tips)
                        .content(R.string.connection_refused)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                // Dismissing is the only action; the method returns void, so the
                                // caller learns nothing of the user's response.
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else if (errno == ERR_ONESERVER_IDENTITY_ERROR) {
            // errmsg must be non-null for this code because it is dereferenced before any
            // fallback. The comparison with both resource strings ignores case.
            if (errmsg.equalsIgnoreCase(context.getResources().getString(R.string.tip_version_error_one))
                    || errmsg.equalsIgnoreCase(context.getResources().getString(R.string.tip_version_error_two))) {

                // The dialog body is the server's own text, not a resource string.
                new MiDialog.Builder(context)
                        .title(R.string.tip_version_error)
                        .content(msg)
                        .neutral(R.string.confirm)
                        .onNeutral(new MiDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MiDialog dialog, DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                // An identity error with any other text becomes a toast; with type 1 it shows the
                // identity-error string.
                showErrorMsg(isBaiDuPanRequest, errno, msg);
            }
        } else
            showErrorMsg(isBaiDuPanRequest, errno, msg);

    }

    /**
     * Calls one lookup by request type, then toasts the static msg that lookup left behind, which
     * is also the value the lookup returned. It takes no context, so it can be called without an
     * Activity.
     */
    public static void showErrorMsg(int isBaiDuPanRequest, int errno, String errmsg) {

        if (isBaiDuPanRequest == ERR_TYPE_SERVER_REQUEST) {
            msg = getResultMsg(errno, errmsg);
        } else if (isBaiDuPanRequest == ERR_TYPE_BAIDU_REQUEST) {
            msg = getBaiduMsg(errno, errmsg);
        } else if (isBaiDuPanRequest == ERR_TYPE_FILEORUSER_REQUEST) {
            // Types 3 and 4 share one method, and the boolean selects the file/user table or the
            // narrower system table.
            msg = getResultMsg(true, errno, errmsg);
        } else if (isBaiDuPanRequest == ERR_TYPE_SYSTEM_REQUEST) {
            msg = getResultMsg(false, errno, errmsg);
        }
        ToastHelper.showToast(msg);
    }

    /**
     * Example: (-99999, "busy") matches no branch and returns "busy", while (-41002, "busy")
     * returns the password-error resource string.
     */
    public static String getResultMsg(int errNo, String msg) {
        HttpErrorNoNew.msg = msg;
        // Logs before any mapping, so the debug log keeps the raw server text even when the user
        // sees a resource string.
        Log.d(TAG, "errNo=" + errNo + ";  errMsg=" + msg);
        if (errNo == ERR_ONESERVER_REQUEST) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_request_failed);
        } else if (errNo == ERR_ONESERVER_PARAM) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_params_error);
        } else if (errNo == ERR_ONESERVER_PERMISSION) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.please_login_onespace_with_admin);
        } else if (errNo == ERR_ONESERVER_REQUEST_TIMEOUT) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_request_timeout);
        } else if (errNo == ERR_ONESERVER_USEREXIST) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_user_already_exists);
        } else if (errNo == ERR_ONESERVER_NO_USER) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_user_no_exist);
        } else if (errNo == ERR_ONESERVER_CAPTCHA) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_captcha_error);
        } else if (errNo == ERR_ONESERVER_USER_UNREGISTED) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_user_unregisted);
        } else if (errNo == ERR_ONESERVER_PASSWORD) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_password_error);
        } else if (errNo == ERR_ONESERVER_DEVICE_OFFLINE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_device_offline);
        } else if (errNo == ERR_ONESERVER_HDERROR) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_sata_need_format);
        } else if (errNo == ERR_ONESERVER_DEVICE_BOUND) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_device_bound);
        } else if (errNo == ERR_ONESERVER_DEVICE_NOT_FOUND) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_device_not_found);
        } else if (errNo == ERR_ONESERVER_IDENTITY_ERROR) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_identity_error);
        } else if (errNo == ERR_ONESERVER_CODE_INVALID) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_invite_code_invalid);
        } else if (errNo == ERR_ONESERVER_CODE_USED) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_invite_code_used);
        } else if (errNo == ERR_ONESERVER_CODE_USED_EXIST) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_user_already_exists_device);
        } else if (errNo == ERR_ONESERVER_MEMENET_RESPONSE) {
            // An exact, case-sensitive comparison with the literal server text, so msg must be
            // non-null for this code. Any other text for -46001 gives the generic request-failed
            // string.
            if (HttpErrorNoNew.msg.equals("invaild device"))
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_bind_failed);
            else
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_request_failed);
        } else if (errNo == ERR_ONESERVER_DEVICE_NOT_REGISTED) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_device_not_register);
        } else if (errNo == ERR_NETWORK) {
            // ERR_NETWORK and ERR_TOKEN_TIMEOUT are client- or HTTP-side codes, yet this table
            // maps them, so callers can pass them with type 1.
            HttpErrorNoNew.msg = context.getResources().getString(R.string.network_not_available);
        } else if (errNo == ERR_TOKEN_TIMEOUT) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_login_again);
        } else if (errNo == ERR_ONESERVER_MI_LOGIN_CODE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_mi_login_code_error);
        } else if (errNo == ERR_ONESERVER_MI_LOGIN_INVALID) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_mi_login_token_invalid);
        } else if (errNo == ERR_ONESERVER_DEVICE_USER_MAX) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_user_size_max);
        }

        return HttpErrorNoNew.msg;
    }

    /**
     * Uses the same store-then-override pattern as getResultMsg, with one extra case for -40000,
     * where the message text may carry a nested Baidu error.
     */
    public static String getBaiduMsg(int errNo, String msg ) {
        HttpErrorNoNew.msg = msg;
        Log.d(TAG, "isBaiDuPanRequest=; errNo=" + errNo + ";  errMsg=" + msg);
        // All codes in this chain are distinct, so the order of the branches doesn't change any
        // result.
        if (errNo == ERR_BAIDUPAN_FAILURE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_request_failed);
        } else if (errNo == ERR_BAIDUPAN_PARAMETER) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_parameter);
        } else if (errNo == ERR_BAIDUPAN_WEIGHT_ACCESS_TOKEN) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_weight_access_token);
        } else if (errNo == ERR_BAIDUPAN_FILE_CONTENTS_INEXIST) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_file_contents_inexist);
        } else if (errNo == ERR_BAIDUPAN_UNBIND_USER_DEVICE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_unbind_user_device);
        } else if (errNo == ERR_BAIDUPAN_HEADWARE_OFFLINE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_hardware_offline);
        } else if (errNo == ERR_BAIDUPAN_UNINTRUSIVE_DEVICE_USB) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_unintrusive_device_usb);
        } else if (errNo == ERR_BAIDUPAN_LIECNSE_KEY) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_license_key_illegal);
        } else if (errNo == ERR_BAIDUPAN_GENERAL_DOWNGRADE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_general_downgrade);
        } else if (errNo == ERR_BAIDUPAN_OVERVIST) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_overvisit);
        } else if (errNo == ERR_BAIDUPAN_RAND_CHECKOUT) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_rand_checkout);
        } else if (errNo == ERR_BAIDUPAN_FUNCTION_OFFLINE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_function_offline);
        } else if (errNo == ERR_BAIDUPAN_TOKEN_INVALID) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_token_invalid);
        } else if (errNo == ERR_BAIDUPAN_DEVICE_REGISTERED) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_device_not_registered);
        } else if (errNo == ERR_BAIDUPAN_BIND_MAX_DEVICE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_bind_max_device);
        } else if (errNo == ERR_BAIDUPAN_BIND_MAX_USER) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_bind_max_user);
        } else if (errNo == ERR_BAIDUPAN_FILE_CONTENTS_ACCESS) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_file_contents_access);
        } else if (errNo == ERR_BAIDUPAN_CAPACITY_FULL) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_capacity_full);
        } else if (errNo == ERR_BAIDUPAN_UPPER_LIMIT_UPLOAD) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_upper_limit_upload);
        } else if (errNo == ERR_BAIDUPAN_PART_OF_UPLOAD) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_part_of_upload);
        } else if (errNo == ERR_BAIDUPAN_FILE_CONTENTS_EXIST) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_file_contents_exist);
        } else if (errNo == ERR_BAIDUPAN_SPACE_FULL) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_space_full);
        } else if (errNo == ERR_BAIDUPAN_CREATE_SUPERFILE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_create_super_file);
        } else if (errNo == ERR_BAIDUPAN_RESOLVE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_resolve);
        } else if (errNo == ERR_BAIDUPAN_QUOTA_FULL) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_quota_full);
        } else if (errNo == ERR_BAIDUPAN_DEVICE_OFFFLINE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_device_offline);
        } else if (errNo == ERR_BAIDUPAN_LIMIT_DOWNLOAD) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_limit_download);
        } else if (errNo == ERR_BAIDUPAN_LIMIT_BT_FILE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_limit_bt_file);
        } else if (errNo == ERR_BAIDUPAN_LIMIT_BATCH_FILE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_limit_batch_file);
        } else if (errNo == ERR_BAIDUPAN_REMOTE_DOWNLOAD_TASK) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_remote_download_task);
        } else if (errNo == ERR_BAIDUPAN_PROBATION_FINISH) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.baidupan_probation_finish);
        } else if (errNo == ERR_ONESERVER_REQUEST) {
            // the message may wrap a Baidu error as JSON
            try {
                // Parses msg as a JSON object. Text that isn't JSON throws JSONException, which
                // the catch below absorbs, so the raw text is returned.
                JSONObject jsonObject = new JSONObject(HttpErrorNoNew.msg);
                // Only an object with an errno key is unwrapped. An object without one falls
                // through, and its raw JSON text becomes the message.
                if(jsonObject.has("errno")){
                    int errno = jsonObject.getInt("errno");
                    // getString throws when errmsg is absent; that lands in the catch and the
                    // original text is returned. Example: {"errno":42615,"errmsg":"expired"}
                    // recurses with 42615 and returns the token-invalid string.
                    String errmsg = jsonObject.getString("errmsg");
                    // The recursive call resets msg to the inner errmsg. An inner errno missing
                    // from the table therefore returns that inner text, not the outer JSON.
                    return getBaiduMsg(errno,errmsg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return HttpErrorNoNew.msg;
    }

    /**
     * The flag chooses which set of codes is checked. The camera codes are checked afterwards
     * whatever the flag, and a match there overwrites any earlier result for those four values.
     */
    public static String getResultMsg(boolean isFileOrUserRequest, int errNo, String msg) {
        HttpErrorNoNew.msg = msg;
        Log.d(TAG, "isFileOrUserRequest=" + isFileOrUserRequest + "; errNo=" + errNo + ";  errMsg=" + msg);

        if (isFileOrUserRequest) {
            if (errNo == ERR_ONE_REQUEST) {
                // Reads the parameter, which must be non-null for -40000 in this branch. It is a
                // substring test, so any message containing "Rename failed" gets the
                // rename-specific text.
                if (msg.contains("Rename failed")){
                    HttpErrorNoNew.msg = context.getResources().getString(R.string.rename_file_failed);
                }else {
                    HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_request_failed);
                }
            } else if (errNo == ERR_ONE_NO_LOGIN) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_login_again);
            } else if (errNo == ERR_ONE_PARAM) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_params_error);
            } else if (errNo == ERR_ONE_PERMISION) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.please_login_onespace_with_admin);
            } else if (errNo == ERR_ONE_NO_FOUND) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.file_not_found);
            } else if (errNo == ERR_ONE_EXISTED) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_file_exists);
            } else if (errNo == ERR_ONE_NO_SATA) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_no_sata);
            } else if (errNo == ERR_ONE_NO_USERNAME) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_user_no_exist);
            } else if (errNo == ERR_ONE_PASSWORD) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_password_error);
            } else if (errNo == ERR_ONE_FILELIST) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_filetable_error);
            } else if (errNo == ERR_ONE_ENCRYPT_PASSWORD) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_decrypt_pass_error);
            } else if (errNo == ERR_ONE_USER_SPACE) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.server_space_insufficient);
            } else if (errNo == ERR_ONE_DELETE_PERM) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_manage_perm_deny);
            } else if (errNo == ERR_NETWORK) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.network_not_available);
            }

        } else {
            // The system table checks fewer codes, so codes such as -40005 or -41002 keep the
            // caller's text here.
            if (errNo == ERR_ONE_REQUEST) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_request_failed);
            } else if (errNo == ERR_ONE_NO_LOGIN) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_login_again);
            } else if (errNo == ERR_ONE_PARAM) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_params_error);
            } else if (errNo == ERR_ONE_PERMISION) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.please_login_onespace_with_admin);
            } else if (errNo == ERR_ONE_NO_FOUND) {
                // In the system table a not-found code reports a generic failed operation, not the
                // file-not-found text used for file/user requests.
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_do_failed);
            } else if (errNo == ERR_NETWORK) {
                HttpErrorNoNew.msg = context.getResources().getString(R.string.network_not_available);
            } else if (errNo == ERR_ONE_SQL_REBULID) {
                // -40011 is recognised only for system requests; in the file/user branch it keeps
                // the caller's text.
                HttpErrorNoNew.msg = context.getResources().getString(R.string.tip_sql_rebuildding);
            }
        }
        // Runs after either branch. For example, (false, -46002, "x") returns the
        // camera-service-exception string. None of these four codes appear in the branches above,
        // so the order matters only if one is added there.
        if (errNo == ERR_ONE_CAMERA_HANDSHAKE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_camera_hanshake_failed);
        } else if (errNo == ERR_ONE_CAMERA_SERVICE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_camera_service_exception);
        } else if (errNo == ERR_ONE_CAMERA_COUNT_OUTSIZE) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_camera_count_outsize);
        } else if (errNo == ERR_ONE_CAMERA_NOT_FOUND) {
            HttpErrorNoNew.msg = context.getResources().getString(R.string.tips_camera_not_found);
        }


        // When no branch matched, this still holds the caller's text stored at the top.
        return HttpErrorNoNew.msg;
    }

}
