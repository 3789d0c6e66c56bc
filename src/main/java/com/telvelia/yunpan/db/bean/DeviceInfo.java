/*
 * Maps one row of the device_info table onto a plain bean through ORMLite annotations, with one
 * field per column. The column-name constants feed the annotations, and the constructors build
 * partly filled instances. ORMLite can create an instance with the no-argument constructor and
 * fill it from a row, and callers read or change it through the accessors.
 */
package com.telvelia.yunpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "device_info")
public class DeviceInfo {
    /**
     * Each constant is the column name its field's annotation uses, so a query built from the same
     * constant names the same column; changing a value changes the column that field maps to.
     */
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_MAC = "mac";
    public static final String COLUMNNAME_SN = "sn";
    public static final String COLUMNNAME_NAME = "name";
    public static final String COLUMNNAME_WANIP = "wanIp";
    public static final String COLUMNNAME_LANPORT = "lanPort";
    public static final String COLUMNNAME_DOMAIN = "domain";
    public static final String COLUMNNAME_TIME = "time";
    public static final String COLUMNNAME_LANIP = "lanIp";
    public static final String COLUMNNAME_ISLAN = "isLan";

    /**
     * ORMLite assigns this id when the row is created; useGetSet makes ORMLite go through getId
     * and setId instead of the field, so those two methods must keep their names and signatures.
     */
    @DatabaseField(generatedId = true, useGetSet = true, columnName = COLUMNNAME_ID)
    private Long id;

    /**
     * The unique constraint makes the database reject a second row whose mac equals one already
     * stored.
     */
    @DatabaseField(unique = true, columnName = COLUMNNAME_MAC)
    private String mac;

    @DatabaseField(columnName = COLUMNNAME_SN)
    private String sn;

    @DatabaseField(columnName = COLUMNNAME_NAME)
    private String name;

    @DatabaseField(columnName = COLUMNNAME_WANIP)
    private String wanIp;

    @DatabaseField(columnName = COLUMNNAME_LANPORT)
    private String lanPort;

    @DatabaseField(columnName = COLUMNNAME_DOMAIN)
    private String domain;

    @DatabaseField(columnName = COLUMNNAME_TIME)
    private Long time;

    @DatabaseField(columnName = COLUMNNAME_LANIP)
    private String lanIp;

    /**
     * Primitive, so it reads false rather than null when a row or caller never set it.
     */
    @DatabaseField(columnName = COLUMNNAME_ISLAN)
    private boolean isLan = false;

    /**
     * ORMLite needs this no-argument constructor to create instances for the rows it reads.
     */
    public DeviceInfo() {
        super();
    }

    public DeviceInfo(Long id) {
        this.id = id;
    }

    /**
     * Upper-cases a non-null mac, so "a1:b2" becomes "A1:B2"; a null mac is stored as null without
     * calling toUpperCase, so no exception is thrown.
     */
    public DeviceInfo(String mac) {
        if (mac != null) {
            this.mac = mac.toUpperCase();
        } else {
            this.mac = mac;
        }
    }

    /**
     * Fills every column except id, lanIp and isLan, which stay null, null and false; mac is
     * stored exactly as passed.
     */
    public DeviceInfo(String mac, String sn, String name, String wanIp, String lanPort
            , String domain, Long time) {
        this.mac = mac;
        this.sn = sn;
        this.name = name;
        this.wanIp = wanIp;
        this.lanPort = lanPort;
        this.domain = domain;
        this.time = time;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getLanPort() {
        return lanPort;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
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

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    /**
     * ORMLite maps this column through the field itself, so these accessor names do not affect
     * persistence.
     */
    public boolean isLan() {
        return isLan;
    }

    public void setLan(boolean lan) {
        isLan = lan;
    }

    /**
     * Prints every field, including id and isLan; string values are wrapped in single quotes, so
     * null shows as 'null'.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "id=" + id +
                ", mac='" + mac + '\'' +
                ", sn='" + sn + '\'' +
                ", name='" + name + '\'' +
                ", wanIp='" + wanIp + '\'' +
                ", lanPort='" + lanPort + '\'' +
                ", domain='" + domain + '\'' +
                ", time=" + time +
                ", lanIp='" + lanIp + '\'' +
                ", isLan=" + isLan +
                '}';
    }
}
