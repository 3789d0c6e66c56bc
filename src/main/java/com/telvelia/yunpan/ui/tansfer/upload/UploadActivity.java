/*
 * Hosts an UploadNavFragment and passes it the file type and directory path taken from the
 * launching intent. onCreate reads both extras and adds the fragment, each onResume pushes them
 * into it, and onPause finishes the activity.
 */
package com.telvelia.yunpan.ui.tansfer.upload;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.phone.LocalFileType;
import com.telvelia.yunpan.ui.BaseActivity;

public class UploadActivity extends BaseActivity {
    private static final String TAG = UploadActivity.class.getSimpleName();

    LocalFileType fileType;
    private String dirPath;

    UploadNavFragment uploadlFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        initSystemBarStyle();
        initView();

        // Runs after initView, and a new fragment is added on each onCreate.
        initFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Relies on uploadlFragment set in onCreate; a missing extra leaves fileType or dirPath
        // null, and the null is passed on.
        uploadlFragment.changeFragmentByType(fileType);
        uploadlFragment.changeDirPath(dirPath);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing here closes the screen whenever it is paused, so it never stays in the back
        // stack.
        this.finish();

    }

    private void initView() {
        Intent intent = getIntent();
        if (intent != null) {
            fileType = (LocalFileType) intent.getSerializableExtra("fileType");
            dirPath = intent.getStringExtra("dirPath");
        }

    }

    private void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        uploadlFragment = new UploadNavFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.content, uploadlFragment);
        fragmentTransaction.commit();
    }

}
