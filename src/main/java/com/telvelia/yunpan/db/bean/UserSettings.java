/*
 * Holds one user's settings as a row of the user_settig_info table, mapped by ORMLite annotations.
 * Most settings are nullable Boolean or Integer wrappers. Three of them carry field initializers,
 * which every constructor applies before its own assignments. ORMLite builds loaded instances with
 * the no-argument constructor, so those defaults show only until the stored column values are
 * written over them. Callers then read or change each setting through a getX or getIsX accessor.
 */
package com.telvelia.yunpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户设置
 */
@DatabaseTable(tableName = "user_settig_info")
public class UserSettings {
    /**
     * Each constant is the column name its field's annotation uses; changing a value changes the
     * column that field maps to.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_DOWNLOADPAHT = "downloadPath";
    /**
     * The stored column is spelled isAutoBackupvideo with a lower-case v, unlike the Java field,
     * so column-based queries must use this constant rather than the field name.
     */
    public static final String COLUMNNAME_ISATUOBACKUPVIVEO = "isAutoBackupvideo";
    public static final String COLUMNNAME_ISAUTOBACKUPALBUM = "isAutoBackupAlbum";
    public static final String COLUMNNAME_ISPREVIEWPICONLYWIFI = "isPreviewPicOnlyWifi";
    public static final String COLUMNNAME_ISTIPTRANSFERNOTWIFE = "isTipTransferNotWifi";
    public static final String COLUMNNAME_ISBACKUPFILEONLYWIFE = "isBackupFileOnlyWifi";
    public static final String COLUMNNAME_ISBACKUPABLUMONLYWIFI = "isBackupAlbumOnlyWifi";
    public static final String COLUMNNAME_FILEORDERTYPE = "fileOrderType";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_HIDDENFILE = "showHiddenFiles";
    public static final String COLUMNNAME_UPLOADTYPE = "uploadType";
    public static final String COLUMNNAME_FILEVIEWERTYPE = "fileViewerType";
    public static final String COLUMNNAME_ALWAYSTIP_UPLOADTYPE = "alwaysTipUploadType";

    /**
     * ORMLite assigns this id when the row is created, and useGetSet makes it read and write the
     * id through getId and setId, so those methods must keep their names.
     */
    @DatabaseField(generatedId = true, useGetSet = true, columnName = COLUMNNAME_ID)
    private Long id;

    /**
     * Starts as false for every new instance; a row read from the table replaces it with the
     * stored value.
     */
    @DatabaseField(columnName = COLUMNNAME_HIDDENFILE)
    private Boolean showHiddenFiles = false;

    /**
     * Starts as 1 in every new instance; other codes are whatever callers store.
     */
    @DatabaseField(columnName = COLUMNNAME_UPLOADTYPE)
    private Integer uploadType = 1;

    /**
     * Starts as true in every new instance, like the other two defaulted fields above.
     */
    @DatabaseField(columnName = COLUMNNAME_ALWAYSTIP_UPLOADTYPE)
    private Boolean alwaysTipUploadType = true;

    /**
     * Nothing in this mapping makes uid unique, so the table itself allows several rows with the
     * same uid.
     */
    @DatabaseField(columnName = COLUMNNAME_UID)
    private String uid;
    @DatabaseField(columnName = COLUMNNAME_DOWNLOADPAHT)
    private String downloadPath;

    /**
     * This field and the wrapper fields below it have no initializer, so they stay null until set,
     * and their getters can return null; unboxing such a result into boolean or int throws
     * NullPointerException.
     */
    @DatabaseField(columnName = COLUMNNAME_ISATUOBACKUPVIVEO)
    private Boolean isAutoBackupVideo;
    @DatabaseField(columnName = COLUMNNAME_ISAUTOBACKUPALBUM)
    private Boolean isAutoBackupAlbum;
    @DatabaseField(columnName = COLUMNNAME_ISPREVIEWPICONLYWIFI)
    private Boolean isPreviewPicOnlyWifi;
    @DatabaseField(columnName = COLUMNNAME_ISTIPTRANSFERNOTWIFE)
    private Boolean isTipTransferNotWifi;
    @DatabaseField(columnName = COLUMNNAME_ISBACKUPFILEONLYWIFE)
    private Boolean isBackupFileOnlyWifi;
    @DatabaseField(columnName = COLUMNNAME_ISBACKUPABLUMONLYWIFI)
    private Boolean isBackupAlbumOnlyWifi;
    @DatabaseField(columnName = COLUMNNAME_FILEORDERTYPE)
    private Integer fileOrderType;
    @DatabaseField(columnName = COLUMNNAME_FILEVIEWERTYPE)
    private Integer fileViewerType;
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;

    /**
     * ORMLite uses this no-argument constructor when it creates instances from query results.
     */
    public UserSettings() {
        super();
    }
    /**
     * Sets only uid; the fields without initializers stay null, while showHiddenFiles, uploadType
     * and alwaysTipUploadType keep false, 1 and true.
     */
    public UserSettings(String uid) {
        this.uid = uid;
    }

