/*
 * Runs phone-side file actions on a selection, plus two folder pickers: one over NAS folders and
 * one over local storage. manage() copies the selection and dispatches it. Uploads are queued on
 * the app service, while move, copy and delete run on a background thread through runFileTask,
 * which reports back on the UI thread. Both pickers reuse showDirDialog, reopening themselves one
 * level at a time until the user confirms a folder, and deliver the result through OnDirChosen.
 * Outcomes reach the caller through notifyComplete, or, for the upload-path picker, through
 * OnSetUploadPathCallback.
 */
package com.telvelia.yunpan.model.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.eli.midialog.DialogAction;
import com.eli.midialog.ListItemGenerator;
import com.eli.midialog.MiDialog;
import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.db.dao.UserSettingDao;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.api.OneOSListDirAPI;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.service.OneSpaceService;
import com.telvelia.yunpan.utils.DialogUtils;
import com.telvelia.yunpan.utils.FileUtils;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 手机文件操作：移动、复制、删除、重命名、分享、属性、上传到 NAS；
 * 以及选择 NAS 上传目录（setUploadPath()）和本地下载目录（setDownloadPath()）
 */
public class LocalFileManage {
    /**
     * Each root path pairs with the label at the same index in NAS_ROOT_NAMES. openNasDir offers
     * no parent entry when showing one of these paths.
     */
    private static final String[] NAS_ROOTS = {"/", "public/", "/sata/usbdisk/"};
    private static final int[] NAS_ROOT_NAMES = {R.string.btn_my_oneos, R.string.file_type_public, R.string.file_type_usb};

    private final Activity mActivity;
    private final LoginSession mLoginSession;
    private OnManageCallback mCallback;
    private OnSetUploadPathCallback mUploadPathCallback;
    private boolean isAllRoots = false;
    /**
     * Stays null until a NAS folder is chosen. After that, UPLOAD reuses it without asking again
     * on this instance.
     */
    private String mUploadPath = null;

    public LocalFileManage(Activity activity, View rootView, OnManageCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        // The session is read once here, so a later login is not seen by this object. A null
        // session makes setDownloadPath and openNasDir do nothing.
        this.mLoginSession = LoginManage.getInstance().getLoginSession();
    }

    /**
     * @param isAllRoots 上传目录可选“我的文件”、公共目录和 U 盘，否则只在“我的文件”中选择
     */
    public LocalFileManage(Activity activity, View rootView, boolean isAllRoots, OnSetUploadPathCallback callback) {
        // Chaining with a null callback means notifyComplete does nothing for this instance, so a
        // chosen upload path reaches only mUploadPathCallback.
        this(activity, rootView, null);
        this.isAllRoots = isAllRoots;
        this.mUploadPathCallback = callback;
    }

    /** 选择 NAS 上的上传目录，结果交给 OnSetUploadPathCallback */
    public void setUploadPath() {
        chooseNasDir(new OnDirChosen() {
            @Override
            public void onChosen(String path) {
                // The path is stored before the callback runs, so a later manage(UPLOAD) skips the
                // picker.
                mUploadPath = path;
                if (mUploadPathCallback != null) {
                    mUploadPathCallback.onComplete(path);
                }
            }
        });
    }

    public void setUploadPath(String path) {
        mUploadPath = path;
    }

    /** 选择本地下载目录，保存到用户设置 */
    public void setDownloadPath() {
        // Without a session or its settings, the picker never opens and no callback fires.
        if (mLoginSession == null || mLoginSession.getUserSettings() == null) {
            return;
        }
        String current = mLoginSession.getDownloadPath();
        // With no saved path the picker starts at the storage root. openLocalDir also falls back
        // to the root for a saved path that is missing or lies outside it.
        openLocalDir(current == null ? getStorageRoot() : new File(current), new OnDirChosen() {
            @Override
            public void onChosen(String path) {
                UserSettings settings = mLoginSession.getUserSettings();
                settings.setDownloadPath(path);
                // The setting is saved before the caller is notified with the chosen path.
                UserSettingDao.update(settings);
                notifyComplete(true, path);
            }
        });
    }

