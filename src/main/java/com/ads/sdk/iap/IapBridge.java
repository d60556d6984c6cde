package com.ads.sdk.iap;

import android.util.Log;

import com.ads.sdk.ads.Mediation;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.historicData.HistoricData;

// bridge layer for all iap calls, methods defined in this layer are expected to be called from 3rd party games
public class IapBridge {

    /**
     * Created on the first getInstance() call; every later call returns that same instance.
     */
    private static IapBridge iapBridge;
    private IapBridge(){
    }

    public static IapBridge getInstance(){
        if(iapBridge == null){
            iapBridge = new IapBridge();
        }
        return iapBridge;
    }

    public void updateIapInDollarsData(double revenue, String currency){//goes to historical data
        String TAG = "Iap: IapBridge: ";
        // Calls made before mediation init is done are dropped, not queued.
        if(!Mediation.getInstance().getInitDone()) return;
        // Only USD amounts are recorded, so callers must convert first. Any other currency is
        // logged and ignored.
        if(!currency.equals(Constants.CurrencyUSD)){
            Log.e(Constants.LogTag, TAG + "error in updateIapInDollarsData: currency should always be USD");
            return;
        }
        HistoricData.getInstance().updateIAPInDollarsData(revenue);
    }
}
