/*
 * Common interface through which AdController drives AdMob and Facebook ad views: lifecycle, view
 * access and load callbacks.
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import android.view.View;

import com.google.android.gms.ads.AdListener;

abstract class AdWrapper {


    abstract void resume();

    abstract void pause();

    abstract View getAdView();

    abstract void destroy();

    abstract void setAdListener(AdListener listener);
}
