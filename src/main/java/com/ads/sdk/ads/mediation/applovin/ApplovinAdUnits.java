/*
 * Holds per-app AppLovin MAX settings as static tables: an SDK key for each app package, and for
 * each package a map from ad display names to ad unit id strings. Three helpers read the entry for
 * Constants.CurrentAppName at call time and return the SDK key, the id for one display name, or
 * every name and id whose display name contains a type word. The display-name constants are both
 * the inner-map keys and the text the type filter searches, so naming and filtering stay tied
 * together. No helper returns null: an unknown app or name yields an empty string or an empty map.
 */
package com.ads.sdk.ads.mediation.applovin;

import com.ads.sdk.supplemental.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, so both tables are built once when the class is first initialised, while
 * the app name is read again on every lookup.
 */
public class ApplovinAdUnits {

    // app keys
    //-----------------------------------------//
    public static Map<String, String> ApplovinAppKeys = Collections.unmodifiableMap(new HashMap<>() {
        {
            // Bible app key
            put("com.qtonz.bible.tile.match", "YOUR_APPLOVIN_SDK_KEY_1");
            // Find the Difference key
            put("com.puzzle.game.find.the.difference.find.and.spot.change", "YOUR_APPLOVIN_SDK_KEY_1");
            // closet app key
            put("com.fc.qt.closet.goods.match.master.sorting.puzzle", "YOUR_APPLOVIN_SDK_KEY_1");
            // match quest app key
            put("com.qtonz.match.quest", "YOUR_APPLOVIN_SDK_KEY_1");
            // nuts app key
            put("com.nut.sort.colorsorting", "YOUR_APPLOVIN_SDK_KEY_2");
            // Hexasort app key
            put("com.hexasort.color.puzzle", "YOUR_APPLOVIN_SDK_KEY_2");
            // Candy Colour app key
            put("com.gamestown.candy.sortgames", "YOUR_APPLOVIN_SDK_KEY_2");
            // Merge Games app key
            put("com.puzzle.merge.games", "YOUR_APPLOVIN_SDK_KEY_2");
        }
    });
    //-----------------------------------------//

    // Ad Unit DisplayNames
    //-----------------------------------------//
    public static final String Banner1AdName = "banner_ad_1_max";
    /**
     * Each display name contains one of the type words that getAllAdUnitIdsForAdType searches for,
     * and that word alone assigns a unit to a type; a new name must keep its word to be found by
     * type.
     */
    public static final String Banner2AdName = "banner_ad_2_max";
    public static final String Banner3AdName = "banner_ad_3_max";
    
    public static final String Interstitial1AdName = "interstitial_ad_1_max";
    public static final String Interstitial2AdName = "interstitial_ad_2_max";
    
    /**
     * This name also contains "interstitial", so the interstitial filter returns three entries per
     * app: both interstitials and this video interstitial.
     */
    public static final String VideoInterstitialAdName = "video_interstitial_ad_max";
    
    /**
     * Both rewarded names contain "rewarded_video", so that filter returns two entries per app.
     */
    public static final String RewardedVideo1AdName = "rewarded_video_ad_1_max";
    public static final String RewardedVideo2AdName = "rewarded_video_ad_2_max";
    
    /**
     * Every app in the table defines this name, so the "app_open" filter returns exactly one entry
     * for any app present.
     */
    public static final String AppOpen1AdName = "app_open_ad_1_max";
    //-----------------------------------------//

