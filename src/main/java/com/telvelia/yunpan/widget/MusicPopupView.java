/*
 * An invisible placeholder View that owns a PopupWindow with the playlist. initPlayer points the
 * list adapter at the caller's list and redraws, and showPopupBottom shows it. Row clicks move the
 * highlight and close the popup before calling play. Delete and clear only report to the listener,
 * which is expected to change the list and call initPlayer again.
 */
package com.telvelia.yunpan.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.model.oneos.music.MusicInfo;

import java.util.ArrayList;

/**
 * 播放列表：布局中占位（不可见），showPopupBottom 时从底部弹出。
 * 显示播放模式、歌曲数和列表；点歌曲播放，点删除移除，清空交给监听者处理。列表本身只由监听者修改
 */
public class MusicPopupView extends View {

    public interface OnPopupViewClickListener {
        void delete(int position);

        void clear();

        void play(int position);
    }

    private final PopupWindow mPopupWindow;
    private final TextView mModeTv;
    private final TextView mCountTv;
    private final MusicListAdapter mAdapter = new MusicListAdapter();
    private OnPopupViewClickListener mListener;

    private ArrayList<MusicInfo> mMusicList = new ArrayList<>();
    private int mPosition;

    public MusicPopupView(Context context) {
        this(context, null);
    }

    public MusicPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view itself never shows; it only gives a layout a handle to the popup.
        setVisibility(GONE);

        View contentView = LayoutInflater.from(context).inflate(R.layout.layout_popup_music, null);
        mModeTv = contentView.findViewById(R.id.txt_music_mode);
        mCountTv = contentView.findViewById(R.id.txt_music_count);
        contentView.findViewById(R.id.btn_music_clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is closed before clear() is reported, so the listener works on a list
                // that is no longer displayed.
                dismiss();
                if (mListener != null) {
                    mListener.clear();
                }
            }
        });
        ListView listView = contentView.findViewById(R.id.listview_music);
        listView.setAdapter(mAdapter);

        // Full width, as tall as its content. Being focusable, the popup takes key events such as
        // back, and with outside touches enabled a tap outside closes it.
        mPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setAnimationStyle(R.style.popwin_anim_style);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
    }

    /**
     * This is an overload of View.setOnClickListener for a different listener type; it does not
     * replace the View click listener.
     */
    public void setOnClickListener(OnPopupViewClickListener listener) {
        this.mListener = listener;
    }

    /**
     * @param musicList 当前播放列表（只读）
     * @param playMode  0 顺序播放，1 单曲循环，2 随机播放
     * @param position  正在播放的歌曲位置
     */
    public void initPlayer(ArrayList<MusicInfo> musicList, int playMode, int position) {
        // Stores the caller's list reference itself, so the adapter reads whatever that list holds
        // at each redraw.
        mMusicList = musicList;
        mPosition = position;
        // Mode 1 maps to single-track repeat and 2 to shuffle; every other value, 0 included, maps
        // to sequential.
        int mode = playMode == 1 ? R.string.music_mode_one : (playMode == 2 ? R.string.music_mode_shuffle : R.string.music_mode_sequence);
        mModeTv.setText(mode);
        mCountTv.setText(getContext().getString(R.string.music_list_count, musicList.size()));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * update() is called after showing so the popup's current settings are applied to the open
     * window.
     */
    public void showPopupBottom(View parent) {
        mPopupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        mPopupWindow.update();
    }

    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private class MusicListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMusicList.size();
        }

        @Override
        public MusicInfo getItem(int position) {
            return mMusicList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_music_popup, parent, false);
            }
            TextView nameTv = convertView.findViewById(R.id.txt_music_name);
            nameTv.setText(getItem(position).getTitle());
            // Only the row at mPosition gets the primary color. Because recycled rows are
            // recolored every time, a stale highlight never carries over.
            nameTv.setTextColor(ContextCompat.getColor(getContext(), position == mPosition ? R.color.primary : R.color.text_black_80));
            // The listeners are set again on every bind because a recycled row is reused for other
            // positions.
            nameTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new position is stored before dismiss, so the next time the popup opens
                    // it highlights this track even without another initPlayer call.
                    mPosition = position;
                    dismiss();
                    if (mListener != null) {
                        mListener.play(position);
                    }
                }
            });
            convertView.findViewById(R.id.btn_music_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reports the index; the rows and the count label stay as they are until
                    // the listener calls initPlayer.
                    if (mListener != null) {
                        mListener.delete(position);
                    }
                }
            });
            return convertView;
        }
    }
}
