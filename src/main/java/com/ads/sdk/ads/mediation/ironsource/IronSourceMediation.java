/*
 * Drives the IronSource SDK: initialiseIronSource applies consent, a segment and an
 * impression-data listener, then starts the SDK, whose completion callback builds the interstitial
 * and rewarded-video wrappers and only then sets isInitialised. Until then the ad, lifecycle and
 * event methods return false, null, an empty list or nothing. The rewarded-video name list also
 * holds the interstitial unit, so an interstitial can stand in for a rewarded video. That
 * substitution is recorded in the bridge's CachingParams, which the click, display, hide and
 * revenue callbacks read to pick a handler, and which is reset when a full-screen ad closes or
 * fails to display.
 */
package com.ads.sdk.ads.mediation.ironsource;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.ironsource.adTypes.interstitial.Interstitial;
import com.ads.sdk.ads.mediation.ironsource.adTypes.video.RewardedVideo;
import com.ads.sdk.ads.model.CachingParams;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.utils.IronSourceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IronSourceMediation {
    /**
     * Set to true only inside the SDK init callback, after both ad wrappers exist; it guards every
     * path that dereferences interstitial or rewardedVideo.
     */
    private boolean isInitialised = false;
    /**
     * Assigned at the start of initialiseIronSource, before the app key check, so it is set even
     * when the SDK is never started.
     */
    private MediationCallbacks mediationCallbacks;
    /**
     * Supplies the shared CachingParams, both placements' availability for the update callbacks,
     * and the placement Adjust event.
     */
    private final MediationBridge mediationBridge;

    /**
     * Null until initialiseAdUnits runs in the init callback; nothing reads it before
     * isInitialised is true.
     */
    private Interstitial interstitial;
    private RewardedVideo rewardedVideo;


    /**
     * Only stores the bridge; no SDK call happens until initialiseIronSource.
     */
    public IronSourceMediation(MediationBridge mediationBridge) {
        this.mediationBridge = mediationBridge;
    }

    // Initialize IronSource SDK
    public void initialiseIronSource(@NonNull Activity activity, boolean canRequestAds, @NonNull final MediationCallbacks mediationCallbacks) {
        // Set mediation callbacks
        this.mediationCallbacks = mediationCallbacks;

        // Get app key for the current app
        String appKey = IronSourceAdUnits.getAppKey();
        // Without a key the method returns before any SDK call, so isInitialised stays false and
        // the whole class stays inert for the process.
        if (!Util.isValidString(appKey)) return;

        // Handle consent status
        handleConsentStatus(canRequestAds);

        // Set segment name
        setSegmentName();

        // Set impression level revenue data listener
        setImpressionLevelRevenueDataListener();

        // Track network state
        IronSource.shouldTrackNetworkState(activity, true);

        // Initialize IronSource SDK
        IronSource.init(activity, appKey, () -> {
            // On SDK initialized
            Log.i("CoreGameSDK", "Mediation: IS: initialiseIronSource: onSdkInitialized");

            // Initialise current app's ad units
            initialiseAdUnits(activity);

            // mark isInitialised as true
            isInitialised = true;
        });
    }

    /**
     * Calls made before the init callback has fired are dropped, not queued.
     */
    public void onResume(@NonNull Activity activity) {
        // Check if IronSource SDK is initialized
        if (isInitialised) {
            // Resume IronSource SDK
            IronSource.onResume(activity);
        }
    }

    public void onPause(@NonNull Activity activity) {
        // Check if IronSource SDK is initialized
        if (isInitialised) {
            // Pause IronSource SDK
            IronSource.onPause(activity);
        }
    }

    /**
     * Runs before IronSource.init so the SDK starts with the consent state already set; true gives
     * consent with do_not_sell "false", false withholds consent with do_not_sell "true".
     */
    private void handleConsentStatus(boolean canRequestAds) {
        // Set consent status
        IronSource.setConsent(canRequestAds);

        // Set do not sell status depending on consent status
        IronSource.setMetaData("do_not_sell", canRequestAds ? "false" : "true");
    }

    /**
     * The listener only logs the segment name the SDK reports; nothing here reacts to it.
     */
    private void setSegmentName() {
        // Set segment name listener
        IronSource.setSegmentListener(segmentName -> {
            Logger.d("CoreGameSDK", "Mediation: IS: setSegmentName: " + segmentName);
        });

        IronSourceSegment segment = new IronSourceSegment();
        // Every user gets the same fixed custom value, so this segment does not split traffic.
        segment.setCustom("variant", "control");
        IronSource.setSegment(segment);
    }

    /**
     * Every impression goes to onAdRevenuePaid, which drops it until isInitialised is set.
     */
    private void setImpressionLevelRevenueDataListener() {
        // Set impression level revenue data listener
        IronSource.addImpressionDataListener(this::onAdRevenuePaid);
    }

    /**
     * Runs on the init callback before isInitialised becomes true, so no gated method can see
     * half-built wrappers; the switch statements below compare getMediationAdType against the same
     * InterstitialAdUnitId and RewardedVideoAdUnitId constants used here.
     */
    private void initialiseAdUnits(@NonNull Activity activity) {
        // Initialise Interstitial Ad unit config
        MediationAdUnit interstitialAdUnit = new MediationAdUnit(IronSourceAdUnits.InterstitialAdName, IronSourceAdUnits.InterstitialAdUnitId, "interstitial", IronSourceAdUnits.InterstitialAdUnitId);
        interstitial = new Interstitial(this, interstitialAdUnit);
        interstitial.init();

        // Initialise Rewarded Video Ad unit config
        MediationAdUnit rewardedVideoAdUnit = new MediationAdUnit(IronSourceAdUnits.RewardedVideoAdName, IronSourceAdUnits.RewardedVideoAdUnitId, "rewarded_video", IronSourceAdUnits.RewardedVideoAdUnitId);
        rewardedVideo = new RewardedVideo(this, rewardedVideoAdUnit);
        rewardedVideo.init();
    }

    /**
     * Only the interstitial unit is consulted, unlike the rewarded-video check.
     */
    public boolean isInterstitialAdAvailable() {
        if (!isInitialised) return false;
        return isAnyFullScreenAdAvailable(getAdUnitNamesForInterstitial());
    }

    public boolean showInterstitialAd() {
        if (!isInitialised) return false;
        // Passing "interstitial" as the source keeps the interstitial-as-rewarded flag untouched.
        return showAnyFullScreenAd(getSortedAdUnitNamesForInterstitial(), "interstitial");
    }

    /**
     * Reports true if either the interstitial or the rewarded-video unit is ready, because the
     * rewarded list holds both names.
     */
    public boolean isRewardedVideoAdAvailable() {
        if (!isInitialised) return false;
        return isAnyFullScreenAdAvailable(getAdUnitNamesForRewardedVideo());
    }

    public boolean showRewardedVideoAd() {
        if (!isInitialised) return false;
        // The "rewarded_video" source makes showAnyFullScreenAd set the substitution flag if the
        // interstitial is the one shown.
        return showAnyFullScreenAd(getSortedAdUnitNamesForRewardedVideo(), "rewarded_video");
    }

    /**
     * The interstitial wrapper is searched first and the rewarded wrapper only if it finds
     * nothing; before initialisation the result is null.
     */
    private MediationAdUnit getAdUnitForAdUnitId(@NonNull String adUnitId) {
        if (!isInitialised) return null;
        MediationAdUnit adUnit = interstitial.getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) adUnit = rewardedVideo.getAdUnitForAdUnitId(adUnitId);

        return adUnit;
    }

    /**
     * Same two-step lookup as getAdUnitForAdUnitId, keyed by name instead of id; SDK callbacks use
     * the id form, show and availability paths use this one.
     */
    public MediationAdUnit getAdUnitForAdUnitName(@NonNull String adUnitName) {
        if (!isInitialised) return null;
        MediationAdUnit adUnit = interstitial.getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) adUnit = rewardedVideo.getAdUnitForAdUnitName(adUnitName);

        return adUnit;
    }

    /**
     * Unsorted single-name list used for the availability check.
     */
    @NonNull
    public List<String> getAdUnitNamesForInterstitial() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised) return adUnitNames;
        adUnitNames.add(IronSourceAdUnits.InterstitialAdName);
        return adUnitNames;
    }

    @NonNull
    private List<String> getSortedAdUnitNamesForInterstitial() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised) return adUnitNames;

        adUnitNames.add(IronSourceAdUnits.InterstitialAdName);
        // The comparator calls getCpm on both lookups with no null check, so every name in the
        // list must resolve to a unit.
        adUnitNames.sort((adUnitName1, adUnitName2) -> {
            MediationAdUnit adUnit1 = getAdUnitForAdUnitName(adUnitName1);
            MediationAdUnit adUnit2 = getAdUnitForAdUnitName(adUnitName2);
            return Double.compare(adUnit2.getCpm(), adUnit1.getCpm());
        });

        for (String adUnitName : adUnitNames) {
            Logger.d("CoreGameSDK", "Mediation: IS: getSortedAdUnitNamesForInterstitial: adUnit cpm data:" + adUnitName + " " + getAdUnitForAdUnitName(adUnitName).getCpm());
        }

        return adUnitNames;
    }

    /**
     * Order is interstitial then rewarded video, so the availability check tries the interstitial
     * first and stops at the first ready unit.
     */
    @NonNull
    public List<String> getAdUnitNamesForRewardedVideo() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised) return adUnitNames;

        adUnitNames.add(IronSourceAdUnits.InterstitialAdName);
        adUnitNames.add(IronSourceAdUnits.RewardedVideoAdName);

        return adUnitNames;
    }

    @NonNull
    private List<String> getSortedAdUnitNamesForRewardedVideo() {
        List<String> adUnitNames = new ArrayList<>();
        if (!isInitialised) return adUnitNames;

        adUnitNames.add(IronSourceAdUnits.InterstitialAdName);
        adUnitNames.add(IronSourceAdUnits.RewardedVideoAdName);
        // Arguments are swapped for descending order: with interstitial CPM 1.0 and rewarded CPM
        // 2.5, Double.compare(2.5, 1.0) returns 1, so the interstitial sorts after the rewarded
        // video; equal CPMs keep the list order because List.sort is stable.
        adUnitNames.sort((adUnitName1, adUnitName2) -> {
            MediationAdUnit adUnit1 = getAdUnitForAdUnitName(adUnitName1);
            MediationAdUnit adUnit2 = getAdUnitForAdUnitName(adUnitName2);
            return Double.compare(adUnit2.getCpm(), adUnit1.getCpm());
        });

        for (String adUnitName : adUnitNames) {
            Logger.d("CoreGameSDK", "Mediation: IS: getAdUnitNamesForRewardedVideo: adUnit cpm data:" + adUnitName + " " + getAdUnitForAdUnitName(adUnitName).getCpm());
        }

        return adUnitNames;
    }

    /**
     * Stops at the first unit that is ready; an unresolved name ends the whole check with false
     * even if a later unit is ready, and a type matching no case leaves the result false.
     */
    private boolean isAnyFullScreenAdAvailable(List<String> adUnitNames) {
        if (!isInitialised) return false;
        boolean isAdAvailable = false;

        for (String adUnitName : adUnitNames) {
            MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
            if (adUnit == null) return false;   // If ad unit is null, ad is not available

            switch (adUnit.getMediationAdType()) {
                case IronSourceAdUnits.InterstitialAdUnitId:
                    isAdAvailable = interstitial.isAnyInterstitialAdAvailable(adUnitName);
                    break;

                case IronSourceAdUnits.RewardedVideoAdUnitId:
                    isAdAvailable = rewardedVideo.isAnyRewardedAdAvailable(adUnitName);
                    break;

                default:
                    Logger.d("CoreGameSDK", "Mediation: IS: isAnyFullScreenAdAvailable: no match found for action: " + adUnit.getAdUnitName());
                    break;
            }

            if (isAdAvailable) {
                break;
            }
        }

        return isAdAvailable;
    }

    /**
     * Tries the names in order and stops after the first successful show; a rewarded unit returns
     * its show result directly, while an interstitial sets isAdAvailable and breaks out of the
     * loop.
     */
    public boolean showAnyFullScreenAd(@NonNull List<String> adUnitNames, @NonNull String sourceAdType) {
        if (!isInitialised) return false;
        boolean isAdAvailable = false;

        Logger.d("CoreGameSDK", "Mediation: IS: showAnyFullScreenAd: adUnit names in show call: " + adUnitNames + ", with sourceAdType: " + sourceAdType);

        for (String adUnitName : adUnitNames) {
            MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
            if (adUnit == null) return false;   // If ad unit is null, return false

            switch (adUnit.getMediationAdType()) {
                case IronSourceAdUnits.InterstitialAdUnitId:
                    // Check if interstitial ad is available
                    if (interstitial.isAnyInterstitialAdAvailable(adUnitName)) {
                        // Show interstitial ad
                        isAdAvailable = interstitial.showAnyInterstitialAd(adUnitName);
                        // The flag is set only after a successful show from the rewarded path, so
                        // later click, display, hide and revenue callbacks for this interstitial
                        // are routed as rewarded video.
                        if(isAdAvailable){  // If ad is available and shown, then update caching params
                            if (sourceAdType.equals("rewarded_video")) {
                                // Update caching params
                                CachingParams cachingParams = mediationBridge.getCachingParams();
                                cachingParams.isInterstitialShownAsRewardedVideo = true;
                                mediationBridge.setCachingParams(cachingParams);
                            }
                        }
                    }
                    break;

                case IronSourceAdUnits.RewardedVideoAdUnitId:
                    // Check if any rewarded video ad unit is available
                    if (rewardedVideo.isAnyRewardedAdAvailable(adUnitName)) {
                        // Show rewarded video ad
                        return rewardedVideo.showAnyRewardedAd(adUnitName);
                    }
                    break;

                default:
                    Logger.d("CoreGameSDK", "Mediation: IS: showAnyFullScreenAd: no match found for action: " + adUnit.getAdUnitName());
                    break;
            }

            if (isAdAvailable) {
                break;
            }
        }

        return isAdAvailable;
    }

    /**
     * Maps the adType string from an SDK callback to the matching id constant; anything else, or
     * any call before initialisation, yields null and the callback is ignored.
     */
    private String getAdUnitIdForAdType(@NonNull String adType) {
        if (!isInitialised) return null;
        switch (adType) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                return IronSourceAdUnits.InterstitialAdUnitId;

            case IronSourceAdUnits.RewardedVideoAdUnitId:
                return IronSourceAdUnits.RewardedVideoAdUnitId;

            case IronSourceAdUnits.BannerAdUnitId:
                return IronSourceAdUnits.BannerAdUnitId;

            default:
                return null;
        }
    }

    /**
     * After the wrapper handles the load, both placements' availability is pushed again through
     * the bridge so the listener sees the new state.
     */
    public void onAdLoaded(@NonNull AdInfo adInfo, @NonNull String adType) {
        if (!isInitialised) return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (adUnitId == null) return;
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        Logger.d("CoreGameSDK", "Mediation: IS: onAdLoaded: " + adType + " " + adInfo.getAdUnit() + " " + adInfo.getAdNetwork() + " " + adInfo.getSegmentName());

        // Handle ad format specific logic
        switch (adUnit.getMediationAdType()) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                interstitial.onAdLoaded(adInfo, adUnit, this.mediationCallbacks);
                // Update ads placement availability
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());
                break;

            case IronSourceAdUnits.RewardedVideoAdUnitId:
                rewardedVideo.onAdLoaded(adInfo, adUnit, this.mediationCallbacks);
                // Update ads placement availability
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());
                break;

            default:
                Logger.d("CoreGameSDK", "Mediation: IS: onAdLoaded: no match found for mediationAdType: " + adUnit.getMediationAdType());
                break;
        }
    }

    /**
     * Load failures are only forwarded to the wrapper; no availability update or reload is
     * triggered here.
     */
    public void onAdLoadFailed(@NonNull IronSourceError error, @NonNull String adType) {
        if (!isInitialised) return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (adUnitId == null) return;
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        Logger.d("CoreGameSDK",
                "Mediation: IS: onAdLoadFailed: ad load failed for adUnit: " + adUnit.getAdUnitName() + " " + error.getErrorMessage() + " " + adUnit.getAdUnitId());

        // Handle ad format specific logic
        switch (adUnit.getMediationAdType()) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                interstitial.onAdLoadFailed(adUnit, this.mediationCallbacks);
                break;

            case IronSourceAdUnits.RewardedVideoAdUnitId:
                rewardedVideo.onAdLoadFailed(adUnit, this.mediationCallbacks);
                break;

            default:
                Logger.d("CoreGameSDK", "Mediation: IS: onAdLoadFailed: no match found for mediationAdType: " + adUnit.getMediationAdType());
                break;
        }
    }

    /**
     * When the substitution flag is set, a click on the interstitial is reported through the
     * rewarded-video handler.
     */
    public void onAdClicked(@NonNull AdInfo adInfo, @NonNull String adType) {
        if (!isInitialised) return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (adUnitId == null) return;
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        Logger.d("CoreGameSDK", "Mediation: IS: onAdClicked: ad clicked for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        switch (adUnit.getMediationAdType()) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                // Check if interstitial ad is being clicked as rewarded video
                CachingParams cachingParams = this.mediationBridge.getCachingParams();

                if (cachingParams.isInterstitialShownAsRewardedVideo) {
                    rewardedVideo.onAdClicked(adUnit, this.mediationCallbacks);
                }
                else interstitial.onAdClicked(adUnit, this.mediationCallbacks);
                break;

            case IronSourceAdUnits.RewardedVideoAdUnitId:
                rewardedVideo.onAdClicked(adUnit, this.mediationCallbacks);
                break;

            default:
                Logger.d("CoreGameSDK", "Mediation: IS: onAdClicked: no match found for mediationAdType: " + adUnit.getMediationAdType());
                break;
        }
    }

    /**
     * Same routing as onAdClicked; banner display events are accepted but ignored.
     */
    public void onAdDisplayed(@NonNull AdInfo adInfo, @NonNull String adType) {
        if (!isInitialised) return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (adUnitId == null) return;
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        Logger.d("CoreGameSDK", "Mediation: IS: onAdDisplayed: ad displayed for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        // Handle ad format specific logic
        switch (adUnit.getMediationAdType()) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                // Check if interstitial ad is being displayed as rewarded video
                CachingParams cachingParams = this.mediationBridge.getCachingParams();

                if (cachingParams.isInterstitialShownAsRewardedVideo) {
                    rewardedVideo.onAdDisplayed(adUnit, this.mediationCallbacks);
                }
                else interstitial.onAdDisplayed(adUnit, this.mediationCallbacks);
                break;

            case IronSourceAdUnits.RewardedVideoAdUnitId:
                rewardedVideo.onAdDisplayed(adUnit, this.mediationCallbacks);
                break;

            case IronSourceAdUnits.BannerAdUnitId:
                // Banner is not handled here
                break;

            default:
                Logger.d("CoreGameSDK", "Mediation: IS: onAdDisplayed: no match found for mediationAdType: " + adUnit.getMediationAdType());
                break;
        }
    }

    /**
     * The handler is chosen from the flag before resetCachingParams clears it; reversing the two
     * steps would always route a substituted interstitial's failure to the interstitial handler.
     * Only the interstitial branch starts a new load here.
     */
    public void onAdDisplayFailed(@NonNull AdInfo adInfo, @NonNull IronSourceError error, @NonNull String adType) {
        if (!isInitialised) return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (adUnitId == null) return;
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        Logger.d("CoreGameSDK", "Mediation: IS: onAdDisplayFailed: ad display failed for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        // Handle ad format specific logic
        switch (adUnit.getMediationAdType()) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                // Check if interstitial ad failed to display as rewarded video
                CachingParams cachingParams = this.mediationBridge.getCachingParams();

                if (cachingParams.isInterstitialShownAsRewardedVideo) {
                    rewardedVideo.onAdDisplayFailed(adUnit, this.mediationCallbacks);
                }
                else interstitial.onAdDisplayFailed(adUnit, this.mediationCallbacks);

                // reset caching params
                this.mediationBridge.resetCachingParams();

                // Load ad again
                interstitial.loadInterstitialAd(adUnit.getAdUnitId());
                break;

            case IronSourceAdUnits.RewardedVideoAdUnitId:
                rewardedVideo.onAdDisplayFailed(adUnit, this.mediationCallbacks);

                // reset caching params
                this.mediationBridge.resetCachingParams();
                break;

            case IronSourceAdUnits.BannerAdUnitId:
                // Banner is not handled here
                break;

            default:
                Logger.d("CoreGameSDK", "Mediation: IS: onAdDisplayFailed: no match found for mediationAdType: " + adUnit.getMediationAdType());
                break;
        }
    }

    /**
     * For a substituted interstitial the reward is granted before the rewarded hide handler runs;
     * availability is then reported before the reset and before the interstitial reload is
     * requested.
     */
    public void onAdHidden(@NonNull AdInfo adInfo, @NonNull String adType) {
        if (!isInitialised) return;
        String adUnitId = getAdUnitIdForAdType(adType);
        if (adUnitId == null) return;
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) return;

        Logger.d("CoreGameSDK", "Mediation: IS: onAdHidden: ad closed for adUnit: " + adUnit.getAdUnitName() + " " + adUnit.getAdUnitId());

        // Handle ad format specific logic
        switch (adUnit.getMediationAdType()) {
            case IronSourceAdUnits.InterstitialAdUnitId:
                // Check if interstitial was last shown as a Rewarded video
                CachingParams cachingParams = this.mediationBridge.getCachingParams();

                // The flag must still be set here, so resetCachingParams has to stay after this
                // check.
                if (cachingParams.isInterstitialShownAsRewardedVideo) {
                    // Reward the user for the interstitial shown as rewarded video
                    rewardedVideo.onUserRewarded(adInfo);
                    rewardedVideo.onAdHidden(adUnit, this.mediationCallbacks);
                }
                else interstitial.onAdHidden(adUnit, this.mediationCallbacks);

                // Update ads placement availability
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());

                // reset caching params
                this.mediationBridge.resetCachingParams();

                // Load ad again
                interstitial.loadInterstitialAd(adUnit.getAdUnitId());
                break;

            // A rewarded-video close resets the shared params but starts no load from this method.
            case IronSourceAdUnits.RewardedVideoAdUnitId:
                rewardedVideo.onAdHidden(adUnit, this.mediationCallbacks);

                // Update ads placement availability
                mediationCallbacks.updateAdsPlacementAvailability(mediationBridge.isInterstitialAdAvailable(), mediationBridge.isRewardedVideoAdAvailable());

                // reset caching params
                this.mediationBridge.resetCachingParams();
                break;

            case IronSourceAdUnits.BannerAdUnitId:
                // Banner is not handled here
                break;

            default:
                Logger.d("CoreGameSDK", "Mediation: IS: onAdHidden: no match found for mediationAdType: " + adUnit.getMediationAdType());
                break;
        }
    }

    /**
     * Turns each paid impression into revenue events: forwards it to Unity under the type it was
     * played as, tracks it with Adjust, fires the placement event, and updates historic data under
     * the unit's real type with CPM = revenue × 1000 rounded to six decimals, e.g. 0.0012345678
     * gives "1.234568"; Locale.US keeps a dot as the decimal separator so parseDouble can read it
     * back.
     */
    public void onAdRevenuePaid(@NonNull ImpressionData impressionData) {
        if (!isInitialised) return;

        String adUnitId = impressionData.getAdUnit();
        // The SDK's ad unit string is used directly as the id for the lookup; impressions without
        // one are dropped.
        if (adUnitId == null) return;
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) return;

        // Starts from the unit's real type; only the substitution check below can change it.
        String adPlayedAs = mediationAdUnit.getMediationAdType();
        CachingParams cachingParams = mediationBridge.getCachingParams();

        Logger.d("CoreGameSDK", "Mediation: IS: onAdRevenuePaid: adPlayedAs: " + adPlayedAs + " " + cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit));

        // Check if interstitial ad is being played as rewarded video
        if (cachingParams.getIsInterstitialShownAsRewardedVideo(mediationAdUnit)) {
            // Revenue from an interstitial shown in place of a rewarded video is reported to Unity
            // and the placement event as rewarded video, while historic CPM still uses the real
            // type.
            adPlayedAs = IronSourceAdUnits.RewardedVideoAdUnitId;
        }

        // The lambda can only capture an effectively final variable, and adPlayedAs may be
        // reassigned above.
        final String finalAdPlayedAs = adPlayedAs;
        // Forward ad revenue event to unity
        MediationBridge.forwardUnityEvent(() -> mediationCallbacks.onAdRevenueReceived(
                finalAdPlayedAs,
                "ironSource",
                impressionData.getAdNetwork(),
                impressionData.getAdUnit(),
                impressionData.getInstanceName(),
                impressionData.getRevenue(),
                "USD",
                impressionData.getAllData().toString(),
                IronSourceUtils.getSDKVersion()));

            // Track ad revenue
            AdjustBridge.getInstance().trackAdRevenue("ironsource_sdk",
                    impressionData.getRevenue(),
                    impressionData.getAdNetwork(),
                    impressionData.getAdUnit(),
                    impressionData.getPlacement());

            // Fire ad placement adjust event
            mediationBridge.fireAdPlacementAdjustEvent(adPlayedAs, impressionData.getRevenue());

        // For cpm calculation
        double cpm = Double.parseDouble(String.format(Locale.US, "%.6f", impressionData.getRevenue() * 1000));
        // Update historic data
        HistoricData.getInstance().updateCpmDataForAdType(mediationAdUnit.getMediationAdType(), cpm, impressionData.getRevenue());

        // Logged after all revenue reporting, so it appears only for impressions that passed every
        // check above.
        Logger.d("CoreGameSDK",
                "Mediation: IS: onAdRevenuePaid: ad paid for adUnit: " + mediationAdUnit.getAdUnitName() + " " + mediationAdUnit.getAdUnitId() + " " + impressionData.getRevenue() + " " + impressionData.getAdNetwork() + " " + impressionData.getPlacement());
    }
}
