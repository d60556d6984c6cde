/*
 * Starts the ad networks and routes each ad request to AppLovin, ironSource or both.
 * initialiseSDKs stores the activity and test mode, sets up AppLovin's consent flow, then starts
 * the AppLovin SDK. Its listener reports onSdkInitialised, sets up features, and initialises
 * AppLovin mediation; it also initialises ironSource when the current build is on a runtime switch
 * list. For interstitial and rewarded requests, one network is used when only one can offer an ad;
 * otherwise the pooled ad units of both are tried from highest CPM down. Each network object
 * receives this bridge when constructed, and the activity, banner flags and caching params are
 * exposed through getters.
 */
package com.ads.sdk.ads.mediation;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.applovin.ApplovinAdUnits;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.mediation.ironsource.IronSourceMediation;
import com.ads.sdk.ads.model.CachingParams;
import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.user.User;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/** Orchestrates mediation across the AppLovin and ironSource ad networks. */
public class MediationBridge {

    /**
     * Read from the runtime "test_mode" key at initialisation. When true and a privacy policy URL
     * exists, the consent flow is forced to the GDPR geography and the device is registered for
     * testing.
     */
    private boolean testMode = false;
    /**
     * Null until initialiseSDKs runs. The AppLovin SDK lookups in this class use this stored
     * activity.
     */
    private Activity activity = null;
    /**
     * Set true by showBannerAd and false by hideBannerAd before AppLovin is asked, so it keeps the
     * requested banner state even when that call fails.
     */
    private boolean shouldShowBannerAd = false;
    private boolean showingBannerAd = false;
    /**
     * Replaced with a fresh instance at the start of each interstitial or rewarded show, so values
     * from an earlier show do not carry over.
     */
    private CachingParams cachingParams;

    /**
     * Three core threads back forwardUnityEvent. Being static, the pool is shared by all
     * instances.
     */
    private final static ScheduledThreadPoolExecutor threadPoolExecutor = new ScheduledThreadPoolExecutor(3, new MediationBridge.SdkThreadFactory());
    private static final class SdkThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread (final Runnable runnable)
        {
            // Daemon threads do not keep the process alive, and each thread's handler logs any
            // throwable that reaches it.
            final Thread sdkThread = new Thread(runnable, "CoreGame: Native");
            sdkThread.setDaemon(true);
            sdkThread.setPriority(Thread.NORM_PRIORITY);
            sdkThread.setUncaughtExceptionHandler((thread, throwable) -> {
                Log.e("CoreGameSDK", "Mediation: SdkThreadFactory: Caught unhandled exception", throwable);
            });

