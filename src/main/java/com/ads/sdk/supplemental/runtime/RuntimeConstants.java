/*
 * Holds two fixed string keys for runtime settings as public constants.
 */
package com.ads.sdk.supplemental.runtime;

public class RuntimeConstants {
    public static final String RuntimeAROEvents = "aro_events";
    public static final String RuntimeIronSourceMediationSwitch = "admon_is_mediation_switch";
}