    // app map - ad Unit DisplayName -> adUnitId
    //-----------------------------------------//
    public static final Map<String, Map<String, String>> ApplovinAdUnitsMap = Collections.unmodifiableMap(new HashMap<>() {
        {
            // Bible app map 
            put("com.qtonz.bible.tile.match", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_01");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_02");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_03");
                    
                    // Stored under VideoInterstitialAdName, this id is returned both by a direct
                    // name lookup and when filtering by "interstitial".
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_04");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_05");
                    // Every app defines both rewarded names, so the rewarded filter returns two
                    // entries for any app in the table.
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_06");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_07");
                }
            });
            // Find the Difference map 
            put("com.puzzle.game.find.the.difference.find.and.spot.change", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_08");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_09");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_10");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_11");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_12");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_13");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_14");
                }
            });
            // closet map 
            put("com.fc.qt.closet.goods.match.master.sorting.puzzle", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_15");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_16");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_17");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_18");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_19");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_20");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_21");
                }
            });
            // match quest app map 
            put("com.qtonz.match.quest", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_22");
                    // This entry and one other define all three banner names; for the other six
                    // apps a lookup of Banner2AdName or Banner3AdName returns an empty string, and
                    // the "banner" filter returns one entry instead of three.
                    put(Banner2AdName, "YOUR_MAX_AD_UNIT_ID_23");
                    put(Banner3AdName, "YOUR_MAX_AD_UNIT_ID_24");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_25");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_26");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_27");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_28");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_29");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_30");
                }
            });
            // is nut
            put("com.nut.sort.colorsorting", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_31");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_32");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_33");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_34");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_35");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_36");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_37");
                }
            });
            // is hexasort
            put("com.hexasort.color.puzzle", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_38");
                    // The second app with three banner units, so its "banner" filter result has
                    // three entries.
                    put(Banner2AdName, "YOUR_MAX_AD_UNIT_ID_39");
                    put(Banner3AdName, "YOUR_MAX_AD_UNIT_ID_40");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_41");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_42");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_43");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_44");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_45");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_46");
                }
            });
            // is candy colour
            put("com.gamestown.candy.sortgames", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_47");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_48");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_49");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_50");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_51");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_52");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_53");
                }
            });
            // is merge games
            put("com.puzzle.merge.games", new HashMap<>() {
                {
                    // Banner
                    put(Banner1AdName, "YOUR_MAX_AD_UNIT_ID_54");
                    
                    // Interstitial & Video Interstitial
                    put(Interstitial1AdName, "YOUR_MAX_AD_UNIT_ID_55");
                    put(Interstitial2AdName, "YOUR_MAX_AD_UNIT_ID_56");
                    
                    put(VideoInterstitialAdName, "YOUR_MAX_AD_UNIT_ID_57");
                    
                    // Rewarded Video
                    put(RewardedVideo1AdName, "YOUR_MAX_AD_UNIT_ID_58");
                    put(RewardedVideo2AdName, "YOUR_MAX_AD_UNIT_ID_59");
                    
                    // App Open
                    put(AppOpen1AdName, "YOUR_MAX_AD_UNIT_ID_60");
                }
            });
        }
    });
    //-----------------------------------------//

    public static Map<String, String> getAllAdUnitIdsForAdType(String type) {
        String filterBy = "";
    
        // Only these four exact strings set a filter; any other value, such as
        // "video_interstitial", falls to the empty filter, and a null type throws
        // NullPointerException from the switch.
        switch (type) {
            case "banner":
                filterBy = "banner";
                break;
            
            case "interstitial":
                filterBy = "interstitial";
                break;
            
            case "rewarded_video":
                filterBy = "rewarded_video";
                break;
            
            case "app_open":
                filterBy = "app_open";
                break;
            
            default:
                // An empty filter matches every key, because every string contains the empty
                // string, so the whole table for the current app is returned.
                filterBy = "";
                break;
        }
        
        // Built fresh on each call, so callers may change the result without touching the shared
        // table.
        Map<String, String> result = new HashMap<>();
    
        Map<String, String> innerMap = ApplovinAdUnitsMap.get(Constants.CurrentAppName);
    
        // An app name missing from the table yields an empty map rather than null.
        if(innerMap == null) {
            return result;
        }
    
        // HashMap iteration order is unspecified, so the returned entries have no fixed order.
        for (Map.Entry<String, String> entry : innerMap.entrySet()) {
            // A substring test, not equality: with type "interstitial" the keys
            // interstitial_ad_1_max, interstitial_ad_2_max and video_interstitial_ad_max all pass,
            // giving three entries.
            if (entry.getKey().contains(filterBy)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
    
        return result;
    }
    
    public static String getAdUnitIdForAdName(String adName) {
        // The current app's table is resolved first and the name is looked up only inside it, so
        // the same display name gives a different id for each app.
        Map<String, String> innerMap = ApplovinAdUnitsMap.get(Constants.CurrentAppName);
        
        if(innerMap == null) {
            return "";
        }
        
        String adUnitId = innerMap.get(adName);
        
        // A name this app does not define, or any name when the app is unknown, gives an empty
        // string.
        return (adUnitId != null) ? adUnitId : "";
    }
    
    public static String getAppKey() {
        // Keyed by the same package name as the ad unit table and read at each call.
        String appKey = ApplovinAppKeys.get(Constants.CurrentAppName);
        
        // Same convention as the other lookups: an app without a key gets an empty string.
        return appKey == null ? "" : appKey;
    }
}
