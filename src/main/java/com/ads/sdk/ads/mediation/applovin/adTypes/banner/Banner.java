/*
 * Keeps one AppLovin MAX banner view per mediation ad unit and decides which of them is visible.
 * The constructor indexes the units by id and by name. init then adds a hidden, non-refreshing
 * MaxAdView per unit to the activity's content view and starts its first load. The public onAd
 * methods update each unit's load state and call checkAndShowBannerAd. That method shows the
 * highest-CPM loaded unit, then posts a reload of the shown unit and a later show check, so
 * rotation is timed by this class instead of the SDK's auto refresh. The three maps, the in-view
 * name and the two timestamps are shared by all these calls.
 */
package com.ads.sdk.ads.mediation.applovin.adTypes.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Banner {

  /**
   * Host of every banner view; all visibility changes are posted to its UI thread.
   */
  private final Activity activity;
  private final MediationBridge mediationBridge;
  private final Map<String, MediationAdUnit> adUnitIdToAdUnit = new HashMap<>();
  private final Map<String, String> nameToAdUnitId = new HashMap<>();
  private final Map<String, MaxAdView> adUnitIdToMaxAdView = new HashMap<>();
  /**
   * Name of the unit whose view was last made visible; the empty string means no banner is in
   * view.
   */
  private String adUnitNameInView = "";

  /**
   * Set on every successful show path; together with bannerRefreshInterval it decides whether a
   * freshly loaded unit may replace the one in view.
   */
  private long bannerShownAt = 0;
  /**
   * Only the time of the most recently scheduled follow-up show; a delayed check runs a show only
   * once this time has been reached.
   */
  private long nextBannerAt = 0;
  private static final int bannerLoadInterval = 3; // in seconds
  private static final int bannerRefreshInterval = 5; // in seconds

  public Banner(@NonNull Activity activity, @NonNull MediationBridge mediationBridge,
                @NonNull List<MediationAdUnit> adUnits) {
    this.activity = activity;
    this.mediationBridge = mediationBridge;
    // putIfAbsent keeps the first unit for a repeated id or a repeated name, so later duplicates
    // are ignored in both maps.
    for (int i = 0; i < adUnits.size(); i++) {
      adUnitIdToAdUnit.putIfAbsent(adUnits.get(i).getAdUnitId(), adUnits.get(i));
      nameToAdUnitId.putIfAbsent(adUnits.get(i).getAdUnitName(), adUnits.get(i).getAdUnitId());
    }
  }

  public void init(ApplovinMediation applovinMediation) {
    for (Map.Entry<String, MediationAdUnit> entry : adUnitIdToAdUnit.entrySet()) {
      String adUnitId = entry.getKey();
      MaxAdView maxAdView = getMaxAdViewForAdUnitId(adUnitId);
      // A view is created and loaded only for ids that have none yet, so calling init again does
      // not add second views to the layout.
      if (maxAdView == null) {
        createBannerAdView(applovinMediation, adUnitId);
        loadBannerAd(adUnitId, false);
      }
    }
  }

  private void createBannerAdView(@NonNull ApplovinMediation applovinMediation,
                                  @NonNull String adUnitId) {
    MaxAdView adView = new MaxAdView(adUnitId, activity);
    adView.setListener(applovinMediation);
    adView.setRevenueListener(applovinMediation);

    // Stretch to the width of the screen for banners to be fully functional
    int width = ViewGroup.LayoutParams.MATCH_PARENT;

    // Adaptive banner height in dp
    int heightDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();

    // The adaptive height is given in dp and is converted to pixels for the layout params.
    int heightPx = AppLovinSdkUtils.dpToPx(activity, heightDp);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, heightPx);
    params.gravity = Gravity.BOTTOM;
    adView.setLayoutParams(params);

    // make adaptive banner
    adView.setExtraParameter("adaptive_banner", "true");
    adView.setLocalExtraParameter("adaptive_banner_width", 400);

    // Set background or background color for banners to be fully functional
    adView.setBackgroundColor(Color.TRANSPARENT);

    // Each new view starts hidden with auto refresh stopped; it becomes visible only through
    // showBannerAd.
    activity.runOnUiThread(() -> {
      // hide and stop
      adView.setVisibility(View.GONE);
      adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
      adView.stopAutoRefresh();
    });

    // The view is attached to the activity's content root with bottom gravity and full width,
    // sitting over the app's own layout.
    ViewGroup rootView = activity.findViewById(android.R.id.content);
    rootView.addView(adView);
    updateAdUnitIdToMaxAdViewMap(adUnitId, adView);
  }

  /**
   * Returns null for an unknown name, including the empty in-view name.
   */
  private String getAdUnitIdForAdUnitName(String adUnitName) {
    if (nameToAdUnitId.containsKey(adUnitName)) {
      return nameToAdUnitId.get(adUnitName);
    }
    return null;
  }

  public MediationAdUnit getAdUnitForAdUnitName(String adUnitName) {
    String adUnitId = getAdUnitIdForAdUnitName(adUnitName);
    if (adUnitId == null || adUnitId.equals("")) {
      return null;
    }
    return adUnitIdToAdUnit.get(adUnitId);
  }

  public MediationAdUnit getAdUnitForAdUnitId(@NonNull String adUnitId) {
    if (adUnitIdToAdUnit.containsKey(adUnitId)) {
      return adUnitIdToAdUnit.get(adUnitId);
    } else {
      return null;
    }
  }

  /**
   * Only replaces units that are already registered; an id not given to the constructor is
   * silently ignored.
   */
  private void updateAdUnitIdToAdUnitMap(@NonNull String adUnitId,
                                         @NonNull MediationAdUnit adUnit) {
    if (!adUnitIdToAdUnit.containsKey(adUnitId)) {
      return;
    }
    adUnitIdToAdUnit.put(adUnitId, adUnit);
  }

  private MaxAdView getMaxAdViewForAdUnitId(@NonNull String adUnitId) {
    if (!adUnitIdToMaxAdView.containsKey(adUnitId)) {
      return null;
    }
    return adUnitIdToMaxAdView.get(adUnitId);
  }

  private void updateAdUnitIdToMaxAdViewMap(@NonNull String adUnitId,
                                            @NonNull MaxAdView maxAdView) {
    adUnitIdToMaxAdView.put(adUnitId, maxAdView);
  }

  /**
   * Picks the loaded unit with the highest CPM. Because the comparison is strict and starts at 0,
   * a unit with CPM 0 or below is never picked. Example: loaded units at 0.5 and 1.2 give the 1.2
   * unit. On a tie, the first unit met in HashMap order wins.
   */
  private MediationAdUnit getBestCpmLoadedAdUnit() {
    MediationAdUnit bestCpmAdUnit = null;
    double bestCpm = 0;
    for (Map.Entry<String, MediationAdUnit> entry : adUnitIdToAdUnit.entrySet()) {
      MediationAdUnit adUnit = entry.getValue();
      if (adUnit != null && adUnit.isAdLoaded()) {
        if (bestCpm < adUnit.getCpm()) {
          bestCpm = adUnit.getCpm();
          bestCpmAdUnit = adUnit;
        }
      }
    }
    return bestCpmAdUnit;
  }

  private int getNumberOfLoadedBanners() {
    int count = 0;
    for (Map.Entry<String, MediationAdUnit> entry : adUnitIdToAdUnit.entrySet()) {
      MediationAdUnit adUnit = entry.getValue();
      if (adUnit != null && adUnit.isAdLoaded()) {
        count++;
      }
    }
    return count;
  }

  /**
   * Does nothing if any argument is null or the view's unit is unknown. An empty ceiling becomes
   * "1000.0" and an empty floor becomes "0.0". Both values are sent as extra parameters on the
   * view and recorded on the unit.
   */
  private void setCeilAndFloorForMaxAdView(MaxAdView adView, String cpmCeilToSet,
                                           String cpmFloorToSet) {
    if (adView == null || cpmCeilToSet == null || cpmFloorToSet == null) {
      return;
    }
    MediationAdUnit adUnit = getAdUnitForAdUnitId(adView.getAdUnitId());
    if (adUnit == null) {
      return;
    }
    if (cpmCeilToSet.equals("")) cpmCeilToSet = "1000.0";
    adView.setExtraParameter("mCv4b", cpmCeilToSet);
    if (cpmFloorToSet.equals("")) cpmFloorToSet = "0.0";
    adView.setExtraParameter("jC7Fp", cpmFloorToSet);
    adUnit.setCpmCeilSet(cpmCeilToSet);
    adUnit.setCpmFloorSet(cpmFloorToSet);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    updateAdUnitIdToMaxAdViewMap(adUnit.getAdUnitId(), adView);
  }

  private void loadBannerAd(String adUnitId, boolean isRetry) {
    MediationAdUnit adUnit = getAdUnitForAdUnitId(adUnitId);
    if (adUnit == null) {
      return;
    }
    // A unit that is already loaded or still loading is skipped, so repeated calls never stack
    // load requests.
    if (adUnit.isAdLoaded()) {
      Logger.d("CoreGameSDK", "Mediation: Banner: Max: loadBannerAd: ad is " +
          "loaded for adUnitId: " + adUnit.getAdUnitId());
      return;
    }
    if (adUnit.isAdLoadInProgress()) {
      Logger.d("CoreGameSDK", "Mediation: Banner: Max: loadBannerAd: ad load is " +
          "in progress for adUnitId: " + adUnit.getAdUnitId());
      return;
    }
    MaxAdView adView = getMaxAdViewForAdUnitId(adUnitId);
    if (adView == null) {
      return;
    }
    // The unit is marked as loading and its revenue is cleared before the request, so it is not
    // counted as loaded while the request runs.
    adUnit.setAdLoaded(false);
    adUnit.setAdLoadInProgress(true);
    adUnit.setRevenue(0.0);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    // set cpm floor or ceil for the next load call
    if (BannerPcf.getInstance().isFeatureEnabled()) {
      // This unit is already counted as not loaded here. If another banner is loaded and this is
      // not a retry, only a floor is sent. Otherwise, on a retry or when none is loaded, only a
      // ceiling is sent.
      if (getNumberOfLoadedBanners() >= 1 && !isRetry) {
        setCeilAndFloorForMaxAdView(adView, "",
            BannerPcf.getInstance().getCpmFloorToSet());
      } else {
        setCeilAndFloorForMaxAdView(adView, BannerPcf.getInstance().getCpmCeilToSet(),
            "");
      }
    }
    Logger.d("CoreGameSDK", "Mediation: Banner: Max: loadBannerAd: load call done " +
        "for: " + adUnit.getAdUnitId());
    // The unit's name is used as the placement so events can be matched back to it.
    adView.setPlacement(adUnit.getAdUnitName());
    adView.loadAd();
    // If banners are not wanted, the view is hidden again and refresh stopped after the load call,
    // and a hidden unit no longer counts as in view, so the next show picks a banner again.
    if (!mediationBridge.getShouldShowBannerAd()) {
      if (adUnit.getAdUnitName().equals(adUnitNameInView)) {
        adUnitNameInView = "";
      }
      activity.runOnUiThread(() -> {
        adView.setVisibility(View.GONE);
        adView.stopAutoRefresh();
      });
    }
  }

  /**
   * Passing null means "show something if nothing is in view"; a non-null unit is the one that
   * just loaded or whose refresh timer fired.
   */
  public void checkAndShowBannerAd(@Nullable MediationAdUnit justLoadedAdUnit) {
    if (justLoadedAdUnit == null && !adUnitNameInView.equals("")) {
      return;
    }
    // The showing flag is set even if the method returns below without showing anything.
    mediationBridge.setShowingBannerAd(true);
    MediationAdUnit bestCpmAdUnit = getBestCpmLoadedAdUnit();
    if (bestCpmAdUnit == null) {
      return;
    }
    boolean shouldShowAd = false;
    long now = Util.getCurrentTimeStamp();
    // Example with a refresh interval of 5: a banner shown at t. A load of the same unit at t+3
    // takes the second branch and shows it again. A load of another unit at t+3 returns. Any load
    // at t+5 or later takes the third branch.
    if (adUnitNameInView.equals("")) {
      // no banner in view, show the best cpm loaded banner
      if (!mediationBridge.getShouldShowBannerAd()) {
        return;
      }
      bannerShownAt = now;
      shouldShowAd = showBannerAd(bestCpmAdUnit);
    } else if (justLoadedAdUnit != null && now < bannerShownAt + bannerRefreshInterval) {
      // a banner was shown in the refresh interval, show only if the show ad is
      // from the same currently shown banner
      if (!adUnitNameInView.equals(justLoadedAdUnit.getAdUnitName())) {
        return;
      }
      bestCpmAdUnit = getAdUnitForAdUnitName(adUnitNameInView);
      if (bestCpmAdUnit == null) {
        return;
      }
      // The flag is cleared so that this show posts a new follow-up check from the new
      // bannerShownAt.
      bestCpmAdUnit.setShowScheduled(false);
      updateAdUnitIdToAdUnitMap(bestCpmAdUnit.getAdUnitId(), bestCpmAdUnit);
      bannerShownAt = now;
      shouldShowAd = showBannerAd(bestCpmAdUnit);
    } else {
      // hide the currently shown banner, before showing new banner
      MediationAdUnit adUnitInView = getAdUnitForAdUnitName(adUnitNameInView);
      if (adUnitInView != null) {
        MaxAdView adViewInView = getMaxAdViewForAdUnitId(adUnitInView.getAdUnitId());
        if (adViewInView != null) {
          activity.runOnUiThread(() -> {
            adViewInView.setVisibility(View.GONE);
            adViewInView.stopAutoRefresh();
          });
        }
      }
      bannerShownAt = now;
      shouldShowAd = showBannerAd(bestCpmAdUnit);
    }
    // Nothing is scheduled when the show failed, for example because the best unit is still
    // loading.
    if (!shouldShowAd) {
      return;
    }

    // load call
    if (!bestCpmAdUnit.isLoadScheduled()) {
      bestCpmAdUnit.setLoadScheduled(true);
      updateAdUnitIdToAdUnitMap(bestCpmAdUnit.getAdUnitId(), bestCpmAdUnit);
      final MediationAdUnit finalAdUnit = bestCpmAdUnit;
      new Handler().postDelayed(() -> {
        finalAdUnit.setLoadScheduled(false);
        updateAdUnitIdToAdUnitMap(finalAdUnit.getAdUnitId(), finalAdUnit);
        loadBannerAd(finalAdUnit.getAdUnitId(), false);
      }, TimeUnit.SECONDS.toMillis(bannerLoadInterval));
    }

    // next show call
    if (!bestCpmAdUnit.isShowScheduled()) {
      bestCpmAdUnit.setShowScheduled(true);
      updateAdUnitIdToAdUnitMap(bestCpmAdUnit.getAdUnitId(), bestCpmAdUnit);
      nextBannerAt = bannerShownAt + bannerRefreshInterval;
      final MediationAdUnit finalAdUnit = bestCpmAdUnit;
      // When the timer fires, it re-enters checkAndShowBannerAd only if no later show has moved
      // nextBannerAt forward and banners are still wanted.
      new Handler().postDelayed(() -> {
        finalAdUnit.setShowScheduled(false);
        updateAdUnitIdToAdUnitMap(finalAdUnit.getAdUnitId(), finalAdUnit);
        if (nextBannerAt <= Util.getCurrentTimeStamp() &&
            mediationBridge.getShouldShowBannerAd()) {
          checkAndShowBannerAd(finalAdUnit);
        }
      }, TimeUnit.SECONDS.toMillis(bannerRefreshInterval));
    }
  }

  /**
   * Returns true only when a loaded, idle unit's view is made visible. A unit that is neither
   * loaded nor loading is sent a load request instead, and the method returns false.
   */
  private boolean showBannerAd(MediationAdUnit adUnit) {
    if (adUnit == null) {
      return false;
    }
    MaxAdView adView = getMaxAdViewForAdUnitId(adUnit.getAdUnitId());
    if (adView == null) {
      return false;
    }
    if (adUnit.isAdLoadInProgress()) {
      return false;
    }
    if (!adUnit.isAdLoaded()) {
      Logger.d("CoreGameSDK", "Mediation: Banner: Max: showBannerAd: ad is not " +
          "loaded for adUnitId: " + adUnit.getAdUnitId());
      loadBannerAd(adUnit.getAdUnitId(), false);
      return false;
    }
    // Showing uses up the loaded ad: the unit goes back to not loaded with zero revenue and zero
    // retries, so it must load again before its next show.
    adUnit.setAdLoaded(false);
    adUnit.setAdLoadInProgress(false);
    adUnit.setRetryAttempt(0);
    adUnit.setRevenue(0.0);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    Logger.d("CoreGameSDK", "Mediation: Banner: Max: showBannerAd: show call " +
        "done for: " + adUnit.getAdUnitId());
    adUnitNameInView = adUnit.getAdUnitName();

    // show banner
    activity.runOnUiThread(() -> {
      adView.setVisibility(View.VISIBLE);
      // Auto refresh stays stopped while visible, because reloads come from the timers in
      // checkAndShowBannerAd.
      adView.stopAutoRefresh();
    });
    return true;
  }

  /**
   * The showing flag is cleared first. If no known unit is in view, nothing else changes.
   */
  public void hideBannerAd() {
    mediationBridge.setShowingBannerAd(false);
    MediationAdUnit adUnit = getAdUnitForAdUnitName(adUnitNameInView);
    if (adUnit == null) {
      return;
    }
    MaxAdView adView = getMaxAdViewForAdUnitId(adUnit.getAdUnitId());
    if (adView == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      adView.setVisibility(View.GONE);
      adView.stopAutoRefresh();
    });
    // Clearing the name lets the next checkAndShowBannerAd(null) pick a banner again.
    adUnitNameInView = "";
    Logger.d("CoreGameSDK", "Mediation: Banner: Max: hideBannerAd: hide call " +
        "done for: " + adUnit.getAdUnitId());
  }

  public void onAdLoaded(MaxAd maxAd, MediationAdUnit adUnit,
                         MediationCallbacks callbacks) {
    MediationBridge.forwardUnityEvent(callbacks::onBannerAdLoaded);
    adUnit.setAdLoaded(true);
    adUnit.setAdLoadInProgress(false);
    adUnit.setAdLoadTime(Util.getCurrentTimeStamp());
    adUnit.setRetryAttempt(0);
    // The ad's reported revenue is stored on the unit when the load succeeds.
    adUnit.setRevenue(maxAd.getRevenue());
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);

    // A fresh load may immediately replace or refresh the banner in view, subject to the timing
    // rules in checkAndShowBannerAd.
    if (mediationBridge.getShouldShowBannerAd()) {
      checkAndShowBannerAd(adUnit);
    }
  }

  public void onAdLoadFailed(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    adUnit.setAdLoaded(false);
    adUnit.setAdLoadInProgress(false);
    adUnit.incRetryAttempt();
    adUnit.setRevenue(0.0);
    updateAdUnitIdToAdUnitMap(adUnit.getAdUnitId(), adUnit);
    // Exponential backoff capped at 64 seconds: retry attempt 1 waits 2 s, 3 waits 8 s, and 6 or
    // more wait 64 s.
    long delayMillis = TimeUnit.SECONDS.toMillis(
        (long) Math.pow(2, Math.min(6, adUnit.getRetryAttempt())));
    new Handler().postDelayed(() -> {
      // Marked as a retry so loadBannerAd sends the ceiling instead of a floor.
      loadBannerAd(adUnit.getAdUnitId(), true);
    }, delayMillis);
  }

  public void onAdClicked(MediationAdUnit adUnit, MediationCallbacks callbacks) {
    MediationBridge.forwardUnityEvent(callbacks::onBannerAdClicked);
  }

  /**
   * Only units whose ad type is "banner" feed their CPM into BannerPcf. The MaxAd argument is not
   * used here.
   */
  public void onAdRevenueReceived(MaxAd maxAd, MediationAdUnit adUnit, double cpm) {
    // update banner counts for banner ecpm floor pcf calculation
    if (adUnit.getMediationAdType().equals("banner")) {
      BannerPcf.getInstance().updateBannerImpressionReceived(cpm);
    }
  }
}
