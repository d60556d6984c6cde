package com.applovin.mediation;

/**
 * Stand-in for the MAX revenue listener (not the real SDK).
 */
public interface MaxAdRevenueListener {
    void onAdRevenuePaid(MaxAd ad);
}
