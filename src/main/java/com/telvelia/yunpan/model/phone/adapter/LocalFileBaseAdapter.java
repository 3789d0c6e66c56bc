/*
 * Base list adapter that provides the count, item and id over a list of files and tracks a
 * multi-select mode against a selected list the caller supplies. Subclasses build rows in getView
 * and read isMultiChooseModel and mSelectedList to show checkboxes. The selection is cleared on
 * leaving multi-select mode, on selectAllItem(false), and on notifyDataSetChanged(true).
 */
package com.telvelia.yunpan.model.phone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import com.telvelia.yunpan.model.phone.LocalFile;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件列表适配器基类：多选模式与选中列表。行布局须含 CheckBox cb_select
 */
public abstract class LocalFileBaseAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater mInflater;
    protected List<LocalFile> mFileList;
    /**
     * The caller's list is changed in place, so the caller sees selection changes directly.
     */
    protected ArrayList<LocalFile> mSelectedList;
    protected OnMultiChooseClickListener mListener;
    private boolean isMultiChoose = false;

    public LocalFileBaseAdapter(Context context, List<LocalFile> fileList, ArrayList<LocalFile> selectedList,
                                OnMultiChooseClickListener listener) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFileList = fileList;
        this.mSelectedList = selectedList;
        this.mListener = listener;
    }

    public boolean isMultiChooseModel() {
        return isMultiChoose;
    }

    /** 退出多选时清空选中 */
    public void setIsMultiModel(boolean isMulti) {
        // Setting the mode it already has does nothing, so the current selection survives.
        if (isMultiChoose != isMulti) {
            isMultiChoose = isMulti;
            if (!isMulti) {
                mSelectedList.clear();
            }
        }
    }

    public void selectAllItem(boolean isSelectAll) {
        // Clearing before adding means selecting all never duplicates entries that were already
        // selected.
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
        }
    }

    /**
     * @param isReset 列表已重新加载：清空选中
     */
    public void notifyDataSetChanged(boolean isReset) {
        if (isReset) {
            mSelectedList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever the list is reordered or reloaded.
        return position;
    }

    public interface OnMultiChooseClickListener {
        /** v 的 tag 为该行位置（Integer） */
        void onClick(View v);
    }
}
