/*
 * Maps one backup_file row with ORMLite. The generated id is read and written through getId and
 * setId (useGetSet), and the other columns through the fields themselves. BackupFileDao queries by
 * the COLUMNNAME_ constants, so renaming a column means changing its constant. Of the backup
 * state, only time has a setter, so a stored folder's progress moves on through setTime followed
 * by BackupFileDao.update.
 */
package com.telvelia.yunpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A phone folder chosen for automatic backup to a NAS, per device user and device.
 */
@DatabaseTable(tableName = "backup_file")
public class BackupFile {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_PATH = "path";
    public static final String COLUMNNAME_TYPE = "type";

    /**
     * Boxed so that null marks a row not yet stored; ORMLite's create fills it in.
     */
    @DatabaseField(generatedId = true, useGetSet = true, columnName = COLUMNNAME_ID)
    private Long id;
    /** the device user's uid */
    @DatabaseField(columnName = COLUMNNAME_UID)
    private long uid;
    /**
     * Matched together with uid and type in every BackupFileDao lookup.
     */
    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;
    /** the local folder */
    @DatabaseField(canBeNull = false, columnName = COLUMNNAME_PATH)
    private String path;
    /**
     * auto, status and count are set only through the constructor; of the three, only auto has a
     * getter.
     */
    @DatabaseField
    private boolean auto;
    /** 1 files, 2 pictures, 3 videos */
    @DatabaseField(columnName = COLUMNNAME_TYPE)
    private int type;
    @DatabaseField
    private int status;
    /** lastModified (ms) of the newest file of the folder already backed up */
    @DatabaseField
    private long time;
    @DatabaseField
    private long count;

    /**
     * ORMLite builds rows it reads through this constructor.
     */
    public BackupFile() {
    }

    /**
     * Pass a null id for a new folder; BackupFileDao.insertBackupFile then sets the generated one.
     */
    public BackupFile(Long id, long uid, String sn, String path, boolean auto, int type, int status,
                      long time, long count) {
        this.id = id;
        this.uid = uid;
        this.sn = sn;
        this.path = path;
        this.auto = auto;
        this.type = type;
        this.status = status;
        this.time = time;
        this.count = count;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public String getSn() {
        return sn;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public boolean getAuto() {
        return auto;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public String toString() {
        // Leaves out auto, status and count.
        return "BackupFile{id=" + id + ", uid=" + uid + ", sn='" + sn + "', path='" + path
                + "', type=" + type + ", time=" + time + '}';
    }
}
