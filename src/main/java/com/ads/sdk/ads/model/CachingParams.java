/*
 * Flags that decide whether an interstitial ad unit counts as rewarded video, judged by the unit's
 * mediation type, its name prefix and the matching flag. A null unit always gives false.
 */
package com.ads.sdk.ads.model;

public class CachingParams {
    public boolean isInterstitialShownAsRewardedVideo = false;
    public boolean isVideoInterstitialShownAsRewardedVideo = false;

    public boolean getIsInterstitialShownAsRewardedVideo(MediationAdUnit ad) {
        if (ad == null) {
            return false;
        }
        return ad.getMediationAdType().equals("interstitial") &&
                ad.getAdUnitName().startsWith("interstitial") && isInterstitialShownAsRewardedVideo;
    }

    public boolean getIsVideoInterstitialShownAsRewardedVideo(MediationAdUnit ad) {
        if (ad == null) {
            return false;
        }
        // The prefixes do not overlap: a name starting "video_interstitial" does not start with
        // "interstitial", so each unit answers to only one of the two flags.
        return ad.getMediationAdType().equals("interstitial") &&
                (ad.getAdUnitName().startsWith("video_interstitial") && isVideoInterstitialShownAsRewardedVideo);
    }
}
