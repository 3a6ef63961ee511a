package unnamed;

import android.content.res.Resources;

public final class DimenUtils {

    private DimenUtils() {
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Height in pixels of a 16:9 image that fills a column of the given width in dp.
     */
    public static int computeImageHeight(int widthDp) {
        return dpToPx(widthDp * 9 / 16);
    }
}
