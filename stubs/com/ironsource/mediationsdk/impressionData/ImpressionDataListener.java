/** Stand-in for the ironSource SDK's impression data listener: told of each shown ad (not the real SDK). */
package com.ironsource.mediationsdk.impressionData;

public interface ImpressionDataListener {
    void onImpressionData(ImpressionData impressionData);
}
