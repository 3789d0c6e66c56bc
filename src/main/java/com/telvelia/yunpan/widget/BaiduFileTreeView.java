/*
 * Presents a full-screen popup that lets the user browse Baidu folders and pick a destination
 * folder, then reports the chosen path to an OnPasteFileListener. Every navigation goes through
 * getFileTreeFromServer: the first load in the constructor, a tap on a list row, and a tap on a
 * segment of the path panel. That method records the path in mCurPath and asks ServerBDFileListAPI
 * for the folder's entries. The reply refills mFileList, which is the same list the adapter
 * renders, and notifyRefreshComplete then updates the buttons, the path panel and the list,
 * clearing any selection. The confirm button reports either the selected row's path or the current
 * folder, then closes the popup.
 */
package com.telvelia.yunpan.widget;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.model.baidu.BaiduFileInfo;
import com.telvelia.yunpan.model.baidu.BaiduInfo;
import com.telvelia.yunpan.model.oneserver.baidu.ServerBDFileListAPI;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.EmptyUtils;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;
import java.util.List;

public class BaiduFileTreeView {
    private static final String TAG = BaiduFileTreeView.class.getSimpleName();
    private Button mPasteBtn;

    private Button mNewFolderBtn;

    private OnPasteFileListener listener;

    private PopupWindow mPopupMenu;

    private ListView mListView;

    private RelativeLayout mListLayout;

    private BaseActivity mActivity;

    public PopupListAdapter mAdapter;

    private BaiduInfo mBaiduInfo;

    private FilePathPanel mPathPanel;

    /**
     * Folder currently shown. It is set to the requested path as soon as a listing is requested,
     * before the server replies, and it is the paste target when no row is selected.
     */
    private String mCurPath = "/";

    /**
     * Shared by reference with mAdapter, so clearing and refilling this list is what the list view
     * shows after a notifyDataSetChanged call.
     */
    private ArrayList<BaiduFileInfo> mFileList = new ArrayList<BaiduFileInfo>();

    /**
     * Root label passed to the path panel together with mCurPath; initViews loads it from the
     * root-directory string resource.
     */
    private String mPrefixShownName = null;

    /**
     * Builds the popup and immediately requests the root listing, so the list may already be
     * filled when showPopupCenter is called. The popup itself is not shown here.
     */
    public BaiduFileTreeView(BaseActivity context, BaiduInfo baiduInfo) {
        this.mActivity = context;
        this.mBaiduInfo = baiduInfo;
        initViews(R.string.title_select_folder, R.string.confirm);
    }

