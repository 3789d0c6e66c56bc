package com.telvelia.yunpan.model.oneos.api;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.http.HttpRequest;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.utils.GsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a NAS answer {"result": bool, "data": {..}, "error": {"code", "msg"}}: the data object goes
 * to onData; an error answer's code and message, a transport failure (see HttpRequest.failureNo)
 * and unreadable JSON (5000) go to onError.
 */
public abstract class OneOSJsonListener implements OnHttpListener<String> {

    public abstract void onData(JSONObject data) throws JSONException;

    public abstract void onError(int errorNo, String msg);

    @Override
    public void onSuccess(String body) {
        try {
            JSONObject root = new JSONObject(body);
            if (root.getBoolean("result")) {
                JSONObject data = root.optJSONObject("data");
                onData(data == null ? new JSONObject() : data);
            } else {
                JSONObject error = root.getJSONObject("error");
                onError(error.getInt("code"), error.getString("msg"));
            }
        } catch (JSONException e) {
            onError(HttpErrorNo.ERR_JSON_EXCEPTION, MyApplication.getAppContext().getString(R.string.error_json_exception));
        }
    }

    /** The answer's "files" array (empty when it has none). */
    public static ArrayList<OneOSFile> files(JSONObject data) {
        JSONArray files = data.optJSONArray("files");
        ArrayList<OneOSFile> list = files == null ? null : GsonUtils.<ArrayList<OneOSFile>>decodeJSON(files.toString(),
                new TypeToken<ArrayList<OneOSFile>>() {
                }.getType());
        return list == null ? new ArrayList<OneOSFile>() : list;
    }

    @Override
    public void onFailure(Throwable t, int errorNo, String msg) {
        onError(t == null ? errorNo : HttpRequest.failureNo(t), msg);
    }
}