    /**
     * Copies each argument into the field of the same name; id stays null until ORMLite assigns
     * it, and showHiddenFiles, uploadType and alwaysTipUploadType keep their defaults because no
     * argument covers them.
     */
    public UserSettings(String uid, String downloadPath, Boolean isAutoBackupVideo, Boolean isAutoBackupAlbum, Boolean isPreviewPicOnlyWifi, Boolean isTipTransferNotWifi, Boolean isBackupFileOnlyWifi, Boolean isBackupAlbumOnlyWifi, Integer fileOrderType, Integer fileViewerType, Long time) {
        this.uid = uid;
        this.downloadPath = downloadPath;
        this.isAutoBackupVideo = isAutoBackupVideo;
        this.isAutoBackupAlbum = isAutoBackupAlbum;
        this.isPreviewPicOnlyWifi = isPreviewPicOnlyWifi;
        this.isTipTransferNotWifi = isTipTransferNotWifi;
        this.isBackupFileOnlyWifi = isBackupFileOnlyWifi;
        this.isBackupAlbumOnlyWifi = isBackupAlbumOnlyWifi;
        this.fileOrderType = fileOrderType;
        this.fileViewerType = fileViewerType;
        this.time = time;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    /**
     * These getIsX and setIsX accessors are not used by ORMLite here, since the columns use plain
     * field access; renaming them does not change persistence.
     */
    public Boolean getIsAutoBackupVideo() {
        return isAutoBackupVideo;
    }

    public void setIsAutoBackupVideo(Boolean autoBackupVideo) {
        isAutoBackupVideo = autoBackupVideo;
    }

    public Boolean getIsAutoBackupAlbum() {
        return isAutoBackupAlbum;
    }

    public void setIsAutoBackupAlbum(Boolean autoBackupAlbum) {
        isAutoBackupAlbum = autoBackupAlbum;
    }

    public Boolean getIsPreviewPicOnlyWifi() {
        return isPreviewPicOnlyWifi;
    }

    public void setIsPreviewPicOnlyWifi(Boolean previewPicOnlyWifi) {
        isPreviewPicOnlyWifi = previewPicOnlyWifi;
    }

    public Boolean getIsTipTransferNotWifi() {
        return isTipTransferNotWifi;
    }

    public void setIsTipTransferNotWifi(Boolean tipTransferNotWifi) {
        isTipTransferNotWifi = tipTransferNotWifi;
    }

    public Boolean getIsBackupFileOnlyWifi() {
        return isBackupFileOnlyWifi;
    }

    public void setIsBackupFileOnlyWifi(Boolean backupFileOnlyWifi) {
        isBackupFileOnlyWifi = backupFileOnlyWifi;
    }

    public Boolean getIsBackupAlbumOnlyWifi() {
        return isBackupAlbumOnlyWifi;
    }

    public void setIsBackupAlbumOnlyWifi(Boolean backupAlbumOnlyWifi) {
        isBackupAlbumOnlyWifi = backupAlbumOnlyWifi;
    }

    public Integer getFileOrderType() {
        return fileOrderType;
    }

    public void setFileOrderType(Integer fileOrderType) {
        this.fileOrderType = fileOrderType;
    }

    public Integer getFileViewerType() {
        return fileViewerType;
    }

    public void setFileViewerType(Integer fileViewerType) {
        this.fileViewerType = fileViewerType;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Returns the default false only until a setter or a loaded row writes over it, which can also
     * store null.
     */
    public Boolean getShowHiddenFiles() {
        return showHiddenFiles;
    }

    public void setShowHiddenFiles(Boolean showHiddenFiles) {
        this.showHiddenFiles = showHiddenFiles;
    }

    public Integer getUploadType() {
        return uploadType;
    }

    public void setUploadType(Integer uploadType) {
        this.uploadType = uploadType;
    }

    public Boolean getAlwaysTipUploadType() {
        return alwaysTipUploadType;
    }

    public void setAlwaysTipUploadType(Boolean alwaysTipUploadType) {
        this.alwaysTipUploadType = alwaysTipUploadType;
    }

    /**
     * Prints every field, with uid and downloadPath in single quotes; a null wrapper setting
     * appears as the text null.
     */
    @Override
    public String toString() {
        return "UserSettings{" +
                "id=" + id +
                ", uid='" + uid + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                ", isAutoBackupVideo=" + isAutoBackupVideo +
                ", isAutoBackupAlbum=" + isAutoBackupAlbum +
                ", isPreviewPicOnlyWifi=" + isPreviewPicOnlyWifi +
                ", isTipTransferNotWifi=" + isTipTransferNotWifi +
                ", isBackupFileOnlyWifi=" + isBackupFileOnlyWifi +
                ", isBackupAlbumOnlyWifi=" + isBackupAlbumOnlyWifi +
                ", fileOrderType=" + fileOrderType +
                ", fileViewerType=" + fileViewerType +
                ", time=" + time +
                ", showHiddenFiles=" + showHiddenFiles +
                ", uploadType=" + uploadType +
                ", alwaysTipUploadType=" + alwaysTipUploadType +
                '}';
    }
}
