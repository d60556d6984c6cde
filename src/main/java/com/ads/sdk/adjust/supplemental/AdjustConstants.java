/*
 * Holds per-app lookup tables of Adjust tokens, keyed by application package id, and reads them
 * for whichever app Constants.CurrentAppName names. Four static blocks fill an app-token map plus
 * three event maps (base events, level milestones and day/revenue cohort thresholds), each built
 * in a local HashMap and then wrapped unmodifiable. The getters turn an event name into the
 * current app's token, or give null or an empty string when the app or the event has no entry, so
 * callers can skip tracking. checkAndFireCohortBasedLtvEvents joins the cohort table with the
 * user's calendar day and historic lifetime revenue, and sends each matching token through
 * AdjustBridge. Constants.CurrentAppName must be set before any lookup, because every method keys
 * on it.
 */
package com.ads.sdk.adjust.supplemental;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.user.User;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder: class initialisation runs the four static blocks in textual order, so all
 * maps are filled before any getter can read them.
 */
public class AdjustConstants {
    /**
     * These event names are exactly the inner keys used in the tables below; passing any other
     * string to a getter yields null.
     */
    public static final String EventInstall = "install";
    public static final String EventDau = "dau";
    /**
     * The cohort names are parsed in checkAndFireCohortBasedLtvEvents: the part before "_" is a
     * calendar-day limit and the part after is a lifetime revenue threshold, so "2_0.75" means day
     * 2 and 0.75.
     */
    public static final String EventD2Ltv50Cents = "2_0.5";
    public static final String EventD2Ltv75Cents = "2_0.75";
    public static final String EventD2Ltv100Cents = "2_1";
    public static final String EventD2Ltv150Cents = "2_1.5";
    public static final String EventPurchase = "purchase";
    public static final String EventPuzzleStart = "puzzle_start";
    public static final String EventPuzzleClear = "puzzle_clear";
    public static final String EventPuzzleFail = "puzzle_fail";

    /**
     * Ad placement keys exist only in some apps' base tables; for the other apps
     * getBaseEventTokenForApp returns null for these names.
     */
    public static final String EventBannerAdPlacement = "banner_ad_placement";
    public static final String EventInterstitialAdPlacement = "interstitial_ad_placement";
    public static final String EventRewardedAdPlacement = "rewarded_ad_placement";

    /**
     * Power-up keys appear in only one app's base table, so for every other app their lookup
     * returns null.
     */
    public static final String EventPowerUp1Used = "power_up_1";
    public static final String EventPowerUp2Used = "power_up_2";
    public static final String EventPowerUp3Used = "power_up_3";

    /**
     * Milestone names are numbers held as strings and are not evenly spaced: steps of 5 up to 30,
     * then steps of 10 up to 100. A level such as 35 has no key and its lookup returns null.
     */
    public static final String EventLevelComplete5 = "5";
    public static final String EventLevelComplete10 = "10";
    public static final String EventLevelComplete15 = "15";
    public static final String EventLevelComplete20 = "20";
    public static final String EventLevelComplete25 = "25";
    public static final String EventLevelComplete30 = "30";
    public static final String EventLevelComplete40 = "40";
    public static final String EventLevelComplete50 = "50";
    public static final String EventLevelComplete60 = "60";
    public static final String EventLevelComplete70 = "70";
    public static final String EventLevelComplete80 = "80";
    public static final String EventLevelComplete90 = "90";
    public static final String EventLevelComplete100 = "100";

    /**
     * Maps a package id to its Adjust app token; read only by getAppToken.
     */
    public static final Map<String, String> AdjustAppTokenMap;
    /**
     * Outer key is the package id; the inner map goes from an event name constant to that app's
     * event token.
     */
    public static final Map<String, Map<String, String>> AdjustBaseEventsTokenMap;
    public static final Map<String, Map<String, String>> AdjustLevelCompleteEventsTokenMap;
    /**
     * Inner keys have the "<day>_<revenue>" form that checkAndFireCohortBasedLtvEvents splits and
     * parses.
     */
    public static final Map<String, Map<String, String>> AdjustCohortLtvEventsTokenMap;

