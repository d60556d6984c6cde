/*
 * Keeps one AppLovin MAX app open ad object per ad unit id and tracks each unit's load state on
 * its MediationAdUnit. The constructor indexes units by id and by name; init then creates a
 * MaxAppOpenAd for each id, registers the shared ApplovinMediation as its ad and revenue listener,
 * and starts the first load. Loads are skipped while a unit is loaded or loading, and shows go
 * ahead only when MAX reports the ad ready. onAdLoaded and onAdLoadFailed update the flags, the
 * latter scheduling a retry, while the other event methods only forward through MediationBridge.
 * Before init the MAX object map is empty, so loads do nothing and shows return false.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.appOpen;

import android.app.Activity;
import android.os.Handler;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.ads.MaxAppOpenAd;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AppOpen {
    private final Activity activity;

    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
    private final Map<String, String> nameToAdUnitId = new HashMap<>();

    private final Map<String, MaxAppOpenAd> adUnitIdToAppOpen = new HashMap<>();

    public AppOpen(Activity activity, List<MediationAdUnit> units) {
        this.activity = activity;

        for (int i = 0; i < units.size(); i++) {
            // putIfAbsent keeps the first unit for a repeated id, and a repeated name keeps the id
            // of its first unit.
            this.adUnitIdToAdUnit.putIfAbsent(units.get(i).getAdUnitId(), units.get(i));
            this.nameToAdUnitId.putIfAbsent(units.get(i).getAdUnitName(), units.get(i).getAdUnitId());
        }
    }

    public void init(ApplovinMediation mediation) {
        createAppOpenAdObject(mediation);
    }

    private void createAppOpenAdObject(ApplovinMediation mediation) {
        for (String adUnitId : adUnitIdToAdUnit.keySet()) {
            MaxAppOpenAd ad = new MaxAppOpenAd(adUnitId, activity);
            ad.setListener(mediation);
            ad.setRevenueListener(mediation);

            // Stored before loading because loadAppOpenAd looks the object up here and returns
            // early if it is absent.
            adUnitIdToAppOpen.put(adUnitId, ad);

            loadAppOpenAd(adUnitId);
        }
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        if (nameToAdUnitId.containsKey(adUnitName)) {
            return nameToAdUnitId.get(adUnitName);
        }

        return null;
    }

    public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
        String adUnitId = getAdUnitIdForAdUnitName(adUnitName);

        // An empty id is treated the same as an unknown name.
        if (adUnitId == null || adUnitId.equals("")) {
            return null;
        }

        return getAdUnitForAdUnitId(adUnitId);
    }

    public MediationAdUnit getAdUnitForAdUnitId(String adUnitId) {
        if (adUnitIdToAdUnit.containsKey(adUnitId)) {
            return adUnitIdToAdUnit.get(adUnitId);
        }

        return null;
    }

    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit adUnit) {
        // Only ids indexed by the constructor are written, so state updates never add new units.
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }

        adUnitIdToAdUnit.put(adUnitId, adUnit);
    }

    public void loadAppOpenAd(String adUnitId) {
        // validate mediation ad object
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            return;
        }

        // checks to stop unwanted loading of ads
        if (adUnit.isAdLoaded()) {
            Logger.d("CoreGameSDK", "Mediation: AppOpen: Max: loadAppOpenAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }
        // Stops a second request while one is pending, for example when a delayed retry fires
        // during a load already under way.
        if (adUnit.isAdLoadInProgress()) {
            Logger.d("CoreGameSDK", "Mediation: AppOpen: Max: loadAppOpenAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        // validate max object
        MaxAppOpenAd ad = adUnitIdToAppOpen.get(adUnitId);
        if (ad == null) {
            Logger.d("CoreGameSDK", "Mediation: AppOpen: Max: loadAppOpenAd: invalid max object for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        // update state
        adUnit.setAdLoaded(false);
        // Marked in progress before loadAd so repeated calls before the result arrives return at
        // the guard above; revenue stays 0 until onAdLoaded records the loaded ad's value.
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0.0);

        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        ad.loadAd();

        Logger.d("CoreGameSDK", "Mediation: AppOpen: Max: loadAppOpenAd: load call done for: " + adUnit.getAdUnitId());
    }

    public boolean showAnyAppOpenAd(String adUnitName) {
        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        // Readiness comes from the MAX object, not from the unit's loaded flag.
        if (isAnyAppOpenAdAvailable(adUnit.getAdUnitName())) {
            // validate max object
            MaxAppOpenAd ad = adUnitIdToAppOpen.get(adUnit.getAdUnitId());
            if (ad == null) {
                return false;
            }

            // update state
            adUnit.setAdLoaded(false);
            // Flags are cleared before showing so a later loadAppOpenAd passes its guards, and the
            // retry count restarts so the next failure waits 2 seconds.
            adUnit.setAdLoadInProgress(false);
            adUnit.setRetryAttempt(0);
            adUnit.setRevenue(0.0);

            updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

            ad.showAd(adUnit.getAdUnitName());

            Logger.d("CoreGameSDK", "Mediation: AppOpen: Max: showAnyAppOpenAd: show call done for: " + adUnit.getAdUnitId());

            // True only means the show was requested; the outcome arrives through onAdDisplayed or
            // onAdDisplayFailed.
            return true;
        } else {
            return false;
        }
    }

    public boolean isAnyAppOpenAdAvailable(String adUnitName) {
        MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitName);
        if (adUnit == null) {
            return false;
        }

        // validate max object
        MaxAppOpenAd ad = adUnitIdToAppOpen.get(adUnit.getAdUnitId());
        if (ad == null) {
            return false;
        }

        return ad.isReady();
    }

    public void onAdLoaded(MaxAd maxAd, MediationAdUnit adUnit, MediationCallbacks callbacks) {

        // forward event to callbacks
        MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdLoaded);

        // update state
        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime( Util.getCurrentTimeStamp() );
        adUnit.setRetryAttempt(0);
        // Records the loaded ad's revenue, which the next load or show resets to 0.
        adUnit.setRevenue(maxAd.getRevenue());

        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {

        // update state
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0.0);

        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        // Retry delay grows exponentially - 2^retryAttempt seconds, capped at 64 seconds
        long delayMillis = TimeUnit.SECONDS.toMillis( (long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())) );

        // retryAttempt is incremented before the delay is computed, so the first failure waits
        // 2000 ms, the third 8000 ms, and the sixth and later 64000 ms. The Handler runs on the
        // calling thread's Looper, and the retry re-enters loadAppOpenAd with all its guards.
        new Handler().postDelayed(() -> loadAppOpenAd(adUnit.getAdUnitId()), delayMillis);
    }

    public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdClicked);
    }

    public void onAdDisplayed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdDisplayed);
    }

    public void onAdDisplayFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdDisplayFailed);
    }

    public void onAdHidden(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        // Only forwards the event; the unit's flags were already cleared when the show was
        // requested.
        MediationBridge.forwardUnityEvent(callbacks::onAppOpenAdHidden);
    }
}
