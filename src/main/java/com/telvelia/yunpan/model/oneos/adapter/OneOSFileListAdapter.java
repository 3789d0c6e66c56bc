/*
 * Shows NAS files as list rows, each with a name, time, size, icon and select box. A per-row
 * select button reports its row position to OnMultiChooseClickListener. In search mode the time
 * column shows the file's parent folder instead. The searched words are also coloured in the name,
 * case-insensitively. setSearchResult and setmSearchFilter only take effect on the next bind, so
 * call notifyDataSetChanged after them.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * NAS files as list rows (item_listview_filelist): icon or preview, name, time, size; the row's
 * select button enters the multi-choose mode. Search results show each file's folder instead of
 * its time and mark the searched words in the name.
 */
public class OneOSFileListAdapter extends OneOSFileBaseAdapter {
    /**
     * Switches both the time column (folder instead of time) and the keyword marking.
     */
    private boolean isSearchResult = false;
    /**
     * Null means nothing is marked, even in search mode.
     */
    private String[] mSearchFilter;

    public OneOSFileListAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                OnMultiChooseClickListener listener, LoginSession loginSession) {
        super(context, fileList, selectedList, listener, loginSession);
    }

    public void setSearchResult(boolean isSearchResult) {
        this.isSearchResult = isSearchResult;
    }

    /** @param filter the searched words, marked in the file names */
    public void setmSearchFilter(String[] filter) {
        this.mSearchFilter = filter;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_listview_filelist, parent, false);
        }
        OneOSFile file = mFileList.get(position);
        ((TextView) convertView.findViewById(R.id.txt_name)).setText(markKeywords(file.getName()));
        TextView time = convertView.findViewById(R.id.txt_time);
        // Example: a search hit at /docs/a.txt shows /docs/ here instead of its modification time.
        time.setText(isSearchResult ? parentPath(file.getPath()) : FileUtils.fmtTimeByZone(file.getTime()));
        TextView size = convertView.findViewById(R.id.txt_size);
        // The size is hidden for folders but still set, so a recycled row never shows a stale
        // value.
        size.setVisibility(file.isDirectory() ? View.GONE : View.VISIBLE);
        size.setText(FileUtils.fmtFileSize(file.getSize()));
        bindIcon((ImageView) convertView.findViewById(R.id.iv_icon), file);
        bindSelect((CheckBox) convertView.findViewById(R.id.cb_select), file);

        View selectBtn = convertView.findViewById(R.id.ibtn_select);
        // Hidden in multi-choose mode, where the check box takes its place. Also hidden when there
        // is no listener, because the click handler below calls mListener without a check.
        selectBtn.setVisibility(isMultiChooseModel() || mListener == null ? View.GONE : View.VISIBLE);
        // The listener reads the position back from this tag, as OnMultiChooseClickListener
        // documents.
        selectBtn.setTag(position);
        selectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(v);
            }
        });
        return convertView;
    }

    /**
     * Returns the folder part of a path, keeping its trailing slash. A trailing slash on a folder
     * path is dropped first. Example: /a/b/c.txt gives /a/b/, /a/b/ gives /a/, and a name with no
     * slash gives an empty string.
     */
    private static String parentPath(String path) {
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(0, p.lastIndexOf('/') + 1);
    }

    /**
     * Returns the plain name outside search mode, with no filter, or for a null name. Otherwise it
     * returns a span-coloured copy.
     */
    private CharSequence markKeywords(String name) {
        if (!isSearchResult || mSearchFilter == null || name == null) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        String lower = name.toLowerCase(Locale.ROOT);
        int color = ContextCompat.getColor(context, R.color.primary);
        for (String word : mSearchFilter) {
            String w = word.toLowerCase(Locale.ROOT);
            // Matches are found in the lower-cased name, and each search restarts after the
            // previous match, so matches never overlap. Example: the word aa in aaaa marks
            // positions 0-2 and 2-4. Empty words are skipped; without that check indexOf would
            // return the same index forever.
            for (int i = lower.indexOf(w); i >= 0 && !w.isEmpty(); i = lower.indexOf(w, i + w.length())) {
                text.setSpan(new ForegroundColorSpan(color), i, i + w.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return text;
    }
}
