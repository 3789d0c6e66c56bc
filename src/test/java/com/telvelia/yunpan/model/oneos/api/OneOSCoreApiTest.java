/*
 * Tests the device-level NAS APIs against the server started by NasApiTestBase: login data and
 * serial number, the firmware version gate, standby, disk space, LED, the experience switch, the
 * database rebuild, the firmware offer, user management and power. Every request reports into the
 * one box r, so each test awaits each request before sending the next. The settings are extended
 * with firmware entries before the server is built, and newerFirmwareIsOffered reads those entries
 * back.
 */
package com.telvelia.yunpan.model.oneos.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvelia.yunpan.model.oneos.OneOSHardDisk;
import com.telvelia.yunpan.model.upgrade.DeviceVersionInfo;
import com.telvelia.yunpan.model.upgrade.OneOSVersionManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;

import standin.Settings;

/** Device login checks, the device-manage switches, space, firmware offer, users and power. */
public class OneOSCoreApiTest extends NasApiTestBase {
    private final AtomicReference<Object[]> r = new AtomicReference<>();

    /** The stand-in settings plus a newer firmware on offer. */
    @Override
    protected Settings settings() throws Exception {
        // The settings path comes from a system property, with a relative default when it is
        // unset.
        String shared = System.getProperty("yunpan.standin", "stubs/standin.properties");
        Path copy = Files.createTempFile("standin", ".properties");
        // The file is read and written as ISO-8859-1, the encoding of Java properties files, and
        // the firmware keys are appended after the shared contents.
        Files.write(copy, (new String(Files.readAllBytes(Paths.get(shared)), StandardCharsets.ISO_8859_1)
                + "\nfirmware.verno=5020001\nfirmware.url=https://api.vendor.example/firmware/fw.bin\nfirmware.size=2048"
                + "\nfirmware.time=2026-12-01\nfirmware.log=Faster,Safer\n").getBytes(StandardCharsets.ISO_8859_1));
        // Settings.load reads the property, so the property points at the temporary copy only
        // during the load and is restored in finally for other tests.
        System.setProperty("yunpan.standin", copy.toString());
        try {
            return Settings.load();
        } finally {
            System.setProperty("yunpan.standin", shared);
        }
    }

    @Test
    public void loginReadsTheDeviceAndKeepsTheFirmwareGate() throws Exception {
        assertEquals(settings.get("device.NAS1.mac"), session.getDeviceInfo().getMac());
        assertEquals("5.1.6", session.getOneOSInfo().getVersion());
        OneOSGetSNAPI sn = new OneOSGetSNAPI(ip, port, true);
        sn.setOnListener(listener(OneOSGetSNAPI.OnGetSNListener.class, r));
        sn.getSN();
        assertEquals(settings.get("device.NAS1.sn"), await(r)[0]);
        // check accepts 4.0.0 and 10.0.1 and rejects 3.9.9 and null; a plain string comparison
        // would place 10.0.1 below 4.0.0.
        assertTrue(OneOSVersionManager.check("4.0.0") && OneOSVersionManager.check("10.0.1"));
        assertFalse(OneOSVersionManager.check("3.9.9") || OneOSVersionManager.check(null));
    }

