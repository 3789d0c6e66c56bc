/*
 * Turns a manage-bar choice on selected NAS files, or a new-folder request, into a device request.
 * manage picks the action and gathers input through dialogs: the transfer confirmation, delete
 * confirmation, a name, or the destination tree. Only then does api() build a OneOSFileManageAPI,
 * which shows loading, toasts the result and calls OnManageCallback. Downloads make no device
 * request; they queue the non-folder files in OneSpaceService. The showSuccessTip field is shared
 * between calls: each manage call sets it, and the success handler reads it when a request
 * finishes.
 */
package com.telvelia.yunpan.model.oneos;

import android.app.Activity;
import android.view.View;

import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.HttpErrorNo;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.api.OneOSFileManageAPI;
import com.telvelia.yunpan.model.oneos.transfer.DownloadElement;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.ui.BaseActivity;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.ServerFileTreeView;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NAS file actions of the manage bar and the "new folder" item: asks what it needs (confirmation,
 * name, target folder), runs the action on the device and reports it to OnManageCallback; a
 * download queues the files in OneSpaceService.
 */
public class OneOSFileManage {
    private final Activity mActivity;
    private final LoginSession mLoginSession;
    private final View mRootView;
    private final OnManageCallback mCallback;
    /** a toast when the action succeeds */
    private boolean showSuccessTip = true;

    public OneOSFileManage(Activity activity, LoginSession loginSession, View rootView, OnManageCallback callback) {
        this.mActivity = activity;
        this.mLoginSession = loginSession;
        this.mRootView = rootView;
        this.mCallback = callback;
    }

