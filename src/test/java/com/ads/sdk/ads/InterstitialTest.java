/*
 * Gives one MAX unit revenue 0.005 (CPM 5), above ironSource at 2 and the other MAX units at 1,
 * and turns ironSource on through build 42. It checks that three shows in a row pick the best
 * offer: the unit, then its reload, then ironSource once the unit's CPM drops to 0.5.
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
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    @Test
    public void higherCpmUnitShownAcrossNetworksAndReloadedAfterHidden() throws Exception {
        // The unit whose revenue the test raises and then lowers.
        String unit = ApplovinAdUnits.ApplovinAdUnitsMap.get(Constants.QtonzBibleTileMatchApp).get(ApplovinAdUnits.Interstitial2AdName);
        // CPMs: this MAX unit 5, ironSource 2, the other MAX units 1.
        MaxAdsStandIn.setRevenue(unit, 0.005);
        // "40_42" lists build 42, so ironSource starts alongside MAX.
        Host.writeSdkFile("runtime_data.json", "{\"admon_is_mediation_switch\":{\"builds\":\"40_42\"}}");
        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);
        Mediation mediation = Mediation.getInstance();
        Host.waitFor(() -> IronSourceStandIn.isInitialised() && IronSource.isInterstitialReady());
        assertTrue(mediation.isInterstitialAdAvailable());

        assertTrue(mediation.showInterstitialAd());
        awaitShows(game, 1);
        assertTrue(shows(game).get(0).contains(unit));

        // The unit loads again once hidden, still the best: shown again. Its next fill drops to 0.5.
        MaxAdsStandIn.setRevenue(unit, 0.0005);
        assertTrue(mediation.showInterstitialAd());
        awaitShows(game, 2);
        assertTrue(shows(game).get(1).contains(unit));

        // Now ironSource pays best.
        assertTrue(mediation.showInterstitialAd());
        awaitShows(game, 3);
        assertTrue(shows(game).get(2).contains("ironSource"));
        // ironSource loads again once its ad has been shown.
        Host.waitFor(IronSource::isInterstitialReady);
    }

    /** The game's revenue records of interstitial impressions, oldest first. */
    private static List<List<Object>> shows(GameActivity game) {
        // Each revenue record is an array turned into a list; only those containing "interstitial"
        // are kept, in order of arrival.
        return game.revenues.stream().map(Arrays::asList).filter(r -> r.contains("interstitial")).collect(Collectors.toList());
    }

    private static void awaitShows(GameActivity game, int shows) {
        Host.waitFor(() -> game.count("onInterstitialAdDisplayed") == shows
                && game.count("onInterstitialAdHidden") == shows && shows(game).size() == shows);
        // No show may come through as a rewarded video.
        assertEquals(0, game.count("onVideoAdHidden:true") + game.count("onVideoAdHidden:false"));
    }
}
