/*
 * Plain holder for the values HistoricData fills, trims, saves and reads. Every list starts empty
 * and is kept oldest first.
 */
package com.ads.sdk.supplemental.historicData;

import java.util.ArrayList;
import java.util.List;

public class HistoricUserData {

    /**
     * Package-private, so only code in this package, such as HistoricData, updates it.
     */
    double lifeTimeRevenue = 0d;
    public List<Double> bannerCpm;

    public List<Double> interstitialCpm;

    public List<Double> rewardedCpm;

    public List<Double> iapInDollars;

    public List<Integer> puzzleLevelClearTimeInSeconds;

    public HistoricUserData() {
        this.bannerCpm = new ArrayList<>();
        this.interstitialCpm = new ArrayList<>();
        this.rewardedCpm = new ArrayList<>();
        this.iapInDollars = new ArrayList<>();
        this.puzzleLevelClearTimeInSeconds = new ArrayList<>();
    }
}
