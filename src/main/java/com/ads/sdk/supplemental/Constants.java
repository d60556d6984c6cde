/*
 * Holds SDK-wide constants and derives per-app settings from the mutable CurrentAppName. Each Get
 * method switches on CurrentAppName against the package-name constants below, so CurrentAppName
 * must be set to the running app's package name before any of them is called. It must not be null,
 * because a switch on a null String throws NullPointerException. A name that matches no case falls
 * through to each method's default: false, "", or -1.
 */
package com.ads.sdk.supplemental;

public class Constants {

    public static final String LogTag = "CoreGameSDK";
    public static final String CurrencyUSD = "USD";
    /**
     * Private, and read only by GetCompanyName.
     */
    private static final String QtonzCompany = "qtonz";
    private static final String AppGuruzCompany = "appGuruz";
    /**
     * These are static final literals, which makes them compile-time constants and lets them serve
     * as switch case labels.
     */
    public static final String QtonzMatchQuestApp = "com.qtonz.match.quest";
    public static final String QtonzBibleTileMatchApp = "com.qtonz.bible.tile.match";
    public static final String AppGuruzNutCrazeApp = "com.nut.sort.colorsorting";
    public static final String QtonzFindTheDifferenceApp = "com.puzzle.game.find.the.difference.find.and.spot.change";
    public static final String QtonzGoodsSortApp = "com.fc.qt.closet.goods.match.master.sorting.puzzle";
    public static final String AppGuruzMergeFeverTownApp = "com.puzzle.merge.games";
    public static final String AppGuruzCandySortApp = "com.gamestown.candy.sortgames";
    public static final String AppGuruzHexaSortApp = "com.hexasort.color.puzzle";
    public static final String AdjustPrefs = "AdjustPrefs";

    public static final String BannerAdType = "banner";
    public static final String BannerAdPlacement = "banner";
    public static final String InterstitialAdType = "interstitial";
    public static final String AppOpenAdType = "app_open";
    public static final String InterstitialAdPlacement = "interstitial";
    public static final String RewardedVideoAdType = "rewarded_video";
    public static final String RewardedAdPlacement = "rewarded_video";

    /**
     * Experiment variant numbers, with control as 0 and the variants as 1 to 3.
     */
    public static final int ExpVarControl = 0;
    public static final int ExpVarVar1 = 1;
    public static final int ExpVarVar2 = 2;
    public static final int ExpVarVar3 = 3;

    public static final boolean TestMode = false;
    public static final String Env = "prod";
    public static final int ClientCode = 0;
    /**
     * The only non-final value in this class. Every Get method reads it, so changing it changes
     * every derived setting at once.
     */
    public static String CurrentAppName = "";
    /**
     * Template with %env%, %cli%, %name% and %gid% placeholders that must be replaced before use.
     */
    public static final String ExperimentsJsonUrl = "https://www.games-sdk.example/misc_web_server/experiments/%env%/%cli%/%name%/%gid%/config.json";
    public static final int ExperimentsSyncInterval = 60*15;
    public static final String RuntimesJsonUrl = "https://www.games-sdk.example/misc_web_server/runtimes/%env%/%cli%/%name%/%gid%/config.json";
    public static final int RuntimesSyncInterval = 60*10;

    /**
     * True for five of the eight listed apps and false otherwise, including for an unmatched name.
     */
    public static boolean GetIsTrackingEventsServiceEnabled(){
        boolean enabled = false;
        switch (CurrentAppName){
            case AppGuruzCandySortApp:
            case AppGuruzMergeFeverTownApp:
            case AppGuruzNutCrazeApp:
            case QtonzBibleTileMatchApp:
            case QtonzGoodsSortApp:
                enabled = true;
                break;
        }
        return enabled;
    }
    /**
     * True only for the two listed apps. No break is needed because the shared case body is the
     * last one in the switch.
     */
    public static boolean GetIsMultipleBannerRunning(){
        boolean enabled = false;
        switch (Constants.CurrentAppName){
            case Constants.AppGuruzHexaSortApp:
            case Constants.QtonzMatchQuestApp:
                enabled = true;
        }
        return enabled;
    }
    /**
     * Maps each of the eight apps to one of the two private company names. Any other name returns
     * "".
     */
    public static String GetCompanyName(){
        String companyName = "";
        switch (Constants.CurrentAppName){
            case Constants.AppGuruzCandySortApp:
            case Constants.AppGuruzHexaSortApp:
            case Constants.AppGuruzMergeFeverTownApp:
            case Constants.AppGuruzNutCrazeApp:
                companyName = Constants.AppGuruzCompany;
                break;
            case Constants.QtonzBibleTileMatchApp:
            case Constants.QtonzGoodsSortApp:
            case Constants.QtonzFindTheDifferenceApp:
            case Constants.QtonzMatchQuestApp:
                companyName = Constants.QtonzCompany;
                break;
        }
        return companyName;
    }
    /**
     * Only seven apps have a URL. The find-the-difference app is not listed, so it reaches the
     * default branch, which logs through Logger.d (a no-op) and returns "".
     */
    public static String GetAppPrivacyPolicy(){
        String privacyUrl = "";
        String appPrivacyPolicy = "https://www.studio-one.example/privacy-policy.html";
        String qtonPrivacyPolicy = "https://studio-two.example/privacy-policy/";
        switch (Constants.CurrentAppName){
            case Constants.AppGuruzCandySortApp:
            case Constants.AppGuruzHexaSortApp:
            case Constants.AppGuruzMergeFeverTownApp:
            case Constants.AppGuruzNutCrazeApp:
                privacyUrl = appPrivacyPolicy;
                break;
            case Constants.QtonzBibleTileMatchApp:
            case Constants.QtonzMatchQuestApp:
            case Constants.QtonzGoodsSortApp:
                privacyUrl = qtonPrivacyPolicy;
                break;
            default:
                Logger.d(Constants.LogTag, "Mediation: GetAppPrivacyPolicy: no match found for app: " + Constants.CurrentAppName);
                break;
        }
        return privacyUrl;
    }
    /**
     * The IDs are grouped by company, 1001 to 1004 for one and 2001 to 2004 for the other. For
     * example, the hexa sort package returns 2002. An unmatched name returns -1, so callers must
     * treat -1 as "no game".
     */
    public static int GetGameId(){

        switch (Constants.CurrentAppName){
            case Constants.QtonzBibleTileMatchApp:
                return 1001;
            case Constants.QtonzFindTheDifferenceApp:
                return 1002;
            case Constants.QtonzGoodsSortApp:
                return 1003;
            case Constants.QtonzMatchQuestApp:
                return 1004;
            case Constants.AppGuruzNutCrazeApp:
                return 2001;
            case Constants.AppGuruzHexaSortApp:
                return 2002;
            case Constants.AppGuruzCandySortApp:
                return 2003;
            case Constants.AppGuruzMergeFeverTownApp:
                return 2004;
        }
        return -1;
    }

}
