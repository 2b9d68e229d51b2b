/*
 * Gives banners a fixed height of 50 dp for any width, unlike the SDK's adaptive size, which
 * derives the height from the width.
 */
package ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's banner size: a width and a height in dp.
 */
public class AdSize {
    // the height of a plain banner, in dp
    private static final int BANNER_HEIGHT = 50;

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // a banner as wide as the given width in dp
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, BANNER_HEIGHT);
    }
}
