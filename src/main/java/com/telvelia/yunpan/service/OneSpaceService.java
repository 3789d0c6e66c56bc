/*
 * Bound service that owns one download queue and one upload queue, up to three backup managers
 * (album, video, file) created on demand, a relay for NAS event messages, and the music player's
 * binder. Clients get the instance through ServiceBinder.getService and then call its methods
 * directly. Most calls forward to the current manager, and the backup calls do nothing while the
 * matching manager is null. Logging in starts album and video backup from the session's settings.
 * Logging out tears every backup down and swaps in fresh transfer managers, which get the stored
 * transfer-count listener again.
 */
package com.telvelia.yunpan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.telvelia.yunpan.db.bean.BackupFile;
import com.telvelia.yunpan.db.bean.UserSettings;
import com.telvelia.yunpan.model.oneos.EventMsgManager;
import com.telvelia.yunpan.model.oneos.backup.file.BackupAlbumManager;
import com.telvelia.yunpan.model.oneos.backup.file.BackupFileManager;
import com.telvelia.yunpan.model.oneos.backup.file.BackupVideoManager;
import com.telvelia.yunpan.model.oneos.music.MusicPlayManager;
import com.telvelia.yunpan.model.oneos.transfer.DownloadElement;
import com.telvelia.yunpan.model.oneos.transfer.DownloadManager;
import com.telvelia.yunpan.model.oneos.transfer.TransferManager;
import com.telvelia.yunpan.model.oneos.transfer.UploadElement;
import com.telvelia.yunpan.model.oneos.transfer.UploadManager;
import com.telvelia.yunpan.model.oneos.user.LoginManage;
import com.telvelia.yunpan.model.oneos.user.LoginSession;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 后台服务：上传/下载队列、相册/视频/文件自动备份、NAS 事件分发和音乐播放器。
 * 队列属于当前登录的设备用户：登出时停止并清空，登录时按用户设置启动自动备份
 */
public class OneSpaceService extends Service {
    /**
     * Every onBind returns this same binder, so all clients reach the one service object.
     */
    private final ServiceBinder mBinder = new ServiceBinder();
    /**
     * Volatile because notifyUserLogout replaces both managers, and a thread that reads the field
     * afterwards must see the new instance rather than the destroyed one.
     */
    private volatile DownloadManager mDownloadManager = new DownloadManager();
    private volatile UploadManager mUploadManager = new UploadManager();
    /**
     * Each backup manager is null until its start method runs and again after its stop method, and
     * every forwarding method checks for null first.
     */
    private BackupAlbumManager mBackupAlbumManager;
    private BackupVideoManager mBackupVideoManager;
    private BackupFileManager mBackupFileManager;
    /**
     * Kept here so that managers created on logout can be given the same listener.
     */
    private TransferManager.OnTransferCountListener mTransferCountListener;
    /**
     * Copy-on-write, so the relay can iterate while listeners are added or removed from another
     * thread.
     */
    private final List<EventMsgManager.OnEventMsgListener> mEventMsgListeners = new CopyOnWriteArrayList<>();
    /**
     * Records whether this service has called initPlayer, so that init and stop each happen once
     * per cycle.
     */
    private boolean isMusicPlayerInit = false;

    /**
     * Installed in onCreate as EventMsgManager's single listener, it passes each message to every
     * registered listener in the order they were added; with none registered, a message is simply
     * dropped.
     */
    private final EventMsgManager.OnEventMsgListener mEventMsgRelay = new EventMsgManager.OnEventMsgListener() {
        @Override
        public void onEventMsg(JSONObject msg) {
            for (EventMsgManager.OnEventMsgListener listener : mEventMsgListeners) {
                listener.onEventMsg(msg);
            }
        }
    };

    /**
     * Callers cast the IBinder from onBind to this class and call getService to get the service
     * itself.
     */
    public class ServiceBinder extends Binder {
        public OneSpaceService getService() {
            return OneSpaceService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EventMsgManager.getInstance().setOnEventMsgListener(mEventMsgRelay);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // The relay is unhooked first, so no event reaches UI listeners during teardown; the
        // logout path then stops backups and transfers, and the player is released last.
        EventMsgManager.getInstance().setOnEventMsgListener(null);
        notifyUserLogout();
        stopMusicPlayer();
        super.onDestroy();
    }

    // ---- login

    /** 用户登录设备后调用：按用户设置启动相册/视频自动备份 */
    public void notifyUserLogin() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Without a session or its settings nothing starts; the backups can still be started later
        // through startBackupAlbum or startBackupVideo.
        if (session == null || session.getUserSettings() == null) {
            return;
        }
        UserSettings settings = session.getUserSettings();
        // Boolean.TRUE.equals treats a null setting as off instead of failing on unboxing.
        if (Boolean.TRUE.equals(settings.getIsAutoBackupAlbum())) {
            startBackupAlbum();
        }
        if (Boolean.TRUE.equals(settings.getIsAutoBackupVideo())) {
            startBackupVideo();
        }
    }

