/*
 * Maps one backup_info row with ORMLite. BackupInfoDao queries rows by userId and type and sorts
 * them by time, then id. type is stored as the enum constant's name (ENUM_STRING), so renaming a
 * BackupInfoType constant stops old rows from matching queries for the new name.
 */
package com.telvelia.yunpan.db.bean;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telvelia.yunpan.model.oneos.backup.info.BackupInfoType;

/**
 * One finished contacts/SMS backup run of a local user (UserInfo row id).
 */
@DatabaseTable(tableName = "backup_info")
public class BackupInfo {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_USERID = "userId";
    public static final String COLUMNNAME_TYPE = "type";
    public static final String COLUMNNAME_TIME = "time";

    /**
     * Null until BackupInfoDao.insert stores the row.
     */
    @DatabaseField(generatedId = true, useGetSet = true, columnName = COLUMNNAME_ID)
    private Long id;
    @DatabaseField(columnName = COLUMNNAME_USERID)
    private Long userId;
    @DatabaseField(dataType = DataType.ENUM_STRING, columnName = COLUMNNAME_TYPE)
    private BackupInfoType type;
    /** number of items backed up */
    @DatabaseField
    private int count;
    /** time of the backup as the NAS reported it */
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private long time;

    /**
     * Used by ORMLite when it reads rows.
     */
    public BackupInfo() {
    }

    /**
     * Leaves id null, which marks the row as not yet stored.
     */
    public BackupInfo(Long userId, BackupInfoType type, int count, long time) {
        this.userId = userId;
        this.type = type;
        this.count = count;
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getCount() {
        return count;
    }

    public long getTime() {
        return time;
    }
}
