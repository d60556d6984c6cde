/** Stand-in for Google UMP's ConsentInformation: the user's consent status (not the real SDK). */
package com.google.android.ump;

public class ConsentInformation {
    ConsentInformation() {
    }

    /** One of the ConsentStatus constants; UNKNOWN unless a test set another through ConsentStandIn. */
    public int getConsentStatus() {
        return ConsentStandIn.consentStatus;
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int REQUIRED = 1;
        public static final int NOT_REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }
}
