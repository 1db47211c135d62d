package com.wellevex.ad.utils;

import android.content.res.Resources;
import android.view.Gravity;

import com.wellevex.ad.sdk.AdPosition;

/**
 * Banner placement helpers: layout gravity for an AdPosition code, and dp to pixels.
 */
public class BannerAdUtils {

    /**
     * @param positionCode an AdPosition constant, or -1 for custom offsets, which are margins from the top left
     */
    public static int getLayoutGravityForPositionCode(int positionCode) {
        switch (positionCode) {
            case AdPosition.Top:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case AdPosition.Bottom:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            case AdPosition.TopLeft:
                return Gravity.TOP | Gravity.LEFT;
            case AdPosition.TopRight:
                return Gravity.TOP | Gravity.RIGHT;
            case AdPosition.BottomLeft:
                return Gravity.BOTTOM | Gravity.LEFT;
            case AdPosition.BottomRight:
                return Gravity.BOTTOM | Gravity.RIGHT;
            case AdPosition.Center:
                return Gravity.CENTER;
            default:
                return Gravity.TOP | Gravity.LEFT;
        }
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
