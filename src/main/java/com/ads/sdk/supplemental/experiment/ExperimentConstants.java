/*
 * Maps an experiment name to the code version that this build implements for it.
 */
package com.ads.sdk.supplemental.experiment;

public class ExperimentConstants {
    public static final String ExpBigBreakAds = "big_break_ad";
    public static final String CodeVersionBigBreakAds = "1";

    public static String getCodeVersion(String experimentName) {
        switch (experimentName) {
            case ExpBigBreakAds:
                return CodeVersionBigBreakAds;
        }
        // Names without a case get "0".
        return "0";
    }
}
