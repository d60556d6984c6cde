/*
 * Gives the host one shared instance through which every ad call reaches a single MediationBridge,
 * with a static flag guarding those calls. initialiseMediationSDK must run first. Until it returns
 * without an exception, every other method does nothing and the boolean ones return false. Each
 * forwarded call is wrapped so that an exception from the bridge or the ad networks is logged
 * under the CoreGameSDK tag and becomes false or a no-op instead of reaching the caller. Lifecycle
 * calls are also passed on to AdjustBridge.
 */
package com.ads.sdk.ads;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.ads.mediation.MediationBridge;

import org.json.JSONObject;

/** Facade that owns the internal mediation layer and forwards calls to MediationBridge. */
public class Mediation {
    /**
     * Created once in the private constructor, so the bridge and its network objects live as long
     * as the singleton.
     */
    private final MediationBridge mediationBridge;
    private static Mediation mediation;
    /**
     * Static, so once set it stays true for the process. It is set as soon as initialiseSDKs
     * returns, which does not wait for the AppLovin initialisation listener, so true does not mean
     * the networks are ready.
     */
    private static boolean initDone = false;

    private Mediation() {

        mediationBridge = new MediationBridge();
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static Mediation getInstance() {
        if (mediation == null) {
            mediation = new Mediation();
        }
        return mediation;
    }

    public MediationBridge getMediationBridgeInstance() {

        return this.mediationBridge;
    }

    public boolean getInitDone() {
        return initDone;
    }

    /**
     * Returns silently when any argument is null, and leaves initDone false when initialiseSDKs
     * throws, so a later call with valid arguments can still initialise.
     */
    public void initialiseMediationSDK(Activity activity, MediationCallbacks callbacks, JSONObject runtimeInfo) {
        if (activity == null || callbacks == null || runtimeInfo == null) return;
        try{
            mediationBridge.initialiseSDKs(activity, callbacks, runtimeInfo);
            initDone = true;
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in initialiseMediationSDK: " + e.getMessage());
        }
    }

    /**
     * Skipped before initialisation or with a null activity. Both calls share one try block, so an
     * exception from the bridge also skips the Adjust resume.
     */
    public void onResume(Activity activity) {
        if(!initDone || activity == null) return;
        try {
            mediationBridge.onResume(activity);
            AdjustBridge.getInstance().onResume(activity);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in onResume: " + e.getMessage());
        }
    }

    /**
     * Same guard and order as onResume. An exception from the bridge's pause, which also saves
     * stored data, skips the Adjust pause.
     */
    public void onPause(Activity activity) {
        if(!initDone || activity == null) return;
        try {
            mediationBridge.onPause(activity);
            AdjustBridge.getInstance().onPause(activity);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in onPause: " + e.getMessage());
        }
    }

    /**
     * Returns the bridge's answer, or false before initialisation or when the call throws; the
     * availability checks and show calls below follow the same pattern.
     */
    public boolean showBannerAd() {
        if(!initDone) return false;
        try {
            return mediationBridge.showBannerAd();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in showBannerAd: " + e.getMessage());
            return false;
        }
    }

    public boolean hideBannerAd() {
        if(!initDone) return false;
        try {
            return mediationBridge.hideBannerAd();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in hideBannerAd: " + e.getMessage());
            return false;
        }
    }

    public boolean isInterstitialAdAvailable() {
        if(!initDone) return false;
        try {
            return mediationBridge.isInterstitialAdAvailable();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in isInterstitialAdAvailable: " + e.getMessage());
            return false;
        }
    }

    public boolean showInterstitialAd() {
        if(!initDone) return false;
        try {
            return mediationBridge.showInterstitialAd();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in showInterstitialAd: " + e.getMessage());
            return false;
        }
    }

    public boolean isRewardedVideoAdAvailable() {
        if(!initDone) return false;
        try {
            return mediationBridge.isRewardedVideoAdAvailable();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in isRewardedVideoAdAvailable: " + e.getMessage());
            return false;
        }
    }

    public boolean showRewardedVideoAd() {
        if(!initDone) return false;
        try {
            return mediationBridge.showRewardedVideoAd();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in showRewardedVideoAd: " + e.getMessage());
            return false;
        }
    }

    public boolean isAppOpenAdAvailable() {
        if(!initDone) return false;
        try {
            return mediationBridge.isAppOpenAdAvailable();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in isAppOpenAdAvailable: " + e.getMessage());
            return false;
        }
    }

    public boolean showAppOpenAd() {
        if(!initDone) return false;
        try {
            return mediationBridge.showAppOpenAd();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in showAppOpenAd: " + e.getMessage());
            return false;
        }
    }

    /**
     * Before initialisation this reports false whatever the user's region.
     */
    public boolean shouldShowGDPRConsentDialog() {
        if(!initDone) return false;
        try {
            return mediationBridge.shouldShowGDPRConsentDialog();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in shouldShowGDPRConsentDialog: " + e.getMessage());
            return false;
        }
    }

    public void showGDPRConsentDialog() {
        if(!initDone) return;
        try {
            mediationBridge.showGDPRConsentDialog();
        }
        catch (Exception e) {
            Log.e("CoreGameSDK", "Mediation: exception in showGDPRConsentDialog: " + e.getMessage());
        }
    }
}
