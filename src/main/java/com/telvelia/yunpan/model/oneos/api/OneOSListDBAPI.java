package com.telvelia.yunpan.model.oneos.api;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.http.RequestBody;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Pages of one category of the user's and the public files, from the device's file database
 * (module file, method listdb): pictures, videos, audio or documents (of some document kinds).
 */
public class OneOSListDBAPI extends OneOSBaseAPI {
    /** Files per page of the paged lists. */
    public static final int PAGE_SIZE = 100;

    private final OneOSFileType type;
    private ArrayList<String> documentTypes;
    private String order;
    private OnFileDBListListener listener;

    public OneOSListDBAPI(LoginSession loginSession, OneOSFileType type) {
        super(loginSession);
        this.type = type;
    }

    /** @param documentTypes for DOC: any of "txt", "doc", "xls", "ppt", "pdf"; empty = all */
    public void setDocumentType(ArrayList<String> documentTypes) {
        this.documentTypes = documentTypes;
    }

    /** @param order a FileOrderType name: NAME_ASC .. SIZE_DESC */
    public void setOrder(String order) {
        this.order = order;
    }

    public void setOnFileListListener(OnFileDBListListener listener) {
        this.listener = listener;
    }

    /** One page (0-based). */
    public void list(int page) {
        list(page, page);
    }

    /** Pages page..lastPage in one answer, reported as page. */
    public void list(final int page, int lastPage) {
        url = genOneOSAPIUrl(OneOSAPIs.FILE_API);
        int count = Math.max(1, lastPage - page + 1);
        // the device pages by num: the range is one of its pages when page is a multiple of count
        final boolean aligned = page % count == 0;
        Map<String, Object> params = new HashMap<>();
        params.put("type", OneOSFileType.getServerTypeName(type));
        params.put("ftype", documentTypes);
        params.put("order", order);
        params.put("page", aligned ? page / count : 0);
        params.put("num", PAGE_SIZE * (aligned ? count : page + count));
        httpUtils.postJson(url, new RequestBody("listdb", session, params), new OneOSJsonListener() {
            @Override
            public void onData(JSONObject data) {
                int total = data.optInt("total");
                List<OneOSFile> all = files(data);
                int skip = aligned ? 0 : Math.min(all.size(), page * PAGE_SIZE);
                ArrayList<OneOSFile> files = new ArrayList<>(all.subList(skip, all.size()));
                int pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
                if (listener != null) listener.onSuccess(url, type, total, pages, page, files);
            }

            @Override
            public void onError(int errorNo, String msg) {
                if (listener != null) listener.onFailure(url, errorNo, msg);
            }
        });
        if (listener != null) listener.onStart(url);
    }

    public interface OnFileDBListListener {
        void onStart(String url);

        void onSuccess(String url, OneOSFileType type, int total, int pages, int page, ArrayList<OneOSFile> files);

        void onFailure(String url, int errorNo, String errorMsg);
    }
}
