/** Stand-in for the ironSource SDK's Placement: the placement a rewarded video was shown for (not the real SDK). */
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }

    public String getPlacementName() {
        return placementName;
    }
}