    static
    {
        // The map is filled locally and wrapped only at the end, so the public field is never seen
        // half-filled, and a put through the field throws UnsupportedOperationException.
        Map<String, String> aMap = new HashMap<>();
        aMap.put("com.qtonz.bible.tile.match", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.puzzle.game.find.the.difference.find.and.spot.change", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.qtonz.match.quest", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.nut.sort.colorsorting", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.hexasort.color.puzzle", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.gamestown.candy.sortgames", "YOUR_ADJUST_APP_TOKEN");
        aMap.put("com.puzzle.merge.games", "YOUR_ADJUST_APP_TOKEN");

        AdjustAppTokenMap = Collections.unmodifiableMap(aMap);
    }

    static {
        // Every app gets install, dau and purchase; the puzzle and ad placement keys are present
        // only for some apps, so the set of trackable events differs per app.
        Map<String, Map<String, String>> aMap = new HashMap<>();

        Map<String, String> sMap = new HashMap<>();
        sMap.put("install", "t2g64l");
        sMap.put("dau", "6cpn5c");
        sMap.put("purchase", "cxccrd");
        sMap.put("puzzle_start", "ytd7ao");
        sMap.put("puzzle_clear", "lh9pyh");
        sMap.put("puzzle_fail", "dye5q3");
        sMap.put("banner_ad_placement", "rish60");
        sMap.put("interstitial_ad_placement", "xcgjwi");
        sMap.put("rewarded_ad_placement", "pbedtp");
        sMap.put("power_up_1", "9fks07");
        sMap.put("power_up_2", "jf3nhd");
        sMap.put("power_up_3", "szwd2q");
        aMap.put("com.qtonz.bible.tile.match", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "npurg3");
        sMap.put("dau", "c6gwwg");
        sMap.put("purchase", "ee9c32");
        sMap.put("puzzle_start", "abb3a5");
        sMap.put("puzzle_clear", "68ms9c");
        sMap.put("puzzle_fail", "233pzx");
        aMap.put("com.puzzle.game.find.the.difference.find.and.spot.change", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "htyx2c");
        sMap.put("dau", "a17ohd");
        sMap.put("purchase", "ii2tpk");
        sMap.put("puzzle_start", "qc4i2s");
        sMap.put("puzzle_clear", "8soukn");
        sMap.put("puzzle_fail", "ie95zw");
        sMap.put("banner_ad_placement", "5du48k");
        sMap.put("interstitial_ad_placement", "ec72kp");
        sMap.put("rewarded_ad_placement", "wc6vvz");
        aMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "o4yk3m");
        sMap.put("dau", "ylfs3c");
        sMap.put("purchase", "5ztxzb");
        sMap.put("puzzle_start", "iq0d0j");
        sMap.put("puzzle_clear", "3b7ruk");
        sMap.put("puzzle_fail", "t39d84");
        sMap.put("banner_ad_placement", "f35ksn");
        sMap.put("interstitial_ad_placement", "wu6dws");
        sMap.put("rewarded_ad_placement", "unp22f");
        aMap.put("com.qtonz.match.quest", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "2sx0c0");
        sMap.put("dau", "njfd2j");
        sMap.put("purchase", "y9pr5j");
        aMap.put("com.nut.sort.colorsorting", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "n7kpoq");
        sMap.put("dau", "12yr27");
        sMap.put("purchase", "nsut1j");
        aMap.put("com.hexasort.color.puzzle", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "zfck6r");
        sMap.put("dau", "qverls");
        sMap.put("purchase", "l2fbzi");
        sMap.put("puzzle_start", "si474u");
        sMap.put("puzzle_clear", "kuqyu0");
        sMap.put("puzzle_fail", "cq98iq");
        sMap.put("banner_ad_placement", "mjgj2h");
        sMap.put("interstitial_ad_placement", "igufmv");
        sMap.put("rewarded_ad_placement", "8zmmk9");
        aMap.put("com.gamestown.candy.sortgames", sMap);

        sMap = new HashMap<>();
        sMap.put("install", "myar5m");
        sMap.put("dau", "kamrs0");
        sMap.put("purchase", "4puvu1");
        sMap.put("puzzle_start", "gwxo5m");
        sMap.put("puzzle_clear", "old1xf");
        sMap.put("puzzle_fail", "uf0z5b");
        sMap.put("banner_ad_placement", "bl7h1w");
        sMap.put("interstitial_ad_placement", "nvxzlk");
        sMap.put("rewarded_ad_placement", "trqfqv");
        aMap.put("com.puzzle.merge.games", sMap);

        AdjustBaseEventsTokenMap = Collections.unmodifiableMap(aMap);
    }

