package com.applovin.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin consent (CMP) service (not the real SDK): no form is drawn; a show
 * is counted and answers with no error on the main looper.
 */
public class AppLovinCmpService {
    private int timesShown = 0;

    public interface OnCompletedListener {
        void onCompleted(AppLovinCmpError error);
    }

    public void showCmpForExistingUser(Activity activity, OnCompletedListener listener) {
        timesShown++;
        new Handler(Looper.getMainLooper()).post(() -> listener.onCompleted(null));
    }

    public int getTimesShown() {
        return timesShown;
    }
}
