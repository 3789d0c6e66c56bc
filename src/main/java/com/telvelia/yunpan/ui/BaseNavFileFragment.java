package com.telvelia.yunpan.ui;

import com.telvelia.yunpan.ui.cloud.CloudActivity;
import com.telvelia.yunpan.widget.FileManagePanel;
import com.telvelia.yunpan.widget.FileSelectPanel;
import com.telvelia.yunpan.widget.SearchPanel;

import java.util.ArrayList;

/**
 * A page listing files of type T (items F) that hosts the child lists and their select and
 * manage bars.
 */
public abstract class BaseNavFileFragment<T, F> extends BaseNavFragment {
    protected CloudActivity mMainActivity;

    public abstract void showSelectBar(boolean isShow);

    public abstract void updateSelectBar(int totalCount, int selectedCount,
                                         FileSelectPanel.OnFileSelectListener listener);

    public abstract void showManageBar(boolean isShow);

    public abstract void updateManageBar(T fileType, ArrayList<F> selectedList, boolean isMore,
                                         FileManagePanel.OnFileManageListener listener);

    public abstract void addSearchListener(SearchPanel.OnSearchActionListener listener);
}
