// Stand-in for the Google Mobile Ads class com.google.android.gms.ads.InterstitialAd, written for
// this project (not the vendor's code). Loading always succeeds (reported asynchronously on the
// main thread); show() only logs and reports the closed callback.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * This displays nothing and posts onAdClosed at once, unlike the real class, which shows a
     * full-screen ad first.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i(TAG, "Interstitial shown (stand-in), ad unit " + adUnitId);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener current = adListener;
                if (current != null) {
                    current.onAdClosed();
                }
            }
        });
    }
}
