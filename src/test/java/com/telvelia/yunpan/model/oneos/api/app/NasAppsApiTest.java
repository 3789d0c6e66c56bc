/*
 * Tests app listing and switching, DLNA rescans and folders, and Samba settings against the NAS
 * server from NasApiTestBase. Every request reports into the one box r, and listeners of different
 * interfaces can share it because each request is awaited before the next is sent. Device state
 * changed by a test is changed back inside it, as when DLNA is switched off and then on again.
 */
package com.telvelia.yunpan.model.oneos.api.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telvelia.yunpan.model.oneos.api.NasApiTestBase;
import com.telvelia.yunpan.model.oneos.api.OneOSUserManageAPI;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaAPI;
import com.telvelia.yunpan.model.oneos.api.dlna.OneOSDlnaConfAPI;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The device's apps, DLNA switch, paths and rescan, Samba guest, paths and password. */
public class NasAppsApiTest extends NasApiTestBase {
    private final AtomicReference<Object[]> r = new AtomicReference<>();

    @Test
    public void appsAreListedAndDlnaSwitchesAndRescans() throws Exception {
        OneOSAppManageAPI apps = new OneOSAppManageAPI(session);
        apps.setOnListPluginListener(listener(OneOSAppManageAPI.OnListPluginListener.class, r));
        apps.list();
        List<String> names = new ArrayList<>();
        // await(r)[0] is the plugin list, whose names are compared in the order the server returns
        // them.
        for (OneOSAppManageAPI.PluginInfo a : (List<OneOSAppManageAPI.PluginInfo>) await(r)[0]) names.add(a.getName());
        assertEquals(Arrays.asList("DLNA", "Samba"), names);

        // The same API object gets a second listener for on, off and state, and the switch state
        // is the third argument kept.
        apps.setOnManagePluginListener(listener(OneOSAppManageAPI.OnManagePluginListener.class, r));
        OneOSDlnaAPI dlna = new OneOSDlnaAPI(session);
        dlna.setListener(listener(OneOSDlnaAPI.OnListFileListener.class, r));
        apps.off("dlna");
        assertEquals(false, await(r)[2]);
        // With DLNA off a rescan fails with -40006; once DLNA is on again the rescan succeeds and
        // keeps no arguments.
        dlna.cmd("rescan");
        assertArrayEquals(new Object[]{"failure", -40006}, await(r));
        apps.on("dlna");
        await(r);
        apps.state("dlna");
        assertEquals(true, await(r)[2]);
        dlna.cmd("rescan");
        assertEquals(0, await(r).length);
    }

    @Test
    public void dlnaTakesAtMostFivePublicFolders() throws Exception {
        OneOSDlnaConfAPI conf = new OneOSDlnaConfAPI(session);
        conf.setListener(listener(OneOSDlnaConfAPI.OnConfListener.class, r));
        // Six paths in all: one download path and five public folders, created on disk so that
        // they exist on the device.
        ArrayList<String> paths = new ArrayList<>(Arrays.asList("/sata/download/complete"));
        List<File> dirs = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            File d = new File(settings.get("device.NAS1.folder"), "public/d" + i);
            d.mkdirs();
            // deleteOnExit still removes the folders when an assertion fails before the delete
            // loop at the end.
            d.deleteOnExit();
            dirs.add(d);
            paths.add("public/d" + i + "/");
        }
        conf.setPath(paths);
        conf.conf();
        // The answer echoes the configured paths as a JSON array in the same order.
        assertEquals(new JSONArray(paths).toString(), await(r)[1].toString());
        // A sixth public folder makes the configuration fail with -40002.
        paths.add("public/Music/");
        conf.conf();
        assertArrayEquals(new Object[]{"failure", -40002}, await(r));
        // A null path makes conf read instead of write: it answers a one-element array and the six
        // saved paths, which the rejected write left unchanged.
        conf.setPath(null);
        conf.conf();
        Object[] read = await(r);
        assertEquals(new JSONArray(Arrays.asList("/")) + " 6", read[0] + " " + ((JSONArray) read[1]).length());
        for (File d : dirs) d.delete();
    }

    @Test
    public void sambaGuestPathsAndPassword() throws Exception {
        OneOSSambaGuestAPI guest = new OneOSSambaGuestAPI(session);
        guest.setListener(listener(OneOSSambaGuestAPI.OnRequestListener.class, r));
        // Both yes and an empty value answer true.
        guest.conf("yes");
        assertEquals(true, await(r)[0]);
        guest.conf("");
        assertEquals(true, await(r)[0]);

        OneOSSambaPathAPI path = new OneOSSambaPathAPI(session);
        path.setListener(listener(OneOSSambaPathAPI.OnRequestListener.class, r));
        Map<String, Object> share = new HashMap<>();
        share.put("download", 0);
        share.put("usbdisk", 1);
        path.conf(share);
        await(r);
        // conf(null) reads the share flags back, download 0 and usbdisk 1, in that order.
        path.conf(null);
        assertArrayEquals(new Object[]{0, 1}, await(r));

        String me = session.getUserInfo().getName();
        // This constructor takes the listener directly instead of the setter, and chpwdsmb answers
        // with the user name.
        new OneOSUserManageAPI(session, listener(OneOSUserManageAPI.OnUserManageListener.class, r)).chpwdsmb(me, "smb-pw");
        assertEquals(me, await(r)[0]);
    }
}
