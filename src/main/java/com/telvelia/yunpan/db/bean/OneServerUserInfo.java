package com.telvelia.yunpan.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The cloud account user, stored per uid. Decoded by Gson from the cloud server's "user" object
 * (uid, nickname, avatar, loginAt); the tokens and the VPN account are set from the rest of the
 * answer.
 */
@DatabaseTable(tableName = "oneserver_user_info")
public class OneServerUserInfo {
    public static final String COLUMNNAME_ID = "id";
    public static final String COLUMNNAME_UID = "uid";
    public static final String COLUMNNAME_LOGINAT = "loginAt";

    @DatabaseField(generatedId = true, useGetSet = true, columnName = COLUMNNAME_ID)
    private Long id;
    @DatabaseField(unique = true, canBeNull = false, columnName = COLUMNNAME_UID)
    private String uid;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String avatar;
    /**
     * Time of sign-in in seconds: the server's loginAt, or the moment this object was made when
     * the answer has none.
     */
    @DatabaseField(columnName = COLUMNNAME_LOGINAT)
    private long loginAt = System.currentTimeMillis() / 1000;
    @DatabaseField
    private String password;
    @DatabaseField
    private String accessToken;
    @DatabaseField
    private String refreshToken;
    @DatabaseField
    private String mnetUsername;
    @DatabaseField
    private String mnetPassword;

    public OneServerUserInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public long getLoginAt() {
        return loginAt;
    }

    public void setLoginAt(long loginAt) {
        this.loginAt = loginAt;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getMnetUsername() {
        return mnetUsername;
    }

    public void setMnetUsername(String mnetUsername) {
        this.mnetUsername = mnetUsername;
    }

    public String getMnetPassword() {
        return mnetPassword;
    }

    public void setMnetPassword(String mnetPassword) {
        this.mnetPassword = mnetPassword;
    }
}
