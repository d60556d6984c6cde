/*
 * Keeps a remote JSON config in memory and caches it to a file. initialise loads the cached copy
 * once. syncToServer, spaced by Constants.RuntimesSyncInterval, downloads a fresh copy, which
 * replaces the one in memory and is written to the file. getRuntimeData returns one top-level
 * object of the current config as text. runtimeData is volatile because background tasks and the
 * download callback write it while other callers read it.
 */
package com.ads.sdk.supplemental.runtime;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.FileOperations;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.downloadManager.DownloadCallbacks;
import com.ads.sdk.supplemental.downloadManager.DownloadManager;

import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

public class Runtimes {

    private static Runtimes runtimes;
    /**
     * Set before loading starts, so repeat calls do nothing even if the load fails.
     */
    private boolean initDone = false;
    private volatile JSONObject runtimeData = null;
    /**
     * Same units as Util.getCurrentTimeStamp. Starting at 0 lets the first sync pass the interval
     * check.
     */
    private long lastSyncAt = 0;

    private static final String fileName = "runtime_data.json";

    private Runtimes() {

    }

    public static Runtimes getInstance() {
        if (runtimes == null) {
            runtimes = new Runtimes();
        }
        return runtimes;
    }

    public void initialise(Activity activity) {
        if (this.initDone || activity == null) {
            return;
        }
        this.initDone = true;
        this.loadData(activity);
    }

    private void loadData(Activity activity) {
        if (activity == null) {
            return;
        }
        Runnable loadDataTask = () -> {
            try {
                String data = FileOperations.readFile(activity, fileName);
                // Nothing was read, so runtimeData stays as it is.
                if (data.isEmpty()) {
                    return;
                }
                JSONObject cachedData = new JSONObject(data);
                // A config downloaded while the file was being read is newer, and stays.
                if (this.runtimeData == null) {
                    this.runtimeData = cachedData;
                }

                Logger.d("CoreGameSDK", "Runtimes: Native: Runtimes: loadData: runtimeData: " + this.runtimeData.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(loadDataTask);
        } else {
            loadDataTask.run();
        }
    }

    /**
     * The downloaded text is written exactly as received, so the cache matches what the last
     * download returned.
     */
    private void saveData(Activity activity, String data) {
        if (activity == null) {
            return;
        }

        Runnable saveDataTask = () -> FileOperations.writeFile(activity, fileName, data);
        if (Util.isMainThread()) {
            CompletableFuture.runAsync(saveDataTask);
        } else {
            saveDataTask.run();
        }
    }

    public void syncToServer(Activity activity) {
        long currentTime = Util.getCurrentTimeStamp();
        // Example: with an interval of 100 and a last sync at 1000, a call at 1050 returns here.
        // lastSyncAt is set before the download finishes, so a failed download still waits a full
        // interval.
        if (currentTime - lastSyncAt < Constants.RuntimesSyncInterval) {
            return;
        }
        lastSyncAt = currentTime;
        downloadRuntimes(activity);
    }

    private void downloadRuntimes(Activity activity) {
        // Only the success callback is handled, so a failed download leaves memory and the cache
        // unchanged.
        DownloadManager.downloadJson(activity, getConfigUrl(), new DownloadCallbacks() {
            @Override
            public void onDownloadSuccess(String data) {
                try {
                    Logger.d("CoreGameSDK", "Runtimes: Native: Runtimes: downloadRuntimes: onDownloadSuccess: " + data);
                    // Parsed before saving, so a response that isn't valid JSON throws and neither
                    // memory nor the cache changes.
                    runtimeData = new JSONObject(data);
                    saveData(activity, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns "" when no config is loaded, the key is missing, or its value is not a JSON object.
     * Example: config {"aro_events":{...}} with runtimeRoot "aro_events" returns that inner
     * object's text.
     */
    public String getRuntimeData(String runtimeRoot) {
        if (this.runtimeData == null) {
            return "";
        }
        try {
            JSONObject runtimeRootObject = this.runtimeData.optJSONObject(runtimeRoot);
            if (runtimeRootObject != null) {
                return runtimeRootObject.toString();
            }
        } catch (Exception e) {
            Log.e("CoreGameSDK", "Runtimes: Runtimes: getRuntimeData: exception: " + runtimeRoot + " - " + e.getMessage());
        }
        return "";
    }

    /**
     * Fills the path placeholders: environment "prod", cli "0", the company name and the game id.
     */
    private String getConfigUrl() {
        String url = "https://www.sdk-backend.example/misc_web_server/runtimes/%env%/%cli%/%name%/%gid%/config.json";
        return url.replace("%env%", "prod")
                .replace("%cli%", "0")
                .replace("%name%", Constants.GetCompanyName())
                .replace("%gid%", "" + Constants.GetGameId());
    }
}
