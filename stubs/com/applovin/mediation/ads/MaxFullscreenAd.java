package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * Shared behaviour of the full-screen MAX ad stand-ins (not the real SDK): a load fills (or fails
 * when the unit is set to no fill), the ad is ready from the fill until it is shown, and a show
 * reports displayed, revenue, the reward for rewarded ads, then hidden. Callbacks run on the main
 * looper.
 */
abstract class MaxFullscreenAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    MaxFullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    void setAdListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (MaxAdsStandIn.isNoFill(adUnitId)) {
                loadedAd = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError(204, "No fill"));
                return;
            }
            loadedAd = new MaxAd(adUnitId, format, MaxAdsStandIn.getRevenue(adUnitId), null);
            if (listener != null) listener.onAdLoaded(loadedAd);
        });
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    void show(String placement) {
        if (loadedAd == null) {
            mainHandler.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(new MaxAd(adUnitId, format, 0, placement), new MaxError(-23, "Ad not ready"));
            });
            return;
        }
        MaxAd shownAd = new MaxAd(adUnitId, format, loadedAd.getRevenue(), placement);
        loadedAd = null;
        mainHandler.post(() -> {
            if (listener == null) return;
            listener.onAdDisplayed(shownAd);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shownAd);
            if (format == MaxAdFormat.REWARDED && listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(shownAd, new MaxReward("coins", 1));
            }
            listener.onAdHidden(shownAd);
        });
    }
}
