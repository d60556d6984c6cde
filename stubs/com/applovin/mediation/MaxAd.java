/*
 * Holds one fill's details; getNetworkName is fixed here, whereas MAX reports the network that
 * served the ad.
 */
package com.applovin.mediation;

/**
 * Stand-in for a MAX ad (not the real SDK): the unit, format, revenue and placement of one fill.
 */
public class MaxAd {
    private static int creativeCounter = 0;

    private final String adUnitId;
    private final MaxAdFormat format;
    private final double revenue;
    private final String placement;
    private final String creativeId;

    public MaxAd(String adUnitId, MaxAdFormat format, double revenue, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.revenue = revenue;
        this.placement = placement;
        this.creativeId = "creative_" + (++creativeCounter);
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public double getRevenue() {
        return revenue;
    }

    public String getPlacement() {
        return placement;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getCreativeId() {
        return creativeId;
    }
}
