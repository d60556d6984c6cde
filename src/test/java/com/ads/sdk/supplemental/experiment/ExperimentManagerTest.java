package com.ads.sdk.supplemental.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    private static final String EXP = ExperimentConstants.ExpBigBreakAds;

    private BackendStandIn backend;
    private GameActivity game;

    @Test
    public void variantIsAllocatedKeptAndReallocatedAcrossSessions() throws Exception {
        // User "u139" hashes to bucket 56 with ts 100, and to bucket 55 with ts 200.
        Host.writeSdkFile("user_data.json", "{\"userId\":\"u139\",\"installTs\":" + Util.getCurrentTimeStamp() + "}");
        backend = BackendStandIn.start();
        game = Host.startSdk(Constants.QtonzBibleTileMatchApp);

        // Buckets 0-39, 40-69, 70-99: bucket 56 is variant 1.
        session("1", "100", "", "40_30_30");
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
        Host.waitFor(() -> read("trackings.json").contains(":experiment:"));
        assertTrue(read("trackings.json").contains(":" + EXP + ":1:1:1::1:"));

        // A new ev keeps the layout and only moves the buckets variant 0 gave up (20-39) to variant 2.
        restart();
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
        session("2", "100", "", "20_30_50");
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
        assertEquals(EXP + ":2:100::20_30_50:1:56:0=" + range(0, 19) + "^1=" + range(40, 69)
                + "^2=" + range(70, 99) + "_" + range(20, 39), userExp());

        // A new ts rehashes (bucket 55) into a fresh layout: 0-19, 20-49, 50-99.
        restart();
        session("2", "200", "", "20_30_50");
        assertEquals(2, ExperimentManager.getInstance().getChosenVariant(EXP));
        assertEquals(EXP + ":2:200::20_30_50:2:55:0=" + range(0, 19) + "^1=" + range(20, 49)
                + "^2=" + range(50, 99), userExp());

        // This build's code version switched off: control.
        restart();
        session("3", "200", ExperimentConstants.CodeVersionBigBreakAds, "20_30_50");
        assertEquals(0, ExperimentManager.getInstance().getChosenVariant(EXP));
        Host.waitFor(() -> read("trackings.json").contains(":" + EXP + ":3:1:0:1:2:"));
        assertEquals(4, backend.requestCount("/misc_web_server/experiments/prod/0/qtonz/1001/config.json"));
    }

    /** The server holds this definition; one download, until exp_data.json holds it. */
    private void session(String ev, String ts, String offCv, String info) throws Exception {
        JSONObject definition = new JSONObject().put("ev", ev).put("ts", ts).put("off_cv", offCv).put("info", info);
        backend.putExperimentConfig("qtonz", 1001, new JSONObject().put(EXP, definition).toString());
        ExperimentManager.getInstance().syncToServer(game);
        Host.waitFor(() -> userExp().startsWith(EXP + ":" + ev + ":" + ts + ":" + offCv + ":"));
    }

    /** A new launch: a fresh ExperimentManager that loads exp_data.json. */
    private void restart() throws Exception {
        Field instance = ExperimentManager.class.getDeclaredField("experimentManager");
        instance.setAccessible(true);
        instance.set(null, null);
        ExperimentManager.getInstance().initialise(game);
        Host.settle();
    }

    private static String userExp() {
        String data = read("exp_data.json");
        try {
            return data.isEmpty() ? "" : new JSONObject(data).optString("userExp");
        } catch (Exception e) {
            return "";
        }
    }

    private static String read(String name) {
        try {
            return Host.readSdkFile(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String range(int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i <= to; i++) text.append(i == from ? "" : "_").append(i);
        return text.toString();
    }
}
