/*
 * Checks that ExperimentManager keeps a variant chosen from a server download even when the saved
 * exp_data.json is only read after it. The test saves a user and an experiment state, then starts
 * the SDK. It pauses the common ForkJoinPool so the file load waits in the queue, and forgets the
 * singleton to act as a new launch. It then syncs and pumps the main looper until variant 1
 * appears. Releasing the pool lets the delayed file read run, and the last assertion requires that
 * this read does not bring back the saved variant 0.
 */
package com.ads.sdk.supplemental.experiment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Semaphore;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ExperimentSlowLoadTest {
    private static final String EXP = ExperimentConstants.ExpBigBreakAds;

    @Test
    public void aVariantDownloadedBeforeTheFileIsReadIsKept() throws Exception {
        // Written before the start, so the SDK finds an existing user whose install time is now.
        Host.writeSdkFile("user_data.json", "{\"userId\":\"u139\",\"installTs\":" + Util.getCurrentTimeStamp() + "}");
        BackendStandIn backend = BackendStandIn.start();
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        // The saved variant 0 (ts 100); the server's ts 200 puts bucket 55 in variant 1 (50-99).
        Host.writeSdkFile("exp_data.json", new JSONObject().put("userExp", EXP + ":1:100::50_50:0:56:0=0^1=50").toString());
        JSONObject definition = new JSONObject().put("ev", "1").put("ts", "200").put("off_cv", "").put("info", "50_50");
        backend.putExperimentConfig("qtonz", 1001, new JSONObject().put(EXP, definition).toString());

        // A new launch on a slow device: the download is answered before the file is read.
        Semaphore pool = Host.pausePool();
        Host.forget(ExperimentManager.class, "experimentManager");
        ExperimentManager.getInstance().initialise(game);
        ExperimentManager.getInstance().syncToServer(game);
        long deadline = System.currentTimeMillis() + 10_000;
        // Polls for up to 10 seconds, idling the main looper on each pass because the download's
        // answer is delivered through it. Host.waitFor is not used here because its settle awaits
        // quiescence of the pool, which stays busy while paused.
        while (ExperimentManager.getInstance().getChosenVariant(EXP) != 1 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));

        Host.resumePool(pool);
        // Asked again once the queued file read has run.
        assertEquals(1, ExperimentManager.getInstance().getChosenVariant(EXP));
    }
}
