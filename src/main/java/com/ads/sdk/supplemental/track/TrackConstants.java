/*
 * Holds three fixed string keys for tracking as public constants.
 */
package com.ads.sdk.supplemental.track;

public class TrackConstants {
    public static final String TrackId = "id_tracking";
    public static final String TrackExperiment = "experiment";
    public static final String TrackShared = "shared";
}
