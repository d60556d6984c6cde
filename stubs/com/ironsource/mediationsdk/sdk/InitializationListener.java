/** Stand-in for the ironSource SDK's init listener: told once IronSource.init is done (not the real SDK). */
package com.ironsource.mediationsdk.sdk;

public interface InitializationListener {
    void onInitializationComplete();
}
