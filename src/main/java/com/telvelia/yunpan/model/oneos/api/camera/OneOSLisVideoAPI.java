/*
 * Posts a videos command to /oneapi/camera for one camera and date, optionally narrowed to one
 * hour. The returned data array is decoded into VideoInfo objects for an OnListVideoListener. As
 * in the hour listing, the constructor replaces the inherited session with getSession(). list
 * builds the map and posts it, then fires onStart. The callback turns the reply into onSuccess
 * with a list, or onFailure with a code and message.
 */
package com.telvelia.yunpan.model.oneos.api.camera;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.camera.VideoInfo;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;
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
 * List camera video files
 *
 */

public class OneOSLisVideoAPI extends OneOSBaseAPI {

    private static final String TAG = OneOSLisVideoAPI.class.getSimpleName();
    private OnListVideoListener listener;
    private String path = null;

    public OneOSLisVideoAPI(LoginSession session) {
        super(session);
        // This replaces the inherited session field with session.getSession(), and that value is
        // what RequestBody receives below.
        this.session=session.getSession();
    }

    public void setListener(OnListVideoListener listener) {
        this.listener = listener;
    }

    /**
     * hour is added only when EmptyUtils treats it as non-empty. Otherwise the request holds only
     * did, date and cmd.
     */
    public void list(String did, String date, String hour) {
        url = genOneOSAPIUrl("/oneapi/camera");
        Map<String, Object> params = new HashMap<>();
        params.put("did",did);
        params.put("date",date);
        params.put("cmd","videos");
        if(!EmptyUtils.isEmpty(hour)){
            params.put("hour",hour);
        }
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
                            // The list defaults to empty, so a successful reply without a data key
                            // still yields onSuccess with no videos.
                            ArrayList<VideoInfo> data = new ArrayList<>();
                            if(jsonObject.has("data")) {
                                JSONArray jsonArray = jsonObject.getJSONArray("data");
                                // The TypeToken records List<VideoInfo> so GsonUtils can build
                                // VideoInfo elements from the array's text. For example, a data
                                // array of two objects yields a two-element list.
                                Type type = new TypeToken<List<VideoInfo>>() {}.getType();
                                data = GsonUtils.decodeJSON(String.valueOf(jsonArray), type);
                            }

                            listener.onSuccess(url,path,data);
                        } else {
                            // A false result is reported with the server's error.code and
                            // error.msg. A malformed reply falls through to ERR_JSON_EXCEPTION.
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
        // onStart is called only once postJson has returned.
        if (null != listener) listener.onStart(url);
    }

    public interface OnListVideoListener {
        void onSuccess(String url, String path, ArrayList<VideoInfo> data);

        void onFailure(String url, int errorNo, String strMsg);

        void onStart(String url);
    }

}
