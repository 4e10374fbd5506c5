/*
 * Shows two display ads and an optional full-screen interstitial. The "large" slot is a medium
 * rectangle and the "small" slot is a banner. creatAd picks AdMob or Facebook at random for each
 * slot. A Facebook ad that fails to load is destroyed and replaced by an AdMob ad. Callers
 * register a layout with AddAdViewLarge or AddAdViewSmall, which is kept only as a weak reference.
 * When an ad's listener reports it loaded, showLoadedAd sets the slot flag and calls AddAdView*
 * again, which posts the view into the layout. destroy tears down both slots so later calls build
 * new ads.
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvevio.PicMessages.AnalyticsSampleApp;
import com.dalvevio.PicMessages.R;
import com.dalvevio.PicMessages.utils.Logger;

import java.lang.ref.WeakReference;
import java.util.Random;

public class AdController {
    /**
     * Held by each posted runnable while it moves an ad view between parents, so two posted
     * placements run their detach and attach steps one at a time.
     */
    private final Object layoutLock = new Object();
    private final SharedPreferences preferences;
    private final Context context;
    private final String adTag = "databasesetup.Ads.Ads";
    private final Random random;
    private AdWrapper largeAd = null;
    private AdWrapper smallAd = null;
    /**
     * The two loaded flags are set true only by showLoadedAd. They gate whether AddAdView* posts
     * the view right away or waits for the load callback.
     */
    private boolean largeAdLoaded = false;
    private boolean smallAdLoaded;
    /**
     * Weak references keep this controller from holding a layout alive. placeInLayout and
     * postAdToLayout skip a layout that has been collected.
     */
    private WeakReference<LinearLayout> largeLayoutRef;
    private WeakReference<LinearLayout> smallLayoutRef;
    private InterstitialAd interstitialAd;
    /**
     * Defaults to false, so showAdInterstitials returns false until
     * setShouldshowAdInterstitials(true) is called.
     */
    private boolean shouldShowInterstitials;


    /**
     * Package-private: AdmobViews creates the controller. Preferences come from the default shared
     * preferences of the given context.
     */
    AdController(Context context) {
        this.context = context;
        random = new Random();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Builds the interstitial only once, guarded by the null check, and only when the preference
     * "LoadInterstitialsAdd" is true (default false). The first load starts right away. Each close
     * starts another load, so a fresh ad is ready for the next show.
     */
    public void createAdInterstitials() {
        if (interstitialAd == null && preferences.getBoolean("LoadInterstitialsAdd", false)) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId(context.getString(R.string.AdInterstitials));
            loadInterstitial();
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitial();
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    Tracker mTracker = AnalyticsSampleApp.getTracker();
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Admob").setAction("click")
                            .setLabel("InterstitialAd").build());
                }
            });

        }
    }

    private void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows only if the interstitial exists, has finished loading and showing is enabled. Returns
     * whether it was shown.
     */
    public boolean showAdInterstitials() {
        boolean isShow = false;
        if (interstitialAd != null && interstitialAd.isLoaded() && shouldShowInterstitials) {
            interstitialAd.show();
            isShow = true;
        }
        return isShow;
    }

    public void setShouldshowAdInterstitials(boolean state) {
        shouldShowInterstitials = state;
    }

    /**
     * A coin flip picks the network. On a Facebook ad, a failover listener is attached here. On an
     * AdMob ad, createAdmobAd attaches a tracking listener.
     */
    public AdWrapper creatAd(AdSize adSize) {
        AdWrapper ad;
        // randomly pick AdMob or Facebook as the ad network
        if (random.nextBoolean()) {
            Logger.d(adTag, "create google add");
            ad = createAdmobAd(adSize);
        } else {
            Logger.d(adTag, "create facebook add");
            ad = new FaceAdWrapper(context, adSize);
            setFailoverListener(adSize, ad);
        }
        return ad;
    }

    /**
     * Remembers the layout, then creates the large ad if none exists. It posts the view only when
     * already loaded. Otherwise the later load callback re-enters here through placeInLayout with
     * the remembered layout.
     */
    public void AddAdViewLarge(LinearLayout layout) {
        largeLayoutRef = new WeakReference<>(layout);
        creatLargeAdd();
        if (largeAdLoaded) {
            postAdToLayout(largeAd.getAdView(), largeLayoutRef);
        }
    }

    protected void creatLargeAdd() {
        if (largeAd == null) {
            largeAd = creatAd(AdSize.MEDIUM_RECTANGLE);
        }
    }

    /**
     * Used only for Facebook ads. On a load failure the wrapper is destroyed and its slot field is
     * replaced by a new AdMob ad. That ad's own tracking listener then places it once it loads. A
     * medium rectangle fails over to the large slot; any other size fails over to a BANNER in the
     * small slot.
     */
    private void setFailoverListener(final AdSize size, final AdWrapper wrapper) {
        final Tracker mTracker = AnalyticsSampleApp.getTracker();
        wrapper.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                super.onAdFailedToLoad(error);
                if (size.equals(AdSize.MEDIUM_RECTANGLE)) {
                    largeAdLoaded = false;
                    wrapper.destroy();

                    largeAd = createAdmobAd(AdSize.MEDIUM_RECTANGLE);

                } else {
                    smallAdLoaded = false;
                    wrapper.destroy();
                    smallAd = createAdmobAd(AdSize.BANNER);
                }

            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("FaceAd").setAction("click")
                        .setLabel("Admobesviews2").build());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showLoadedAd(size);
            }
        });

    }

    /**
     * Any size equal to MEDIUM_RECTANGLE maps to the large slot and any other size to the small
     * slot. For example, BANNER sets smallAdLoaded and uses smallLayoutRef.
     */
    private void showLoadedAd(AdSize size) {
        if (size.equals(AdSize.MEDIUM_RECTANGLE)) {
            largeAdLoaded = true;
            placeInLayout(largeLayoutRef, true);
        } else {
            smallAdLoaded = true;
            placeInLayout(smallLayoutRef, false);

        }

    }

    /**
     * Does nothing if no layout was registered yet or the layout was collected. The ad then stays
     * loaded and is posted on the next AddAdView* call.
     */
    private void placeInLayout(WeakReference<LinearLayout> ref, boolean large) {
        if (ref != null) {
            LinearLayout layout = ref.get();
            if (layout != null) {
                if (large) {

                    AddAdViewLarge(layout);
                } else {
                    AddAdViewSmall(layout);
                }
            }
        }

    }

    /**
     * Used for every AdMob ad. Unlike the failover listener, a load failure here is only logged
     * and the slot keeps the failed wrapper.
     */
    private void setTrackingListener(final AdSize size, AdWrapper wrapper) {
        final Tracker mTracker = AnalyticsSampleApp.getTracker();
        wrapper.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                showLoadedAd(size);
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Admob").setAction("click")
                        .setLabel("Admobesviews").build());

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                Logger.e(adTag, "onAdFailedToLoad error id is =" + errorCode);

            }
        });

    }

    /**
     * Always false below Honeycomb. Otherwise the preference "isRondomeAdd" (default true) makes
     * it a coin flip. When that preference is false, the preference "NativeAdd" (default false)
     * decides.
     */
    public boolean isNativeAdd() {
        boolean isNativeAdd = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean isRondomeAdd = preferences.getBoolean("isRondomeAdd", true);
            if (isRondomeAdd) {
                Logger.i(adTag, "is rondome adds mybe normal or native");
                isNativeAdd = random.nextBoolean();
            } else {
                isNativeAdd = preferences.getBoolean("NativeAdd", false);
            }

        }
        return isNativeAdd;
    }

    /**
     * A native express view is used only for MEDIUM_RECTANGLE when isNativeAdd is true. BANNER,
     * for example, always gets a normal AdView.
     */
    AdWrapper createAdmobAd(AdSize adSize) {
        AdWrapper admobAd;
        if (adSize.equals(AdSize.MEDIUM_RECTANGLE) && isNativeAdd()) {
            Logger.i(adTag, "Native Admob adds");
            admobAd = new NativeAdmobAdWrapper(context, adSize);
            setTrackingListener(adSize, admobAd);

        } else {
            Logger.i(adTag, "Normal Admob adds");

            admobAd = new NormalAdmobAdWrapper(context, adSize);
            setTrackingListener(adSize, admobAd);

        }
        return admobAd;
    }

    /**
     * The new Handler uses the calling thread's Looper, so the placement runs later on that
     * thread's queue.
     */
    private void postAdToLayout(final View adView, final WeakReference<LinearLayout> layoutRef) {
        Handler handler = new Handler();
        Runnable runable = new Runnable() {
            @Override
            public void run() {

                try {

                    Logger.v(adTag, "AddAdToLayout0");
                    synchronized (layoutLock) {


                        if (layoutRef != null) {

                            LinearLayout layout = layoutRef.get();
                            Logger.v(adTag, "AddAdToLayout1");
                            // Skipped silently when the layout is gone or not attached to a
                            // window.
                            if (layout != null && ViewCompat.isAttachedToWindow(layout)) {

                                ViewGroup parent = (ViewGroup) adView.getParent();
                                Logger.v(adTag, "AddAdToLayout2");

                                // A View can have only one parent, and addView throws if the view
                                // still has one. So the view is detached from a different parent
                                // first. If it is already in this layout, nothing is done, which
                                // avoids adding it twice.
                                if (parent != null) {
                                    Logger.v(adTag, "AddAdToLayout3");
                                    if (!parent.equals(layout)) {
                                        Logger.v(adTag, "AddAdToLayout4");

                                        parent.removeView(adView);
                                        attachView(layout, adView);

                                    }
                                } else {
                                    Logger.v(adTag, "AddAdToLayout5");

                                    attachView(layout, adView);

                                }
                            }

                        }

                    }
                } catch (Exception e) {
                    Logger.e(adTag, "AddAdToLayout", e);
                }
            }
        };
        handler.post(runable);
    }

    private void attachView(LinearLayout layout, View view) {
        layout.addView(view);

    }

    /**
     * Same flow as AddAdViewLarge, for the banner slot.
     */
    public void AddAdViewSmall(LinearLayout layout) {
        smallLayoutRef = new WeakReference<LinearLayout>(layout);
        if (smallAd == null) {
            smallAd = creatAd(AdSize.BANNER);

        }
        if (smallAdLoaded) {
            postAdToLayout(smallAd.getAdView(), smallLayoutRef);
        }

    }

    /**
     * Detaches each ad view from its parent, then destroys the wrapper and nulls its field so the
     * next AddAdView* creates a new ad. The interstitial is not touched.
     */
    public void destroy() {
        largeAdLoaded = false;
        smallAdLoaded = false;
        if (largeAd != null) {
            ViewGroup parent = (ViewGroup) largeAd.getAdView().getParent();
            if (parent != null) {
                parent.removeView(largeAd.getAdView());
            }
            largeAd.destroy();
            largeAd = null;
        }
        if (smallAd != null) {
            ViewGroup parent = (ViewGroup) smallAd.getAdView().getParent();
            if (parent != null) {
                parent.removeView(smallAd.getAdView());
            }
            smallAd.destroy();
            smallAd = null;

        }

    }

    /**
     * These lifecycle calls forward to the wrapper and do nothing when the slot has no ad.
     */
    public void ReuseumeLarge() {
        Logger.i(adTag, "ReuseumeLarge Add");

        if (largeAd != null) {
            largeAd.resume();
        }
    }

    public void pauseLarge() {
        Logger.i(adTag, "pauseLarge Add");

        if (largeAd != null) {
            largeAd.pause();
        }

    }

    public void ReuseumeSmale() {
        if (smallAd != null) {
            smallAd.resume();
        }
    }

    public void pauseSmale() {
        if (smallAd != null) {
            smallAd.pause();
        }
    }


}
