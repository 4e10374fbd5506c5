// Stand-in for the Facebook Audience Network class com.facebook.ads.AdView, written for this
// project (not the vendor's code). Shows a grey "Ad" placeholder and reports onAdLoaded()
// asynchronously on the main thread after loadAd().
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout implements Ad {

    private static final int BACKGROUND_COLOR = 0xFFE0E0E0;
    private static final int TEXT_COLOR = 0xFF424242;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private boolean destroyed;

    /**
     * placementId is ignored in this stub, while the Audience Network AdView requests ads for that
     * placement.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        setBackgroundColor(BACKGROUND_COLOR);
        if (context != null) {
            TextView label = new TextView(context);
            label.setText("Ad");
            label.setTextColor(TEXT_COLOR);
            label.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(label, params);
        }
        if (context != null && adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            int width = adSize.getWidth() < 0
                    ? ViewGroup.LayoutParams.MATCH_PARENT
                    : Math.round(adSize.getWidth() * density);
            int height = Math.round(adSize.getHeight() * density);
            setMinimumHeight(height);
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Here loading never makes a request and only ever reports onAdLoaded; the real view can
     * report onError when no ad comes back.
     */
    public void loadAd() {
        if (destroyed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (!destroyed && listener != null) {
                    listener.onAdLoaded(AdView.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
