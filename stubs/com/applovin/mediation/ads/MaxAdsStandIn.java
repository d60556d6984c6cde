package com.applovin.mediation.ads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test control for the MAX ad stand-ins (not part of the real SDK): an ad unit can be made to
 * fail to fill, and the revenue its ads carry can be set.
 */
public class MaxAdsStandIn {
    public static final double DEFAULT_REVENUE = 0.001;

    private static final Set<String> noFillAdUnitIds = new HashSet<>();
    private static final Map<String, Double> revenues = new HashMap<>();

    public static synchronized void setNoFill(String adUnitId, boolean noFill) {
        if (noFill) noFillAdUnitIds.add(adUnitId);
        else noFillAdUnitIds.remove(adUnitId);
    }

    public static synchronized void setRevenue(String adUnitId, double revenue) {
        revenues.put(adUnitId, revenue);
    }

    static synchronized boolean isNoFill(String adUnitId) {
        return noFillAdUnitIds.contains(adUnitId);
    }

    static synchronized double getRevenue(String adUnitId) {
        Double revenue = revenues.get(adUnitId);
        return revenue != null ? revenue : DEFAULT_REVENUE;
    }
}
