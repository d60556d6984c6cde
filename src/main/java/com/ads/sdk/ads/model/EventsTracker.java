/*
 * Singleton that counts ads shown and sums their revenue per ad type, in three tables, one per
 * event type. When a count reaches a configured threshold, or a configured interval has passed, it
 * reports the summed revenue as a named event through SdkManager's game callbacks and then zeroes
 * the counters. updateDataForAdPlacement adds each ad to all three tables, then checks event types
 * 1 and 2. Event type 3 runs on time, through separate calls to computeEventType3Metrics. saveData
 * and loadData move the tables to and from JSON, and loadData also reloads the thresholds from
 * EventsTrackerRuntime; until it runs, the built-in defaults apply.
 */
package com.ads.sdk.ads.model;

import android.util.Log;
import android.util.Pair;

import com.ads.sdk.SdkManager;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class EventsTracker {
    /**
     * Volatile, so the double-checked read in getInstance sees a fully built instance.
     */
    private static volatile EventsTracker eventsTracker;

    /**
     * Maps an ad type to two slots. Slot k holds (ads counted, revenue summed) since event k of
     * this type last fired. All three tables share this layout.
     */
    private HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType1;
    private HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType2;
    private HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType3;
    private final EventsTrackerRuntime eventsTrackerRuntime;
    /**
     * When each type-3 slot last fired, in the units of the timestamps passed to
     * computeEventType3Metrics. Both start at 0, so the first timed check fires once the timestamp
     * is at least the interval.
     */
    private final List<Long> lastEvent3SentAt = new ArrayList<>(Arrays.asList(0L, 0L));

    /**
     * Seeds every table with two zero slots for banner, interstitial and rewarded_video.
     */
    private EventsTracker() {
        // Event Type -> Ad Type -> Event Index -> # Ads, Revenue
        this.adPlacementDataForEventType1 = new HashMap<String, List<Pair<Integer, Double>>>() {{
            put("banner", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            put("interstitial", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            put("rewarded_video", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        }};
        this.adPlacementDataForEventType2 = new HashMap<String, List<Pair<Integer, Double>>>() {{
            put("banner", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            put("interstitial", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            put("rewarded_video", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        }};
        this.adPlacementDataForEventType3 = new HashMap<String, List<Pair<Integer, Double>>>() {{
            put("banner", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            put("interstitial", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            put("rewarded_video", new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
        }};
        this.eventsTrackerRuntime = new EventsTrackerRuntime();
    }

    public static EventsTracker getInstance() {
        if (eventsTracker == null) {
            // The second null check under the lock keeps two threads that both saw null from
            // building two instances.
            synchronized (EventsTracker.class) {
                if (eventsTracker == null) {
                    eventsTracker = new EventsTracker();
                }
            }
        }
        return eventsTracker;
    }

    /**
     * Returns the three tables under keys et1 to et3. On any exception it returns an empty string,
     * which loadData treats as nothing stored.
     */
    public String saveData() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("et1", Util.convertHashMapWithListPairToJSONObject(this.adPlacementDataForEventType1));
            jsonObject.put("et2", Util.convertHashMapWithListPairToJSONObject(this.adPlacementDataForEventType2));
            jsonObject.put("et3", Util.convertHashMapWithListPairToJSONObject(this.adPlacementDataForEventType3));
            Logger.d("CoreGameSDK", "EventTracker: saveData: " + jsonObject);
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("CoreGameSDK", "EventTracker: saveData: exception: " + e.getMessage());
        }
        return "";
    }

    /**
     * Thresholds are reloaded first, even when nothing is stored. A table is replaced only if its
     * key is present; otherwise it keeps its current counts. If parsing fails partway, the tables
     * already replaced stay replaced.
     */
    public void loadData(String storedData) {
        this.eventsTrackerRuntime.init();
        if (storedData != null && !storedData.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(storedData);
                if (jsonObject.has("et1")) {
                    this.adPlacementDataForEventType1 = Util.convertJSONObjectToHashMapWithListPair(
                            jsonObject.getJSONObject("et1"),
                            Object::toString,
                            o -> Integer.parseInt(o.toString()),
                            o -> Double.parseDouble(o.toString()));
                }
                if (jsonObject.has("et2")) {
                    this.adPlacementDataForEventType2 = Util.convertJSONObjectToHashMapWithListPair(
                            jsonObject.getJSONObject("et2"),
                            Object::toString,
                            o -> Integer.parseInt(o.toString()),
                            o -> Double.parseDouble(o.toString()));
                }
                if (jsonObject.has("et3")) {
                    this.adPlacementDataForEventType3 = Util.convertJSONObjectToHashMapWithListPair(
                            jsonObject.getJSONObject("et3"),
                            Object::toString,
                            o -> Integer.parseInt(o.toString()),
                            o -> Double.parseDouble(o.toString()));
                }
                Logger.d("CoreGameSDK", "EventTracker: loadData: adPlacementDataForEventType1: " + this.adPlacementDataForEventType1);
                Logger.d("CoreGameSDK", "EventTracker: loadData: adPlacementDataForEventType2: " + this.adPlacementDataForEventType2);
                Logger.d("CoreGameSDK", "EventTracker: loadData: adPlacementDataForEventType3: " + this.adPlacementDataForEventType3);
            } catch (Exception e) {
                Log.e("CoreGameSDK", "EventTracker: loadData: exception: " + e.getMessage());
            }
            // This runs for any non-empty input, even one that failed to parse. forceFire reports
            // every type-3 slot with a positive interval at once, whatever time has passed, and
            // zeroes those slots.
            computeEventType3Metrics(Util.getCurrentTimeStamp(), true);
        }
    }

    /**
     * Example: a banner ad worth 0.002 adds (1, 0.002) to both banner slots in all three tables.
     * The type-1 check then runs for banner, while the type-2 check returns at once, since it
     * handles only interstitial and rewarded_video.
     */
    public synchronized void updateDataForAdPlacement(String sdkAdType, double revenue) {
        Logger.d("CoreGameSDK", "EventTracker: updateDataForAdPlacement: " + sdkAdType + " " + revenue);

        updateDataInEachEventType(this.adPlacementDataForEventType1, sdkAdType, revenue);
        updateDataInEachEventType(this.adPlacementDataForEventType2, sdkAdType, revenue);
        updateDataInEachEventType(this.adPlacementDataForEventType3, sdkAdType, revenue);

        computeEventType1Metrics(sdkAdType);
        computeEventType2Metrics(sdkAdType);
    }

    /**
     * An ad type not seen before gets two fresh zero slots, so it is tracked from now on. A list
     * shorter than two becomes two zero slots before the increment. The slots are rebuilt as new
     * Pair objects and the list is replaced in the map.
     */
    private synchronized void updateDataInEachEventType(HashMap<String, List<Pair<Integer, Double>>> adPlacementDataForEventType, String sdkAdType, double revenue) {
        try {
            if (!adPlacementDataForEventType.containsKey(sdkAdType) || adPlacementDataForEventType.get(sdkAdType) == null) {
                adPlacementDataForEventType.put(sdkAdType, new ArrayList<>(Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0))));
            }
            List<Pair<Integer, Double>> pairs = adPlacementDataForEventType.get(sdkAdType);
            if (pairs != null) {
                if (pairs.size() < 2) {
                    pairs = Arrays.asList(new Pair<>(0, 0.0), new Pair<>(0, 0.0));
                }
                List<Pair<Integer, Double>> updatedPairs = new ArrayList<>();
                for (Pair<Integer, Double> pair : pairs) {
                    if (pair == null) {
                        continue;
                    }
                    int updatedNumberOfAd = pair.first + 1;
                    double updatedRevenue = pair.second + revenue;
                    updatedPairs.add(new Pair<>(updatedNumberOfAd, updatedRevenue));
                }
                adPlacementDataForEventType.put(sdkAdType, updatedPairs);
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "EventTracker: updateDataInEachEventType: exception: " + e.getMessage());
        }
    }

    public synchronized void computeEventType1Metrics(String adType) {
        try {
            int adIndex;
            // Selects this type's entry in each threshold list: banner 0, interstitial 1,
            // rewarded_video 2. Other types are ignored.
            switch (adType) {
                case "banner":
                    adIndex = 0;
                    break;
                case "interstitial":
                    adIndex = 1;
                    break;
                case "rewarded_video":
                    adIndex = 2;
                    break;
                default:
                    return;
            }
            List<Pair<Integer, Double>> pairs = this.adPlacementDataForEventType1.get(adType);
            List<Pair<Integer, Double>> updatedPairs = new ArrayList<>();
            int k = 0;
            if (pairs != null) {
                for (Pair<Integer, Double> pair : pairs) {
                    // Only two slots are handled. On a third, the method returns before anything
                    // is written back.
                    if (k >= 2) {
                        return;
                    }
                    Pair<String, List<Integer>> runtimeData = this.eventsTrackerRuntime.runtimeDataEvent1.get(k);
                    // A missing slot, a missing threshold entry, or a threshold list too short for
                    // this ad type leaves the slot zeroed.
                    if (pair == null || runtimeData == null || adIndex >= runtimeData.second.size()) {
                        updatedPairs.add(new Pair<>(0, 0.0));
                        k++;
                        continue;
                    }
                    int numAds = pair.first;
                    double revenue = pair.second;
                    boolean isFilled = false;
                    // A threshold of zero or less disables the slot, which then keeps counting.
                    // With the defaults, event1_rev1 fires on the 10th banner or on every
                    // interstitial, while event1_rev2 (all -1) never fires. The slot resets even
                    // when its revenue is zero; an event is sent only when revenue is positive.
                    if (runtimeData.second.get(adIndex) > 0 && numAds >= runtimeData.second.get(adIndex)) {
                        if (revenue > 0) {
                            SdkManager.getInstance().gameCallbacks.sendFirebaseEvent(runtimeData.first, revenue);
                        }
                        isFilled = true;
                    }

                    updatedPairs.add(isFilled ? new Pair<>(0, 0.0) : new Pair<>(numAds, revenue));
                    k++;
                }

                // The table is replaced only when both slots were produced.
                if (updatedPairs.size() == 2) {
                    Logger.d("CoreGameSDK", "EventTracker: computeEventType1Metrics updated");
                    this.adPlacementDataForEventType1.put(adType, updatedPairs);
                }
                Logger.d("CoreGameSDK", "EventTracker: computeEventType1Metrics done: " + this.adPlacementDataForEventType1 + " " + updatedPairs);
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "EventTracker: computeEventType1Metrics: exception: " + e.getMessage());
        }
    }

    /**
     * Works like type 1, but only an interstitial (entry 0) or a rewarded_video (entry 1) can
     * fire. The banner revenue stored in slot k is added to the amount reported, and that banner
     * slot is cleared with it. Banner ads only accumulate here, so their revenue goes to whichever
     * of interstitial or rewarded_video fires next. With the defaults, every interstitial sends
     * event2_rev1 carrying its own slot-0 revenue plus the banner slot-0 revenue.
     */
    public synchronized void computeEventType2Metrics(String adType) {
        try {
            int adIndex;
            switch (adType) {
                case "interstitial":
                    adIndex = 0;
                    break;
                case "rewarded_video":
                    adIndex = 1;
                    break;
                default:
                    return;
            }
            List<Pair<Integer, Double>> pairs = this.adPlacementDataForEventType2.get(adType);
            List<Pair<Integer, Double>> bannerPairs =  this.adPlacementDataForEventType2.get("banner");
            List<Pair<Integer, Double>> updatedPairs = new ArrayList<>();
            List<Pair<Integer, Double>> updatedBannerPairs = new ArrayList<>();
            int k = 0;
            if (pairs != null) {
                for (Pair<Integer, Double> pair : pairs) {
                    if (k >= 2) {
                        return;
                    }
                    Pair<String, List<Integer>> runtimeData = this.eventsTrackerRuntime.runtimeDataEvent2.get(k);
                    if (pair == null || runtimeData == null || adIndex >= runtimeData.second.size()) {
                        updatedPairs.add(new Pair<>(0, 0.0));
                        updatedBannerPairs.add(new Pair<>(0, 0.0));
                        k++;
                        continue;
                    }
                    int numAds = pair.first;
                    double revenue = pair.second;
                    int bannerNumAds = 0;
                    double bannerRevenue = 0.0;
                    if (bannerPairs != null && k < bannerPairs.size()) {
                        bannerNumAds = bannerPairs.get(k).first;
                    }
                    if (bannerPairs != null && k < bannerPairs.size()) {
                        bannerRevenue = bannerPairs.get(k).second;
                    }
                    boolean isFilled = false;
                    if (runtimeData.second.get(adIndex) > 0 && numAds >= runtimeData.second.get(adIndex)) {
                        if (revenue > 0) {
                            SdkManager.getInstance().gameCallbacks.sendFirebaseEvent(runtimeData.first, (revenue + bannerRevenue));
                        }
                        isFilled = true;
                    }

                    updatedPairs.add(isFilled ? new Pair<>(0, 0.0) : new Pair<>(numAds, revenue));
                    updatedBannerPairs.add(isFilled ? new Pair<>(0, 0.0) : new Pair<>(bannerNumAds, bannerRevenue));
                    k++;
                }

                // Both entries are written together, so a cleared banner slot is never stored
                // without the matching ad-type slot.
                if (updatedPairs.size() == 2 && updatedBannerPairs.size() == 2) {
                    Logger.d("CoreGameSDK", "EventTracker: computeEventType2Metrics updated");
                    this.adPlacementDataForEventType2.put(adType, updatedPairs);
                    this.adPlacementDataForEventType2.put("banner", updatedBannerPairs);
                }
                Logger.d("CoreGameSDK", "EventTracker: computeEventType2Metrics done: " + this.adPlacementDataForEventType2);
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "EventTracker: computeEventType2Metrics: exception: " + e.getMessage());
        }
    }

    /**
     * Each runtimeDataEvent3 entry is (event name, interval). Slot k fires when its interval is
     * positive and either forceFire is set or at least that interval has passed since it last
     * fired. It then reports the slot-k revenue summed over all ad types. Example with the default
     * interval of 30, starting from 0: a call at 100 fires, one at 120 does not (20 < 30), and one
     * at 130 fires.
     */
    public synchronized void computeEventType3Metrics(long timeStamp, boolean forceFire) {
        try {
            int len = this.eventsTrackerRuntime.runtimeDataEvent3.size();
            boolean[] eventsFired = new boolean[len];
            int k = 0;
            for (Pair<String, Integer> pair : this.eventsTrackerRuntime.runtimeDataEvent3) {
                // A third configured entry, a table with fewer than three ad types, or a missing
                // timestamp slot ends the method here. This skips the reset pass below.
                if (k >= 2 || this.adPlacementDataForEventType3.size() < 3 || k >= this.lastEvent3SentAt.size()) {
                    return;
                }
                if (pair.second > 0 && (forceFire || timeStamp - this.lastEvent3SentAt.get(k) >= pair.second)) {
                    // The time is recorded even when the revenue is zero, so the interval restarts
                    // either way.
                    this.lastEvent3SentAt.set(k, timeStamp);
                    double revenue = 0;
                    for (Map.Entry<String, List<Pair<Integer, Double>>> entry : this.adPlacementDataForEventType3.entrySet()) {
                        List<Pair<Integer, Double>> pairs = entry.getValue();
                        if (pairs != null && k < pairs.size()) {
                            revenue += pairs.get(k).second;
                        }
                    }
                    if (revenue > 0) {
                        SdkManager.getInstance().gameCallbacks.sendFirebaseEvent(pair.first, revenue);
                    }
                    eventsFired[k] = true;
                }
                k++;
            }

            // Iterates over a copy of the keys while put replaces each entry.
            List<String> adTypes = new ArrayList<>(this.adPlacementDataForEventType3.keySet());
            for (String adType : adTypes) {
                List<Pair<Integer, Double>> pairs = this.adPlacementDataForEventType3.get(adType);
                if (pairs == null) {
                    pairs = new ArrayList<>();
                }
                List<Pair<Integer, Double>> updatedPairs = new ArrayList<>();
                // Slots beyond the stored list are skipped. The result is written back only if
                // exactly two slots remain, so a shorter stored list keeps its old values.
                for (int i = 0; i < len; i++) {
                    if (i >= pairs.size()) {
                        continue;
                    }
                    if (eventsFired[i]) {
                        updatedPairs.add(new Pair<>(0, 0.0));
                    } else {
                        updatedPairs.add(pairs.get(i));
                    }
                }

                if (updatedPairs.size() == 2) {
                    this.adPlacementDataForEventType3.put(adType, updatedPairs);
                }
            }
            Logger.d("CoreGameSDK", "EventTracker: computeEventType3Metrics done: " + this.adPlacementDataForEventType3);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "EventTracker: computeEventType3Metrics: exception: " + e.getMessage());
        }
    }
}
