/*
 * Sets all three MAX interstitial-type units to no fill and keeps ironSource off, then checks the
 * retry timing. With times counted from the start, the first unit refills at 2 s and not at 1.9 s.
 * The second unit failed again at 2 s, so it refills at 6 s and not at 5.9 s. It also checks that
 * a fill pushes availability to the game.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.mediation.ads.MaxAdsStandIn;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.ironsource.mediationsdk.IronSourceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InterstitialRetryTest {

    @Test
    public void unfilledInterstitialRetriesAfterTwoThenFourSeconds() throws Exception {
        Map<String, String> ids = ApplovinAdUnits.ApplovinAdUnitsMap.get(Constants.QtonzBibleTileMatchApp);
        String first = ids.get(ApplovinAdUnits.Interstitial1AdName);
        String second = ids.get(ApplovinAdUnits.Interstitial2AdName);
        MaxAdsStandIn.setNoFill(first, true);
        MaxAdsStandIn.setNoFill(second, true);
        // With the video interstitial unit also unfilled, nothing can fill before the retries, so
        // availability starts false.
        MaxAdsStandIn.setNoFill(ids.get(ApplovinAdUnits.VideoInterstitialAdName), true);
        // Build 42 is not listed: ironSource stays off.
        Host.writeSdkFile("runtime_data.json", "{\"admon_is_mediation_switch\":{\"builds\":\"40_41\"}}");

        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);
        Mediation mediation = Mediation.getInstance();

        assertFalse(IronSourceStandIn.isInitialised());
        // Consent status UNKNOWN counts as granted.
        assertTrue(AppLovinPrivacySettings.hasUserConsent(game));
        assertFalse(AppLovinPrivacySettings.isDoNotSell(game));
        assertFalse(mediation.isInterstitialAdAvailable());

        // Each fill pushes the availability to the game; failed loads do not.
        int fills = availabilityUpdates(game);
        MaxAdsStandIn.setNoFill(first, false);
        // 1900 ms: still before the first retry, so the count is unchanged.
        Host.advance(Duration.ofMillis(1900));
        assertEquals(fills, availabilityUpdates(game));
        // A further 100 ms reaches 2000 ms; the retry fills and pushes one availability update.
        Host.advance(Duration.ofMillis(100));
        assertEquals(fills + 1, availabilityUpdates(game));
        assertTrue(mediation.isInterstitialAdAvailable());

        // The second unit failed again at 2 s: its next try waits 4 s.
        MaxAdsStandIn.setNoFill(second, false);
        // Total time is 5900 ms, still short of the 2 s + 4 s = 6000 ms retry.
        Host.advance(Duration.ofMillis(3900));
        assertEquals(fills + 1, availabilityUpdates(game));
        Host.advance(Duration.ofMillis(100));
        assertEquals(fills + 2, availabilityUpdates(game));
    }

    private static int availabilityUpdates(GameActivity game) {
        // Counts every availability push the game has recorded, whatever its values.
        return (int) game.calls.stream().filter(c -> c.startsWith("availability:")).count();
    }
}