    public void manage(LocalFileType type, final FileManageAction action, ArrayList<LocalFile> selected) {
        // A null or empty selection does nothing, and no callback fires.
        if (selected == null || selected.isEmpty()) {
            return;
        }
        // The list's own selection is cleared when the list reloads; the action keeps its files.
        final ArrayList<LocalFile> files = new ArrayList<>(selected);
        switch (action) {
            case UPLOAD:
                // The first upload asks for a NAS folder and remembers it; later uploads go
                // straight to mUploadPath.
                if (mUploadPath == null) {
                    chooseNasDir(new OnDirChosen() {
                        @Override
                        public void onChosen(String path) {
                            mUploadPath = path;
                            upload(files, path);
                        }
                    });
                } else {
                    upload(files, mUploadPath);
                }
                break;
            case DIRECTUPLOAD:
                // This case never shows a picker: with no path set, files go to the NAS root "/".
                upload(files, mUploadPath == null ? "/" : mUploadPath);
                break;
            case DELETE:
                delete(files);
                break;
            case RENAME:
                // Only the first selected file is renamed; ATTR likewise shows only the first.
                rename(files.get(0));
                break;
            case MOVE:
            case COPY:
                // The picker opens at the parent folder of the first selected file.
                openLocalDir(files.get(0).getFile().getParentFile(), new OnDirChosen() {
                    @Override
                    public void onChosen(final String path) {
                        final boolean isMove = action == FileManageAction.MOVE;
                        runFileTask(new FileTask() {
                            @Override
                            public boolean run() {
                                boolean ok = true;
                                for (LocalFile file : files) {
                                    // &= keeps going after a failure, so every file is tried, and
                                    // the task reports success only if all of them succeeded.
                                    ok &= transfer(file.getFile(), new File(path, file.getName()), isMove);
                                }
                                return ok;
                            }
                        }, isMove ? R.string.local_move_success : R.string.copy_file_success,
                                isMove ? R.string.local_move_failed : R.string.local_copy_failed, path);
                    }
                });
                break;
            case SHARE:
                share(files);
                break;
            case ATTR:
                showAttr(files.get(0).getFile());
                break;
            default:
                break;
        }
    }

    private void upload(final ArrayList<LocalFile> files, final String toPath) {
        // queueUploads runs only from the Runnable handed to confirmTransferNotWifi, not directly.
        DialogUtils.confirmTransferNotWifi(mActivity, new Runnable() {
            @Override
            public void run() {
                queueUploads(files, toPath);
            }
        });
    }

    private void queueUploads(ArrayList<LocalFile> files, String toPath) {
        OneSpaceService service = MyApplication.getService();
        // Without the service or a login, nothing is queued and the caller gets a failure with a
        // null path.
        if (service == null || !LoginManage.getInstance().isLogin()) {
            ToastHelper.showToast(R.string.upload_failed);
            notifyComplete(false, null);
            return;
        }
        // The target always ends in a slash, for example "/photos" becomes "/photos/", because
        // addUploadTask appends folder names directly after it.
        String dir = toPath.endsWith("/") ? toPath : toPath + "/";
        for (LocalFile file : files) {
            addUploadTask(service, file.getFile(), dir);
        }
        ToastHelper.showToast(R.string.tip_add_upload_success);
        notifyComplete(true, dir);
    }

