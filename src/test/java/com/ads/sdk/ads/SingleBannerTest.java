/*
 * Checks a single-banner app's banner lifecycle: the view exists but is hidden after a failed
 * first load, and a show call loads again and makes it visible once the fill arrives. A hide call
 * then makes it GONE again.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAdsStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleBannerTest {

    @Test
    public void bannerShowsOnceLoadedAndHides() throws Exception {
        String unit = ApplovinAdUnits.ApplovinAdUnitsMap.get(Constants.QtonzBibleTileMatchApp).get(ApplovinAdUnits.Banner1AdName);
        // The banner unit returns no fill, so the load at startup fails.
        MaxAdsStandIn.setNoFill(unit, true);
        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);
        ViewGroup content = game.findViewById(android.R.id.content);
        // The banner view is added to the content root even though its load failed.
        assertEquals(1, content.getChildCount());
        MaxAdView banner = (MaxAdView) content.getChildAt(0);
        assertEquals(unit, banner.getAdUnitId());
        assertEquals(View.GONE, banner.getVisibility());

        // The first load failed: showing loads again, and the banner appears when the fill arrives.
        MaxAdsStandIn.setNoFill(unit, false);
        assertTrue(Mediation.getInstance().showBannerAd());
        // showBannerAd returns true before the new load completes; the view stays GONE until
        // Host.settle runs the pending load.
        assertEquals(View.GONE, banner.getVisibility());
        Host.settle();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Only the successful load counts; the failed first load did not call onBannerAdLoaded.
        assertEquals(1, game.count("onBannerAdLoaded"));

        assertTrue(Mediation.getInstance().hideBannerAd());
        assertEquals(View.GONE, banner.getVisibility());
    }
}
