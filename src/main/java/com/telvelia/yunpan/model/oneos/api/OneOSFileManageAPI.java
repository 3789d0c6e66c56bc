package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.FileManageAction;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * File actions on the NAS (module file): copy, move, delete (to the recycle bin unless
 * permanent or already in one), recover from a bin, clean the bins, rename, new folder and
 * attributes. A copy's progress arrives as "file"/"copy" events (EventMsgManager).
 */
public class OneOSFileManageAPI extends OneOSBaseAPI {
    private OnFileManageListener listener;

    public OneOSFileManageAPI(String ip, String port, String session) {
        super(ip, port);
        this.session = session;
    }

    public void setOnFileManageListener(OnFileManageListener listener) {
        this.listener = listener;
    }

    public void copy(String toDir, ArrayList<String> paths) {
        manage(FileManageAction.COPY, "copy", params("paths", paths, "todir", toDir));
    }

    public void move(String toDir, ArrayList<String> paths) {
        manage(FileManageAction.MOVE, "move", params("paths", paths, "todir", toDir));
    }

    /** @param permanent true deletes for good, false moves the files to their recycle bin */
    public void delete(ArrayList<OneOSFile> files, boolean permanent) {
        manage(FileManageAction.DELETE, "delete", params("paths", paths(files), "permanent", permanent));
    }

    /** Puts files of a recycle bin back where they were deleted from. */
    public void recover(ArrayList<OneOSFile> files) {
        manage(FileManageAction.RECOVER, "recover", params("paths", paths(files)));
    }

    /** Empties the user's recycle bin (an admin's also the public and download bins). */
    public void cleanRecycle() {
        manage(FileManageAction.CLEAN_RECYCLE, "cleanrecycle", params());
    }

    public void rename(OneOSFile file, String newName) {
        manage(FileManageAction.RENAME, "rename", params("path", file.getPath(), "newname", newName));
    }

    public void mkdir(String path) {
        manage(FileManageAction.MKDIR, "mkdir", params("path", path));
    }

    /** Success detail: the file's JSON, a folder's with its total size and "dirs", "files" counts. */
    public void attr(OneOSFile file) {
        manage(FileManageAction.ATTR, "attr", params("path", file.getPath()));
    }

    private static ArrayList<String> paths(ArrayList<OneOSFile> files) {
        ArrayList<String> paths = new ArrayList<>();
        for (OneOSFile file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put((String) kv[i], kv[i + 1]);
        }
        return params;
    }

    private void manage(final FileManageAction action, String method, Map<String, Object> params) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        httpUtils.postJson(url, new RequestBody(method, session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) listener.onSuccess(url, action, data.toString());
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, action, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url, action);
    }

    public interface OnFileManageListener {
        void onStart(String url, FileManageAction action);

        /** @param detail the answer's data as JSON: {"path"} of the new or target path, or {} */
        void onSuccess(String url, FileManageAction action, String detail);

        void onFailure(String url, FileManageAction action, int errorNo, String errorMsg);
    }
}
