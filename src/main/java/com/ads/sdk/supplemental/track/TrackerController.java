/*
 * Queues tracking entries, saves them to a file and sends them to a backend in batches. initialise
 * loads saved entries and starts a repeating background sync. updateInPendingTracking appends
 * entries and saves them, holding them aside until loading has finished.
 * syncPendingTrackingToServer posts entries, with device and user fields, through a Volley queue.
 * respHandler drops the entries the server reports as synced and saves again. reqInProgress and
 * lastRequestAt keep a single request in flight and space requests apart.
 */
package com.ads.sdk.supplemental.track;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.FileOperations;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.sdk.AppLovinSdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class TrackerController {
    /**
     * volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile TrackerController trackerController;
    /**
     * Minimum gap between syncs that are not forced. The scheduled task repeats every twice this.
     */
    private static final int trackingSyncInterval = 30; // seconds

    private static final int numTrackingsToSyncInBatch = 4;
    /**
     * A single static thread shared for the scheduled sync.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private RequestQueue requestQueue;
    private boolean initDone = false;
    /**
     * Stays false until loadData has merged the file; until then, new entries wait in
     * tracker.beforeInitPendingTrackings.
     */
    private boolean dataLoaded = false;
    /**
     * volatile because Volley callbacks clear it while the scheduler thread reads it.
     */
    private volatile boolean reqInProgress = false;
    /**
     * May also be set from the server's "ls" value in respHandler.
     */
    private long lastRequestAt = 0; // in seconds
    private final Tracker tracker;

    private static final String fileName = "trackings.json";

    private TrackerController() {
        this.tracker = new Tracker();
    }

    public static TrackerController getInstance() {
        if (trackerController == null) {
            synchronized (TrackerController.class) {
                if (trackerController == null) {
                    trackerController = new TrackerController();
                }
            }
        }
        return trackerController;
    }

    public void initialise(Activity activity) {
        if (activity == null) {
            Log.e("CoreGameSDK", "Track: Native: TrackerController: null activity provided in initialise");
            return;
        }
        if (this.initDone) {
            return;
        }
        // Set before loading, so repeated calls skip both the load and a second schedule.
        this.initDone = true;
        this.tracker.setActivity(activity);
        this.loadData(activity);
        // First run after 10 s, then 60 s after each run ends. Scheduled runs are not forced, so
        // they obey the 30-second gap and the 4-entry batch.
        scheduler.scheduleWithFixedDelay(() -> syncPendingTrackingToServer(false), 10, trackingSyncInterval * 2, TimeUnit.SECONDS);
    }

    public synchronized void updateInPendingTracking(String newPendingTracking) {

        // With the service disabled, entries are dropped rather than queued.
        if (!Constants.GetIsTrackingEventsServiceEnabled()) {
            return;
        }

        if (!Util.isValidString(newPendingTracking)) {
            return;
        }
        // Before loading ends, entries are kept as a string that loadData replays.
        if (!this.dataLoaded) {
            this.tracker.addToPendingTrackingsBeforeInit(newPendingTracking);
            return;
        }
        // Without an activity the entry can't be saved to the file, so it is not queued.
        if (this.tracker.activity == null) {
            return;
        }

        try {
            // The input may hold several "^"-joined entries. Example: "a^b" adds two entries and
            // raises the counter by 2.
            List<String> newTrackings = Arrays.asList(newPendingTracking.split("\\^"));
            // The tracker's own lock guards its list, as in its methods that read or trim it.
            synchronized (this.tracker) {
                this.tracker.trackings.addAll(newTrackings);
                this.tracker.trackingCounter += newTrackings.size();
            }
            // The whole list is saved after each addition, so queued entries survive a restart.
            this.saveData(this.tracker.activity);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Track: Native: TrackerController: error in updateInPendingTracking: " + e.getMessage());
        }
    }

    /**
     * syncAll sends every pending entry and skips the time throttle. Otherwise exactly
     * numTrackingsToSyncInBatch (4) entries are sent, and nothing is sent when fewer are pending.
     * Only one request may be in flight at a time; the check and the start run under this lock.
     */
    public synchronized void syncPendingTrackingToServer(boolean syncAll) {

        if (!Constants.GetIsTrackingEventsServiceEnabled()) {
            return;
        }

        long currentTimeSeconds = Util.getCurrentTimeStamp();
        // Checked before anything is built, so only one request can be in flight.
        if (this.reqInProgress) {
            return;
        }

        if (!syncAll) {
            // Example: lastRequestAt 100 and now 120 give 20, which is under 30, so nothing is
            // sent.
            if ((currentTimeSeconds - this.lastRequestAt) < trackingSyncInterval) {
                return;
            }
        }

        JSONObject data = new JSONObject();
        JSONObject request = new JSONObject();
        Map<String, String> requestInfo = new HashMap<>();

        try {

            String requiredTracking = syncAll ? this.tracker.getAllTrackings() : this.tracker.getFirstNTrackings(numTrackingsToSyncInBatch);
            // Nothing to send (or fewer than 4 entries in batch mode), so the method returns and
            // reqInProgress stays false.
            if (!Util.isValidString(requiredTracking)) {
                return; // fail safe
            }

            // Each detail is fetched once and reused on later syncs.
            if (this.tracker.buildNumber == 0) {
                this.tracker.buildNumber = Util.getBuildNumber(this.tracker.activity);
            }
            if (this.tracker.utcOffset == -1) {
                this.tracker.utcOffset = Util.getUTCOffsetInSeconds();
            }
            if (this.tracker.countryCode.equals("-1")) {
                this.tracker.countryCode = AppLovinSdk.getInstance(this.tracker.activity).getConfiguration().getCountryCode();
            }

            data.put("gid", "" + Constants.GetGameId());
            data.put("cli", "0");
            data.put("rid", "" + User.getInstance().userData.userId);
            data.put("co", "" + Constants.GetCompanyName());
            data.put("b", "" + this.tracker.buildNumber);
            data.put("coc", "" + this.tracker.countryCode);
            data.put("cohort", "" + User.getInstance().userData.calendarDay);
            data.put("utco", "" + this.tracker.utcOffset);
            data.put("td", requiredTracking);

            request.put("a", "sync");
            request.put("c", "tracker");
            request.put("d", data);

            // The whole request JSON is sent as a single form field named "data".
            requestInfo.put("data", request.toString());

            Log.d("CoreGameSDK", "Track: Native: TrackerController: syncPendingTrackingToServer");

            if (this.requestQueue == null) {
                this.requestQueue = Volley.newRequestQueue(this.tracker.activity);
            }
            // Success goes to respHandler. On error, the request slot is freed and the spacing
            // restarts from now.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://www.sdk-backend.example/track/rest", response -> {
                Log.d("CoreGameSDK", "Track: Native: TrackerController: respHandler: response received: " + response);
                this.respHandler(response);
            }, error -> {
                Log.d("CoreGameSDK", "Track: Native: TrackerController: respHandler: error received: " + error);
                reqInProgress = false;
                this.lastRequestAt = Util.getCurrentTimeStamp();
            }) {
                @Override
                public Map<String, String> getParams() {
                    return requestInfo;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/x-www-form-urlencoded");
                    return headers;
                }
            };
            // Set only after the request was built without an exception, just before it is queued.
            this.reqInProgress = true;
            this.requestQueue.add(stringRequest);
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Track: Native: TrackerController: exception in syncPendingTrackingToServer: " + e.getMessage());
        }
    }

    /**
     * Only a reply with "s" true that echoes "tracker" and "sync" removes entries. "sc" is the
     * number of leading entries the server took; they are dropped and the shorter list is saved.
     * Whatever the reply, the request is over and the next sync may go out.
     */
    private void respHandler(String response) {
        try {
            JSONObject jsonRespObj = new JSONObject(response);
            if (jsonRespObj.optBoolean("s")) {
                String code = jsonRespObj.optString("c");
                String action = jsonRespObj.optString("a");

                // A reply for another action removes nothing; the finally block still frees the
                // request slot.
                if (!code.equals("tracker") || !action.equals("sync")) {
                    return;
                }

                JSONObject data = jsonRespObj.optJSONObject("d");
                if (data != null) {
                    // The server's "ls" value becomes the base for the spacing check, so it must
                    // use Util.getCurrentTimeStamp's units.
                    this.lastRequestAt = Long.parseLong(data.optString("ls"));
                    // Example: 6 pending, 4 sent, "sc" is 4, so 2 remain. If "ls" or "sc" doesn't
                    // parse, the exception skips removal.
                    int syncedCount = Integer.parseInt(data.optString("sc"));
                    this.tracker.cleanSyncedTrackings(syncedCount);
                    this.saveData(this.tracker.activity);
                }
            } else {
                // A failed reply restarts the spacing from now, so a retry waits at least 30 s.
                this.lastRequestAt = Util.getCurrentTimeStamp();
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Track: Native: TrackerController: respHandler: exception in respHandler: " + e.getMessage());
        } finally {
            this.reqInProgress = false;
        }
    }

    /**
     * Saved entries replace the list first, and the pre-load entries are then replayed after them.
     * dataLoaded is set before the replay; otherwise updateInPendingTracking would put them back
     * into the pre-load string.
     */
    private void loadData(Activity activity) {
        if (activity == null) {
            return;
        }

        Runnable loadDataTask = () -> {
            String data = FileOperations.readFile(activity, fileName);
            if (data.isEmpty()) {
                this.dataLoaded = true;
                this.updateInPendingTracking(tracker.beforeInitPendingTrackings);
                // Cleared after the replay so the same entries are not added a second time.
                this.tracker.beforeInitPendingTrackings = "";
                return;
            }
            this.tracker.fromStringData(data);
            this.dataLoaded = true;

            this.updateInPendingTracking(tracker.beforeInitPendingTrackings);
            this.tracker.beforeInitPendingTrackings = "";
        };
        // On the main thread, the file read runs in the background and this returns at once.
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(loadDataTask);
        } else {
            loadDataTask.run();
        }
    }

    /**
     * Does nothing before initialise. The list is serialized when the task runs, not when saveData
     * is called.
     */
    public void saveData(Activity activity) {
        if (!this.initDone || activity == null) {
            return;
        }

        Runnable saveDataTask = () -> FileOperations.writeFile(activity, fileName, this.tracker.toStringData());
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(saveDataTask);
        } else {
            saveDataTask.run();
        }
    }

    // Builds a shared tracking with the params padded to 40 fields and the scores padded to 10 fields
    public String createSharedTracking(String event, String param, String score) {
        // Example: event "lvl", param "a:b", score "5" give "shared:lvl:<time>:a:b:", then 38
        // colons, then "5:" followed by nine "0:". That is 40 param fields (a, b and 38 empty) and
        // 10 score fields. A part that already has enough fields gets no padding. param and score
        // must be non-null.
        int count = 0;
        StringBuilder trackingBuffer = new StringBuilder("shared:" + event + ":" + Util.getCurrentTimeStamp() + ":");

        if (!param.isEmpty()) {
            trackingBuffer.append(param).append(":");
            count = param.split(":").length;
        }
        while (count < 40) {
            trackingBuffer.append(":");
            count++;
        }

        count = 0;
        if (!score.isEmpty()) {
            trackingBuffer.append(score).append(":");
            count = score.split(":").length;
        }
        while (count < 10) {
            trackingBuffer.append("0:");
            count++;
        }
        // Removes the colon after the last score field, so the string ends with a value.
        trackingBuffer.deleteCharAt(trackingBuffer.lastIndexOf(":"));
        return trackingBuffer.toString();
    }
}
