/*
 * Runs a QR-code login: requestAuthCode posts the "requestqrcode" action, stores the returned uuid
 * and key, passes a code string to the listener to display, and then polls with "askifscan" on the
 * Handler. Each poll result either decrypts the account payload with the stored key and calls
 * CMAPI login, schedules another poll, or reports an error through the listener. The callbacks
 * share uuid, key, retryCount, canceled and pollRunnable. requestAuthCode must succeed before any
 * poll runs, because it creates pollRunnable and sets uuid. The SdvnCall it returns stops pending
 * polls and cancels in-flight calls.
 */
package net.valnerel.cmapi.api;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.network.ApiService;
import net.valnerel.cmapi.network.BaseApi;
import net.valnerel.cmapi.protocal.AuthClientListener;
import net.valnerel.cmapi.protocal.ResultListener;
import net.valnerel.cmapi.protocal.SdvnCall;
import net.valnerel.cmapi.util.CommonUtils;
import net.valnerel.cmapi.util.CryptAES;
import net.valnerel.cmapi.util.LogUtils;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthClientApi extends BaseApi {
    private Context context;
    private AuthClientListener listener;
    private Handler handler;
    /**
     * Set only from a successful QR response and sent with every poll.
     */
    private String uuid;
    /**
     * Hex string from the QR response, used in askCallback to build the AES key material for the
     * account payload.
     */
    private String key;
    /**
     * Shared by transport failures and result 110 in askCallback, and reset to 0 only in
     * requestAuthCode, so both kinds of retry draw on one count.
     */
    private int retryCount;
    /**
     * Set false by requestAuthCode and true by cancel. pollRunnable checks it just before each
     * poll.
     */
    private boolean canceled;
    private Runnable pollRunnable;
    private Call<ResponseBody> qrCall;
    private Call<ResponseBody> askCall;
    private int loginType;

    /**
     * One callback instance serves every poll, so each branch here decides whether pollRunnable is
     * posted again.
     */
    private Callback<ResponseBody> askCallback = new Callback<ResponseBody>() {
        @Override
        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            // The count is checked before it is incremented, so failures seen at counts 0, 1 and 2
            // repost after one second, and a fourth failure (count 3) reports 40004.
            if (retryCount < 3) {
                handler.postDelayed(pollRunnable, 1000);
            } else {
                listener.onError(40004, t.getMessage());
            }
            retryCount ++;

        }

        @Override
        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
            if (response.isSuccessful()) {
                try {
                    JSONObject obj = new JSONObject(response.body().string());
                    int res = obj.getInt("result");
                    String errmsg = obj.getString("errmsg");
                    // Result 0 decrypts the account, 110 retries with a limit, 118 maps to 40003,
                    // and 111 keeps polling; any other value is passed to the listener unchanged.
                    if (res == 0) {
                        String accountHex = obj.getString("account");
                        // The raw key bytes are followed by their 16-byte MD5 digest to form the
                        // first decode argument, and the raw bytes are passed again as the second.
                        // For example, a 32-character hex key gives 16 bytes, and the combined
                        // array is 32 bytes.
                        byte[] encryptKey = CommonUtils.hexToBytes(key);
                        byte[] skey = CommonUtils.getMD5(encryptKey);
                        byte[] keys = CommonUtils.concat(encryptKey, skey);
                        byte[] dec = CryptAES.decode(keys, encryptKey, CommonUtils.hexToBytes(accountHex));
                        if (dec != null) {
                            // The bytes are turned into text with the platform default charset,
                            // and trim strips surrounding characters at or below space before JSON
                            // parsing.
                            String rest = new String(dec).trim().trim();
                            JSONObject account = new JSONObject(rest);
                            String pwd = account.getString("password");
                            String uid = account.getString("uid");
                            // Only nonzero login codes reach the listener here. A zero result
                            // produces no listener call from this class.
                            CMAPI.getInstance().login(context, uid, pwd, true, loginType, new ResultListener() {
                                @Override
                                public void onError(int ec) {
                                    if (ec != 0) {
                                        listener.onError(ec, "query @Constants CE_ code");
                                    }
                                }
                            });

                        } else {
                            listener.onError(40005, "decode fail");
                        }
                    } else if (res == 110) {
                        // Same count as the failure path, but with a two-second delay. If 110
                        // arrives when the count is already 3, the listener gets 40002.
                        if (retryCount < 3) {
                            handler.postDelayed(pollRunnable, 2000);
                        } else {
                            listener.onError(40002, errmsg);
                        }
                        retryCount ++;
                    } else if (res == 118) {
                        listener.onError(40003, errmsg);
                    } else if (res == 111) {
                        // Result 111 does not touch retryCount, so polling continues every two
                        // seconds until another result arrives or cancel runs.
                        handler.postDelayed(pollRunnable, 2000);
                    } else {
                        listener.onError(res, errmsg);
                    }
                } catch (JSONException e) {
                    // Parse and body-read failures both map to 40001, and polling stops.
                    e.printStackTrace();
                    listener.onError(40001, e.getMessage());

                } catch (IOException e) {
                    e.printStackTrace();
                    listener.onError(40001, e.getMessage());
                }
            } else {
                // A non-2xx HTTP status is forwarded as the error code, and polling stops.
                listener.onError(response.code(), response.message());
            }
        }
    };
    /**
     * Returned to the caller of requestAuthCode. It clears all posts on the handler, sets
     * canceled, and cancels whichever calls exist.
     */
    private SdvnCall sdkCallApi = new SdvnCall() {
        @Override
        public void cancel() {
            if (handler != null) {
                // Retrofit delivers a cancelled enqueued call to onFailure, and askCallback may
                // then repost pollRunnable. The canceled flag is what makes that late run do
                // nothing.
                handler.removeCallbacksAndMessages(null);
                canceled = true;
            }
            if (askCall != null && !askCall.isCanceled()) {
                askCall.cancel();
            }
            if (qrCall != null && !qrCall.isCanceled()) {
                qrCall.cancel();
            }
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }
    };



    /**
     * new Handler() binds to the calling thread's Looper, so the constructor needs a thread that
     * has one, and pollRunnable runs on that thread.
     */
    public AuthClientApi(Context context, int loginType, @NonNull AuthClientListener listener) {
        this.context = context;
        this.listener = listener;
        handler = new Handler();
        this.loginType = loginType;
    }

    /**
     * Replaces askCall each time, so cancel targets the latest poll.
     */
    private void askIfScanned() {
        ApiService apiService = retrofit.create(ApiService.class);
        // ConcurrentHashMap rejects null values, so put throws if uuid has not been set by a
        // successful QR response.
        Map<String, Object> postData = new ConcurrentHashMap<>(1);
        postData.put("action", "askifscan");
        postData.put("uuid", uuid);
        askCall = apiService.postAgApi(buildParams(), postData);
        askCall.enqueue(askCallback);
    }

    /**
     * Returns at once; every outcome arrives later through the listener. Calling it again resets
     * canceled and retryCount for the new session.
     */
    public SdvnCall requestAuthCode() {
        canceled = false;
        ApiService apiService = retrofit.create(ApiService.class);
        Map<String, Object> postData = new ConcurrentHashMap<>(1);
        postData.put("action", "requestqrcode");
        qrCall = apiService.postAgApi(buildParams(), postData);
        retryCount = 0;
        qrCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                // A failed QR request is reported once and is not retried, unlike polls.
                LogUtils.e(t);
                listener.onError(40004, t.getMessage());

            }

            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        int res = obj.getInt("result");
                        String msg = obj.getString("errmsg");
                        if (res == 0) {
                            uuid = obj.getString("uuid");
                            key = obj.getString("key");
                            // Only the uuid varies in this string; the key is kept locally and
                            // never shown.
                            String code = "ver=1_ot=4_act=qrcode_uuid=" + uuid;
                            listener.showQrCode(code);
                            // Created only here, so askCallback can reschedule only after a QR
                            // code has been issued.
                            pollRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (!canceled) {
                                        askIfScanned();
                                    }
                                }
                            };
                            //do polling
                            handler.postDelayed(pollRunnable, 2000);
                        } else {
                            listener.onError(res, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(40001, e.getMessage());
                    }
                } else {
                    listener.onError(response.code(), response.message());
                }
            }
        });
        return sdkCallApi;
    }


}
