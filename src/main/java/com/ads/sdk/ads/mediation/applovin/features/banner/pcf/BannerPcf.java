/*
 * Derives a CPM ceiling and floor for banner ads from the CPMs of recent banner impressions, and
 * exposes them as strings through getCpmCeilToSet and getCpmFloorToSet. A single shared instance
 * holds a BannerPcfData that initialise fills from a JSON file and saveData writes back. Each
 * impression reported to updateBannerImpressionReceived raises the daily count and files its CPM
 * under a bucket picked from that count. Once every bucket has enough impressions, calculateValues
 * recomputes both limits on each impression. Eligibility is decided, and the daily count reset,
 * only in initialise; before it runs, CPMs are kept only if saved data already marked the feature
 * eligible.
 */
package com.ads.sdk.ads.mediation.applovin.features.banner.pcf;

import android.app.Activity;

import com.ads.sdk.supplemental.FileOperations;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class BannerPcf {

    /**
     * File name passed to FileOperations both for reading and for writing the JSON state.
     */
    private static final String fileName = "banner_pcf.json";
    private static BannerPcf bannerPcf;
    /**
     * Passed to Util.isUserCalendarDayEligible in updateFeatureEligibility; whenever that check
     * fails, the feature is switched off.
     */
    private static final int eligibleDayNum = 2;
    /**
     * Lower bound on any computed ceiling: a ceiling below 0.6 is raised to 0.6.
     */
    private static final Double minCPMCeil = 0.6;
    /**
     * Upper bound on any computed floor: a floor above 10.0 is lowered to 10.0.
     */
    private static final Double maxCPMFloor = 10.0;

    /**
     * Width, in percent, of the band around the current value inside which a new ceiling or floor
     * is ignored; 10 gives ratios from 0.9 to 1.1. The floor uses it too.
     */
    private static final int cpmCeilRefreshPercentage = 10;
    /**
     * Ascending bucket start counts. Consecutive starts form keys like "0_16", and the last start
     * forms "16_#", so a day's first 15 impressions go to "0_16" and later ones to "16_#".
     * getImpressionBucketKey and checkAndUpdateFeatureEnableStatus both build keys from this list.
     */
    private static final List<String> impressionBuckets = Arrays.asList("0", "16");
    /**
     * Impressions each bucket must collect, counted from the eligible day, before the feature
     * turns on. Keyed by bucket start, so "0" stands for the "0_16" bucket.
     */
    private static final Map<String, Integer> minBannerImpsFromEligibleDay = new HashMap<String, Integer>() {{
        put("0", 30);
        put("16", 70);
    }};
    /**
     * Size of the sliding window of CPMs kept per bucket, keyed by bucket start. For a bucket with
     * no entry here, the impression returns before its CPM is stored.
     */
    private static final Map<String, Integer> lastNumBannerImpsForCPMCalculation = new HashMap<String, Integer>() {{
        put("0", 30);
        put("16", 70);
    }};
    /**
     * Per bucket start, maps the lower bound of an average-CPM range to [multiplier of the
     * average, multiplier of the high percentile]. Keys are matched after being parsed to double
     * and turned back into text by Double.toString, so they must be written in that form, such as
     * "0.0" rather than "0".
     */
    private static final Map<String, Map<String, List<Double>>> ceilCPMMultipliers = new HashMap<String, Map<String, List<Double>>>() {{
        put("0", new HashMap<String, List<Double>>() {{
            put("0.0", Arrays.asList(4.2, 1.1));
            put("0.3", Arrays.asList(2.9, 1.1));
            put("0.5", Arrays.asList(2.5, 1.1));
        }});
        put("16", new HashMap<String, List<Double>>() {{
            put("0.0", Arrays.asList(4.2, 1.1));
            put("0.3", Arrays.asList(2.9, 1.1));
            put("0.5", Arrays.asList(2.5, 1.1));
        }});
    }};
    /**
     * Same layout as the ceiling table, giving [multiplier of the average, multiplier of the low
     * percentile] for the floor.
     */
    private static final Map<String, Map<String, List<Double>>> floorCPMMultipliers = new HashMap<String, Map<String, List<Double>>>() {{
        put("0", new HashMap<String, List<Double>>() {{
            put("0.0", Arrays.asList(0.15, 1.5));
            put("1.5", Arrays.asList(0.15, 1.5));
            put("3.0", Arrays.asList(0.15, 1.5));
        }});
        put("16", new HashMap<String, List<Double>>() {{
            put("0.0", Arrays.asList(0.15, 1.5));
            put("1.5", Arrays.asList(0.15, 1.5));
            put("3.0", Arrays.asList(0.15, 1.5));
        }});
    }};
    /**
     * All persisted state; BannerPcf reads and writes its package-private fields directly.
     */
    private final BannerPcfData bannerPcfData;
    /**
     * Values exposed through the getters; an empty string means no ceiling or floor is to be set.
     */
    private String cpmCeilToSet = "";
    private String cpmFloorToSet = "";

    private BannerPcf() {
        bannerPcfData = new BannerPcfData();
    }

    /**
     * Creates the shared instance on the first call; every later call returns that same object and
     * its state.
     */
    public static BannerPcf getInstance() {
        if (bannerPcf == null) {
            bannerPcf = new BannerPcf();
        }
        return bannerPcf;
    }

    /**
     * From the main thread the work is handed to a background pool through runAsync; from any
     * other thread it runs on the caller before this returns.
     */
    public void initialise(Activity activity) {
        // The session info is applied after the saved data has loaded, in the same task.
        Runnable function = () -> {
            // This runs off the main thread, so loadData does its read inline instead of
            // scheduling another task, and that is what keeps the read ahead of updateSessionInfo.
            loadData(activity);
            updateSessionInfo();
        };
        if (Util.isMainThread())
            CompletableFuture.runAsync(function);
        else
            function.run();
    }

    /**
     * Replaces bannerPcfData's fields with the saved JSON. A null activity, an empty file or JSON
     * that fails to parse leave the current values in place.
     */
    private void loadData(Activity activity) {
        if (activity == null) return;

        Runnable function = () -> {
            String pcfData = FileOperations.readFile(activity, fileName);
            if (pcfData.isEmpty()) return;
            try {
                JSONObject json = new JSONObject(pcfData);
                bannerPcfData.parseJson(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        if (Util.isMainThread())
            CompletableFuture.runAsync(function);
        else
            function.run();
    }

    /**
     * Writes the current state to the same file loadData reads; a null activity skips the write.
     */
    public void saveData(Activity activity) {
        if (activity == null) return;
        // Built on the calling thread, where impressions change the data, before the write is
        // handed off.
        String data = bannerPcfData.toJson().toString();
        Runnable function = () -> FileOperations.writeFile(activity, fileName, data);
        if (Util.isMainThread())
            CompletableFuture.runAsync(function);
        else
            function.run();
    }

    /**
     * Only the day's impression count is reset on the first session of the day; the bucket CPM
     * lists and per-bucket totals carry over across days.
     */
    private void updateSessionInfo() {
        if (User.getInstance().userData.firstSessionOfDay) {
            bannerPcfData.userNumBannerImpsForTheDay = 0;
        }
        updateFeatureEligibility();
    }

    private void updateFeatureEligibility() {
        // Restores the getter values from the saved ceiling and floor, so a feature that is
        // already on has values before any new impression recalculates them.
        if (bannerPcfData.isFeatureEligible && bannerPcfData.isFeatureEnabled) {
            cpmCeilToSet = String.valueOf(bannerPcfData.currentCPMCeil);
            cpmFloorToSet = String.valueOf(bannerPcfData.currentCPMFloor);
        }

        // Failing the day check turns both flags off and clears the getter values. Passing it sets
        // only eligibility and leaves isFeatureEnabled as loaded.
        if (!Util.isUserCalendarDayEligible(eligibleDayNum)) {
            cpmCeilToSet = "";
            cpmFloorToSet = "";
            bannerPcfData.isFeatureEligible = false;
            bannerPcfData.isFeatureEnabled = false;
            return;
        }
        bannerPcfData.isFeatureEligible = true;
    }

    private void checkAndUpdateFeatureEnableStatus() {
        try {
            // The feature is enabled only once every impression bucket has reached its minimum impression count
            boolean isBannerImpsPresent = true;
            for (int i = 0; i < impressionBuckets.size(); i++) {
                // Builds keys the same way as getImpressionBucketKey: "0_16", then "16_#" for the
                // last start.
                String key = impressionBuckets.get(i) + "_#";
                if (i < impressionBuckets.size() - 1) {
                    key = impressionBuckets.get(i) + "_" + impressionBuckets.get(i + 1);
                }
                if (bannerPcfData.userBannerImpsFromEligibleDayForPCB.containsKey(key)) {
                    // The minimum is looked up by the bucket's start, so "0_16" needs 30
                    // impressions and "16_#" needs 70. A start missing from the table counts as a
                    // minimum of 0.
                    String keyStart = key.split("_")[0];
                    Integer numBannerImps = bannerPcfData.userBannerImpsFromEligibleDayForPCB.get(key);
                    int impsPresent = (numBannerImps != null) ? numBannerImps : 0;
                    Integer minImps = minBannerImpsFromEligibleDay.get(keyStart);
                    int minImpressions = (minImps != null) ? minImps : 0;
                    if (impsPresent < minImpressions) {
                        isBannerImpsPresent = false;
                        break;
                    }
                } else {
                    // A bucket with no impressions recorded yet keeps the feature off.
                    isBannerImpsPresent = false;
                    break;
                }
            }

            // Enablement also requires eligibility. When the feature becomes enabled, the limits
            // are computed at once from the stored CPMs.
            bannerPcfData.isFeatureEnabled = bannerPcfData.isFeatureEligible && isBannerImpsPresent;

            if (bannerPcfData.isFeatureEnabled) {
                calculateValues();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the range key for a daily count: 5 falls in [0,16) and gives "0_16". A count of 16
     * or more matches no range and gets the default "16_#", as does a count below the first start.
     */
    private String getImpressionBucketKey(int totalImps) {
        String bannerImpBucket = impressionBuckets.get(impressionBuckets.size() - 1) + "_#";
        for (int i = 0; i < impressionBuckets.size() - 1; i++) {
            int bucketStart = Integer.parseInt(impressionBuckets.get(i));
            int bucketEnd = Integer.parseInt(impressionBuckets.get(i + 1));
            if (totalImps >= bucketStart && totalImps < bucketEnd) {
                return impressionBuckets.get(i) + "_" + impressionBuckets.get(i + 1);
            }
        }
        return bannerImpBucket;
    }

    /**
     * Recomputes the ceiling and floor from the CPM window of the bucket that matches today's
     * count, then updates the getter values and the saved current values. An invalid list or table
     * entry, or a thrown exception, ends the run early, and any limit not yet reached keeps its
     * previous values.
     */
    private void calculateValues() {
        if (!bannerPcfData.isFeatureEligible || !bannerPcfData.isFeatureEnabled) {
            return;
        }

        try {
            String bannerImpBucket = getImpressionBucketKey(bannerPcfData.userNumBannerImpsForTheDay);
            // The bucket start, such as "16", selects the multiplier tables; a start missing from
            // them falls back to "0".
            String impressionBucketKey = bannerImpBucket.split("_")[0];

            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: userNumBannerImpsForTheDay" +
                    bannerPcfData.userNumBannerImpsForTheDay + " impressionBucketKey - " + bannerImpBucket);

            List<Double> impressionsList = bannerPcfData.bannerCPMPerImpressionForPCB.get(bannerImpBucket);
            if (!Util.isValidList(impressionsList)) {
                Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: Invalid cpm list received");
                return;
            }

            // A sorted copy feeds the average and the percentiles, so the stored window keeps
            // arrival order for trimming.
            List<Double> sortedImpressions = new ArrayList<>(impressionsList);
            Collections.sort(sortedImpressions);
            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "impressions - " + impressionsList + " sortedImpressions - " + sortedImpressions);

            int totalImpressions = sortedImpressions.size();
            double totalSum = 0.0;
            for (double impression : sortedImpressions) {
                totalSum += impression;
            }
            double averageCPM = totalSum / totalImpressions;

            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "cpmAverage - " + averageCPM);

            if (!ceilCPMMultipliers.containsKey(impressionBucketKey)) {
                impressionBucketKey = "0";
            }

            Map<String, List<Double>> ceilkeyValuePairs = ceilCPMMultipliers.get(impressionBucketKey);
            if (!Util.isValidMap(ceilkeyValuePairs)) {
                return;
            }

            List<Double> cpmCeilBuckets = new ArrayList<>();
            ceilkeyValuePairs.keySet().forEach(key -> cpmCeilBuckets.add(Double.parseDouble(key)));
            Collections.sort(cpmCeilBuckets);
            // The range scan treats each pair of consecutive keys, in ascending order, as [lower,
            // upper). An average not inside any range falls to the highest key.
            String cpmCeilBucket = cpmCeilBuckets.get(cpmCeilBuckets.size() - 1).toString();

            // For an average of 0.4, the sorted keys [0.0, 0.3, 0.5] give 0.3 <= 0.4 < 0.5, so
            // "0.3" is chosen; an average of 0.7 keeps "0.5".
            for (int i = 0; i < cpmCeilBuckets.size() - 1; i++) {
                if (averageCPM >= cpmCeilBuckets.get(i) && averageCPM < cpmCeilBuckets.get(i + 1)) {
                    cpmCeilBucket = cpmCeilBuckets.get(i).toString();
                    break;
                }
            }

            boolean isceilbucketChanged = false;
            // Compared with the range saved from the last run; a change makes the new ceiling
            // bypass the refresh band below.
            if (bannerPcfData.currentCPMCeilBucket != Double.parseDouble(cpmCeilBucket))
                isceilbucketChanged = true;

            bannerPcfData.currentCPMCeilBucket = Double.parseDouble(cpmCeilBucket);
            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "cpmCeilBucketChanged - " + isceilbucketChanged + " old - " +
                    bannerPcfData.currentCPMCeilBucket + " new - " + Double.parseDouble(cpmCeilBucket));

            // Average of the 88th, 89th and 90th percentile CPMs
            int rightPercentileIndex = (int) Math.round(totalImpressions * 0.89);
            // Each index is a 1-based rank, rounded from the list size times the fraction. With 30
            // CPMs, 0.88, 0.89 and 0.90 give ranks 26, 27 and 27, which averages sorted[25] with
            // sorted[26] twice. A rank that rounds to 0 adds 0 to the average.
            double rightPercentileValue_89 = rightPercentileIndex > 0 ? sortedImpressions.get(rightPercentileIndex - 1) : 0;
            rightPercentileIndex = (int) Math.round(totalImpressions * 0.88);
            double rightPercentileValue_88 = rightPercentileIndex > 0 ? sortedImpressions.get(rightPercentileIndex - 1) : 0;
            rightPercentileIndex = (int) Math.round(totalImpressions * 0.9);
            double rightPercentileValue_90 = rightPercentileIndex > 0 ? sortedImpressions.get(rightPercentileIndex - 1) : 0;
            double cpmCeilPercentile = (rightPercentileValue_88 + rightPercentileValue_89 + rightPercentileValue_90) / 3;

            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "ceilPercentileValue - " + cpmCeilPercentile);

            Map<String, List<Double>> keyValuePairs = ceilCPMMultipliers.get(impressionBucketKey);
            if (!Util.isValidMap(keyValuePairs)) {
                return;
            }

            List<Double> values = keyValuePairs.get(cpmCeilBucket);
            if (!Util.isValidList(values)) {
                return;
            }
            // The ceiling is the larger of the two scaled values, then raised to at least 0.6. An
            // average of 0.4 with a percentile of 0.8 in range "0.3" gives max(2.9*0.4, 1.1*0.8) =
            // max(1.16, 0.88) = 1.16.
            double cpmCeil = Math.max(values.get(0) * averageCPM, values.get(1) * cpmCeilPercentile);
            cpmCeil = Math.max(cpmCeil, minCPMCeil);

            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "cpmCeilValue - " + cpmCeil);

            if (!floorCPMMultipliers.containsKey(impressionBucketKey)) {
                impressionBucketKey = "0";
            }

            Map<String, List<Double>> floorKeyValuePairs = floorCPMMultipliers.get(impressionBucketKey);
            if (!Util.isValidMap(floorKeyValuePairs)) {
                return;
            }

            // The floor range is picked from the same average, using the floor table's own keys.
            List<Double> cpmFloorBuckets = new ArrayList<>();
            floorKeyValuePairs.keySet().forEach(key -> cpmFloorBuckets.add(Double.parseDouble(key)));
            Collections.sort(cpmFloorBuckets);
            String cpmFloorBucket = cpmFloorBuckets.get(cpmFloorBuckets.size() - 1).toString();

            for (int i = 0; i < cpmFloorBuckets.size() - 1; i++) {
                if (averageCPM >= cpmFloorBuckets.get(i) && averageCPM < cpmFloorBuckets.get(i + 1)) {
                    cpmFloorBucket = cpmFloorBuckets.get(i).toString();
                    break;
                }
            }

            boolean isfloorbucketChanged = false;
            if (bannerPcfData.currentCPMFloorBucket != Double.parseDouble(cpmFloorBucket))
                isfloorbucketChanged = true;

            bannerPcfData.currentCPMFloorBucket = Double.parseDouble(cpmFloorBucket);
            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "cpmFloorBucketChanged - " + isfloorbucketChanged + " old - " +
                    bannerPcfData.currentCPMFloorBucket + " new - " + Double.parseDouble(cpmFloorBucket));

            // Average of the 9th, 10th and 11th percentile CPMs
            int leftPercentileIndex = (int) Math.round(totalImpressions * 0.11);
            // With 30 CPMs, 0.11, 0.10 and 0.09 all round to rank 3, so the floor percentile is
            // sorted[2]. For lists shorter than 5, every rank rounds to 0, which makes the
            // percentile 0 and, for a non-negative average, the floor 0.
            double leftPercentileValue_11 = leftPercentileIndex > 0 ? sortedImpressions.get(leftPercentileIndex - 1) : 0;
            leftPercentileIndex = (int) Math.round(totalImpressions * 0.1);
            double leftPercentileValue_10 = leftPercentileIndex > 0 ? sortedImpressions.get(leftPercentileIndex - 1) : 0;
            leftPercentileIndex = (int) Math.round(totalImpressions * 0.09);
            double leftPercentileValue_09 = leftPercentileIndex > 0 ? sortedImpressions.get(leftPercentileIndex - 1) : 0;
            double cpmFloorPercentile = (leftPercentileValue_10 + leftPercentileValue_09 + leftPercentileValue_11) / 3;

            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "floorPercentileValue - " + cpmFloorPercentile);

            Map<String, List<Double>> floorKeyValues = floorCPMMultipliers.get(impressionBucketKey);
            if (!Util.isValidMap(floorKeyValues)) {
                return;
            }

            List<Double> floorValues = floorKeyValues.get(cpmFloorBucket);
            if (!Util.isValidList(floorValues)) {
                return;
            }

            // The floor is the smaller of the two scaled values, capped at 10. An average of 0.4
            // with a percentile of 0.2 gives min(0.15*0.4, 1.5*0.2) = min(0.06, 0.3) = 0.06.
            double cpmFloor = Math.min(floorValues.get(0) * averageCPM, floorValues.get(1) * cpmFloorPercentile);
            cpmFloor = Math.min(cpmFloor, maxCPMFloor);

            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: CalculateValues: " +
                    "cpmFloorValue - " + cpmFloor);

            // Keep the current value unless the bucket changed or the new value moved outside the refresh band
            if (bannerPcfData.currentCPMCeil == 0 || isceilbucketChanged) {
                // A stored ceiling of 0 means none has been set yet, so the first computed value
                // is taken.
                cpmCeilToSet = String.valueOf(cpmCeil);
                bannerPcfData.currentCPMCeil = cpmCeil;
            } else if ((cpmCeil / bannerPcfData.currentCPMCeil) < (100 - cpmCeilRefreshPercentage) / 100.0
                    || (cpmCeil / bannerPcfData.currentCPMCeil) > (100 + cpmCeilRefreshPercentage) / 100.0) {
                cpmCeilToSet = String.valueOf(cpmCeil);
                bannerPcfData.currentCPMCeil = cpmCeil;
            } else {
                // With a stored 1.0, a new 1.05 is a ratio inside 0.9 to 1.1, so "1.0" stays; a
                // new 1.2 lies outside the band and replaces it.
                cpmCeilToSet = Double.toString(bannerPcfData.currentCPMCeil);
            }

            // The floor follows the same rules, with the same 10 percent band.
            if (bannerPcfData.currentCPMFloor == 0 || isfloorbucketChanged) {
                cpmFloorToSet = String.valueOf(cpmFloor);
                bannerPcfData.currentCPMFloor = cpmFloor;
            } else if ((cpmFloor / bannerPcfData.currentCPMFloor) < (100 - cpmCeilRefreshPercentage) / 100.0
                    || (cpmFloor / bannerPcfData.currentCPMFloor) > (100 + cpmCeilRefreshPercentage) / 100.0) {
                cpmFloorToSet = String.valueOf(cpmFloor);
                bannerPcfData.currentCPMFloor = cpmFloor;
            } else {
                cpmFloorToSet = Double.toString(bannerPcfData.currentCPMFloor);
            }
        } catch (Exception e) {
            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: Error in calculation for price" +
                    " ceiling banner feature" + e);
            e.printStackTrace();
        }
    }

    /**
     * Records one banner impression's CPM. The daily count rises for every impression, eligible or
     * not. Only while eligible are the CPM and the per-bucket total stored, after which the
     * feature is either checked for enablement or has its limits recalculated.
     */
    public void updateBannerImpressionReceived(double cpm) {
        Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: updateBannerImpressionReceived");
        bannerPcfData.userNumBannerImpsForTheDay++;

        if (!bannerPcfData.isFeatureEligible) {
            return;
        }

        // The key uses the count after this impression, so the day's first impression (count 1)
        // lands in "0_16" and the sixteenth lands in "16_#".
        String bannerImpBucket = getImpressionBucketKey(bannerPcfData.userNumBannerImpsForTheDay);
        List<Double> impressionsList = bannerPcfData.bannerCPMPerImpressionForPCB.get(bannerImpBucket);
        if (impressionsList == null) {
            impressionsList = new ArrayList<>();
        }
        impressionsList.add(cpm);
        String bannerImpBucketStringKey = bannerImpBucket.split("_")[0];
        Integer numBannerImps = lastNumBannerImpsForCPMCalculation.get(bannerImpBucketStringKey);
        int lastNumImps = 0;
        if (numBannerImps == null) {
            Logger.d("CoreGameSDK", "Mediation: Banner: Max: PriceCeilingBanner: Could not load lastNumBannerImpsForCPMCalculation data for impBucketKey");
            return;
        }
        lastNumImps = numBannerImps;

        // Keep only the most recent CPMs for this bucket
        if (impressionsList.size() > lastNumImps) {
            int startIndex = 0;
            // With a window of 30 and 31 entries, the first and oldest entry is removed, which
            // leaves the newest 30 in arrival order.
            int endIndex = impressionsList.size() - lastNumImps;
            impressionsList.subList(startIndex, endIndex).clear();
        }

        bannerPcfData.bannerCPMPerImpressionForPCB.put(bannerImpBucket, impressionsList);

        Integer userBannerImps = bannerPcfData.userBannerImpsFromEligibleDayForPCB.get(bannerImpBucket);
        int totalUserImps = 0;
        if (userBannerImps != null) {
            totalUserImps = userBannerImps;
        }
        // Per-bucket total since the eligible day. The daily reset does not touch it, and
        // checkAndUpdateFeatureEnableStatus compares it with the minimums.
        bannerPcfData.userBannerImpsFromEligibleDayForPCB.put(bannerImpBucket, ++totalUserImps);

        // Until the feature is enabled, each impression retries the enablement check, which
        // computes the limits itself when it succeeds.
        if (!bannerPcfData.isFeatureEnabled) {
            checkAndUpdateFeatureEnableStatus();
        } else {
            calculateValues();
        }
    }

    public boolean isFeatureEnabled() {
        return bannerPcfData.isFeatureEligible && bannerPcfData.isFeatureEnabled;
    }

    /**
     * Empty until a ceiling is restored or computed, and cleared again when the day check fails.
     */
    public String getCpmCeilToSet() {
        return cpmCeilToSet;
    }

    public String getCpmFloorToSet() {
        return cpmFloorToSet;
    }
}
