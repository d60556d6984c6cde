package com.ads.sdk.ads;

import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PartialAdUnitsTest {

    @Test
    public void anAppWithOnlySomeUnitsServesTheOnesItHas() throws Exception {
        // This app's config keeps only its banner and its second rewarded unit: no interstitial
        // or app-open holder is built, and the first rewarded name has no unit.
        ApplovinAdUnits.ApplovinAdUnitsMap.get(Constants.AppGuruzCandySortApp).keySet()
                .retainAll(List.of(ApplovinAdUnits.Banner1AdName, ApplovinAdUnits.RewardedVideo2AdName));
        GameActivity game = Host.startGame(Constants.AppGuruzCandySortApp);
        Mediation mediation = Mediation.getInstance();

        assertTrue(mediation.isRewardedVideoAdAvailable());
        assertTrue(mediation.showRewardedVideoAd());
        Host.waitFor(() -> game.count("onVideoAdHidden:true") == 1);
    }
}
