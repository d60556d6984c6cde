/*
 * Loads and shows AppLovin MAX ads through one handler per format (multi-banner or single banner,
 * interstitial, rewarded video, app open), and implements the MAX listener interfaces so that each
 * event is passed to the matching handler. initialiseApplovin must run first: it applies consent,
 * builds a handler for each format with configured unit ids, passes this object to each handler's
 * init, and only then sets isInitialised. Until that flag is set, the show, availability and
 * lookup methods return false, null or an empty list. Interstitial and rewarded video shows try
 * unit names in CPM order, and rewarded video may be served by an interstitial unit. That case is
 * recorded in the bridge's CachingParams so that later display, click, hide and revenue events are
 * credited to rewarded video, after which the caching is reset and the unit reloaded.
 */
package com.ads.sdk.ads.mediation.applovin;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.adTypes.appOpen.AppOpen;
import com.ads.sdk.ads.mediation.applovin.adTypes.banner.Banner;
import com.ads.sdk.ads.mediation.applovin.adTypes.banner.SingleBanner;
import com.ads.sdk.ads.mediation.applovin.adTypes.interstitial.Interstitial;
import com.ads.sdk.ads.mediation.applovin.adTypes.video.RewardedVideo;
import com.ads.sdk.ads.mediation.applovin.features.banner.pcf.BannerPcf;
import com.ads.sdk.ads.model.CachingParams;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The same instance is passed to every handler's init, so one object receives the load, display,
 * click, hide, reward and revenue events for all formats and must map each one back to a
 * configured unit by its ad unit id.
 */
public class ApplovinMediation implements MaxAdViewAdListener, MaxAdListener, MaxRewardedAdListener, MaxAdRevenueListener
{
    /**
     * Shared state kept outside this class: the banner show flags and the CachingParams that
     * record when an interstitial unit is being shown as rewarded video.
     */
    private final MediationBridge mediationBridge;
    /**
     * Set only at the end of initialiseApplovin, after all handlers exist. Because
     * getAdUnitForAdUnitId returns null while this is false, any MAX event that arrives before
     * then is ignored by every callback below.
     */
    private boolean isInitialised = false;

    /**
     * Assigned in initialiseApplovin and handed to each handler on every event. The callbacks call
     * it directly, so it must be set before any ad event arrives.
     */
    private MediationCallbacks mediationCallbacks;

    /**
     * Each handler stays null when its format has no configured unit ids (or, for the two banner
     * fields, when the other banner mode is active), so every use below either checks for null or
     * first finds a unit that the handler owns.
     */
    private Banner banner;
    private SingleBanner singleBanner;
    private Interstitial interstitial;
    private RewardedVideo rewardedVideo;
    private AppOpen appOpen;

    public ApplovinMediation(MediationBridge mediationBridge)
    {
        this.mediationBridge = mediationBridge;
    }

    /**
     * Consent must be applied before initialiseAdUnits, so that the privacy settings are already
     * set when the handlers start loading. The flag is set last, so lookups and shows made during
     * ad unit setup still see the class as uninitialised.
     */
    public void initialiseApplovin(Activity activity, boolean isConsentAvailable, MediationCallbacks mediationCallbacks)
    {
        this.mediationCallbacks = mediationCallbacks;

        //Handle consent
        handleConsentStatus(activity, isConsentAvailable);

        // AppLovin SDK is initialized, configure and start loading ads.
        Log.i("CoreGameSDK", "Mediation: Max: initialiseApplovin: onSdkInitialized");

        // Start loading ads
        initialiseAdUnits(activity);

        // Set the flag
        isInitialised = true;
    }

    /**
     * Kept separate from initialiseApplovin. The PCF banner feature is initialised here, and
     * onPause saves its data.
     */
    public void initialiseFeatures(Activity activity)
    {
        BannerPcf.getInstance().initialise(activity);
    }

    /**
     * Auto-show is restored only in multi-banner mode, and only if the bridge says a banner was
     * showing when the app was paused. The single-banner mode is left alone here.
     */
    public void onResume(Activity activity)
    {
        if (Constants.GetIsMultipleBannerRunning())
        {
            if (mediationBridge.getShowingBannerAd())
            {
                //Enable auto show with this flag
                mediationBridge.setShouldShowBannerAd(true);

                if(banner != null)
                    banner.checkAndShowBannerAd(null);
            }
        }
    }

    /**
     * In multi-banner mode, clearing the auto-show flag stops banners from being shown
     * automatically while in the background. onResume sets it again. PCF data is saved in both
     * modes.
     */
    public void onPause(Activity activity)
    {
        if (Constants.GetIsMultipleBannerRunning())
        {
            //Disable auto show with this flag
            mediationBridge.setShouldShowBannerAd(false);
        }

        // Save PCF data to the device when the app goes into the background
        BannerPcf.getInstance().saveData(activity);
    }

