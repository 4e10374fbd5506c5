// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.NativeExpressAdView,
// written for this project (not the vendor's code). A view that shows a grey "Ad" placeholder.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
