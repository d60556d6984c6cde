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


import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExperimentManagerTest {
    private static final String EXP = ExperimentConstants.ExpBigBreakAds;

    private BackendStandIn backend;
    private GameActivity game;
    private String defined;

    @Test
    public void variantIsAllocatedKeptAndReallocatedAcrossLaunches() throws Exception {
        // User "u139" hashes to bucket 56 with ts 100, and to bucket 55 with ts 200.
        Host.writeSdkFile("user_data.json", "{\"userId\":\"u139\",\"installTs\":" + Util.getCurrentTimeStamp() + "}");
        backend = BackendStandIn.start();
        game = Host.startSdk(Constants.QtonzBibleTileMatchApp);

        // Buckets 0-39, 40-69, 70-99: bucket 56 is variant 1.
        define("1", "100", "", "40_30_30");
        download();
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
        Host.waitFor(() -> read("trackings.json").contains(":" + EXP + ":1:1:1::1:"));

        // A new ev keeps the layout and only moves the buckets variant 0 gave up (20-39) to variant 2.
        define("2", "100", "", "20_30_50");
        relaunch();
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
        download();
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
        assertEquals(EXP + ":2:100::20_30_50:1:56:0=" + range(0, 19) + "^1=" + range(40, 69)
                + "^2=" + range(70, 99) + "_" + range(20, 39), userExp());

        // A new ts rehashes (bucket 55) into a fresh layout: 0-19, 20-49, 50-99.
        define("2", "200", "", "20_30_50");
        relaunch();
        download();
        assertEquals(2, ExperimentManager.getInstance().getChosenVariant(EXP));
        assertEquals(EXP + ":2:200::20_30_50:2:55:0=" + range(0, 19) + "^1=" + range(20, 49)
                + "^2=" + range(50, 99), userExp());

        // This build's code version switched off: control.
        define("3", "200", ExperimentConstants.CodeVersionBigBreakAds, "20_30_50");
        relaunch();
        download();
        assertEquals(0, ExperimentManager.getInstance().getChosenVariant(EXP));
        Host.waitFor(() -> read("trackings.json").contains(":" + EXP + ":3:1:0:1:2:"));

        // Only off_cv changes: the layout stays, and the switch is lifted.
        define("3", "200", "", "20_30_50");
        relaunch();
        download();
        assertEquals(2, ExperimentManager.getInstance().getChosenVariant(EXP));

        // Only info changes: variant 2 gives its top buckets (70-99) to variant 0.
        define("3", "200", "", "50_30_20");
        relaunch();
        download();
        assertEquals(EXP + ":3:200::50_30_20:2:55:0=" + range(0, 19) + "_" + range(70, 99) + "^1=" + range(20, 49)
                + "^2=" + range(50, 69), userExp());
    }

    /** The server's definition from now on. */
    private void define(String ev, String ts, String offCv, String info) throws Exception {
        JSONObject definition = new JSONObject().put("ev", ev).put("ts", ts).put("off_cv", offCv).put("info", info);
        backend.putExperimentConfig("qtonz", 1001, new JSONObject().put(EXP, definition).toString());
        defined = EXP + ":" + ev + ":" + ts + ":" + offCv + ":" + info + ":";
    }

    /** A sync, until exp_data.json holds the defined experiment. */
    private void download() {
        ExperimentManager.getInstance().syncToServer(game);
        Host.waitFor(() -> userExp().startsWith(defined));
    }

    /** A new launch: a fresh ExperimentManager that loads exp_data.json. */
    private void relaunch() throws Exception {
        Host.forget(ExperimentManager.class, "experimentManager");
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
