/*
 * A full-screen folder picker. mCurPath is the state the rest of the class reads: null means the
 * two synthetic root entries are listed, and any other value is the folder whose subfolders are
 * shown. open either builds the roots or asks OneOSListDirAPI for a listing, and on success
 * showFolders sets mCurPath, the path panel and the button states. Back, path-panel taps and row
 * taps all go through open. The confirm or paste button reports mCurPath and closes, and
 * new-folder reloads the current folder once the manage call completes.
 */
package com.telvelia.yunpan.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileManage;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

/**
 * Popup that picks a NAS folder: it starts at the two roots ("My files" = "/", "Public" =
 * "public/"), lists the folders of the open folder through OneOSListDirAPI, can make a folder
 * there, and reports the open folder to OnPasteFileListener.
 */
public class ServerFileTreeView {
    private final Activity mActivity;
    private final LoginSession mLoginSession;
    private final ArrayList<OneOSFile> mFolderList = new ArrayList<>();
    private final BaseAdapter mAdapter;
    private PopupWindow mPopupMenu;
    private FilePathPanel mPathPanel;
    private Button mPasteBtn;
    private Button mNewFolderBtn;
    private OnPasteFileListener listener;
    /** the open folder; null: the roots */
    private String mCurPath = null;

    /** @param isSelect pick a folder ("confirm") rather than paste into one */
    public ServerFileTreeView(Activity activity, LoginSession loginSession, boolean isSelect) {
        // Both modes share the "select folder" title; only the confirm button's label differs.
        this(activity, loginSession, R.string.title_select_folder, isSelect ? R.string.confirm : R.string.paste);
    }

