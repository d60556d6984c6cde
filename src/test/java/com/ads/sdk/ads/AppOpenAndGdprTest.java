/*
 * Starts the SDK, then mediation in test mode, and waits for onSdkInitialised and the first
 * app-open load. It checks that one show uses up the ad and that hiding it triggers a reload. It
 * then checks the hashed test-device id given to AppLovin and that the GDPR dialog is shown once.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAndGdprTest {

    @Test
    public void appOpenShowsAndReloadsAndTestModeAsksForGdprConsent() throws Exception {
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        Mediation mediation = Mediation.getInstance();
        mediation.initialiseMediationSDK(game, game, new JSONObject().put("test_mode", true));
        Host.waitFor(() -> game.calls.contains("onSdkInitialised") && game.calls.contains("onAppOpenAdLoaded"));

        assertTrue(mediation.isAppOpenAdAvailable());
        assertTrue(mediation.showAppOpenAd());
        // The show uses up the loaded ad, so availability drops and a second show returns false
        // until the reload.
        assertFalse(mediation.isAppOpenAdAvailable());
        assertFalse(mediation.showAppOpenAd());
        // Two loads: the one at start and the reload after the ad was hidden, with no display
        // failure in between.
        Host.waitFor(() -> game.count("onAppOpenAdDisplayed") == 1 && game.count("onAppOpenAdHidden") == 1
                && game.count("onAppOpenAdLoaded") == 2);
        assertTrue(mediation.isAppOpenAdAvailable());
        assertEquals(0, game.count("onAppOpenAdDisplayFailed"));

        // Test mode with a privacy policy URL forces GDPR geography and registers this device for it.
        AppLovinSdk sdk = AppLovinSdk.getInstance(game);
        // The expected id is built here the same way: Base64 of the SHA-256 of the UTF-8
        // advertising id.
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(AdvertisingIdClient.getAdvertisingIdInfo(game).getId().getBytes(StandardCharsets.UTF_8));
        assertEquals(Base64.getEncoder().encodeToString(digest),
                sdk.getSettings().getExtraParameters().get("google_test_device_hashed_id"));
        assertTrue(mediation.shouldShowGDPRConsentDialog());
        mediation.showGDPRConsentDialog();
        Host.settle();
        // The CMP service counts its shows, so exactly one means the dialog opened once.
        assertEquals(1, sdk.getCmpService().getTimesShown());
    }
}