    /**
     * The two settings are always opposite: with consent, has-user-consent is true and do-not-sell
     * is false, and without consent the reverse.
     */
    private void handleConsentStatus(Activity activity, boolean isConsentAvailable)
    {
        //If the user gave consent, use the data towards auction, otherwise setDoNotSell true
        AppLovinPrivacySettings.setHasUserConsent(isConsentAvailable, activity);
        AppLovinPrivacySettings.setDoNotSell(!isConsentAvailable, activity);
    }

    /**
     * Builds at most one handler per format from the id maps in ApplovinAdUnits, keyed by unit
     * name. A format whose map is empty gets no handler, and its field stays null.
     */
    private void initialiseAdUnits(Activity activity)
    {
        // Multi-banner mode registers every configured banner unit. Single mode always builds
        // exactly one unit named banner_ad_1_max, even if no banner ids are listed for the type.
        if (Constants.GetIsMultipleBannerRunning())
        {
            Map <String, String> bannerAdUnits = ApplovinAdUnits.getAllAdUnitIdsForAdType("banner");
            if (bannerAdUnits.size() > 0)
            {
                List<MediationAdUnit> bannerAdUnitsList = new ArrayList<>();
                for (Map.Entry<String, String> entry : bannerAdUnits.entrySet())
                {
                    MediationAdUnit mediationAdUnit = new MediationAdUnit(entry.getKey(), entry.getValue(), "banner", "banner");
                    bannerAdUnitsList.add(mediationAdUnit);
                }
                banner = new Banner(activity, mediationBridge, bannerAdUnitsList);
                banner.init(this);
            }
        }
        else
        {
            MediationAdUnit mediationAdUnit = new MediationAdUnit("banner_ad_1_max", ApplovinAdUnits.getAdUnitIdForAdName("banner_ad_1_max"), "banner", "banner");
            singleBanner = new SingleBanner(activity, mediationBridge, mediationAdUnit);
            singleBanner.init(this);
        }

        // The video interstitial unit is built whenever at least one interstitial id is
        // configured, even if the map does not contain video_interstitial_ad_max itself.
        Map <String, String> interstitialAdUnits = ApplovinAdUnits.getAllAdUnitIdsForAdType("interstitial");
        if (interstitialAdUnits.size() > 0)
        {
            List<MediationAdUnit> interstitialAdUnitsList = new ArrayList<>();
            for (Map.Entry<String, String> entry : interstitialAdUnits.entrySet())
            {
                // video_interstitial_ad_max is left out of the regular list and built below as its
                // own unit with "rewarded_video" as the fourth argument. Its id comes from
                // getAdUnitIdForAdName, whether or not it is in this map.
                if (entry.getKey().equals("video_interstitial_ad_max"))
                    continue;
                MediationAdUnit mediationAdUnit = new MediationAdUnit(entry.getKey(), entry.getValue(), "interstitial", "interstitial");
                interstitialAdUnitsList.add(mediationAdUnit);
            }

            MediationAdUnit videoInterstitialMediationAdUnit = new MediationAdUnit("video_interstitial_ad_max", ApplovinAdUnits.getAdUnitIdForAdName("video_interstitial_ad_max"), "interstitial", "rewarded_video");
            interstitial = new Interstitial(activity, interstitialAdUnitsList, videoInterstitialMediationAdUnit);
            interstitial.init(this);
        }

        // Each rewarded video and app open entry becomes a unit whose two type arguments both
        // equal the format, unlike the video interstitial unit above.
        Map <String, String> rewardedVideoAdUnits = ApplovinAdUnits.getAllAdUnitIdsForAdType("rewarded_video");
        if (rewardedVideoAdUnits.size() > 0)
        {
            List<MediationAdUnit> rewardedVideoAdUnitsList = new ArrayList<>();
            for (Map.Entry<String, String> entry : rewardedVideoAdUnits.entrySet())
            {
                MediationAdUnit mediationAdUnit = new MediationAdUnit(entry.getKey(), entry.getValue(), "rewarded_video", "rewarded_video");
                rewardedVideoAdUnitsList.add(mediationAdUnit);
            }
            rewardedVideo = new RewardedVideo(activity, rewardedVideoAdUnitsList);
            rewardedVideo.init(this);
        }

        Map <String, String> appOpenAdUnits = ApplovinAdUnits.getAllAdUnitIdsForAdType("app_open");
        if (appOpenAdUnits.size() > 0)
        {
            List<MediationAdUnit> appOpenAdUnitsList = new ArrayList<>();
            for (Map.Entry<String, String> entry : appOpenAdUnits.entrySet())
            {
                MediationAdUnit mediationAdUnit = new MediationAdUnit(entry.getKey(), entry.getValue(), "app_open", "app_open");
                appOpenAdUnitsList.add(mediationAdUnit);
            }
            appOpen = new AppOpen(activity, appOpenAdUnitsList);
            appOpen.init(this);
        }
    }

