package com.ads.sdk;

public final class R {
    private R() {
    }
}
