/*
 * Formats a device's hard disk and follows the job to completion through three chained requests.
 * hdFormat posts the serial number. Once the server accepts, getStatus runs 20 s later and polls
 * until the device is online. Then getFormatResult polls the format outcome every 3 s until it
 * reads success or the failure word. The fields waiting and trys count offline polls and timeout
 * retries across these steps. url is overwritten by each step, so a failure reports the endpoint
 * of the step that was running.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OneServerFormatHDAPI extends OneServerBaseAPI {
    private static final String TAG = "OneServerFormatHDAPI";

    private String sn;
    private String uid;

    private String url;
    private OnFormatListener onFormatListener;
    /**
     * The limit is 120000 ms, compared against waiting, which grows by a nominal 3000 per offline
     * poll rather than by measured time.
     */
    private int outTime = 2*60*1000;
    /**
     * Only ever increased as getStatus keeps finding the device offline, so a second hdFormat on
     * the same instance starts from the earlier count.
     */
    private int waiting = 0;
    /**
     * Counts the timeout retries already made by getFormatResult; it is likewise never reset.
     */
    private int trys = 0;

    public OneServerFormatHDAPI(String sn) {
        this.sn = sn;
    }

    public void setOnFormatListener(OnFormatListener onFormatListener) {
        this.onFormatListener = onFormatListener;
    }

    public void hdFormat() {
        url = "https://api.nas.example/service/nas001/api/v1/device/hdformat";
        if (onFormatListener != null) {
            // onStart is called only here, before the format request, and not for the later polls.
            onFormatListener.onStart(url);
        }
        Map<String, String> params = new HashMap<>();
        params.put("sn", sn);
        httpUtils.post(url, params, new OnHttpListener<String>() {
                    @Override
                    public void onSuccess(String data) {
                        Log.d(TAG, "result = " + data);
                        if (onFormatListener != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                boolean result = jsonObject.getBoolean("result");
                                if (result) {
                                    // Waits 20 s before the first status poll; the TimerTask runs
                                    // getStatus on the timer's own background thread.
                                    Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            getStatus();
                                        }
                                    }, 20000);
                                } else {
                                    String msg = jsonObject.getJSONObject("error").getString("msg");
                                    int code = jsonObject.getJSONObject("error").getInt("code");
                                    onFormatListener.onFailure(url, code, msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        if (onFormatListener != null) {
                            onFormatListener.onFailure(url, errorNo, strMsg);
                        }
                    }
                });
    }

    /**
     * Public, so it can also be called directly; it uses the serial from the constructor and
     * reports through the same listener.
     */
    public void getStatus() {
        url = "https://api.nas.example/service/nas001/api/v1/device/status";
        httpUtils.get(url + "?" + "sn" + "=" + sn, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onFormatListener != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            JSONObject dataObj = jsonObject.getJSONObject("data");
                            boolean online = dataObj.getBoolean("online");
                            if (online) {
                                getFormatResult();
                            } else {
                                // poll every 3 s until the device is online again or outTime is exceeded
                                if (waiting > outTime) {
                                    onFormatListener.onFailure(url, HttpErrorNo.ERR_FORMAT_FAILURE, String.valueOf(R.string.hdformat_failed));
                                } else {
                                    waiting = waiting + 3000;
                                    final Timer timer = new Timer();
                                    timer.schedule(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // Cancelling on fire ends this timer's thread before
                                            // the next poll creates its own.
                                            timer.cancel();
                                            getStatus();
                                        }
                                    }, 3000);
                                }

                            }
                        } else {
                            String msg = jsonObject.getJSONObject("error").getString("msg");
                            int code = jsonObject.getJSONObject("error").getInt("code");
                            onFormatListener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                if (onFormatListener != null) {
                    onFormatListener.onFailure(url, errorNo, strMsg);
                }
            }
        });
    }

    /**
     * Reached from getStatus once the device is online. Any result other than the two known words
     * schedules another poll after 3 s, with no cap on the count, unlike the offline wait.
     */
    private void getFormatResult() {
        url = "https://api.nas.example/service/nas001/api/v1/device/hdformat/result";
        httpUtils.get(url + "?" + "sn" + "=" + sn, new OnHttpListener<String>() {

            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                try {
                    JSONObject response = new JSONObject(data);
                    boolean result = response.getBoolean("result");
                    if (result) {
                        JSONObject dataObj = response.getJSONObject("data");
                        String formatResult = dataObj.getString("result");
                        Log.d(TAG, "data======="+formatResult);
                        // Newlines are removed first, so a result of "success\n" counts as
                        // "success".
                        formatResult = formatResult.replace("\n", "");
                        if (formatResult.equals("faile")) {
                            onFormatListener.onFailure(url, HttpErrorNo.ERR_FORMAT_FAILURE, String.valueOf(R.string.hdformat_failed));
                        } else if (formatResult.equals("success")) {
                            onFormatListener.onSuccess(url);
                        } else {
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    getFormatResult();
                                }
                            }, 3000);
                        }
                    } else {
                        String msg = response.getJSONObject("error").getString("msg");
                        // retry up to twice on timeout errors
                        if (trys < 2 && msg.indexOf("timeout") != -1) {
                            trys++;
                            getFormatResult();
                        } else {
                            int code = response.getJSONObject("error").getInt("code");
                            onFormatListener.onFailure(url, code, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Any transport failure in this step is reported as ERR_FORMAT_FAILURE, with
                // String.valueOf of the hdformat_failed resource id as the message; the original
                // code is dropped.
                onFormatListener.onFailure(url, HttpErrorNo.ERR_FORMAT_FAILURE, String.valueOf(R.string.hdformat_failed));
            }
        });
    }

    /**
     * onSuccess fires only when getFormatResult reads success.
     */
    public interface OnFormatListener {
        void onStart(String url);
        void onSuccess(String url);
        void onFailure(String url, int errorNo, String strMsg);
    }
}
