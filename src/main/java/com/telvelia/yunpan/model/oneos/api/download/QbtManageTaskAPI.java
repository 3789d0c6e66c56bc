/*
 * Sends control commands for torrent tasks on the device: pause, resume or delete by hashes, add
 * by URL, upload a torrent file, and set a file's priority. Each method writes its endpoint into
 * the inherited url field and reports through one OnManageListener, which may be null since every
 * callback here checks it. manage, addUrl and priority post form parameters through httpUtils,
 * while uploadBtTorrent builds a multipart request and sends it with the shared OkHttp client
 * directly. Only uploadBtTorrent and priority call onStart.
 */
package com.telvelia.yunpan.model.oneos.api.download;

import android.util.Log;

import com.telvelia.yunpan.model.http.OkhttpUtil;
import com.telvelia.yunpan.model.http.OnHttpListener;
import com.telvelia.yunpan.model.oneos.api.OneOSBaseAPI;
import com.telvelia.yunpan.model.oneos.qbt.QbtAction;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.utils.EmptyUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class QbtManageTaskAPI extends OneOSBaseAPI {

    /**
     * Log tag used by the upload path.
     */
    private static final String TAG = "QbtManageTaskAPI";
    private OnManageListener onListener;

    public QbtManageTaskAPI(LoginSession loginSession) {
        super(loginSession);
    }

    public void setOnListener(OnManageListener onListener) {
        this.onListener = onListener;
    }

    /**
     * hashes is optional; when null or empty no hashes parameter is sent.
     */
    public void manage(QbtAction action, String hashes) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (!EmptyUtils.isEmpty(hashes)) {
            params.put("hashes", hashes);
        }

        // Each pair of actions shares one endpoint, so any difference between them comes only from
        // the hashes the caller passes.
        if (action == QbtAction.PAUSE || action == QbtAction.PAUSEALL) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/pause");
        } else if (action == QbtAction.RESUME || action == QbtAction.RESUMEALL) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/resume");
        } else if (action == QbtAction.DELETE) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/delete");
            // DELETE and DELETESHIFT hit the same endpoint and differ only in deleteFiles: false
            // removes the task alone, true also asks for its downloaded files to be removed.
            params.put("deleteFiles", false);
        } else if (action == QbtAction.DELETESHIFT) {
            url = genOneOSAPIUrl("/qbt/api/v2/torrents/delete");
            params.put("deleteFiles", true);
        }

        httpUtils.postObject(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                if (onListener != null) {
                    onListener.onSuccess(url);
                }
            }

            @Override
            public void onFailure(Throwable ex, int errCode, String msg) {
                if (onListener != null) {
                    onListener.onFailure(url, errCode, msg);
                }
            }
        });
    }

    /**
     * Adds tasks from torrentUrls, sent as the urls parameter; no onStart is reported for this
     * call.
     */
    public void addUrl(String torrentUrls) {
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/add");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("urls", torrentUrls);
        httpUtils.postObject(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                if (onListener != null) {
                    onListener.onSuccess(url);
                }
            }

            @Override
            public void onFailure(Throwable ex, int errCode, String msg) {
                if (onListener != null) {
                    // Every failure here is reported with the fixed code -40000, replacing
                    // whatever errCode httpUtils supplied.
                    onListener.onFailure(url, -40000, msg);
                }
            }
        });
    }

    /**
     * filePath is the local torrent file to upload and fileName the name sent in the multipart
     * part.
     */
    public void uploadBtTorrent(String filePath, String fileName) {
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/add");

        if (onListener != null) {
            onListener.onStart(url);
        }

        OkHttpClient client = OkhttpUtil.getInstance().getOkHttpClient();

        File file = new File(filePath);
        // The existence check only logs; the request is built and sent either way.
        if (file.exists()) {
            Log.d(TAG, "uploadBtTorrent: mmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmmm");
        }
        RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream")
                , file);
        // The file goes in a multipart form part named torrents, with fileName as its file name.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("torrents", fileName,
                        fileBody)
                .build();

        Request request = new Request.Builder()
                .post(requestBody)
                .url(url)
                .build();
        // enqueue sends asynchronously and OkHttp runs these callbacks on its own worker threads,
        // not the Android main thread, so a listener that touches UI must switch threads itself.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                String detailMsg = e.toString();
                Log.e(TAG, "Request failed: " + detailMsg);

                if (onListener != null) {
                    onListener.onFailure(url, -40000, detailMsg);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only status 200 counts as success; reading the body to log it consumes it.
                if (200 == response.code()) {
                    Log.e(TAG, "Request successed: " + response.body().string());
                    if (onListener != null) {
                        onListener.onSuccess(url);
                    }
                } else {
                    // The status message is the fallback text in case reading the error body
                    // fails.
                    String detailMsg = response.message();
                    try {
                        detailMsg = response.body().string();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (onListener != null) {
                        onListener.onFailure(url, -40000, detailMsg);
                    }
                }
            }
        });
    }

    /**
     * Sets the download priority of file id inside the torrent hash; hash is omitted when empty,
     * while id and priority are always sent.
     */
    public void priority(String hash, String id, int priority) {
        url = genOneOSAPIUrl("/qbt/api/v2/torrents/filePrio");

        if (onListener != null) {
            onListener.onStart(url);
        }

        Map<String, Object> params = new HashMap<String, Object>();
        if (!EmptyUtils.isEmpty(hash)) {
            params.put("hash", hash);
        }
        params.put("id", id);
        params.put("priority", priority);

        httpUtils.postObject(url, params, new OnHttpListener() {
            @Override
            public void onSuccess(Object result) {
                if (onListener != null) {
                    onListener.onSuccess(url);
                }
            }

            @Override
            public void onFailure(Throwable ex, int errCode, String msg) {
                if (onListener != null) {
                    onListener.onFailure(url, errCode, msg);
                }
            }
        });
    }

    public interface OnManageListener {
        void onStart(String url);

        void onSuccess(String url);

        void onFailure(String url, int errorNo, String strMsg);
    }
}
