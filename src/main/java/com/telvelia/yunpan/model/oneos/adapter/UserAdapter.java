/*
 * Lists a device's members, each with a circular avatar loaded through Glide, a nickname and a
 * uid. Admins also get a delete button whose tap reports the row position to OnClickRightListener.
 * Without a listener, taps do nothing.
 */
package com.telvelia.yunpan.model.oneos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.glide.EliCacheGlideUrl;
import com.telvelia.yunpan.model.oneserver.OneServerUserDevice;
import com.telvelia.yunpan.utils.EmptyUtils;

import java.util.ArrayList;

/**
 * Rows of a device's members (avatar, nickname, uid); for an admin each row has a delete button
 * (id delete_user) reported with the row's position.
 */
public class UserAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Held by reference. The row position reported on delete indexes into this list.
     */
    private final ArrayList<OneServerUserDevice> mUsers;
    /**
     * Applied to the delete button on every bind. Because it is the same value for every row,
     * recycled rows stay consistent.
     */
    private final int mRightWidth;
    /**
     * Fixed at construction. Rows show or hide the delete button from it on each bind.
     */
    private final boolean isAdmin;
    private OnClickRightListener mListener;

    /** @param rightWidth width of the delete button in px; 0 keeps the layout's */
    public UserAdapter(Context context, ArrayList<OneServerUserDevice> users, int rightWidth, boolean isAdmin) {
        this.mContext = context;
        this.mUsers = users;
        this.mRightWidth = rightWidth;
        this.isAdmin = isAdmin;
    }

    public void setOnClickRightListener(OnClickRightListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_user, parent, false);
        }
        // Nickname and uid are set directly from the record on every bind.
        OneServerUserDevice user = mUsers.get(position);
        ((TextView) convertView.findViewById(R.id.tv_user_name)).setText(user.getNickname());
        ((TextView) convertView.findViewById(R.id.tv_user_uid)).setText(user.getUid());
        ImageView avatar = convertView.findViewById(R.id.iv_user_avatar);
        // An empty avatar shows the default head. The pending Glide request is cleared first so a
        // recycled row cannot later receive the previous user's image.
        if (EmptyUtils.isEmpty(user.getAvatar())) {
            Glide.with(mContext).clear(avatar);
            avatar.setImageResource(R.drawable.mine_head_default);
        } else {
            // Loaded through EliCacheGlideUrl, circle-cropped, with the default head shown on
            // error.
            Glide.with(mContext).load(new EliCacheGlideUrl(user.getAvatar()))
                    .apply(RequestOptions.circleCropTransform().error(R.drawable.mine_head_default))
                    .into(avatar);
        }
        View delete = convertView.findViewById(R.id.delete_user);
        // Non-admins never see the button, though it still receives a click listener.
        delete.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        if (mRightWidth > 0) {
            delete.getLayoutParams().width = mRightWidth;
        }
        // position is captured per bind, so a recycled row reports its current position.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setOnClickRightListener is ignored.
                if (mListener != null) {
                    mListener.onClick(v, position);
                }
            }
        });
        return convertView;
    }

    public interface OnClickRightListener {
        void onClick(View v, int position);
    }
}
