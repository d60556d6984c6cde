/*
 * Checks that level and power-up events send their Adjust tokens only after mediation has started.
 * It also checks that clear times are kept in the saved history. Level 1's start and clear happen
 * before startMediation and produce no tokens. The level 5 calls, a level 6 fail and two power-up
 * calls follow, and the expected token list and saved levelClearTime are compared.
 */
package com.ads.sdk.puzzleLevel;

import static org.junit.Assert.assertEquals;

import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustStandIn;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PuzzleLevelBridgeTest {

    @Test
    public void levelEventsSendTheirTokensOnceMediationHasStarted() throws Exception {
        PuzzleLevelBridge levels = PuzzleLevelBridge.getInstance();
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        // Before startMediation, so neither this start nor the clear below sends a token or stores
        // a clear time.
        levels.onLevelStart(1);
        levels.onLevelComplete(1, 30);
        Host.startMediation(game);

        levels.onLevelStart(5);
        levels.onLevelComplete(5, 42);
        // A second clear of the same level sends the clear token again and adds its time, giving
        // [42,40].
        levels.onLevelComplete(5, 40);
        levels.onLevelFail(6, 12);
        levels.onPowerUpUsed("power_up_1");
        // An unknown power-up name sends nothing; only power_up_1 has a token.
        levels.onPowerUpUsed("no_such_power_up");

        // Bible app tokens: install and DAU, then start, level 5 once only, clear twice, fail,
        // power-up 1.
        assertEquals(List.of("t2g64l", "6cpn5c", "ytd7ao", "uc6x6p", "lh9pyh", "lh9pyh", "dye5q3", "9fks07"), tokens());
        // The clear times are checked in the saved file, after settle lets the write finish.
        HistoricData.getInstance().saveData(game);
        Host.settle();
        assertEquals("[42,40]", new JSONObject(Host.readSdkFile("historic_ad_user_data.json")).getJSONArray("levelClearTime").toString());
    }

    /**
     * Collects every Adjust event token in the order the events were sent.
     */
    private static List<String> tokens() {
        List<String> list = new ArrayList<>();
        for (AdjustEvent event : AdjustStandIn.events()) list.add(event.getToken());
        return list;
    }
}
