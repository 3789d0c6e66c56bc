/*
 * Posts a clear command for one camera to /oneapi/camera, optionally narrowed by a list of time
 * values and a list of video ids, and reports the outcome to an OnClearVideoListener. clear turns
 * each non-empty list into a JSONArray inside the parameter map and posts the map with the
 * session. It then fires onStart, and the HTTP callback later maps the JSON reply to onSuccess or
 * onFailure.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import android.util.Log;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneOSClearVideoAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSClearVideoAPI.class.getSimpleName();
    private OnClearVideoListener listener;

    public OneOSClearVideoAPI(LoginSession session) {
        super(session);
    }

    public void setOnListener(OnClearVideoListener listener) {
        this.listener = listener;
    }

    /**
     * Both lists are raw Lists. Each is serialized to JSON text by GsonUtils and reparsed into a
     * JSONArray, so the map holds an array rather than a string. For example, videos [3, 7] is
     * sent under the key id as the JSON array [3,7].
     */
    public void clear(String did, List currentItem, List videos) {
        Map<String, Object> params = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/camera");
        params.put("cmd", "clear");
        params.put("did", did);
        // An empty list leaves its key out. With both lists empty, the request carries only cmd
        // and did.
        if (!EmptyUtils.isEmpty(currentItem)) {
            String jsonMonth = GsonUtils.encodeJSON(currentItem);
            try {
                params.put("time", new JSONArray(jsonMonth));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!EmptyUtils.isEmpty(videos)) {
            String jsonIds = GsonUtils.encodeJSON(videos);
            try {
                params.put("id", new JSONArray(jsonIds));
            } catch (JSONException e) {
                // The id key is dropped in the same way on a parse failure, without stopping the
                // post.
                e.printStackTrace();
            }
        }
        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (null != listener) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String s) {
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // result true calls onSuccess. false takes code and msg from the error
                        // object. A missing field or bad JSON is reported as ERR_JSON_EXCEPTION.
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            listener.onSuccess(url);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            listener.onFailure(url, code, msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION,
                                context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart fires only after postJson has returned.
        if (null != listener) listener.onStart(url);
    }

    public interface OnClearVideoListener {
        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }
}
