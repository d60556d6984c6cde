/*
 * Checks that a user installed two days ago gets the saved ceiling of 1.16 back after a fresh
 * start. The banners' retries after their failed first loads carry that ceiling with a floor of
 * 0.0.
 */
package com.ads.sdk.ads.mediation.applovin.features.banner.pcf;

import static com.ads.sdk.ads.mediation.applovin.features.banner.pcf.BannerPcfTest.App;
import static com.ads.sdk.ads.mediation.applovin.features.banner.pcf.BannerPcfTest.Day;
import static org.junit.Assert.assertEquals;

import com.ads.sdk.supplemental.Util;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BannerPcfRestartTest {

    @Test
    public void savedCeilingComesBackAfterRestart() throws Exception {
        // The install time two days back makes the user eligible, unlike in the day-one test.
        BannerPcfTest.writeUser(Util.getCurrentTimeStamp() - 2 * Day);
        Host.writeSdkFile("banner_pcf.json", BannerPcfTest.pcf(true, 20, 1.16, 0.06, 30).toString());
        BannerPcfTest.setBanners(true, 0.0004);

        GameActivity game = Host.startGame(App);
        // Fills from now on, so the retries scheduled after the failed loads succeed with their
        // parameters recorded.
        BannerPcfTest.setBanners(false, 0.0004);
        Host.advance(Duration.ofSeconds(2));

        // The retries after the failed first loads get the saved ceiling.
        assertEquals(Collections.nCopies(3, "1.16/0.0"), BannerPcfTest.params(game));
    }
}
