/*
 * Holds pending tracking entries in the order they were added; they travel and are stored as one
 * "^"-joined string. The object also keeps a counter, entries that arrived before saved data was
 * loaded, and device details that TrackerController fills in once. fromStringData and toStringData
 * map the state to the JSON keys "td" (joined entries) and "tc" (counter). Its methods lock on
 * this object, as does TrackerController when it appends.
 */
package com.ads.sdk.supplemental.track;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Tracker {

    protected Activity activity;
    /**
     * A synchronized list, and the methods that read or trim it also lock on this object.
     */
    protected List<String> trackings = Collections.synchronizedList(new ArrayList<>());

    /**
     * Total of entries ever added, raised by TrackerController. Removing synced entries does not
     * lower it.
     */
    protected int trackingCounter = 0;
    /**
     * "^"-joined entries recorded before saved data was loaded, replayed once loading ends.
     */
    protected String beforeInitPendingTrackings = "";
    /**
     * 0, -1 and "-1" mean "not fetched yet". TrackerController fills each one on its first sync.
     */
    protected int buildNumber = 0;
    protected int utcOffset = -1;

    protected String countryCode = "-1";

    protected Tracker() {}

    protected void setActivity(Activity activity) {
        if (activity == null) {
            Log.e("CoreGameSDK", "Track: Native: Tracker: setActivity: null activity provided in setActivity");
            return;
        }
        this.activity = activity;
    }

    protected synchronized void fromStringData(String stringData) {

        // Invalid input leaves the current state unchanged.
        if (!Util.isValidString(stringData)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(stringData);
            this.trackingCounter = jsonObject.optInt("tc");
            String trackingsStr = jsonObject.optString("td");
            // An empty "td" keeps the current list. Example: "a^b^c" becomes [a, b, c]. Entries
            // must not contain "^", or they split apart on reload.
            if (Util.isValidString(trackingsStr)) {
                this.trackings = Collections.synchronizedList(new ArrayList<>(Arrays.asList(trackingsStr.split("\\^"))));
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Track: Native: Tracker: fromStringData: exception in fromStringData: " + e.getMessage());
        }
    }

    protected synchronized String toStringData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("td", String.join("^", this.trackings));
            jsonObject.put("tc", this.trackingCounter);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Track: Native: Tracker: toStringData: exception in toStringData: " + e.getMessage());
            // On failure the caller gets "" instead of partial JSON.
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * Returns "" unless at least countToFetch entries exist. Example: 5 entries with a count of 4
     * give "e1^e2^e3^e4".
     */
    protected synchronized String getFirstNTrackings(int countToFetch) {
        if (this.trackings.isEmpty() || this.trackings.size() < countToFetch) {
            return "";
        }
        // 20 characters per entry only sets the starting capacity; the builder grows as needed.
        StringBuilder requiredTrackingsBuffer = new StringBuilder(countToFetch * 20);
        for (int i = 0; i < countToFetch; i++) {
            requiredTrackingsBuffer.append(this.trackings.get(i));
            if (i < (countToFetch - 1)) {
                requiredTrackingsBuffer.append("^");
            }
        }
        return requiredTrackingsBuffer.toString();
    }

    protected synchronized String getAllTrackings() {
        if (this.trackings.isEmpty()) {
            return "";
        }
        StringBuilder trackingsBuffer = new StringBuilder(this.trackings.size() * 20);
        for (int i = 0; i < this.trackings.size(); i++) {
            trackingsBuffer.append(this.trackings.get(i));
            if (i < (this.trackings.size() - 1)) {
                trackingsBuffer.append("^");
            }
        }
        return trackingsBuffer.toString();
    }

    /**
     * Removes the leading entries the server accepted; entries added after the request was sent
     * stay at the end. Example: 6 entries with syncCount 4 leave the last 2. A count at or above
     * the size empties the list.
     */
    protected synchronized void cleanSyncedTrackings(int syncCount) {
        if (syncCount <= 0 || syncCount >= this.trackings.size()) {
            this.trackings.clear();
            return;
        }
        this.trackings = this.trackings.subList(syncCount, this.trackings.size());
    }

    /**
     * Has no lock of its own. TrackerController calls it from its synchronized
     * updateInPendingTracking.
     */
    protected void addToPendingTrackingsBeforeInit(String pendingTracking) {
        if (!this.beforeInitPendingTrackings.isEmpty()) {
            this.beforeInitPendingTrackings += "^";
        }
        this.beforeInitPendingTrackings += pendingTracking;
    }
}
