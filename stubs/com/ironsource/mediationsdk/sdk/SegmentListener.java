/** Stand-in for the ironSource SDK's segment listener: told the segment name after init (not the real SDK). */
package com.ironsource.mediationsdk.sdk;

public interface SegmentListener {
    void onSegmentReceived(String segmentName);
}
