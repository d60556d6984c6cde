/*
 * Declares an empty class with no members.
 */
package com.ads.sdk.ads;

public class MediationConstants {
}
