/*
 * Checks how LoginSession forms its base URL from one DeviceInfo as the LAN flag and LAN address
 * change, and that the admin flag follows the UserInfo.
 */
package com.telvelia.yunpan.model.oneos.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvelia.yunpan.db.bean.DeviceInfo;
import com.telvelia.yunpan.db.bean.UserInfo;

import org.junit.Test;

/** The session addresses the device by its LAN IP once found on the LAN, else by its VPN IP. */
public class LoginSessionTest {
    @Test
    public void addressFollowsLanFlag() {
        DeviceInfo device = new DeviceInfo("02:00:00:00:00:01", "SN1", "NAS", "127.0.0.2", null, "d", 1L);
        LoginSession session = new LoginSession(new UserInfo("u", "m", "p", 1, 1000, 100, 0, 1L, false, true),
                device, null, "s", true, 1L);
        // The port given is null, and the URL falls back to 80.
        assertEquals("http://127.0.0.2:80", session.getUrl());
        assertTrue(session.isAdmin());

        device.setLan(true);
        // Turning on the LAN flag alone leaves the URL unchanged; it switches only once a LAN IP
        // and port are set.
        assertEquals("http://127.0.0.2:80", session.getUrl());
        device.setLanIp("127.0.0.9");
        device.setLanPort("8080");
        assertEquals("http://127.0.0.9:8080", session.getUrl());

        device.setLan(false);
        assertEquals("127.0.0.2", session.getIp());
        // The fourth UserInfo argument, 1 earlier and 0 here, is the only difference between the
        // admin and non-admin sessions.
        assertFalse(new LoginSession(new UserInfo("v", "m", "p", 0, 1001, 100, 0, 1L, false, true),
                device, null, "s", true, 1L).isAdmin());
    }
}