    public ServerFileTreeView(Activity activity, LoginSession loginSession, int titleResId, int okResId) {
        mActivity = activity;
        mLoginSession = loginSession;
        View popView = LayoutInflater.from(activity).inflate(R.layout.layout_popup_file_tree, null);
        ((TextView) popView.findViewById(R.id.txt_title)).setText(titleResId);
        mPasteBtn = popView.findViewById(R.id.btn_paste);
        mPasteBtn.setText(okResId);
        mPasteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is reported at the roots. The button is also disabled there by
                // showFolders.
                if (mCurPath == null) {
                    return;
                }
                if (listener != null) {
                    listener.onPaste(mCurPath);
                }
                dismiss();
            }
        });
        mNewFolderBtn = popView.findViewById(R.id.btn_new_folder);
        mNewFolderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback reads mCurPath when it runs and reloads that folder whether or not
                // the folder was made, so the list reflects the server's current state.
                new OneOSFileManage(mActivity, mLoginSession, v, new OneOSFileManage.OnManageCallback() {
                    @Override
                    public void onComplete(boolean success, String msg) {
                        open(mCurPath);
                    }
                }).manage(FileManageAction.MKDIR, mCurPath, true);
            }
        });
        popView.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        popView.findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps up one level: from the roots it closes the popup, and from either
                // root it returns to the roots list.
                if (mCurPath == null) {
                    dismiss();
                } else if (mCurPath.equals(OneOSAPIs.ONE_OS_PRIVATE_ROOT_DIR) || mCurPath.equals(OneOSAPIs.ONE_OS_PUBLIC_ROOT_DIR)) {
                    open(null);
                } else {
                    // Drops the trailing slash and cuts after the previous one. For example,
                    // "/a/b/" becomes "/a/b" and then "/a/".
                    String p = mCurPath.substring(0, mCurPath.length() - 1);
                    open(p.substring(0, p.lastIndexOf('/') + 1));
                }
            }
        });
        mPathPanel = popView.findViewById(R.id.layout_path_panel);
        mPathPanel.showOrderButton(false);
        mPathPanel.showNewFolderButton(false);
        mPathPanel.setOnPathPanelClickListener(new FilePathPanel.OnPathPanelClickListener() {
            @Override
            public void onClick(View view, String path) {
                open(path);
            }
        });

        ListView listView = popView.findViewById(R.id.listview);
        listView.setEmptyView(popView.findViewById(R.id.txt_empty));
        mAdapter = new FolderAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // At the roots the rows are the two synthetic root folders, so tapping one opens
                // that root.
                open(mFolderList.get(position).getPath());
            }
        });

        mPopupMenu = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupMenu.setAnimationStyle(R.style.popwin_anim_style);
        mPopupMenu.setTouchable(true);
        mPopupMenu.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        // The popup starts at the roots, with paste and new-folder disabled.
        open(null);
    }

    private String rootName(String path) {
        // The path's label: null gets the all-roots name, paths under the public root get the
        // public name, and any other path gets "my files".
        return mActivity.getString(path == null ? R.string.root_dir_all
                : path.startsWith(OneOSAPIs.ONE_OS_PUBLIC_ROOT_DIR) ? R.string.file_type_public : R.string.btn_my_oneos);
    }

    /** Lists the folders of path (null: the roots). */
    private void open(final String path) {
        // The roots list is built locally, without a server call.
        if (path == null) {
            mFolderList.clear();
            mFolderList.add(folder(OneOSAPIs.ONE_OS_PRIVATE_ROOT_DIR, rootName(OneOSAPIs.ONE_OS_PRIVATE_ROOT_DIR)));
            mFolderList.add(folder(OneOSAPIs.ONE_OS_PUBLIC_ROOT_DIR, rootName(OneOSAPIs.ONE_OS_PUBLIC_ROOT_DIR)));
            showFolders(null);
            return;
        }
        // Each call starts its own request. mFolderList and mCurPath change only when a listing
        // succeeds.
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String dirPath, ArrayList<OneOSFile> files) {
                mFolderList.clear();
                if (files != null) {
                    // Plain files are filtered out, so only folders are listed.
                    for (OneOSFile file : files) {
                        if (file.isDirectory()) {
                            mFolderList.add(file);
                        }
                    }
                }
                // Uses the directory path the server reports, falling back to the requested path
                // when it is null or empty.
                showFolders(dirPath == null || dirPath.isEmpty() ? path : dirPath);
            }

            @Override
            public void onFailure(String url, int errorNo, String errorMsg) {
                // On failure only a toast is shown; the previous folder and its list stay in
                // place.
                ToastHelper.showToast(HttpErrorNo.getResultMsg(true, errorNo, errorMsg));
            }
        });
        api.list("dir");
    }

    private static OneOSFile folder(String path, String name) {
        OneOSFile file = new OneOSFile();
        file.setPath(path);
        file.setName(name);
        return file;
    }

    private void showFolders(String path) {
        // Paste and new-folder are enabled only inside a real folder. The buttons are dimmed at
        // the roots, where path is null.
        mCurPath = path;
        boolean inFolder = path != null;
        mPasteBtn.setEnabled(inFolder);
        mNewFolderBtn.setEnabled(inFolder);
        mPasteBtn.setAlpha(inFolder ? 1.0f : 0.6f);
        mNewFolderBtn.setAlpha(inFolder ? 1.0f : 0.6f);
        mPathPanel.updatePath(path, rootName(path));
        mAdapter.notifyDataSetChanged();
    }

    public void setOnPasteListener(OnPasteFileListener l) {
        listener = l;
    }

    public void dismiss() {
        if (mPopupMenu.isShowing()) {
            mPopupMenu.dismiss();
        }
    }

    /** Shows the popup over the window below the status bar. */
    public void showPopupCenter(View parent) {
        Rect rect = new Rect();
        Window window = mActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The top of the visible frame is the status bar height. The popup starts there and fills
        // the rest of the decor view's height.
        int top = rect.top;
        mPopupMenu.setHeight(window.getDecorView().getMeasuredHeight() - top);
        mPopupMenu.showAtLocation(parent, Gravity.TOP, 0, top);
        // Focus and outside-touch are set after showing; the update() call below applies them to
        // the open window.
        mPopupMenu.setFocusable(true);
        mPopupMenu.setOutsideTouchable(true);
        mPopupMenu.update();
    }

    public interface OnPasteFileListener {
        void onPaste(String targetPath);
    }

    private class FolderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFolderList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFolderList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.item_listview_tree_view, parent, false);
                // The selection marker is hidden once, when the row is inflated, so recycled rows
                // keep it hidden.
                convertView.findViewById(R.id.file_select).setVisibility(View.GONE);
            }
            ((TextView) convertView.findViewById(R.id.file_name)).setText(mFolderList.get(position).getName());
            ((ImageView) convertView.findViewById(R.id.file_icon)).setImageResource(R.drawable.file_icon_folder);
            return convertView;
        }
    }
}
