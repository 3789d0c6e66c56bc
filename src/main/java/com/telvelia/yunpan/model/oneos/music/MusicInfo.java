/*
 * Holds one song's title, artist, album, duration, cover bitmap, path and playing flag in public
 * fields, with getters for title, artist and path and a toString that shows only title and path.
 */
package com.telvelia.yunpan.model.oneos.music;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 一首歌曲：歌名、歌手、专辑、时长、封面和播放地址。
 * 列表通过 Bundle 在界面和播放服务之间传递，封面不参与序列化
 */
public class MusicInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps the serialized form tied to this value rather than to one
     * computed from the class shape.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    public String artist;
    public String album;
    public long duration;
    /**
     * Because albumBip is transient, the bitmap is skipped when the object is serialized, and a
     * deserialized copy has albumBip null.
     */
    public transient Bitmap albumBip;
    public String path;
    /**
     * This flag is stored as given by the constructor; nothing in this class changes it.
     */
    public boolean isPlaying;

    public MusicInfo(String title, String artist, String album, long duration, Bitmap albumBip, String path, boolean isPlaying) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.albumBip = albumBip;
        this.path = path;
        this.isPlaying = isPlaying;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "MusicInfo{" + title + ", " + path + "}";
    }
}
