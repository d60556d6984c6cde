/*
 * Stores the consent flow's enabled flag, policy link and debug geography, which sets the reported
 * consent geography.
 */
package com.applovin.sdk;

import android.net.Uri;

/**
 * Stand-in for the AppLovin consent flow settings (not the real SDK): keeps what it is told.
 */
public class TermsAndPrivacyPolicyFlowSettings {
    private boolean enabled = false;
    private Uri privacyPolicyUri;
    private AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setPrivacyPolicyUri(Uri privacyPolicyUri) {
        this.privacyPolicyUri = privacyPolicyUri;
    }

    public Uri getPrivacyPolicyUri() {
        return privacyPolicyUri;
    }

    public void setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography debugUserGeography) {
        this.debugUserGeography = debugUserGeography;
    }

    public AppLovinSdkConfiguration.ConsentFlowUserGeography getDebugUserGeography() {
        return debugUserGeography;
    }
}
