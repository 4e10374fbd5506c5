// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.AdListener, written for
// this project (not the vendor's code). A callback base class whose methods all do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
