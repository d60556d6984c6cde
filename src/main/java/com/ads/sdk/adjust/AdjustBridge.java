/*
 * Wraps an Adjust initializer and event tracker behind one lazily created instance and drops every
 * call made before initAdjust has run with a non-null activity. initAdjust gives the tracker its
 * activity before starting the SDK, so event calls have an activity to read preferences and the
 * build number from. The lifecycle hooks catch and log exceptions instead of passing them on. Ad
 * revenue additionally waits for the mediation layer to report its own init as done.
 */
package com.ads.sdk.adjust;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.model.AdjustEventTracker;
import com.ads.sdk.adjust.model.AdjustInitializer;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;

public class AdjustBridge {
    private static AdjustBridge adjustBridge;
    /**
     * Becomes true as soon as initAdjust gets a non-null activity, before the initializer runs;
     * every other public method returns without effect while it is false.
     */
    private boolean initDone = false;
    private final AdjustInitializer adjustInitializer = new AdjustInitializer();
    private final AdjustEventTracker adjustEventTracker = new AdjustEventTracker();

    private AdjustBridge() {
    }

    public static AdjustBridge getInstance() {
        if (adjustBridge == null) {
            adjustBridge = new AdjustBridge();
        }
        return adjustBridge;
    }

    public void initAdjust(Activity activity) {
        if (activity == null) {
            return;
        }
        this.initDone = true;
        // Repeats the assignment SdkManager makes, so the app name is set even when initAdjust is
        // called on its own.
        Constants.CurrentAppName = Util.getApplicationPackageName(activity);
        this.adjustEventTracker.setActivity(activity);
        this.adjustInitializer.initAdjust(activity);
    }

    public void checkAndFireAdjustIdsTracking() {
        if (!this.initDone) {
            return;
        }
        this.adjustInitializer.checkAndFireAdjustIdsTracking();
    }

    public void onResume(Activity activity) {
        if (activity == null || !this.initDone) {
            return;
        }
        try {
            this.adjustInitializer.onResume(activity);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: exception in onResume: " + exception.getMessage());
        }
    }

    public void onPause(Activity activity) {
        if (activity == null || !this.initDone) {
            return;
        }
        try {
            this.adjustInitializer.onPause(activity);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: exception in onPause: " + exception.getMessage());
        }
    }

    public void triggerEvent(String eventName) {
        if (!this.initDone) {
            return;
        }
        this.adjustEventTracker.triggerEvent(eventName);
    }

    public void triggerCustomEvent(String eventName) {
        if (!this.initDone) {
            return;
        }
        this.adjustEventTracker.triggerCustomEvent(eventName);
    }

    public void triggerDauEvent(String eventName) {
        if (!this.initDone) {
            return;
        }
        this.adjustEventTracker.triggerDauEvent(eventName);
    }

    public void triggerIapEvent(String eventName, double revenue) {
        if (!this.initDone) {
            return;
        }
        this.adjustEventTracker.triggerIapEvent(eventName, revenue);
    }

    public void trackAdRevenue(String source, double revenue, String network, String unit, String placement) {
        // Both flags must be true; revenue reported before mediation finishes initialising is
        // discarded, not queued.
        if (Mediation.getInstance().getInitDone() && this.initDone) {
            this.adjustEventTracker.trackAdRevenue(source, revenue, network, unit, placement);
        }
    }
}