    public void manage(OneOSFileType type, FileManageAction action, final ArrayList<OneOSFile> files) {
        // A null or empty selection does nothing, except for CLEAN_RECYCLE, which needs no files.
        if ((files == null || files.isEmpty()) && action != FileManageAction.CLEAN_RECYCLE) {
            return;
        }
        // Reset on each call because the MKDIR overload may have left it false.
        showSuccessTip = true;
        switch (action) {
            case DOWNLOAD:
                // The download runs only from this Runnable, i.e. once
                // DialogUtils.confirmTransferNotWifi lets it through.
                DialogUtils.confirmTransferNotWifi(mActivity, new Runnable() {
                    @Override
                    public void run() {
                        download(files);
                    }
                });
                break;
            case COPY:
            case MOVE:
                chooseFolder(action, files);
                break;
            case DELETE:
                // Permanent when the list is the recycle view or the first file lies under a
                // recycle root; only the first file is checked, so a mixed selection follows it.
                delete(type == OneOSFileType.RECYCLE || inRecycle(files.get(0)), files);
                break;
            case RECOVER:
                api(FileManageAction.RECOVER, R.string.recover_success).recover(files);
                break;
            // RENAME and ATTR act on the first selected file only.
            case RENAME:
                rename(files.get(0));
                break;
            case ATTR:
                // Tip 0 is never shown, because the ATTR success path opens the attribute dialog
                // instead of a toast.
                api(FileManageAction.ATTR, 0).attr(files.get(0));
                break;
            case CLEAN_RECYCLE:
                DialogUtils.confirm(mActivity, R.string.clear, mActivity.getString(R.string.oneos_clean_recycle_confirm), new Runnable() {
                    @Override
                    public void run() {
                        api(FileManageAction.CLEAN_RECYCLE, R.string.tip_delete_success).cleanRecycle();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * @param action   MKDIR: asks a name and makes the folder in dir
     * @param showTip  a toast when the folder is made
     */
    public void manage(FileManageAction action, final String dir, boolean showTip) {
        // Any action but MKDIR, or a null dir, is ignored.
        if (action != FileManageAction.MKDIR || dir == null) {
            return;
        }
        // Lets the caller silence the success toast for this folder; the other overload sets it
        // back to true.
        showSuccessTip = showTip;
        new MiDialog.Builder(mActivity)
                .title(R.string.tip_new_folder)
                .input(mActivity.getString(R.string.hint_new_folder), mActivity.getString(R.string.default_new_folder), false,
                        new MiDialog.InputCallback() {
                            @Override
                            public void onInput(MiDialog dialog, CharSequence input) {
                                String name = input.toString().trim();
                                // On an invalid name the dialog stays open so the name can be
                                // corrected.
                                if (!validName(name)) {
                                    return;
                                }
                                dialog.dismiss();
                                // Joins with exactly one slash: dir "/photos" or "/photos/" with
                                // name "trip" both give "/photos/trip".
                                String parent = dir.endsWith("/") ? dir : dir + "/";
                                api(FileManageAction.MKDIR, R.string.new_folder_success).mkdir(parent + name);
                            }
                        })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    /**
     * Prefix test against the three recycle roots; a path outside all of them counts as an
     * ordinary file.
     */
    private static boolean inRecycle(OneOSFile file) {
        String path = file.getPath();
        return path.startsWith(OneOSAPIs.ONE_OS_RECYCLE_ROOT_DIR) || path.startsWith(OneOSAPIs.ONE_OS_PUBLIC_RECYCLE_ROOT_DIR)
                || path.startsWith(OneOSAPIs.ONE_OS_ARIADOWNLOAD_RECYCLE_ROOT_DIR);
    }

    /**
     * Rejects empty names, names containing a slash and names starting with a dot, e.g. "a/b" or
     * ".cfg". The toast is shown here, so callers only return.
     */
    private static boolean validName(String name) {
        if (name.isEmpty() || name.contains("/") || name.startsWith(".")) {
            ToastHelper.showToast(R.string.tip_params_error);
            return false;
        }
        return true;
    }

    private void download(ArrayList<OneOSFile> files) {
        OneSpaceService service = MyApplication.getService();
        String saveDir = mLoginSession.getDownloadPath();
        // Without the service or a download folder, nothing is queued and the callback gets false
        // with a null message.
        if (service == null || saveDir == null) {
            ToastHelper.showToast(R.string.download_failed);
            notifyComplete(false, null);
            return;
        }
        // Folders in the selection are skipped; only plain files become DownloadElement tasks
        // saved into saveDir.
        for (OneOSFile file : files) {
            if (!file.isDirectory()) {
                service.addDownloadTask(new DownloadElement(file, saveDir));
            }
        }
        ToastHelper.showToast(R.string.tip_add_upload_success);
        // On success the callback's message is the save folder, not a device answer.
        notifyComplete(true, saveDir);
    }

    private void chooseFolder(final FileManageAction action, ArrayList<OneOSFile> files) {
        // Paths are taken now, so the paste acts on the selection as it was when the tree opened.
        final ArrayList<String> paths = new ArrayList<>();
        for (OneOSFile file : files) {
            paths.add(file.getPath());
        }
        boolean copy = action == FileManageAction.COPY;
        ServerFileTreeView treeView = new ServerFileTreeView(mActivity, mLoginSession,
                copy ? R.string.tip_copy_file : R.string.oneos_move_to, R.string.paste);
        treeView.setOnPasteListener(new ServerFileTreeView.OnPasteFileListener() {
            @Override
            public void onPaste(String dest) {
                // The chosen destination goes to copy or move together with every selected path.
                if (action == FileManageAction.COPY) {
                    api(action, R.string.copy_file_success).copy(dest, paths);
                } else {
                    api(action, R.string.oneos_move_success).move(dest, paths);
                }
            }
        });
        treeView.showPopupCenter(mRootView);
    }

    private void delete(final boolean permanent, final ArrayList<OneOSFile> files) {
        // Permanent deletion gets its own warning; otherwise the text includes the number of
        // selected files.
        String content = permanent ? mActivity.getString(R.string.tip_shift_delete)
                : mActivity.getString(R.string.oneos_delete_confirm, files.size());
        DialogUtils.confirm(mActivity, R.string.delete_file, content, new Runnable() {
            @Override
            public void run() {
                api(FileManageAction.DELETE, R.string.tip_delete_success).delete(files, permanent);
            }
        });
    }

    private void rename(final OneOSFile file) {
        new MiDialog.Builder(mActivity)
                .title(R.string.rename_file)
                .input(file.getName(), file.getName(), false, new MiDialog.InputCallback() {
                    @Override
                    public void onInput(MiDialog dialog, CharSequence input) {
                        String name = input.toString().trim();
                        // An unchanged name closes the dialog without sending a request.
                        if (name.equals(file.getName())) {
                            dialog.dismiss();
                            return;
                        }
                        if (!validName(name)) {
                            return;
                        }
                        dialog.dismiss();
                        api(FileManageAction.RENAME, R.string.modify_succeed).rename(file, name);
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    private void showAttr(String detail) throws JSONException {
        JSONObject attr = new JSONObject(detail);
        String path = attr.getString("path");
        // Dropping a trailing slash first makes a folder give its parent: "/a/b/" becomes "/a/b"
        // and location "/a/"; a file "/a/c.txt" also gives "/a/".
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        String location = trimmed.substring(0, trimmed.lastIndexOf('/') + 1);
        String size = FileUtils.fmtFileSize(attr.optLong("size"));
        // The answer's time is in seconds, while formatTime takes milliseconds.
        String time = FileUtils.formatTime(attr.optLong("time") * 1000);
        // A "dirs" key marks a folder answer, which also carries folder and file counts; a missing
        // name, path, dirs or files throws JSONException to the caller.
        String content = attr.has("dirs")
                ? mActivity.getString(R.string.oneos_attr_dir_fmt, attr.getString("name"), location, size, time,
                attr.getInt("dirs"), attr.getInt("files"))
                : mActivity.getString(R.string.oneos_attr_fmt, attr.getString("name"), location, size, time);
        new MiDialog.Builder(mActivity)
                .title(R.string.attr_file)
                .content(content)
                .positive(R.string.confirm)
                .show();
    }

    /** The request of one action, with loading, toasts and the callback wired. */
    private OneOSFileManageAPI api(final FileManageAction action, final int successTip) {
        // A new API object per action, bound to this session's address and session id, so each
        // listener keeps its own successTip.
        OneOSFileManageAPI api = new OneOSFileManageAPI(mLoginSession.getIp(), mLoginSession.getPort(),
                mLoginSession.getSession());
        api.setOnFileManageListener(new OneOSFileManageAPI.OnFileManageListener() {
            @Override
            public void onStart(String url, FileManageAction action) {
                // Loading is shown only when the activity is a BaseActivity; dismissLoading
                // follows the same rule.
                if (mActivity instanceof BaseActivity) {
                    ((BaseActivity) mActivity).showLoading(action == FileManageAction.ATTR
                            ? R.string.getting_file_attr : R.string.loading);
                }
            }

            @Override
            public void onSuccess(String url, FileManageAction action, String detail) {
                dismissLoading();
                // Attribute answers open a dialog; if parsing fails, a toast is shown, but the
                // callback still reports success with the raw detail.
                if (action == FileManageAction.ATTR) {
                    try {
                        showAttr(detail);
                    } catch (JSONException e) {
                        ToastHelper.showToast(R.string.error_json_exception);
                    }
                } else if (showSuccessTip) {
                    ToastHelper.showToast(successTip);
                }
                notifyComplete(true, detail);
            }

            @Override
            public void onFailure(String url, FileManageAction action, int errorNo, String errorMsg) {
                dismissLoading();
                // HttpErrorNo turns the code and message into display text, which is both toasted
                // and passed as the callback's message.
                String msg = HttpErrorNo.getResultMsg(true, errorNo, errorMsg);
                ToastHelper.showToast(msg);
                notifyComplete(false, msg);
            }
        });
        return api;
    }

    private void dismissLoading() {
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).dismissLoading();
        }
    }

    private void notifyComplete(boolean success, String msg) {
        // The callback is optional; with none, results end at the toasts.
        if (mCallback != null) {
            mCallback.onComplete(success, msg);
        }
    }

    public interface OnManageCallback {
        /** @param msg the action's answer on success (see OneOSFileManageAPI), else the error text */
        void onComplete(boolean isSuccess, String msg);
    }
}
