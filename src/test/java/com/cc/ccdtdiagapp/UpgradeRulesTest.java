package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.stubs.StandInUpgrade;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.others.CRC;
import com.cc.ccdtdiagapp.utilities.others.Version;
import com.cc.ccdtdiagapp.utilities.upgrade.CCDTPackets;
import com.cc.ccdtdiagapp.utilities.versionchecker.VersionChecker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * The rules the upgrade jobs rest on: packets and image CRC, the dongle's header NACKs, a
 * rejected cancel, and the car type asked for while the VCM is offline.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {
    private AppHost host;
    private DongleStandIn dongle;

    @After
    public void stop() throws Exception {
        // The dongle is null in tests that never call startToUpgrade.
        if (dongle != null) {
            dongle.stop();
        }
    }

    /** Starts the app to the Upgrade page of a live session. */
    private void startToUpgrade() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        assertTrue(host.startToHomePage());
        host.click(R.id.btnUpgrade);
        assertTrue(host.pumpUntil(() -> host.find("Load files") != null, 5000));
    }

    /** The list is shown once both the packages and the versions are in. */
    private boolean listed() {
        return host.pumpUntil(() -> host.find("ccdt1.zip") != null && host.find("Please wait") == null, 10000);
    }

    private void startUpgrade(String pkg) {
        assertTrue(host.click(pkg));
        assertTrue(host.click(R.id.btn_Upgrade));
    }

    /**
     * Pumps the UI for up to 15 seconds until the text is on screen.
     */
    private boolean shows(String text) {
        return host.pumpUntil(() -> host.find(text) != null, 15000);
    }

    @Test
    public void imageGoesInPacketsOfTheSetSizeAndItsCrcIsXmodemLowByteFirst() {
        byte[] image = new byte[1800];
        new Random(7).nextBytes(image);
        // The packet size comes from the app's settings, section "Others".
        int size = Integer.parseInt(AppUtility.SettingsKeyValue("Others", "packet maximum size"));
        byte[][] packets = AppUtility.bytesplit(image, size);
        // With 512 as the size, 1800 bytes give 512, 512, 512 and 264, so four packets with 264
        // last.
        assertEquals(4, packets.length);
        assertEquals(264, packets[3].length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] p : packets) {
            assertTrue(p.length <= 512);
            joined.write(p, 0, p.length);
        }
        assertArrayEquals(image, joined.toByteArray());
        // The standard check string "123456789" has XMODEM CRC 0x31C3, returned here low byte
        // first.
        assertArrayEquals(new byte[]{(byte) 0xC3, 0x31}, CRC.calcCRCWithOutAll("123456789".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void headerNacksGoOnOrEndTheUpgradeAndTheNextOneRuns() throws Exception {
        startToUpgrade();
        host.click("Load files");
        assertTrue(listed());

        // 26: the packets go on.
        dongle.upgrade.headerNack = 26;
        startUpgrade("mcu1.zip");
        assertTrue(shows("Upgrade completed."));
        // Index 0 is the OS fragment and index 1 the App fragment of this first run.
        assertEquals("type 5, 1200 bytes at 0x00010000", dongle.upgrade.flashed.get(0));
        host.click("Ok");
        assertTrue(listed());

        // 28: the dongle holds the OS image already; only the App image is sent.
        dongle.upgrade.headerNack = 28;
        startUpgrade("mcu1.zip");
        assertTrue(shows("Upgrade completed."));
        // Index 2 is the OS entry with 0 bytes sent, and index 3 the full App fragment.
        assertEquals("type 5, 0 bytes at 0x00010000", dongle.upgrade.flashed.get(2));
        assertEquals("type 4, 900 bytes at 0x00040000", dongle.upgrade.flashed.get(3));
        host.click("Ok");
        assertTrue(listed());

        // 37 and 25 end the upgrade with their message; the extracted image goes with 25.
        dongle.upgrade.headerNack = 37;
        startUpgrade("mcu1.zip");
        assertTrue(shows("Upgrade terminated: incompatible version"));
        host.click("OK");
        dongle.upgrade.headerNack = 25;
        startUpgrade("ccdt1.zip");
        assertTrue(shows(host.app().getString(R.string.sameImageExists)));
        // With 25, the .bin extracted from ccdt1.zip is gone from the download folder.
        assertFalse(new File(host.app().getFilesDir(), "bin/download/ccdt1.bin").exists());
        host.click("OK");
        // 37 and 25 added no entries: the four are from the two MCU runs.
        assertEquals(4, dongle.upgrade.flashed.size());

        startUpgrade("ccdt1.zip");
        assertTrue(shows("Dongle upgrade completed."));
        // The fifth flash, at index 4, is the whole 1800-byte dongle image.
        assertEquals("type 1, 1800 bytes at 0x00000000", dongle.upgrade.flashed.get(4));
    }

    @Test
    public void rejectedCancelLetsTheUpgradeGoOn() throws Exception {
        startToUpgrade();
        host.click("Load files");
        assertTrue(listed());
        // A rejected cancel and 1000 ms per packet keep the transfer running through the cancel
        // question.
        dongle.upgrade.cancelStatus = StandInUpgrade.CANCEL_REJECTED;
        dongle.upgrade.packetDelayMs = 1000;
        startUpgrade("ccdt1.zip");
        assertTrue(shows("Transferring packets: "));
        host.click(android.R.id.button1);
        assertTrue(shows("Do you want to cancel the upgrade?"));
        host.click(android.R.id.button2);
        // Pumped until the latest toast equals the cancelRejected text.
        assertTrue(host.pumpUntil(() -> host.app().getString(R.string.cancelRejected).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(shows("Dongle upgrade completed."));
        // The first and only entry is the whole image, so the rejected cancel did not cut the
        // transfer short.
        assertEquals("type 1, 1800 bytes at 0x00000000", dongle.upgrade.flashed.get(0));
    }

    @Test
    public void withTheVcmOfflineTheCarTypePicksThePackages() throws Exception {
        startToUpgrade();
        // Car status 2 sets the static VCM flag off.
        dongle.sendCarStatus(2);
        assertTrue(host.pumpUntil(() -> !AppConstant.VCM_STATUS_ON, 5000));

        host.click("Load files");
        // With the VCM offline, loading asks for the car type first.
        assertTrue(shows("Select the car type"));
        host.click("AC-FLA");
        host.click(android.R.id.button1);
        // For AC-FLA the fileNotFound toast shows and no package is listed.
        assertTrue(host.pumpUntil(() -> host.app().getString(R.string.fileNotFound).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertNull(host.find("ccdt1.zip"));

        host.click("Load files");
        assertTrue(shows("Select the car type"));
        // OK without a new pick lists the packages.
        host.click(android.R.id.button1);
        assertTrue(shows("ccdt1.zip"));
        assertNotNull(host.find("mcu1.zip"));
    }

    @Test
    public void clearingTheUpgradeLogEmptiesTheAppsLog() throws Exception {
        // The host is built for its application context only; no dongle is paired, so the @After
        // null check skips the stop.
        host = new AppHost();
        File log = new File(host.app().getFilesDir(), "upgrade/UpgradeLog.txt");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "entry".getBytes());
        FileWrite.ClearUpgradeTextFile();
        // The file is emptied, not deleted: its length drops from 5 to 0.
        assertEquals(0, log.length());
    }

    @Test
    public void imagesSplitAtAnyPacketSizeAndHexFilesAreReadFromTheDownloads() throws Exception {
        byte[] image = new byte[1000];
        new Random(7).nextBytes(image);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        // 1000 bytes at 300 give 300, 300, 300 and 100, which join back to the image.
        for (byte[] p : AppUtility.bytesplit(image, 300)) {
            joined.write(p, 0, p.length);
        }
        assertArrayEquals(image, joined.toByteArray());
        AppUtility.bytesplitForHex(image, 300, RuntimeEnvironment.getApplication());
        // The hex split stores the full image length, 1000, in AppConstant.imagesize.
        assertEquals(1000, AppConstant.imagesize);

        File hex = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bin/download/vcm1.hex");
        hex.getParentFile().mkdirs();
        // Three Intel HEX lines are written where ParseFileFromDownload looks for the file by
        // name.
        Files.write(hex.toPath(), ":020000040800F2\n:0400000001020304F2\n:00000001FF\n".getBytes(StandardCharsets.US_ASCII));
        CCDTPackets packets = new CCDTPackets();
        assertTrue(packets.ParseFileFromDownload("vcm1.hex"));
        // The parsed buffer must come out at 12 bytes.
        assertEquals(8 + 4, packets.GetByteBuffer().length);
    }

    @Test
    public void versionsCompareByTheirNumbers() {
        // 2.6.0-beta ranks above 2.5.2 despite its suffix, and 1.2 equals 1.2.0 with the same
        // hash, so the set holds one.
        assertFalse(VersionChecker.vcmVersionCheck("2.12.0"));
        assertTrue(VersionChecker.versionCompareTo("2.6.0-beta", "2.5.2"));
        assertEquals(1, new HashSet<>(Arrays.asList(new Version("1.2"), new Version("1.2.0"))).size());
    }
}