    /** 文件夹按原目录结构上传其中的文件 */
    private void addUploadTask(OneSpaceService service, File file, String toDir) {
        // A folder is walked recursively and each file keeps its relative place. For example,
        // trip/a.jpg sent to "/photos/" gets toDir "/photos/trip/". Empty or unlistable folders
        // add no task.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    addUploadTask(service, child, toDir + file.getName() + "/");
                }
            }
        } else {
            service.addUploadTask(new UploadElement(file, toDir, false));
        }
    }

    private void delete(final ArrayList<LocalFile> files) {
        new MiDialog.Builder(mActivity)
                .title(R.string.delete_file)
                .content(mActivity.getString(R.string.local_delete_confirm, files.size()))
                .positive(R.string.confirm)
                .onPositive(new MiDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MiDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Deletion starts only after confirmation and runs off the UI thread; the
                        // callback gets a null path.
                        runFileTask(new FileTask() {
                            @Override
                            public boolean run() {
                                boolean ok = true;
                                for (LocalFile file : files) {
                                    ok &= deleteFile(file.getFile());
                                }
                                return ok;
                            }
                        }, R.string.delete_file_success, R.string.local_delete_failed, null);
                    }
                })
                .negative(R.string.cancel)
                .show();
    }

    private void rename(final LocalFile file) {
        new MiDialog.Builder(mActivity)
                .title(R.string.rename_file)
                .input(file.getName(), file.getName(), false, new MiDialog.InputCallback() {
                    @Override
                    public void onInput(MiDialog dialog, CharSequence input) {
                        // An empty name, a name with a slash, or the current name closes the
                        // dialog without renaming and without any callback.
                        String name = input.toString().trim();
                        File dest = new File(file.getFile().getParentFile(), name);
                        if (name.isEmpty() || name.contains("/") || name.equals(file.getName())) {
                            dialog.dismiss();
                            return;
                        }
                        // A taken name only shows a toast and does not dismiss the dialog, so the
                        // user can edit the name.
                        if (dest.exists()) {
                            ToastHelper.showToast(R.string.tip_file_exists);
                            return;
                        }
                        dialog.dismiss();
                        // The rename runs on the UI thread, and the caller is given the new path
                        // even when the rename failed.
                        boolean ok = file.getFile().renameTo(dest);
                        ToastHelper.showToast(ok ? R.string.modify_succeed : R.string.rename_file_failed);
                        notifyComplete(ok, dest.getPath());
                    }
                })
                .positive(R.string.confirm)
                .negative(R.string.cancel)
                .show();
    }

    private void share(ArrayList<LocalFile> files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (LocalFile file : files) {
            // Folders are skipped. A selection of only folders returns without sharing and without
            // any callback.
            if (!file.isDirectory()) {
                uris.add(FileProvider.getUriForFile(mActivity, FileUtils.FILE_PROVIDER, file.getFile()));
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        // One file goes as ACTION_SEND with a single stream; several go as ACTION_SEND_MULTIPLE
        // with a list.
        Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType("*/*");
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        // The read grant lets the chosen app open the FileProvider content uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share_file)));
        // Success is reported as soon as the chooser starts, not when an app finishes sharing.
        notifyComplete(true, null);
    }

    private void showAttr(File file) {
        // sizeOf walks the whole folder tree here, on the UI thread.
        new MiDialog.Builder(mActivity)
                .title(R.string.attr_file)
                .content(mActivity.getString(R.string.local_attr_fmt, file.getName(), file.getParent(),
                        FileUtils.fmtFileSize(sizeOf(file)), FileUtils.formatTime(file.lastModified())))
                .positive(R.string.confirm)
                .show();
    }

    // ---- folder pickers

    private interface OnDirChosen {
        void onChosen(String path);
    }

    /**
     * 目录选择对话框：点击子目录进入，确认选择当前目录
     */
    private void showDirDialog(String title, final List<String> names, final List<String> paths,
                               final String current, final OnDirChosen onOpen, final OnDirChosen onChosen) {
        // names and paths are parallel lists. Tapping row i dismisses the dialog and passes
        // paths.get(i) to onOpen, which the pickers use to reopen one level deeper or up.
        ArrayList<ListItemGenerator> items = new ArrayList<>();
        for (String name : names) {
            items.add(new ListItemGenerator(name, R.color.text_black_80, true));
        }
        MiDialog.Builder builder = new MiDialog.Builder(mActivity)
                .title(title)
                .itemsCuston(items)
                .itemsCallback(new MiDialog.ListCallback() {
                    @Override
                    public void onSelection(MiDialog dialog, View itemView, int position, CharSequence text) {
                        dialog.dismiss();
                        onOpen.onChosen(paths.get(position));
                    }
                })
                .negative(R.string.cancel);
        // A confirm button appears only when there is a current folder. The NAS root list passes
        // null, so a root must be opened before it can be chosen.
        if (current != null) {
            builder.positive(R.string.confirm)
                    .onPositive(new MiDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MiDialog dialog, DialogAction which) {
                            dialog.dismiss();
                            onChosen.onChosen(current);
                        }
                    });
        }
        builder.show();
    }

    private void chooseNasDir(final OnDirChosen onChosen) {
        // When only the user's own files are allowed, browsing starts at "/" with no root list.
        if (!isAllRoots) {
            openNasDir(NAS_ROOTS[0], onChosen);
            return;
        }
        List<String> names = new ArrayList<>();
        for (int name : NAS_ROOT_NAMES) {
            names.add(mActivity.getString(name));
        }
        showDirDialog(mActivity.getString(R.string.title_select_folder), names, Arrays.asList(NAS_ROOTS), null,
                new OnDirChosen() {
                    @Override
                    public void onChosen(String path) {
                        openNasDir(path, onChosen);
                    }
                }, onChosen);
    }

    private void openNasDir(final String path, final OnDirChosen onChosen) {
        if (mLoginSession == null) {
            return;
        }
        OneOSListDirAPI api = new OneOSListDirAPI(mLoginSession, path);
        api.setOnFileListListener(new OneOSListDirAPI.OnFileListListener() {
            @Override
            public void onStart(String url) {
            }

            @Override
            public void onSuccess(String url, String dirPath, final ArrayList<OneOSFile> files) {
                final List<String> names = new ArrayList<>();
                final List<String> paths = new ArrayList<>();
                // Roots get no parent row. Otherwise the parent is the text up to the second-last
                // slash: "/photos/trip/" trims to "/photos/trip" and gives "/photos/". This needs
                // every path to end in a slash, which the folder paths built below keep.
                if (!Arrays.asList(NAS_ROOTS).contains(path)) {
                    String trimmed = path.substring(0, path.length() - 1);
                    names.add(mActivity.getString(R.string.local_parent_dir));
                    paths.add(trimmed.substring(0, trimmed.lastIndexOf('/') + 1));
                }
                if (files != null) {
                    for (OneOSFile file : files) {
                        // Only folders become rows; plain NAS files are not shown.
                        if (file.isDirectory()) {
                            names.add(file.getName());
                            paths.add(file.getPath().endsWith("/") ? file.getPath() : file.getPath() + "/");
                        }
                    }
                }
                // The dialog is built inside runOnUiThread, so it reaches the UI thread whichever
                // thread delivers the listing.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The folder's own path is both the title and the confirm target, and each
                        // opened row calls openNasDir again for a fresh listing.
                        showDirDialog(path, names, paths, path, new OnDirChosen() {
                            @Override
                            public void onChosen(String sub) {
                                openNasDir(sub, onChosen);
                            }
                        }, onChosen);
                    }
                });
            }

            @Override
            public void onFailure(String url, int errorNo, final String errorMsg) {
                // A failed listing only shows the error; the picker ends and onChosen is never
                // called.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(errorMsg);
                    }
                });
            }
        });
        api.list("dir");
    }

    private static File getStorageRoot() {
        return Environment.getExternalStorageDirectory();
    }

    private void openLocalDir(final File dir, final OnDirChosen onChosen) {
        File root = getStorageRoot();
        // A start that is null, not a folder, or outside the storage root by path prefix is
        // replaced by the root.
        final File cur = dir != null && dir.isDirectory() && dir.getPath().startsWith(root.getPath()) ? dir : root;
        List<String> names = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // The root has no parent row, so the picker cannot leave it.
        if (!cur.equals(root)) {
            names.add(mActivity.getString(R.string.local_parent_dir));
            paths.add(cur.getParent());
        }
        // Only visible folders are listed, and they are sorted by File.compareTo, which orders
        // them by path.
        File[] subDirs = cur.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.isHidden();
            }
        });
        if (subDirs != null) {
            Arrays.sort(subDirs);
            for (File sub : subDirs) {
                names.add(sub.getName());
                paths.add(sub.getPath());
            }
        }
        // Unlike the NAS picker, this one reads the disk directly and synchronously on the
        // caller's thread.
        showDirDialog(cur.getPath(), names, paths, cur.getPath(), new OnDirChosen() {
            @Override
            public void onChosen(String path) {
                openLocalDir(new File(path), onChosen);
            }
        }, onChosen);
    }

    // ---- file operations

    private interface FileTask {
        boolean run();
    }

    /** 在后台执行文件操作，结束后在界面线程提示并回调 */
    private void runFileTask(final FileTask task, final int okRes, final int failRes, final String path) {
        // Each task gets its own thread, and the toast and callback are posted back to the UI
        // thread when it ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = task.run();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(ok ? okRes : failRes);
                        notifyComplete(ok, path);
                    }
                });
            }
        }).start();
    }

    private static boolean deleteFile(File file) {
        // Children go first because File.delete fails on a non-empty folder. Their results are not
        // kept, so a child left behind makes the final delete return false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    private static long sizeOf(File file) {
        // listFiles is null for a plain file, so that case returns its length; folders sum their
        // children recursively.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /** 复制或移动到 dest；dest 已存在或位于 src 之内时不操作 */
    private static boolean transfer(File src, File dest, boolean isMove) {
        // Refuses a target that exists or lies inside the source. The appended slash makes the
        // test exact: src "/a/b" with dest "/a/b/c" gives "/a/b/c/", which starts with "/a/b/",
        // while dest "/a/bc" does not match.
        if (dest.exists() || (dest.getPath() + "/").startsWith(src.getPath() + "/")) {
            return false;
        }
        // A move first tries a plain rename; only if that fails is the tree copied and the source
        // then deleted.
        if (isMove && src.renameTo(dest)) {
            return true;
        }
        boolean ok;
        if (src.isDirectory()) {
            ok = dest.mkdirs();
            File[] children = src.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are copied, never moved, so the source is removed once at the end
                    // by a single deleteFile.
                    ok &= transfer(child, new File(dest, child.getName()), false);
                }
            }
        } else {
            ok = copyFile(src, dest);
        }
        // The source of a move is deleted only when every copy succeeded.
        return ok && (!isMove || deleteFile(src));
    }

    private static boolean copyFile(File src, File dest) {
        // try-with-resources closes both streams, and any IOException makes the copy return false.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only mCallback is told; the upload-path constructor leaves it null.
     */
    private void notifyComplete(boolean success, String path) {
        if (mCallback != null) {
            mCallback.onComplete(success, path);
        }
    }

    /**
     * path is the result's location, or null, depending on the action.
     */
    public interface OnManageCallback {
        void onComplete(boolean isSuccess, String path);
    }

    public interface OnSetUploadPathCallback {
        void onComplete(String path);
    }
}
