// Stand-in for the Facebook Audience Network interface com.facebook.ads.Ad, written for this
// project (not the vendor's code). Marks an ad object that can be destroyed.
package com.facebook.ads;

public interface Ad {

    void destroy();
}
