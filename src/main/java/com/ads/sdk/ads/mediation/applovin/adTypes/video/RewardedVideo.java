/*
 * Manages AppLovin MAX rewarded ads for a list of ad units. The constructor builds lookups by unit
 * id and by unit name. init must run before loading or showing: it creates one MaxRewardedAd per
 * id, registers the mediation object as its listener, and starts a first load; until then every
 * load and show returns early. Load state, retry count and revenue live on each MediationAdUnit
 * and are updated by the load, show and callback methods. Failed loads retry with exponential
 * backoff, and display events go to the game through MediationBridge.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.video;

import android.app.Activity;
import android.os.Handler;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RewardedVideo {

    private final Activity activity;
    /**
     * Keyed by ad unit id; this holds the state of each unit and decides which ids get a
     * MaxRewardedAd in init.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
    /**
     * Lets callers that only know a unit's name, such as the show and availability methods, find
     * its id.
     */
    private final Map<String, String> nameToAdUnitId = new HashMap<>();
    private final Map<String, MaxRewardedAd> adUnitIdToRewardedVideo = new HashMap<>();
    /**
     * Set when an ad is displayed and reset to 0 on display failure and on hide; onAdHidden uses
     * it to measure how long the ad was open.
     */
    private long videoStartTime;
    /**
     * Tracks whether the current ad granted a reward; it is cleared on display, display failure
     * and hide.
     */
    private boolean userRewarded;

    public RewardedVideo(Activity activity, List<MediationAdUnit> mediationAdUnits) {
        this.activity = activity;

        // Map for all video rewarded ad units
        for (int i = 0; i < mediationAdUnits.size(); i++) {
            // putIfAbsent keeps the first unit for a duplicate id and the first id for a duplicate
            // name. A later unit with a new id but a repeated name is stored here but cannot be
            // reached by name.
            adUnitIdToAdUnit.putIfAbsent(mediationAdUnits.get(i).getAdUnitId(), mediationAdUnits.get(i));
            nameToAdUnitId.putIfAbsent(mediationAdUnits.get(i).getAdUnitName(), mediationAdUnits.get(i).getAdUnitId());
        }
    }

    public void init(ApplovinMediation applovinMediation) {
        // Each created ad object immediately starts loading, so ads become available without a
        // separate load call.
        createRewardedAdObject(applovinMediation);
    }

    private void createRewardedAdObject(ApplovinMediation applovinMediation) {

        // Create Applovin Max Reward Ad object for every ad unit id
        for (String adUnitId : adUnitIdToAdUnit.keySet()) {
            MaxRewardedAd maxRewardedAd = MaxRewardedAd.getInstance(adUnitId, activity);
            // Both listeners are set before loadRewardedAd runs, so the first load result already
            // reaches applovinMediation.
            maxRewardedAd.setListener(applovinMediation);
            maxRewardedAd.setRevenueListener(applovinMediation);
            adUnitIdToRewardedVideo.put(adUnitId, maxRewardedAd);

            // Try load ad for these reward object
            loadRewardedAd(adUnitId);
        }
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        if (nameToAdUnitId.containsKey(adUnitName)) {
            return nameToAdUnitId.get(adUnitName);
        } else {
            // Unknown names give null, which the public lookups treat as "no such unit".
            return null;
        }
    }

    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        String adUnitId = getAdUnitIdForAdUnitName(adUnitName);

        // An empty id is treated the same as an unknown name.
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

    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit mediationAdUnit) {
        // Unknown ids are ignored, so callbacks cannot add new units to the map.
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }
        adUnitIdToAdUnit.put(adUnitId, mediationAdUnit);
    }

    public void loadRewardedAd(String adUnitId) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitId(adUnitId);
        if (mediationAdUnit == null) {
            return;
        }

        // If rewarded ad is already available or in the middle of an ad request, then do not send call of loading ad
        if (mediationAdUnit.isAdLoaded()) {
            Logger.d("CoreGameSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: ad is loaded for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }
        if (mediationAdUnit.isAdLoadInProgress()) {
            Logger.d("CoreGameSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: ad load is in progress for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(adUnitId);

        if (maxRewardedAd == null) {
            Logger.d("CoreGameSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: invalid max object for adUnitId: " + mediationAdUnit.getAdUnitId());
            return;
        }

        // The unit is marked in progress before loadAd, so a second call made while waiting
        // returns early. Revenue stays 0 until onAdLoaded records the real value.
        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(true);
        mediationAdUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);
        maxRewardedAd.loadAd();


        Logger.d("CoreGameSDK", "Mediation: Rewarded Video: Max: loadRewardedAd: load call done for: " + mediationAdUnit.getAdUnitId());
    }

    public boolean showAnyRewardedAd(String adUnitName) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
        if (mediationAdUnit == null) {
            return false;
        }

        // Readiness comes from MaxRewardedAd.isReady, not from the unit's isAdLoaded flag.
        if (isAnyRewardedAdAvailable(mediationAdUnit.getAdUnitName())) {
            MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(mediationAdUnit.getAdUnitId());

            if (maxRewardedAd == null) {
                return false;
            }

            // The flags are cleared before showAd so a later loadRewardedAd is not blocked by
            // isAdLoaded. The retry counter also starts again from 0.
            mediationAdUnit.setAdLoaded(false);
            mediationAdUnit.setAdLoadInProgress(false);
            mediationAdUnit.setRetryAttempt(0);
            mediationAdUnit.setRevenue(0);
            updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);
            // The unit name is passed to showAd as the placement.
            maxRewardedAd.showAd(mediationAdUnit.getAdUnitName(), activity);
            Logger.d("CoreGameSDK", "Mediation: Rewarded Video: Max: showAnyRewardedAd: show call done for: " + mediationAdUnit.getAdUnitId());
            return true;
        } else {
            return false;
        }
    }

    public boolean isAnyRewardedAdAvailable(String adUnitName) {
        MediationAdUnit mediationAdUnit = getAdUnitForAdUnitName(adUnitName);
        if (mediationAdUnit == null) {
            return false;
        }

        MaxRewardedAd maxRewardedAd = adUnitIdToRewardedVideo.get(mediationAdUnit.getAdUnitId());

        if (maxRewardedAd == null) {
            return false;
        }

        return maxRewardedAd.isReady();
    }

    public void onAdLoaded(MaxAd maxAd, MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        // A successful load clears the retry counter, so the next failure starts the backoff at
        // its shortest delay.
        mediationAdUnit.setAdLoaded(true);
        mediationAdUnit.setAdLoadInProgress(false);
        mediationAdUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        mediationAdUnit.setRetryAttempt(0);
        mediationAdUnit.setRevenue(maxAd.getRevenue());
        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);
    }

    public void onAdLoadFailed(final MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {

        mediationAdUnit.setAdLoaded(false);
        mediationAdUnit.setAdLoadInProgress(false);
        mediationAdUnit.incRetryAttempt();
        mediationAdUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(mediationAdUnit.getAdUnitId(), mediationAdUnit);

        // The delay is 2^min(6, attempts) seconds: 1 attempt gives 2 s, 3 attempts give 8 s, and 6
        // or more are capped at 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, mediationAdUnit.getRetryAttempt())));

        // new Handler() binds to the calling thread's Looper, so this callback must run on a
        // thread that has one. The delayed load re-checks the unit's flags before requesting.
        new Handler().postDelayed(() -> loadRewardedAd(mediationAdUnit.getAdUnitId()), delayMillis);
    }

    public void onAdClicked(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdClicked);
    }

    public void onAdDisplayed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdDisplayed);
        // The start time and reward flag are reset on each display, so onAdHidden judges only the
        // current ad.
        videoStartTime = Util.getCurrentTimeStamp();
        userRewarded = false;
    }

    public void onAdDisplayFailed(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        MediationBridge.forwardUnityEvent(mediationCallbacks::onVideoAdDisplayFailed);
        videoStartTime = 0;
        userRewarded = false;
    }

    public void onAdHidden(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        // This is true only for a non-interstitial ad that was closed unrewarded within 15
        // timestamp units of display. The callback gets its negation. After a display failure
        // videoStartTime is 0, so elapsed time is large and the callback gets true.
        boolean closedEarlyUnrewarded = !mediationAdUnit.getMediationAdType().equals("interstitial") && !userRewarded && Util.getCurrentTimeStamp() - videoStartTime <= 15L;
        // The state is cleared before forwarding, so the next display starts fresh.
        videoStartTime = 0;
        userRewarded = false;
        MediationBridge.forwardUnityEvent(() -> mediationCallbacks.onVideoAdHidden(!closedEarlyUnrewarded));
    }

    public void onUserRewarded(MediationAdUnit mediationAdUnit, MediationCallbacks mediationCallbacks) {
        // Only the flag is set here; the reward affects the game only through the value onAdHidden
        // passes to onVideoAdHidden.
        userRewarded = true;
    }
}
