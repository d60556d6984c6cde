/*
 * Tracks the load state of one interstitial ad unit and drives IronSource's global interstitial
 * API. init installs an SDK listener that passes each event to IronSourceMediation tagged
 * "interstitial", then requests a first load. Load, show and availability calls go ahead only when
 * the given id or name resolves to the unit passed to the constructor, because the SDK calls
 * themselves take no unit. The public onAd* methods receive a unit and callbacks, then update that
 * unit's flags or forward the event. A failed load schedules a backoff retry through
 * loadInterstitialAd.
 */
package com.ads.sdk.ads.mediation.ironsource.adTypes.interstitial;

import android.os.Handler;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.ironsource.IronSourceMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Interstitial {
    private static final String TAG = "CoreGameSDK";

    /**
     * Both maps are filled once by the constructor with its single unit, and no method adds keys
     * later, so any other id or name resolves to null.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
    private final Map<String, String> nameToAdUnitId = new HashMap<>();
    private final IronSourceMediation ironSourceMediation;

    public Interstitial(final IronSourceMediation ironSourceMediation,
                        final MediationAdUnit adUnit) {
        this.ironSourceMediation = ironSourceMediation;
        this.adUnitIdToAdUnit.putIfAbsent(adUnit.getAdUnitId(), adUnit);
        // Names map to ids, so name lookups resolve through adUnitIdToAdUnit.
        this.nameToAdUnitId.putIfAbsent(adUnit.getAdUnitName(), adUnit.getAdUnitId());
    }

    public void init() {
        // The listener is installed before the first load so that the load's ready or failure
        // events are routed through it.
        setInterstitialAdListeners();
        // The literal "interstitial" is used as an ad unit id, so this load only runs if the
        // registered unit's id is exactly that string; otherwise the null check returns early.
        loadInterstitialAd("interstitial");
    }

    private String getAdUnitIdForAdUnitName(final String adUnitName) {
        if (this.nameToAdUnitId.containsKey(adUnitName)) {
            return this.nameToAdUnitId.get(adUnitName);
        } else {
            return null;
        }
    }

    public MediationAdUnit getAdUnitForAdUnitName(final String adUnitName) {
        final String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
        if (adUnitId == null || adUnitId.equals("")) {
            return null;
        }

        return this.adUnitIdToAdUnit.get(adUnitId);
    }

    public MediationAdUnit getAdUnitForAdUnitId(final String adUnitId) {
        if (this.adUnitIdToAdUnit.containsKey(adUnitId)) {
            return this.adUnitIdToAdUnit.get(adUnitId);
        } else {
            return null;
        }
    }

    /**
     * Only replaces an existing key and never adds one; when the caller passes the unit it fetched
     * from this map, the put stores the same reference again.
     */
    private void updateAdUnitIdToAdUnitMap(final String adUnitId,
                                           final MediationAdUnit adUnit) {
        if (!this.adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }

        this.adUnitIdToAdUnit.put(adUnitId, adUnit);
    }

    public void loadInterstitialAd(final String adUnitId) {
        final MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);

        if (adUnit == null) {
            return;
        }

        // An already loaded unit or a pending load means no new SDK call, so a backoff retry that
        // fires after a later success does nothing.
        if (adUnit.isAdLoaded()) {
            Logger.d(TAG, "Mediation: Interstitial: IS: loadInterstitialAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (adUnit.isAdLoadInProgress()) {
            Logger.d(TAG, "Mediation: Interstitial: IS: loadInterstitialAd: ad load is in progress " +
                                  "for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        adUnit.setAdLoaded(false);
        // The pending flag is set before the SDK call, so further calls return early until
        // onAdLoaded, onAdLoadFailed or a show clears it.
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        IronSource.loadInterstitial();
        Logger.d(TAG, "Mediation: Interstitial: IS: loadInterstitialAd: load call done for: " + adUnit.getAdUnitId());
    }

    public boolean showAnyInterstitialAd(final String adUnitName) {
        final MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        if (isAnyInterstitialAdAvailable(adUnit.getAdUnitName())) {
            // Flags are cleared before showing, so afterwards the unit reads as neither loaded nor
            // loading and the next loadInterstitialAd call goes through; a true result only means
            // the show was requested.
            adUnit.setAdLoaded(false);
            adUnit.setAdLoadInProgress(false);
            adUnit.setRetryAttempt(0);
            adUnit.setRevenue(0);
            updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

            IronSource.showInterstitial();
            Logger.d(TAG, "Mediation: Interstitial: IS: showInterstitialAd: show call done for: " + adUnit.getAdUnitId());
            return true;
        }
        return false;
    }

    public boolean isAnyInterstitialAdAvailable(final String adUnitName) {
        final MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);

        if (adUnit == null) {
            return false;
        }

        // Readiness is SDK-wide rather than the unit's isAdLoaded flag; the name only has to
        // resolve to the registered unit.
        return IronSource.isInterstitialReady();
    }

    private void setInterstitialAdListeners() {
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {
                ironSourceMediation.onAdLoaded(adInfo, "interstitial");
            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {

                ironSourceMediation.onAdLoadFailed(ironSourceError, "interstitial");
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {

                ironSourceMediation.onAdDisplayed(adInfo, "interstitial");
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {

                ironSourceMediation.onAdHidden(adInfo, "interstitial");
            }

            // Display is reported from onAdOpened, so this callback has no work to do.
            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {

            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {

                ironSourceMediation.onAdDisplayFailed(adInfo, ironSourceError, "interstitial");
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {

                ironSourceMediation.onAdClicked(adInfo, "interstitial");
            }
        });
    }

    public void onAdLoaded(final AdInfo adInfo,
                           final MediationAdUnit adUnit,
                           final MediationCallbacks adCallbacks) {
        // Resetting the retry count makes the next failure start backoff from its shortest delay;
        // revenue is taken from the loaded AdInfo.
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(adInfo.getRevenue());
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    public void onAdLoadFailed(final MediationAdUnit adUnit,
                               final MediationCallbacks adCallbacks) {
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        // Retry after delay
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
        // The delay is 2^min(6, retry count) seconds, so a count of 3 gives 8 s, and from 6 upward
        // it stays at 64 s. new Handler() binds to the calling thread's Looper, so this must run
        // on a thread that has one. The retry re-enters loadInterstitialAd with the pending flag
        // already cleared.
        new Handler().postDelayed(() -> loadInterstitialAd(adUnit.getAdUnitId()), delayMillis);
    }

    /**
     * The method reference hands the callback itself to MediationBridge, which decides when it is
     * invoked; the unit's flags stay unchanged.
     */
    public void onAdClicked(final MediationAdUnit adUnit,
                            final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onInterstitialAdClicked);
    }

    public void onAdDisplayed(final MediationAdUnit adUnit,
                              final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onInterstitialAdDisplayed);
    }

    /**
     * A failed show leaves the flags as showAnyInterstitialAd set them, so a later
     * loadInterstitialAd call starts a fresh load.
     */
    public void onAdDisplayFailed(final MediationAdUnit adUnit,
                                  final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onInterstitialAdDisplayFailed);
    }

    public void onAdHidden(final MediationAdUnit adUnit,
                           final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onInterstitialAdHidden);
    }
}
