/** Stand-in for the Adjust SDK's OnGoogleAdIdReadListener: told the device's advertising id (not the real SDK). */
package com.adjust.sdk;

public interface OnGoogleAdIdReadListener {
    void onGoogleAdIdRead(String googleAdId);
}
