/** Stand-in for the ironSource SDK's AdInfo: what the stand-in reports about a filled or shown ad (not the real SDK). */
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
    private final String adUnit;
    private final String adNetwork;
    private final String segmentName;
    private final double revenue;

    public AdInfo(String adUnit, String adNetwork, String segmentName, double revenue) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.segmentName = segmentName;
        this.revenue = revenue;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getSegmentName() {
        return segmentName;
    }

    public double getRevenue() {
        return revenue;
    }
}
