/**
 * Stand-in for the Adjust SDK's Adjust class: keeps the config, records tracked events and ad
 * revenue once started, and answers id requests on the main looper (not the real SDK). Read the
 * state back through AdjustStandIn.
 */
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    private static final String PREFS_NAME = "adjust_stand_in";
    private static final String ADID_KEY = "adid";
    private static final String ATTRIBUTION_KEY = "attribution_reported";

    static AdjustConfig config;
    static boolean started;
    static boolean paused;
    static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    static final List<AdjustAdRevenue> adRevenues = new CopyOnWriteArrayList<>();
    /** Id requests made before initSdk; answered when it runs. */
    private static final List<Runnable> pendingRequests = new ArrayList<>();

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        started = true;

        reportFirstAttribution(adjustConfig);

        List<Runnable> requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        for (Runnable request : requests) {
            post(request);
        }
    }

    public static void getAdid(OnAdidReadListener listener) {
        whenStarted(() -> listener.onAdidRead(readAdid(config.context)));
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        whenStarted(() -> listener.onGoogleAdIdRead(
                AdvertisingIdClient.getAdvertisingIdInfo(context).getId()));
    }

    public static void onResume() {
        paused = false;
    }

    public static void onPause() {
        paused = true;
    }

    /** Dropped unless initSdk has run. */
    public static void trackEvent(AdjustEvent event) {
        if (started && event != null) {
            events.add(event);
        }
    }

    /** Dropped unless initSdk has run. */
    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        if (started && adRevenue != null) {
            adRevenues.add(adRevenue);
        }
    }

    static void reset() {
        config = null;
        started = false;
        paused = false;
        events.clear();
        adRevenues.clear();
        pendingRequests.clear();
    }

    private static void whenStarted(Runnable request) {
        if (started) {
            post(request);
        } else {
            pendingRequests.add(request);
        }
    }

    /** With no attribution source, every install counts as organic; told once per install. */
    private static void reportFirstAttribution(AdjustConfig adjustConfig) {
        final OnAttributionChangedListener listener = adjustConfig.onAttributionChangedListener;
        SharedPreferences prefs = adjustConfig.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (listener == null || prefs.getBoolean(ATTRIBUTION_KEY, false)) {
            return;
        }
        prefs.edit().putBoolean(ATTRIBUTION_KEY, true).apply();

        final AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = "Organic";
        attribution.network = "Organic";
        post(() -> listener.onAttributionChanged(attribution));
    }

    /** The install's adid: 32 random hex characters, made once and kept in SharedPreferences. */
    private static String readAdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String adid = prefs.getString(ADID_KEY, null);
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(ADID_KEY, adid).apply();
        }
        return adid;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
