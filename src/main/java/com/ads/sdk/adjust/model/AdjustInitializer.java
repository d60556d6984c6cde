/*
 * Starts the Adjust SDK in production mode with a domain list and attribution logging, then asks
 * Adjust for its own device id and the Google advertising id without waiting for either. Each
 * callback stores its id and a fetched flag and, when it finds the other id already fetched, calls
 * checkAndFireAdjustIdsTracking. That method sends one combined id record through
 * TrackerController once both ids and the user's install timestamp exist; AdjustBridge can call it
 * again later to cover a timestamp that appears after the ids arrive.
 */
package com.ads.sdk.adjust.model;

import android.app.Activity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnGoogleAdIdReadListener;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.user.User;

import java.util.Arrays;
import java.util.List;

public class AdjustInitializer {
    private String adjustAdId = "";
    private String googleAdId = "";
    private boolean adjustAdIdFetched = false;
    private boolean googleAdIdFetched = false;
    /**
     * Guards the single send: set before the record is built so any later trigger in the same
     * process does nothing; it is not persisted, so a new process can send again.
     */
    private boolean adjustIdsTrackingFired = false;

    public void initAdjust(Activity activity) {
        try {
            String appToken = AdjustConstants.getAppToken();
            // Without a valid token nothing is initialised and neither id is requested, so the id
            // record is never sent in this process.
            if (!Util.isValidString(appToken)) {
                Log.e("CoreGameSDK", "Adjust: AdjustInitializer: no valid app token for app: " + Constants.CurrentAppName);
                return;
            }
            AdjustConfig config = new AdjustConfig(activity, appToken, "production");
            List<String> domainList = Arrays.asList("adjust.net.in", "adjust.com");
            config.setUrlStrategy(domainList, true, false);
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution attribution) {
                    Logger.d("CoreGameSDK", "Adjust: AdjustInitializer: setOnAttributionChangedListener: " + attribution.trackerName + " " + attribution.network);
                }
            });
            Adjust.initSdk(config);
            requestAdjustAdId();
            requestGoogleAdId(activity);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: AdjustInitializer: exception in initAdjust: " + exception.getMessage());
        }
    }

    private void requestAdjustAdId() {
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adId) {
                adjustAdId = adId;
                adjustAdIdFetched = true;
                if (googleAdIdFetched) {
                    checkAndFireAdjustIdsTracking();
                }
            }
        });
    }

    private void requestGoogleAdId(Activity activity) {
        Adjust.getGoogleAdId(activity, new OnGoogleAdIdReadListener() {
            @Override
            public void onGoogleAdIdRead(String googleAdId) {
                AdjustInitializer.this.googleAdId = googleAdId;
                googleAdIdFetched = true;
                if (adjustAdIdFetched) {
                    checkAndFireAdjustIdsTracking();
                }
            }
        });
    }

    public void onResume(Activity activity) {
        Adjust.onResume();
    }

    public void onPause(Activity activity) {
        Adjust.onPause();
    }

    public void checkAndFireAdjustIdsTracking() {
        if (adjustIdsTrackingFired) {
            return;
        }
        long installTimestamp = User.getInstance().userData.installTimestamp;
        // Zero means the user record has no install time yet; returning here leaves the fired flag
        // false so a later call can still send.
        if (installTimestamp == 0) {
            return;
        }
        if (!adjustAdIdFetched || !googleAdIdFetched) {
            return;
        }
        adjustIdsTrackingFired = true;
        // E.g. timestamp 1000, Adjust id "a1" and Google id "g1" give "1000:a1:g1"; a null id is
        // concatenated as "null".
        String trackingData = installTimestamp + ":" + adjustAdId + ":" + googleAdId;
        String sharedTracking = TrackerController.getInstance().createSharedTracking("id_tracking", trackingData, "");
        TrackerController.getInstance().updateInPendingTracking(sharedTracking);
        // The record is added to the pending queue before the sync is forced, so this sync
        // includes it.
        TrackerController.getInstance().syncPendingTrackingToServer(true);
    }
}
