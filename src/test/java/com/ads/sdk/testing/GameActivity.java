/*
 * Acts as the host Activity in the tests. It reports whatever package name Host last set. Each
 * GameCallbacks and MediationCallbacks call is recorded as a string in calls, and each ad revenue
 * callback as its arguments in revenues, so tests can wait for and count them. Both lists are
 * CopyOnWriteArrayList, so the test thread can iterate them while other threads add entries.
 */
package com.ads.sdk.testing;

import android.app.Activity;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.supplemental.GameCallbacks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the game (the host that loads the library): gives a listed app's package name and records
 * every callback it receives, as "name" or "name:args".
 */
public class GameActivity extends Activity implements GameCallbacks, MediationCallbacks {
    /**
     * Static so that Host.activity can set it before Robolectric builds the Activity; every
     * instance answers with the last value set.
     */
    static String gamePackageName = "com.qtonz.bible.tile.match";

    /**
     * Entries are "name" or "name:args" with the arguments joined by colons, for example
     * "firebase:event3_rev1:0.25" from sendFirebaseEvent.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * One array per revenue callback, holding its nine arguments in parameter order, with the
     * revenue boxed as a Double.
     */
    public final List<Object[]> revenues = new CopyOnWriteArrayList<>();

    @Override
    public String getPackageName() {
        return gamePackageName;
    }

    /**
     * Counts exact matches only, so "onVideoAdHidden" never matches "onVideoAdHidden:true".
     */
    public int count(String call) {
        int count = 0;
        for (String c : calls) if (c.equals(call)) count++;
        return count;
    }

    /**
     * The double goes through string concatenation, so 0.25 is written as "0.25" and a whole value
     * such as 1 as "1.0".
     */
    @Override public void sendFirebaseEvent(String eventName, double value) { calls.add("firebase:" + eventName + ":" + value); }
    @Override public void updateAdsPlacementAvailability(boolean isInterstitialAvailable, boolean isVideoAvailable) { calls.add("availability:" + isInterstitialAvailable + ":" + isVideoAvailable); }
    @Override public void onBannerAdLoaded() { calls.add("onBannerAdLoaded"); }
    @Override public void onBannerAdClicked() { calls.add("onBannerAdClicked"); }
    @Override public void onInterstitialAdLoaded() { calls.add("onInterstitialAdLoaded"); }
    @Override public void onInterstitialAdDisplayed() { calls.add("onInterstitialAdDisplayed"); }
    @Override public void onInterstitialAdClicked() { calls.add("onInterstitialAdClicked"); }
    @Override public void onInterstitialAdHidden() { calls.add("onInterstitialAdHidden"); }
    @Override public void onInterstitialAdDisplayFailed() { calls.add("onInterstitialAdDisplayFailed"); }
    @Override public void onVideoAdLoaded() { calls.add("onVideoAdLoaded"); }
    @Override public void onVideoAdDisplayed() { calls.add("onVideoAdDisplayed"); }
    @Override public void onVideoAdClicked() { calls.add("onVideoAdClicked"); }
    /**
     * isRewarded is appended to the name, giving "onVideoAdHidden:true" or
     * "onVideoAdHidden:false".
     */
    @Override public void onVideoAdHidden(boolean isRewarded) { calls.add("onVideoAdHidden:" + isRewarded); }
    @Override public void onVideoAdDisplayFailed() { calls.add("onVideoAdDisplayFailed"); }
    @Override public void onAppOpenAdLoaded() { calls.add("onAppOpenAdLoaded"); }
    @Override public void onAppOpenAdDisplayed() { calls.add("onAppOpenAdDisplayed"); }
    @Override public void onAppOpenAdClicked() { calls.add("onAppOpenAdClicked"); }
    @Override public void onAppOpenAdHidden() { calls.add("onAppOpenAdHidden"); }
    @Override public void onAppOpenAdDisplayFailed() { calls.add("onAppOpenAdDisplayFailed"); }
    @Override public void onSdkInitialised() { calls.add("onSdkInitialised"); }

    @Override
    public void onAdRevenueReceived(String adType, String mediationName, String adNetworkName, String adFormat, String adUnitId, double revenue, String currency, String adInfo, String sdkVersion) {
        revenues.add(new Object[]{adType, mediationName, adNetworkName, adFormat, adUnitId, revenue, currency, adInfo, sdkVersion});
    }
}
