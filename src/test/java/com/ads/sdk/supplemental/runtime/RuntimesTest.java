/*
 * Tests how Runtimes handles its config. At start it serves runtime_data.json without a download,
 * and syncToServer then fetches the server config. A second sync within 10 minutes sends no
 * request, and a new launch reads the downloaded config back from the file. Requests are counted
 * by BackendStandIn per path.
 */
package com.ads.sdk.supplemental.runtime;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class RuntimesTest {
    /**
     * Paths counted by the test backend; both carry the app key and number given to
     * putRuntimeConfig and putExperimentConfig.
     */
    private static final String CONFIG_PATH = "/misc_web_server/runtimes/prod/0/qtonz/1001/config.json";
    private static final String EXPERIMENTS_PATH = "/misc_web_server/experiments/prod/0/qtonz/1001/config.json";

    @Test
    public void configIsReadBackAtStartDownloadedAtMostEvery10MinutesAndCached() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        backend.putRuntimeConfig("qtonz", 1001, "{\"aro_events\":{\"on\":1},\"flag\":true}");
        Host.writeSdkFile("runtime_data.json", "{\"aro_events\":{\"on\":0}}");

        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        Runtimes runtimes = Runtimes.getInstance();
        assertEquals("{\"on\":0}", runtimes.getRuntimeData(RuntimeConstants.RuntimeAROEvents));
        // No request at this point shows the value came from the file, not from a download.
        assertEquals(0, backend.requestCount(CONFIG_PATH));

        runtimes.syncToServer(game);
        Host.waitFor(() -> runtimes.getRuntimeData(RuntimeConstants.RuntimeAROEvents).equals("{\"on\":1}"));
        // A missing key and "flag" both answer an empty string. "flag" is in the server config, so
        // not every key the server sends is served.
        assertEquals("", runtimes.getRuntimeData("missing"));
        assertEquals("", runtimes.getRuntimeData("flag"));

        // Within 10 minutes: no download. An experiments download through the same queue marks the
        // time by which one would have arrived.
        backend.putRuntimeConfig("qtonz", 1001, "{\"aro_events\":{\"on\":2}}");
        runtimes.syncToServer(game);
        ExperimentManager.getInstance().syncToServer(game);
        // Waiting for the experiments request and then settling gives any runtime request the same
        // chance to go out, so the count of 1 below shows that none did.
        Host.waitFor(() -> backend.requestCount(EXPERIMENTS_PATH) == 1);
        Host.settle();
        assertEquals(1, backend.requestCount(CONFIG_PATH));

        // The next launch reads the downloaded config back from runtime_data.json.
        Host.forget(Runtimes.class, "runtimes");
        // initialise on the fresh instance reads the file in the background, and settle waits for
        // it before the value is read.
        Runtimes.getInstance().initialise(game);
        Host.settle();
        assertEquals("{\"on\":1}", Runtimes.getInstance().getRuntimeData(RuntimeConstants.RuntimeAROEvents));
    }
}
