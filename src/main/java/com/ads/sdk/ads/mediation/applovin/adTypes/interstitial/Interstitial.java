/*
 * Keeps one MAX interstitial object per ad unit, built from a waterfall list plus a priority unit,
 * and tracks each unit's load state in its MediationAdUnit. init creates each object and loads it
 * at once; results come back through onAdLoaded and onAdLoadFailed, and a failure schedules its
 * own delayed retry. Showing goes by unit name: the name is resolved to an ID, readiness is asked
 * of the MAX object, and the unit's flags are reset before showAd. Display and click events are
 * handed to MediationBridge.forwardUnityEvent.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.interstitial;

import android.app.Activity;
import android.os.Handler;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Interstitial {
    private final Activity activity;
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
    private final Map<String, String> nameToAdUnitId = new HashMap<>();
    private final Map<String, MaxInterstitialAd> adUnitIdToInterstitial = new HashMap<>();

    /**
     * Waterfall units are registered first, and putIfAbsent keeps the first entry for any ID or
     * name. A priority unit that shares an ID with a waterfall unit therefore leaves the
     * waterfall's object in place. Both waterfall and priorityAdUnit must be non-null, since their
     * methods are called directly.
     */
    public Interstitial(Activity activity, List<MediationAdUnit> waterfall, MediationAdUnit priorityAdUnit) {
        this.activity = activity;

        for (int i = 0; i < waterfall.size(); i++) {
            adUnitIdToAdUnit.putIfAbsent(waterfall.get(i).getAdUnitId(), waterfall.get(i));
            nameToAdUnitId.putIfAbsent(waterfall.get(i).getAdUnitName(), waterfall.get(i).getAdUnitId());
        }
        adUnitIdToAdUnit.putIfAbsent(priorityAdUnit.getAdUnitId(), priorityAdUnit);
        nameToAdUnitId.putIfAbsent(priorityAdUnit.getAdUnitName(), priorityAdUnit.getAdUnitId());
    }

    public void init(ApplovinMediation client) {
        createInterstitialAdObject(client);
    }

    /**
     * Puts a new object for every registered ID, replacing any earlier one, and requests its ad
     * right away.
     */
    private void createInterstitialAdObject(ApplovinMediation client) {
        for (String adUnitId : adUnitIdToAdUnit.keySet()) {
            MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId, activity);
            interstitialAd.setListener(client);
            interstitialAd.setRevenueListener(client);
            adUnitIdToInterstitial.put(adUnitId, interstitialAd);
            loadInterstitialAd(adUnitId);
        }
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        if (nameToAdUnitId.containsKey(adUnitName)) {
            return nameToAdUnitId.get(adUnitName);
        }
        return null;
    }

    /**
     * Returns null for an unknown name or one mapped to an empty ID.
     */
    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
        if (adUnitId == null || adUnitId.equals("")) {
            return null;
        }
        return adUnitIdToAdUnit.get(adUnitId);
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {

        if (adUnitIdToAdUnit.containsKey(adUnitId)) {
            return adUnitIdToAdUnit.get(adUnitId);
        }

        return null;
    }

    /**
     * Only replaces existing entries; unknown IDs are ignored.
     */
    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit adUnit) {
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }

        adUnitIdToAdUnit.put(adUnitId, adUnit);
    }

    /**
     * Returns early when the unit is unknown, already loaded, already loading or has no MAX
     * object. The in-progress flag set here stops the delayed retry and other callers from
     * starting a second request at the same time.
     */
    public void loadInterstitialAd(String adUnitId) {
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            return;
        }

        if (adUnit.isAdLoaded()) {
            Logger.d("CoreGameSDK", "Mediation: Interstitial: Max: loadInterstitialAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (adUnit.isAdLoadInProgress()) {
            Logger.d("CoreGameSDK", "Mediation: Interstitial: Max: loadInterstitialAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        MaxInterstitialAd maxInterstitialAd = adUnitIdToInterstitial.get(adUnitId);
        if (maxInterstitialAd == null) {
            Logger.d("CoreGameSDK", "Mediation: Interstitial: Max: loadInterstitialAd: invalid max object for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
        maxInterstitialAd.loadAd();

        Logger.d("CoreGameSDK", "Mediation: Interstitial: Max: loadInterstitialAd: load call done for: " + adUnit.getAdUnitId());
    }

    /**
     * Returns true once showAd has been called, and false for an unknown name, an ad that isn't
     * ready or a missing object. The flags are cleared before showAd so a later loadInterstitialAd
     * isn't blocked by isAdLoaded; this method does not request the next ad itself.
     */
    public boolean showAnyInterstitialAd(String adUnitName) {

        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        // Readiness comes from the MAX object's isReady, not from the unit's isAdLoaded flag.
        if (isAnyInterstitialAdAvailable(adUnit.getAdUnitName())) {

            MaxInterstitialAd maxInterstitialAd = adUnitIdToInterstitial.get(adUnit.getAdUnitId());
            if (maxInterstitialAd == null) {
                return false;
            }

            adUnit.setAdLoaded(false);
            adUnit.setAdLoadInProgress(false);
            adUnit.setRetryAttempt(0);
            adUnit.setRevenue(0);
            updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
            // The ad unit name is passed as the placement.
            maxInterstitialAd.showAd(adUnit.getAdUnitName(), activity);

            Logger.d("CoreGameSDK", "Mediation: Interstitial: Max: showInterstitialAd: show call done for: " + adUnit.getAdUnitId());

            return true;
        } else {
            return false;
        }
    }

    public boolean isAnyInterstitialAdAvailable(String adUnitName) {
        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        MaxInterstitialAd maxInterstitialAd = adUnitIdToInterstitial.get(adUnit.getAdUnitId());
        if (maxInterstitialAd == null) {
            return false;
        }

        return maxInterstitialAd.isReady();
    }

    /**
     * Records the load and the ad's revenue and resets the retry count, so the back-off for the
     * next failure starts at 2 seconds again. No callback is invoked here.
     */
    public void onAdLoaded(MaxAd ad, MediationAdUnit adUnit, MediationCallbacks callbacks) {
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(ad.getRevenue());
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {

        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        // Reload the ad with an exponentially higher delay, up to a maximum delay (in this case 64 seconds)
        long retryDelay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        // retryAttempt is incremented before the delay is computed. The first failure waits 2^1 =
        // 2 s, the third waits 8 s, and the sixth and later are capped at 2^6 = 64 s. The
        // no-argument Handler binds to the calling thread's Looper, so this must run on a thread
        // that has one.
        new Handler().postDelayed(() -> loadInterstitialAd(adUnit.getAdUnitId()), retryDelay);
    }

    public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        // The click callback is passed as a method reference to MediationBridge.forwardUnityEvent
        // rather than called here; the displayed, display-failed and hidden events below are
        // handled the same way.
        MediationBridge.forwardUnityEvent(callbacks::onInterstitialAdClicked);
    }

    public void onAdDisplayed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        MediationBridge.forwardUnityEvent(callbacks::onInterstitialAdDisplayed);
    }

    public void onAdDisplayFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        MediationBridge.forwardUnityEvent(callbacks::onInterstitialAdDisplayFailed);
    }

    public void onAdHidden(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        MediationBridge.forwardUnityEvent(callbacks::onInterstitialAdHidden);
    }
}
