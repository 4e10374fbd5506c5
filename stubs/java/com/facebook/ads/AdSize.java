// Stand-in for the Facebook Audience Network class com.facebook.ads.AdSize, written for this
// project (not the vendor's code). Holds an ad's size in dp; width -1 means "fill the parent".
package com.facebook.ads;

public class AdSize {

    /** Banner, 50 dp high, full width. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(-1, 50);
    /** Rectangle, 250 dp high, full width. */
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize(-1, 250);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
