/*
 * Maps one user_info row with ORMLite. name and mac form a unique combination, so a second create
 * for the same user on the same device fails instead of adding a row. UserInfoDao finds rows by
 * name and mac, or sorts them by time and id to get the latest sign-in. The generated id is what
 * UserSettings.uid and BackupInfo.userId store, so it has to stay the same across updates.
 */
package com.telvelia.yunpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A NAS user who signed in on this phone; one row per user name and device MAC.
 */
@DatabaseTable(tableName = "user_info")
public class UserInfo {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_MAC = "mac";
    public static final String COLUMNNAME_TIME = "time";

    /**
     * Boxed, so that it stays null until UserInfoDao.insert stores the row.
     */
    @DatabaseField(generatedId = true, useGetSet = true, columnName = COLUMNNAME_ID)
    private Long id;
    /**
     * Cannot be null, unlike mac.
     */
    @DatabaseField(canBeNull = false, uniqueCombo = true, columnName = COLUMNNAME_NAME)
    private String name;
    /**
     * May be null; SQLite treats NULLs as distinct in a unique index, so two rows with the same
     * name and a null mac do not clash.
     */
    @DatabaseField(uniqueCombo = true, columnName = COLUMNNAME_MAC)
    private String mac;
    /**
     * Only written here; this class has no getter for it.
     */
    @DatabaseField
    private String pwd;
    /** 1 = administrator of the device */
    @DatabaseField
    private int admin;
    /** the user's uid on the device */
    @DatabaseField
    private int uid;
    /**
     * Only written here, through the constructor or setGid.
     */
    @DatabaseField
    private int gid;
    /**
     * Only written here, through the constructor or setDomain.
     */
    @DatabaseField
    private int domain;
    /** last sign-in, ms */
    @DatabaseField(columnName = COLUMNNAME_TIME)
    private long time;
    /**
     * Read through getLogout, written through setLogout.
     */
    @DatabaseField
    private boolean logout;
    /**
     * Set only; this class has no getter for it.
     */
    @DatabaseField
    private boolean active;

    /**
     * Used by ORMLite when it reads rows.
     */
    public UserInfo() {
    }

    /**
     * The id stays null until UserInfoDao.insert stores the row.
     */
    public UserInfo(String name, String mac, String pwd, int admin, int uid, int gid, int domain,
                    long time, boolean logout, boolean active) {
        this.name = name;
        this.mac = mac;
        this.pwd = pwd;
        this.admin = admin;
        this.uid = uid;
        this.gid = gid;
        this.domain = domain;
        this.time = time;
        this.logout = logout;
        this.active = active;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return mac;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setGid(int gid) {
        this.gid = gid;
    }

    public void setDomain(int domain) {
        this.domain = domain;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean getLogout() {
        return logout;
    }

    public void setLogout(boolean logout) {
        this.logout = logout;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        // Leaves out pwd, domain and active.
        return "UserInfo{id=" + id + ", name='" + name + "', mac='" + mac + "', admin=" + admin
                + ", uid=" + uid + ", gid=" + gid + ", time=" + time + ", logout=" + logout + '}';
    }
}
