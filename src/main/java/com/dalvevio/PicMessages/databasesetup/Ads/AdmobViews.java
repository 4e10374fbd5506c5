/*
 * Front end to AdController that adds a premium flag. Becoming premium destroys the current ads.
 * Once premium, createAds and createAdInterstitials do nothing and showAdInterstitials returns
 * false.
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import android.content.Context;
import android.widget.LinearLayout;

public class AdmobViews {
    private final AdController adController;
    private boolean premium = false;

    public AdmobViews(Context mContext) {
        adController = new AdController(mContext);

    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * One-way switch: the flag is never cleared. The controller's ads are destroyed only on the
     * first call.
     */
    public void setPremium() {
        if (!premium) {
            premium = true;
            adController.destroy();
        }

    }

    public void onReuseumeLarge() {
        adController.ReuseumeLarge();
    }

    /**
     * Only preloads the large ad. The banner is created when AddAdViewSmall is first called.
     */
    public void createAds() {
        if (!premium) {
            adController.creatLargeAdd();
        }
    }

    public void onpauseLarge() {
        adController.pauseLarge();
    }

    public void ondestroy() {

        adController.destroy();
    }

    public void AddAdViewLarge(LinearLayout layout) {
        adController.AddAdViewLarge(layout);
    }

    public void onReuseumeSmale() {
        adController.ReuseumeSmale();
    }

    public void onpauseSmale() {
        adController.pauseSmale();
    }

    public void AddAdViewSmall(LinearLayout mAdViewLayout) {
        adController.AddAdViewSmall(mAdViewLayout);
    }

    public void createAdInterstitials() {
        if (!premium)
            adController.createAdInterstitials();
    }

    /**
     * Premium users get false without the controller being asked.
     */
    public boolean showAdInterstitials() {
        if (!premium)
            return adController.showAdInterstitials();

        return false;

    }

    public void setShouldshowAdInterstitials(boolean state) {
        adController.setShouldshowAdInterstitials(state);
    }
}
