/*
 * Shows the files inside one transfer task, identified by the "gid" string extra, and lets the
 * user save which of them are selected. onCreate builds the list view around mTaskFileList and,
 * when a gid is present, sends GET_TASK_STATUS through OneOSAriaTaskAPI. The files of the decoded
 * AriaStatus replace the list contents, and the adapter is notified. The title bar's save text
 * calls setTaskOption, which sends the selection through OneOSAriaOptionAPI.
 */
package com.telvelia.yunpan.ui.tansfer.offlineDownload;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.adapter.AriaFileAdapter;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaOptionAPI;
import com.telvelia.yunpan.model.oneos.api.download.OneOSAriaTaskAPI;
import com.telvelia.yunpan.model.oneos.aria.AriaCmd;
import com.telvelia.yunpan.model.oneos.aria.AriaFile;
import com.telvelia.yunpan.model.oneos.aria.AriaStatus;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.utils.GsonUtils;
import com.telvelia.yunpan.widget.TitleBackLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AriaTaskInfoActivity extends BaseActivity {
    private static final String TAG = "AriaTaskInfoActivity";

    /**
     * Set only by initData and stays null when the extra is missing or empty. Both requests put it
     * in the command content.
     */
    private String gid;

    /**
     * The same list object is given to AriaFileAdapter, so it is only cleared and refilled, never
     * reassigned. Its order gives the indexes used when saving.
     */
    private List<AriaFile> mTaskFileList = new ArrayList<>();

    private ListView mListView;
    private AriaFileAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aria_task_info);
        // initView runs first because initData may start the request whose success notifies
        // mAdapter.
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView(){
        TitleBackLayout titleLayout = findViewById(R.id.layout_title);
        titleLayout.setTitle("任务详情");
        titleLayout.setOnClickBack(this);
        titleLayout.setRightTxt(R.string.text_save);
        titleLayout.setRightTxtColor(R.color.actionsheet_blue);
        titleLayout.setOnRightTxtClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTaskOption();
            }
        });

        mListView = findViewById(R.id.listview_files);
        mAdapter = new AriaFileAdapter(this, mTaskFileList);
        mListView.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    /** 从上个界面获取数据 */
    private void initData() {
        Intent intent = getIntent();
        if(null != intent){
            String str = intent.getStringExtra("gid");
            // Without a gid nothing is requested and the list stays empty.
            if (!EmptyUtils.isEmpty(str)) {
                this.gid = str;
                this.getAriaFiles();
            }
        }
    }

    private void getAriaFiles(){
        /*------------------获取aria任务状态---------------*/
        AriaCmd cmd = new AriaCmd();
        cmd.setEndUrl("/jsonrpc");
        cmd.setAction(AriaCmd.AriaAction.GET_TASK_STATUS);
        cmd.setContent(this.gid);

        // The command is built before the session check; with no session the method returns and no
        // loading view appears.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }

        OneOSAriaTaskAPI request = new OneOSAriaTaskAPI(session);
        request.setOnListener(new OneOSAriaTaskAPI.OnTaskListener() {
            @Override
            public void onStart(String url) {
                AriaTaskInfoActivity.this.showLoading(R.string.loading, true);
            }

            @Override
            public void onSuccess(String url, String resultStr) {
                Log.d(TAG, "onSuccess: resultStr is " + resultStr);

                // The whole response is decoded as one AriaStatus. Its files replace the current
                // rows in the order returned, and setTaskOption relies on that order for its
                // indexes.
                final AriaStatus aria = (AriaStatus) GsonUtils.decodeJSON(resultStr, new TypeToken<AriaStatus>(){}.getType());
                mTaskFileList.clear();
                mTaskFileList.addAll(aria.getFiles());
                mAdapter.notifyDataSetChanged();

                // Loading is hidden 2 s after either outcome; after a failure the list keeps its
                // previous contents.
                AriaTaskInfoActivity.this.dismissProgressDelay();
            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {
                Log.e(TAG, "Exception is " + strMsg);
                dismissProgressDelay();
            }

        });
        request.doOperateAriaTask(cmd);
    }

    private void dismissProgressDelay() {
        // A Handler built on the calling thread posts dismissLoading after 2000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AriaTaskInfoActivity.this.dismissLoading();

            }
        }, 2000);
    }


    /**
     * Sends a SET_TASK_OPTION command for this gid with the ticked files as aria2's select-file
     * (their 1-based indexes, e.g. "1,3"). The listener ignores every outcome, so the screen shows
     * no loading, message or refresh after saving.
     */
    private void setTaskOption() {
        mAdapter.getItem(1);

        AriaCmd cmd = new AriaCmd();
        cmd.setEndUrl("/jsonrpc");
        cmd.setAction(AriaCmd.AriaAction.SET_TASK_OPTION);
        cmd.setContent(this.gid);

        StringBuilder selectFile = new StringBuilder();
        for (int i = 0; i < mTaskFileList.size(); i++) {
            if (mTaskFileList.get(i).isSelected()) {
                // A comma is written only when something is already in the builder, so the value
                // never starts with a separator.
                selectFile.append(selectFile.length() > 0 ? "," : "").append(i + 1);
            }
        }
        JSONObject attrJson = new JSONObject();
        try {
            attrJson.put("select-file", selectFile.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        cmd.setAttrJson(attrJson);

        // The session is checked last, so without a login the finished command is dropped
        // silently.
        LoginSession session = LoginManage.getInstance().getLoginSession();
        if (session == null) {
            return;
        }

        OneOSAriaOptionAPI api = new OneOSAriaOptionAPI(session);
        api.setOnListener(new OneOSAriaOptionAPI.OnTaskListener() {
            @Override
            public void onStart(String url) {

            }

            @Override
            public void onSuccess(String url) {

            }

            @Override
            public void onFailure(String url, int errorNo, String strMsg) {

            }
        });
        api.setAriaTaskOption(cmd);

    }


}
