/*
 * Callback the game implements to receive named Firebase events with values.
 */
package com.ads.sdk.supplemental;

public interface GameCallbacks {
    void sendFirebaseEvent(String eventName, double value);
}
