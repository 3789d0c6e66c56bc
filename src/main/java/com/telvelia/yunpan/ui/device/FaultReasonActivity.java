/*
 * Displays a fault-reason page whose content comes from its layout.
 */
package com.telvelia.yunpan.ui.device;

import android.os.Bundle;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.widget.TitleBackLayout;

public class FaultReasonActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_reason);
        initSystemBarStyle();
        initView();
    }

    /**
     * Sets the title and hands this activity to the title bar's back handler.
     */
    private void initView() {
        TitleBackLayout titleBackLayout = $(R.id.layout_title);
        titleBackLayout.setOnClickBack(this);
        titleBackLayout.setTitle(R.string.title_fault_reason);
    }


}