    /** 用户登出设备时调用：停止全部传输与备份，清空队列 */
    public void notifyUserLogout() {
        // Every backup is stopped and its reference cleared, so the next login builds its managers
        // with the new session.
        stopBackupAlbum();
        stopBackupVideo();
        stopBackupFile();
        mDownloadManager.onDestroy();
        mUploadManager.onDestroy();
        // Fresh managers replace the destroyed ones, so tasks can be queued right after logout;
        // they start without a listener, hence the two calls below.
        mDownloadManager = new DownloadManager();
        mUploadManager = new UploadManager();
        mDownloadManager.setOnTransferCountListener(mTransferCountListener);
        mUploadManager.setOnTransferCountListener(mTransferCountListener);
    }

    // ---- transfers

    /** 上传/下载任务数变化的监听（只保留最后设置的一个） */
    public void setOnTransferCountListener(TransferManager.OnTransferCountListener listener) {
        // Also stored, so the managers that notifyUserLogout creates get this listener too.
        mTransferCountListener = listener;
        mDownloadManager.setOnTransferCountListener(listener);
        mUploadManager.setOnTransferCountListener(listener);
    }

    /**
     * Returns whatever the manager's enqueue returns for the element.
     */
    public int addDownloadTask(DownloadElement element) {
        return mDownloadManager.enqueue(element);
    }

    public int addUploadTask(UploadElement element) {
        return mUploadManager.enqueue(element);
    }

    public List<DownloadElement> getDownloadList() {
        return mDownloadManager.getTransferList();
    }

    public List<UploadElement> getUploadList() {
        return mUploadManager.getTransferList();
    }

    /**
     * Per-task calls are keyed by the element's source path; the overloads without an argument act
     * on the whole queue.
     */
    public void pauseDownload(String srcPath) {
        mDownloadManager.pause(srcPath);
    }

    public void continueDownload(String srcPath) {
        mDownloadManager.resume(srcPath);
    }

    /** 暂停/继续全部下载（传输列表标题栏） */
    public void pauseDownload() {
        mDownloadManager.pause();
    }

    public void continueDownload() {
        mDownloadManager.resume();
    }

    public void cancelDownload(String srcPath) {
        mDownloadManager.cancel(srcPath);
    }

    public void cancelDownload() {
        mDownloadManager.cancel();
    }

    /**
     * Retry and clear apply to the whole download queue, not to a single task.
     */
    public void retryDownload() {
        mDownloadManager.retry();
    }

    public void clearErrorDownload() {
        mDownloadManager.clear();
    }

    public void pauseUpload(String srcPath) {
        mUploadManager.pause(srcPath);
    }

    public void continueUpload(String srcPath) {
        mUploadManager.resume(srcPath);
    }

    public void pauseUpload() {
        mUploadManager.pause();
    }

    public void continueUpload() {
        mUploadManager.resume();
    }

    public void cancelUpload(String srcPath) {
        mUploadManager.cancel(srcPath);
    }

    public void cancelUpload() {
        mUploadManager.cancel();
    }

    public void retryUpload() {
        mUploadManager.retry();
    }

    public void clearErrorUpload() {
        mUploadManager.clear();
    }

    // ---- album backup

