/*
 * Sends HTTP GET requests for JSON through one shared Volley queue and passes each successful
 * response, as text, to the caller's DownloadCallbacks.
 */
package com.ads.sdk.supplemental.downloadManager;

import android.app.Activity;
import android.util.Log;

import com.ads.sdk.supplemental.Logger;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

public class DownloadManager {
    /**
     * Created on the first download from that call's activity and reused for every later request.
     */
    private static RequestQueue requestQueue = null;

    public static void downloadJson(Activity activity, String url, final DownloadCallbacks callbacks) {
        try {
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(activity);
            }
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> {
                        Logger.d("CoreGameSDK", "DownloadManager: Native: DownloadManager: downloadJson: response received: " + response);
                        // Failures are only logged below and never reach the callback, so a caller
                        // hears nothing when a download fails.
                        callbacks.onDownloadSuccess(response.toString());
                    },
                    error -> {
                        Log.e("CoreGameSDK", "DownloadManager: Native: DownloadManager: downloadJson: error received: " + error);
                    }
            );

            requestQueue.add(jsonObjectRequest);
        } catch (Exception e) {
            // Exceptions while creating the queue or the request are logged and swallowed, and the
            // callback is not called.
            Log.e("CoreGameSDK", "DownloadManager: Native: DownloadManager: exception in downloadJson: " + e.getMessage());
        }
    }
}
