/*
 * Fetches camera records from /oneapi/camera with the list command, either all of them or only the
 * one matching a given id. The data array is decoded into CameraInfo objects for an
 * OnListCameraListener. list is a shortcut for info with no id. info posts the map with the
 * session and fires onStart. The callback reports onSuccess with the decoded list, or onFailure
 * with an error code and message.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.camera.CameraInfo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get camera list
 *
 */
public class OneOSListCameraAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSListCameraAPI.class.getSimpleName();
    private OnListCameraListener listener;

    public OneOSListCameraAPI(LoginSession session) {
        super(session);
    }

    public void setListener(OnListCameraListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null makes info leave did out, so the request carries only cmd.
     */
    public void list() {
        info(null);
    }

    /**
     * A non-null did is added to the same list command, and the reply is still delivered as a
     * list, possibly of one camera.
     */
    public void info(String did) {
        Map<String, Object> params = new HashMap<>();
        url = genOneOSAPIUrl("/oneapi/camera");
        params.put("cmd", "list");
        if (null != did) {
            params.put("did", did);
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
                        boolean result = jsonObject.getBoolean("result");
                        if (result) {
                            // data is required here. A successful reply without it throws
                            // JSONException and is reported as ERR_JSON_EXCEPTION, unlike the hour
                            // and video listings, which fall back to empty.
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            ArrayList<CameraInfo> data = new ArrayList<>();
                            // The TypeToken keeps the element type CameraInfo so GsonUtils can
                            // decode each array entry into one, and the result replaces the empty
                            // list created above.
                            Type type = new TypeToken<List<CameraInfo>>() {
                            }.getType();
                            data = GsonUtils.decodeJSON(String.valueOf(jsonArray), type);
                            listener.onSuccess(url, data);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            int code = error.getInt("code");
                            String msg = error.getString("msg");
                            // When result is false, the server's code and msg are passed on
                            // unchanged.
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
        // onStart fires after postJson returns.
        if (null != listener) listener.onStart(url);
    }

    public interface OnListCameraListener {
        void onSuccess(String url, ArrayList<CameraInfo> data);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }
}
