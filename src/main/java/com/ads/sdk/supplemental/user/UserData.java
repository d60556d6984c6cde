package com.ads.sdk.supplemental.user;

/**
 * Plain holder used by User. installTimestamp and lastSessionAt are in seconds, and 0 means not
 * known yet. calendarDay counts local days since install, with the install day as day 1.
 */
public class UserData {
    public String userId = "";
    public long installTimestamp = 0;
    public int calendarDay = 0;
    public boolean firstSessionOfDay = false;
    public int puzzleLevelNum = 0;
    public int numBnImpsSeen = 0;
    public long lastSessionAt = 0;
}
