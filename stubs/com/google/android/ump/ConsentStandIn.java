/** Test control for the Google UMP stand-in (not part of the real SDK). */
package com.google.android.ump;

public final class ConsentStandIn {
    static int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;

    private ConsentStandIn() {
    }

    /** One of the ConsentInformation.ConsentStatus constants; set UNKNOWN to reset. */
    public static void setConsentStatus(int status) {
        if (status < ConsentInformation.ConsentStatus.UNKNOWN || status > ConsentInformation.ConsentStatus.OBTAINED) {
            throw new IllegalArgumentException("Unknown consent status: " + status);
        }
        consentStatus = status;
    }
}
