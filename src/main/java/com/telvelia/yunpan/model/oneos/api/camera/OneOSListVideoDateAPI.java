/*
 * Posts a date command with one camera id to /oneapi/camera and hands the reply's data array,
 * undecoded, to an OnListVideoDateListener. The caller sets a listener, then calls list. list
 * posts the map with the session and fires onStart. The HTTP callback maps the JSON reply to
 * onSuccess or onFailure.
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

/**
 * Get the dates that have camera videos
 *
 */
public class OneOSListVideoDateAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSListVideoDateAPI.class.getSimpleName();
    private OnListVideoDateListener listener;

    public OneOSListVideoDateAPI(LoginSession session) {
        super(session);
    }

    public void setListener(OnListVideoDateListener listener) {
        this.listener = listener;
    }

    /**
     * did is put into the map as given, and no other parameters besides cmd are sent.
     */
    public void list(String did) {
        Map<String, Object> params = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/camera");
        params.put("cmd", "date");
        params.put("did", did);

        httpUtils.postJson(url, new RequestBody("mi", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                if (null != listener) listener.onFailure(url, errorNo, strMsg);
            }

            @Override
            public void onSuccess(String s) {
                // Without a listener the reply is ignored and never parsed.
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // data must be present. If it is missing on a successful reply, a
                            // JSONException leads to ERR_JSON_EXCEPTION. The array is passed on
                            // raw, so the listener reads its entries itself.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            listener.onSuccess(url,jsonArray);
                        } else {
                            // A false result reads error.code and error.msg. If either is missing,
                            // the same JSON exception branch is taken.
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

        // onStart is called only after postJson has returned.
        if (null != listener) listener.onStart(url);
    }

    public interface OnListVideoDateListener {
        void onSuccess(String url, JSONArray array);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }
}
