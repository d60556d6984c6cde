/*
 * Holds the event names and thresholds that EventsTracker reads: for event types 1 and 2, a name
 * and one count per ad type; for event type 3, a name and an interval. A value of zero or less
 * turns that event off. The constructor sets the defaults, and init replaces them from the runtime
 * entry "aro_events".
 */
package com.ads.sdk.ads.model;

import android.util.Pair;

import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.runtime.Runtimes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class EventsTrackerRuntime {
    protected List<Pair<String, List<Integer>>> runtimeDataEvent1;
    protected List<Pair<String, List<Integer>>> runtimeDataEvent2;
    protected List<Pair<String, Integer>> runtimeDataEvent3;

    EventsTrackerRuntime() {
        runtimeDataEvent1 = new ArrayList<>(Arrays.asList(
                new Pair<>("event1_rev1", Arrays.asList(10, 1, 1)),
                new Pair<>("event1_rev2", Arrays.asList(-1, -1, -1))));
        runtimeDataEvent2 = new ArrayList<>(Arrays.asList(
                new Pair<>("event2_rev1", Arrays.asList(1, 1)),
                new Pair<>("event2_rev2", Arrays.asList(-1, -1))));
        runtimeDataEvent3 = new ArrayList<>(Arrays.asList(
                new Pair<>("event3_rev1", 30),
                new Pair<>("event3_rev2", -1)));
    }

    protected void init() {
        // If the runtime data is absent, empty or not a valid object, the current lists stay as
        // they are.
        loadRuntimes();
    }

    private void loadRuntimes() {
        String runtimeData = Runtimes.getInstance().getRuntimeData("aro_events");
        if (runtimeData == null || runtimeData.isEmpty()) return;

        try {
            JSONObject runtimeDataJson = new JSONObject(runtimeData);
            if (!Util.isValidJSONObject(runtimeDataJson)) {
                return;
            }

            // Each list is replaced from its own key by Util using the given separators. A missing
            // key reaches the parser as optString's empty string, not as null.
            runtimeDataEvent1 = Util.parseStringToListPairList(runtimeDataJson.optString("et1"), "\\^", "@", "_", s -> s, Integer::parseInt);
            runtimeDataEvent2 = Util.parseStringToListPairList(runtimeDataJson.optString("et2"), "\\^", "@", "_", s -> s, Integer::parseInt);
            runtimeDataEvent3 = Util.parseStringToPairList(runtimeDataJson.optString("et3"), "\\^", "@", s -> s, Integer::parseInt);

            Logger.d("CoreGameSDK", "EventTracker: EventsTrackerRuntime: loadRuntimes: runtimeDataEvent1: " + runtimeDataEvent1);
            Logger.d("CoreGameSDK", "EventTracker: EventsTrackerRuntime: loadRuntimes: runtimeDataEvent2: " + runtimeDataEvent2);
            Logger.d("CoreGameSDK", "EventTracker: EventsTrackerRuntime: loadRuntimes: runtimeDataEvent3: " + runtimeDataEvent3);
        } catch (JSONException e) {
            // A JSON parse error is only printed and leaves the current lists in place. The
            // assignments above run in order, so a later one can fail after an earlier one has
            // already been replaced.
            e.printStackTrace();
        }
    }
}
