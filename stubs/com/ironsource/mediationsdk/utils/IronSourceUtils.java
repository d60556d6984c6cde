/** Stand-in for the ironSource SDK's IronSourceUtils: reports the stand-in's version (not the real SDK). */
package com.ironsource.mediationsdk.utils;

public class IronSourceUtils {
    private static final String SDK_VERSION = "stand-in-1.0";

    private IronSourceUtils() {
    }

    public static String getSDKVersion() {
        return SDK_VERSION;
    }
}
