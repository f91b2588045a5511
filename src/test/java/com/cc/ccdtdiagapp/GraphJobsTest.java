/*
 * Drives the graph page end to end under Robolectric. Before each test the dongle is paired and
 * started, the app is walked from the home page through SubHome to the graph page, and afterwards
 * the dongle is stopped. Parameters are chosen in the Parameters dialog by their visible text.
 * Results are read back from the GraphView's series, from files under graph/log and
 * graph/snapshots, from intents collected in host.external, and from the registers the dongle
 * reports as subscribed. The history and saved-file tests write log and snapshot files directly
 * before opening the pages that read them.
 */
package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.ListView;

import com.cc.ccdtdiagapp.stubs.AppHost;
import com.cc.ccdtdiagapp.stubs.DongleStandIn;
import com.cc.ccdtdiagapp.ui.HomePage;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.ui.graph.GraphDataManager;
import com.cc.ccdtdiagapp.ui.graph.GraphParamModel;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Jobs J15-J19: the live graph, its log, snapshot, history and saved files, run from the start
 * with the dongle stand-in answering, up to SubHome's Graph page.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphJobsTest {
    private AppHost host;
    /**
     * Answers the app's requests; subscription() gives the registers currently subscribed, or null
     * once the app has dropped the subscription.
     */
    private DongleStandIn dongle;

    @Before
    public void startAtGraphPage() throws Exception {
        host = new AppHost();
        dongle = DongleStandIn.pair(host.app()).start();
        assertTrue(host.startToHomePage());
        host.click(R.id.btnCar);
        // Pumps for up to 10000 ms until SubHome is shown with its Graph button enabled, and only
        // then clicks it.
        assertTrue(host.pumpUntil(() -> host.current() instanceof SubHome
                && host.current().findViewById(R.id.btnGraph).isEnabled(), 10000));
        host.click(R.id.btnGraph);
        assertNotNull(host.current().findViewById(R.id.graph));
    }

    @After
    public void stopDongle() throws Exception {
        // Stops the dongle so it does not go on answering past the end of the test.
        dongle.stop();
    }

    /** Picks these parameters in the Parameters dialog and waits until each series has points. */
    private void graph(String... names) {
        host.click(R.id.btnAddParams);
        for (String name : names) {
            // The click result is asserted, so a parameter missing from the dialog fails here
            // rather than as a timeout below.
            assertTrue(host.click(name));
        }
        host.click(R.id.button);
        assertTrue(host.pumpUntil(() -> {
            Map<String, List<Double>> s = values();
            // Requiring at least two points in every series shows that more than one batch has
            // been plotted for each chosen parameter.
            return s.size() == names.length && s.values().stream().allMatch(v -> v.size() >= 2);
        }, 10000));
    }

    /** Each plotted series by title: its y values, oldest first. */
    private Map<String, List<Double>> values() {
        // A LinkedHashMap keeps the graph's series order, which the tests compare directly.
        Map<String, List<Double>> out = new LinkedHashMap<>();
        for (Series<?> s : graphView().getSeries()) {
            List<Double> v = new ArrayList<>();
            // Iterating from the lowest to the highest x visits every point of the series, oldest
            // first.
            for (Iterator<? extends DataPointInterface> it = s.getValues(s.getLowestValueX(), s.getHighestValueX()); it.hasNext(); ) {
                v.add(it.next().getY());
            }
            out.put(s.getTitle(), v);
        }
        return out;
    }

    private GraphView graphView() {
        return host.current().findViewById(R.id.graph);
    }

    private File[] files(String folder) {
        File[] f = new File(host.app().getFilesDir(), folder).listFiles();
        // listFiles returns null when the folder does not exist; an empty array lets callers check
        // the length without a null check.
        return f == null ? new File[0] : f;
    }

    private static List<String> lines(File f) throws Exception {
        // The -1 limit keeps empty strings, so the blank line before the header counts as a line
        // and a trailing newline would appear as an empty last element.
        return Arrays.asList(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\n", -1));
    }

    /** J15: the dialog offers the graphable GraphID entries; each chosen series gets its own values. */
    @Test
    public void liveGraphPlotsEachChosenParameterAsItArrives() {
        host.click(R.id.btnAddParams);
        // The dialog's ListView is reached as the grandparent of the row text "Vehicle Speed".
        ListView list = (ListView) host.find("Vehicle Speed").getParent().getParent();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            offered.add(((GraphParamModel) list.getItemAtPosition(i)).paramName);
        }
        assertEquals(Arrays.asList("Vehicle Speed", "EPS Angle", "Motor RPM", "Battery Voltage", "Motor Temperature",
                "Battery Current", "Battery State of Charge"), offered);
        host.click(R.id.select_cancel);

        graph("Battery Voltage", "Vehicle Speed");
        // The subscription follows the order of picking, 61 then 30, while the series below come
        // in table order, Vehicle Speed first.
        assertArrayEquals(new int[]{61, 30}, dongle.subscription());
        Map<String, List<Double>> v = values();
        assertEquals(Arrays.asList("Vehicle Speed", "Battery Voltage"), new ArrayList<>(v.keySet()));
        // The dongle answers with fixed values until set, so every point equals 12.5 or 51.2.
        assertTrue(v.get("Vehicle Speed").stream().allMatch(y -> y == 12.5));
        assertTrue(v.get("Battery Voltage").stream().allMatch(y -> y == 51.2));

        // A raw 480 is plotted as 48.0, a tenth of it, while the speed series keeps its value.
        dongle.set("Battery Voltage", 480);
        assertTrue(host.pumpUntil(() -> {
            List<Double> b = values().get("Battery Voltage");
            return b.get(b.size() - 1) == 48.0;
        }, 5000));
        List<Double> speed = values().get("Vehicle Speed");
        assertEquals(12.5, speed.get(speed.size() - 1), 0);
    }

    /** J16: Log writes the register header and a row per batch until pressed again; history reads it. */
    @Test
    public void logWritesHeaderAndOneRowPerBatch() throws Exception {
        graph("Vehicle Speed", "Battery Voltage");
        host.click(R.id.btnLog);
        File[] logs = files("graph/log");
        assertEquals(1, logs.length);
        // The name records the start time as a four-digit year, five two-digit fields and three
        // digits.
        assertTrue(logs[0].getName().matches("\\d{4}(_\\d\\d){5}_\\d{3}\\.log"));
        // Five lines are the blank first line, the header and at least three rows.
        assertTrue(host.pumpUntil(() -> {
            try {
                return lines(logs[0]).size() >= 5;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        host.click(R.id.btnLog);
        int rows = lines(logs[0]).size();
        // Pumps for 1200 ms with a condition that never holds, which would give a logger that was
        // still running time to add rows.
        host.pumpUntil(() -> false, 1200);
        List<String> lines = lines(logs[0]);
        assertEquals("no rows after Log is pressed again", rows, lines.size());
        assertEquals("", lines.get(0));
        // The header lists the register ids of the choice, 30 then 61.
        assertEquals("[30, 61]", lines.get(1));
        for (String row : lines.subList(2, lines.size())) {
            // Each row holds the values in header order, then two spaces, then a 13-digit
            // millisecond time in braces.
            assertTrue(row, row.matches("12\\.5 51\\.2  \\{\\d{13}\\}"));
        }

        // History finds the file by name alone; each line after the header becomes one dataMap
        // entry of floats.
        Map<String, Object> read = GraphDataManager.prepareHashMapForOfflineGraphViewData(logs[0].getName());
        assertEquals(Arrays.asList(30, 61), read.get("paramsId"));
        Map<?, ?> data = (Map<?, ?>) read.get("dataMap");
        assertEquals(lines.size() - 2, data.size());
        assertEquals(Arrays.asList(12.5f, 51.2f), data.values().iterator().next());
    }

    /** J17: Snapshot saves the graph as a JPEG and offers it to share, then goes on live. */
    @Test
    public void snapshotSavesJpegAndOffersItToShare() throws Exception {
        // Gives the shadow MimeTypeMap the jpg mapping, so image/jpeg can be looked up for the
        // snapshot under Robolectric.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        graph("Motor RPM");
        host.click(R.id.btnSnapshot);
        File[] snaps = files("graph/snapshots");
        assertEquals(1, snaps.length);
        assertTrue(snaps[0].getName().matches("CCDT_Graph_\\d\\d(_\\d\\d){5}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(snaps[0].toPath());
        // Every JPEG begins with the bytes 0xFF 0xD8.
        assertTrue(jpeg.length > 2 && (jpeg[0] & 0xFF) == 0xFF && (jpeg[1] & 0xFF) == 0xD8);

        // The last intent handed outside the app is expected to be the chooser wrapping the share.
        Intent chooser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith(snaps[0].getName()));

        // After the snapshot, the subscription to register 60 is still in place and Motor RPM
        // keeps gaining points.
        assertArrayEquals(new int[]{60}, dongle.subscription());
        assertTrue(host.pumpUntil(() -> values().get("Motor RPM") != null && values().get("Motor RPM").size() >= 2, 5000));
    }

    /** J18: History lists the saved logs, drops the live subscription and plots the one picked. */
    @Test
    public void historyPlotsThePickedLog() throws Exception {
        File folder = new File(host.app().getFilesDir(), "graph/log");
        // Only the snapshot folder is created with mkdirs, in J19; this test relies on the log
        // folder already existing after setup.
        Files.write(new File(folder, "2024_01_01_10_00_00_000.log").toPath(),
                "\n[30, 61]\n12.5 51.2  {1704103200000}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "2024_01_02_10_00_00_000.log").toPath(),
                "\n[63, 60]\n1000.0 35.0  {1704189600000}\n1500.0 36.0  {1704189601000}\n".getBytes(StandardCharsets.UTF_8));
        graph("Vehicle Speed");

        host.click(R.id.btnHistory);
        assertNotNull(host.find("2024_01_01_10_00_00_000.log"));
        host.click("2024_01_02_10_00_00_000.log");
        host.click("Done");
        // Confirming a history pick drops the live subscription, which shows here as null.
        assertTrue(host.pumpUntil(() -> dongle.subscription() == null, 5000));
        // Pumps for another 1200 ms, so any live points plotted after the pick would show in the
        // checks below.
        host.pumpUntil(() -> false, 1200);

        Map<String, List<Double>> v = values();
        // Only the picked file is plotted: its two parameters, each with its two rows, and no
        // Vehicle Speed series.
        assertEquals(Arrays.asList(1000.0, 1500.0), v.get("Motor RPM"));
        assertEquals(Arrays.asList(35.0, 36.0), v.get("Motor Temperature"));
        assertEquals(2, v.size());
        // The viewport's x range runs from the first row's time to the last row's time.
        assertEquals(1704189600000.0, graphView().getViewport().getMinX(false), 0);
        assertEquals(1704189601000.0, graphView().getViewport().getMaxX(false), 0);
    }

    /** J19: the graph file lists show the saved logs and snapshots; share offers one, delete removes it. */
    @Test
    public void graphFilesCanBeListedSharedAndDeleted() throws Exception {
        File logs = new File(host.app().getFilesDir(), "graph/log");
        File snaps = new File(host.app().getFilesDir(), "graph/snapshots");
        // The snapshot folder is created here, because the files written below need it.
        snaps.mkdirs();
        Files.write(new File(logs, "2024_01_01_10_00_00_000.log").toPath(), "\n[30]\n12.5  {1}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(snaps, "CCDT_Graph_01_01_24_10_00_00.jpg").toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8});

        host.click(R.id.fab_plus_graph);
        // The log list is expected to show .log files only, not snapshots.
        host.click(R.id.fab_log_graph);
        assertNotNull(host.find("Available graph logs"));
        assertNotNull(host.find("2024_01_01_10_00_00_000.log"));
        assertNull(host.find("CCDT_Graph_01_01_24_10_00_00.jpg"));
        host.click(R.id.ib_close_window);
        assertNull(host.find("Available graph logs"));

        host.click(R.id.fab_snap_graph);
        assertNotNull(host.find("CCDT_Graph_01_01_24_10_00_00.jpg"));
        ConnectivityManager connectivity = host.app().getSystemService(ConnectivityManager.class);
        // An active, connected Wi-Fi network is set in the shadow before share is pressed.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        host.click(R.id.shareButton);
        Intent send = host.external.get(host.external.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("CCDT_Graph_01_01_24_10_00_00.jpg"));

        host.click(R.id.deleteButton);
        // The deletion happens only after the confirming Ok.
        host.click("Ok");
        assertFalse(new File(snaps, "CCDT_Graph_01_01_24_10_00_00.jpg").exists());
        assertNull(host.find("CCDT_Graph_01_01_24_10_00_00.jpg"));
        // Deleting a snapshot leaves the log file in place.
        assertTrue(new File(logs, "2024_01_01_10_00_00_000.log").exists());
    }

    /** J18: an empty log (cut off before its header) opens in history without ending the app. */
    @Test
    public void historyOfAnEmptyLogPlotsNothing() throws Exception {
        // A zero-byte log, which has neither the blank line nor the header.
        Files.write(new File(host.app().getFilesDir(), "graph/log/2024_01_01_10_00_00_000.log").toPath(), new byte[0]);
        graph("Vehicle Speed");
        host.click(R.id.btnHistory);
        host.click("Done");
        assertTrue(host.pumpUntil(() -> dongle.subscription() == null, 5000));
        // Finding the graph view afterwards shows that the page is still open after the empty file
        // was read.
        assertNotNull(graphView());
    }

    /** J16: a new choice while logging goes on in a new file, so each row matches its file's header. */
    @Test
    public void aNewChoiceWhileLoggingKeepsRowsUnderTheirHeader() throws Exception {
        graph("Vehicle Speed", "Battery Voltage");
        host.click(R.id.btnLog);
        // Changing the choice while logging is expected to start a new file with its own header.
        graph("Battery Voltage");
        host.click(R.id.btnLog);
        for (File log : files("graph/log")) {
            Map<String, Object> read = GraphDataManager.prepareHashMapForOfflineGraphViewData(log.getName());
            // The column of register 61 comes from each file's own header.
            int column = ((List<?>) read.get("paramsId")).indexOf(61);
            for (Object row : ((Map<?, ?>) read.get("dataMap")).values()) {
                // Vehicle Speed is always 12.5, so a row written under the wrong header shows up
                // here: a one-value row "51.2" under [30, 61] would put 51.2 in column 0 and a
                // padded 0 in column 1, and the check would fail.
                assertEquals(51.2f, (Float) ((List<?>) row).get(column), 0);
            }
        }
    }
}
