/*
 * Fetches camera lists and decodes them into CameraBean objects through GsonUtils. listCamera()
 * sends the token as a GET query and follows the shared result and error reply format. list()
 * queries a fixed internal address whose reply nests the cameras under result.list. Both methods
 * overwrite the same url field and report through the single OnListCameraListener, which
 * setOnListener must supply before either call.
 */
package com.telvelia.yunpan.model.oneserver;

import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.model.camera.CameraBean;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.utils.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneServerListCameraAPI extends OneServerBaseAPI{
    private static final String TAG = "OneServerListCameraAPI";
    private String url;

    private String token;

    /**
     * Shared by listCamera() and list(), so a listener set once receives the replies of both.
     */
    private OnListCameraListener onListCameraListener;

    public interface OnListCameraListener{
        /**
         * @param url
         * @param cameraBeanArrayList，返回后一定要判断是否为空
         * @throws JSONException
         */
        void onSuccess(String url, ArrayList<CameraBean> cameraBeanArrayList) throws JSONException;
        void onFailure(String url, int errCode, String strMsg);
    }

    public OneServerListCameraAPI(String token){
        this.token = token;
    }

    public void setOnListener(OnListCameraListener listener){
        this.onListCameraListener = listener;
    }

    public void listCamera(){
        url = "https://api.cloud.example/service/nas001/api/v1/user/mi/cameras";
        // The token travels only in the query string, and the reported url stays the bare address.
        httpUtils.get(url + "?token=" + token, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onListCameraListener == null){
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    if (jsonObj.getBoolean("result")) {
                        // Stays null when the reply has no "data" key, so onSuccess can receive
                        // null even though result was true.
                        ArrayList<CameraBean> cameraArr = null;
                        if (jsonObj.has("data")) {
                            JSONArray cameraArray = jsonObj.getJSONArray("data");
                            // TypeToken captures the generic List<CameraBean> type, which a plain
                            // class literal cannot express, so the decoder can build typed
                            // elements.
                            Type type = new TypeToken<List<CameraBean>>() {
                            }.getType();
                            // String.valueOf turns the parsed JSONArray back into JSON text, which
                            // is the form decodeJSON takes.
                            cameraArr = (ArrayList<CameraBean>) GsonUtils.decodeJSON(String.valueOf(cameraArray), type);
                        }
                        // A JSONException thrown by the listener's onSuccess is caught below, so
                        // the listener then also receives onFailure with -1.
                        onListCameraListener.onSuccess(url, cameraArr);
                    } else {
                        JSONObject errObj = jsonObj.getJSONObject("error");
                        String strMsg = errObj.getString("msg");
                        int errCode = jsonObj.getJSONObject("error").getInt("code");
                        onListCameraListener.onFailure(url, errCode, strMsg);
                    }


                }catch (JSONException e) {
                    e.printStackTrace();
                    onListCameraListener.onFailure(url, -1, e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (onListCameraListener != null) {
                    onListCameraListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }

    public void list(){
        // Unlike listCamera(), this request carries no token and uses a fixed query.
        url = "https://api.cloud.example/service/nas001/internal/camera?uid=15500000000";
        httpUtils.get(url, new OnHttpListener<String>() {
            @Override
            public void onSuccess(String data) {
                Log.d(TAG, "result = " + data);
                if (onListCameraListener == null){
                    return;
                }
                try {
                    JSONObject jsonObj = new JSONObject(data);
                    // Here "result" is an object holding "list", not the boolean flag that
                    // listCamera() reads, so the two endpoints use different reply shapes.
                    JSONObject resultObj = jsonObj.getJSONObject("result");

                    JSONArray dataArray = resultObj.getJSONArray("list");
                    Type type = new TypeToken<List<CameraBean>> (){}.getType();
                    // Decoded the same way as in listCamera(), by turning the array into text for
                    // the TypeToken list type.
                    ArrayList<CameraBean> cameraArr = (ArrayList<CameraBean>) GsonUtils.decodeJSON(String.valueOf(dataArray), type);
                    onListCameraListener.onSuccess(url, cameraArr);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errno, String strMsg) {
                if (onListCameraListener != null) {
                    // Transport failures here are reported just as in listCamera().
                    onListCameraListener.onFailure(url, errno, strMsg);
                }
            }
        });
    }
}
