/** Stand-in for the Adjust SDK's OnAdidReadListener: told the install's adid (not the real SDK). */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
