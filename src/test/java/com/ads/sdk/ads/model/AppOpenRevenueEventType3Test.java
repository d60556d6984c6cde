/*
 * Checks that app-open revenue is reported by one type-3 Firebase event and is not reported again
 * by later type-3 runs. An interstitial and an app-open ad are shown, and five revenue records are
 * awaited. Type 3 is then computed three times, 30 seconds apart. Exactly one event3 call is
 * expected.
 */
package com.ads.sdk.ads.model;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.mediation.ads.MaxAdsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppOpenRevenueEventType3Test {

    @Test
    public void appOpenRevenueIsReportedByOneType3FireOnly() throws Exception {
        String app = Constants.QtonzMatchQuestApp;
        // Only the app-open unit gets a revenue; the other ads earn 0.001 each.
        MaxAdsStandIn.setRevenue(ApplovinAdUnits.ApplovinAdUnitsMap.get(app).get(ApplovinAdUnits.AppOpen1AdName), 0.5);
        GameActivity game = Host.startGame(app);
        Mediation mediation = Mediation.getInstance();
        Host.waitFor(() -> mediation.isInterstitialAdAvailable() && mediation.isAppOpenAdAvailable());
        mediation.showInterstitialAd();
        Host.settle();
        mediation.showAppOpenAd();
        Host.waitFor(() -> game.count("onAppOpenAdHidden") == 1);
        // Three banners and the interstitial at 0.001 each, and the app-open ad.
        Host.waitFor(() -> game.revenues.size() == 5);

        // Type 3 is fired at a fixed base time, then 30 and 60 s later; only the first has
        // unreported revenue.
        long time = Util.getCurrentTimeStamp() + 100_000;
        EventsTracker.getInstance().computeEventType3Metrics(time, false);
        EventsTracker.getInstance().computeEventType3Metrics(time + 30, false);
        EventsTracker.getInstance().computeEventType3Metrics(time + 60, false);

        // 0.504 = 3 banners x 0.001 + interstitial 0.001 + app open 0.5.
        assertEquals(1, game.calls.stream().filter(call -> call.startsWith("firebase:event3_rev1:0.504")).count());
        // Counts every event3 call, so a later type-3 run that resent the app-open revenue would
        // fail here.
        assertEquals(1, game.calls.stream().filter(call -> call.startsWith("firebase:event3")).count());
    }
}
