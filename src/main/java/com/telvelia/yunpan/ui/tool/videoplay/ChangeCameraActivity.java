/*
 * Lists the user's cameras and returns the one the user taps to the activity that started this
 * screen. onResume loads the list through OneOSListCameraAPI. When isNeedRefreshToken() is true,
 * the load waits 2000 ms. The response fills mCameraList with CameraItem rows, which CameraAdapter
 * shows, marking the row whose path equals the "currentCamera" extra. Tapping a row sets RESULT_OK
 * with "mac" and "path" extras and finishes. The activity's Handler runs the delayed loads, and
 * onPause cancels any that are still pending.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.oneos.api.OneOSListCameraAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.oneserver.TokenManage;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChangeCameraActivity extends BaseActivity {

    private static final String TAG = ChangeCameraActivity.class.getSimpleName();

    private ListView mListView;
    /**
     * Stays null when the "currentCamera" extra is absent; then no row's path equals it, so no row
     * shows the current-device button.
     */
    private String currentCameraPath;
    /**
     * The same list object is cleared and refilled on each load and wrapped by the adapter, so a
     * clicked position indexes the row the user saw.
     */
    private ArrayList<CameraItem> mCameraList = new ArrayList<CameraItem>();
    private final Handler mHandler = new Handler();
    private boolean mTokenRetried = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_camera);
        initSystemBarStyle();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting here gives each return to the screen one fresh token retry, even if the last
        // visit already used its retry.
        mTokenRetried = false;
        boolean needRefreshToken = isNeedRefreshToken();
        if (needRefreshToken){
            // The reload is delayed 2000 ms when a token refresh is needed; onPause cancels it if
            // the user leaves first.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCameraList();
                }
            },2000);
            return;
        }
        getCameraList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending runnable on this handler, so neither the resume delay
        // nor a token retry reloads the list after the screen is paused.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void initView() {
        TitleBackLayout title = $(R.id.layout_title);
        title.setOnClickBack(this);
        title.setBackTitle(R.string.title_back);
        title.setTitle(R.string.title_device_list);

        mListView = $(R.id.camera_list);
        Intent intent = getIntent();
        if (intent!=null){
            String path = intent.getStringExtra("currentCamera");
            if (path != null){
                currentCameraPath = path;
            }
        }

    }

    private void getCameraList(){
        LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSListCameraAPI api = new OneOSListCameraAPI(session);
        api.setListener(new OneOSListCameraAPI.OnListCameraListener() {
            @Override
            public void onSuccess(String tag, JSONArray response) {
                Log.d(TAG, "onSuccess: cameralist=="+ response);
                // Clearing first keeps repeated loads, one per resume plus any retry, from
                // stacking duplicate rows.
                mCameraList.clear();
                String macString;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        String mac = response.getJSONObject(i)
                                .getString("name");
                        String path = response.getJSONObject(i)
                                .getString("path");
                        // Each path is matched by substring. A path containing
                        // "xiaomi_camera_videos" or any unmatched path gets tv_camera_one, and one
                        // containing "xiaobai_camera_videos" gets tv_camera_two.
                        String name = getResources().getString(R.string.tv_camera_one);
                        if (path.contains("xiaomi_camera_videos")) {
                            macString = mac;
                            name = getResources().getString(R.string.tv_camera_one);
                            CameraItem mCameraItem = new CameraItem(name,macString, path);
                            mCameraList.add(mCameraItem);
                            continue;
                        } else if (path.contains("xiaobai_camera_videos")) {
                            macString = mac;
                            name = getResources().getString(R.string.tv_camera_two);
                            CameraItem mCameraItem = new CameraItem(name,macString, path);
                            mCameraList.add(mCameraItem);
                            continue;
                        }
                        macString = mac;
                        CameraItem mCameraItem = new CameraItem(name,macString, path);
                        mCameraList.add(mCameraItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A new adapter and click listener are installed on every successful load,
                // replacing the previous ones.
                CameraAdapter adapter = new CameraAdapter(ChangeCameraActivity.this,R.layout.item_listview_camera,mCameraList);
                mListView.setAdapter(adapter);
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String mac = mCameraList.get(position).getMac();
                        String path = mCameraList.get(position).getPath();
                        Log.d(TAG, "onItemClick: mac = "+ mCameraList.get(position).getMac());
                        Log.d(TAG, "onItemClick: path = "+ mCameraList.get(position).getPath());
                        Intent intent = new Intent();
                        intent.putExtra("mac",mac);
                        intent.putExtra("path",path);
                        // The caller reads the camera's "name" field under the key "mac", and its
                        // path under "path".
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(String tag, int errorNo, String strMsg) {
                // Codes 5001 and 0 share one notice dialog, which is skipped if a dialog is
                // already shown so repeated failures don't stack dialogs.
                switch (errorNo) {
                case 5001:
                case 0:
                    if (!DialogUtils.isShown()){
                        DialogUtils.showNotifyDialog(ChangeCameraActivity.this,
                                R.string.tips,
                                R.string.connection_refused,
                                R.string.ok,
                                null);
                    }
                    break;
                // -40001 triggers a token refresh and then one retry after 2000 ms per resume.
                // A further -40001 before the next resume is reported like any other error.
                case -40001:
                    if (mTokenRetried) {
                        ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
                        break;
                    }
                    mTokenRetried = true;
                    TokenManage.getInstance().refreshToken();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getCameraList();
                        }
                    },2000);
                    break;
                default:
                    ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
                }
            }

            @Override
            public void onStart(String tag) {

            }
        });
        // Starts the request; the listener above receives the result later, on the callback path
        // OneOSListCameraAPI uses.
        api.list();
    }

    /**
     * Holds one row: the display label chosen from the path, the response's "name" value as mac,
     * and the storage path.
     */
    public class CameraItem {
        private String name;
        private String mac;
        private String path;



        public CameraItem(String name, String mac,String path) {
            this.name = name;
            this.mac = mac;
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String mac) {
            this.mac = mac;
        }

        public String getPath() {
            return path;
        }

       public void setPath(String path) {
            this.path = path;
        }
    }

    public class CameraAdapter extends ArrayAdapter<CameraItem> {
        private int resourceId;

        public CameraAdapter(Context context, int resource, List<CameraItem> objects) {
            super(context, resource, objects);
            resourceId = resource;
        }

        /**
         * A new row view is inflated on every call, and convertView is not reused. INVISIBLE, not
         * GONE, keeps the button's space so every row has the same layout.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            CameraItem item = getItem(position);
            View view = LayoutInflater.from(getContext()).inflate(resourceId,null);
            TextView name = $(view,R.id.camera_name);
            Button button = $(view,R.id.btn_current_device);
            name.setText(item.getName());
            if (item.getPath().equals(currentCameraPath)){
                button.setVisibility(View.VISIBLE);
            }else {
                button.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }



}
