package com.ads.sdk.supplemental.user;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.supplemental.FileOperations;
import com.ads.sdk.supplemental.Util;

import org.json.JSONObject;

import java.util.concurrent.CompletableFuture;

/**
 * Process-wide user: id, install time, calendar day and session info, saved in user_data.json
 * together with the EventsTracker counters.
 */
public class User {
    private static User user;
    private static final String fileName = "user_data.json";
    private boolean initDone = false;

    public final UserData userData;

    private User() {
        this.userData = new UserData();
    }

    public static User getInstance() {
        if (user == null) {
            user = new User();
        }
        return user;
    }

    public void initialise(Activity activity) {
        if (this.initDone || activity == null) {
            return;
        }
        this.initDone = true;
        this.loadData(activity);
    }

    /**
     * Reads the saved user, or creates one on a device with none, then starts this session.
     */
    private void loadData(Activity activity) {
        Runnable loadDataTask = () -> {
            String eventsTrackerData = "";
            try {
                String data = FileOperations.readFile(activity, fileName);
                if (!data.isEmpty()) {
                    JSONObject jsonObject = new JSONObject(data);
                    this.userData.userId = jsonObject.optString("userId");
                    this.userData.installTimestamp = jsonObject.optLong("installTs");
                    this.userData.lastSessionAt = jsonObject.optLong("lastSessionAt");
                    this.userData.puzzleLevelNum = jsonObject.optInt("puzzleLevelNum");
                    this.userData.numBnImpsSeen = jsonObject.optInt("numBnImpsSeen");
                    eventsTrackerData = jsonObject.optString("eventsTracker");
                }
            } catch (Exception e) {
                Log.e("CoreGameSDK", "Supplemental: User: exception in loadData: " + e.getMessage());
            }
            if (!Util.isValidString(this.userData.userId) || this.userData.installTimestamp == 0) {
                long now = Util.getCurrentTimeStamp();
                this.userData.userId = Util.fromBase10((int) now) + Util.fromBase10(Util.getRandomIntInRange(0, Integer.MAX_VALUE - 1, true));
                this.userData.installTimestamp = now;
            }
            this.startSession(activity, eventsTrackerData);
        };
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(loadDataTask);
        } else {
            loadDataTask.run();
        }
    }

    private void startSession(Activity activity, String eventsTrackerData) {
        long todayMidnight = Util.getMidnightTimestamp();
        // Rounded, so a day made 23 or 25 hours long by daylight saving still counts as one.
        long daysSinceInstall = Math.round((todayMidnight - Util.getMidnightTimestamp(this.userData.installTimestamp)) / 86400.0);
        this.userData.calendarDay = (int) daysSinceInstall + 1;
        this.userData.firstSessionOfDay = this.userData.lastSessionAt == 0 || Util.getMidnightTimestamp(this.userData.lastSessionAt) != todayMidnight;
        this.userData.lastSessionAt = Util.getCurrentTimeStamp();
        this.saveData(activity);

        // triggerEvent sends once per user, so only a new user's first start sends the install.
        String token = AdjustConstants.getBaseEventTokenForApp(AdjustConstants.EventInstall);
        if (token != null) AdjustBridge.getInstance().triggerEvent(token);
        if (this.userData.firstSessionOfDay) {
            token = AdjustConstants.getBaseEventTokenForApp(AdjustConstants.EventDau);
            if (token != null) AdjustBridge.getInstance().triggerDauEvent(token);
        }
        EventsTracker.getInstance().loadData(eventsTrackerData);
        // The Adjust ids may have arrived before the install time was known.
        AdjustBridge.getInstance().checkAndFireAdjustIdsTracking();
    }

    /**
     * The JSON is built on the calling thread and written off the main thread. Nothing is written
     * before a user exists, so an early pause cannot replace the saved user with an empty one.
     */
    public void saveData(Activity activity) {
        if (activity == null || !Util.isValidString(this.userData.userId)) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userId", this.userData.userId);
            jsonObject.put("installTs", this.userData.installTimestamp);
            jsonObject.put("lastSessionAt", this.userData.lastSessionAt);
            jsonObject.put("puzzleLevelNum", this.userData.puzzleLevelNum);
            jsonObject.put("numBnImpsSeen", this.userData.numBnImpsSeen);
            jsonObject.put("eventsTracker", EventsTracker.getInstance().saveData());
            Runnable saveDataTask = () -> FileOperations.writeFile(activity, fileName, jsonObject.toString());
            if (Util.isMainThread()) {
                CompletableFuture.runAsync(saveDataTask);
            } else {
                saveDataTask.run();
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Supplemental: User: exception in saveData: " + e.getMessage());
        }
    }
}
