package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter class, used only as the key of a request's extras.
 */
public final class AdMobAdapter {
}
