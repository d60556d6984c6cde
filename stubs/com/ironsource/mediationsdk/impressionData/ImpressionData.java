/** Stand-in for the ironSource SDK's ImpressionData: one shown ad and its revenue (not the real SDK). */
package com.ironsource.mediationsdk.impressionData;

import org.json.JSONException;
import org.json.JSONObject;

public class ImpressionData {
    private final String adUnit;
    private final String adNetwork;
    private final String instanceName;
    private final String placement;
    private final double revenue;

    public ImpressionData(String adUnit, String adNetwork, String instanceName, String placement, double revenue) {
        this.adUnit = adUnit;
        this.adNetwork = adNetwork;
        this.instanceName = instanceName;
        this.placement = placement;
        this.revenue = revenue;
    }

    public String getAdUnit() {
        return adUnit;
    }

    public String getAdNetwork() {
        return adNetwork;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getPlacement() {
        return placement;
    }

    public double getRevenue() {
        return revenue;
    }

    public JSONObject getAllData() {
        JSONObject data = new JSONObject();
        try {
            data.put("adUnit", adUnit);
            data.put("adNetwork", adNetwork);
            data.put("instanceName", instanceName);
            data.put("placement", placement);
            data.put("revenue", revenue);
        } catch (JSONException exception) {
            // Only thrown for a NaN or infinite revenue; the other fields are still returned.
        }
        return data;
    }
}
