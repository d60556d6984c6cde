/*
 * Lists the events the ad layer reports back to the host: load, display, click, hide and
 * display-failure events for interstitial, video and app-open ads, load and click events for
 * banners, plus availability updates, SDK start-up and per-impression ad revenue details.
 * MediationBridge delivers onSdkInitialised through forwardUnityEvent.
 */
package com.ads.sdk.ads;

/**
 * Callback contract for receiving events from the ad-serving layer.
 */
public interface MediationCallbacks {

    void updateAdsPlacementAvailability(boolean isInterstitialAvailable, boolean isVideoAvailable);

    void onBannerAdLoaded();
    void onBannerAdClicked();

    void onInterstitialAdLoaded();
    void onInterstitialAdDisplayed();
    void onInterstitialAdClicked();
    void onInterstitialAdHidden();
    void onInterstitialAdDisplayFailed();

    void onVideoAdLoaded();
    void onVideoAdDisplayed();
    void onVideoAdClicked();
    void onVideoAdHidden(boolean isRewarded);
    void onVideoAdDisplayFailed();

    void onAppOpenAdLoaded();
    void onAppOpenAdDisplayed();
    void onAppOpenAdClicked();
    void onAppOpenAdHidden();
    void onAppOpenAdDisplayFailed();

    void onSdkInitialised();

    void onAdRevenueReceived(String adType, String mediationName, String adNetworkName, String adFormat, String adUnitId, double revenue, String currency, String adInfo, String sdkVersion);
}