    public void startBackupAlbum() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Starts only when no album manager exists and a session does; a second call while one is
        // running does nothing, so changing settings needs stop then start.
        if (mBackupAlbumManager == null && session != null) {
            mBackupAlbumManager = new BackupAlbumManager(session, this);
            mBackupAlbumManager.startBackup();
        }
    }

    public void stopBackupAlbum() {
        if (mBackupAlbumManager != null) {
            // Cancel, then onDestroy, then the field is cleared so a later start builds a new
            // manager with the current session.
            mBackupAlbumManager.cancel();
            mBackupAlbumManager.onDestroy();
            mBackupAlbumManager = null;
        }
    }

    /** 某个相册目录取消备份 */
    public void stopBackupAlbum(BackupFile backupFile) {
        // Drops one folder from backup; the manager itself keeps running.
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.stopBackup(backupFile);
        }
    }

    /** 新增一个相册备份目录 */
    public void addBackupAlbum(String path) {
        if (mBackupAlbumManager != null) {
            // Ignored unless album backup is running; the path is added to the live manager only.
            mBackupAlbumManager.addBackup(path);
        }
    }

    public boolean isBackuping() {
        // Returns false both when no album manager exists and when it exists but reports that it
        // is not backing up.
        return mBackupAlbumManager != null && mBackupAlbumManager.isBackuping();
    }

    public void pauseBackup() {
        if (mBackupAlbumManager != null) {
            // Pause and resume do nothing when album backup is not running.
            mBackupAlbumManager.pause();
        }
    }

    public void continueBackup() {
        if (mBackupAlbumManager != null) {
            mBackupAlbumManager.resume();
        }
    }

    // ---- video backup

    public void startBackupVideo() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // Same rule as album backup: one manager at a time, and only with a login session.
        if (mBackupVideoManager == null && session != null) {
            mBackupVideoManager = new BackupVideoManager(session, this);
            mBackupVideoManager.startBackup();
        }
    }

    public void stopBackupVideo() {
        if (mBackupVideoManager != null) {
            // The same teardown as album backup: cancel, destroy, then clear the reference.
            mBackupVideoManager.cancel();
            mBackupVideoManager.onDestroy();
            mBackupVideoManager = null;
        }
    }

    public void stopBackupVideo(BackupFile backupFile) {
        if (mBackupVideoManager != null) {
            // Only one folder stops; video backup as a whole keeps running.
            mBackupVideoManager.stopBackup(backupFile);
        }
    }

    public void addBackupVideo(String path) {
        if (mBackupVideoManager != null) {
            mBackupVideoManager.addBackup(path);
        }
    }

    public boolean isBackupingVideo() {
        // Returns false when no video manager exists.
        return mBackupVideoManager != null && mBackupVideoManager.isBackuping();
    }

    public void pauseBackupVideo() {
        if (mBackupVideoManager != null) {
            mBackupVideoManager.pause();
        }
    }

    public void continueBackupVideo() {
        if (mBackupVideoManager != null) {
            mBackupVideoManager.resume();
        }
    }

    // ---- file backup (BackupManagerActivity)

    public void startBackupFile() {
        LoginSession session = LoginManage.getInstance().getLoginSession();
        // File backup follows the same one-manager, session-required rule.
        if (mBackupFileManager == null && session != null) {
            mBackupFileManager = new BackupFileManager(session, this);
            mBackupFileManager.startBackup();
        }
    }

    public void stopBackupFile() {
        if (mBackupFileManager != null) {
            // Unlike album and video backup, the teardown here is a single stopBackup call before
            // the reference is dropped.
            mBackupFileManager.stopBackup();
            mBackupFileManager = null;
        }
    }

    public void addBackupFile(BackupFile backupFile) {
        if (mBackupFileManager != null) {
            // Adding or deleting an entry is ignored until startBackupFile has created the
            // manager.
            mBackupFileManager.addBackupFile(backupFile);
        }
    }

    public void deleteBackupFile(BackupFile backupFile) {
        if (mBackupFileManager != null) {
            mBackupFileManager.deleteBackupFile(backupFile);
        }
    }

    public int getBackupFileCount() {
        // Returns 0 while file backup is not running.
        return mBackupFileManager == null ? 0 : mBackupFileManager.getBackupFileCount();
    }

    public void addOnBackupFileListener(BackupFileManager.OnBackupFileListener listener) {
        // The listener is attached to the current manager only; a call before startBackupFile is
        // silently ignored.
        if (mBackupFileManager != null) {
            mBackupFileManager.addOnBackupFileListener(listener);
        }
    }

    public void removeOnBackupAFileListener(BackupFileManager.OnBackupFileListener listener) {
        if (mBackupFileManager != null) {
            mBackupFileManager.removeOnBackupFileListener(listener);
        }
    }

    // ---- NAS events

    public void addOnEventMsgListener(EventMsgManager.OnEventMsgListener listener) {
        // Null and duplicate listeners are ignored, so a screen that registers twice is still
        // called once per message.
        if (listener != null && !mEventMsgListeners.contains(listener)) {
            mEventMsgListeners.add(listener);
        }
    }

    public void removeOnEventMsgListener(EventMsgManager.OnEventMsgListener listener) {
        mEventMsgListeners.remove(listener);
    }

    // ---- music player (MusicPlayManager lives in this service)

    /** PlayingActivity 的 Messenger 通道；首次调用时初始化播放器 */
    public IBinder getIBinder() {
        // The player is initialised lazily on the first call; later calls reuse it until
        // stopMusicPlayer clears the flag.
        if (!isMusicPlayerInit) {
            MusicPlayManager.getInstance().initPlayer();
            isMusicPlayerInit = true;
        }
        return MusicPlayManager.getInstance().getIBinder();
    }

    public void stopMusicPlayer() {
        // Stops only a player this service initialised, and resets the flag so the next getIBinder
        // initialises it again.
        if (isMusicPlayerInit) {
            MusicPlayManager.getInstance().stopMusicPlayer();
            isMusicPlayerInit = false;
        }
    }
}
