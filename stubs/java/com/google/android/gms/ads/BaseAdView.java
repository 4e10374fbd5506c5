// Shared code for the stand-ins of the Google Mobile Ads views AdView and NativeExpressAdView,
// written for this project (not the vendor's code). Shows a grey "Ad" placeholder of the ad size
// and reports onAdLoaded() asynchronously on the main thread after loadAd().
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class BaseAdView extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFE0E0E0;
    private static final int TEXT_COLOR = 0xFF424242;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed;

    BaseAdView(Context context) {
        super(context);
        setBackgroundColor(BACKGROUND_COLOR);
        TextView label = new TextView(context);
        label.setText("Ad");
        label.setTextColor(TEXT_COLOR);
        label.setGravity(Gravity.CENTER);
        addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    /**
     * The ad unit id is ignored in this stub, while the Google Mobile Ads view loads ads for the
     * unit set here.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            int width = Math.round(adSize.getWidth() * density);
            int height = Math.round(adSize.getHeight() * density);
            setMinimumWidth(width);
            setMinimumHeight(height);
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * This stub ignores the request and never calls onAdFailedToLoad; the real view fetches an ad
     * and can report failure.
     */
    public void loadAd(AdRequest request) {
        if (destroyed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
