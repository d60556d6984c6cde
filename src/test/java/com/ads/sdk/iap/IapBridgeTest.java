/*
 * Checks that in-app purchases are recorded and sent to Adjust only once mediation has started,
 * and only in USD. A USD purchase is made between SDK start and mediation start. Then a EUR and a
 * USD purchase follow. Only the last one is sent, added to lifetime revenue and saved in the
 * historic data file.
 */
package com.ads.sdk.iap;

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
public class IapBridgeTest {
    /**
     * Purchase events are picked out from the Adjust events by this token.
     */
    private static final String PurchaseToken = "cxccrd";

    @Test
    public void usdPurchaseAfterMediationStartIsRecordedAndSent() throws Exception {
        GameActivity game = Host.startSdk(Constants.QtonzBibleTileMatchApp);
        // Made before startMediation, so it is not sent to Adjust.
        IapBridge.getInstance().updateIapInDollarsData(1.0, "USD");
        Host.startMediation(game);
        // The lifetime revenue is read after mediation start, so the check below only sees the
        // later purchases.
        double lifetimeRevenue = HistoricData.getInstance().getLifeTimeRevenueEarned();

        // A non-USD amount is neither sent nor added to revenue.
        IapBridge.getInstance().updateIapInDollarsData(3.0, "EUR");
        IapBridge.getInstance().updateIapInDollarsData(2.5, "USD");

        assertEquals(List.of(PurchaseToken + ":2.5:USD"), purchases());
        assertEquals(lifetimeRevenue + 2.5, HistoricData.getInstance().getLifeTimeRevenueEarned(), 1e-9);
        // saveData writes historic_ad_user_data.json, and settle lets the write finish before the
        // file is read.
        HistoricData.getInstance().saveData(game);
        Host.settle();
        assertEquals("[2.5]", new JSONObject(Host.readSdkFile("historic_ad_user_data.json")).getJSONArray("iapInDollars").toString());
    }

    /**
     * Formats each purchase event as token, revenue and currency joined by colons.
     */
    private static List<String> purchases() {
        List<String> list = new ArrayList<>();
        for (AdjustEvent event : AdjustStandIn.events()) {
            if (event.getToken().equals(PurchaseToken)) list.add(event.getToken() + ":" + event.getRevenue() + ":" + event.getCurrency());
        }
        return list;
    }
}
