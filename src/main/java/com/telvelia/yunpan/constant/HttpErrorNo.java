/*
 * Turns numeric error codes from the device API, the account server and a cloud-drive service into
 * localized messages for display, each followed by a formatted "error number" suffix. Each of the
 * three lookup methods logs the incoming code and text through FL, then walks an if/else chain of
 * code constants to pick a string resource. A code that matches no branch keeps the caller's
 * message unchanged. Several constants share one numeric value, so the same number can get a
 * different message depending on which method, or which branch of the three-argument method,
 * resolves it.
 */
package com.telvelia.yunpan.constant;

import android.content.Context;

import com.bosphere.filelogger.FL;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpErrorNo {
    /**
     * Log tag used by every lookup method when it records the raw code and message before
     * translating them.
     */
    private static final String TAG = "HttpErrorNo";
    /**
     * Read once when the class is first loaded, and every lookup afterwards resolves its string
     * resources through this same Context.
     */
    private static Context context = MyApplication.getAppContext();
    /**
     * Transport-level codes are positive or zero, unlike the negative server and device codes
     * declared below them.
     */
    public static final int ERR_UNABLE_HOST = 0;
    public static final int ERR_CONNECT_REFUSED = 5001;
    public static final int ERR_JSON_EXCEPTION = 5000;
    public static final int ERR_ONEOS_VERSION = 5002;
    public static final int ERR_FORMAT_FAILURE = 5003;
    public static final int ERR_NETWORK = 5004;
    public static final int ERR_UNKNOWN = 5005;
    public static final int ILLEGAL_ARGUMENT = -10000;

    public static final int ERR_ONE_NO_FOUND = -40004;
    public static final int ERR_ONE_EXISTED = -40005;
    public static final int ERR_ONE_PERMISION = -40003;
    public static final int ERR_ONE_NO_LOGIN = -40001;
    /**
     * Same value as ERR_ONESERVER_REQUEST, so either constant matches the same -40000 branches in
     * the lookup methods.
     */
    public static final int ERR_ONE_REQUEST = -40000; // ONE client login or other error
    public static final int ERR_ONE_PARAM = -40002;
    /**
     * Equals ERR_ONESERVER_HDERROR (-40010): the two-argument getResultMsg shows the need-format
     * tip for it, while the device branch of the three-argument one shows the no-SATA tip.
     */
    public static final int ERR_ONE_NO_SATA = -40010;
    public static final int ERR_ONE_SATA_STANDBY = -40012;
    public static final int ERR_ONE_SQL_REBUILD = -40011;
    public static final int ERR_ONE_FILELIST = -42000;
    public static final int ERR_ONE_ENCRYPT_PASSWORD = -42001;
    public static final int ERR_ONE_DELETE_PERM = -45001;

    /**
     * The ONESERVER codes below reuse many values of the ONE device codes above, so which message
     * a number gets depends on the method that resolves it.
     */
    public static final int ERR_ONESERVER_REQUEST = -40000; // OneServer login or other error
    public static final int ERR_ONESERVER_HDERROR = -40010;
    public static final int ERR_ONESERVER_IDENTITY_ERROR = -40001;
    public static final int ERR_ONESERVER_PARAM = -40002;
    public static final int ERR_ONESERVER_PERMISSION = -40003;
    public static final int ERR_ONESERVER_USEREXIST = -41003; //Duplicate mobile number
    public static final int ERR_ONESERVER_NO_USER = -41001;
    public static final int ERR_ONESERVER_PASSWORD = -41002;
    /**
     * Shares -41001 with ERR_ONESERVER_NO_USER, and both map to the same user-does-not-exist text.
     */
    public static final int ERR_ONE_NO_USERNAME = -41001;
    /**
     * Shares -41004 with ERR_ONESERVER_CAPTCHA: the two-argument getResultMsg reports a captcha
     * error for it, while the device branch reports insufficient server space.
     */
    public static final int ERR_ONE_USER_SPACE = -41004;
    public static final int ERR_ONE_PASSWORD = -41002;
    public static final int ERR_ONESERVER_CAPTCHA = -41004;
    public static final int ERR_ONESERVER_USER_UNREGISTED = -41005;
    public static final int ERR_ONESERVER_DEVICE_USER_MAX = -45008;
    public static final int ERR_ONESERVER_DEVICE_BOUND = -45002;
    public static final int ERR_ONESERVER_DEVICE_OFFLINE = -45005;
    public static final int ERR_ONESERVER_DEVICE_NOT_FOUND = -45004;
    public static final int ERR_ONESERVER_DEVICE_NOT_REGISTED = -45007;
    public static final int ERR_ONESERVER_BAIDU_TOKEN_ERROR = -48001;
    public static final int ERR_ONESERVER_BAIDU_NO_BIND = -48003;
    public static final int ERR_ONESERVER_INVALID_SN = -45006;
    public static final int ERR_ONESERVER_REQUEST_TIMEOUT = -40008;
    /**
     * A plain HTTP status rather than a negative server code; only the two-argument getResultMsg
     * turns it into the log-in-again tip.
     */
    public static final int ERR_TOKEN_TIMEOUT = 401;
    public static final String ERR_ONESERVER_TOKEM_TIMEOUT = "response status error code:401";
    /**
     * Shares -46001 with ERR_ONE_CAMERA_HANDSHAKE: the two-argument getResultMsg treats it as this
     * no-response case, and the three-argument one as a camera handshake failure.
     */
    public static final int ERR_ONESERVER_MEMENET_RESPONSE = -46001; //memnet no response
    public static final int ERR_ONESERVER_CODE_INVALID = -41010;  //Invalid invitation code
    public static final int ERR_ONESERVER_CODE_USED = -41011;   //newly registered users, admin users already exist
    public static final int ERR_ONESERVER_CODE_USED_EXIST = -41012;  //  requested user exists under the invitation code
    public static final int ERR_ONESERVER_MI_SERVICE = -47001;  // mi count service err
    public static final int ERR_ONESERVER_MI_LOGIN_CODE = -47002;  // mi count login code error
    public static final int ERR_ONESERVER_MI_LOGIN_INVALID = -47003;  // mi count token invalid
    public static final int  ERR_ONESERVER_AUTH_CODE_INVALID = -41020;// invite code invalid
    public static final int  ERR_ONESERVER_AUTH_CODE_USED = -41021; // invite code used

    // camera apis
    public static final int ERR_ONE_CAMERA_HANDSHAKE = -46001; // camera handshake fail
    public static final int ERR_ONE_CAMERA_SERVICE = -46002; // camera service disable
    public static final int ERR_ONE_CAMERA_COUNT_OUTSIZE = -46003; // camera count reach max
    public static final int ERR_ONE_CAMERA_NOT_FOUND = -46004; // camera not found

    /**
     * Fallback code that every lookup method handles; the two getResultMsg variants show the
     * generic request-failed text, while getBaiduMsg reads the message as wrapped JSON.
     */
    public static final int ERR_DEFAULT = -10086;
    /**
     * These cloud-drive codes are matched only inside getBaiduMsg and mix small positive, negative
     * and five-digit values, so they overlap none of the -4xxxx codes above.
     */
    private static final int ERR_BAIDUPAN_GENERAL_DOWNGRADE = 100;
    public static final int ERR_BAIDUPAN_WEIGHT_ACCESS_TOKEN = -6;
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_EXIST = -8;
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_INEXIST = -9;
    private static final int ERR_BAIDUPAN_FUNCTION_OFFLINE = 42999;
    private static final int ERR_BAIDUPAN_SPACE_FULL = -10;
    private static final int ERR_BAIDUPAN_CREATE_SUPERFILE = 10;
    private static final int ERR_BAIDUPAN_PARAMETER = 2;
    private static final int ERR_BAIDUPAN_RAND_CHECKOUT = 42001;
    private static final int ERR_BAIDUPAN_FAILURE = 1;
    private static final int ERR_BAIDUPAN_OVERVIST = 42000;
    private static final int ERR_BAIDUPAN_TOKEN_INVALID = 42615;
    private static final int ERR_BAIDUPAN_DEVICE_REGISTERED = 42101;
    private static final int ERR_BAIDUPAN_BIND_MAX_DEVICE = 42102;
    private static final int ERR_BAIDUPAN_BIND_MAX_USER = 42103;
    private static final int ERR_BAIDUPAN_FILE_CONTENTS_ACCESS = -7;
    private static final int ERR_BAIDUPAN_CAPACITY_FULL = 42610;
    private static final int ERR_BAIDUPAN_UPPER_LIMIT_UPLOAD = 42611;
    private static final int ERR_BAIDUPAN_PART_OF_UPLOAD = 42620;
    private static final int ERR_BAIDUPAN_QUOTA_FULL = 42601;
    private static final int ERR_BAIDUPAN_DEVICE_OFFFLINE = 42602;
    private static final int ERR_BAIDUPAN_LIMIT_DOWNLOAD = 42603;
    private static final int ERR_BAIDUPAN_LIMIT_BT_FILE = 42604;
    private static final int ERR_BAIDUPAN_LIMIT_BATCH_FILE = 42605;
    private static final int ERR_BAIDUPAN_REMOTE_DOWNLOAD_TASK = 42606;
    private static final int ERR_BAIDUPAN_RESOLVE = 42607;
    private static final int ERR_BAIDUPAN_LIECNSE_KEY = 42614;
    private static final int ERR_BAIDUPAN_PROBATION_FINISH = 42612;
    private static final int ERR_BAIDUPAN_UNBIND_USER_DEVICE = 42650;
    private static final int ERR_BAIDUPAN_HEADWARE_OFFLINE = 42651;
    private static final int ERR_BAIDUPAN_UNINTRUSIVE_DEVICE_USB = 42652;

    /**
     * Resolves an account-server code; the first matching branch replaces errorMsg with a resource
     * string, and an unmatched code keeps the caller's text, so the suffix is always appended to
     * something.
     */
    public static String getResultMsg(int errorNo, String errorMsg) {
        // Logs before any replacement so the server's own text is kept in the log even when the
        // user sees a localized one.
        FL.d(TAG, "server, errNo=" + errorNo + ";  errMsg=" + errorMsg);
        // Both -40000 and -10086 fall back to the generic request-failed text, whatever message
        // came with them.
        if (errorNo == ERR_ONESERVER_REQUEST || errorNo == ERR_DEFAULT) {
            errorMsg = context.getResources().getString(R.string.tip_request_failed);
        } else if (errorNo == ERR_ONESERVER_PARAM) {
            errorMsg = context.getResources().getString(R.string.tip_params_error);
        } else if (errorNo == ERR_ONESERVER_PERMISSION) {
            errorMsg = context.getResources().getString(R.string.please_login_onespace_with_admin);
        } else if (errorNo == ERR_ONESERVER_REQUEST_TIMEOUT) {
            errorMsg = context.getResources().getString(R.string.tip_request_timeout);
        } else if (errorNo == ERR_ONESERVER_USEREXIST) {
            errorMsg = context.getResources().getString(R.string.tip_user_already_exists);
        } else if (errorNo == ERR_ONESERVER_NO_USER) {
            errorMsg = context.getResources().getString(R.string.tip_user_no_exist);
        } else if (errorNo == ERR_ONESERVER_CAPTCHA) {
            errorMsg = context.getResources().getString(R.string.tip_captcha_error);
        } else if (errorNo == ERR_ONESERVER_USER_UNREGISTED) {
            errorMsg = context.getResources().getString(R.string.tip_user_unregisted);
        } else if (errorNo == ERR_ONESERVER_PASSWORD) {
            errorMsg = context.getResources().getString(R.string.tip_password_error);
        } else if (errorNo == ERR_ONESERVER_DEVICE_OFFLINE) {
            errorMsg = context.getResources().getString(R.string.tip_device_offline);
        } else if (errorNo == ERR_ONESERVER_HDERROR) {
            errorMsg = context.getResources().getString(R.string.tip_sata_need_format);
        } else if (errorNo == ERR_ONESERVER_DEVICE_BOUND) {
            errorMsg = context.getResources().getString(R.string.tip_device_bound);
        } else if (errorNo == ERR_ONESERVER_DEVICE_NOT_FOUND) {
            errorMsg = context.getResources().getString(R.string.tip_device_not_found);
        } else if (errorNo == ERR_ONESERVER_IDENTITY_ERROR) {
            errorMsg = context.getResources().getString(R.string.tip_identity_error);
        } else if (errorNo == ERR_ONESERVER_CODE_INVALID) {
            errorMsg = context.getResources().getString(R.string.tip_invite_code_invalid);
        } else if (errorNo == ERR_ONESERVER_CODE_USED) {
            errorMsg = context.getResources().getString(R.string.tip_invite_code_used);
        } else if (errorNo == ERR_ONESERVER_CODE_USED_EXIST) {
            errorMsg = context.getResources().getString(R.string.tip_user_already_exists_device);
        } else if (errorNo == ERR_ONESERVER_MEMENET_RESPONSE) {
            // Exact, case-sensitive comparison on errorMsg, so the caller's message must be
            // non-null for code -46001; "invaild device" gets the bind-failed tip and any other
            // text the generic request-failed tip.
            if (errorMsg.equals("invaild device")) {
                errorMsg = context.getResources().getString(R.string.tip_bind_failed);
            } else {
                errorMsg = context.getResources().getString(R.string.tip_request_failed);
            }
        } else if (errorNo == ERR_ONESERVER_DEVICE_NOT_REGISTED) {
            errorMsg = context.getResources().getString(R.string.tip_device_not_register);
        } else if (errorNo == ERR_NETWORK) {
            errorMsg = context.getResources().getString(R.string.network_not_available);
        } else if (errorNo == ERR_TOKEN_TIMEOUT){
            errorMsg = context.getResources().getString(R.string.tip_login_again);
        } else if (errorNo == ERR_ONESERVER_MI_LOGIN_CODE) {
            errorMsg = context.getResources().getString(R.string.tips_mi_login_code_error);
        } else if (errorNo == ERR_ONESERVER_MI_LOGIN_INVALID) {
            errorMsg = context.getResources().getString(R.string.tips_mi_login_token_invalid);
        } else if (errorNo == ERR_ONESERVER_DEVICE_USER_MAX) {
            errorMsg = context.getResources().getString(R.string.tips_user_size_max);
        } else if (errorNo == ERR_ONESERVER_AUTH_CODE_INVALID) {
            errorMsg = context.getResources().getString(R.string.tips_auth_code_invalid);
        } else if (errorNo == ERR_ONESERVER_AUTH_CODE_USED) {
            errorMsg = context.getResources().getString(R.string.tips_auth_code_used);
        }

        // Example: getResultMsg(-40002, "bad") returns the params-error text followed by the
        // error_no resource formatted with -40002, so the number stays visible even when the text
        // is replaced.
        return errorMsg + String.format(context.getResources().getString(R.string.error_no), errorNo);
    }

    /**
     * Resolves a cloud-drive errno to a localized message, unwrapping a JSON payload when the code
     * is ERR_DEFAULT; unmatched codes keep errmsg and still get the error-number suffix.
     */
    public static String getBaiduMsg(int errno, String errmsg) {
        FL.d(TAG, "baidu, errNo=" + errno + ";  errMsg=" + errmsg);
        if (errno == ERR_BAIDUPAN_FAILURE) {
            errmsg = context.getResources().getString(R.string.baidupan_request_failed);
        } else if (errno == ERR_BAIDUPAN_PARAMETER) {
            errmsg = context.getResources().getString(R.string.baidupan_parameter);
        } else if (errno == ERR_BAIDUPAN_WEIGHT_ACCESS_TOKEN) {
            errmsg = context.getResources().getString(R.string.baidupan_weight_access_token);
        } else if (errno == ERR_BAIDUPAN_FILE_CONTENTS_INEXIST) {
            errmsg = context.getResources().getString(R.string.baidupan_file_contents_inexist);
        } else if (errno == ERR_BAIDUPAN_UNBIND_USER_DEVICE) {
            errmsg = context.getResources().getString(R.string.baidupan_unbind_user_device);
        } else if (errno == ERR_BAIDUPAN_HEADWARE_OFFLINE) {
            errmsg = context.getResources().getString(R.string.baidupan_hardware_offline);
        } else if (errno == ERR_BAIDUPAN_UNINTRUSIVE_DEVICE_USB) {
            errmsg = context.getResources().getString(R.string.baidupan_unintrusive_device_usb);
        } else if (errno == ERR_BAIDUPAN_LIECNSE_KEY) {
            errmsg = context.getResources().getString(R.string.baidupan_license_key_illegal);
        } else if (errno == ERR_BAIDUPAN_GENERAL_DOWNGRADE) {
            errmsg = context.getResources().getString(R.string.baidupan_general_downgrade);
        } else if (errno == ERR_BAIDUPAN_OVERVIST) {
            errmsg = context.getResources().getString(R.string.baidupan_overvisit);
        } else if (errno == ERR_BAIDUPAN_RAND_CHECKOUT) {
            errmsg = context.getResources().getString(R.string.baidupan_rand_checkout);
        } else if (errno == ERR_BAIDUPAN_FUNCTION_OFFLINE) {
            errmsg = context.getResources().getString(R.string.baidupan_function_offline);
        } else if (errno == ERR_BAIDUPAN_TOKEN_INVALID) {
            errmsg = context.getResources().getString(R.string.baidupan_token_invalid);
        } else if (errno == ERR_BAIDUPAN_DEVICE_REGISTERED) {
            errmsg = context.getResources().getString(R.string.baidupan_device_not_registered);
        } else if (errno == ERR_BAIDUPAN_BIND_MAX_DEVICE) {
            errmsg = context.getResources().getString(R.string.baidupan_bind_max_device);
        } else if (errno == ERR_BAIDUPAN_BIND_MAX_USER) {
            errmsg = context.getResources().getString(R.string.baidupan_bind_max_user);
        } else if (errno == ERR_BAIDUPAN_FILE_CONTENTS_ACCESS) {
            errmsg = context.getResources().getString(R.string.baidupan_file_contents_access);
        } else if (errno == ERR_BAIDUPAN_CAPACITY_FULL) {
            errmsg = context.getResources().getString(R.string.baidupan_capacity_full);
        } else if (errno == ERR_BAIDUPAN_UPPER_LIMIT_UPLOAD) {
            errmsg = context.getResources().getString(R.string.baidupan_upper_limit_upload);
        } else if (errno == ERR_BAIDUPAN_PART_OF_UPLOAD) {
            errmsg = context.getResources().getString(R.string.baidupan_part_of_upload);
        } else if (errno == ERR_BAIDUPAN_FILE_CONTENTS_EXIST) {
            errmsg = context.getResources().getString(R.string.baidupan_file_contents_exist);
        } else if (errno == ERR_BAIDUPAN_SPACE_FULL) {
            errmsg = context.getResources().getString(R.string.baidupan_space_full);
        } else if (errno == ERR_BAIDUPAN_CREATE_SUPERFILE) {
            errmsg = context.getResources().getString(R.string.baidupan_create_super_file);
        } else if (errno == ERR_BAIDUPAN_RESOLVE) {
            errmsg = context.getResources().getString(R.string.baidupan_resolve);
        } else if (errno == ERR_BAIDUPAN_QUOTA_FULL) {
            errmsg = context.getResources().getString(R.string.baidupan_quota_full);
        } else if (errno == ERR_BAIDUPAN_DEVICE_OFFFLINE) {
            errmsg = context.getResources().getString(R.string.baidupan_device_offline);
        } else if (errno == ERR_BAIDUPAN_LIMIT_DOWNLOAD) {
            errmsg = context.getResources().getString(R.string.baidupan_limit_download);
        } else if (errno == ERR_BAIDUPAN_LIMIT_BT_FILE) {
            errmsg = context.getResources().getString(R.string.baidupan_limit_bt_file);
        } else if (errno == ERR_BAIDUPAN_LIMIT_BATCH_FILE) {
            errmsg = context.getResources().getString(R.string.baidupan_limit_batch_file);
        } else if (errno == ERR_BAIDUPAN_REMOTE_DOWNLOAD_TASK) {
            errmsg = context.getResources().getString(R.string.baidupan_remote_download_task);
        } else if (errno == ERR_BAIDUPAN_PROBATION_FINISH) {
            errmsg = context.getResources().getString(R.string.baidupan_probation_finish);
        } else if (errno == ERR_DEFAULT) {
            // Only the ERR_DEFAULT case reaches this block, and it treats errmsg as a JSON object
            // that may carry the real errno and errmsg pair.
            try {
                // Throws JSONException when errmsg is not a JSON object, which sends control to
                // the catch below.
                JSONObject jsonObject = new JSONObject(errmsg);
                // Without an "errno" key the method falls through and returns the raw JSON text
                // with the -10086 suffix.
                if (jsonObject.has("errno")) {
                    // Recurses with the inner code and returns that result directly, so the suffix
                    // is added once with the inner number; for example {"errno":-9,...} yields the
                    // contents-not-exist text with -9. getString throws if "errmsg" is missing,
                    // landing in the catch, and an inner errno of -10086 is unwrapped again from
                    // its own errmsg.
                    return getBaiduMsg(jsonObject.getInt("errno"), jsonObject.getString("errmsg"));
                }
            } catch (JSONException e) {
                // The failure is only printed, after which errmsg is returned as given, followed
                // by the -10086 suffix.
                e.printStackTrace();
            }
        }

        // Reached for every matched code, for unmatched codes, and for ERR_DEFAULT payloads that
        // could not be unwrapped.
        return errmsg + String.format(context.getResources().getString(R.string.error_no), errno);
    }

    /**
     * isDeviceAPi picks which code table is applied first: the device table or a smaller server
     * table. The camera and cloud-token checks then run after either table, and the error-number
     * suffix is appended last.
     */
    public static String getResultMsg(boolean isDeviceAPi, int errorNo, String errorMsg) {
        FL.d(TAG, "device, errNo=" + errorNo + ";  errMsg=" + errorMsg);
        // Needed because the device and server codes overlap; -40001, for example, is
        // ERR_ONE_NO_LOGIN here and ERR_ONESERVER_IDENTITY_ERROR below, though both show the
        // log-in-again tip.
        if (isDeviceAPi) {
            if (errorNo == ERR_ONE_REQUEST || errorNo == ERR_DEFAULT) {
                // Uses contains, so errorMsg must be non-null for codes -40000 and -10086 in this
                // branch; any message with that substring, such as "Rename failed: busy", gets the
                // rename-failed text instead of the generic one.
                if (errorMsg.contains("Rename failed")) {
                    errorMsg = context.getResources().getString(R.string.rename_file_failed);
                } else {
                    errorMsg = context.getResources().getString(R.string.tip_request_failed);
                }
            } else if (errorNo == ERR_ONE_NO_LOGIN) {
                errorMsg = context.getResources().getString(R.string.tip_login_again);
            } else if (errorNo == ERR_ONE_PARAM) {
                errorMsg = context.getResources().getString(R.string.tip_params_error);
            } else if (errorNo == ERR_ONE_PERMISION) {
                errorMsg = context.getResources().getString(R.string.please_login_onespace_with_admin);
            } else if (errorNo == ERR_ONE_NO_FOUND) {
                errorMsg = context.getResources().getString(R.string.file_not_found);
            } else if (errorNo == ERR_ONE_EXISTED) {
                errorMsg = context.getResources().getString(R.string.tip_file_exists);
            } else if (errorNo == ERR_ONE_NO_SATA) {
                errorMsg = context.getResources().getString(R.string.tip_no_sata);
            } else if (errorNo == ERR_ONE_NO_USERNAME) {
                errorMsg = context.getResources().getString(R.string.tip_user_no_exist);
            } else if (errorNo == ERR_ONE_PASSWORD) {
                errorMsg = context.getResources().getString(R.string.tip_password_error);
            } else if (errorNo == ERR_ONE_FILELIST) {
                errorMsg = context.getResources().getString(R.string.tip_filetable_error);
            } else if (errorNo == ERR_ONE_ENCRYPT_PASSWORD) {
                errorMsg = context.getResources().getString(R.string.tip_decrypt_pass_error);
            } else if (errorNo == ERR_ONE_USER_SPACE) {
                errorMsg = context.getResources().getString(R.string.server_space_insufficient);
            } else if (errorNo == ERR_ONE_DELETE_PERM) {
                errorMsg = context.getResources().getString(R.string.tip_manage_perm_deny);
            } else if (errorNo == ERR_NETWORK) {
                errorMsg = context.getResources().getString(R.string.network_not_available);
            }
        } else {
            // Server-side calls get a shorter table; codes such as -41004 or -42000 that the
            // device branch translates pass through here with the caller's text.
            if (errorNo == ERR_ONESERVER_REQUEST || errorNo == ERR_DEFAULT) {
                errorMsg = context.getResources().getString(R.string.tip_request_failed);
            } else if (errorNo == ERR_ONESERVER_IDENTITY_ERROR) {
                errorMsg = context.getResources().getString(R.string.tip_login_again);
            } else if (errorNo == ERR_ONESERVER_PARAM) {
                errorMsg = context.getResources().getString(R.string.tip_params_error);
            } else if (errorNo == ERR_ONESERVER_PERMISSION) {
                errorMsg = context.getResources().getString(R.string.please_login_onespace_with_admin);
            } else if (errorNo == ERR_ONE_NO_FOUND) {
                // Here -40004 gives the generic operation-failed tip instead of the file-not-found
                // text used for device calls.
                errorMsg = context.getResources().getString(R.string.tip_do_failed);
            } else if (errorNo == ERR_NETWORK) {
                errorMsg = context.getResources().getString(R.string.network_not_available);
            } else if (errorNo == ERR_ONE_SQL_REBUILD) {
                // -40011 is handled only in this server branch; a device call with this code keeps
                // its original message.
                errorMsg = context.getResources().getString(R.string.tip_sql_rebuildding);
            }
        }

        // camera error msg
        if (errorNo == ERR_ONE_CAMERA_HANDSHAKE) {
            // This chain runs after both branches and does not depend on isDeviceAPi, so these
            // four codes always get camera messages. None of the earlier branches in this method
            // test -46001 to -46004, so no earlier result is overwritten.
            errorMsg = context.getResources().getString(R.string.tips_camera_hanshake_failed);
        } else if (errorNo == ERR_ONE_CAMERA_SERVICE) {
            errorMsg = context.getResources().getString(R.string.tips_camera_service_exception);
        } else if (errorNo == ERR_ONE_CAMERA_COUNT_OUTSIZE) {
            errorMsg = context.getResources().getString(R.string.tips_camera_count_outsize);
        } else if (errorNo == ERR_ONE_CAMERA_NOT_FOUND) {
            errorMsg = context.getResources().getString(R.string.tips_camera_not_found);
        }

        // baidu drive error msg
        if (errorNo == ERR_ONESERVER_BAIDU_TOKEN_ERROR) {
            // Checked last and independently of isDeviceAPi, so -48001 always gets the cloud-drive
            // token message.
            errorMsg = context.getResources().getString(R.string.tips_baidu_login_token_invalid);
        }

        // Same suffix as the other lookups; for example a device call with -42001 returns the
        // decrypt-password text followed by the error_no resource formatted with -42001.
        return errorMsg + String.format(context.getResources().getString(R.string.error_no), errorNo);
    }
}
