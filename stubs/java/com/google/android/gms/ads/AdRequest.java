// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.AdRequest, written for
// this project (not the vendor's code). An empty request object made by its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
