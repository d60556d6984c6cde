/*
 * Callback through which a finished download hands over its JSON response as text.
 */
package com.ads.sdk.supplemental.downloadManager;

public interface DownloadCallbacks {
    void onDownloadSuccess(String jsonResponse);
}
