/*
 * Binds each contacts backup record to a row that shows its creation time (zone-formatted as
 * yyyy-MM-dd HH:mm:ss), its contact count and its client version, with a restore button and a
 * delete button. Both buttons call the single OnSelectTimeListener with an action string and the
 * row's record, so the caller decides what restore and delete do. A missing count shows as 0 and a
 * missing version as an empty string.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.backup.info.contact.CommonContacts.BackupRecordsItem;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.ArrayList;

/**
 * Rows of the NAS contacts backups: time, number of contacts and phone, with restore and delete.
 */
public class ContactBackupRecordsAdapter extends BaseAdapter {
    /**
     * These are the only two values passed as the action to OnSelectTimeListener.onClick. Callers
     * compare against these constants.
     */
    public static final String ACTION_RECOVER = "recover";
    public static final String ACTION_DELETE = "delete";

    private final Context mContext;
    /**
     * Held by reference, not copied. Changes the caller makes to this list show up after
     * notifyDataSetChanged.
     */
    private final ArrayList<BackupRecordsItem> mRecords;
    private final OnSelectTimeListener mListener;

    public ContactBackupRecordsAdapter(Context context, ArrayList<BackupRecordsItem> records, OnSelectTimeListener listener) {
        mContext = context;
        mRecords = records;
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return mRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the record's own id rather than the row position, so the id follows the record when
        // the list changes.
        return mRecords.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_contacts_record, parent, false);
        }
        // Final so the click listeners below can capture it. Each bind replaces the listeners, so
        // a recycled row always reports the record it now shows.
        final BackupRecordsItem item = mRecords.get(position);
        ((TextView) convertView.findViewById(R.id.txt_time)).setText(
                FileUtils.fmtTimeByZone(item.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
        ((TextView) convertView.findViewById(R.id.txt_info)).setText(mContext.getString(R.string.fmt_contacts_backup_record,
                item.getCount() == null ? 0 : item.getCount(), item.getCliVer() == null ? "" : item.getCliVer()));
        // Calls mListener without a null check, so the constructor needs a non-null listener
        // before any button is tapped.
        convertView.findViewById(R.id.btn_recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(ACTION_RECOVER, item);
            }
        });
        convertView.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(ACTION_DELETE, item);
            }
        });
        return convertView;
    }

    public interface OnSelectTimeListener {
        /** action "delete", or "recover" */
        void onClick(String action, BackupRecordsItem item);
    }
}