    @Test
    public void switchesSpaceAndDatabaseCheck() throws Exception {
        OneOSStandbyAPI standby = new OneOSStandbyAPI(session);
        standby.setOnListener(listener(OneOSStandbyAPI.OnStandbyListener.class, r));
        OneOSSpaceAPI space = new OneOSSpaceAPI(session);
        space.setOnSpaceListener(listener(OneOSSpaceAPI.OnSpaceListener.class, r));
        // During standby a space query fails with -40012; after active the same query succeeds
        // with a disk whose total is above zero.
        standby.operate("standby");
        assertEquals(true, await(r)[0]);
        space.query(true);
        assertArrayEquals(new Object[]{"failure", -40012}, await(r));
        standby.operate("active");
        assertEquals(false, await(r)[0]);
        space.query(true);
        Object[] disks = await(r);
        assertTrue((Boolean) disks[0] && ((OneOSHardDisk) disks[1]).getTotal() > 0);
        // query(false) also answers with the disk at index 1, here with used space above zero.
        space.query(false);
        assertTrue(((OneOSHardDisk) await(r)[1]).getUsed() > 0);

        OneOSLightStateAPI led = new OneOSLightStateAPI(session);
        led.setOnListener(listener(OneOSLightStateAPI.OnLedStateListener.class, r));
        // The LED is switched off first so that the state query has a known answer, false, before
        // on answers true.
        led.manage("off");
        await(r);
        led.manage("state");
        assertEquals(false, await(r)[0]);
        led.manage("on");
        assertEquals(true, await(r)[0]);

        OneOSUserExperienceAPI plan = new OneOSUserExperienceAPI(session);
        plan.setOnListener(listener(OneOSUserExperienceAPI.OnSwitchListener.class, r));
        // After operation(1), operation(-2) answers 1, the value just set.
        plan.operation(1);
        await(r);
        plan.operation(-2);
        assertEquals(1, await(r)[0]);

        // The file is written straight into user 10001's home folder on disk, not through the API;
        // the status steps then answer -1, the rebuild answers 1 and status afterwards answers 0,
        // and the file is deleted in finally.
        File outside = new File(settings.get("device.NAS1.folder"), "home/10001/api67-" + System.nanoTime() + ".txt");
        Files.write(outside.toPath(), new byte[]{1});
        OneOSMysqlAPI mysql = new OneOSMysqlAPI(session);
        mysql.setListener(listener(OneOSMysqlAPI.OnMysqlListener.class, r));
        try {
            for (String[] step : new String[][]{{"status", "-1"}, {"rebuild", "1"}, {"status", "0"}}) {
                mysql.action(step[0]);
                assertEquals(Integer.valueOf(step[1]), await(r)[0]);
            }
        } finally {
            Files.delete(outside.toPath());
        }
    }

    @Test
    public void newerFirmwareIsOffered() throws Exception {
        OneOSNewVersionAPI api = new OneOSNewVersionAPI(session);
        api.setOnSystemListener(listener(OneOSNewVersionAPI.OnVersionListener.class, r));
        api.getVersion();
        Object[] offer = await(r);
        // offer[1] holds the version info: the version number 5020001 from the settings comes back
        // as 5.2.0, and the comma-separated log comes back as a list.
        DeviceVersionInfo info = (DeviceVersionInfo) offer[1];
        assertEquals(true, offer[0]);
        assertEquals("5.2.0 https://api.vendor.example/firmware/fw.bin 2048 2026-12-01 [Faster, Safer]",
                info.getVer() + " " + info.getUrl() + " " + info.getSize() + " " + info.getTime() + " " + info.getLog());
    }

    @Test
    public void usersAreManagedThenPowerOffEndsTheSession() throws Exception {
        // setOnUserManageListener returns the API, so construction and listener setup chain.
        OneOSUserManageAPI users = new OneOSUserManageAPI(session).setOnUserManageListener(
                listener(OneOSUserManageAPI.OnUserManageListener.class, r));
        users.add("u67", "p");
        assertEquals("u67", await(r)[0]);
        users.chspace("u67", 1);
        assertEquals("u67", await(r)[0]);
        users.delete("u67");
        await(r);
        // Deleting the same user a second time fails with -41001 instead of succeeding quietly.
        users.delete("u67");
        assertArrayEquals(new Object[]{"failure", -41001}, await(r));

        OneOSPowerAPI power = new OneOSPowerAPI(session);
        power.setOnPowerListener(listener(OneOSPowerAPI.OnPowerListener.class, r));
        // power(true) answers true; after a short pause the session is no longer accepted, so the
        // next request fails.
        power.power(true);
        assertEquals(true, await(r)[0]);
        Thread.sleep(500);
        users.add("u68", "p");
        assertEquals("failure", await(r)[0]);
    }
}
