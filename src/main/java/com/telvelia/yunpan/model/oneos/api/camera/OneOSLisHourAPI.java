/*
 * Asks the device's /oneapi/camera endpoint, with the hour command, for per-hour data of one
 * camera on a given date. The raw JSONArray is handed to an OnListHourListener. The constructor
 * swaps the inherited session for the value from getSession, and that value is what each
 * RequestBody carries. list posts did, date and cmd, then fires onStart. The callback echoes the
 * requested date back with the data.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSLisHourAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSLisHourAPI.class.getSimpleName();
    private OnListHourListener listener;
    public OneOSLisHourAPI(LoginSession session) {
        super(session);
        // This overwrites the inherited session field, set by super, with session.getSession(), so
        // requests from this class send that value rather than the LoginSession object.
        this.session=session.getSession();
    }

    public void setListener(OnListHourListener listener) {
        this.listener = listener;
    }

    /**
     * date is final so the anonymous callback can pass it back in onSuccess, which lets a caller
     * with several dates in flight match each reply to its request.
     */
    public void list(String did, final String date) {
        url = genOneOSAPIUrl("/oneapi/camera");
        Map<String, Object> params = new HashMap<>();
        params.put("did",did);
        params.put("date",date);
        params.put("cmd","hour");
        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: ErrorNo="+errorNo+" ; ErrorMsg=" + strMsg);
                if (null != listener) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String s) {
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // The array starts empty, so a successful reply without a data key
                            // still reaches onSuccess with zero entries instead of failing.
                            JSONArray jsonArray = new JSONArray();
                            if(jsonObject.has("data")) {
                                jsonArray = jsonObject.getJSONArray("data");
                            }
                            listener.onSuccess(url,date, jsonArray);
                        } else {
                            // If result is false, a missing error object, code or msg throws
                            // JSONException and ends in the ERR_JSON_EXCEPTION branch.
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,  context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart is fired after postJson returns.
        if (null != listener) listener.onStart(url);
    }

    public interface OnListHourListener {
        void onSuccess(String url, String date, JSONArray array);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }
}
