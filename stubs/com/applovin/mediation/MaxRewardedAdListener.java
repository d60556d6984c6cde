package com.applovin.mediation;

/**
 * Stand-in for the MAX rewarded ad listener (not the real SDK).
 */
public interface MaxRewardedAdListener extends MaxAdListener {
    void onUserRewarded(MaxAd ad, MaxReward reward);
}
