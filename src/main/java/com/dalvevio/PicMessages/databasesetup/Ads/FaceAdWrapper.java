/*
 * Wraps a Facebook ad view so AdController can treat it like an AdMob ad. A MEDIUM_RECTANGLE
 * request gets a 250-high rectangle, and any other size gets a 50-high banner. Loading starts in
 * the constructor. setAdListener translates Facebook callbacks into calls on an AdMob AdListener:
 * errors become load failures, loads become loads, and clicks become "left application".
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import android.content.Context;
import android.view.View;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.dalvevio.PicMessages.utils.Logger;

public class FaceAdWrapper extends AdWrapper {

    private final String adTag = "databasesetup.Ads.FaceAdView";
    private final AdSize adSize;
    AdView adView;

    public FaceAdWrapper(Context context, AdSize adSize) {
        Logger.i(adTag, "Create FaceAdView");
        this.adSize = adSize;
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            adView = new AdView(context, "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
            // Negative horizontal padding, matching the values the AdMob wrappers use for the same
            // sizes.
            adView.setPadding(-50, 0, -50, 0);


        } else {
            adView = new AdView(context, "YOUR_FACEBOOK_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            adView.setPadding(-10, 0, -10, 0);

        }

        adView.loadAd();
    }

    /**
     * resume and pause do nothing for this view.
     */
    @Override
    void resume() {

    }

    @Override
    void pause() {

    }

    @Override
    void destroy() {
        adView.destroy();

    }

    @Override
    void setAdListener(final AdListener listener) {
        adView.setAdListener(new AbstractAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                super.onError(ad, adError);
                Logger.e(adTag, "onError Add load=" + adError.getErrorMessage());
                // The Facebook error has no AdMob code here, so 0 is always passed. Only the
                // message is logged.
                listener.onAdFailedToLoad(0);

            }

            @Override
            public void onAdLoaded(Ad ad) {
                super.onAdLoaded(ad);
                listener.onAdLoaded();
            }

            @Override
            public void onAdClicked(Ad ad) {
                super.onAdClicked(ad);
                // A click is reported as onAdLeftApplication, which the controller's listeners use
                // to send click analytics.
                listener.onAdLeftApplication();
            }
        });


    }

    @Override
    public View getAdView() {
        return adView;
    }
}
