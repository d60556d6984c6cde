/** Stand-in for the Adjust SDK's AdjustEvent: an event token with partner parameters and optional revenue (not the real SDK). */
package com.adjust.sdk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdjustEvent {
    private final String token;
    private final Map<String, String> partnerParameters = new LinkedHashMap<>();
    private double revenue;
    private String currency;

    public AdjustEvent(String token) {
        this.token = token;
    }

    public void addPartnerParameter(String key, String value) {
        partnerParameters.put(key, value);
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }

    public String getToken() {
        return token;
    }

    public Map<String, String> getPartnerParameters() {
        return Collections.unmodifiableMap(partnerParameters);
    }

    public double getRevenue() {
        return revenue;
    }

    /** Null when setRevenue was never called. */
    public String getCurrency() {
        return currency;
    }
}
