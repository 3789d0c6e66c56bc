/*
 * Downloads one NAS file on its own thread, resuming from the element's offset. download builds
 * the URL from the session, requests the missing bytes with a Range header and writes them through
 * a RandomAccessFile, keeping the element's length and per-second speed current. run then marks
 * the element COMPLETE or FAILED and calls the listener, unless stopDownload was called. The
 * connection sits in a volatile field so stopDownload can close it from another thread.
 */
package com.telvelia.yunpan.model.oneos.transfer;

import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.log.LogLevel;
import com.telvelia.yunpan.model.log.Logged;
import com.telvelia.yunpan.model.log.Logger;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程：GET /oneapi/file/download，从 element 的 offset 处续传（Range），写入 toPath/toName
 */
public class DownloadFileThread extends Thread {
    private static final String TAG = DownloadFileThread.class.getSimpleName();
    private static final int BUFFER_SIZE = 64 * 1024;

    private final DownloadElement element;
    private final LoginSession loginSession;
    private final OnTransferResultListener<DownloadElement> listener;
    /**
     * isInterrupt is volatile because stopDownload sets it on another thread while the copy loop
     * reads it.
     */
    private volatile boolean isInterrupt = false;
    private volatile HttpURLConnection connection;

    public DownloadFileThread(DownloadElement element, LoginSession loginSession,
                              OnTransferResultListener<DownloadElement> listener) {
        this.element = element;
        this.loginSession = loginSession;
        this.listener = listener;
    }

    @Override
    public void run() {
        boolean ok = download();
        // Speed is reset to 0 in every outcome, including a stop.
        element.setSpeed(0);
        if (isInterrupt) {
            return;
        }
        element.setState(ok ? TransferState.COMPLETE : TransferState.FAILED);
        if (listener != null) {
            listener.onResult(element);
        }
    }

    private boolean download() {
        // Without a session no URL can be built, and the download counts as failed.
        if (loginSession == null || loginSession.getSession() == null) {
            return false;
        }
        File dir = new File(element.getToPath());
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.p(LogLevel.ERROR, Logged.DOWNLOAD, TAG, "Can't create dir: " + dir);
            return false;
        }
        File file = new File(dir, element.getToName());
        // The resume point never exceeds what is on disk: offset 5000 with a 3000-byte file
        // resumes at 3000, and a missing file has length 0 and starts over.
        long offset = Math.min(element.getOffset(), file.length());
        RandomAccessFile out = null;
        InputStream in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    OneOSAPIs.genOpenUrl(loginSession, element.getSrcPath())).openConnection();
            connection = conn;
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (offset > 0) {
                conn.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = conn.getResponseCode();
            // A 200 means the server ignored the Range and is sending the whole file, so writing
            // restarts at 0; any code other than 200 or 206 fails.
            if (code == HttpURLConnection.HTTP_OK) {
                offset = 0; // whole file sent
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                Logger.p(LogLevel.ERROR, Logged.DOWNLOAD, TAG, "Download [" + element.getSrcPath() + "] http " + code);
                return false;
            }
            String contentLength = conn.getHeaderField("Content-Length");
            if (contentLength != null) {
                // Content-Length counts only the remaining bytes, so the total is offset plus it:
                // for example, 3000 + 7000 = 10000.
                element.setSize(offset + Long.parseLong(contentLength));
            }
            in = conn.getInputStream();
            out = new RandomAccessFile(file, "rw");
            // setLength cuts off anything past the offset, so leftover bytes from an earlier
            // longer attempt, or beyond a restart at 0, cannot stay at the end.
            out.setLength(offset);
            out.seek(offset);
            element.setLength(offset);

            byte[] buffer = new byte[BUFFER_SIZE];
            long tickTime = System.currentTimeMillis();
            long tickBytes = 0;
            int n;
            while (!isInterrupt && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                element.setLength(element.getLength() + n);
                tickBytes += n;
                long now = System.currentTimeMillis();
                // Speed is bytes over elapsed milliseconds, updated at most once a second:
                // 1,500,000 bytes in 1,200 ms gives 1,250,000 bytes/s.
                if (now - tickTime >= 1000) {
                    element.setSpeed(tickBytes * 1000 / (now - tickTime));
                    tickTime = now;
                    tickBytes = 0;
                }
            }
            // Success needs the stream to end without a stop and, when a length was announced, the
            // written total to match it, so a stream that ends early fails.
            return !isInterrupt && (contentLength == null || element.getLength() == element.getSize());
        } catch (IOException | NumberFormatException e) {
            Logger.p(LogLevel.ERROR, Logged.DOWNLOAD, TAG, "Download [" + element.getSrcPath() + "] failed", e);
            return false;
        } finally {
            close(in);
            close(out);
            // The field is read into a local so the null check and the disconnect see the same
            // connection.
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 停止下载：关闭连接，线程随即结束且不回调；已写入的字节数保留在 element.getLength()
     */
    public void stopDownload() {
        // The flag is set first so run skips the state change and callback. disconnect makes a
        // blocked read end with an error, and interrupt also sets the thread's interrupt status.
        isInterrupt = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        interrupt();
    }
}
