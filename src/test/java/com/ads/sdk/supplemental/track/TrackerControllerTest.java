package com.ads.sdk.supplemental.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.SdkManager;
import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class TrackerControllerTest {
    private static final String TRACK_PATH = "/track/rest";

    /** Each test is a new launch for the tracker and Adjust (the id_tracking record is sent once per launch). */
    @Before
    public void newLaunch() throws Exception {
        Host.forget(TrackerController.class, "trackerController");
        Host.forget(AdjustBridge.class, "adjustBridge");
    }

    @Test
    public void entriesAreSavedAndSyncedInBatchesOrAllAtOnce() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        Host.writeSdkFile("trackings.json", "{\"td\":\"stored1^stored2\",\"tc\":2}");
        GameActivity game = Host.activity(Constants.QtonzBibleTileMatchApp);
        // An entry that arrives after the start has named the app but before trackings.json is loaded.
        Constants.CurrentAppName = Constants.QtonzBibleTileMatchApp;
        TrackerController tracker = TrackerController.getInstance();
        tracker.updateInPendingTracking("early");

        // Adjust's id_tracking record comes once the ids are read, and syncs everything at once.
        SdkManager.getInstance().initialiseManager(game, game);
        Host.waitFor(() -> backend.syncBatches().size() == 1);
        List<String> first = backend.syncBatches().get(0);
        assertEquals(Arrays.asList("stored1", "stored2", "early"), first.subList(0, 3));
        assertTrue(first.get(3).startsWith("shared:id_tracking:"));
        assertEquals(4, first.size());

        for (String entry : new String[]{"a", "b", "c", "d", "e", "f"}) tracker.updateInPendingTracking(entry);
        Host.waitFor(() -> pending().equals("a^b^c^d^e^f"));

        // A new launch reads them back; a batch sync sends exactly 4 and keeps the rest.
        Host.forget(TrackerController.class, "trackerController");
        TrackerController relaunched = TrackerController.getInstance();
        relaunched.initialise(game);
        Host.settle();
        relaunched.syncPendingTrackingToServer(false);
        Host.waitFor(() -> pending().equals("e^f"));
        assertEquals(Arrays.asList("a", "b", "c", "d"), backend.syncBatches().get(1));

        // syncAll sends all; the server's count drops only those, not one queued meanwhile.
        relaunched.syncPendingTrackingToServer(true);
        relaunched.updateInPendingTracking("g");
        Host.waitFor(() -> pending().equals("g"));
        assertEquals(Arrays.asList("e", "f"), backend.syncBatches().get(2));

        // A rejected sync keeps its entries (a second request goes out only once the first is answered).
        backend.setRejectSyncs(true);
        int requests = backend.requestCount(TRACK_PATH);
        Host.waitFor(() -> {
            relaunched.syncPendingTrackingToServer(true);
            return backend.requestCount(TRACK_PATH) >= requests + 2;
        });
        Host.settle();
        assertEquals("g", pending());
        assertEquals(3, backend.syncBatches().size());
    }

    @Test
    public void syncingGoesOnAfterAnUnexpectedReply() throws Exception {
        // A reply that is not JSON, then one for another action: each sync is over, the entry stays.
        String[] replies = {"<html>busy</html>", "{\"s\":true,\"c\":\"tracker\",\"a\":\"other\"}"};
        BackendStandIn backend = BackendStandIn.start();
        backend.setTrackReply(replies[0]);
        Host.startSdk(Constants.QtonzBibleTileMatchApp);
        TrackerController tracker = TrackerController.getInstance();
        tracker.updateInPendingTracking("a");

        for (String reply : replies) {
            backend.setTrackReply(reply);
            int requests = backend.requestCount(TRACK_PATH);
            Host.waitFor(() -> {
                tracker.syncPendingTrackingToServer(true);
                return backend.requestCount(TRACK_PATH) > requests;
            });
            Host.settle();
        }
        backend.setTrackReply(null);
        Host.waitFor(() -> {
            tracker.syncPendingTrackingToServer(true);
            return backend.trackedEntries().contains("a");
        });
    }

    @Test
    public void appWithoutTrackingQueuesNothing() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        Host.startSdk(Constants.AppGuruzHexaSortApp);
        TrackerController.getInstance().updateInPendingTracking("entry");
        TrackerController.getInstance().syncPendingTrackingToServer(true);
        Host.settle();
        assertEquals("", Host.readSdkFile("trackings.json"));
        assertEquals(0, backend.requestCount(TRACK_PATH));
    }

    private static String pending() {
        try {
            String data = Host.readSdkFile("trackings.json");
            return data.isEmpty() ? "" : new JSONObject(data).optString("td");
        } catch (Exception e) {
            return "";
        }
    }
}
