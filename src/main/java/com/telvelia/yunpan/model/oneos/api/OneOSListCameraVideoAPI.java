/*
 * Fetches the recordings of one camera folder for one day and decodes them into OneOSCameraVideo
 * objects with Gson. The folder is fixed when the object is built, so one instance serves every
 * day of that camera, and each list call posts a new request for the given date. The answer's
 * "result" is checked here: true decodes "data", false reports the device's error, and unreadable
 * JSON reports ERR_JSON_EXCEPTION.
 */
package com.telvelia.yunpan.model.oneos.api;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.camera.OneOSCameraVideo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recordings of one day of an indirect camera, oldest first (camera API, method "dir",
 * cmd "videos"): [{"time": "yyyyMMddHHmm", "path": "/sata/..."}].
 */
public class OneOSListCameraVideoAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSListCameraVideoAPI.class.getSimpleName();
    /**
     * Fixed per instance and sent as "path" in every request.
     */
    private final String cameraPath;
    private OnVideoListListener listener;

    public OneOSListCameraVideoAPI(LoginSession session, String cameraPath) {
        super(session);
        this.cameraPath = cameraPath;
    }

    public void setListener(OnVideoListListener listener) {
        this.listener = listener;
    }

    /** @param date "yyyy-MM-dd", handed back to onSuccess */
    public void list(final String date) {
        url = genOneOSAPIUrl(OneOSAPIs.CAMERA_API);
        Map<String, Object> params = new HashMap<>();
        params.put("cmd", "videos");
        params.put("path", cameraPath);
        params.put("date", date);
        httpUtils.postJson(url, new RequestBody("dir", session, params), new OnHttpListener<String>() {
            @Override
            public void onFailure(Throwable e, int errorNo, String strMsg) {
                Log.e(TAG, "Response Data: " + errorNo + " : " + strMsg);
                // The failure number comes from the base class's parseFailure, given the throwable
                // and the transport's number.
                if (null != listener) listener.onFailure(url, parseFailure(e, errorNo), strMsg);
            }

            @Override
            public void onSuccess(String s) {
                if (null != listener) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("result")) {
                            // The data array is turned back into text and decoded by GsonUtils. A
                            // null decode result is replaced by an empty list, so this callback
                            // never hands the listener a null list.
                            ArrayList<OneOSCameraVideo> videos = GsonUtils.decodeJSON(
                                    String.valueOf(jsonObject.getJSONArray("data")),
                                    new TypeToken<ArrayList<OneOSCameraVideo>>() {
                                    }.getType());
                            // date is the final parameter captured by this callback, which lets a
                            // caller with several days in flight match each answer to its day.
                            listener.onSuccess(url, date, videos == null ? new ArrayList<OneOSCameraVideo>() : videos);
                        } else {
                            JSONObject error = jsonObject.getJSONObject("error");
                            listener.onFailure(url, error.getInt("code"), error.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onFailure(url, HttpErrorNo.ERR_JSON_EXCEPTION, context.getResources().getString(R.string.error_json_exception));
                    }
                }
            }
        });
        // onStart follows the post, so it is reported after the request has been handed over.
        if (null != listener) listener.onStart(url);
    }

    public interface OnVideoListListener {
        void onStart(String url);

        /** @param date the day asked for */
        void onSuccess(String url, String date, ArrayList<OneOSCameraVideo> videos);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
