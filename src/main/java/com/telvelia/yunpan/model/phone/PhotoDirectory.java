/*
 * Holds one album from the media library: its id, name, cover path, date added, backup flag,
 * photos and date-section titles. addPhoto formats each photo's time with the fmt_time_line
 * pattern and reuses the index of a matching title, so photos that format to the same date share
 * one section number. The photos and sectionList lists are kept in step: each photo's section is
 * an index into sectionList.
 */
package com.telvelia.yunpan.model.phone;

import com.telvelia.yunpan.MyApplication;
import com.telvelia.yunpan.R;
import com.telvelia.yunpan.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 手机相册（媒体库中的一个文件夹）：封面、照片及按日期的分组标题
 */
public class PhotoDirectory {
    private String id;
    private String name;
    private String coverPath;
    private long dateAdded;
    /**
     * PhotoAdapter sets this from its list of backup directories; it starts as false.
     */
    private boolean isBackup = false;
    private final List<LocalFile> photos = new ArrayList<>();
    /**
     * Titles appear in the order their first photo was added.
     */
    private final List<String> sectionList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** 封面文件的完整路径，其父目录即相册目录 */
    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean backup) {
        isBackup = backup;
    }

    public List<LocalFile> getPhotos() {
        return photos;
    }

    public List<String> getSectionList() {
        return sectionList;
    }

    /**
     * 加入一张照片，按拍摄/加入日期（毫秒）归入分组；照片应按日期顺序加入
     */
    public void addPhoto(String path, long timeMs) {
        String format = MyApplication.getAppContext().getString(R.string.fmt_time_line);
        String title = FileUtils.formatTime(timeMs, format);
        // indexOf is a linear search by string equality. For example, if the first two photos
        // format to the same day, the first adds the title at index 0 and the second finds it and
        // also gets section 0.
        int section = sectionList.indexOf(title);
        if (section < 0) {
            sectionList.add(title);
            // The new title is at the last index because it was just appended.
            section = sectionList.size() - 1;
        }
        LocalFile photo = new LocalFile(new File(path));
        photo.setSection(section);
        photos.add(photo);
    }
}
