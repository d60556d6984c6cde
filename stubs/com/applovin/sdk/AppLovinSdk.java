/*
 * Keeps one SDK per process; initialize only records whether the key is non-empty before calling
 * back on the main looper, with no network setup, unlike the real SDK.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AppLovin SDK entry point (not the real SDK): one per process, keeps its
 * settings and answers initialize on the main looper.
 */
public class AppLovinSdk {
    public static final String VERSION = "standin-1.0";

    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(settings);
    private final AppLovinCmpService cmpService = new AppLovinCmpService();
    private boolean initialised = false;

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinCmpService getCmpService() {
        return cmpService;
    }

    public boolean isInitialized() {
        return initialised;
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialised = initConfig != null && initConfig.getSdkKey() != null && !initConfig.getSdkKey().isEmpty();
            if (listener != null) listener.onSdkInitialized(configuration);
        });
    }
}
