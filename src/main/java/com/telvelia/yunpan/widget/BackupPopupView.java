/*
 * Shows a full-screen popup that lists backups found in the "/.contactsfromandroid/" folder, using
 * the current login session. showPopupBottom asks for a listing of that folder and then shows the
 * window. When the listing succeeds, the files are sorted with the time comparator, the first
 * three fill showList and any others are deleted on the device. showList is shared with
 * PopupListAdapter, which renders each row as a formatted time; tapping a row passes that file's
 * path to OnSelectTimeListener. dismiss plays a slide-out animation and closes the window only
 * when that animation ends.
 */
package com.telvelia.yunpan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSFileManageAPI;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.comp.OneOSFileTimeComparator;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.utils.ListViewUtils;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.Collections;

public class BackupPopupView {

    private final static String TAG = "BackupPopupView";

    private Context mContext;

    private PopupWindow mPopupMenu;
    private LinearLayout mRootLayout;

    private ListView mListView;
    public PopupListAdapter mAdapter;

    private OnSelectTimeListener onSelectTimeListener;

    /**
     * Rows read by PopupListAdapter; it holds at most three files after each non-empty listing and
     * is refilled on every successful listing.
     */
    private ArrayList<OneOSFile> showList = new ArrayList<>();

    private Animation mInAnim;
    private Animation mOutAnim;

