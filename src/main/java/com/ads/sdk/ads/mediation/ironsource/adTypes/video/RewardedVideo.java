/*
 * Tracks one rewarded video ad unit and, when a video is hidden, tells MediationCallbacks whether
 * the viewing counts as completed. init only installs the SDK listener and requests no load; a
 * failed load is only recorded on the unit. Listener callbacks pass events to IronSourceMediation
 * tagged "rewarded_video", except the reward, which sets a flag here directly. The videoStartTime
 * and userRewarded fields carry state from onAdDisplayed through onUserRewarded to onAdHidden,
 * which decides completion and then resets them.
 */
package com.ads.sdk.ads.mediation.ironsource.adTypes.video;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.ironsource.IronSourceMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

public class RewardedVideo {
    private static final String TAG = "CoreGameSDK";

    /**
     * Both maps are filled once by the constructor with its single unit, and no method adds keys
     * later, so any other id or name resolves to null.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
    private final Map<String, String> nameToAdUnitId = new HashMap<>();
    private final IronSourceMediation ironSourceMediation;
    /**
     * Holds the timestamp of the current display from Util.getCurrentTimeStamp, and 0 when no
     * display is recorded.
     */
    private long videoStartTime;
    /**
     * Counts only a reward recorded after onAdDisplayed, which clears it, and before onAdHidden,
     * which reads and clears it.
     */
    private boolean userRewarded;

    public RewardedVideo(final IronSourceMediation ironSourceMediation,
                              final MediationAdUnit adUnit) {
        this.ironSourceMediation = ironSourceMediation;
        this.adUnitIdToAdUnit.putIfAbsent(adUnit.getAdUnitId(), adUnit);
        this.nameToAdUnitId.putIfAbsent(adUnit.getAdUnitName(), adUnit.getAdUnitId());
    }

    public void init() {
        setRewardedVideoAdListeners();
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

    public boolean showAnyRewardedAd(final String adUnitName) {
        final MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        if (isAnyRewardedAdAvailable(adUnit.getAdUnitName())) {
            // Flags are cleared before showing, so the unit reads as neither loaded nor loading
            // afterwards; a true result only means the show was requested, and the outcome arrives
            // through the listener.
            adUnit.setAdLoaded(false);
            adUnit.setAdLoadInProgress(false);
            adUnit.setRetryAttempt(0);
            adUnit.setRevenue(0);
            updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

            IronSource.showRewardedVideo();
            Logger.d(TAG, "Mediation: Rewarded Video:: IS: showAnyRewardedVideoAd: show call done for: " + adUnit.getAdUnitId());
            return true;
        }
        return false;
    }

    public boolean isAnyRewardedAdAvailable(final String adUnitName) {
        final MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);

        if (adUnit == null) {
            return false;
        }

        // Availability is SDK-wide rather than the unit's isAdLoaded flag; the name only has to
        // resolve to the registered unit.
        return IronSource.isRewardedVideoAvailable();
    }

    private void setRewardedVideoAdListeners() {
        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {
            @Override
            public void onAdAvailable(AdInfo adInfo) {

                ironSourceMediation.onAdLoaded(adInfo, "rewarded_video");
            }

            @Override
            public void onAdUnavailable() {
                // This callback carries no error, so a fixed IronSourceError is built to send it
                // down the same load-failure path as a real error.
                ironSourceMediation.onAdLoadFailed(new IronSourceError(1, "Rewarded Ad load failed"), "rewarded_video");
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {

                ironSourceMediation.onAdDisplayed(adInfo, "rewarded_video");
            }

            @Override
            public void onAdClosed(AdInfo adInfo) {

                ironSourceMediation.onAdHidden(adInfo, "rewarded_video");
            }

            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                // The reward skips ironSourceMediation and only sets the flag that onAdHidden
                // reads.
                onUserRewarded(adInfo);
            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {

                ironSourceMediation.onAdDisplayFailed(adInfo, ironSourceError, "rewarded_video");
            }

            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {

                ironSourceMediation.onAdClicked(adInfo, "rewarded_video");
            }
        });
    }

    public void onAdLoaded(final AdInfo adInfo,
                           final MediationAdUnit adUnit,
                           final MediationCallbacks adCallbacks) {
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(adInfo.getRevenue());
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    /**
     * Only records the failure on the unit; unlike the interstitial handler, no retry is scheduled
     * from here.
     */
    public void onAdLoadFailed(final MediationAdUnit adUnit,
                               final MediationCallbacks adCallbacks) {
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    public void onAdClicked(final MediationAdUnit adUnit,
                            final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onVideoAdClicked);
    }

    public void onAdDisplayed(final MediationAdUnit adUnit,
                              final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onVideoAdDisplayed);

        // Start time and reward flag are reset for each display, so a reward from an earlier
        // viewing cannot carry over.
        this.videoStartTime = Util.getCurrentTimeStamp();
        this.userRewarded = false;
    }

    public void onAdDisplayFailed(final MediationAdUnit adUnit,
                                  final MediationCallbacks adCallbacks) {

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                adCallbacks::onVideoAdDisplayFailed);

        this.videoStartTime = 0;
        this.userRewarded = false;
    }

    public void onAdHidden(final MediationAdUnit adUnit,
                           final MediationCallbacks adCallbacks) {

        // The viewing is completed when the unit's mediation ad type is "interstitial", a reward
        // arrived after display, or more than 15 timestamp units passed since display. For
        // example, displayed at 100 and hidden at 120 gives 20 > 15, so the result is true even
        // without a reward. If no display was recorded, videoStartTime is 0 and the difference is
        // the whole current timestamp.
        final boolean completed = adUnit.getMediationAdType().equals("interstitial") ||
                this.userRewarded ||
                ((Util.getCurrentTimeStamp() - this.videoStartTime) > 15);
        //Set defaults
        this.videoStartTime = 0;
        // completed is a final local computed before these resets, so the lambda forwards that
        // value and clearing the fields does not affect it.
        this.userRewarded = false;

        //Forward event to Unity side
        MediationBridge.forwardUnityEvent(
                () -> adCallbacks.onVideoAdHidden(completed));
    }

    /**
     * A reward arriving after onAdHidden stays set and is counted by the next onAdHidden, unless
     * onAdDisplayed or onAdDisplayFailed clears it first.
     */
    public void onUserRewarded(AdInfo adInfo) {
        this.userRewarded = true;
    }
}