    /**
     * Returns true once initialised, even if no banner handler exists and nothing is shown. The
     * return value only reports whether the call was made after initialisation.
     */
    public boolean showBannerAd()
    {
        if (!isInitialised)
            return false;

        if (Constants.GetIsMultipleBannerRunning())
        {
            if (banner != null)
                banner.checkAndShowBannerAd(null);
        }
        else
        {
            if (singleBanner != null)
                singleBanner.showBannerAd();
        }

        return true;
    }

    /**
     * Follows the same rules as showBannerAd: true means only that initialisation has finished,
     * not that a banner was hidden.
     */
    public boolean hideBannerAd()
    {
        if (!isInitialised)
            return false;

        if (Constants.GetIsMultipleBannerRunning())
        {
            if (banner != null)
                banner.hideBannerAd();
        }
        else
        {
            if (singleBanner != null)
                singleBanner.hideBannerAd();
        }

        return true;
    }

    /**
     * Uses the unsorted name list, because order does not matter for a yes or no answer. Any
     * available unit among the three interstitial names is enough.
     */
    public boolean isInterstitialAdAvailable()
    {
        if (!isInitialised)
            return false;

        return isAnyFullScreenAdAvailable(getAdUnitNamesForInterstitial());
    }

    /**
     * The CPM-sorted list makes the highest-CPM unit with a loaded ad the one shown. The
     * "interstitial" source type means the rewarded video caching flags are never set.
     */
    public boolean showInterstitialAd()
    {
        if (!isInitialised)
            return false;

        return showAnyFullScreenAd(getSortedAdUnitNamesForInterstitial(), "interstitial");
    }

    /**
     * The rewarded video name list also includes the interstitial units, so this returns true if
     * only an interstitial ad is loaded.
     */
    public boolean isRewardedVideoAdAvailable()
    {
        if (!isInitialised)
            return false;

        return isAnyFullScreenAdAvailable(getAdUnitNamesForRewardedVideo());
    }

    public boolean showRewardedVideoAd()
    {
        if (!isInitialised)
            return false;

        // Passing "rewarded_video" as the source type makes showAnyFullScreenAd record in
        // CachingParams when an interstitial unit fills this request, so its later events are
        // credited to rewarded video.
        return showAnyFullScreenAd(getSortedAdUnitNamesForRewardedVideo(), "rewarded_video");
    }

    /**
     * App open has a single unit name, so availability and show both depend on app_open_ad_1_max
     * alone.
     */
    public boolean isAppOpenAdAvailable()
    {
        if (!isInitialised)
            return false;

        return isAnyFullScreenAdAvailable(getAdUnitNamesForAppOpen());
    }

    public boolean showAppOpenAd()
    {
        if (!isInitialised)
            return false;

        // App open names are not sorted and not filtered. If app_open_ad_1_max has no unit,
        // showAnyFullScreenAd returns false straight away.
        return showAnyFullScreenAd(getAdUnitNamesForAppOpen(), "app_open");
    }

    /**
     * Searches the handlers in a fixed order: the banner handler for the current mode, then
     * interstitial, rewarded video and app open. The first match is returned. Returns null before
     * initialisation and when no handler knows the id, and each MAX callback then ignores the
     * event.
     */
    private MediationAdUnit getAdUnitForAdUnitId(String idString)
    {
        if (!isInitialised)
            return null;

        MediationAdUnit mediationAdUnit = null;

        if (Constants.GetIsMultipleBannerRunning())
        {
            if (banner != null)
                mediationAdUnit = banner.getAdUnitForAdUnitId(idString);
        }
        else
        {
            if (singleBanner != null)
                mediationAdUnit = singleBanner.getAdUnitForAdUnitId(idString);
        }

        if (mediationAdUnit == null)
        {
            mediationAdUnit = interstitial != null ? interstitial.getAdUnitForAdUnitId(idString) : null;
            if (mediationAdUnit == null)
            {
                mediationAdUnit = rewardedVideo != null ? rewardedVideo.getAdUnitForAdUnitId(idString) : null;
                if (mediationAdUnit == null)
                {
                    mediationAdUnit = appOpen != null ? appOpen.getAdUnitForAdUnitId(idString) : null;
                }
            }
        }

        return mediationAdUnit;
    }

