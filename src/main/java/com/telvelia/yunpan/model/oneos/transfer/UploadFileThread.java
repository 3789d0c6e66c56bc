/*
 * Uploads one local file to the NAS on its own thread and reports through the listener. When the
 * element carries a resume offset, upload first asks the NAS how many bytes it holds, then seeks
 * the file there and streams the rest in one POST, writing progress and speed into the element as
 * bytes go out. stopUpload sets a flag and drops the live connection, after which run ends without
 * calling onComplete.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import android.net.Uri;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logged;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 上传线程：/oneapi/file/upload?session=&path=<目标目录>&name=<文件名>。
 * 续传时先 GET 询问 NAS 已收到的字节数，再 POST 其后的字节（raw body，offset/size/overwrite 参数）。
 * 同名文件按用户设置改名或覆盖，自动备份总是覆盖
 */
public class UploadFileThread extends Thread {
    private static final String TAG = UploadFileThread.class.getSimpleName();
    private static final int BUFFER_SIZE = 64 * 1024;

    private final UploadElement element;
    private final LoginSession loginSession;
    private final OnTransferFileListener<UploadElement> listener;
    private final String user;
    /**
     * Set from another thread by stopUpload, and checked in the send loop and after upload
     * returns.
     */
    private volatile boolean isInterrupt = false;
    private volatile HttpURLConnection connection;

    public UploadFileThread(UploadElement element, LoginSession loginSession,
                            OnTransferFileListener<UploadElement> listener) {
        this.element = element;
        this.loginSession = loginSession;
        this.listener = listener;
        // The user name is read once here and passed with every callback.
        this.user = loginSession == null || loginSession.getUserInfo() == null ? null : loginSession.getUserInfo().getName();
    }

    public UploadElement getElement() {
        return element;
    }

    @Override
    public void run() {
        if (listener != null) {
            listener.onStart(user, element);
        }
        boolean ok = upload();
        element.setSpeed(0);
        // A stopped upload leaves its state for the queue to set, e.g. PAUSE, and does not call
        // onComplete.
        if (isInterrupt) {
            return;
        }
        element.setState(ok ? TransferState.COMPLETE : TransferState.FAILED);
        if (listener != null) {
            listener.onComplete(user, element);
        }
    }

    private boolean upload() {
        File file = element.getFile();
        if (loginSession == null || loginSession.getSession() == null || !file.isFile()) {
            return false;
        }
        long size = file.length();
        // The size is read again at upload time, so it matches the size sent in the request.
        element.setSize(size);
        String url = loginSession.getUrl() + OneOSAPIs.FILE_UPLOAD + "?session=" + loginSession.getSession()
                + "&path=" + Uri.encode(element.getToPath()) + "&name=" + Uri.encode(element.getSrcName());
        RandomAccessFile in = null;
        try {
            long offset = 0;
            // Example: pausing at length 5,000,000 sets the offset, and the NAS reports 4,980,736
            // bytes received. The file is then sought to 4,980,736, and 10,000,000 - 4,980,736 =
            // 5,019,264 bytes are posted; min keeps the offset within the file.
            if (element.getOffset() > 0) {
                offset = Math.min(request(url, null, 0).getLong("offset"), size);
            }
            // Length now counts from the start of the file, and writeBody adds each sent chunk to
            // it.
            element.setLength(offset);
            in = new RandomAccessFile(file, "r");
            in.seek(offset);
            UserSettings settings = loginSession.getUserSettings();
            // A backup, missing settings, a null upload type or type 1 all overwrite; any other
            // type sends overwrite=0.
            boolean overwrite = element.isBackup() || settings == null || settings.getUploadType() == null
                    || settings.getUploadType() == 1;
            JSONObject data = request(url + "&offset=" + offset + "&size=" + size + "&overwrite=" + (overwrite ? 1 : 0),
                    in, size - offset);
            // A stop that lands after the body was sent still counts as not done.
            return !isInterrupt && data.optBoolean("done");
        } catch (IOException | JSONException e) {
            Logger.p(LogLevel.ERROR, Logged.UPLOAD, TAG, "Upload [" + element.getSrcPath() + "] failed", e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * GET（body 为 null）或 POST body 的 length 个字节；返回 NAS 应答的 data
     */
    private JSONObject request(String url, RandomAccessFile body, long length) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        connection = conn;
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Fixed-length streaming declares exactly length bytes, which must match what
                // writeBody sends from the seek position to the end of the file.
                conn.setFixedLengthStreamingMode(length);
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                writeBody(conn.getOutputStream(), body);
            }
            int code = conn.getResponseCode();
            // Error responses are still read as JSON, so their error object can go into the
            // exception.
            InputStream is = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; is != null && (n = is.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            // Anything other than HTTP 200 with result true becomes an IOException, so upload
            // treats it as a failure.
            if (code != HttpURLConnection.HTTP_OK || !json.optBoolean("result")) {
                throw new IOException("http " + code + ": " + json.optJSONObject("error"));
            }
            return json.getJSONObject("data");
        } finally {
            conn.disconnect();
        }
    }

    private void writeBody(OutputStream os, RandomAccessFile in) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long tickTime = System.currentTimeMillis();
        long tickBytes = 0;
        int n;
        while (!isInterrupt && (n = in.read(buffer)) != -1) {
            os.write(buffer, 0, n);
            element.setLength(element.getLength() + n);
            tickBytes += n;
            long now = System.currentTimeMillis();
            if (now - tickTime >= 1000) {
                // Speed averages over the last tick; e.g. 3,145,728 bytes in 1,500 ms gives
                // 3,145,728 * 1000 / 1500 = 2,097,152 bytes per second.
                element.setSpeed(tickBytes * 1000 / (now - tickTime));
                tickTime = now;
                tickBytes = 0;
                if (listener != null) {
                    listener.onTransmission(user, element);
                }
            }
        }
        // Throwing here makes upload catch the exception and return false.
        if (isInterrupt) {
            throw new IOException("upload stopped");
        }
        os.close();
    }

    /**
     * 停止上传：断开连接，线程随即结束且不回调。NAS 保留已收到的字节，续传时据此继续
     */
    public void stopUpload() {
        isInterrupt = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        interrupt();
    }
}
