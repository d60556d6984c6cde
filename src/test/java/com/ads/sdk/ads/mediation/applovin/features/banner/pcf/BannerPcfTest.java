package com.ads.sdk.ads.mediation.applovin.features.banner.pcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxAdsStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Banner price ceiling and floor for a multiple-banner app, from the user's second day. */
@RunWith(RobolectricTestRunner.class)
public class BannerPcfTest {
    static final String App = Constants.AppGuruzHexaSortApp;
    static final long Day = 24 * 60 * 60;

    @Test
    public void bucketsFilledOnDayTwoSetCeilingAndFloorOnBannerLoads() throws Exception {
        writeUser(Util.getCurrentTimeStamp() - Day);
        // Yesterday: 20 banners, one short of the first bucket's 30 since the eligible day.
        Host.writeSdkFile("banner_pcf.json", pcf(false, 20, 0, 0, 29).toString());
        setBanners(true, 0.0006);

        GameActivity game = Host.startGame(App);
        setBanners(false, 0.0006);
        Host.advance(Duration.ofSeconds(2));

        // These retries load without PCF; their impressions are today's 1st to 3rd (CPM 0.6), and
        // the 1st fills the bucket: ceiling 2.9 x average 0.4067, floor 0.15 x 0.4067.
        assertEquals(Collections.nCopies(3, "null/null"), params(game));
        Mediation.getInstance().showBannerAd();
        Host.advance(Duration.ofSeconds(3));
        // The reload of the shown banner, with others loaded, gets the floor. The 2nd and 3rd
        // impressions moved it by less than 10%, so it stays 0.061.
        String reload = find(params(game), "1000.0/");
        assertEquals(0.061, Double.parseDouble(reload.split("/")[1]), 1e-4);

        // A retry after a failed load gets the ceiling.
        setBanners(true, 0.0006);
        Host.advance(Duration.ofSeconds(3));
        Host.advance(Duration.ofSeconds(2));
        String retry = find(params(game), "/0.0");
        assertEquals(1.1793, Double.parseDouble(retry.split("/")[0]), 1e-4);

        Mediation.getInstance().onPause(game);
        Host.settle();
        JSONObject saved = new JSONObject(Host.readSdkFile("banner_pcf.json"));
        assertTrue(saved.getBoolean("isFeatureEnabled"));
        assertEquals(4, saved.getInt("userNumBannerImpsForTheDay"));
        assertEquals(33, saved.getJSONObject("userBannerImpsFromEligibleDayForPCB").getInt("0_16"));
        assertEquals(1.1793, saved.getDouble("currentCPMCeil"), 1e-4);
        assertEquals(0.061, saved.getDouble("currentCPMFloor"), 1e-4);
    }

    static void writeUser(long installTs) throws Exception {
        Host.writeSdkFile("user_data.json", new JSONObject().put("userId", "u1")
                .put("installTs", installTs).put("lastSessionAt", installTs).toString());
    }

    /** PCF data as saved, every stored CPM 0.4, the second bucket full. */
    static JSONObject pcf(boolean enabled, int impsToday, double ceil, double floor, int firstBucketImps) throws Exception {
        return new JSONObject().put("isFeatureEligible", true).put("isFeatureEnabled", enabled)
                .put("userNumBannerImpsForTheDay", impsToday)
                .put("currentCPMCeilBucket", enabled ? 0.3 : 0).put("currentCPMFloorBucket", 0)
                .put("currentCPMCeil", ceil).put("currentCPMFloor", floor)
                .put("userBannerImpsFromEligibleDayForPCB", new JSONObject().put("0_16", firstBucketImps).put("16_#", 70))
                .put("bannerCPMPerImpressionForPCB", new JSONObject()
                        .put("0_16", new JSONArray(Collections.nCopies(firstBucketImps, 0.4)))
                        .put("16_#", new JSONArray(Collections.nCopies(70, 0.4))));
    }

    static void setBanners(boolean noFill, double revenue) {
        for (String name : new String[]{"banner_ad_1_max", "banner_ad_2_max", "banner_ad_3_max"}) {
            String id = ApplovinAdUnits.ApplovinAdUnitsMap.get(App).get(name);
            MaxAdsStandIn.setNoFill(id, noFill);
            MaxAdsStandIn.setRevenue(id, revenue);
        }
    }

    /** "ceiling/floor" of the last load of each banner view. */
    static List<String> params(GameActivity game) {
        List<String> params = new ArrayList<>();
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view instanceof MaxAdView) {
                params.add(((MaxAdView) view).getExtraParameter("mCv4b") + "/" + ((MaxAdView) view).getExtraParameter("jC7Fp"));
            }
        }
        return params;
    }

    /** The first "ceiling/floor" that starts or ends with part. */
    private static String find(List<String> params, String part) {
        for (String p : params) if (p.startsWith(part) || p.endsWith(part)) return p;
        throw new AssertionError("no banner load with " + part + " in " + params);
    }
}