    /**
     * Uses the same search order as the id lookup, but keyed by unit name. The show and sort paths
     * depend on it returning null for names that have no configured unit.
     */
    public MediationAdUnit getAdUnitForAdUnitName(String unitString)
    {
        if (!isInitialised)
            return null;

        MediationAdUnit mediationAdUnit = null;

        if (Constants.GetIsMultipleBannerRunning())
        {
            if (banner != null)
                mediationAdUnit = banner.getAdUnitForAdUnitName(unitString);
        }
        else
        {
            if (singleBanner != null)
                mediationAdUnit = singleBanner.getAdUnitForAdUnitName(unitString);
        }

        if (mediationAdUnit == null)
        {
            mediationAdUnit = interstitial != null ? interstitial.getAdUnitForAdUnitName(unitString) : null;
            if (mediationAdUnit == null)
            {
                mediationAdUnit = rewardedVideo != null ? rewardedVideo.getAdUnitForAdUnitName(unitString) : null;
                if (mediationAdUnit == null)
                {
                    mediationAdUnit = appOpen != null ? appOpen.getAdUnitForAdUnitName(unitString) : null;
                }
            }
        }

        return mediationAdUnit;
    }

    /**
     * Lists the fixed interstitial names whether or not each one is configured. Callers skip or
     * stop at names with no unit.
     */
    public List<String> getAdUnitNamesForInterstitial()
    {
        List<String> names = new ArrayList<>();

        if (!isInitialised)
            return names;

        names.add("interstitial_ad_1_max");
        names.add("interstitial_ad_2_max");
        names.add("video_interstitial_ad_max");
        return names;
    }

    /**
     * Example: with interstitial_ad_1_max at CPM 0.8, interstitial_ad_2_max at 2.5 and the video
     * unit at 1.2, the comparator swaps the arguments to sort in descending order, which gives
     * ad_2, video, ad_1. Equal CPMs keep their listed order, because List.sort is stable.
     */
    private List<String> getSortedAdUnitNamesForInterstitial()
    {
        List<String> names = new ArrayList<>();
        if (!isInitialised)
            return names;

        names.add("interstitial_ad_1_max");
        names.add("interstitial_ad_2_max");
        names.add("video_interstitial_ad_max");

        // Names with no configured unit are left out, so only units with a CPM are sorted.
        names.removeIf(name -> getAdUnitForAdUnitName(name) == null);
        // Highest cpm first
        names.sort((name1, name2) -> Double.compare(getAdUnitForAdUnitName(name2).getCpm(), getAdUnitForAdUnitName(name1).getCpm()));

        // Logs the final order and CPM of each name, one line per unit, for debugging the sort.
        for (String name : names)
        {
            Logger.d("CoreGameSDK", "Mediation: Max: getSortedAdUnitNamesForInterstitial: adUnit cpm data:" + name + " " + getAdUnitForAdUnitName(name).getCpm());
        }

        return names;
    }

    /**
     * The two rewarded units come first, then the three interstitial units, so in the unsorted
     * availability check a rewarded unit is tried before an interstitial fallback.
     */
    public List<String> getAdUnitNamesForRewardedVideo()
    {
        List<String> names = new ArrayList<>();

        if (!isInitialised)
            return names;

        names.add("rewarded_video_ad_1_max");
        names.add("rewarded_video_ad_2_max");
        names.add("interstitial_ad_1_max");
        names.add("interstitial_ad_2_max");
        names.add("video_interstitial_ad_max");
        return names;
    }

    /**
     * Uses the same filter-then-sort steps as the interstitial list, over all five names. An
     * interstitial unit with a higher CPM than both rewarded units is therefore tried first for a
     * rewarded video request.
     */
    private List<String> getSortedAdUnitNamesForRewardedVideo()
    {
        List<String> names = new ArrayList<>();
        if (!isInitialised)
            return names;

        names.add("rewarded_video_ad_1_max");
        names.add("rewarded_video_ad_2_max");
        names.add("interstitial_ad_1_max");
        names.add("interstitial_ad_2_max");
        names.add("video_interstitial_ad_max");

        // Removing names without a unit before sorting keeps the comparator from calling getCpm on
        // a null result.
        names.removeIf(name -> getAdUnitForAdUnitName(name) == null);
        // Highest cpm first
        names.sort((name1, name2) -> Double.compare(getAdUnitForAdUnitName(name2).getCpm(), getAdUnitForAdUnitName(name1).getCpm()));

        for (String name : names)
        {
            Logger.d("CoreGameSDK", "Mediation: Max: getAdUnitNamesForRewardedVideo: adUnit cpm data:" + name + " " + getAdUnitForAdUnitName(name).getCpm());
        }

        return names;
    }