            return sdkThread;
        }
    }

    /**
     * Static, so each new MediationBridge replaces the network objects used by every instance.
     * Both are created in the constructor.
     */
    private static ApplovinMediation applovinMediation;
    private static IronSourceMediation ironSourceMediation;

    public MediationBridge() {
        testMode = false;
        shouldShowBannerAd = false;
        showingBannerAd = false;
        applovinMediation = new ApplovinMediation(this);
        ironSourceMediation = new IronSourceMediation(this);
        cachingParams = new CachingParams();
    }

    public Activity getActivity() {
        return activity;
    }

    public CachingParams getCachingParams() {
        return cachingParams;
    }
    public void setCachingParams(CachingParams cachingParams) {
        this.cachingParams = cachingParams;
    }
    public void resetCachingParams() {
        this.cachingParams = new CachingParams();
    }
    public boolean getShouldShowBannerAd() {
        return shouldShowBannerAd;
    }
    public void setShouldShowBannerAd(boolean shouldShowBannerAd) {
        this.shouldShowBannerAd = shouldShowBannerAd;
    }
    public boolean getShowingBannerAd() {
        return showingBannerAd;
    }
    public void setShowingBannerAd(boolean showingBannerAd) {
        this.showingBannerAd = showingBannerAd;
    }

    public void initialiseSDKs(Activity context, MediationCallbacks callbacks, JSONObject runtimeInfo) {
        // Stored first because the consent flow and the AppLovin listener read this field rather
        // than a parameter. A missing test_mode key leaves test mode off.
        activity = context;
        Constants.CurrentAppName = Util.getApplicationPackageName(activity);

        try {
            testMode = runtimeInfo.optBoolean("test_mode", false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initialiseConsentFlow(callbacks);
    }

    private void initialiseFeature(Activity activity) {
        applovinMediation.initialiseFeatures(activity);
    }

    private void initialiseConsentFlow(MediationCallbacks callbacks) {
        String privacyPolicyUrl = Constants.GetAppPrivacyPolicy();
        // The AppLovin terms and privacy flow is enabled only when the app has a non-empty privacy
        // policy URL. With an empty URL, initialisation goes ahead without that dialog.
        if (!privacyPolicyUrl.equals("")) {
            AppLovinSdk.getInstance(activity).getSettings().getTermsAndPrivacyPolicyFlowSettings().setEnabled(true); // Enable built-in GDPR/CCPA dialog.
            AppLovinSdk.getInstance(activity).getSettings().getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(privacyPolicyUrl));

            if (testMode) {
                AppLovinSdk.getInstance(activity).getSettings().getTermsAndPrivacyPolicyFlowSettings().setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);

                // Add device ID for CMP dialog testing
                try {
                    // Registers this device by its advertising ID, hashed with SHA-256 and
                    // Base64-encoded without line breaks. A null ID or any failure just skips this
                    // step.
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    String adId = adInfo.getId();
                    if (adId != null) {
                        String hashedAdvertisingId = Base64.encodeToString(
                                MessageDigest.getInstance("SHA-256").digest(adId.getBytes(StandardCharsets.UTF_8)),
                                Base64.NO_WRAP);
                        AppLovinSdk.getInstance(activity).getSettings().setExtraParameter("google_test_device_hashed_id", hashedAdvertisingId);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }

        String appKey = ApplovinAdUnits.getAppKey();
        // Without a valid AppLovin app key nothing is initialised: onSdkInitialised never fires
        // and neither network starts.
        if (!Util.isValidString(appKey)) return;

        AppLovinSdkInitializationConfiguration sdkInitConfig = AppLovinSdkInitializationConfiguration
                .builder(appKey, activity)
                .setMediationProvider("max")
                .build();

        AppLovinSdk.getInstance(activity).initialize(sdkInitConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration configuration) {
                forwardUnityEvent(callbacks::onSdkInitialised);
                initialiseFeature(activity);
                checkAndInitialiseMediations(callbacks);
            }
        });
    }

    /**
     * Decides whether ironSource joins AppLovin, reads consent once and starts the networks.
     * AppLovin is started on every call.
     */
    private void checkAndInitialiseMediations(MediationCallbacks callbacks) {
        boolean shouldProceed = false;

        try {
            // ironSource mediation switch
            String ironSourceSwitchJson = Runtimes.getInstance().getRuntimeData("admon_is_mediation_switch");

            // Expects an object such as {"builds":"101_105"}. The builds string is split on
            // underscores, so build 105 turns ironSource on while build 103 does not. A missing or
            // malformed value throws and is logged, which leaves ironSource off.
            JSONObject ironSourceSwitch = new JSONObject(ironSourceSwitchJson);

            if (Util.isValidJSONObject(ironSourceSwitch)) {
                String builds = ironSourceSwitch.optString("builds", "");

                List<Integer> enabledBuildNumbers = Util.parseStringToIntList(builds, "_");
                int buildNumber = Util.getBuildNumber(activity);

                shouldProceed = enabledBuildNumbers.contains(buildNumber);
            }

        } catch(Exception e) {
            Log.e("CoreGameSDK", "Mediation: MediationBridge: checkAndInitialiseMediations: exception: " + e.getMessage());
        }

        // The same consent result is passed to both networks.
        boolean consentGranted = isConsentGranted(activity);

        applovinMediation.initialiseApplovin(activity, consentGranted, callbacks);

        if (shouldProceed) {
            ironSourceMediation.initialiseIronSource(activity, consentGranted, callbacks);
        }
    }

    private boolean isConsentGranted(Activity activity) {
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);

        int consentStatus = consentInformation.getConsentStatus();
        Logger.d("CoreGameSDK", "Mediation: isConsentGranted: " + consentStatus);

        // Only the REQUIRED status yields false; an UNKNOWN status counts as granted.
        return consentStatus == ConsentInformation.ConsentStatus.OBTAINED ||
                consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED ||
                consentStatus == ConsentInformation.ConsentStatus.UNKNOWN;
    }

    /**
     * Reads the geography AppLovin resolved during initialisation. In test mode with a privacy
     * policy URL, this is forced to GDPR.
     */
    public boolean shouldShowGDPRConsentDialog() {
        return AppLovinSdk.getInstance(activity).getConfiguration().getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
    }

    public void showGDPRConsentDialog() {
        if (!shouldShowGDPRConsentDialog()) return;

        // Shows the consent form through AppLovin's CMP service; a failure is only logged.
        AppLovinSdk.getInstance(activity).getCmpService().showCmpForExistingUser(activity, error -> {
            if (error != null) {
                Log.e("CoreGameSDK", "Mediation: error in showGDPRConsentDialog: " + error.getMessage());
            }
        });
    }

    /**
     * Resumes ironSource first, then AppLovin; onPause uses the same order.
     */
    public void onResume(Activity activity) {
        ironSourceMediation.onResume(activity);
        applovinMediation.onResume(activity);
    }

    public void onPause(Activity activity) {
        ironSourceMediation.onPause(activity);
        applovinMediation.onPause(activity);

        // Saves stored historic and user data, including the banner impression count kept by
        // fireAdPlacementAdjustEvent, on every pause.
        HistoricData.getInstance().saveData(activity);
        User.getInstance().saveData(activity);
    }

    /**
     * Moves work off the main thread. When Util.isMainThread reports true, the runnable is queued
     * to the pool; otherwise it runs at once on the caller's thread.
     */
    public static void forwardUnityEvent(Runnable runnable) {
        if (Util.isMainThread()){
            threadPoolExecutor.execute(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Picks the network by substring, checking AppLovin first. A name containing both "_max" and
     * "_is" therefore resolves through AppLovin, and a name with neither gives null.
     */
    private MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        if (isApplovinAdUnitName(adUnitName)) {
            return applovinMediation.getAdUnitForAdUnitName(adUnitName);
        } else if (isIronSourceAdUnitName(adUnitName)) {
            return ironSourceMediation.getAdUnitForAdUnitName(adUnitName);
        }

        return null;
    }

    private boolean isApplovinAdUnitName(String adUnitName) {
        return adUnitName.contains("_max");
    }

    private boolean isIronSourceAdUnitName(String adUnitName) {
        return adUnitName.contains("_is");
    }

    //region mediated calls

    public boolean showBannerAd() {
        shouldShowBannerAd = true;

        return applovinMediation.showBannerAd();
    }

    public boolean hideBannerAd() {
        shouldShowBannerAd = false;

        return applovinMediation.hideBannerAd();
    }

    public boolean isInterstitialAdAvailable() {
        // True when either network has an ad ready. ironSource is not asked when AppLovin already
        // reports one.
        return applovinMediation.isInterstitialAdAvailable() || ironSourceMediation.isInterstitialAdAvailable();
    }

    /**
     * There are three cases. With no ironSource interstitial, AppLovin alone is tried. With both
     * networks available, their units are pooled and tried best-first. With only ironSource
     * available, it alone is tried.
     */
    public boolean showInterstitialAd() {
        resetCachingParams();
        boolean showing = false;

        if (!ironSourceMediation.isInterstitialAdAvailable()) {
            showing = applovinMediation.showInterstitialAd();
        } else if (applovinMediation.isInterstitialAdAvailable()) {
            List<String> applovinAdUnits = applovinMediation.getAdUnitNamesForInterstitial();
            List<String> ironSourceAdUnits = ironSourceMediation.getAdUnitNamesForInterstitial();

            List<String> allAdUnits = new ArrayList<>();
            allAdUnits.addAll(applovinAdUnits);
            allAdUnits.addAll(ironSourceAdUnits);

            // Highest CPM first; unknown ad units last
            allAdUnits.sort((adUnitNameOne, adUnitNameTwo) -> {
                MediationAdUnit adUnitOne = getAdUnitForAdUnitName(adUnitNameOne);
                MediationAdUnit adUnitTwo = getAdUnitForAdUnitName(adUnitNameTwo);

                if (adUnitOne == null && adUnitTwo == null) {
                    return 0;
                } else if (adUnitOne == null) {
                    return 1;
                } else if (adUnitTwo == null) {
                    return -1;
                }

                return Double.compare(adUnitTwo.getCpm(), adUnitOne.getCpm());
            });

            // Logging pass only; it resolves each unit again and changes nothing.
            for (String adUnitName : allAdUnits) {
                MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
                if (adUnit == null) continue;

                Logger.d("CoreGameSDK", "Mediation: showInterstitialAd: adUnit cpm data:" + adUnitName + " " + adUnit.getCpm());
            }

            // Each unit is offered alone, under the "interstitial" placement, to its own network
            // until one reports it is showing. Unresolved units sort last, so reaching one means
            // every known unit failed and false is returned.
            for (String adUnitName : allAdUnits) {
                MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
                if (adUnit == null) return false;

                if (isApplovinAdUnitName(adUnitName)) {
                    showing = applovinMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "interstitial");
                } else if (isIronSourceAdUnitName(adUnitName)) {
                    showing = ironSourceMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "interstitial");
                }

                if (showing) break;
            }

        } else {
            showing = ironSourceMediation.showInterstitialAd();
        }

        return showing;
    }

    public boolean isRewardedVideoAdAvailable() {
        return applovinMediation.isRewardedVideoAdAvailable() || ironSourceMediation.isRewardedVideoAdAvailable();
    }

    /**
     * Makes the same three-way choice as showInterstitialAd, using rewarded video units and the
     * "rewarded_video" placement.
     */
    public boolean showRewardedVideoAd() {
        resetCachingParams();
        boolean showing = false;

        if (!ironSourceMediation.isRewardedVideoAdAvailable()) {
            showing = applovinMediation.showRewardedVideoAd();
        } else if (applovinMediation.isRewardedVideoAdAvailable()) {
            List<String> applovinAdUnits = applovinMediation.getAdUnitNamesForRewardedVideo();
            List<String> ironSourceAdUnits = ironSourceMediation.getAdUnitNamesForRewardedVideo();

            List<String> allAdUnits = new ArrayList<>();
            allAdUnits.addAll(applovinAdUnits);
            allAdUnits.addAll(ironSourceAdUnits);

            // Highest CPM first; unknown ad units last
            allAdUnits.sort((adUnitNameOne, adUnitNameTwo) -> {
                MediationAdUnit adUnitOne = getAdUnitForAdUnitName(adUnitNameOne);
                MediationAdUnit adUnitTwo = getAdUnitForAdUnitName(adUnitNameTwo);

                if (adUnitOne == null && adUnitTwo == null) {
                    return 0;
                } else if (adUnitOne == null) {
                    return 1;
                } else if (adUnitTwo == null) {
                    return -1;
                }

                return Double.compare(adUnitTwo.getCpm(), adUnitOne.getCpm());
            });

            for (String adUnitName : allAdUnits) {
                MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
                if (adUnit == null) continue;

                Logger.d("CoreGameSDK", "Mediation: showRewardedVideoAd: adUnit cpm data:" + adUnitName + " " + adUnit.getCpm());
            }

            // Stops at the first unit whose network reports it is showing.
            for (String adUnitName : allAdUnits) {
                MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
                if (adUnit == null) return false;

                if (isApplovinAdUnitName(adUnitName)) {
                    showing = applovinMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "rewarded_video");
                } else if (isIronSourceAdUnitName(adUnitName)) {
                    showing = ironSourceMediation.showAnyFullScreenAd(Collections.singletonList(adUnitName), "rewarded_video");
                }

                if (showing) break;
            }

        } else {
            showing = ironSourceMediation.showRewardedVideoAd();
        }

        return showing;
    }

    /**
     * App-open ads come from AppLovin only; ironSource is not asked.
     */
    public boolean isAppOpenAdAvailable() {
        return applovinMediation.isAppOpenAdAvailable();
    }

    public boolean showAppOpenAd() {
        return applovinMediation.showAppOpenAd();
    }

    /**
     * Interstitial and rewarded_video placements fire their Adjust event on every call. Any other
     * unrecognised placement fires none. Every placement, including those, still reaches
     * EventsTracker with its eCPM.
     */
    public void fireAdPlacementAdjustEvent(String adPlacement, double eCPM) {
        String adjustEventToken = null;

        switch (adPlacement) {
            case "interstitial":
                adjustEventToken = AdjustConstants.getBaseEventTokenForApp("interstitial_ad_placement");
                break;

            case "rewarded_video":
                adjustEventToken = AdjustConstants.getBaseEventTokenForApp("rewarded_ad_placement");
                break;

            case "banner":
                User.getInstance().userData.numBnImpsSeen++;

                // Banner event fires only on every 10th impression
                int bnImps = User.getInstance().userData.numBnImpsSeen;
                // The counter is incremented first, so the 10th banner call sees 10 and fires,
                // while the 11th sees 11 and does not.
                if (bnImps > 0 && bnImps % 10 == 0) {
                    adjustEventToken = AdjustConstants.getBaseEventTokenForApp("banner_ad_placement");
                }
                break;
        }

        // A null token means this call has no Adjust event.
        if (adjustEventToken != null) {
            AdjustBridge.getInstance().triggerCustomEvent(adjustEventToken);
        }

        EventsTracker.getInstance().updateDataForAdPlacement(adPlacement, eCPM);
    }

}
