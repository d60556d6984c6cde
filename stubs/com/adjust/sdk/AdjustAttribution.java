/** Stand-in for the Adjust SDK's AdjustAttribution: the tracker and network an install is credited to (not the real SDK). */
package com.adjust.sdk;

public class AdjustAttribution {
    public String trackerName;
    public String network;
}
