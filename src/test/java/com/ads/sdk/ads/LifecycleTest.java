/*
 * A pause before mediation starts leaves Adjust running. After mediation and ironSource start
 * (build 42 is listed), a pause pauses both and writes the banner history, the user data and
 * banner_pcf again. Resume un-pauses both.
 */
package com.ads.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustStandIn;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.user.User;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;
import com.ironsource.mediationsdk.IronSourceStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void pauseSavesDataAndPausesNetworksAndAdjustResumeResumesThem() throws Exception {
        Host.writeSdkFile("runtime_data.json", "{\"admon_is_mediation_switch\":{\"builds\":\"42\"}}");
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        Mediation.getInstance().onPause(game);
        // Mediation has not been started yet, so this pause does not reach Adjust.
        assertFalse(AdjustStandIn.isPaused());

        Host.startMediation(game);
        Host.waitFor(IronSourceStandIn::isInitialised);
        for (String file : new String[]{"historic_ad_user_data.json", "user_data.json", "banner_pcf.json"}) {
            // The files are deleted so that the reads below can only see what this pause writes.
            Host.sdkFile(file).delete();
        }
        Mediation.getInstance().onPause(game);
        // User.saveData writes off the main thread when called from it, so the files are read only
        // after settling.
        Host.settle();

        assertTrue(IronSourceStandIn.isPaused());
        assertTrue(AdjustStandIn.isPaused());
        // The banner shown at the start: CPM 1.0 from revenue 0.001.
        JSONObject history = new JSONObject(Host.readSdkFile("historic_ad_user_data.json"));
        // One banner shown at revenue 0.001 is stored as CPM 1.
        assertEquals("[1]", history.getJSONArray("bannerCpm").toString());
        JSONObject user = new JSONObject(Host.readSdkFile("user_data.json"));
        assertEquals(User.getInstance().userData.userId, user.getString("userId"));
        assertEquals(1, user.getInt("numBnImpsSeen"));
        assertFalse(new JSONObject(Host.readSdkFile("banner_pcf.json")).getBoolean("isFeatureEligible"));

        Mediation.getInstance().onResume(game);
        assertFalse(IronSourceStandIn.isPaused());
        assertFalse(AdjustStandIn.isPaused());
    }
}
