package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.stubs.StandInDocuments;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

/**
 * The upgrade jobs (J32 list the packages, J33 upgrade and cancel) from the start, with the
 * dongle stand-in answering: each test starts the app to the Upgrade page of a live session.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    private AppHost host;
    private DongleStandIn dongle;

    @Before
    public void startToUpgrade() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        // Asserted so that a session that never comes up stops the test here, not at the Upgrade
        // click.
        assertTrue(host.startToHomePage());
        host.click(R.id.btnUpgrade);
        // The "Load files" button showing marks the Upgrade page as open.
        assertTrue(host.pumpUntil(() -> host.find("Load files") != null, 5000));
    }

    @After
    public void stop() throws Exception {
        dongle.stop();
    }

    @Test
    public void packagesFromDownloadZipAndEngineeringFolderAreListedWithVersions() throws Exception {
        // The download zip is unpacked here on first load, so the folder must not exist yet.
        File download = new File(host.app().getFilesDir(), "bin/download");
        assertFalse("nothing unpacked before first use", download.exists());
        File engg = new File(host.app().getFilesDir(), "storage/Download/Engg");
        // An empty engineering zip in the Engg folder, with the folder's tree URI stored in
        // enggParentRoot, lets the engineering package be listed without the settings picker.
        assertTrue(engg.mkdirs());
        assertTrue(new File(engg, "vcm_eng1.zip").createNewFile());
        StandInDocuments.install(new File(host.app().getFilesDir(), "storage"));
        PreferenceManager.getDefaultSharedPreferences(host.app()).edit()
                .putString("enggParentRoot", StandInDocuments.treeUri("Download/Engg").toString()).apply();

        host.click("Load files");

        // Engineering packages are listed with an ENG- prefix; the wait needs both that row and
        // the version rows.
        assertTrue(host.pumpUntil(() -> host.find("ENG-vcm_eng1.zip") != null && host.find("Dongle software") != null, 10000));
        assertNotNull(host.find("ccdt1.zip"));
        assertNotNull(host.find("mcu1.zip"));
        // Only .zip names are compared, sorted, so other unpacked files and the listing order
        // don't matter.
        assertEquals(Arrays.asList("ccdt1.zip", "mcu1.zip"), sorted(download.list(), ".zip"));
        assertTrue(host.find("Dongle software").getText().toString().endsWith("1.8.2"));
        assertTrue(host.find("Vehicle software").getText().toString().endsWith("3.1.8"));
        assertTrue(host.find("BMS software").getText().toString().endsWith("306"));
        assertTrue(host.find("MCU software").getText().toString().endsWith("4.0.9"));
    }

    @Test
    public void mcuAndDongleImagesAreUpgradedAndAnUpgradeIsCancelled() {
        host.click("Load files");
        assertTrue(listed());

        // The MCU package: its OS fragment, then its App fragment, each checked by the dongle.
        Set<String> seen = upgrade("mcu1.zip", "Upgrade completed.");
        // The two fragments are flashed in order: type 5 first, then type 4, each with its size
        // and address.
        assertEquals(Arrays.asList("type 5, 1200 bytes at 0x00010000", "type 4, 900 bytes at 0x00040000"), dongle.upgrade.flashed);
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Transferring MCU OS packets: ")));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Upgrade progress: ")));
        host.click("Ok");
        assertTrue(listed());

        // The dongle image, cancelled while its packets go over a slow link.
        dongle.upgrade.packetDelayMs = 1000;
        // With 1000 ms per packet the transfer is still running when the transfer text shows,
        // which is when upgrade() returns.
        upgrade("ccdt1.zip", "Transferring packets: ");
        // button1 opens the cancel question; on that question, button2 goes on with the cancel.
        host.click(android.R.id.button1);
        assertTrue(host.pumpUntil(() -> host.find("Do you want to cancel the upgrade?") != null, 5000));
        host.click(android.R.id.button2);
        // The cancel has settled once the transfer text is gone and the static upgrade state is
        // back to NONE.
        assertTrue(host.pumpUntil(() -> host.find("Transferring packets: ") == null
                && AppConstant.upgradeStatus == AppConstant.UPGRADE_STATE.NONE, 10000));
        // Still two entries, so the cancelled image added none.
        assertEquals(2, dongle.upgrade.flashed.size());

        // The dongle image again, to the end.
        dongle.upgrade.packetDelayMs = 0;
        seen = upgrade("ccdt1.zip", "Dongle upgrade completed.");
        // The third entry, index 2, follows the two MCU fragments.
        assertEquals("type 1, 1800 bytes at 0x00000000", dongle.upgrade.flashed.get(2));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Transferring packets: ")));
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("Upgrade progress: ")));
    }

    @Test
    public void engineeringPackageFromTheFolderPickedInSettingsIsUpgraded() throws Exception {
        host.click("Load files");
        assertTrue(listed());
        File engg = new File(host.app().getFilesDir(), "storage/Download/Engg");
        assertTrue(engg.mkdirs());
        File pkg = new File(engg, "ccdt_eng1.zip");
        // The engineering package is a copy of the unpacked ccdt1.zip; its first entry's bytes are
        // kept to compare with what the dongle receives.
        Files.copy(new File(host.app().getFilesDir(), "bin/download/ccdt1.zip").toPath(), pkg.toPath());
        byte[] image;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(pkg))) {
            zip.getNextEntry();
            image = zip.readAllBytes();
        }
        StandInDocuments.install(new File(host.app().getFilesDir(), "storage"));

        host.click(R.id.btnAppSettings);
        host.click(R.id.select_folder_btn);
        host.click(host.app().getString(R.string.browse_engg_folder));
        Intent picked = new Intent().setData(StandInDocuments.treeUri("Download/Engg"));
        // Feeds the tree URI back as if the document-tree picker had returned RESULT_OK.
        shadowOf(host.current()).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK, picked);
        host.pump();
        host.click(R.id.btnUpgrade);
        host.click("Load files");
        assertTrue(host.pumpUntil(() -> host.find("ENG-ccdt_eng1.zip") != null && host.find("Please wait") == null, 10000));

        // An engineering file first brings a warning; the upgrade goes on only after Yes.
        upgrade("ENG-ccdt_eng1.zip", host.app().getString(R.string.enggFileSelectedWarning));
        host.click(host.app().getString(R.string.yes));
        assertTrue(host.pumpUntil(() -> host.find("Dongle upgrade completed.") != null, 15000));
        // Exactly one image flashed, equal byte for byte to the zip's entry.
        assertEquals(1, dongle.upgrade.flashedImages.size());
        assertArrayEquals(image, dongle.upgrade.flashedImages.get(0));
    }

    /** The list is shown once both the packages and the versions are in. */
    private boolean listed() {
        // "Please wait" gone means the versions request is finished, not only the file scan.
        return host.pumpUntil(() -> host.find("ccdt1.zip") != null && host.find("Please wait") == null, 10000);
    }

    /**
     * Picks the package, presses Upgrade and waits until the text shows; returns the progress
     * texts seen on the way.
     */
    private Set<String> upgrade(String pkg, String until) {
        assertTrue(host.click(pkg));
        assertTrue(host.click(R.id.btn_Upgrade));
        // A LinkedHashSet keeps each distinct progress text once, in the order first seen.
        Set<String> seen = new LinkedHashSet<>();
        assertTrue(until, host.pumpUntil(() -> {
            // Each pump checks both the packet text and the progress text, since either can show.
            for (String s : new String[]{"packets: ", "progress: "}) {
                TextView t = host.find(s);
                if (t != null) {
                    seen.add(t.getText().toString());
                }
            }
            return host.find(until) != null;
        }, 15000));
        return seen;
    }

    private static List<String> sorted(String[] names, String suffix) {
        // Filters by suffix, then sorts, so the order of File.list() does not matter.
        return Arrays.stream(names).filter(n -> n.endsWith(suffix)).sorted().collect(Collectors.toList());
    }

    @Test
    public void aFailureReportOrAReturnWhileTheListLoadsLeavesNoDialogOpen() {
        host.find("Load files").performClick();
        // A failure the service reports before the versions reply is in.
        LocalBroadcastManager.getInstance(host.app()).sendBroadcast(new Intent("ResponseFailure"));
        assertTrue(listed());
        host.find("Load files").performClick();
        // Leaving and returning while the list loads must not strand the loading dialog.
        host.leaveAndReturn();
        assertTrue(listed());
        // Every dialog shown during the test, not only the latest one, must be closed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing()));
    }
}