    /**
     * Builds the window once; both dimensions are MATCH_PARENT so the translucent background
     * covers the whole screen, and onDismissListener is attached only when it is non-null.
     */
    public BackupPopupView(Context context, final PopupWindow.OnDismissListener onDismissListener, OnSelectTimeListener onSelectTimeListener) {

        this.mContext = context;
        this.onSelectTimeListener = onSelectTimeListener;

        View contentView = LayoutInflater.from(mContext).inflate(R.layout.layout_popup_backup, null);

        mRootLayout = contentView.findViewById(R.id.layout_root);
        mPopupMenu = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupMenu.setAnimationStyle(R.style.AnimationAlphaEnterAndExit);
        mPopupMenu.setTouchable(true);

        // ARGB colour with alpha 0x66, a partly transparent black that dims the screen behind the
        // popup.
        ColorDrawable dw = new ColorDrawable(0x66000000);
        mPopupMenu.setBackgroundDrawable(dw);
        mPopupMenu.setFocusable(true);
        mPopupMenu.setOutsideTouchable(true);

        // The 300 ms durations replace whatever duration the animation resources define.
        mInAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_in_from_bottom);
        mInAnim.setDuration(300);
        mOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.slide_out_to_bottom);
        mOutAnim.setDuration(300);
        if (onDismissListener != null) {
            mPopupMenu.setOnDismissListener(onDismissListener);
        }

        Button cancelBtn = contentView.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mListView = contentView.findViewById(R.id.listview_user);
        TextView emptyText = contentView.findViewById(R.id.txt_empty);

        mListView.setVisibility(View.VISIBLE);
        mListView.setEmptyView(emptyText);

        mAdapter = new PopupListAdapter();
        mListView.setAdapter(mAdapter);
        // showList is still empty here, so the list shows emptyText until a listing fills it.
        mAdapter.notifyDataSetChanged();


    }

    /**
     * The rows change only when the listing's onSuccess runs; showing the popup does not wait for
     * it.
     */
    public void showPopupBottom(View parent) {
        getBackupFile();

        mRootLayout.startAnimation(mInAnim);

        mPopupMenu.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        mPopupMenu.update();
    }

    /**
     * Does nothing if the window is not showing; otherwise the window stays open until the
     * slide-out animation reports its end.
     */
    public void dismiss() {
        if (mPopupMenu != null && mPopupMenu.isShowing()) {

            mRootLayout.startAnimation(mOutAnim);

            mOutAnim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mPopupMenu.dismiss();
                }
            });
        }
    }

    /**
     * Each call makes a new listing request for the same fixed folder, so reopening the popup
     * reloads the rows.
     */
    private void getBackupFile() {
        final LoginSession session = LoginManage.getInstance().getLoginSession();
        OneOSListDirAPI listDirAPI = new OneOSListDirAPI(session, "/.contactsfromandroid/");
        listDirAPI.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String deviceSN) {
            }

            @Override
            public void onSuccess(String deviceSN, String path, ArrayList<OneOSFile> files) {
                Log.d(TAG, "onSuccess: files = " + files);
                // An empty listing clears the rows from an earlier listing and returns.
                if (files.isEmpty()) {
                    showList.clear();
                    mAdapter.notifyDataSetChanged();
                    return;
                }

                // The comparator decides which files come first; only the first three after
                // sorting are kept.
                Collections.sort(files, new OneOSFileTimeComparator());

                ArrayList<OneOSFile> deleteList = new ArrayList<>();
                showList.clear();

                // Example: with five files, indices 0 to 2 go to showList and indices 3 and 4 go
                // to deleteList.
                for (int i = 0; i < files.size(); i++) {

                    OneOSFile oneOSFile = files.get(i);

                    if (i < 3) {
                        showList.add(oneOSFile);
                    } else {
                        deleteList.add(oneOSFile);
                    }
                }

                showBackupTime();

                // Runs after the rows are shown, so the deletion result never changes what the
                // list displays.
                deleteBackupFile(deleteList);
            }

            @Override
            public void onFailure(String deviceSN, int errorNo, String strMsg) {
                // showList is not touched on failure, so rows from an earlier successful listing
                // stay visible.
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, strMsg));
            }
        });

        listDirAPI.list();
    }

    /**
     * Does nothing for an empty list; mContext must be an Activity here, or the cast throws
     * ClassCastException.
     */
    private void showBackupTime() {
        if (showList.isEmpty()) {
            return;
        }

        ListViewUtils.setListViewMaxHeight((Activity) mContext, mListView);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Uses a fresh session lookup; success is only logged and failure is ignored, so the extra
     * backups are deleted without telling the user.
     */
    private void deleteBackupFile(ArrayList<OneOSFile> deleteList) {
        if (deleteList.isEmpty()) {
            return;
        }

        LoginSession loginSession = LoginManage.getInstance().getLoginSession();
        OneOSFileManageAPI api = new OneOSFileManageAPI(loginSession.getIp(), loginSession.getPort(), loginSession.getSession());

        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String deviceSN, FileManageAction action) {
            }

            @Override
            public void onSuccess(String deviceSN, FileManageAction action, String toDir) {
                Log.d(TAG, " delete backup contacts onSuccess ");
            }

            @Override
            public void onFailure(String deviceSN, FileManageAction action, int errorNo, String strMsg) {
            }
        });
        api.delete(deleteList, true);
    }

    /**
     * Receives the path of the backup whose row was tapped.
     */
    public interface OnSelectTimeListener {

        /**
         * 回调方法
         */
        void onClick(String toDir);
    }

    /**
     * Reads showList directly, so callers must call notifyDataSetChanged after changing it;
     * getItemId is just the position.
     */
    public class PopupListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return showList.size();
        }

        @Override
        public Object getItem(int position) {
            return showList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;

            // Inflates a row only when there is no recycled view; recycled views reuse the
            // ViewHolder stored in their tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_popupview_list, null);

                viewHolder = new ViewHolder();

                viewHolder.layoutItem = convertView.findViewById(R.id.layout_pop_item);
                viewHolder.itemName = convertView.findViewById(R.id.text_item_name);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final OneOSFile file = showList.get(position);

            // The part of the name before the first '-' is read as milliseconds and divided by
            // 1000 to give seconds, e.g. "1500000-x" gives 1500; a name without '-' is used whole,
            // and a non-numeric prefix throws NumberFormatException.
            String fileTime = file.getName().split("-")[0];
            // An empty prefix, which means the name starts with '-', leaves the row text unset.
            if (!fileTime.isEmpty()) {
                String time = FileUtils.fmtTimeByZone(Long.parseLong(fileTime) / 1000);
                viewHolder.itemName.setText(time);
            }

            // The click listener is set again on every bind so a recycled row sends the path of
            // the file now at this position.
            viewHolder.layoutItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onSelectTimeListener != null) {
                        Log.d(TAG, "onClick: filePath = " + file.getPath());
                        onSelectTimeListener.onClick(file.getPath());
                    }
                }
            });

            return convertView;
        }

        private class ViewHolder {
            RelativeLayout layoutItem;
            TextView itemName;
        }
    }



}
