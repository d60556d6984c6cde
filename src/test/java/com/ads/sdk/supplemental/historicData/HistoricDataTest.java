/*
 * Tests HistoricData's per-ad-type CPM lists and its lifetime revenue, as loaded from
 * historic_ad_user_data.json and merged with values recorded during the launch. The first test
 * lets the file load finish before reading anything. The second pauses the common pool so that a
 * banner value is recorded first. It then checks that the loaded history lands before that value
 * and that the list is cut back to 200 entries on the next value.
 */
package com.ads.sdk.supplemental.historicData;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.testing.GameActivity;
import com.ads.sdk.testing.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class HistoricDataTest {

    @Test
    public void savedHistoryReloadsAndKeepsTheLast200() throws Exception {
        JSONArray bannerCpm = new JSONArray();
        for (int i = 0; i < 200; i++) bannerCpm.put(i);
        Host.writeSdkFile("historic_ad_user_data.json", new JSONObject().put("ltrev", 3.0)
                .put("bannerCpm", bannerCpm).put("interstitialCpm", new JSONArray("[5, 6, 7]")).toString());

        // The banner shown at the start adds CPM 1.0 (revenue 0.001).
        Host.startGame(Constants.QtonzBibleTileMatchApp);
        HistoricData history = HistoricData.getInstance();

        // The list keeps the newest 200 values. The saved 0..199 therefore lose 0 when the start's
        // banner CPM 1.0 is appended, leaving 1..199 and then 1.0. A count larger than the size
        // returns the whole list.
        List<Double> banners = history.getCpmDataForAdType("banner", 500);
        assertEquals(200, banners.size());
        assertEquals(List.of(1.0, 2.0), banners.subList(0, 2));
        assertEquals(List.of(199.0, 1.0), history.getCpmDataForAdType("banner", 2));
        assertEquals(List.of(6.0, 7.0), history.getCpmDataForAdType("interstitial", 2));
        assertEquals(List.of(5.0, 6.0, 7.0), history.getCpmDataForAdType("interstitial", 9));
        // A count of 0 gives an empty list, and so does an ad type with no saved or recorded
        // values.
        assertEquals(new ArrayList<Double>(), history.getCpmDataForAdType("interstitial", 0));
        assertEquals(new ArrayList<Double>(), history.getCpmDataForAdType("app_open", 3));
        assertEquals(3.001, history.getLifeTimeRevenueEarned(), 1e-9);
    }

    @Test
    public void valuesRecordedBeforeTheFileIsReadStayNewest() throws Exception {
        JSONArray bannerCpm = new JSONArray();
        for (int i = 0; i < 200; i++) bannerCpm.put(i);
        Host.writeSdkFile("historic_ad_user_data.json", new JSONObject().put("ltrev", 3.0)
                .put("bannerCpm", bannerCpm).toString());
        GameActivity game = Host.activity(Constants.QtonzBibleTileMatchApp);

        // A launch on a slow device: a banner's revenue comes before the file is read.
        Semaphore pool = Host.pausePool();
        Host.forget(HistoricData.class, "historicData");
        HistoricData history = HistoricData.getInstance();
        history.initialise(game);
        // Recorded while the load waits in the paused pool. After the resume, the saved values sit
        // before 5.0, so the last two are 199.0 and 5.0, and the revenue is 3.0 + 0.005.
        history.updateCpmDataForAdType("banner", 5.0, 0.005);
        Host.resumePool(pool);

        assertEquals(List.of(199.0, 5.0), history.getCpmDataForAdType("banner", 2));
        assertEquals(3.005, history.getLifeTimeRevenueEarned(), 1e-9);

        // The next value brings the list back to the latest 200.
        history.updateCpmDataForAdType("banner", 6.0, 0.006);
        List<Double> banners = history.getCpmDataForAdType("banner", 500);
        assertEquals(200, banners.size());
        // Indexes 0, 198 and 199 of the newest 200 are 2.0, 5.0 and 6.0, so saved values 0 and 1
        // were dropped from the front.
        assertEquals(List.of(2.0, 5.0, 6.0), List.of(banners.get(0), banners.get(198), banners.get(199)));
        // Cleared at the end so the next getInstance() builds a fresh HistoricData rather than
        // returning this one.
        Host.forget(HistoricData.class, "historicData");
    }
}
