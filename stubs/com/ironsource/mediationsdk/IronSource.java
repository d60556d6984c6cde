/**
 * Stand-in for the ironSource SDK's IronSource class: a static API that keeps init, consent,
 * listener and fill state, and posts every callback on the main looper (not the real SDK). Fill
 * and revenue are set through IronSourceStandIn.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;
import com.ironsource.mediationsdk.sdk.SegmentListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IronSource {
    static final String INTERSTITIAL = "interstitial";
    static final String REWARDED_VIDEO = "rewarded_video";
    private static final String AD_NETWORK = "stand_in_network";
    private static final String PLACEMENT = "default";
    private static final int ERROR_NOT_INITIALISED = 501;
    private static final int ERROR_NO_FILL = 502;
    private static final int ERROR_NOT_READY = 503;

    static boolean initialised;
    static Boolean consent;
    static boolean paused;
    static String appKey;
    static boolean trackNetworkState;
    static final Map<String, String> metaData = new HashMap<>();
    static IronSourceSegment segment;
    static SegmentListener segmentListener;
    static final List<ImpressionDataListener> impressionDataListeners = new ArrayList<>();
    static LevelPlayInterstitialListener interstitialListener;
    static LevelPlayRewardedVideoListener rewardedVideoListener;
    static boolean interstitialReady;
    static boolean rewardedVideoAvailable;
    static boolean rewardedVideoLoading;
    static boolean rewardedVideoShowing;

    private IronSource() {
    }

    /**
     * The activity is ignored and nothing goes over the network: init always completes one
     * main-looper post later, unlike the SDK, whose init fetches its configuration from its
     * servers.
     */
    public static void init(Activity activity, String appKey, InitializationListener listener) {
        IronSource.appKey = appKey;
        post(() -> {
            initialised = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
            if (segmentListener != null) {
                segmentListener.onSegmentReceived(segmentName());
            }
            loadRewardedVideo();
        });
    }

    /**
     * Only stored for tests to read; unlike the SDK, nothing passes the consent on to any ad
     * network.
     */
    public static void setConsent(boolean consent) {
        IronSource.consent = consent;
    }

    public static void setMetaData(String key, String value) {
        // Only stored; unlike the SDK, no mediated network receives these values.
        metaData.put(key, value);
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        trackNetworkState = track;
    }

    public static void setSegmentListener(SegmentListener listener) {
        segmentListener = listener;
    }

    public static void setSegment(IronSourceSegment segment) {
        IronSource.segment = segment;
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionDataListeners.add(listener);
    }

    public static void onResume(Activity activity) {
        paused = false;
    }

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void setLevelPlayInterstitialListener(LevelPlayInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        rewardedVideoListener = listener;
        loadRewardedVideo();
    }

    /** Fills unless the test set no fill for "interstitial"; an ad stays ready until shown. */
    public static void loadInterstitial() {
        final boolean initialisedAtCall = initialised;
        post(() -> {
            LevelPlayInterstitialListener listener = interstitialListener;
            if (!initialisedAtCall) {
                notifyLoadFailed(listener, new IronSourceError(ERROR_NOT_INITIALISED, "Interstitial load before init"));
            } else if (IronSourceStandIn.isNoFill(INTERSTITIAL)) {
                interstitialReady = false;
                notifyLoadFailed(listener, new IronSourceError(ERROR_NO_FILL, "Interstitial no fill"));
            } else {
                interstitialReady = true;
                if (listener != null) {
                    listener.onAdReady(adInfo(INTERSTITIAL));
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    /** Reports opened, the impression, show succeeded and closed, in that order. */
    public static void showInterstitial() {
        final AdInfo adInfo = adInfo(INTERSTITIAL);
        if (!interstitialReady) {
            post(() -> {
                if (interstitialListener != null) {
                    interstitialListener.onAdShowFailed(new IronSourceError(ERROR_NOT_READY, "No interstitial ready"), adInfo);
                }
            });
            return;
        }

        // No ad is displayed and every callback is posted at once, so onAdClosed arrives with no
        // user action, unlike the SDK, where it follows the user dismissing the full-screen ad.
        interstitialReady = false;
        post(() -> {
            if (interstitialListener != null) {
                interstitialListener.onAdOpened(adInfo);
            }
        });
        postImpression(INTERSTITIAL);
        post(() -> {
            if (interstitialListener != null) {
                interstitialListener.onAdShowSucceeded(adInfo);
            }
        });
        post(() -> {
            if (interstitialListener != null) {
                interstitialListener.onAdClosed(adInfo);
            }
        });
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    /** Reports opened, the impression, rewarded and closed, then loads the next video. */
    public static void showRewardedVideo() {
        final AdInfo adInfo = adInfo(REWARDED_VIDEO);
        if (!rewardedVideoAvailable) {
            post(() -> {
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onAdShowFailed(new IronSourceError(ERROR_NOT_READY, "No rewarded video available"), adInfo);
                }
            });
            return;
        }

        rewardedVideoAvailable = false;
        rewardedVideoShowing = true;
        post(() -> {
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onAdOpened(adInfo);
            }
        });
        postImpression(REWARDED_VIDEO);
        // Always posted, whereas the SDK rewards only when the user watches the video far enough
        // to earn the reward.
        post(() -> {
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onAdRewarded(new Placement(PLACEMENT), adInfo);
            }
        });
        post(() -> {
            rewardedVideoShowing = false;
            if (rewardedVideoListener != null) {
                rewardedVideoListener.onAdClosed(adInfo);
            }
            loadRewardedVideo();
        });
    }

    /**
     * Rewarded videos load by themselves once init is done and a listener is set. A no fill
     * reports onAdUnavailable; the next load comes when the listener is set again or the test
     * clears the no fill.
     */
    static void loadRewardedVideo() {
        if (!initialised || rewardedVideoListener == null || rewardedVideoAvailable
                || rewardedVideoLoading || rewardedVideoShowing) {
            return;
        }

        rewardedVideoLoading = true;
        post(() -> {
            rewardedVideoLoading = false;
            LevelPlayRewardedVideoListener listener = rewardedVideoListener;
            if (IronSourceStandIn.isNoFill(REWARDED_VIDEO)) {
                rewardedVideoAvailable = false;
                if (listener != null) {
                    listener.onAdUnavailable();
                }
            } else {
                rewardedVideoAvailable = true;
                if (listener != null) {
                    listener.onAdAvailable(adInfo(REWARDED_VIDEO));
                }
            }
        });
    }

    static void reset() {
        initialised = false;
        consent = null;
        paused = false;
        appKey = null;
        trackNetworkState = false;
        metaData.clear();
        segment = null;
        segmentListener = null;
        impressionDataListeners.clear();
        interstitialListener = null;
        rewardedVideoListener = null;
        interstitialReady = false;
        rewardedVideoAvailable = false;
        rewardedVideoLoading = false;
        rewardedVideoShowing = false;
    }

    private static void notifyLoadFailed(LevelPlayInterstitialListener listener, IronSourceError error) {
        if (listener != null) {
            listener.onAdLoadFailed(error);
        }
    }

    private static void postImpression(String adUnit) {
        final ImpressionData impressionData = new ImpressionData(adUnit, AD_NETWORK,
                AD_NETWORK + "_" + adUnit, PLACEMENT, IronSourceStandIn.revenueFor(adUnit));
        post(() -> {
            for (ImpressionDataListener listener : new ArrayList<>(impressionDataListeners)) {
                listener.onImpressionData(impressionData);
            }
        });
    }

    private static AdInfo adInfo(String adUnit) {
        return new AdInfo(adUnit, AD_NETWORK, segmentName(), IronSourceStandIn.revenueFor(adUnit));
    }

    private static String segmentName() {
        return segment != null ? segment.getSegmentName() : "";
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
