/*
 * Starts the backend and the game, then checks Adjust's start and app token, the id_tracking sync
 * record, the partner parameters on install, DAU, custom and IAP events, and that Mediation's
 * pause and resume reach Adjust.
 */
package com.ads.sdk.adjust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustStandIn;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.user.User;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
    /**
     * The install token that User.startSession sends on a new user's first start; events() matches
     * recorded events against it.
     */
    private static final String INSTALL = "t2g64l";
    /**
     * The DAU token, sent by User.startSession on the first session of the day.
     */
    private static final String DAU = "6cpn5c";

    @Test
    public void adjustStartsSendsIdsAndEventsAndFollowsTheLifecycle() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);
        assertTrue(AdjustStandIn.isStarted());
        assertEquals("YOUR_ADJUST_APP_TOKEN", AdjustStandIn.appToken());
        String userId = User.getInstance().userData.userId;

        // Install time and both ids known: the id_tracking record is synced at once.
        Host.waitFor(() -> !backend.syncData().isEmpty());
        JSONObject sync = backend.syncData().get(0);
        // The record is colon-separated: field 1 is the type, field 3 the install time, field 4 a
        // 32-digit lowercase hex id and field 5 the advertising id.
        String[] record = sync.getString("td").split(":");
        assertEquals("id_tracking", record[1]);
        assertEquals(User.getInstance().userData.installTimestamp, Long.parseLong(record[3]));
        assertTrue(record[4].matches("[0-9a-f]{32}"));
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(game).getId(), record[5]);
        assertEquals(userId, sync.getString("rid"));
        assertEquals("1001", sync.getString("gid"));

        // Install (once per user) and DAU, with the partner parameters.
        Map<String, String> partner = new HashMap<>();
        partner.put("rid", userId);
        partner.put("gid", "1001");
        partner.put("cli", "0");
        partner.put("b", "" + Host.BUILD_NUMBER);
        partner.put("cn", "qtonz");
        // User.startSession has already sent the install token, so this second call must add
        // nothing and the count stays at 1.
        AdjustBridge.getInstance().triggerEvent(INSTALL);
        assertEquals(1, events(INSTALL).size());
        assertEquals(partner, events(INSTALL).get(0).getPartnerParameters());
        assertEquals(partner, events(DAU).get(0).getPartnerParameters());

        // Unlike the install event, custom events are sent on every call, so two calls give two
        // events.
        AdjustBridge.getInstance().triggerCustomEvent("custom");
        AdjustBridge.getInstance().triggerCustomEvent("custom");
        assertEquals(2, events("custom").size());
        assertEquals(partner, events("custom").get(1).getPartnerParameters());

        // Only the amount is passed, yet the event carries USD as its currency.
        AdjustBridge.getInstance().triggerIapEvent("cxccrd", 1.99);
        assertEquals(1.99, events("cxccrd").get(0).getRevenue(), 1e-9);
        assertEquals("USD", events("cxccrd").get(0).getCurrency());

        // Pausing Mediation also pauses Adjust, and resuming it resumes Adjust.
        Mediation.getInstance().onPause(game);
        assertTrue(AdjustStandIn.isPaused());
        Mediation.getInstance().onResume(game);
        assertFalse(AdjustStandIn.isPaused());
    }

    private static List<AdjustEvent> events(String token) {
        List<AdjustEvent> found = new ArrayList<>();
        for (AdjustEvent event : AdjustStandIn.events()) if (event.getToken().equals(token)) found.add(event);
        return found;
    }
}
