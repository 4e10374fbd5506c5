/*
 * Wraps an AdMob native express ad view for AdController. The view is configured and starts
 * loading in the constructor. Listener, pause, resume and destroy pass straight to the view.
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvevio.PicMessages.utils.Logger;

class NativeAdmobAdWrapper extends AdWrapper {

    private final String adTag = "databasesetup.Ads.LargeNativeAdmobAdd";
    private final AdSize adSize;
    private NativeExpressAdView nativeAdView;

    public NativeAdmobAdWrapper(Context context, AdSize adSize) {
        Logger.i(adTag, "Create LargeNativeAdmobAdd");
        this.adSize = adSize;
        nativeAdView = new NativeExpressAdView(context);
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            // Medium rectangles get -50 horizontal padding and other sizes get -10, the same
            // values the other wrappers use.
            nativeAdView.setPadding(-50, 0, -50, 0);
        } else {
            nativeAdView.setPadding(-10, 0, -10, 0);
        }
        nativeAdView.setAdUnitId("YOUR_NATIVE_AD_UNIT_ID");
        // The unit ID and size are set before loadAd, since the view needs both to request an ad.
        nativeAdView.setAdSize(adSize);
        AdRequest adRequest = new AdRequest.Builder().build();
        nativeAdView.loadAd(adRequest);

    }

    @Override
    void destroy() {
        nativeAdView.destroy();

    }

    /**
     * pause and resume check for null; destroy and setAdListener do not.
     */
    @Override
    void pause() {
        if (nativeAdView != null) {
            nativeAdView.pause();
        }
    }

    @Override
    void resume() {
        if (nativeAdView != null) {
            nativeAdView.resume();
        }

    }

    @Override
    public void setAdListener(AdListener listener) {
        nativeAdView.setAdListener(listener);
    }

    @Override
    public View getAdView() {
        return nativeAdView;
    }
}
