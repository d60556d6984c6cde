/*
 * Holds the persisted state of the banner ceiling and floor feature and converts it to and from
 * JSON using matching keys. BannerPcf changes the package-private fields directly and decides when
 * parseJson and toJson run.
 */
package com.ads.sdk.ads.mediation.applovin.features.banner.pcf;

import com.ads.sdk.supplemental.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BannerPcfData {
    /**
     * Flags restored from the file; each defaults to false when its key is missing.
     */
    boolean isFeatureEligible = false;
    boolean isFeatureEnabled = false;
    /**
     * Banner impressions seen since the last daily reset.
     */
    int userNumBannerImpsForTheDay = 0;
    /**
     * Lower bounds of the average-CPM ranges chosen last time; the next calculation compares
     * against them to detect a range change.
     */
    double currentCPMCeilBucket = 0f;
    double currentCPMFloorBucket = 0f;
    /**
     * Last ceiling and floor applied; 0 marks that none has been set yet.
     */
    double currentCPMCeil = 0f;
    double currentCPMFloor = 0f;
    /**
     * Both maps are keyed by bucket keys like "0_16": the first holds each bucket's recent CPM
     * window, the second its impression total since the eligible day.
     */
    Map<String, List<Double>> bannerCPMPerImpressionForPCB = new HashMap<>();
    Map<String, Integer> userBannerImpsFromEligibleDayForPCB = new HashMap<>();

    public void parseJson(JSONObject json) {
        try {
            isFeatureEligible = json.optBoolean("isFeatureEligible", false);
            isFeatureEnabled = json.optBoolean("isFeatureEnabled", false);
            userNumBannerImpsForTheDay = json.optInt("userNumBannerImpsForTheDay", 0);
            currentCPMCeilBucket = json.optDouble("currentCPMCeilBucket", 0f);
            currentCPMFloorBucket = json.optDouble("currentCPMFloorBucket", 0f);
            currentCPMCeil = json.optDouble("currentCPMCeil", 0f);
            currentCPMFloor = json.optDouble("currentCPMFloor", 0f);
            // getJSONObject throws when a map key is absent, which ends the parse. The scalar
            // fields above are already set by then, and any map not yet read keeps its previous
            // contents.
            bannerCPMPerImpressionForPCB = Util.convertJSONObjectToMapList(
                    json.getJSONObject("bannerCPMPerImpressionForPCB"), obj -> {
                        return obj;
                    }, Double.class);
            userBannerImpsFromEligibleDayForPCB = Util.convertJSONObjectToMap(
                    json.getJSONObject("userBannerImpsFromEligibleDayForPCB"), obj -> {
                        return obj;
                    }, Integer.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("isFeatureEligible", isFeatureEligible);
            json.put("isFeatureEnabled", isFeatureEnabled);
            json.put("userNumBannerImpsForTheDay", userNumBannerImpsForTheDay);
            json.put("currentCPMCeilBucket", currentCPMCeilBucket);
            json.put("currentCPMFloorBucket", currentCPMFloorBucket);
            json.put("currentCPMCeil", currentCPMCeil);
            json.put("currentCPMFloor", currentCPMFloor);
            // Each map is wrapped as a nested JSON object under the same key that parseJson reads.
            JSONObject userBannerImps = new JSONObject(userBannerImpsFromEligibleDayForPCB);
            json.put("userBannerImpsFromEligibleDayForPCB", userBannerImps);
            JSONObject bannerImps = new JSONObject(bannerCPMPerImpressionForPCB);
            json.put("bannerCPMPerImpressionForPCB", bannerImps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
