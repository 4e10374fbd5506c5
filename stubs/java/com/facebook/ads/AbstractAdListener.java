// Stand-in for the Facebook Audience Network class com.facebook.ads.AbstractAdListener, written
// for this project (not the vendor's code). An AdListener whose methods all do nothing.
package com.facebook.ads;

public abstract class AbstractAdListener implements AdListener {

    @Override
    public void onError(Ad ad, AdError adError) {
    }

    @Override
    public void onAdLoaded(Ad ad) {
    }

    @Override
    public void onAdClicked(Ad ad) {
    }
}
