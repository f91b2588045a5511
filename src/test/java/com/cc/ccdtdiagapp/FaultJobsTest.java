/*
 * Runs the fault pages from the app's start under Robolectric, with a DongleStandIn paired and
 * answering. Before each test a new AppHost reaches the home page and opens Fault, then waits for
 * two rows and for the wait message to go away. The tests tap tabs, rows and buttons through host
 * and compare what the screen shows, checking toasts, dialogs, written files and the intents host
 * records. rows binds every adapter position into a new holder, so it also reads rows that are off
 * screen. shownRows counts only the row views laid out now.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.faults.FaultDataModel;
import com.cc.ccdtdiagapp.ui.share.ShareFileAdapter;
import com.cc.ccdtdiagapp.utilities.filehandler.FileWrite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fault jobs (J7-J14) run from the app's start with the dongle stand-in answering: each test
 * begins on the Fault page's Active tab, where the stand-in reports faults 5 and 40 active.
 */
@RunWith(RobolectricTestRunner.class)
public class FaultJobsTest {
    private AppHost host;
    /**
     * Both fields are replaced before each test, so tests share no state through them.
     */
    private DongleStandIn dongle;

    @Before
    public void openFaults() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        assertTrue(host.startToHomePage());
        host.click(R.id.btnFault);
        // Up to 10 s; both conditions are needed, as the rows can appear while "Please wait" is
        // still shown.
        assertTrue(host.pumpUntil(() -> rows().size() == 2 && host.find("Please wait") == null, 10000));
    }

    @After
    public void stop() throws Exception {
        // @After runs even when a test fails, so the dongle is stopped every time.
        dongle.stop();
    }

    @Test
    public void activeTabShowsTheActiveFaults() {
        // Each row is its holder's visible texts in view order joined by " | ".
        assertEquals(Arrays.asList("VCM | 5 | VCM fault 5 | 2", "VCM | 40 | VCM fault 40 | 1"), rows());
    }

    @Test
    public void listAllAndListResetShowEverySet() {
        tab("List All");
        assertTrue(host.pumpUntil(() -> host.find("Please wait") == null, 10000));
        // List All also holds fault 12, which the Active tab does not show, and each row has more
        // columns.
        assertEquals(Arrays.asList("VCM | 5 | VCM fault 5 | 3 | 1 | 2", "VCM | 12 | VCM fault 12 | 2 | 0 | 3",
                "VCM | 40 | VCM fault 40 | 7 | 2 | 1", "MCU | 100 | MCU fault 100 | 1 | 1 | 1"), rows());
        RecyclerView list = host.current().findViewById(R.id.listallRecycler);
        // Fault 5, one of the two shown as active, is red; fault 12, which was not, is white.
        assertEquals(Color.RED, ((TextView) list.getChildAt(0).findViewById(R.id.dtccode)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) list.getChildAt(1).findViewById(R.id.dtccode)).getCurrentTextColor());

        tab("List Reset");
        assertTrue(host.pumpUntil(() -> host.find("Please wait") == null, 10000));
        // List Reset holds the same rows as List All without fault 12.
        assertEquals(Arrays.asList("VCM | 5 | VCM fault 5 | 3 | 1 | 2", "VCM | 40 | VCM fault 40 | 7 | 2 | 1",
                "MCU | 100 | MCU fault 100 | 1 | 1 | 1"), rows());
    }

    @Test
    public void tappingAFaultShowsItsAttributes() {
        host.click("VCM fault 40");
        // The attributes dialog's list is now the last shown list, so rows reads its five lines.
        assertTrue(host.pumpUntil(() -> host.find("Fault attributes") != null && rows().size() == 5, 5000));
        assertEquals(Arrays.asList("40 | DTC Index", "7 | Fault Count Total", "2 | Fault Count Since Reset",
                "2023:12:02:00:16:40 | First Occurrence Time", "2024:01:01:01:01:40 | Last Occurrence Time"), rows());
        host.click(R.id.ib_close);
        // Closing the dialog makes the two active rows the list on top again.
        assertTrue(host.pumpUntil(() -> host.find("Fault attributes") == null && rows().size() == 2, 5000));
    }

    @Test
    public void snapshotTabListsTheLogsAndShowsOne() {
        tab("Snap Shot");
        assertTrue(host.pumpUntil(() -> rows().size() == 4, 5000));
        assertEquals(Arrays.asList("2023:11:02:12:00:00 | 1 | SnapShot 1", "2024:01:01:01:00:00 | 2 | SnapShot 2",
                "2024:01:01:01:01:40 | 3 | SnapShot 3", "2024:01:01:01:01:40 | 3 | Vehicle Time"), rows());
        host.click("SnapShot 3");
        // The snapshot's own list of seven rows replaces the four-row snapshot list as the list on
        // top.
        assertTrue(host.pumpUntil(() -> host.find("Snapshot ID : 3") != null && rows().size() == 7, 5000));
        assertEquals(Arrays.asList("VCM | 5 | VCM fault 5 | 2", "VCM | 12 | VCM fault 12 | 3",
                "VCM | 40 | VCM fault 40 | 1", "2024:01:01:01:01:40 | Snap Shot Time", "3.1.8 | VCM SW Version",
                "1000 RPM | Motor RPM", "51.20 V | Battery Voltage"), rows());
    }

    @Test
    public void clearFaultsEmptiesTheActiveTab() {
        tab("Snap Shot");
        host.click(R.id.clearFaults);
        // Clear is tapped from the Snap Shot tab, and YES confirms it.
        host.click("YES");
        assertTrue(host.pumpUntil(() -> "No Active Faults".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 5000));
        // A never-true condition just pumps for 1.2 s so the page can refresh after the toast.
        host.pumpUntil(() -> false, 1200);
        // The Severity header still shows while no rows remain.
        assertNotNull(host.find("Severity"));
        assertEquals(new ArrayList<String>(), rows());
    }

    @Test
    public void resetCountsEmptiesListReset() {
        host.click(R.id.resetFaults);
        host.click("YES");
        // Pumps half a second so the reset is done before List Reset is asked for.
        host.pumpUntil(() -> false, 500);
        tab("List Reset");
        assertTrue(host.pumpUntil(() -> host.find("Please wait") == null, 10000));
        assertEquals(new ArrayList<String>(), rows());
    }

    @Test
    public void downloadWritesTheFaultFileAndOffersShare() throws Exception {
        host.click(R.id.fabplus);
        host.click(R.id.fabdownload);
        assertTrue(host.pumpUntil(() -> host.find("Downloading Faults Details") != null, 5000));
        // The whole download may take up to 30 s of pumping.
        assertTrue(host.pumpUntil(() -> host.find("Download completed") != null, 30000));
        File[] files = new File(host.app().getFilesDir(), "faultData").listFiles();
        // Exactly one file is written under faultData, and its name is shown on screen.
        assertEquals(1, files.length);
        assertNotNull(host.find(files[0].getName()));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // Parts are checked as substrings, so the file's order and layout are not pinned.
        for (String part : new String[]{"\"Car Detail\"", "\"Car Serial number\":\"LG1234567890\"", "\"DTC 136\"",
                "\"Fault Count Total\":\"7\"", "\"Fault Log\"", "\"Log Index 16\"", "\"New Faults\"", "VCM fault 40"}) {
            assertTrue(part, text.contains(part));
        }

        // Share is tapped with an active Wi-Fi network reported.
        networkOn();
        host.click("Share");
        // The last intent host recorded wraps the send intent in EXTRA_INTENT.
        Intent send = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
    }

    @Test
    public void cancellingTheDownloadStopsTheChainAndRemovesTheFile() {
        host.click(R.id.fabplus);
        host.click(R.id.fabdownload);
        assertTrue(host.pumpUntil(() -> host.find("Downloading Faults Details") != null, 5000));
        host.click("Cancel");
        host.click("Yes");
        // The failure toast is checked straight after Yes, with no pumping first.
        assertEquals("The fault data download did not succeed.", String.valueOf(ShadowToast.getTextOfLatestToast()));
        host.pumpUntil(() -> false, 500);
        // The count of downloaded blocks is taken after half a second and must not grow in the
        // next second, so no further requests go out.
        int blocks = FileWrite.faultsListDownloaded.size();
        host.pumpUntil(() -> false, 1000);
        assertEquals(blocks, FileWrite.faultsListDownloaded.size());
        // Fewer than 136 blocks shows the chain stopped before the end that a full download
        // reaches.
        assertTrue(blocks < 136);
        // The faultData folder is left with no files.
        assertEquals(0, new File(host.app().getFilesDir(), "faultData").list().length);
    }

    @Test
    public void savedFaultFilesCanBeSharedAndDeleted() throws Exception {
        // The file is written before the share list opens, so the list finds it.
        File saved = new File(host.app().getFilesDir(), "faultData/AN12340456_20240101-0102.json");
        saved.getParentFile().mkdirs();
        Files.write(saved.toPath(), "{\"FDD\":{}}".getBytes(StandardCharsets.UTF_8));
        host.click(R.id.fabplus);
        host.click(R.id.fabshare);
        assertEquals(Arrays.asList(saved.getName() + " | Share"), rows());

        networkOn();
        host.click(R.id.shareButton);
        Intent send = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sharing a saved file attaches it as EXTRA_STREAM.
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        host.click(R.id.deleteButton);
        // The delete has to be confirmed with Ok before the file goes.
        host.click("Ok");
        assertFalse(saved.exists());
        assertEquals(new ArrayList<String>(), rows());
    }

    /** Taps the tab with this title. */
    private void tab(String title) {
        ((View) host.find(title).getParent()).performClick();
        host.pump();
    }

    private void networkOn() {
        // Sets Robolectric's connectivity shadow to a connected Wi-Fi network.
        shadowOf(host.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The rows of the list on top (the last list shown), each as its shown texts joined by " | ",
     * all of them as the list shows them when scrolled.
     */
    private List<String> rows() {
        List<RecyclerView> lists = new ArrayList<>();
        lists(host.current().getWindow().getDecorView(), lists);
        List<String> rows = new ArrayList<>();
        if (lists.isEmpty()) {
            return rows;
        }
        // The last list found in depth-first order is taken as the one on top.
        RecyclerView list = lists.get(lists.size() - 1);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A list with no adapter yields no rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a new holder that is never attached, so rows does not depend on
            // scrolling or layout.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            texts(holder.itemView, texts);
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    private static void lists(View v, List<RecyclerView> out) {
        // isShown also needs every ancestor visible, so lists on hidden tabs are skipped, though
        // their children are still searched.
        if (v.isShown() && v instanceof RecyclerView) {
            out.add((RecyclerView) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            lists(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void texts(View v, List<String> out) {
        // An invisible or gone view is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out, so the joined row has no empty fields.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The share list's row for a name without a dot (unreachable from the folder lists). */
    @Test
    public void aShareRowForANameWithoutADotIsBound() {
        // The file name has no dot.
        ShareFileAdapter adapter = new ShareFileAdapter(host.current(), new ArrayList<>(Arrays.asList("notes")));
        ShareFileAdapter.MyViewHolder holder = adapter.createViewHolder(new FrameLayout(host.current()), 0);
        adapter.bindViewHolder(holder, 0);
        assertEquals("notes", ((TextView) holder.itemView.findViewById(R.id.fileName)).getText().toString());
    }

    /** A download that ended under another screen reaches a tab whose page did not start it. */
    @Test
    public void aDownloadEndedUnderAnotherScreenDoesNotStopAnotherTab() {
        host.click(R.id.fabplus);
        host.click(R.id.fabdownload);
        // Starting another activity puts the Fault screen behind it while the download runs.
        host.current().startActivity(new Intent(host.current(), Activity.class));
        // Waits on FileWrite's static download state, since the Fault screen is not shown.
        assertTrue(host.pumpUntil(() -> FileWrite.downloadStatus == FileWrite.DOWNLOAD_STATE.SUCCESS, 30000));
        host.pressBack();
        assertTrue(host.pumpUntil(() -> host.find("Download completed") != null, 5000));
        // Dismisses the completion dialog so the tab below can be tapped.
        ShadowDialog.getLatestDialog().cancel();
        tab("List All");
        assertTrue(host.pumpUntil(() -> host.find("Please wait") == null, 10000));
        // List All still loads all four rows after the download finished under the other screen.
        assertEquals(4, rows().size());
    }

    /** An empty snapshot or snapshot-list reply empties the rows the list shows. */
    @Test
    public void anEmptyReplyEmptiesTheShownRows() {
        tab("Snap Shot");
        // shownRows is used here because an empty reply is checked through the laid-out rows, not
        // through the adapter.
        assertTrue(host.pumpUntil(() -> shownRows() > 0, 5000));
        host.click("SnapShot 3");
        assertTrue(host.pumpUntil(() -> host.find("Snapshot ID : 3") != null && shownRows() > 0, 5000));
        emptyReply("FAULT_SNAPSHOT_COMMAND_ID", "responseBytes");
        // After the empty snapshot reply, the open snapshot shows no rows.
        assertTrue(host.pumpUntil(() -> shownRows() == 0, 2000));
        host.click(R.id.ib_close);
        assertTrue(host.pumpUntil(() -> host.find("Snapshot ID : 3") == null && shownRows() > 0, 5000));
        // The same check is repeated on the snapshot list with its own action and extra key.
        emptyReply("FAULT_SNAPSHOT_LIST_COMMAND_ID", "snapshotListResponseBytes");
        assertTrue(host.pumpUntil(() -> shownRows() == 0, 2000));
    }

    private void emptyReply(String action, String extra) {
        // An empty FaultDataModel list under the given extra key is the empty reply.
        LocalBroadcastManager.getInstance(host.app()).sendBroadcast(new Intent(action).putExtra(extra, new ArrayList<FaultDataModel>()));
        host.pump();
    }

    /** The row views the list on top holds now. */
    private int shownRows() {
        List<RecyclerView> lists = new ArrayList<>();
        lists(host.current().getWindow().getDecorView(), lists);
        // getChildCount counts only the children laid out now, not all adapter items.
        return lists.isEmpty() ? 0 : lists.get(lists.size() - 1).getChildCount();
    }
}
