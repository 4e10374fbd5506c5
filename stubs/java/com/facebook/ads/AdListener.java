// Stand-in for the Facebook Audience Network interface com.facebook.ads.AdListener, written for
// this project (not the vendor's code). Callbacks for an ad's load, error and click.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
