package com.applovin.sdk;

import java.util.Locale;

/**
 * Stand-in for the AppLovin SDK configuration (not the real SDK): the country comes from the
 * device locale, the consent geography from the debug geography when one is set.
 */
public class AppLovinSdkConfiguration {
    public enum ConsentFlowUserGeography {
        UNKNOWN,
        GDPR,
        OTHER
    }

    private final AppLovinSdkSettings settings;

    AppLovinSdkConfiguration(AppLovinSdkSettings settings) {
        this.settings = settings;
    }

    public String getCountryCode() {
        return Locale.getDefault().getCountry().toLowerCase(Locale.US);
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        ConsentFlowUserGeography debugGeography = settings.getTermsAndPrivacyPolicyFlowSettings().getDebugUserGeography();
        return debugGeography != null ? debugGeography : ConsentFlowUserGeography.UNKNOWN;
    }
}
