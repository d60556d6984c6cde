/*
 * Checks that initialiseManager called with nulls leaves CurrentAppName empty, and that a real
 * game start then sets appActivity, reports onSdkInitialised exactly once and pushes availability
 * true:true once an interstitial is ready, without displaying it.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void gameStartsLibraryAndGetsAnInterstitial() throws Exception {
        // Called with a null activity and null callbacks, the manager must not pick an app, which
        // the next assert checks.
        SdkManager.getInstance().initialiseManager(null, null);
        assertEquals("", Constants.CurrentAppName);

        GameActivity game = Host.startGame(Constants.QtonzBibleTileMatchApp);

        assertEquals(game, SdkManager.getInstance().appActivity);
        assertEquals(1, game.count("onSdkInitialised"));
        Host.waitFor(() -> Mediation.getInstance().isInterstitialAdAvailable());
        assertTrue(game.calls.contains("availability:true:true"));
        assertFalse(game.calls.contains("onInterstitialAdDisplayed"));
    }
}
