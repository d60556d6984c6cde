/*
 * Checks that the banner manager shows only one loaded MAX banner at a time and picks it by
 * revenue, under Robolectric. The test sets a revenue for each of the three banner units, starts
 * the game and waits for all three loads. It then checks which banners are visible after each show
 * and hide. visibleBanners reads that state straight from the activity's content views.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MultipleBannerTest {

    @Test
    public void loadedBannerWithBestCpmShownOneAtATime() throws Exception {
        Map<String, String> ids = ApplovinAdUnits.ApplovinAdUnitsMap.get(Constants.AppGuruzHexaSortApp);
        // The revenues rank the units 2 (0.004), then 3 (0.002), then 1 (0.001); the assertions
        // below rely on that order.
        MaxAdsStandIn.setRevenue(ids.get(ApplovinAdUnits.Banner1AdName), 0.001);
        MaxAdsStandIn.setRevenue(ids.get(ApplovinAdUnits.Banner2AdName), 0.004);
        MaxAdsStandIn.setRevenue(ids.get(ApplovinAdUnits.Banner3AdName), 0.002);
        GameActivity game = Host.startGame(Constants.AppGuruzHexaSortApp);
        // Waiting for all three loads makes the choice depend on revenue alone, not on which unit
        // happened to load first.
        Host.waitFor(() -> game.count("onBannerAdLoaded") == 3);
        // A load alone must not make any banner visible.
        assertEquals(List.of(), visibleBanners(game));

        Mediation.getInstance().showBannerAd();
        assertEquals(List.of(ids.get(ApplovinAdUnits.Banner2AdName)), visibleBanners(game));

        // The shown ad is used up until its reload (due 3 s later): the next best loaded one comes.
        Mediation.getInstance().hideBannerAd();
        assertEquals(List.of(), visibleBanners(game));
        Mediation.getInstance().showBannerAd();
        assertEquals(List.of(ids.get(ApplovinAdUnits.Banner3AdName)), visibleBanners(game));
    }

    /**
     * Lists the ad unit ids of MaxAdView children of the content root that are VISIBLE, in child
     * order; GONE or INVISIBLE views and nested views are not counted.
     */
    static List<String> visibleBanners(GameActivity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        List<String> visible = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view instanceof MaxAdView && view.getVisibility() == View.VISIBLE) visible.add(((MaxAdView) view).getAdUnitId());
        }
        return visible;
    }
}
