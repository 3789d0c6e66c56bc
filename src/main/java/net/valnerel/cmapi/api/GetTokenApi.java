/*
 * Caches a login token for the current CMAPI ticket and requests a new one with "applylogontoken"
 * when the cache is empty or belongs to a different ticket. Callers that arrive while a request
 * for the same ticket is in flight are queued in pendingCallbacks, and all of them are answered
 * together when it completes. If a newer ticket's request has started, a response for the older
 * ticket is ignored. getLoginToken and both response handlers lock the instance, so the queue,
 * flag and ticket fields change under one lock.
 */
package net.valnerel.cmapi.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.valnerel.cmapi.CMAPI;
import net.valnerel.cmapi.network.ApiService;
import net.valnerel.cmapi.network.BaseApi;
import net.valnerel.cmapi.util.LogUtils;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetTokenApi extends BaseApi {
    private String token;
    private String ticket;
    /**
     * Can contain null, because getLoginToken queues the callback unchecked. Each notification
     * loop skips nulls.
     */
    private List<TokenCallback> pendingCallbacks = new ArrayList<>();

    /**
     * Iterates over a copy, so a callback that re-enters getLoginToken (the lock is reentrant) can
     * add to the queue without disturbing the loop. Afterwards it removes what it notified.
     */
    private void notifyError(int ec, String message) {
        LogUtils.e("LoginToken", "get LoginToken error");
        List<TokenCallback> callbackList = new ArrayList<>(pendingCallbacks);
        for (TokenCallback callback : callbackList) {
            if (callback != null) {
                callback.onError(ec, message);
            }
        }
        pendingCallbacks.removeAll(callbackList);
    }

    //请先保证CMAPI已经初始化
    public static GetTokenApi getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The holder class is initialized on first access and only once, so every caller shares one
     * instance. Its inherited Retrofit is built from AppInfo.asHost at that moment.
     */
    private static class InstanceHolder {
        private static GetTokenApi instance = new GetTokenApi();
    }

    /**
     * Leaves ticket as it is, so the next getLoginToken call fetches again for the same ticket.
     */
    public void clearToken(){
        token = null;
        LogUtils.i("LoginToken", "clearToken");

    }

    public interface TokenCallback {
        void success(String token);

        void onError(int ec, String message);
    }

    /**
     * requestingTicket is the ticket of the newest request. Each response compares its own ticket
     * against it to decide whether it is stale.
     */
    private Boolean requesting = false;
    private String requestingTicket;


    /**
     * Answers from the cache on the caller's thread, or else queues the callback and starts a
     * request only if none is in flight for this ticket.
     */
    public synchronized void getLoginToken(@Nullable TokenCallback callback) {
        String tmpTicket = CMAPI.getInstance().getBaseInfo().getTicket();
        
        // With no ticket, the callback gets 101 at once and is not queued.
        if (TextUtils.isEmpty(tmpTicket)){
            if (callback!=null) {
                callback.onError(101, "Invalid ticket ");
            }
            return;
        }
        // ticket is assigned together with a non-empty token, so it is non-null whenever this
        // comparison is reached.
        if (TextUtils.isEmpty(token) || !ticket.equals(tmpTicket)) {
            //如果当前的ticket与token所属的ticket不一样，表示当前已经切换用户了，需要重新获取token
            if (!requesting || !tmpTicket.equals(requestingTicket)) {
                requesting = true;
                requestingTicket = tmpTicket;
                ApiService apiService = retrofit.create(ApiService.class);
                Map<String, Object> postData = new ConcurrentHashMap<>(1);
                postData.put("ticket", tmpTicket);
                apiService.postAgApiAction("applylogontoken", buildParams(), postData)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                                synchronized (GetTokenApi.this) {
                                    // A response for a superseded ticket is dropped. The queue is
                                    // left for the newer request, which also answers callbacks
                                    // queued under the old ticket.
                                    if (!tmpTicket.equals(requestingTicket)) {
                                        return;
                                    }
                                    // Cleared before notifying, so a callback that calls
                                    // getLoginToken again can start a new request.
                                    requesting = false;
                                    notifyError(40004, t.getMessage());
                                }
                            }

                            @Override
                            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                                synchronized (GetTokenApi.this) {
                                    if (!tmpTicket.equals(requestingTicket)) {
                                        return;
                                    }
                                    requesting = false;
                                    if (response.isSuccessful()) {
                                        try {
                                            JSONObject obj = new JSONObject(response.body().string());
                                            int res = obj.getInt("result");
                                            String msg = obj.getString("errmsg");
                                            if (res == 0) {
                                                // Token and ticket are stored together, which is
                                                // what the cache check compares against.
                                                token = obj.getString("token");
                                                ticket = tmpTicket;
                                                List<TokenCallback> callbackList = new ArrayList<>(pendingCallbacks);
                                                for (TokenCallback callback : callbackList) {
                                                    if (callback != null) {
                                                        callback.success(token);
                                                    }
                                                }
                                                pendingCallbacks.removeAll(callbackList);
                                            } else {
                                                notifyError(res, msg);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            notifyError(40004, e.getMessage());
                                        }
                                    } else {
                                        notifyError(response.code(), response.message());
                                    }
                                }
                            }
                        });
            }
            // Queued both when this call started the request and when it joined one already
            // pending.
            pendingCallbacks.add(callback);
        } else {
            LogUtils.i("LoginToken", "There was LoginToken");

            if (null != callback) {
                callback.success(token);
            }
        }
    }


    /**
     * With needRefresh true, the cached token is dropped first, so the delegate always goes to the
     * network for a valid ticket.
     */
    public void getLoginToken(TokenCallback callback,boolean needRefresh){
        if (needRefresh){
            clearToken();
        }
        getLoginToken(callback);
    }

    /**
     * Returns "" when no token is cached and never starts a request.
     */
    public String getToken() {
        return token == null ? "" : token;
    }


}
