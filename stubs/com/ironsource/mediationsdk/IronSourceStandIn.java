/** Test control and readback for the ironSource SDK stand-in (not part of the real SDK). */
package com.ironsource.mediationsdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class IronSourceStandIn {
    public static final double DEFAULT_REVENUE = 0.002;

    private static final Set<String> noFillAdUnits = new HashSet<>();
    private static final Map<String, Double> revenues = new HashMap<>();

    private IronSourceStandIn() {
    }

    /** adUnit is "interstitial" or "rewarded_video". Clearing a rewarded no fill starts a new load. */
    public static void setNoFill(String adUnit, boolean noFill) {
        if (noFill) {
            noFillAdUnits.add(adUnit);
        } else {
            noFillAdUnits.remove(adUnit);
            if (IronSource.REWARDED_VIDEO.equals(adUnit)) {
                IronSource.loadRewardedVideo();
            }
        }
    }

    /** Revenue of each later fill and impression for adUnit; DEFAULT_REVENUE otherwise. */
    public static void setRevenue(String adUnit, double revenue) {
        revenues.put(adUnit, revenue);
    }

    public static boolean isInitialised() {
        return IronSource.initialised;
    }

    /** Set by IronSource.onPause, cleared by IronSource.onResume. */
    public static boolean isPaused() {
        return IronSource.paused;
    }

    /** The value last passed to IronSource.setConsent, or null if it was never called. */
    public static Boolean getConsent() {
        return IronSource.consent;
    }

    /** Clears all stand-in state; static state outlives a single Robolectric test. */
    public static void reset() {
        noFillAdUnits.clear();
        revenues.clear();
        IronSource.reset();
    }

    static boolean isNoFill(String adUnit) {
        return noFillAdUnits.contains(adUnit);
    }

    static double revenueFor(String adUnit) {
        Double revenue = revenues.get(adUnit);
        return revenue != null ? revenue : DEFAULT_REVENUE;
    }
}
