/*
 * Facebook AdView subclass carrying an AdSize field exposed through getAdsize.
 */
package com.dalvevio.PicMessages.databasesetup.Ads;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FaceAds extends AdView {
    private AdSize adSize;

    protected FaceAds() {
        super(null, null, null);
    }

    public AdSize getAdsize() {
        return adSize;
    }


}
