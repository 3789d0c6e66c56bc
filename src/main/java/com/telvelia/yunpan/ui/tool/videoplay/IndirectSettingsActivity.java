/*
 * Activity for a settings screen whose single action deletes, on the device's cloud storage, the
 * item at the path given by the launching intent. onCreate stores the login session, and initViews
 * reads the "path" extra and wires the title bar and the clean button. A tap on that button
 * reaches onClick, which opens a confirmation dialog. Its positive button runs cleanVideoFile,
 * which sends a one-item delete request through OneOSFileManageAPI using the stored session and
 * path. The request's progress and result come back through a listener that drives the loading
 * indicator and toast.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.eli.midialog.DialogAction;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSFileManageAPI;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

public class IndirectSettingsActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Read once in onCreate; cleanVideoFile later takes the IP, port and session from it to build
     * the API client.
     */
    private LoginSession mLoginSession;
    private final static String TAG = "IndirectSettingsActivity";

    /**
     * Set only from the intent in initViews; cleanVideoFile reads it when the user confirms.
     */
    private String path;// 视频在云盘的位置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indirect_storage_settings);
        initSystemBarStyle();
        mLoginSession = LoginManage.getInstance().getLoginSession();
        initViews();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Only the clean button is routed here; any other view ID falls through to default and
            // does nothing.
            case R.id.clean_storage_content:
                cleanStorageContentDialog();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    private void initViews() {
        Intent intent = getIntent();
        if (null != intent) {
            // If the intent carries no "path" extra, this leaves the field null.
            path = intent.getStringExtra("path");
        }
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.title_indirect_settings);
        Button btnCleanContent = $(R.id.clean_storage_content, this);
    }

    /**
     * 清空录像文件
     */
    private void cleanStorageContentDialog() {
        Log.d(TAG, "cleanStorageContentDialog: ====================");
        new com.eli.midialog.MiDialog.Builder(this)
                .title(R.string.confirm_clear_storage_content)
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(com.eli.midialog.MiDialog dialog, DialogAction which) {
                        cleanVideoFile();
                        // cleanVideoFile only starts the request, so the dialog closes at once
                        // while the outcome arrives later through the listener.
                        dialog.dismiss();
                    }
                })
                .negative(R.string.cancel)
                .onNegative(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull com.eli.midialog.MiDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * 请求接口清除录像文件
     */
    private void cleanVideoFile() {
        ArrayList<OneOSFile> mList = new ArrayList<>();
        OneOSFile oneOSFile = new OneOSFile();
        // Strips the first "/sata/" from the path. For example, "/sata/video/a.mp4" becomes
        // "video/a.mp4", while a path without that segment is sent unchanged.
        oneOSFile.setPath(path.replaceFirst("/sata/", ""));
        mList.add(oneOSFile);
        OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession.getIp(), mLoginSession.getPort(), mLoginSession.getSession());
        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String fromPath, FileManageAction action) {
                // The loading indicator shown here is cleared in both onSuccess and onFailure, so
                // it does not stay on screen after either outcome.
                showLoading(R.string.loading);
            }

            @Override
            public void onSuccess(String fromPath, FileManageAction action, String toPath) {
                dismissLoading();
                ToastHelper.showToast(R.string.clean_camera_file_succeed);
            }

            @Override
            public void onFailure(String fromPath, FileManageAction action, int errorNo, String strMsg) {
                dismissLoading();
                HttpErrorNo.getResultMsg(true, errorNo, strMsg);

            }
        });
        api.delete(mList, true);
    }

}
