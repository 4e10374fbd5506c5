// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.AdView, written for this
// project (not the vendor's code). A banner view that shows a grey "Ad" placeholder.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
