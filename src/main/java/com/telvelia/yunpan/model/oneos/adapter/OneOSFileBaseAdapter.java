package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the NAS file lists: the multi-choose mode, the selected files and the picture/video
 * previews (thumbnails from the NAS, or only the type icon off Wi-Fi when the user's settings say
 * so). Rows must contain the CheckBox cb_select.
 */
public abstract class OneOSFileBaseAdapter extends BaseAdapter {
    protected Context context;
    protected LayoutInflater mInflater;
    protected List<OneOSFile> mFileList;
    protected ArrayList<OneOSFile> mSelectedList;
    protected OnMultiChooseClickListener mListener;
    protected LoginSession mLoginSession;
    private boolean isMultiChoose = false;
    private boolean isWifiAvailable;
    private String[] mSections = new String[0];

    public OneOSFileBaseAdapter(Context context, List<OneOSFile> fileList, ArrayList<OneOSFile> selectedList,
                                OnMultiChooseClickListener listener, LoginSession loginSession) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mFileList = fileList;
        this.mSelectedList = selectedList;
        this.mListener = listener;
        this.mLoginSession = loginSession;
        this.isWifiAvailable = Utils.isWifiAvailable(context);
    }

    public boolean isMultiChooseModel() {
        return isMultiChoose;
    }

    /** Leaving the multi-choose mode clears the selection. */
    public void setIsMultiModel(boolean isMulti) {
        if (isMultiChoose != isMulti) {
            isMultiChoose = isMulti;
            if (!isMulti) {
                mSelectedList.clear();
            }
        }
    }

    public void selectAllItem(boolean isSelectAll) {
        mSelectedList.clear();
        if (isSelectAll) {
            mSelectedList.addAll(mFileList);
        }
    }

    public ArrayList<OneOSFile> getSelectedList() {
        return mSelectedList;
    }

    /**
     * @param isReset the list was reloaded: the selection is cleared
     */
    public void notifyDataSetChanged(boolean isReset) {
        if (isReset) {
            mSelectedList.clear();
        }
        notifyDataSetChanged();
    }

    public void setWifiAvailable(boolean isWifiAvailable) {
        if (this.isWifiAvailable != isWifiAvailable) {
            this.isWifiAvailable = isWifiAvailable;
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the NAS thumbnail of a picture or video in imageView (the type icon while loading, on
     * error, without a session, or off Wi-Fi if previews are limited to Wi-Fi).
     *
     * @param isOriginal load the whole file instead of its thumbnail
     */
    public void showPicturePreview(ImageView imageView, OneOSFile file, boolean isOriginal) {
        int icon = file.getIcon();
        UserSettings settings = mLoginSession == null ? null : mLoginSession.getUserSettings();
        boolean wifiOnly = settings != null && Boolean.TRUE.equals(settings.getIsPreviewPicOnlyWifi());
        if (mLoginSession == null || (wifiOnly && !isWifiAvailable)) {
            Glide.with(context).clear(imageView);
            imageView.setImageResource(icon);
            return;
        }
        String url = isOriginal ? OneOSAPIs.genOpenUrl(mLoginSession, file)
                : OneOSAPIs.genThumbnailUrl(mLoginSession, file);
        Glide.with(context).load(url)
                .apply(new RequestOptions().placeholder(icon).error(icon))
                .into(imageView);
    }

    /** Binds the select box of a row: shown and set from the selection in multi-choose mode. */
    protected void bindSelect(CheckBox select, OneOSFile file) {
        if (isMultiChoose) {
            select.setVisibility(View.VISIBLE);
            select.setChecked(mSelectedList.contains(file));
        } else {
            select.setVisibility(View.GONE);
        }
    }

    /** Binds the icon of a row: a preview for pictures and videos, else the type icon. */
    protected void bindIcon(ImageView icon, OneOSFile file) {
        if (file.isEncrypt()) {
            Glide.with(context).clear(icon);
            icon.setImageResource(R.drawable.icon_file_encrypt);
        } else if (!file.isDirectory() && (file.isVideo() || FileUtils.isPictureFile(file.getName())
                || FileUtils.isVideoFile(file.getName()))) {
            showPicturePreview(icon, file, false);
        } else {
            Glide.with(context).clear(icon);
            icon.setImageResource(file.getIcon());
        }
    }

    /** @param sections group titles of the sticky lists, indexed by OneOSFile.getSection() */
    public void updateSections(String[] sections) {
        mSections = sections;
    }

    public long getHeaderId(int position) {
        return mFileList.get(position).getSection();
    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sticky_header, parent, false);
        }
        int section = mFileList.get(position).getSection();
        ((TextView) convertView.findViewById(R.id.txt_header)).setText(section < mSections.length ? mSections[section] : "");
        return convertView;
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
        return position;
    }

    public interface OnMultiChooseClickListener {
        /** v's tag is the row's position (Integer) */
        void onClick(View v);
    }
}
