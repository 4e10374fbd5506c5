/*
 * Wraps a standard AdMob AdView for AdController. In the constructor it picks the ad unit and
 * padding from the requested size, then starts loading. Listener, pause, resume and destroy pass
 * straight to the view.
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.dalvevio.PicMessages.utils.Logger;

class NormalAdmobAdWrapper extends AdWrapper {

    private final String adTag = "databasesetup.Ads.NormalAdmobAdd";
    private final AdSize adSize;
    AdView adView;

    public NormalAdmobAdWrapper(Context context, AdSize size) {
        Logger.i(adTag, "Create NormalAdmobAdd");
        adView = new AdView(context);
        adSize = size;
        // MEDIUM_RECTANGLE uses the rectangle unit with -50 padding. Any other size, such as
        // BANNER, uses the banner unit with -10 padding.
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE)) {
            adView.setPadding(-50, 0, -50, 0);
            adView.setAdUnitId("YOUR_RECTANGLE_AD_UNIT_ID");


        } else {
            adView.setPadding(-10, 0, -10, 0);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");

        }
        // The size is set after the unit ID and before loadAd, so the request carries both.
        adView.setAdSize(size);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    void destroy() {
        adView.destroy();

    }

    @Override
    public void setAdListener(AdListener listener) {
        adView.setAdListener(listener);
    }

    @Override
    public View getAdView() {
        return adView;
    }

    /**
     * pause and resume check for null before forwarding.
     */
    @Override
    void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    void resume() {
        if (adView != null) {
            adView.resume();
        }
    }
}
