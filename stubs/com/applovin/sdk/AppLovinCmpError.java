package com.applovin.sdk;

/**
 * Stand-in for an AppLovin consent form error (not the real SDK).
 */
public class AppLovinCmpError {
    private final String message;

    public AppLovinCmpError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
