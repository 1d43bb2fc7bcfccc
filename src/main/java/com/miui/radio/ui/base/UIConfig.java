/*
 * Computes the image size, cell margins and default drawable for each UI type from the system
 * display metrics, once, and caches them in a static array indexed by type. createConfigs converts
 * the dp constants to pixels with the screen density and subtracts the page padding from both
 * sides of the screen width. It then divides what is left between the columns after taking out the
 * gaps between them. Callers read the results through the immutable ImageConfig, while
 * isUseSmallImage tests a size independently of the cache.
 */
package com.miui.radio.ui.base;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.miui.fmradio.R;

/**
 * Image size, cell margins and default image of each UI type (UIFactory.UI_TYPE_*, 0 to 14), in
 * pixels of the screen. Grid types share the screen width between their columns.
 */
public class UIConfig {
    private static final int PAGE_PADDING_DP = 12;
    private static final int MARGIN_RIGHT_DP = 8;
    private static final int MARGIN_BOTTOM_DP = 12;
    /** A side up to this many pixels takes the server's small image. */
    private static final int SMALL_IMAGE_MAX = 240;

    /**
     * Null until the first getImageConfig call; from then on, every call reuses the same sizes.
     */
    private static ImageConfig[] sConfigs;

    /**
     * uiType indexes the array directly, so only 0 to 14 are valid and any other value throws
     * ArrayIndexOutOfBoundsException. The sizes come from Resources.getSystem(), not from an
     * activity's resources.
     */
    public static ImageConfig getImageConfig(int uiType) {
        if (sConfigs == null) {
            sConfigs = createConfigs(Resources.getSystem().getDisplayMetrics());
        }
        return sConfigs[uiType];
    }

    /**
     * Both sides must fit: 240 by 240 gives true, while 241 by 100 gives false.
     */
    public static boolean isUseSmallImage(int width, int height) {
        return width <= SMALL_IMAGE_MAX && height <= SMALL_IMAGE_MAX;
    }

    private static ImageConfig[] createConfigs(DisplayMetrics dm) {
        final float d = dm.density;
        // Each dp constant is rounded separately; at density 3 the margin is 24 px and the bottom
        // margin 36 px.
        final int margin = Math.round(MARGIN_RIGHT_DP * d);
        final int bottom = Math.round(MARGIN_BOTTOM_DP * d);
        // At density 3 and 1080 px width, the padding is 36 px a side, so content is 1080 - 72 =
        // 1008.
        final int content = dm.widthPixels - 2 * Math.round(PAGE_PADDING_DP * d);
        final int one = content;
        // With content 1008 and margin 24: two = 984 / 2 = 492, three = 960 / 3 = 320, and five =
        // 912 / 5 = 182, because integer division drops the 0.4.
        final int two = (content - margin) / 2;
        final int three = (content - 2 * margin) / 3;
        final int five = (content - 4 * margin) / 5;
        final int icon = Math.round(56 * d);
        final int def = R.drawable.default_image;
        // The array order must match the type numbers, since getImageConfig indexes by them. The
        // banner uses the full screen width rather than the content width, so 1080 px wide gives a
        // height of 432.
        return new ImageConfig[] {
                new ImageConfig(dm.widthPixels, dm.widthPixels * 2 / 5, 0, 0, def), // 0 banner
                new ImageConfig(one, one / 3, margin, bottom, def),                  // 1 single column
                new ImageConfig(two, two / 2, margin, bottom, def),                  // 2 double columns
                new ImageConfig(three, three, margin, bottom, def),                  // 3 three columns
                new ImageConfig(five, five, margin, bottom, def),                    // 4 circular
                new ImageConfig(icon, icon, 0, 0, def),                              // 5 channel row
                new ImageConfig(icon, icon, 0, 0, def),                              // 6 program row
                new ImageConfig(Math.round(64 * d), Math.round(64 * d), 0, 0, def),  // 7 home hot list row
                new ImageConfig(two, two / 2, margin, bottom, def),                  // 8 category more
                new ImageConfig(three, Math.round(40 * d), margin, bottom, def),     // 9 button
                new ImageConfig(Math.round(90 * d), Math.round(90 * d), 0, 0, def),  // 10 channel cover
                new ImageConfig(Math.round(40 * d), Math.round(40 * d), 0, 0,
                        R.drawable.default_image_dark),                              // 11 bottom bar
                new ImageConfig(icon, icon, 0, 0, def),                              // 12 search channel
                new ImageConfig(icon, icon, 0, 0, def),                              // 13 search program
                new ImageConfig(icon, icon, 0, 0, def),                              // 14 downloaded program
        };
    }

    /**
     * Immutable, and its constructor is package-private, so instances come only from
     * createConfigs.
     */
    public static class ImageConfig {
        private final int mWidth;
        private final int mHeight;
        private final int mMarginRight;
        private final int mMarginBottom;
        private final int mDefaultImage;

        ImageConfig(int width, int height, int marginRight, int marginBottom, int defaultImage) {
            mWidth = width;
            mHeight = height;
            mMarginRight = marginRight;
            mMarginBottom = marginBottom;
            mDefaultImage = defaultImage;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getMarginRight() {
            return mMarginRight;
        }

        public int getMarginBottom() {
            return mMarginBottom;
        }

        public int getDefaultImage() {
            return mDefaultImage;
        }
    }
}
