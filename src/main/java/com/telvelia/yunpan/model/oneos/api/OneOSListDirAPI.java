package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lists a NAS folder, or several merged (the three recycle roots), folders first, in the given
 * order (module file, method list). Hidden files are listed when the user's settings show them.
 */
public class OneOSListDirAPI extends OneOSBaseAPI {
    private final String path;
    private final ArrayList<String> paths;
    private final boolean showHidden;
    private String order;
    private OnFileListListener listener;

    /** @param path "/..." private, "public/...", "/sata/usbdisk/...", "/sata/download/..." */
    public OneOSListDirAPI(LoginSession loginSession, String path) {
        super(loginSession);
        this.path = path;
        this.paths = null;
        this.showHidden = showHidden(loginSession);
    }

    public OneOSListDirAPI(LoginSession loginSession, ArrayList<String> paths) {
        super(loginSession);
        this.path = null;
        this.paths = paths;
        this.showHidden = showHidden(loginSession);
    }

    private static boolean showHidden(LoginSession loginSession) {
        return loginSession.getUserSettings() != null
                && Boolean.TRUE.equals(loginSession.getUserSettings().getShowHiddenFiles());
    }

    /** @param order a FileOrderType name: NAME_ASC .. SIZE_DESC (default NAME_ASC) */
    public void setOrder(String order) {
        this.order = order;
    }

    public void setOnFileListListener(OnFileListListener listener) {
        this.listener = listener;
    }

    public void list() {
        list(null);
    }

    /** @param filter "dir" lists folders only */
    public void list(String filter) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        Map<String, Object> params = new HashMap<>();
        params.put("path", path);
        params.put("paths", paths);
        params.put("order", order);
        params.put("filter", filter);
        params.put("hidden", showHidden);
        httpUtils.postJson(url, new RequestBody("list", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                if (listener != null) listener.onSuccess(url, data.optString("path"), files(data));
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnFileListListener {
        void onStart(String url);

        /** @param path the folder listed (the first one of a merged list), ending with "/" */
        void onSuccess(String url, String path, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