    static {
        // Each app gets the same four cohort thresholds, all on day 2, with its own tokens.
        Map<String, Map<String, String>> aMap = new HashMap<>();

        Map<String, String> sMap = new HashMap<>();
        sMap.put("2_0.5", "tdssct");
        sMap.put("2_0.75", "fq6gut");
        sMap.put("2_1", "gdxf1r");
        sMap.put("2_1.5", "vy4xfp");
        aMap.put("com.qtonz.bible.tile.match", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "59f9ty");
        sMap.put("2_0.75", "5kocoa");
        sMap.put("2_1", "lsezuk");
        sMap.put("2_1.5", "swg3fv");
        aMap.put("com.puzzle.game.find.the.difference.find.and.spot.change", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "mf2ahg");
        sMap.put("2_0.75", "4jqnca");
        sMap.put("2_1", "i7ryk7");
        sMap.put("2_1.5", "7e7pzt");
        aMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "ip06nl");
        sMap.put("2_0.75", "lwdtjj");
        sMap.put("2_1", "ivpo3k");
        sMap.put("2_1.5", "1wpjmq");
        aMap.put("com.qtonz.match.quest", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "ejfzpc");
        sMap.put("2_0.75", "a8uo7k");
        sMap.put("2_1", "xirbws");
        sMap.put("2_1.5", "bqrobl");
        aMap.put("com.nut.sort.colorsorting", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "n1nhfr");
        sMap.put("2_0.75", "jpoxy9");
        sMap.put("2_1", "ap2ljg");
        sMap.put("2_1.5", "hn0e3s");
        aMap.put("com.hexasort.color.puzzle", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "ieu5ip");
        sMap.put("2_0.75", "w89no9");
        sMap.put("2_1", "2yplcx");
        sMap.put("2_1.5", "316kgw");
        aMap.put("com.gamestown.candy.sortgames", sMap);

        sMap = new HashMap<>();
        sMap.put("2_0.5", "wi3hli");
        sMap.put("2_0.75", "pyeftu");
        sMap.put("2_1", "w6nrmp");
        sMap.put("2_1.5", "yynw5n");
        aMap.put("com.puzzle.merge.games", sMap);

