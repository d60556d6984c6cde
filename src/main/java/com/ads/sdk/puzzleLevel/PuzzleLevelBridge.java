/*
 * Forwards puzzle-level progress from the game into shared user data, historic data and Adjust
 * event tracking, through one lazily created instance. Every public method first returns without
 * effect until Mediation reports init done, so calls made earlier are dropped, not queued. Start,
 * complete and fail each store the level number on the shared user data, look up a token by a
 * fixed key, and fire a custom event only when a token exists. Completion also records the clear
 * time and fires a per-level event keyed by the level number.
 */
package com.ads.sdk.puzzleLevel;

import com.ads.sdk.adjust.AdjustBridge;
import com.ads.sdk.adjust.supplemental.AdjustConstants;
import com.ads.sdk.ads.Mediation;
import com.ads.sdk.supplemental.historicData.HistoricData;
import com.ads.sdk.supplemental.user.User;

//bridge layer for all puzzle level calls, methods defined in this layer are expected to be called from 3rd party games
public class PuzzleLevelBridge {

    private static PuzzleLevelBridge puzzleLevelBridge;

    private PuzzleLevelBridge(){
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static PuzzleLevelBridge getInstance(){
        if(puzzleLevelBridge == null){
            puzzleLevelBridge = new PuzzleLevelBridge();
        }
        return puzzleLevelBridge;
    }

    //called on start of a level
    public void onLevelStart(int levelNum){
        if(!Mediation.getInstance().getInitDone()) return;
        User.getInstance().userData.puzzleLevelNum = levelNum;
        String token = AdjustConstants.getBaseEventTokenForApp("puzzle_start");
        if(token != null) AdjustBridge.getInstance().triggerCustomEvent(token);
    }
    //called on complete of a level
    public void onLevelComplete(int levelNum, int time){
        if(!Mediation.getInstance().getInitDone()) return;
        User.getInstance().userData.puzzleLevelNum = levelNum;
        HistoricData.getInstance().updatePuzzleLevelClearTime(time);
        // The key is the level number as text, so level 12 looks up "12". This event goes through
        // triggerEvent, while the others use triggerCustomEvent.
        String token = AdjustConstants.getLevelCompleteEventTokenForApp(""+levelNum);
        if(token != null) AdjustBridge.getInstance().triggerEvent(token);
        token = AdjustConstants.getBaseEventTokenForApp("puzzle_clear");
        if(token != null) AdjustBridge.getInstance().triggerCustomEvent(token);
    }

    public void onLevelFail(int levelNum, int time){
        if(!Mediation.getInstance().getInitDone()) return;
        User.getInstance().userData.puzzleLevelNum = levelNum;
        String token = AdjustConstants.getBaseEventTokenForApp("puzzle_fail");
        if(token != null) AdjustBridge.getInstance().triggerCustomEvent(token);
    }
    /**
     * The power-up name is used as the lookup key as given. An unknown name yields no token and
     * fires nothing, and the level number is left unchanged.
     */
    public void onPowerUpUsed(String name){
        if(!Mediation.getInstance().getInitDone()) return;
        String token = AdjustConstants.getBaseEventTokenForApp(name);
        if(token != null) AdjustBridge.getInstance().triggerCustomEvent(token);
    }
}
