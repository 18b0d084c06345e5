package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad listener (the SDK is not served here). No ad is
 * ever loaded, so no callback is ever made.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }
}
