/*
 * Checks that a rewarded request is served by whichever ready ad has the highest CPM,
 * interstitials included, and that each close reports a reward. Revenues are set per unit, where
 * CPM is revenue times 1000. The runtime data file gets its mediation switch entry before start,
 * and the test waits until ironSource has both ad types ready. Three showRewardedVideoAd calls
 * follow. After each one, awaitRewardedClose waits for the matching display, close and revenue
 * record and returns that record so the serving source can be checked.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.mediation.ads.MaxAdsStandIn;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest {

    @Test
    public void bestCpmUnitFillsRewardedRequestAndCloseReportsReward() throws Exception {
        Map<String, String> ids = ApplovinAdUnits.ApplovinAdUnitsMap.get(Constants.QtonzBibleTileMatchApp);
        String maxInterstitial = ids.get(ApplovinAdUnits.Interstitial2AdName);
        String maxRewarded1 = ids.get(ApplovinAdUnits.RewardedVideo1AdName);
        String maxRewarded2 = ids.get(ApplovinAdUnits.RewardedVideo2AdName);
        // CPMs: ironSource interstitial 5, MAX interstitial 3, MAX rewarded 2, ironSource rewarded 0.5.
        IronSourceStandIn.setRevenue("interstitial", 0.005);
        // 0.0005 gives ironSource rewarded a CPM of 0.5, below every other unit, so it should
        // never be picked.
        IronSourceStandIn.setRevenue("rewarded_video", 0.0005);
        MaxAdsStandIn.setRevenue(maxInterstitial, 0.003);
        MaxAdsStandIn.setRevenue(maxRewarded1, 0.002);
        MaxAdsStandIn.setRevenue(maxRewarded2, 0.002);
        // The runtime switch is written before startGame so it is read at startup.
        Host.writeSdkFile("runtime_data.json", "{\"admon_is_mediation_switch\":{\"builds\":\"40_42\"}}");
        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);
        Mediation mediation = Mediation.getInstance();
        Host.waitFor(() -> IronSource.isInterstitialReady() && IronSource.isRewardedVideoAvailable());
        assertTrue(mediation.isRewardedVideoAdAvailable());
        // The interstitials reload at CPM 0.1 after their show.
        IronSourceStandIn.setRevenue("interstitial", 0.0001);
        // Lowering both interstitial revenues now only affects their reloads, so each interstitial
        // serves once and then drops below the MAX rewarded units' CPM 2.
        MaxAdsStandIn.setRevenue(maxInterstitial, 0.0001);

        // The ironSource interstitial stands in, then the MAX one, then a MAX rewarded ad.
        assertTrue(mediation.showRewardedVideoAd());
        List<Object> shown = awaitRewardedClose(game, 1);
        assertTrue(shown.contains("ironSource"));
        assertTrue(mediation.showRewardedVideoAd());
        shown = awaitRewardedClose(game, 2);
        assertTrue(shown.contains(maxInterstitial));
        assertTrue(mediation.showRewardedVideoAd());
        shown = awaitRewardedClose(game, 3);
        // Both MAX rewarded units have the same revenue, so either may serve.
        assertTrue(shown.contains(maxRewarded1) || shown.contains(maxRewarded2));

        // Interstitials that serve a rewarded request must report through the video callbacks
        // only, never the interstitial ones.
        assertEquals(0, game.count("onInterstitialAdDisplayed") + game.count("onInterstitialAdHidden"));
    }

    /** Waits for the n-th rewarded close (reported as rewarded) and returns its revenue record. */
    private static List<Object> awaitRewardedClose(GameActivity game, int n) {
        // All three counts must reach n, because the display, the rewarded close and the revenue
        // record can arrive in any order.
        Host.waitFor(() -> game.count("onVideoAdDisplayed") == n && game.count("onVideoAdHidden:true") == n
                && game.revenues.stream().filter(r -> Arrays.asList(r).contains("rewarded_video")).count() == n);
        // A close reported as not rewarded would fail the test at once instead of timing out.
        assertEquals(0, game.count("onVideoAdHidden:false"));
        // skip(n - 1) picks the n-th rewarded_video record in arrival order; earlier ones belong
        // to earlier shows.
        return game.revenues.stream().map(Arrays::asList).filter(r -> r.contains("rewarded_video")).skip(n - 1).findFirst().get();
    }
}