        AdjustCohortLtvEventsTokenMap = Collections.unmodifiableMap(aMap);
    }

    static {
        // Each app gets all thirteen level milestones, so only the app id decides whether a
        // milestone lookup succeeds.
        Map<String, Map<String, String>> aMap = new HashMap<>();

        Map<String, String> sMap = new HashMap<>();
        sMap.put("5", "uc6x6p");
        sMap.put("10", "1tz343");
        sMap.put("15", "tdnutq");
        sMap.put("20", "lhabik");
        sMap.put("25", "39w4ql");
        sMap.put("30", "asdqmx");
        sMap.put("40", "hfkc86");
        sMap.put("50", "m3t7dc");
        sMap.put("60", "labuim");
        sMap.put("70", "r3rnso");
        sMap.put("80", "9pjr06");
        sMap.put("90", "j34kb4");
        sMap.put("100", "cguz1h");
        aMap.put("com.qtonz.bible.tile.match", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "nicqm8");
        sMap.put("10", "avykab");
        sMap.put("15", "rzk8lw");
        sMap.put("20", "l1vtmg");
        sMap.put("25", "8k0y4s");
        sMap.put("30", "3q2jbq");
        sMap.put("40", "gc77x3");
        sMap.put("50", "y6fhqh");
        sMap.put("60", "x83ip5");
        sMap.put("70", "r1z921");
        sMap.put("80", "2vdr6u");
        sMap.put("90", "ng9q48");
        sMap.put("100", "w1emyn");
        aMap.put("com.puzzle.game.find.the.difference.find.and.spot.change", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "r360r8");
        sMap.put("10", "75xjx0");
        sMap.put("15", "nmlmtt");
        sMap.put("20", "msbjua");
        sMap.put("25", "ha9b0z");
        sMap.put("30", "q4d4bz");
        sMap.put("40", "aizvak");
        sMap.put("50", "8b6i3a");
        sMap.put("60", "9ibgvh");
        sMap.put("70", "kbynzo");
        sMap.put("80", "v2cswk");
        sMap.put("90", "8f88bd");
        sMap.put("100", "9cggjd");
        aMap.put("com.fc.qt.closet.goods.match.master.sorting.puzzle", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "873qnf");
        sMap.put("10", "yu9ox3");
        sMap.put("15", "rzanof");
        sMap.put("20", "uo0oic");
        sMap.put("25", "ki138c");
        sMap.put("30", "scha8i");
        sMap.put("40", "bzp4re");
        sMap.put("50", "d2871x");
        sMap.put("60", "adfu5f");
        sMap.put("70", "40mikx");
        sMap.put("80", "ok06vv");
        sMap.put("90", "mud4to");
        sMap.put("100", "4i2k1t");
        aMap.put("com.qtonz.match.quest", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "3bm23n");
        sMap.put("10", "u4nrv2");
        sMap.put("15", "z8tt67");
        sMap.put("20", "vkevg4");
        sMap.put("25", "lsryhb");
        sMap.put("30", "55b09g");
        sMap.put("40", "g0eyy9");
        sMap.put("50", "8rj469");
        sMap.put("60", "k5686v");
        sMap.put("70", "hmouqj");
        sMap.put("80", "tcsthm");
        sMap.put("90", "ce94cn");
        sMap.put("100", "atpp67");
        aMap.put("com.nut.sort.colorsorting", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "q9pk4x");
        sMap.put("10", "3ollzy");
        sMap.put("15", "2wlb6n");
        sMap.put("20", "q0bjzo");
        sMap.put("25", "uaibih");
        sMap.put("30", "f1rcx5");
        sMap.put("40", "9do1o8");
        sMap.put("50", "ukobjl");
        sMap.put("60", "t8th78");
        sMap.put("70", "dnd04a");
        sMap.put("80", "27ekgd");
        sMap.put("90", "ndn5lq");
        sMap.put("100", "t0udz4");
        aMap.put("com.hexasort.color.puzzle", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "peptd1");
        sMap.put("10", "53ju77");
        sMap.put("15", "86ryuz");
        sMap.put("20", "p3g80q");
        sMap.put("25", "68lrqz");
        sMap.put("30", "lmx1t6");
        sMap.put("40", "2sh1sv");
        sMap.put("50", "kfhu8j");
        sMap.put("60", "igh70j");
        sMap.put("70", "hkywsc");
        sMap.put("80", "2gq837");
        sMap.put("90", "3hgz9n");
        sMap.put("100", "k24vyc");
        aMap.put("com.gamestown.candy.sortgames", sMap);

        sMap = new HashMap<>();
        sMap.put("5", "4nihke");
        sMap.put("10", "61g1iw");
        sMap.put("15", "u5s8ip");
        sMap.put("20", "ni5oj8");
        sMap.put("25", "2h1oh7");
        sMap.put("30", "3ubft8");
        sMap.put("40", "o2qhwi");
        sMap.put("50", "7ifqr3");
        sMap.put("60", "9e5njj");
        sMap.put("70", "hr8sfb");
        sMap.put("80", "j08zeh");
        sMap.put("90", "fgnplj");
        sMap.put("100", "2r9ath");
        aMap.put("com.puzzle.merge.games", sMap);

        AdjustLevelCompleteEventsTokenMap = Collections.unmodifiableMap(aMap);
    }

    /**
     * Returns an empty string rather than null when the current app has no entry, unlike the event
     * getters, which return null.
     */
    public static String getAppToken() {
        String token = AdjustAppTokenMap.get(Constants.CurrentAppName);
        return token == null ? "" : token;
    }

    /**
     * Two-step lookup, app table then event; returns null when the current app has no table, the
     * event is absent, or Util.isValidString rejects the token. For example "power_up_1" for an
     * app whose table holds only install, dau and purchase gives null.
     */
    public static String getBaseEventTokenForApp(String eventName) {
        Map<String, String> aMap = AdjustBaseEventsTokenMap.get(Constants.CurrentAppName);

        if(aMap == null) return null;

        String eventToken = aMap.get(eventName);

        if(!Util.isValidString(eventToken)) return null;

        return eventToken;
    }

    /**
     * Same two-step lookup over the level table; the caller must pass the exact milestone string,
     * such as "20", since "020" or "20.0" would not match.
     */
    public static String getLevelCompleteEventTokenForApp(String eventName) {
        Map<String, String> aMap = AdjustLevelCompleteEventsTokenMap.get(Constants.CurrentAppName);

        if(aMap == null) return null;

        String eventToken = aMap.get(eventName);

        if(!Util.isValidString(eventToken)) return null;

        return eventToken;
    }

    /**
     * Returns at once for an app with no cohort table; otherwise it checks every threshold against
     * the current day and revenue on each call.
     */
    public static void checkAndFireCohortBasedLtvEvents() {
        Map<String, String> aMap = AdjustCohortLtvEventsTokenMap.get(Constants.CurrentAppName);

        if(aMap == null) return;

        // Both inputs are read once before the loop, so every threshold in this pass is compared
        // against the same day and revenue values.
        int calendarDay = User.getInstance().userData.calendarDay;
        double ltv = HistoricData.getInstance().getLifeTimeRevenueEarned();
        // keys have the form "<day>_<revenue>"
        for(Map.Entry<String, String> item : aMap.entrySet()) {
            // "2_1.5" splits into "2" and "1.5"; a key without an underscore yields a single part
            // and is skipped by the next check.
            String[] keyParts = item.getKey().split("_");

            if(keyParts.length < 2) continue;

            // Integer.parseInt and Double.parseDouble throw NumberFormatException on a non-numeric
            // part; every key in the table shown parses cleanly.
            int day = Integer.parseInt(keyParts[0]);
            double revenue = Double.parseDouble(keyParts[1]);

            // The day test is inclusive. With calendarDay 1 and ltv 0.8, the keys "2_0.5" and
            // "2_0.75" pass while "2_1" and "2_1.5" fail on revenue; at calendarDay 3 none pass,
            // whatever the revenue.
            if(calendarDay <= day && ltv >= revenue) {
                // HashMap iteration order is unspecified, so several matching tokens may be
                // triggered in any order; this method keeps no record of tokens already sent, so a
                // later call with the same conditions triggers them again.
                AdjustBridge.getInstance().triggerEvent(item.getValue());
            }
        }
    }

}