    /**
     * Returns one fixed name, or an empty list before initialisation.
     */
    private List<String> getAdUnitNamesForAppOpen()
    {
        List<String> names = new ArrayList<>();
        if (!isInitialised)
            return names;

        names.add("app_open_ad_1_max");
        return names;
    }

    /**
     * Returns true as soon as any named unit's handler reports an ad for that unit, and false for
     * an empty list or when none does.
     */
    private boolean isAnyFullScreenAdAvailable(List<String> adUnits)
    {
        if (!isInitialised)
            return false;

        boolean isAnyAdAvailable = false;

        for (String adUnitName : adUnits)
        {
            MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
            // A name with no registered unit is skipped, so later names can still have an ad
            // available.
            if (adUnit == null)
                continue;

            // The handler is chosen from the unit's own mediation ad type, not from the list it
            // came from. An interstitial name in the rewarded video list is therefore checked with
            // the interstitial handler.
            switch (adUnit.getMediationAdType())
            {
                case "interstitial":
                    isAnyAdAvailable = interstitial.isAnyInterstitialAdAvailable(adUnitName);
                    break;
                case "rewarded_video":
                    isAnyAdAvailable = rewardedVideo.isAnyRewardedAdAvailable(adUnitName);
                    break;
                case "app_open":
                    isAnyAdAvailable = appOpen.isAnyAppOpenAdAvailable(adUnitName);
                    break;
                default:
                    Logger.d("CoreGameSDK", "Mediation: Max: isAnyFullScreenAdAvailable: no match found for action: " + adUnit.getAdUnitName());
            }
            // For a type that matches no case, the flag keeps its value from the last name that
            // was checked. That value can only be false here, because true returns at once.
            if (isAnyAdAvailable)
                return true;
        }

        return false;
    }

    /**
     * Tries the names in order and shows the first unit whose handler has an ad. Returns true only
     * when a show call succeeds, or whatever the rewarded video or app open show call returns.
     * fromAdType tells it whether an interstitial unit is standing in for rewarded video.
     */
    public boolean showAnyFullScreenAd(List<String> adUnits, String fromAdType)
    {
        if (!isInitialised)
            return false;

        Logger.d("CoreGameSDK", "Mediation: Max: showAnyFullScreenAd: adUnit names in show call: " + adUnits + ", with sourceAdType: " + fromAdType);

        for (String adUnitName : adUnits)
        {
            MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
            // Unlike the availability check, a name with no unit ends the whole call with false
            // instead of moving on to the next name. The sorted lists have such names removed
            // beforehand.
            if (adUnit == null)
                return false;

            switch (adUnit.getMediationAdType())
            {
                case "interstitial":
                    if (interstitial.isAnyInterstitialAdAvailable(adUnitName))
                    {
                        if (interstitial.showAnyInterstitialAd(adUnitName))
                        {
                            // The caching flags are set only after the show succeeds and only for
                            // a rewarded video request. Which flag is set depends on whether the
                            // unit is the video interstitial or one of the two plain interstitial
                            // units.
                            if (fromAdType.equals("rewarded_video"))
                            {
                                if (adUnit.getAdUnitName().equals("video_interstitial_ad_max"))
                                {
                                    //Cache that we are running Rewarded video from the video interstitial ad unit
                                    CachingParams cachingParams = mediationBridge.getCachingParams();
                                    // The params are fetched, changed and stored back through the
                                    // bridge, so that the display, click, hide and revenue
                                    // callbacks can read the flag later from the bridge.
                                    cachingParams.isVideoInterstitialShownAsRewardedVideo = true;
                                    mediationBridge.setCachingParams(cachingParams);
                                }
                                else if (adUnit.getAdUnitName().equals("interstitial_ad_1_max") || adUnit.getAdUnitName().equals("interstitial_ad_2_max"))
                                {
                                    //Cache that we are running Rewarded video from the interstitial ad unit
                                    CachingParams cachingParams = mediationBridge.getCachingParams();
                                    cachingParams.isInterstitialShownAsRewardedVideo = true;
                                    mediationBridge.setCachingParams(cachingParams);
                                }
                            }

                            // If the interstitial has no ad or its show fails, the loop moves on
                            // to the next name instead of returning.
                            return true;
                        }
                    }
                    break;
                case "rewarded_video":
                    if (rewardedVideo.isAnyRewardedAdAvailable(adUnitName))
                    {
                        // The rewarded and app open cases return the show result directly. A
                        // failed show here ends the loop without trying later names.
                        return rewardedVideo.showAnyRewardedAd(adUnitName);
                    }
                    break;
                case "app_open":
                    if (appOpen.isAnyAppOpenAdAvailable(adUnitName))
                    {
                        return appOpen.showAnyAppOpenAd(adUnitName);
                    }
                    break;
                default:
                    Logger.d("CoreGameSDK", "Mediation: Max: showAnyFullScreenAd: no match found for action: " + adUnit.getAdUnitName());
            }
        }

        return false;
    }