    /**
     * Inflates the popup layout and wires every control. titleResId is the title string, and any
     * positive showConfirm swaps the action button's label for the confirm string. The button
     * starts disabled until a listing completes or a row is selected.
     */
    private void initViews(int titleResId, int showConfirm) {
        View popView = LayoutInflater.from(mActivity).inflate(R.layout.layout_popup_file_tree,
                null);
        mPrefixShownName = mActivity.getResources().getString(R.string.root_dir_all);

        mListLayout = popView.findViewById(R.id.layout_list);
        TextView txtTitle = popView.findViewById(R.id.txt_title);
        txtTitle.setText(mActivity.getResources().getString(titleResId));

        mPasteBtn = popView.findViewById(R.id.btn_paste);
        if (showConfirm > 0) {
            mPasteBtn.setText(mActivity.getResources().getString(R.string.confirm));
        }
        mPasteBtn.setEnabled(false);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaiduFileInfo selectFile = mAdapter.getSelectFile();
                // With no row selected the current folder is the target, so browsing /apps with
                // nothing checked reports /apps.
                String targetPath =
                        selectFile == null ? mCurPath : selectFile.getPath();
                if (listener != null) {
                    listener.onPaste(targetPath);
                    Log.d(TAG, "Paste Target Path: " + targetPath);
                }
                // The popup closes after this click even when no listener is registered.
                dismiss();
            }
        });

        mPathPanel = popView.findViewById(R.id.layout_path_panel);
        mPathPanel.setOnPathPanelClickListener(new FilePathPanel.OnPathPanelClickListener() {
            @Override
            public void onClick(View v, String path) {
                // Jumping to a segment of the path panel re-lists that folder, the same way
                // tapping a row does.
                getFileTreeFromServer(path);
            }
        });
        // The panel offers only path navigation here; its order and new-folder buttons are hidden.
        mPathPanel.showOrderButton(false);
        mPathPanel.showNewFolderButton(false);

        TextView txtCancel = popView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ImageButton backBtn = popView.findViewById(R.id.ibtn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mNewFolderBtn = popView.findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView emptyTxt = popView.findViewById(R.id.txt_empty);
        mListView = popView.findViewById(R.id.listview);
        // When mFileList is empty the list shows the empty-state text instead.
        mListView.setEmptyView(emptyTxt);
        mListView.setVisibility(View.VISIBLE);
        // The adapter calls this after a row's checkbox is toggled. The confirm button is enabled
        // when a row ends up selected and is left unchanged when the selection was cleared.
        mAdapter = new PopupListAdapter(mFileList, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter.getSelectFile() != null) {
                    //选中条目
                    mPasteBtn.setEnabled(true);
                }

            }
        });
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions index mFileList directly, which works because the adapter renders
                // that same list with no header rows.
                BaiduFileInfo object = mFileList.get(position);
                if (object != null) {
                    getFileTreeFromServer(object.getPath());
                }
            }
        });

        // Starts with no selection (position -1).
        mAdapter.notifyDataSetChanged(true);

        mPopupMenu = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
        mPopupMenu.setTouchable(true);
        // A drawable with no bitmap gives the window an empty background, which PopupWindow uses
        // to handle outside touches and the back key.
        mPopupMenu.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources(), (Bitmap) null));
        getFileTreeFromServer(mCurPath);
    }

    /**
     * Called after every list response, success or failure. With a current path both buttons are
     * enabled at full opacity; otherwise they are disabled and dimmed to 0.6. The path panel then
     * shows mCurPath and the adapter redraws, clearing the selection when notifyChange is true so
     * an old position cannot point at a row of the new listing.
     */
    private void notifyRefreshComplete(boolean notifyChange) {
        if (mCurPath != null) {
            mPasteBtn.setEnabled(true);
            mNewFolderBtn.setEnabled(true);
            mNewFolderBtn.setAlpha(1.0f);
            mPasteBtn.setAlpha(1.0f);
        } else {
            mPasteBtn.setEnabled(false);
            mNewFolderBtn.setEnabled(false);
            mPasteBtn.setAlpha(0.6f);
            mNewFolderBtn.setAlpha(0.6f);
        }

        mPathPanel.updatePath(mCurPath, mPrefixShownName);

        mAdapter.notifyDataSetChanged(notifyChange);
    }

    /**
     * Lists path on the server and replaces mFileList's contents when the reply arrives; a null
     * path falls back to root "/". A new API object and a new listener are created for every call.
     */
    private void getFileTreeFromServer(String path) {
        Log.d(TAG, "getFileTreeFromServer: path is " + path);
        if (path == null) {
            path = "/";
        }

        String accessToken = mBaiduInfo.getAccessToken();
        String deviceId = mBaiduInfo.getDeviceId();
        ServerBDFileListAPI fileListAPI = new ServerBDFileListAPI(accessToken, deviceId);
        fileListAPI.setOnListener(new ServerBDFileListAPI.OnFileListListener() {
            @Override
            public void onStart(String requestInfo) {

            }

            @Override
            public void onSuccess(String requestInfo, int resultCode, ArrayList<BaiduFileInfo> fileList) {
                mFileList.clear();
                // An empty result leaves mFileList cleared, which shows the empty-state text.
                if (!EmptyUtils.isEmpty(fileList)) {
                    mFileList.addAll(fileList);
                }
                notifyRefreshComplete(true);
            }

            @Override
            public void onFailure(String requestInfo, int resultCode, String resultResponse) {
                // On failure a toast shows the Baidu error message for the code, and mFileList
                // keeps its previous rows while the path panel shows the requested path.
                ToastHelper.showToast(HttpErrorNo.getBaiduMsg(resultCode, resultResponse));
                notifyRefreshComplete(true);
            }
        });
        // mCurPath changes before the request is sent, so the path panel and the paste fallback
        // use the requested path while the reply is pending.
        mCurPath = path;
        fileListAPI.list(path, 0, 1000, 1);
    }

    public void setOnPasteListener(OnPasteFileListener l) {
        listener = l;
    }

    public void dismiss() {
        if (mPopupMenu != null && mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        }
    }

    /**
     * Shows the popup below the status bar. Its height is the decor view's measured height minus
     * the top of the visible frame, e.g. 1920 − 72 = 1848 pixels, and it is placed 72 pixels from
     * the top. Focusable and outside-touchable are set after showing, so update() applies them to
     * the open window.
     */
    public void showPopupCenter(View parent) {
        Rect rect = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int top = rect.top;
        mPopupMenu.setHeight(window.getDecorView().getMeasuredHeight() - top);

        mPopupMenu.showAtLocation(parent, Gravity.TOP, 0, top);
        mPopupMenu.setFocusable(true);
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.update();
    }

    /**
     * Receives the path of the chosen destination folder.
     */
    public interface OnPasteFileListener {
        public void onPaste(String targetPath);
    }

    /** FileTreeView 主界面的列表适配器 **/
    public class PopupListAdapter extends BaseAdapter {
        /**
         * The same list object as mFileList in the enclosing class.
         */
        private List<BaiduFileInfo> mTreeList;
        /**
         * Index of the checked row, or -1 when no row is checked.
         */
        private int mSelectPosition = -1;
        private View.OnClickListener mListener;

        public PopupListAdapter(List<BaiduFileInfo> mTreeList, View.OnClickListener l) {
            this.mTreeList = mTreeList;
            this.mListener = l;
        }

        @Override
        public int getCount() {
            return mTreeList.size();
        }

        @Override
        public Object getItem(int position) {
            return mTreeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity)
                        .inflate(R.layout.item_listview_tree_view, null);
                holder = new ViewHolder();
                holder.userName = convertView.findViewById(R.id.file_name);
                holder.userSelect = convertView.findViewById(R.id.file_select);
                holder.fileIcon = convertView.findViewById(R.id.file_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Rows show only the last path segment: "/apps/photos" splits into "", "apps",
            // "photos" and the row shows "photos".
            String fileName = mTreeList.get(position).getPath();
            String[] fileNameSplit = fileName.split("/");
            String path = fileNameSplit[fileNameSplit.length - 1];

            holder.userName.setText(path);

            // 实现单选
            holder.userSelect.setVisibility(View.GONE);
            // Tapping the checked row's box unchecks it, back to -1, and tapping another row's box
            // moves the check there. For example, 2 then 5 gives 5, and 5 again gives -1. The
            // redraw updates every visible checkbox before the outer listener is told.
            holder.userSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSelectPosition == position) {
                        mSelectPosition = -1;
                    } else {
                        mSelectPosition = position;
                    }
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onClick(v);
                    }
                }
            });
            holder.fileIcon.setImageResource(R.drawable.file_icon_folder);
            // Recycled views are reset here so only the selected position shows as checked.
            holder.userSelect.setChecked(mSelectPosition == position);

            return convertView;
        }

        /**
         * Redraws the list, first clearing the selection when resetSelected is true.
         */
        public void notifyDataSetChanged(boolean resetSelected) {
            if (resetSelected) {
                mSelectPosition = -1;
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the checked entry or null. The index is only meaningful for the listing it was
         * chosen in, which is why refreshes reset it.
         */
        public BaiduFileInfo getSelectFile() {
            if (mSelectPosition == -1) {
                return null;
            }
            return mTreeList.get(mSelectPosition);
        }

        private class ViewHolder {
            TextView userName;
            CheckBox userSelect;
            ImageView fileIcon;
        }
    }
}
