/*
 * Shows one of three loaded banners and checks two cases. After a 1 s pause the same banner comes
 * back. After a 12 s pause, longer than the reload delay, nothing is visible while paused, and a
 * banner is visible again after resume.
 */
package com.ads.sdk.ads;

import static com.ads.sdk.ads.MultipleBannerTest.visibleBanners;
import static org.junit.Assert.assertEquals;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerAfterLongPauseTest {

    @Test
    public void bannerShowsAgainAfterPauseLongerThanReloadInterval() throws Exception {
        GameActivity game = Host.startGame(Constants.QtonzMatchQuestApp);
        // Waits for three onBannerAdLoaded calls before showing.
        Host.waitFor(() -> game.count("onBannerAdLoaded") == 3);
        Mediation mediation = Mediation.getInstance();
        mediation.showBannerAd();
        List<String> shown = visibleBanners(game);
        assertEquals(1, shown.size());

        mediation.onPause(game);
        Host.advance(Duration.ofSeconds(1));
        mediation.onResume(game);
        Host.settle();
        assertEquals(shown, visibleBanners(game));

        // The shown unit's reload (due 3 s after the show) runs while the game is in the background.
        mediation.onPause(game);
        Host.advance(Duration.ofSeconds(12));
        // No banner is visible while the game stays paused, even after the reload has run.
        assertEquals(List.of(), visibleBanners(game));
        mediation.onResume(game);
        Host.settle();
        // Only the count is checked, so after the long pause the visible banner may be a different
        // unit.
        assertEquals(1, visibleBanners(game).size());
    }
}
