/** Test readback for the Adjust SDK stand-in (not part of the real SDK). */
package com.adjust.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AdjustStandIn {
    private AdjustStandIn() {
    }

    public static boolean isStarted() {
        return Adjust.started;
    }

    /** The app token of the config given to initSdk, or null before it. */
    public static String appToken() {
        return Adjust.config != null ? Adjust.config.appToken : null;
    }

    /** Events tracked since the SDK started, oldest first. */
    public static List<AdjustEvent> events() {
        return Collections.unmodifiableList(new ArrayList<>(Adjust.events));
    }

    /** Ad revenues tracked since the SDK started, oldest first. */
    public static List<AdjustAdRevenue> adRevenues() {
        return Collections.unmodifiableList(new ArrayList<>(Adjust.adRevenues));
    }

    /** Set by Adjust.onPause, cleared by Adjust.onResume. */
    public static boolean isPaused() {
        return Adjust.paused;
    }

    /** Clears all stand-in state (the adid and attribution flag stay in the app's SharedPreferences). */
    public static void reset() {
        Adjust.reset();
    }
}
