/*
 * Plays the game for the example run: it reports a fixed package name and, on creation, starts
 * SdkManager and then mediation in test mode, passing itself as both the activity and the
 * callbacks object. After that it only forwards resume and pause to Mediation and prints every
 * callback it receives. ExampleGameRun drives it through Robolectric and installs a package under
 * the same name, so lookups by that name succeed.
 */
package com.ads.example;

import android.app.Activity;
import android.os.Bundle;

import com.ads.sdk.SdkManager;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.supplemental.GameCallbacks;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for the Unity game that loads the library: it gives a listed app's package name, starts
 * the SDK and mediation, forwards its lifecycle and prints every callback it gets.
 */
public class ExampleGameActivity extends Activity implements GameCallbacks, MediationCallbacks {
    /**
     * ExampleGameRun installs a PackageInfo under this name with its build number as the version
     * code, so the name reported below and the installed package match.
     */
    public static final String GamePackage = "com.qtonz.bible.tile.match";

    /**
     * Overrides the platform's package name, so any code that reads getPackageName() from this
     * activity gets GamePackage rather than the name the test host would otherwise report.
     */
    @Override
    public String getPackageName() {
        return GamePackage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkManager.getInstance().initialiseManager(this, this);
        try {
            // org.json's put throws JSONException only for a null key, so with the literal
            // "test_mode" the catch below is never reached; the exception is rethrown as unchecked
            // because onCreate cannot declare it.
            Mediation.getInstance().initialiseMediationSDK(this, this, new JSONObject().put("test_mode", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Mediation is told after the activity's own resume and, in onPause, before the activity's
        // own pause, so in both calls it sees an activity that is still resumed.
        Mediation.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        Mediation.getInstance().onPause(this);
        super.onPause();
    }

    private static void print(String call) {
        // The "game <-" prefix marks calls coming into the game, which keeps them apart from the
        // "* " step lines that ExampleGameRun prints.
        System.out.println("  game <- " + call);
    }

    @Override public void sendFirebaseEvent(String eventName, double value) { print("sendFirebaseEvent(" + eventName + ", " + value + ")"); }
    @Override public void updateAdsPlacementAvailability(boolean isInterstitialAvailable, boolean isVideoAvailable) { print("updateAdsPlacementAvailability(" + isInterstitialAvailable + ", " + isVideoAvailable + ")"); }
    @Override public void onBannerAdLoaded() { print("onBannerAdLoaded()"); }
    @Override public void onBannerAdClicked() { print("onBannerAdClicked()"); }
    @Override public void onInterstitialAdLoaded() { print("onInterstitialAdLoaded()"); }
    @Override public void onInterstitialAdDisplayed() { print("onInterstitialAdDisplayed()"); }
    @Override public void onInterstitialAdClicked() { print("onInterstitialAdClicked()"); }
    @Override public void onInterstitialAdHidden() { print("onInterstitialAdHidden()"); }
    @Override public void onInterstitialAdDisplayFailed() { print("onInterstitialAdDisplayFailed()"); }
    @Override public void onVideoAdLoaded() { print("onVideoAdLoaded()"); }
    @Override public void onVideoAdDisplayed() { print("onVideoAdDisplayed()"); }
    @Override public void onVideoAdClicked() { print("onVideoAdClicked()"); }
    @Override public void onVideoAdHidden(boolean isRewarded) { print("onVideoAdHidden(" + isRewarded + ")"); }
    @Override public void onVideoAdDisplayFailed() { print("onVideoAdDisplayFailed()"); }
    @Override public void onAppOpenAdLoaded() { print("onAppOpenAdLoaded()"); }
    @Override public void onAppOpenAdDisplayed() { print("onAppOpenAdDisplayed()"); }
    @Override public void onAppOpenAdClicked() { print("onAppOpenAdClicked()"); }
    @Override public void onAppOpenAdHidden() { print("onAppOpenAdHidden()"); }
    @Override public void onAppOpenAdDisplayFailed() { print("onAppOpenAdDisplayFailed()"); }
    @Override public void onSdkInitialised() { print("onSdkInitialised()"); }

    @Override
    public void onAdRevenueReceived(String adType, String mediationName, String adNetworkName, String adFormat, String adUnitId, double revenue, String currency, String adInfo, String sdkVersion) {
        // String.join writes "null" for any null argument, so a missing field still prints;
        // revenue is turned into a string with "" + because join takes only CharSequences.
        print("onAdRevenueReceived(" + String.join(", ", adType, mediationName, adNetworkName, adFormat, adUnitId, "" + revenue, currency, adInfo, sdkVersion) + ")");
    }
}
