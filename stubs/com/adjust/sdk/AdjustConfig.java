/** Stand-in for the Adjust SDK's AdjustConfig: the app token, environment and listeners given to initSdk (not the real SDK). */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdjustConfig {
    final Context context;
    final String appToken;
    final String environment;
    List<String> urlStrategyDomains = new ArrayList<>();
    boolean useSubdomains;
    boolean isDataResidency;
    OnAttributionChangedListener onAttributionChangedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setUrlStrategy(List<String> domains, boolean useSubdomains, boolean isDataResidency) {
        this.urlStrategyDomains = new ArrayList<>(domains);
        this.useSubdomains = useSubdomains;
        this.isDataResidency = isDataResidency;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.onAttributionChangedListener = listener;
    }
}
