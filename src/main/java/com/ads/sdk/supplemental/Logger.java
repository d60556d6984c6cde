/*
 * Debug-log wrapper that drops every message, because shouldLog is constant false.
 */
package com.ads.sdk.supplemental;

import android.util.Log;

public class Logger {

    private static final boolean shouldLog = false;
    public static void d(String tag, String message){
        if(!shouldLog) return;
        Log.d(tag, message);
    }
}
