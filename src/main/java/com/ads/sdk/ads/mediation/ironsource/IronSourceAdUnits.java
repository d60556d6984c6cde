/*
 * Holds the fixed ad unit names and mediation type ids for interstitial, rewarded video and banner
 * ads, plus a read-only map from app package name to IronSource app key; getAppKey picks the key
 * for the running app so the mediation can decide whether to start the SDK.
 */
package com.ads.sdk.ads.mediation.ironsource;

import com.ads.sdk.supplemental.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IronSourceAdUnits {
    public static final String InterstitialAdName = "interstitial_ad_is";
    public static final String RewardedVideoAdName = "rewarded_video_ad_is";
    public static final String BannerAdName = "banner_ad_is";
    public static Map<String, String> IronSourceAppKeys;
    public static final String InterstitialAdUnitId = "interstitial";
    public static final String RewardedVideoAdUnitId = "rewarded_video";
    public static final String BannerAdUnitId = "banner";

    static {
        Map<String, String> tempMap = new HashMap<>();
        tempMap.put("com.qtonz.bible.tile.match", "IRONSOURCE_APP_KEY_1");
        tempMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", "IRONSOURCE_APP_KEY_2");
        tempMap.put("com.qtonz.match.quest", "IRONSOURCE_APP_KEY_3");
        tempMap.put("com.nut.sort.colorsorting", "IRONSOURCE_APP_KEY_4");
        tempMap.put("com.hexasort.color.puzzle", "IRONSOURCE_APP_KEY_5");

        // The unmodifiable view makes any later put or remove on IronSourceAppKeys throw
        // UnsupportedOperationException.
        IronSourceAppKeys = Collections.unmodifiableMap(tempMap);
    }

    public static String getAppKey() {
        // An app with no entry gets an empty string instead of null, which initialiseIronSource
        // checks before touching the SDK.
        return IronSourceAppKeys.get(Constants.CurrentAppName) != null ? IronSourceAppKeys.get(Constants.CurrentAppName) : "";
    }

}
