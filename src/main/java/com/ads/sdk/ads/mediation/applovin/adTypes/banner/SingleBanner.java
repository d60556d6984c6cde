/*
 * Places a single MAX banner in the activity's content view and runs its load, show and hide cycle
 * from per-unit state kept in MediationAdUnit objects. init creates a MaxAdView for each
 * registered unit that has none, starts it hidden with auto-refresh stopped, and calls
 * loadBannerAd; the client passed to init becomes the view's listener, and onAdLoaded or
 * onAdLoadFailed update the unit's flags. showBannerAd and hideBannerAd act only on
 * activeAdUnitId, the unit whose view was created last. View changes go through runOnUiThread, and
 * the bridge's banner flag decides whether a finished load is shown.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ads.sdk.ads.MediationCallbacks;
import com.ads.sdk.ads.mediation.MediationBridge;
import com.ads.sdk.ads.mediation.applovin.ApplovinMediation;
import com.ads.sdk.ads.mediation.applovin.features.banner.pcf.BannerPcf;
import com.ads.sdk.ads.model.MediationAdUnit;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.HashMap;
import java.util.Map;

public class SingleBanner {
    private final Activity activity;
    private final MediationBridge mediationBridge;
    /**
     * Registered ad units keyed by ID. The constructor adds at most one entry, and
     * updateAdUnitIdToAdUnitMap only replaces existing keys, so no unit can be added later.
     */
    private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
    private final Map<String, String> nameToAdUnitId = new HashMap<>();
    /**
     * One MaxAdView per ad unit ID. An entry here is what makes init skip creating a second view
     * for that unit.
     */
    private final Map<String, MaxAdView> adUnitIdToMaxAdView = new HashMap<>();
    /**
     * Stays empty until createBannerAdView runs; while it is empty, showBannerAd and hideBannerAd
     * return without doing anything.
     */
    private String activeAdUnitId = "";

    public SingleBanner(Activity activity, MediationBridge mediationBridge, MediationAdUnit adUnit) {
        this.activity = activity;
        this.mediationBridge = mediationBridge;

        // A null unit leaves both maps empty, so init creates no view and show or hide stay
        // no-ops.
        if (adUnit != null) {
            adUnitIdToAdUnit.putIfAbsent(adUnit.getAdUnitId(), adUnit);
            nameToAdUnitId.putIfAbsent(adUnit.getAdUnitName(), adUnit.getAdUnitId());
        }
    }

    /**
     * Creates and loads only for units with no stored view, so calling init again adds no
     * duplicate views to the layout.
     */
    public void init(ApplovinMediation client) {
        for (Map.Entry<String, MediationAdUnit> entry : adUnitIdToAdUnit.entrySet()) {
            String adUnitId = entry.getKey();

            MaxAdView adView = getMaxAdViewForAdUnitId(adUnitId);
            if (adView == null) {
                createBannerAdView(client, adUnitId);
                loadBannerAd(adUnitId);
            }
        }
    }

    /**
     * The view is built hidden with refresh paused, so nothing appears until showBannerAd makes it
     * visible; each call overwrites activeAdUnitId with this unit.
     */
    private void createBannerAdView(ApplovinMediation client, String adUnitId) {
        MaxAdView maxAdView = new MaxAdView(adUnitId, activity);
        maxAdView.setListener(client);
        maxAdView.setRevenueListener(client);

        // Adaptive banner height for this activity, converted from dp to px
        int height = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(activity, height);

        // Full parent width. Bottom gravity places the banner at the bottom of the
        // content FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx);
        layoutParams.gravity = Gravity.BOTTOM;
        maxAdView.setLayoutParams(layoutParams);

        maxAdView.setExtraParameter("adaptive_banner", "true");
        maxAdView.setLocalExtraParameter("adaptive_banner_width", 400);

        maxAdView.setBackgroundColor(Color.TRANSPARENT);

        // The visibility and refresh changes are posted to the UI thread. The pause parameter is
        // set before stopAutoRefresh, and the same steps repeat wherever the banner is hidden.
        activity.runOnUiThread(() -> {
            maxAdView.setVisibility(View.GONE);

            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        });

        // Add banner ad view to the content view.
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(maxAdView);

        // Marks this unit as the one that show and hide act on, then stores its view so that init
        // and later lookups find it.
        activeAdUnitId = adUnitId;
        updateAdUnitIdToMaxAdViewMap(adUnitId, maxAdView);
    }

    private String getAdUnitIdForAdUnitName(String adUnitName) {
        if (nameToAdUnitId.containsKey(adUnitName)) {
            return nameToAdUnitId.get(adUnitName);
        }
        return null;
    }

    /**
     * Returns null when the name is unknown or maps to an empty ID.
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
     * IDs that are not already registered are ignored rather than added.
     */
    private void updateAdUnitIdToAdUnitMap(String adUnitId, MediationAdUnit adUnit) {
        if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
            return;
        }

        adUnitIdToAdUnit.put(adUnitId, adUnit);
    }

    private MaxAdView getMaxAdViewForAdUnitId(String adUnitId) {
        if (!adUnitIdToMaxAdView.containsKey(adUnitId)) {
            return null;
        }

        return adUnitIdToMaxAdView.get(adUnitId);
    }

    private void updateAdUnitIdToMaxAdViewMap(String adUnitId, MaxAdView maxAdView) {
        adUnitIdToMaxAdView.put(adUnitId, maxAdView);
    }

    /**
     * Skips the request when the unit is unknown, already loaded, already loading or has no view.
     * Otherwise it sets the in-progress flag, so repeated calls can't start a second request
     * before onAdLoaded or onAdLoadFailed clears it.
     */
    private void loadBannerAd(String adUnitId) {
        MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
        if (adUnit == null) {
            return;
        }

        if (adUnit.isAdLoaded()) {
            Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: loadBannerAd: ad is loaded for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (adUnit.isAdLoadInProgress()) {
            Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: loadBannerAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        MaxAdView maxAdView = getMaxAdViewForAdUnitId(adUnitId);
        if (maxAdView == null) {
            return;
        }

        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(true);
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        // Update ad view placement
        maxAdView.setPlacement(adUnit.getAdUnitName());
        // Load new ad
        maxAdView.loadAd();

        // While the bridge says banners should stay off, the view is kept hidden with refresh
        // stopped even as the load runs. onAdLoaded checks the same flag before showing.
        if (!mediationBridge.getShouldShowBannerAd()) {
            activity.runOnUiThread(() -> {
                maxAdView.setVisibility(View.GONE);
                maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
                maxAdView.stopAutoRefresh();
            });
        }

        Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: loadBannerAd: load call done for: " + adUnit.getAdUnitId());
    }

    /**
     * Example: after a failed load the unit is neither loaded nor loading, so a call here only
     * starts a new load and returns. The banner then appears only if onAdLoaded finds the bridge
     * flag set.
     */
    public void showBannerAd() {

        if (activeAdUnitId.equals("")) {
            return;
        }

        MediationAdUnit adUnit = getAdUnitForAdUnitId(activeAdUnitId);
        if (adUnit == null) {
            return;
        }

        // While a load is running nothing is shown; onAdLoaded calls back into this method when
        // the load completes and the flag allows it.
        if (adUnit.isAdLoadInProgress()) {
            Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: showBannerAd: ad load is in progress for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        if (!adUnit.isAdLoaded()) {
            Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: showBannerAd: ad is not loaded for adUnitId: " + adUnit.getAdUnitId());

            loadBannerAd(adUnit.getAdUnitId());
            return;
        }

        MaxAdView maxAdView = getMaxAdViewForAdUnitId(adUnit.getAdUnitId());
        if (maxAdView == null) {
            Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: showBannerAd: invalid max object for adUnitId: " + adUnit.getAdUnitId());
            return;
        }

        // Visibility and the restart of auto-refresh run on the UI thread.
        activity.runOnUiThread(() -> {
            maxAdView.setVisibility(View.VISIBLE);
            maxAdView.startAutoRefresh();
        });

        Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: showBannerAd: show call done for: " + adUnit.getAdUnitId());
    }

    /**
     * Hides the active unit's view but leaves its load flags as they are, so a later showBannerAd
     * shows it again without a new load.
     */
    public void hideBannerAd() {

        if (activeAdUnitId.equals("")) {
            return;
        }

        MediationAdUnit adUnit = getAdUnitForAdUnitId(activeAdUnitId);
        if (adUnit == null) {
            return;
        }

        MaxAdView maxAdView = getMaxAdViewForAdUnitId(adUnit.getAdUnitId());
        if (maxAdView == null) {
            return;
        }

        activity.runOnUiThread(() -> {
            maxAdView.setVisibility(View.GONE);
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            maxAdView.stopAutoRefresh();
        });

        Logger.d("CoreGameSDK", "Mediation: Single Banner: Max: hideBannerAd: hide call done for: " + adUnit.getAdUnitId());
    }

    /**
     * The flags must be set before showBannerAd runs, because it returns early while a load is
     * marked in progress or not loaded. The retry count is reset, and revenue is taken from the
     * loaded ad.
     */
    public void onAdLoaded(MaxAd ad, MediationAdUnit adUnit, MediationCallbacks callbacks) {
        callbacks.onBannerAdLoaded();

        adUnit.setAdLoaded(true);
        adUnit.setAdLoadInProgress(false);
        adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
        adUnit.setRetryAttempt(0);
        adUnit.setRevenue(ad.getRevenue());
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

        if (mediationBridge.getShouldShowBannerAd()) {
            showBannerAd();
        }
    }

    /**
     * Only clears the flags, counts the retry and zeroes revenue; no reload is scheduled and no
     * callback fires. Within this class, the next attempt starts when showBannerAd finds the unit
     * unloaded.
     */
    public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        adUnit.setAdLoaded(false);
        adUnit.setAdLoadInProgress(false);
        adUnit.incRetryAttempt();
        adUnit.setRevenue(0);
        updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    }

    public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks callbacks) {
        callbacks.onBannerAdClicked();
    }

    public void onAdRevenueReceived(MaxAd ad, MediationAdUnit adUnit, double cpm) {
        // Only ad units whose type is "banner" report revenue, and they use cpm rather than
        // the MaxAd.
        if (adUnit.getMediationAdType().equals("banner")) {
            BannerPcf.getInstance().updateBannerImpressionReceived(cpm);
        }
    }
}
