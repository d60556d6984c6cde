/*
 * Tests what User does at the start of a launch. It creates or reads user_data.json, counts the
 * calendar day and the first session of the day, and decides which Adjust events are sent. The
 * events are checked through those AdjustStandIn records. Before each test the User singleton is
 * forgotten and the recorded Adjust state is reset, so each test is a new launch with no events.
 * The last test also checks that the level, impression counts and EventsTracker counters survive a
 * save and a reload.
 */
package com.ads.sdk.supplemental.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustStandIn;
import com.ads.sdk.ads.model.EventsTracker;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
    /**
     * Compared against AdjustEvent.getToken(). The install token, with "_" and the user id
     * appended, also names the SharedPreferences flag set in the second test.
     */
    private static final String InstallToken = "t2g64l";
    private static final String DauToken = "6cpn5c";
    /**
     * One day in seconds, the unit these tests subtract from Util.getCurrentTimeStamp().
     */
    private static final long Day = 24 * 60 * 60;

    @Before
    public void restart() throws Exception {
        Host.forget(User.class, "user");
        AdjustStandIn.reset();
    }

    @Test
    public void freshDeviceGetsNewUserInstallAndDau() throws Exception {
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        UserData data = User.getInstance().userData;

        assertTrue(Util.isValidString(data.userId));
        // The install time is set during this start, so it lies within a minute of now.
        assertTrue(Util.getCurrentTimeStamp() - data.installTimestamp < 60);
        assertEquals(1, data.calendarDay);
        assertTrue(data.firstSessionOfDay);
        // A new user gets exactly two events, install first and then DAU.
        assertEquals(List.of(InstallToken, DauToken), tokens());
        // Partner parameter "b" carries the build number that Host registers for the package.
        assertEquals("" + Host.BUILD_NUMBER, AdjustStandIn.events().get(0).getPartnerParameters().get("b"));
        assertEquals(data.userId, new JSONObject(Host.readSdkFile("user_data.json")).getString("userId"));
        game.finish();
    }

    @Test
    public void userSavedOnEarlierDayKeepsIdAndGetsOnlyDau() throws Exception {
        long now = Util.getCurrentTimeStamp();
        // With the install three days ago and the last session a day ago, calendarDay is expected
        // to be 4, counting the install day as day 1. The new day makes this the first session of
        // the day.
        Host.writeSdkFile("user_data.json", new JSONObject().put("userId", "u42")
                .put("installTs", now - 3 * Day).put("lastSessionAt", now - Day).toString());
        // The install was sent for this user when it was new.
        Host.activity(Constants.QtonzBibleTileMatchApp).getSharedPreferences(Constants.AdjustPrefs, 0)
                .edit().putBoolean(InstallToken + "_u42", true).commit();

        Host.startSdk(Constants.QtonzBibleTileMatchApp);
        UserData data = User.getInstance().userData;

        assertEquals("u42", data.userId);
        assertEquals(4, data.calendarDay);
        assertTrue(data.firstSessionOfDay);
        assertEquals(List.of(DauToken), tokens());
        assertEquals("u42", AdjustStandIn.events().get(0).getPartnerParameters().get("rid"));
    }

    @Test
    public void secondStartOnSameDayIsNotFirstSession() throws Exception {
        long now = Util.getCurrentTimeStamp();
        long today = Util.getMidnightTimestamp();
        Host.writeSdkFile("user_data.json", new JSONObject().put("userId", "u42")
                .put("installTs", now - Day).put("lastSessionAt", Math.max(today, now - 5)).toString());

        Host.startSdk(Constants.QtonzBibleTileMatchApp);

        assertFalse(User.getInstance().userData.firstSessionOfDay);
        assertFalse(tokens().contains(DauToken));
    }

    @Test
    public void savedDataComesBackAfterRestart() throws Exception {
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        UserData data = User.getInstance().userData;
        String userId = data.userId;
        data.puzzleLevelNum = 7;
        data.numBnImpsSeen = 3;
        // Adds a banner value of 0.25, then captures EventsTracker's saved form to compare with
        // the restored counters later.
        EventsTracker.getInstance().updateDataForAdPlacement("banner", 0.25);
        String counters = EventsTracker.getInstance().saveData();
        User.getInstance().saveData(game);
        Host.settle();

        Host.forget(User.class, "user");
        Host.forget(EventsTracker.class, "eventsTracker");
        // Forgetting both singletons and calling initialise acts as a new launch that reads the
        // saved data back.
        User.getInstance().initialise(game);
        Host.settle();

        data = User.getInstance().userData;
        assertEquals(userId, data.userId);
        assertEquals(7, data.puzzleLevelNum);
        assertEquals(3, data.numBnImpsSeen);
        // The reload happens on the same day, so it is not the first session.
        assertFalse(data.firstSessionOfDay);
        JSONObject restored = new JSONObject(EventsTracker.getInstance().saveData());
        JSONObject before = new JSONObject(counters);
        assertEquals(before.getJSONObject("et1").toString(), restored.getJSONObject("et1").toString());
        assertEquals(before.getJSONObject("et2").toString(), restored.getJSONObject("et2").toString());
        // The single banner update left "f" at 1 in the first banner entry.
        assertEquals(1, before.getJSONObject("et1").getJSONArray("banner").getJSONObject(0).getInt("f"));
        // The restored time-based revenue is reported at once.
        Host.waitFor(() -> game.calls.contains("firebase:event3_rev1:0.25"));
    }

    /**
     * Tokens of the recorded Adjust events, in the order they were tracked.
     */
    private static List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        for (AdjustEvent event : AdjustStandIn.events()) tokens.add(event.getToken());
        return tokens;
    }
}
