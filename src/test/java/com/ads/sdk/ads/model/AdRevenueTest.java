/*
 * Follows ad revenue from three banners, one MAX interstitial and one ironSource rewarded video to
 * every sink: the game callback, Adjust ad revenue, Firebase revenue events, Adjust placement and
 * cohort events, and HistoricData. Saved user data holds earlier banner counts and event counters,
 * so the first type-1 banner event includes earlier revenue. Type-3 metrics are computed by hand
 * at a fixed time and at 29 and 30 seconds later. Only the 30-second step adds a type-3 event.
 */
package com.ads.sdk.ads.model;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustStandIn;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.mediation.ads.MaxAdsStandIn;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRevenueTest {
    private static final String App = Constants.QtonzMatchQuestApp;

    @Test
    public void adRevenueReachesGameAdjustFirebaseAndHistory() throws Exception {
        Map<String, String> units = ApplovinAdUnits.ApplovinAdUnitsMap.get(App);
        for (String banner : Arrays.asList("banner_ad_1_max", "banner_ad_2_max", "banner_ad_3_max")) {
            // Each banner is 0.125, so the three startup loads add 0.375 and a CPM of 125 each.
            MaxAdsStandIn.setRevenue(units.get(banner), 0.125);
        }
        MaxAdsStandIn.setRevenue(units.get("interstitial_ad_1_max"), 0.25);
        IronSourceStandIn.setRevenue("rewarded_video", 0.5);
        // The runtime switch entry is written before start, so it is in place when the ironSource
        // rewarded unit is used.
        Host.writeSdkFile("runtime_data.json", "{\"admon_is_mediation_switch\":{\"builds\":\"42\"}}");
        // An earlier session saw 8 banners, 7 of them since the last banner revenue event.
        String counters = "{\"et1\":{\"banner\":[{\"f\":7,\"s\":0.875},{\"f\":0,\"s\":0}]}}";
        Host.writeSdkFile("user_data.json", new JSONObject().put("userId", "u1")
                .put("installTs", Util.getCurrentTimeStamp()).put("numBnImpsSeen", 8)
                .put("eventsTracker", counters).toString());

        // The three banners load at the start: the 9th, 10th and 11th banner impressions.
        GameActivity game = Host.startGame(App);
        // A time 100000 s ahead fixes the base of the type-3 window, independent of the clock's
        // real value.
        long time = Util.getCurrentTimeStamp() + 100_000;
        // This first type-3 call reports the three banners so far: event3_rev1 0.375.
        EventsTracker.getInstance().computeEventType3Metrics(time, false);
        Host.waitFor(() -> Mediation.getInstance().isInterstitialAdAvailable() && IronSource.isRewardedVideoAvailable());
        Mediation.getInstance().showInterstitialAd();
        // Runs the interstitial's pending work before the rewarded video is requested.
        Host.settle();
        Mediation.getInstance().showRewardedVideoAd();
        // Five records: three banners, the interstitial and the rewarded video.
        Host.waitFor(() -> game.revenues.size() == 5);
        EventsTracker.getInstance().computeEventType3Metrics(time + 29, false);
        // Only the 30 s step fires type 3 again, with 0.25 + 0.5 = 0.75 from the interstitial and
        // rewarded video.
        EventsTracker.getInstance().computeEventType3Metrics(time + 30, false);

        // The arguments in the order the code passes them.
        assertEquals(Arrays.asList("interstitial", "appLovin", "AppLovin", "INTER", units.get("interstitial_ad_1_max"), 0.25, "USD"),
                Arrays.asList(revenue(game, "interstitial")).subList(0, 7));
        // The same seven fields for the ironSource rewarded video: source, network name, ad
        // format, unit id, revenue and currency.
        assertEquals(Arrays.asList("rewarded_video", "ironSource", "stand_in_network", "rewarded_video", "stand_in_network_rewarded_video", 0.5, "USD"),
                Arrays.asList(revenue(game, "rewarded_video")).subList(0, 7));
        List<AdjustAdRevenue> paid = AdjustStandIn.adRevenues();
        assertEquals(5, paid.size());
        // The first three Adjust ad revenues are the banners, with the MAX source and 0.125 each.
        for (AdjustAdRevenue banner : paid.subList(0, 3)) assertEquals("applovin_max_sdk:0.125", banner.getSource() + ":" + banner.getRevenue());
        assertEquals("applovin_max_sdk:0.25:AppLovin:" + units.get("interstitial_ad_1_max") + ":interstitial_ad_1_max", describe(paid.get(3)));
        // Rewarded video revenue goes to Adjust with the ironSource source and the default
        // placement.
        assertEquals("ironsource_sdk:0.5:stand_in_network:rewarded_video:default", describe(paid.get(4)));

        // Type 1: the 10th banner (0.875 + 3 x 0.125), each interstitial and rewarded video. Type 2:
        // the interstitial with the banners since the last, the rewarded video. Type 3: every 30 s.
        assertEquals(Arrays.asList("event1_rev1:1.25", "event3_rev1:0.375", "event1_rev1:0.25", "event2_rev1:0.625",
                "event1_rev1:0.5", "event2_rev1:0.5", "event3_rev1:0.75"), firebase(game));

        // After install and DAU: the 10th banner's, the interstitial's and the rewarded video's
        // placement events, each followed by the cohort events its revenue reached on day 1:
        // 0.5 at a lifetime revenue of 0.625, then 0.75 and 1 at 1.125.
        List<String> tokens = tokens();
        // The first two tokens are install and DAU; these four are the placement and cohort events
        // in firing order.
        assertEquals(Arrays.asList("f35ksn", "wu6dws", "ip06nl", "unp22f"), tokens.subList(2, 6));
        // The rest are sorted first because their relative order is not fixed.
        assertEquals(Arrays.asList("ivpo3k", "lwdtjj"), sorted(tokens.subList(6, tokens.size())));

        HistoricData history = HistoricData.getInstance();
        // History stores CPM (revenue times 1000) per ad type: 0.125 gives 125, 0.25 gives 250 and
        // 0.5 gives 500.
        assertEquals(Arrays.asList(125.0, 125.0, 125.0), history.getCpmDataForAdType("banner", 5));
        assertEquals(Arrays.asList(250.0), history.getCpmDataForAdType("interstitial", 5));
        assertEquals(Arrays.asList(500.0), history.getCpmDataForAdType("rewarded_video", 5));
        // Lifetime revenue 1.125 = 3 x 0.125 + 0.25 + 0.5; the 0.875 in the saved counters is not
        // part of it.
        assertEquals(1.125, history.getLifeTimeRevenueEarned(), 1e-9);
    }

    /**
     * Returns the first revenue record whose first element is the ad type; the revenue list holds
     * one record per paid ad.
     */
    private static Object[] revenue(GameActivity game, String adType) {
        for (Object[] revenue : game.revenues) if (revenue[0].equals(adType)) return revenue;
        throw new AssertionError("no revenue for " + adType);
    }

    private static String describe(AdjustAdRevenue r) {
        return r.getSource() + ":" + r.getRevenue() + ":" + r.getAdRevenueNetwork() + ":" + r.getAdRevenueUnit() + ":" + r.getAdRevenuePlacement();
    }

    /**
     * Keeps only the game calls prefixed "firebase:" and drops that 9-character prefix.
     */
    private static List<String> firebase(GameActivity game) {
        List<String> list = new ArrayList<>();
        for (String call : game.calls) if (call.startsWith("firebase:")) list.add(call.substring(9));
        return list;
    }

    private static List<String> tokens() {
        List<String> list = new ArrayList<>();
        for (AdjustEvent event : AdjustStandIn.events()) list.add(event.getToken());
        return list;
    }

    /**
     * Sorts a copy in natural order, so the caller's sublist is left unchanged.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
