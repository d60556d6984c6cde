/*
 * Stores the host activity and game callbacks in one process-wide instance and starts every
 * subsystem in a fixed order. initialiseManager sets the current app name and starts the ticker
 * first, then initialises Adjust, runtimes, experiments, the user, tracking and historic data,
 * each through its own getInstance singleton.
 */
package com.ads.sdk;

import android.app.Activity;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.GameCallbacks;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.experiment.ExperimentManager;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.runtime.Runtimes;
import com.ads.sdk.supplemental.track.TrackerController;
import com.ads.sdk.supplemental.user.User;

public class SdkManager {
    private static volatile SdkManager sdkManager;
    public Activity appActivity;
    public GameCallbacks gameCallbacks;

    private SdkManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads that both saw null from
     * creating two managers.
     */
    public static SdkManager getInstance() {
        if (sdkManager == null) {
            synchronized (SdkManager.class) {
                if (sdkManager == null) {
                    sdkManager = new SdkManager();
                }
            }
        }
        return sdkManager;
    }

    /**
     * A null activity leaves every field and subsystem untouched, and the caller gets no error.
     */
    public void initialiseManager(Activity activity, GameCallbacks callbacks) {
        if (activity == null) {
            return;
        }
        this.appActivity = activity;
        this.gameCallbacks = callbacks;
        Constants.CurrentAppName = Util.getApplicationPackageName(activity);
        Util.startTicker();
        AdjustBridge.getInstance().initAdjust(activity);
        Runtimes.getInstance().initialise(activity);
        ExperimentManager.getInstance().initialise(activity);
        User.getInstance().initialise(activity);
        TrackerController.getInstance().initialise(activity);
        HistoricData.getInstance().initialise(activity);
    }
}
