/*
 * Keeps a running record of the user's ad and purchase history in memory: a lifetime revenue
 * total, plus lists of CPM values per ad type, purchase amounts and level clear times. initialise
 * reads the saved JSON file and merges it into memory. The update methods append values and add
 * revenue while holding this object's lock, and getCpmDataForAdType returns copies of the newest
 * CPM values. saveData writes the whole state back to the same file under the same keys. When
 * called on the main thread, loading and writing the file run in the background.
 */
package com.ads.sdk.supplemental.historicData;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.supplemental.FileOperations;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricData {
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static HistoricData historicData;

    /**
     * All recorded history lives here. Each update method and saveData hold this object's lock
     * while they touch it.
     */
    private final HistoricUserData historicUserData;

    /**
     * Used by both loadData and saveData. The keys saveData writes ("ltrev", "bannerCpm", ...) are
     * the keys loadData reads back.
     */
    private static final String fileName = "historic_ad_user_data.json";

    /**
     * Cap applied before appending to the three CPM lists and the level-time list. iapInDollars
     * has no cap here.
     */
    private static final int maxSize = 200;

    private HistoricData() {
        this.historicUserData = new HistoricUserData();
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static HistoricData getInstance() {
        if (historicData == null) {
            historicData = new HistoricData();
        }
        return historicData;
    }

    /**
     * Each call reads the saved file again and merges it into memory.
     */
    public void initialise(Activity activity) {
        this.loadData(activity);
    }

    /**
     * Reads the saved file and puts its entries before those in the in-memory lists, so anything
     * recorded before loading finishes stays the newest. Runs in the background when called on
     * the main thread.
     */
    private void loadData(Activity activity) {
        // With no activity the file can't be read, so memory keeps only what this session has
        // recorded.
        if (activity == null) {
            return;
        }
        Runnable loadDataTask = () -> {
            try {
                String data = FileOperations.readFile(activity, fileName);
                // An empty read leaves memory as it is.
                if (data.isEmpty()) {
                    return;
                }
                // Malformed JSON throws here, before the lock is taken, so the catch logs it and
                // nothing is merged.
                JSONObject jsonObject = new JSONObject(data);
                // Applied under this object's lock, like the update methods that record new values.
                synchronized (this) {
                    double newLifeTimeRevenue = jsonObject.optDouble("ltrev");
                    // optDouble gives NaN when "ltrev" is missing or not numeric, and the current
                    // total is then kept. Otherwise the saved total is added to what this session
                    // has recorded so far.
                    if (!Double.isNaN(newLifeTimeRevenue)) {
                        this.historicUserData.lifeTimeRevenue += newLifeTimeRevenue;
                    }
                    JSONArray bannerCpmJsonArray = jsonObject.optJSONArray("bannerCpm");
                    if (bannerCpmJsonArray != null) {
                        for (int i = 0; i < bannerCpmJsonArray.length(); i++) {
                            // Example: saved [1.0, 2.0] and in-memory [3.0]. add(0, 1.0) gives
                            // [1.0, 3.0], then add(1, 2.0) gives [1.0, 2.0, 3.0]. A non-numeric
                            // element becomes 0.
                            this.historicUserData.bannerCpm.add(i, bannerCpmJsonArray.optDouble(i, 0f));
                        }
                    }
                    JSONArray interstitialCpmJsonArray = jsonObject.optJSONArray("interstitialCpm");
                    if (interstitialCpmJsonArray != null) {
                        for (int i = 0; i < interstitialCpmJsonArray.length(); i++) {
                            this.historicUserData.interstitialCpm.add(i, interstitialCpmJsonArray.optDouble(i, 0f));
                        }
                    }
                    JSONArray rewardedCpmJsonArray = jsonObject.optJSONArray("rewardedCpm");
                    if (rewardedCpmJsonArray != null) {
                        for (int i = 0; i < rewardedCpmJsonArray.length(); i++) {
                            this.historicUserData.rewardedCpm.add(i, rewardedCpmJsonArray.optDouble(i, 0f));
                        }
                    }
                    JSONArray iapInDollarsJsonArray = jsonObject.optJSONArray("iapInDollars");
                    if (iapInDollarsJsonArray != null) {
                        for (int i = 0; i < iapInDollarsJsonArray.length(); i++) {
                            this.historicUserData.iapInDollars.add(i, iapInDollarsJsonArray.optDouble(i, 0f));
                        }
                    }
                    JSONArray levelClearTimeJsonArray = jsonObject.optJSONArray("levelClearTime");
                    if (levelClearTimeJsonArray != null) {
                        for (int i = 0; i < levelClearTimeJsonArray.length(); i++) {
                            // Level times are read as ints, and a non-numeric element becomes 0.
                            this.historicUserData.puzzleLevelClearTimeInSeconds.add(i, levelClearTimeJsonArray.optInt(i, 0));
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("CoreGameSDK", "Supplemental: HistoricData: exception in loadData: " + e.getMessage());
                e.printStackTrace();
            }
        };
        // On the main thread this returns before the merge finishes, so callers can't assume saved
        // history is already in memory.
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(loadDataTask);
        } else {
            loadDataTask.run();
        }
    }

    /**
     * The JSON is built while holding the same lock as the update methods, so no update runs
     * between reads of the fields. Only the file write itself is moved off the main thread.
     */
    public synchronized void saveData(Activity activity) {
        if (activity == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ltrev", this.historicUserData.lifeTimeRevenue);
            jsonObject.put("bannerCpm", new JSONArray(this.historicUserData.bannerCpm));
            jsonObject.put("interstitialCpm", new JSONArray(this.historicUserData.interstitialCpm));
            jsonObject.put("rewardedCpm", new JSONArray(this.historicUserData.rewardedCpm));
            jsonObject.put("iapInDollars", new JSONArray(this.historicUserData.iapInDollars));
            jsonObject.put("levelClearTime", new JSONArray(this.historicUserData.puzzleLevelClearTimeInSeconds));
            Runnable saveDataTask = () -> FileOperations.writeFile(activity, HistoricData.fileName, jsonObject.toString());
            if (Util.isMainThread()) {
                CompletableFuture.runAsync(saveDataTask);
            } else {
                saveDataTask.run();
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Supplemental: HistoricData: exception in saveData: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Recognised adType values are "interstitial", "rewarded_video" and "banner". An unknown type
     * is logged and stores no CPM, but its revenue is still added.
     */
    public synchronized void updateCpmDataForAdType(String adType, double cpmStandard, double revInUsd) {
        switch (adType) {
            case "interstitial":
                // Keeps only the latest 200 values. At 200 entries or more (a load can put saved
                // entries before newer ones) the oldest are removed first, so the size is 200.
                while (this.historicUserData.interstitialCpm.size() >= maxSize) {
                    this.historicUserData.interstitialCpm.remove(0);
                }
                this.historicUserData.interstitialCpm.add(cpmStandard);
                break;
            case "rewarded_video":
                while (this.historicUserData.rewardedCpm.size() >= maxSize) {
                    this.historicUserData.rewardedCpm.remove(0);
                }
                this.historicUserData.rewardedCpm.add(cpmStandard);
                break;
            case "banner":
                while (this.historicUserData.bannerCpm.size() >= maxSize) {
                    this.historicUserData.bannerCpm.remove(0);
                }
                this.historicUserData.bannerCpm.add(cpmStandard);
                break;
            default:
                Logger.d("CoreGameSDK", "Supplemental: HistoricData: updateCpmDataForAdType: no match found for adType: " + adType);
                break;
        }
        // Runs after the switch for every adType, so revenue is counted even when no CPM list
        // matched.
        this.updateLifeTimeRevenue(revInUsd);
    }

    /**
     * Called only from synchronized methods, so the addition runs under the lock. The cohort LTV
     * check runs after each increase of the total.
     */
    private void updateLifeTimeRevenue(double revInUsd) {
        this.historicUserData.lifeTimeRevenue = this.historicUserData.lifeTimeRevenue + revInUsd;
        AdjustConstants.checkAndFireCohortBasedLtvEvents();
    }

    /**
     * A purchase counts toward the same lifetime total as ad revenue. The purchase event is sent
     * only when a base event token for "purchase" exists.
     */
    public synchronized void updateIAPInDollarsData(double iapInDollars) {
        this.historicUserData.iapInDollars.add(iapInDollars);
        this.updateLifeTimeRevenue(iapInDollars);
        String token = AdjustConstants.getBaseEventTokenForApp("purchase");
        if (token != null) {
            AdjustBridge.getInstance().triggerIapEvent(token, iapInDollars);
        }
    }

    /**
     * Uses the same 200-entry cap as the CPM lists: oldest entries are removed first, and the
     * newest is appended last.
     */
    public synchronized void updatePuzzleLevelClearTime(int levelClearTimeInSeconds) {
        while (this.historicUserData.puzzleLevelClearTimeInSeconds.size() >= maxSize) {
            this.historicUserData.puzzleLevelClearTimeInSeconds.remove(0);
        }
        this.historicUserData.puzzleLevelClearTimeInSeconds.add(levelClearTimeInSeconds);
    }

    /**
     * Unknown ad types are logged and get an empty list. Example: the rewarded list holds 5 values
     * and numberOfPoints is 3, so the last 3 values are returned, oldest first.
     */
    public synchronized List<Double> getCpmDataForAdType(String adType, int numberOfPoints) {
        switch (adType) {
            case "interstitial":
                return this.getCpmData(this.historicUserData.interstitialCpm, numberOfPoints);
            case "rewarded_video":
                return this.getCpmData(this.historicUserData.rewardedCpm, numberOfPoints);
            case "banner":
                return this.getCpmData(this.historicUserData.bannerCpm, numberOfPoints);
            default:
                Logger.d("CoreGameSDK", "Supplemental: HistoricData: getCpmDataForAdType: no match found for adType: " + adType);
        }
        return new ArrayList<>();
    }

    /**
     * Always returns a new list, so callers can't change the stored history through it.
     */
    private List<Double> getCpmData(List<Double> allData, int pastNPoints) {
        // A null or empty list, or a non-positive count, gives an empty list.
        if (allData == null || allData.size() == 0 || pastNPoints <= 0) {
            return new ArrayList<>();
        }
        if (pastNPoints >= allData.size()) {
            return new ArrayList<>(allData);
        }
        // Example: 250 entries (possible just after a load) and pastNPoints 200 give startIndex
        // 50, so entries 50 to 249 are returned.
        int startIndex = allData.size() - pastNPoints;
        return new ArrayList<>(allData.subList(startIndex, allData.size()));
    }

    /**
     * The total covers ad revenue, purchase amounts and any saved total merged at load.
     */
    public double getLifeTimeRevenueEarned() {
        return this.historicUserData.lifeTimeRevenue;
    }
}
