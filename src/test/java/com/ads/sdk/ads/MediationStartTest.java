/*
 * With consent REQUIRED, checks that AppLovin gets no consent and do-not-sell, that ironSource
 * (build 42 listed) starts with consent false, and that the interstitial, rewarded and app-open
 * formats all still load. It also checks that outside test mode the GDPR dialog is neither needed
 * nor shown.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentStandIn;
import com.ironsource.mediationsdk.IronSourceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediationStartTest {

    @Test
    public void consentRequiredStartsBothNetworksWithoutConsent() throws Exception {
        // Set before the game starts, so the consent status is already REQUIRED when mediation
        // starts.
        ConsentStandIn.setConsentStatus(ConsentInformation.ConsentStatus.REQUIRED);
        Host.writeSdkFile("runtime_data.json", "{\"admon_is_mediation_switch\":{\"builds\":\"40_42\"}}");

        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);
        Mediation mediation = Mediation.getInstance();

        assertEquals(1, game.count("onSdkInitialised"));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(game));
        assertTrue(AppLovinPrivacySettings.isDoNotSell(game));
        // Build 42 is listed in the runtime switch, so ironSource starts too, also without consent.
        assertTrue(IronSourceStandIn.isInitialised());
        // Comparing with Boolean.FALSE means a consent that was never set (null) would fail, so
        // this proves consent was given as false.
        assertEquals(Boolean.FALSE, IronSourceStandIn.getConsent());
        Host.waitFor(() -> mediation.isInterstitialAdAvailable() && mediation.isRewardedVideoAdAvailable()
                && mediation.isAppOpenAdAvailable());

        // Outside test mode no GDPR geography is forced: no dialog to show.
        assertFalse(mediation.shouldShowGDPRConsentDialog());
        mediation.showGDPRConsentDialog();
        Host.settle();
        // The CMP service's show count stays at 0 after the call.
        assertEquals(0, AppLovinSdk.getInstance(game).getCmpService().getTimesShown());
    }
}
