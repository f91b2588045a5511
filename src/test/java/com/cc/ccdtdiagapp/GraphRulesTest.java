package com.cc.ccdtdiagapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;

import com.cc.ccdtdiagapp.ui.graph.GraphDataManager;
import com.cc.ccdtdiagapp.ui.graph.GraphDataObject;
import com.cc.ccdtdiagapp.ui.graph.GraphLogger;
import com.cc.ccdtdiagapp.ui.graph.GraphParamAdapter;
import com.cc.ccdtdiagapp.ui.graph.GraphParamModel;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;
import com.cc.ccdtdiagapp.utilities.parser.Mapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rules the graph and custom list jobs rest on: the graph value map from a reply, the log
 * format as history reads it, and the custom list's names to registers.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphRulesTest {

    /** A subscribe reply decoded by the app's table becomes one scaled, signed value per parameter. */
    @Test
    public void graphValueMapHoldsEachParameterOfTheReply() {
        // Vehicle Speed 125 (x0.1), EPS Angle -25 (sint, x0.1), Motor Temperature 35 (sint), Battery Current -123
        String reply = Mapper.CCDTValueDecoder_New("CCDT_SubscribeData.json", "CCDT", "DataID", "subscribedata",
                "7D00E7FF2385FF", 30, 40, 63, 70);
        HashMap<String, GraphDataObject> map = GraphDataManager.loadGraphValueAndType(reply);
        assertEquals(4, map.size());
        assertEquals(12.5f, map.get("Vehicle Speed").getGraphValues(), 1e-4);
        assertEquals(-2.5f, map.get("EPS Angle").getGraphValues(), 1e-4);
        assertEquals(35f, map.get("Motor Temperature").getGraphValues(), 0);
        assertEquals(-12.3f, map.get("Battery Current").getGraphValues(), 1e-4);
        long now = System.currentTimeMillis();
        for (GraphDataObject o : map.values()) {
            assertTrue(Math.abs(now - Long.parseLong(o.getObjTimeStamp())) < 5000);
        }

        assertEquals(0f, GraphDataManager.loadGraphValueAndType("{\"Parameters\":{\"Motor RPM\":{\"Value\":\"n/a\"}}}")
                .get("Motor RPM").getGraphValues(), 0);
        assertTrue(GraphDataManager.loadGraphValueAndType(null).isEmpty());
    }

    /** History reads one or more ids from line 2 and a row per line after, padding short rows. */
    @Test
    public void historyReadsTheLogFormat() throws Exception {
        File folder = new File(CCDTDiagApp.getAppContext().getFilesDir(), "graph/log");
        folder.mkdirs();
        Files.write(new File(folder, "one.log").toPath(), "\n[60]\n1000.0  {1000}\n1500.0  {2000}\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "two.log").toPath(), "\n[61, 30]\n12.5 51.2  {3000}\n12.5  {4000}".getBytes(StandardCharsets.UTF_8));

        HashMap<String, Object> one = GraphDataManager.prepareHashMapForOfflineGraphViewData("one.log");
        assertEquals(Arrays.asList(60), one.get("paramsId"));
        Map<?, ?> rows = (Map<?, ?>) one.get("dataMap");
        assertEquals(Arrays.asList("1000", "2000"), new ArrayList<>(rows.keySet()));
        assertEquals(Arrays.asList(1500f), rows.get("2000"));

        HashMap<String, Object> two = GraphDataManager.prepareHashMapForOfflineGraphViewData("two.log");
        assertEquals(Arrays.asList(61, 30), two.get("paramsId"));
        rows = (Map<?, ?>) two.get("dataMap");
        assertEquals(Arrays.asList(12.5f, 51.2f), rows.get("3000"));
        assertEquals(Arrays.asList(12.5f, 0f), rows.get("4000"));

        assertNull(GraphDataManager.prepareHashMapForOfflineGraphViewData("missing.log"));
    }

    /** Watch list rows ("Name:\nvalue") map back to registers; Vehicle Time is two; names map back in table order. */
    @Test
    public void customListNamesMapToRegisters() {
        List<String> rows = Arrays.asList("Vehicle Speed:\n12.50 MPH", "Vehicle Time:\n2024:01:01:01:02:03 UTC", "Motor RPM");
        assertEquals(Arrays.asList(30, 21, 22, 60), AppUtility.getRegisterValueUsingParamName(CCDTDiagApp.getAppContext(), rows));
        assertEquals(Arrays.asList(31),
                AppUtility.getRegisterValueUsingParamName(CCDTDiagApp.getAppContext(), Arrays.asList("Odometer", "No Such", "Motor RPM")));

        assertEquals(Arrays.asList("Vehicle Speed", "Battery Voltage"), AppUtility.getParamNameUsingRegisterValue(Arrays.asList(61, 30)));
    }

    /** The log makes its folder when the folder is not there yet, and writes to it. */
    @Test
    public void logMakesItsFolderOnFirstUse() throws Exception {
        new GraphLogger().Log("\n[60]");
        File[] logs = new File(CCDTDiagApp.getAppContext().getFilesDir(), "graph/log").listFiles();
        assertEquals(1, logs.length);
        assertEquals("\n[60]", new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8));
    }

    /** A parameter that starts checked stays ticked after another is ticked, and both are returned. */
    @Test
    public void preCheckedParameterStaysCheckedAndIsReturned() {
        Context context = CCDTDiagApp.getAppContext();
        GraphParamAdapter adapter = new GraphParamAdapter(new ArrayList<>(Arrays.asList(
                new GraphParamModel("Motor RPM", true), new GraphParamModel("Vehicle Speed", false))), context);
        ListView parent = new ListView(context);
        adapter.getView(1, null, parent).findViewById(R.id.graphParamCheckbox).performClick();
        assertTrue(((CheckBox) adapter.getView(0, null, parent).findViewById(R.id.graphParamCheckbox)).isChecked());
        assertEquals(Arrays.asList("Motor RPM", "Vehicle Speed"), adapter.getCheckedItems());
    }
}
