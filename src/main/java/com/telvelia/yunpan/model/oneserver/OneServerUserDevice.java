package com.telvelia.yunpan.model.oneserver;

/**
 * A member of a NAS in the cloud account server's /user/device/members list:
 * {"uid", "nickname", "avatar", "admin" (true for the administrator)}.
 */
public class OneServerUserDevice {
    private String uid;
    private String nickname;
    private String avatar;
    private boolean admin;

    public String getUid() {
        return uid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isAdmin() {
        return admin;
    }
}
