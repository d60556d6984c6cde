/*
 * Builds Adjust events from event names and sends them through the static Adjust API, tagging the
 * plain, custom and daily events with user id, game id, build number and company name as partner
 * parameters. triggerEvent sends a given event at most once per event name and user id, remembered
 * as a flag in the AdjustPrefs preferences; custom and daily events send on every call. IAP and
 * ad-revenue calls attach a USD amount and skip the activity check. Each method catches and logs
 * exceptions, so failures never reach the caller.
 */
package com.ads.sdk.adjust.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.ads.sdk.supplemental.Constants;
import com.ads.sdk.supplemental.Logger;
import com.ads.sdk.supplemental.Util;
import com.ads.sdk.supplemental.user.User;

public class AdjustEventTracker {
    /**
     * Set by AdjustBridge.initAdjust; until then the methods that read preferences or the build
     * number return without sending.
     */
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void triggerEvent(String eventName) {
        try {
            if (this.activity == null) {
                return;
            }
            SharedPreferences prefs = this.activity.getSharedPreferences("AdjustPrefs", Context.MODE_PRIVATE);
            // The key pairs the event with the user, e.g. event "level_5" and user id "u1" give
            // "level_5_u1", so a different user id on the same device gets the event sent again.
            String trackingKey = eventName + "_" + User.getInstance().userData.userId;
            // A missing flag reads as false, so the first call sends; the flag is written only
            // after trackEvent returns, so an exception before that leaves it unset and a later
            // call tries again.
            if (prefs != null && !prefs.getBoolean(trackingKey, false)) {
                AdjustEvent event = new AdjustEvent(eventName);
                event.addPartnerParameter("rid", User.getInstance().userData.userId);
                event.addPartnerParameter("gid", "" + Constants.GetGameId());
                event.addPartnerParameter("cli", "0");
                event.addPartnerParameter("b", "" + Util.getBuildNumber(this.activity));
                event.addPartnerParameter("cn", Constants.GetCompanyName());
                Adjust.trackEvent(event);
                Logger.d("CoreGameSDK", "Adjust: AdjustEventTracker: triggerEvent done: " + eventName);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(trackingKey, true);
                // apply writes to disk asynchronously, but the in-memory preferences already hold
                // true, so an immediate repeat call in the same process is skipped.
                editor.apply();
            }
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: AdjustEventTracker: exception in triggerEvent: " + exception.getMessage());
        }
    }

    public void triggerCustomEvent(String eventName) {
        try {
            if (this.activity == null) {
                return;
            }
            AdjustEvent event = new AdjustEvent(eventName);
            event.addPartnerParameter("rid", User.getInstance().userData.userId);
            event.addPartnerParameter("gid", "" + Constants.GetGameId());
            event.addPartnerParameter("cli", "0");
            event.addPartnerParameter("b", "" + Util.getBuildNumber(this.activity));
            event.addPartnerParameter("cn", Constants.GetCompanyName());
            Adjust.trackEvent(event);
            Logger.d("CoreGameSDK", "Adjust: AdjustEventTracker: triggerCustomEvent done: " + eventName);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: AdjustEventTracker: exception in triggerCustomEvent: " + exception.getMessage());
        }
    }

    public void triggerDauEvent(String eventName) {
        try {
            if (this.activity == null) {
                return;
            }
            AdjustEvent event = new AdjustEvent(eventName);
            event.addPartnerParameter("rid", User.getInstance().userData.userId);
            event.addPartnerParameter("gid", "" + Constants.GetGameId());
            event.addPartnerParameter("cli", "0");
            event.addPartnerParameter("b", "" + Util.getBuildNumber(this.activity));
            event.addPartnerParameter("cn", Constants.GetCompanyName());
            Adjust.trackEvent(event);
            Logger.d("CoreGameSDK", "Adjust: AdjustEventTracker: triggerDauEvent done: " + eventName);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: AdjustEventTracker: exception in triggerDauEvent: " + exception.getMessage());
        }
    }

    public void triggerIapEvent(String eventName, double revenue) {
        try {
            AdjustEvent event = new AdjustEvent(eventName);
            // Revenue is passed as given in USD with no partner parameters and no activity check,
            // so this class can send it even before setActivity.
            event.setRevenue(revenue, "USD");
            Adjust.trackEvent(event);
            Logger.d("CoreGameSDK", "Adjust: AdjustEventTracker: triggerIapEvent done: " + eventName);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: AdjustEventTracker: exception in triggerIapEvent: " + exception.getMessage());
        }
    }

    public void trackAdRevenue(String source, double revenue, String network, String unit, String placement) {
        try {
            // The source string names the ad revenue source for Adjust; network, unit and
            // placement are passed through without checks.
            AdjustAdRevenue adjustAdRevenue = new AdjustAdRevenue(source);
            adjustAdRevenue.setRevenue(revenue, "USD");
            adjustAdRevenue.setAdRevenueNetwork(network);
            adjustAdRevenue.setAdRevenueUnit(unit);
            adjustAdRevenue.setAdRevenuePlacement(placement);
            Adjust.trackAdRevenue(adjustAdRevenue);
            Logger.d("CoreGameSDK", "Adjust: AdjustEventTracker: trackAdRevenue done: " + source);
        } catch (Exception exception) {
            Log.e("CoreGameSDK", "Adjust: AdjustEventTracker: exception in trackAdRevenue: " + exception.getMessage());
        }
    }
}