    /**
     * Each callback below starts with the same guard: the ad's unit id must be present and must
     * resolve to a configured unit, or the event is dropped. This includes events that arrive
     * before isInitialised is set.
     */
    @Override
    public void onAdLoaded(final MaxAd ad)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onAdLoaded: ad loaded for adUnit: " + adUnit.getAdUnitName() + " " + ad.getNetworkName() + " " + adUnit.getAdUnitId());

        String mediationAdType = adUnit.getMediationAdType();
        // Only interstitial and rewarded loads push a fresh availability pair to the callbacks.
        // Banner and app open loads are forwarded to their handler alone.
        switch (mediationAdType)
        {
            case "interstitial":
                // The handler is notified first, so the availability pair computed right after it
                // can include the ad that has just loaded.
                interstitial.onAdLoaded(ad, adUnit, mediationCallbacks);
                //Update availability state instantly
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());
                break;
            case "rewarded_video":
                rewardedVideo.onAdLoaded(ad, adUnit, mediationCallbacks);
                //Update availability state instantly
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());
                break;
            case "banner":
                // Banner events go to whichever banner handler matches the current mode. A null
                // handler is skipped without logging.
                if (Constants.GetIsMultipleBannerRunning())
                {
                    if (banner != null)
                        banner.onAdLoaded(ad, adUnit, mediationCallbacks);
                }
                else if (singleBanner != null)
                    singleBanner.onAdLoaded(ad, adUnit, mediationCallbacks);
                break;
            case "app_open":
                appOpen.onAdLoaded(ad, adUnit, mediationCallbacks);
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdLoaded: no match found for mediationAdType: " + mediationAdType);
        }
    }

    /**
     * Load failures are passed on to the owning handler only. Nothing here reloads, resets caching
     * or updates availability.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error)
    {
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onAdLoadFailed: ad load failed for adUnit: " + adUnit.getAdUnitName() + " " + error.getMessage() + " " + adUnit.getAdUnitId());

        String mediationAdType = adUnit.getMediationAdType();
        switch (mediationAdType)
        {
            case "interstitial":
                interstitial.onAdLoadFailed(adUnit, mediationCallbacks);
                break;
            case "rewarded_video":
                rewardedVideo.onAdLoadFailed(adUnit, mediationCallbacks);
                break;
            case "banner":
                if (Constants.GetIsMultipleBannerRunning())
                {
                    if (banner != null)
                        banner.onAdLoadFailed(adUnit, mediationCallbacks);
                }
                else if (singleBanner != null)
                    singleBanner.onAdLoadFailed(adUnit, mediationCallbacks);
                break;
            case "app_open":
                appOpen.onAdLoadFailed(adUnit, mediationCallbacks);
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdLoadFailed: no match found for mediationAdType: " + mediationAdType);
        }
    }

    @Override
    public void onAdClicked(final MaxAd ad)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onAdClicked: ad clicked for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        String mediationAdType = adUnit.getMediationAdType();
        switch (mediationAdType)
        {
            case "interstitial":
                // getIsInterstitialShownAsRewardedVideo and
                // getIsVideoInterstitialShownAsRewardedVideo take the unit as an argument, so the
                // check depends on the unit as well as the stored flag.
                CachingParams cParams = mediationBridge.getCachingParams();
                if (cParams.getIsInterstitialShownAsRewardedVideo(adUnit) || cParams.getIsVideoInterstitialShownAsRewardedVideo(adUnit))
                    rewardedVideo.onAdClicked(adUnit, mediationCallbacks);
                else
                    interstitial.onAdClicked(adUnit, mediationCallbacks);
                break;
            case "rewarded_video":
                rewardedVideo.onAdClicked(adUnit, mediationCallbacks);
                break;
            case "banner":
                if (Constants.GetIsMultipleBannerRunning())
                {
                    if (banner != null)
                        banner.onAdClicked(adUnit, mediationCallbacks);
                }
                else if (singleBanner != null)
                    singleBanner.onAdClicked(adUnit, mediationCallbacks);
                break;
            case "app_open":
                appOpen.onAdClicked(adUnit, mediationCallbacks);
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdClicked: no match found for mediationAdType: " + mediationAdType);
        }
    }

    /**
     * Banners are not forwarded on display, so only full-screen formats report impressions through
     * this path.
     */
    @Override
    public void onAdDisplayed(MaxAd ad)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onAdDisplayed: ad displayed for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        String mediationAdType = adUnit.getMediationAdType();
        switch (mediationAdType)
        {
            case "interstitial":
                CachingParams cParams = mediationBridge.getCachingParams();
                if (cParams.getIsInterstitialShownAsRewardedVideo(adUnit) || cParams.getIsVideoInterstitialShownAsRewardedVideo(adUnit))
                    rewardedVideo.onAdDisplayed(adUnit, mediationCallbacks);
                else
                    interstitial.onAdDisplayed(adUnit, mediationCallbacks);
                break;
            case "rewarded_video":
                rewardedVideo.onAdDisplayed(adUnit, mediationCallbacks);
                break;
            case "banner":
                //Banner display events are not forwarded
                break;
            case "app_open":
                appOpen.onAdDisplayed(adUnit, mediationCallbacks);
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdDisplayed: no match found for mediationAdType: " + mediationAdType);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onAdDisplayFailed: ad display failed for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        String mediationAdType = adUnit.getMediationAdType();
        switch (mediationAdType)
        {
            case "interstitial":
                CachingParams cParams = mediationBridge.getCachingParams();
                if (cParams.getIsInterstitialShownAsRewardedVideo(adUnit) || cParams.getIsVideoInterstitialShownAsRewardedVideo(adUnit))
                    rewardedVideo.onAdDisplayFailed(adUnit, mediationCallbacks);
                else
                    interstitial.onAdDisplayFailed(adUnit, mediationCallbacks);

                //Clear caching
                mediationBridge.resetCachingParams();
                //Reload ad
                interstitial.loadInterstitialAd(adUnit.getAdUnitId());
                break;
            case "rewarded_video":
                rewardedVideo.onAdDisplayFailed(adUnit, mediationCallbacks);

                //Clear caching
                mediationBridge.resetCachingParams();
                //Reload ad
                rewardedVideo.loadRewardedAd(adUnit.getAdUnitId());
                break;
            case "banner":
                //Banner display failures are not forwarded
                break;
            case "app_open":
                appOpen.onAdDisplayFailed(adUnit, mediationCallbacks);

                //Clear caching
                mediationBridge.resetCachingParams();
                //Reload ad
                appOpen.loadAppOpenAd(adUnit.getAdUnitId());
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdDisplayFailed: no match found for mediationAdType: " + mediationAdType);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onAdHidden: ad closed for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());
        String mediationAdType = adUnit.getMediationAdType();

        switch (mediationAdType)
        {
            case "interstitial":
                // For an interstitial shown as rewarded video, the reward is granted here, before
                // the hidden event. There is no separate MAX reward event for an interstitial unit
                // to trigger onUserRewarded.
                CachingParams cParams = mediationBridge.getCachingParams();
                if (cParams.getIsInterstitialShownAsRewardedVideo(adUnit) || cParams.getIsVideoInterstitialShownAsRewardedVideo(adUnit))
                {
                    //This interstitial ad was being shown as rewarded video, so proceed with the reward calls
                    rewardedVideo.onUserRewarded(adUnit, mediationCallbacks);
                    rewardedVideo.onAdHidden(adUnit, mediationCallbacks);
                }
                else
                    interstitial.onAdHidden(adUnit, mediationCallbacks);

                //Update availability state instantly
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());

                //Clear caching
                mediationBridge.resetCachingParams();

                //For all cases ie. cached or not cached, call the loading to cache the next one
                interstitial.loadInterstitialAd(adUnit.getAdUnitId());
                break;
            case "rewarded_video":
                rewardedVideo.onAdHidden(adUnit, mediationCallbacks);

                //Update availability state instantly
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());

                //Clear caching
                mediationBridge.resetCachingParams();
                //Reload ad
                rewardedVideo.loadRewardedAd(adUnit.getAdUnitId());
                break;
            case "banner":
                //Banner hidden events are not forwarded
                break;
            case "app_open":
                appOpen.onAdHidden(adUnit, mediationCallbacks);

                //Clear caching
                mediationBridge.resetCachingParams();
                //Reload ad
                appOpen.loadAppOpenAd(adUnit.getAdUnitId());
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdHidden: no match found for mediationAdType: " + mediationAdType);
        }
    }

    /**
     * Every reward event is sent to the rewarded video handler, whatever the unit's type. The
     * rewardedVideo field is not checked for null.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        Logger.d("CoreGameSDK", "Mediation: Max: onUserRewarded: ad rewarded for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        rewardedVideo.onUserRewarded(adUnit, mediationCallbacks);
    }

    /**
     * Reports each paid impression four ways: to the callbacks through forwardUnityEvent, to
     * Adjust, as a per-placement Adjust event, and to HistoricData. Only banner units then pass
     * the rounded CPM on to their handler.
     */
    @Override
    public void onAdRevenuePaid(final MaxAd ad)
    {
        String adUnitId = ad.getAdUnitId();
        if (adUnitId == null)
            return;

        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null)
            return;

        String referenceAdType = adUnit.getMediationAdType();
        CachingParams cParams = mediationBridge.getCachingParams();

        Logger.d("CoreGameSDK", "Mediation: Max: onAdRevenuePaid: adPlayedAs: " + referenceAdType + " " + cParams.getIsInterstitialShownAsRewardedVideo(adUnit) + " " + cParams.getIsVideoInterstitialShownAsRewardedVideo(adUnit));

        //If the cached records show that an interstitial ad was being shown as rewarded video, forward the rewarded video event
        if (cParams.getIsInterstitialShownAsRewardedVideo(adUnit) || cParams.getIsVideoInterstitialShownAsRewardedVideo(adUnit))
            referenceAdType = "rewarded_video";

        // referenceAdType is reassigned above, so it is not effectively final. The lambda below
        // therefore needs this final copy.
        final String adType = referenceAdType;

        // Revenue is reported in USD with "appLovin" as the mediation name. getAdInfo and the ad's
        // fields are read when the forwarded lambda runs, not when it is queued.
        MediationBridge.forwardUnityEvent(() -> mediationCallbacks.onAdRevenueReceived(adType, "appLovin", ad.getNetworkName(), ad.getFormat().getLabel(), ad.getAdUnitId(), ad.getRevenue(), "USD", getAdInfo(ad), AppLovinSdk.VERSION));

        //Notify adjust
        AdjustBridge.getInstance().trackAdRevenue("applovin_max_sdk", ad.getRevenue(), ad.getNetworkName(), ad.getAdUnitId(), ad.getPlacement());

        //Fire the per ad placement revenue event
        mediationBridge.fireAdPlacementAdjustEvent(referenceAdType, ad.getRevenue());

        //Cpm rounded to 6 decimal places
        // CPM is revenue per ad times 1000, rounded to six decimals. For example, 0.0012345678
        // becomes 1.2345678, which is formatted as "1.234568". Locale.US forces a '.' decimal
        // separator, because a ',' from some default locales would make Double.parseDouble throw.
        double precision6Cpm = Double.parseDouble(String.format(Locale.US, "%.6f", ad.getRevenue() * 1000));

        //Update tracked cpm data
        HistoricData.getInstance().updateCpmDataForAdType(adUnit.getMediationAdType(), precision6Cpm, ad.getRevenue());

        Logger.d("CoreGameSDK", "Mediation: Max: onAdRevenuePaid: ad paid for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId() + " " + ad.getRevenue() + " " + ad.getNetworkName() + " " + ad.getPlacement());

        String mediationAdType = adUnit.getMediationAdType();
        switch (mediationAdType)
        {
            case "interstitial":
                break;
            case "rewarded_video":
                break;
            // Only banners need the per-unit rounded CPM, which is passed to the banner handler
            // for the current mode.
            case "banner":
                if (Constants.GetIsMultipleBannerRunning())
                {
                    if (banner != null)
                    {
                        banner.onAdRevenueReceived(ad, adUnit, precision6Cpm);
                    }
                }
                else if (singleBanner != null)
                    singleBanner.onAdRevenueReceived(ad, adUnit, precision6Cpm);
                break;
            case "app_open":
                break;
            default:
                Logger.d("CoreGameSDK", "Mediation: Max: onAdHidden: no match found for mediationAdType: " + mediationAdType);
        }
    }

    /**
     * Joins the country code, network name, unit id, format label, placement and creative id with
     * colons. It returns an empty string when the bridge has no activity, because the SDK instance
     * lookup needs one.
     */
    private String getAdInfo(MaxAd ad)
    {
        Activity activity = Mediation.getInstance().getMediationBridgeInstance().getActivity();
        if (activity == null)
        {
            return "";
        }

        return AppLovinSdk.getInstance(activity).getConfiguration().getCountryCode() + ":" +
                ad.getNetworkName() + ":" +
                ad.getAdUnitId() + ":" +
                ad.getFormat().getLabel() + ":" +
                ad.getPlacement() + ":" +
                ad.getCreativeId();
    }

    /**
     * Required by MaxAdViewAdListener. Banner expand events are not acted on.
     */
    @Override
    public void onAdExpanded(MaxAd ad)
    {

    }

    /**
     * Required by MaxAdViewAdListener. Banner collapse events are not acted on either.
     */
    @Override
    public void onAdCollapsed(MaxAd ad)
    {

    }
}
