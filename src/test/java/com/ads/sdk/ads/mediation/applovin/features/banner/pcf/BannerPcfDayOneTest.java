/*
 * Checks that banner price ceiling and floor stay off for a user on their first day. This holds
 * even when saved PCF data says enabled with a ceiling of 1.16. The banners fail their first
 * loads, then fill, so the retries show which parameters were sent. After onPause the saved file
 * is rewritten as not eligible and not enabled.
 */
package com.ads.sdk.ads.mediation.applovin.features.banner.pcf;

import static com.ads.sdk.ads.mediation.applovin.features.banner.pcf.BannerPcfTest.App;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerPcfDayOneTest {

    @Test
    public void newUserIsNotEligibleWhateverTheSavedData() throws Exception {
        // No user file is written here, unlike the later-day tests, so the SDK sees a new user.
        Host.writeSdkFile("banner_pcf.json", BannerPcfTest.pcf(true, 20, 1.16, 0.06, 30).toString());
        BannerPcfTest.setBanners(true, 0.0004);

        GameActivity game = Host.startGame(App);
        BannerPcfTest.setBanners(false, 0.0004);
        // Two seconds let the retries after the failed first loads run.
        Host.advance(Duration.ofSeconds(2));
        // onPause writes the PCF state to banner_pcf.json, and settle lets that write finish
        // before it is read.
        Mediation.getInstance().onPause(game);
        Host.settle();

        // Each of the three banner views loaded without a ceiling or floor parameter.
        assertEquals(Collections.nCopies(3, "null/null"), BannerPcfTest.params(game));
        JSONObject saved = new JSONObject(Host.readSdkFile("banner_pcf.json"));
        assertFalse(saved.getBoolean("isFeatureEligible"));
        assertFalse(saved.getBoolean("isFeatureEnabled"));
    }
}
