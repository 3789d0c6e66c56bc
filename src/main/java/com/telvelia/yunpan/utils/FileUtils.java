/*
 * Opens NAS and phone files in a suitable viewer, sorts file names by extension into picture,
 * video, audio and document groups for checks and list icons, and formats times, sizes and paths.
 * A NAS audio file posts a sticky event carrying the audio playlist and then starts the player by
 * class name, while other NAS files go to an outside viewer as a stream URL. Phone files are
 * handed over as FileProvider content URIs with read permission. Every viewer launch goes through
 * startViewer, which shows a toast when no app can open the file.
 */
package com.telvelia.yunpan.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.telvelia.yunpan.R;
import com.telvelia.yunpan.constant.OneOSAPIs;
import com.telvelia.yunpan.model.eventbus.EventFileMsg;
import com.telvelia.yunpan.model.oneos.OneOSFile;
import com.telvelia.yunpan.model.oneos.OneOSFileType;
import com.telvelia.yunpan.model.oneos.user.LoginSession;
import com.telvelia.yunpan.model.phone.LocalFile;
import com.telvelia.yunpan.widget.toast.ToastHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class FileUtils {
    /** Authority of the app's FileProvider (manifest), through which phone files are opened. */
    public static final String FILE_PROVIDER = "com.telvelia.yunpan.fileprovider";
    /** The music player, started by name: it receives the list as a sticky {@link EventFileMsg}. */
    private static final String MUSIC_PLAYER = "com.telvelia.yunpan.ui.tool.audioplayer.PlayingActivity";
    private static final String DEFAULT_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    private static final List<String> PICTURE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    private static final List<String> VIDEO = Arrays.asList("mp4", "mkv", "avi", "mov", "3gp", "wmv", "flv",
            "rm", "rmvb", "ts", "m4v", "mpg", "mpeg", "webm");
    private static final List<String> AUDIO = Arrays.asList("mp3", "wav", "flac", "aac", "m4a", "ogg", "wma",
            "ape", "amr");
    private static final List<String> DOC = Arrays.asList("txt", "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "pdf");

    /**
     * Returns the lower-cased text after the last dot: "A.JPG" gives "jpg", "x.tar.gz" gives "gz",
     * and a name without a dot gives "".
     */
    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static boolean isPictureFile(String name) {
        return PICTURE.contains(extension(name));
    }

    public static boolean isVideoFile(String name) {
        return VIDEO.contains(extension(name));
    }

    private static boolean isAudioFile(String name) {
        return AUDIO.contains(extension(name));
    }

    /**
     * Opens a NAS file: audio files go to the music player with every audio file of the list;
     * any other file is streamed from the NAS to an outside viewer chosen by its MIME type.
     */
    public static void openOneOSFile(LoginSession session, Activity activity, int position,
                                     ArrayList<OneOSFile> fileList, OneOSFileType type) {
        // A missing session or list, or a position outside the list, does nothing.
        if (session == null || fileList == null || position < 0 || position >= fileList.size()) {
            return;
        }
        OneOSFile file = fileList.get(position);
        // A type of AUDIO sends the file to the player even when its name has no audio extension.
        if (type == OneOSFileType.AUDIO || isAudioFile(file.getName())) {
            ArrayList<OneOSFile> audios = new ArrayList<>();
            for (OneOSFile f : fileList) {
                // The tapped file is kept even without an audio extension and directories are left
                // out; for [a.mp3, b.txt, c.flac], tapping c.flac gives the playlist [a.mp3,
                // c.flac] and start index 1.
                if (!f.isDirectory() && (f == file || isAudioFile(f.getName()))) {
                    audios.add(f);
                }
            }
            // Sticky, so the player, which is created after this post, still receives the list and
            // start index when it registers.
            EventBus.getDefault().postSticky(new EventFileMsg(audios.indexOf(file), audios));
            activity.startActivity(new Intent().setClassName(activity, MUSIC_PLAYER));
            return;
        }
        // A remote URL needs no read grant, unlike the content URIs of phone files.
        String url = OneOSAPIs.genOpenUrl(session, file);
        startViewer(activity, Uri.parse(url), MIMETypeUtils.getMIMEType(file.getName()), false);
    }

    public static void openLocalFile(Activity activity, int position, ArrayList<LocalFile> fileList) {
        if (fileList == null || position < 0 || position >= fileList.size()) {
            return;
        }
        File file = fileList.get(position).getFile();
        // For [x.txt, p1.jpg, p2.png] with position 2, the pictures are [p1.jpg, p2.png] and
        // indexOf, matching File by path, gives 1.
        if (isPictureFile(file.getName())) {
            ArrayList<File> pictures = new ArrayList<>();
            for (LocalFile f : fileList) {
                if (isPictureFile(f.getName())) {
                    pictures.add(f.getFile());
                }
            }
            openLocalPicture(activity, pictures.indexOf(file), pictures);
        } else {
            openLocalFile(activity, file);
        }
    }

    public static void openLocalFile(Activity activity, File file) {
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for this provider.
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, file);
        startViewer(activity, uri, MIMETypeUtils.getMIMEType(file.getName()), true);
    }

    /**
     * Shows the picture at index of pictures in the phone's picture viewer.
     */
    public static void openLocalPicture(Activity activity, int index, ArrayList<File> pictures) {
        if (pictures == null || index < 0 || index >= pictures.size()) {
            return;
        }
        File file = pictures.get(index);
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, file);
        String type = MIMETypeUtils.getMIMEType(file.getName());
        startViewer(activity, uri, type.startsWith("image/") ? type : "image/*", true);
    }

    private static void startViewer(Activity activity, Uri uri, String type, boolean grantRead) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        if (grantRead) {
            // Without this flag the receiving app could not read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastHelper.showToast(R.string.error_app_not_found_to_open_file);
        }
    }

    public static String formatTime(long ms) {
        return formatTime(ms, DEFAULT_TIME_FORMAT);
    }

    public static String formatTime(long ms, String format) {
        // SimpleDateFormat is not thread safe, so each call builds its own instance, in the
        // default locale.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * Formats a time given in seconds in the phone's time zone.
     */
    public static String fmtTimeByZone(long seconds) {
        return fmtTimeByZone(seconds, DEFAULT_TIME_FORMAT);
    }

    public static String fmtTimeByZone(long seconds, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        // Seconds become milliseconds: 90 gives 90000.
        return sdf.format(new Date(seconds * 1000L));
    }

    public static String fmtFileSize(long size) {
        return Utils.formatSize(size);
    }

    /**
     * List icon of a file by its name's extension.
     */
    public static int fmtFileIcon(String name) {
        String ext = extension(name);
        // Checked in order picture, video, audio, document, torrent; an unmatched or missing
        // extension gets the unknown icon.
        if (PICTURE.contains(ext)) {
            return R.drawable.file_icon_pic;
        } else if (VIDEO.contains(ext)) {
            return R.drawable.file_icon_video;
        } else if (AUDIO.contains(ext)) {
            return R.drawable.home_icon_music;
        } else if (DOC.contains(ext)) {
            return R.drawable.home_icon_document;
        } else if ("torrent".equals(ext)) {
            return R.drawable.file_icon_bt;
        }
        return R.drawable.file_icon_unknown;
    }

    /**
     * Last part of a path: "/a/b/c.mp4" and "/a/b/c/" give "c.mp4" and "c".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Only one trailing slash is dropped, and not from "/" itself, which gives ""; a path
        // without any slash is returned whole.
        String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /**
     * Day a video was recorded ("yyyy-MM-dd", from its last modification), the name of its backup
     * folder.
     */
    public static String getVideoDate(File file) {
        return formatTime(file.lastModified(), "yyyy-MM-dd");
    }
}
