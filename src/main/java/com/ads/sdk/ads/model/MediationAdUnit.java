/*
 * Mutable state for one mediation ad unit. It holds the unit's name, id and type strings, its load
 * and schedule flags, load time, retry count, last revenue, and CPM bounds kept as strings. The
 * name is fixed at construction; every other field has a setter, and none of them use
 * synchronization. CachingParams reads the mediation type and name, and getCpm derives a CPM from
 * the revenue.
 */
package com.ads.sdk.ads.model;

import java.util.Locale;

public class MediationAdUnit {
    /**
     * There is no setter, so the name is fixed for the unit's lifetime. CachingParams tests its
     * prefix.
     */
    private String adUnitName;
    private String adUnitId;
    private String mediationAdType;
    private String sdkAdType;
    private boolean adLoaded = false;
    private boolean adLoadInProgress = false;
    private long adLoadTime = 0;
    private int retryAttempt = 0;
    private double revenue = 0;
    /**
     * The ceiling and floor are stored as text and start at "0.0".
     */
    private String cpmCeilSet = "0.0";
    private String cpmFloorSet = "0.0";
    private boolean isLoadScheduled = false;
    private boolean isShowScheduled = false;

    public MediationAdUnit(String adUnitName, String adUnitId, String mediationAdType, String sdkAdType) {
        this.adUnitName = adUnitName;
        this.adUnitId = adUnitId;
        this.mediationAdType = mediationAdType;
        this.sdkAdType = sdkAdType;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getMediationAdType() {
        return mediationAdType;
    }

    public void setMediationAdType(String mediationAdType) {
        this.mediationAdType = mediationAdType;
    }

    public String getSdkAdType() {
        return sdkAdType;
    }

    public void setSdkAdType(String sdkAdType) {
        this.sdkAdType = sdkAdType;
    }

    public boolean isAdLoaded() {
        return adLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    public boolean isAdLoadInProgress() {
        return adLoadInProgress;
    }

    public void setAdLoadInProgress(boolean adLoadInProgress) {
        this.adLoadInProgress = adLoadInProgress;
    }

    public long getAdLoadTime() {
        return adLoadTime;
    }

    public void setAdLoadTime(long adLoadTime) {
        this.adLoadTime = adLoadTime;
    }

    public int getRetryAttempt() {
        return retryAttempt;
    }

    public void setRetryAttempt(int retryAttempt) {
        this.retryAttempt = retryAttempt;
    }

    public void incRetryAttempt() {
        this.retryAttempt++;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public double getRevenue() {
        return this.revenue;
    }

    /**
     * Scales the revenue by 1000 and rounds it to six decimals through formatting. Locale.US
     * guarantees a '.' separator, which parseDouble accepts. Example: 0.0012345678 becomes
     * 1.2345678, which is formatted as "1.234568" and returned as 1.234568.
     */
    public double getCpm() {
        double cpm = this.revenue * 1000.0;
        return Double.parseDouble(String.format(Locale.US, "%.6f", cpm));
    }

    public void setCpmCeilSet(String cpmCeilSet) {
        this.cpmCeilSet = cpmCeilSet;
    }

    public String getCpmCeilSet() {
        return this.cpmCeilSet;
    }

    public void setCpmFloorSet(String cpmFloorSet) {
        this.cpmFloorSet = cpmFloorSet;
    }

    public String getCpmFloorSet() {
        return this.cpmFloorSet;
    }

    public void setLoadScheduled(boolean loadScheduled) {
        isLoadScheduled = loadScheduled;
    }

    public boolean isLoadScheduled() {
        return this.isLoadScheduled;
    }

    public void setShowScheduled(boolean showScheduled) {
        isShowScheduled = showScheduled;
    }

    public boolean isShowScheduled() {
        return this.isShowScheduled;
    }
}
