/*
 * Shows the static video playback help page from its layout, with the title set, the left text
 * hidden and the back button handled by the activity.
 */
package com.telvelia.yunpan.ui.tool.videoplay;

import android.os.Bundle;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;

/**
 * 视频播放的帮助页
 */
public class VideoHelpActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_help);
        initSystemBarStyle();

        initViews();
    }

    private void initViews() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setTitle(R.string.title_video_help);
        titleBackLayout.setLeftTextVisible(false);
        titleBackLayout.setOnClickBack(this);
    }
}
