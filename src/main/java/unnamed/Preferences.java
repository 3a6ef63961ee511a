/*
 * Typed accessors over stored app preferences for font sizes, image downloading, auto-sync, first
 * launch and theme. Several values are cached in static fields after the first read, with -1 or
 * null meaning not read yet. Setters update the cache and the stored value together. Other
 * preferences are reread on every call, so changes to them take effect at once.
 */
package unnamed;

import android.content.Context;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;

public final class Preferences extends Prefs {
    /**
     * Parsed lazily by isImageDownloadAllowed; -1 means not read yet.
     */
    public static volatile int imageDownloadStrategy = -1;
    private static volatile int fontSizeCache = -1;
    private static volatile float viewFontSizeCache = -1;
    private static Boolean firstOpenCache;

    private Preferences() {
    }

    /**
     * The stored value is the size plus 100: the default "116" gives 16. A stored value below 10
     * is treated as an offset from 16 instead, so 2 gives 18.
     */
    public static int getFontSize() {
        if (fontSizeCache == -1) {
            fontSizeCache = Integer.parseInt(getString("com.mirero.news.font_size", "116"));
        }
        return fontSizeCache < 10 ? fontSizeCache + 16 : fontSizeCache - 100;
    }

    public static void setViewFontSize(float viewFontSize) {
        viewFontSizeCache = viewFontSize;
        putFloat("com.mirero.news.view.font_size", viewFontSize);
    }

    /**
     * Inverse of getFontSize: 16 is stored as "116".
     */
    public static void setFontSize(int fontSize) {
        fontSizeCache = fontSize + 100;
        putString("com.mirero.news.font_size", Integer.toString(fontSizeCache));
    }

    /**
     * Double-checked locking reads the strategy once. Strategy 0 allows images on any connection,
     * 1 only on Wi-Fi, 2 never, and any other stored value throws UnsupportedOperationException.
     */
    public static boolean isImageDownloadAllowed(Context context) {
        if (imageDownloadStrategy == -1) {
            synchronized (Preferences.class) {
                if (imageDownloadStrategy == -1) {
                    imageDownloadStrategy = Integer.parseInt(getString("com.mirero.news.download_images_strategy",
                            context.getResources().getString(R.string.default_image_download_strategy)));
                }
            }
        }

        switch (imageDownloadStrategy) {
            case 0:
                return NewsApplication.getInstance(context).getNetworkReceiver().isConnected();
            case 1:
                return NewsApplication.getInstance(context).getNetworkReceiver().isWifi();
            case 2:
                return false;
        }

        throw new UnsupportedOperationException("Unsupported image download strategy");
    }

    public static float getViewFontSize() {
        if (viewFontSizeCache == -1) {
            viewFontSizeCache = getFloat("com.mirero.news.view.font_size", 16);
        }
        return viewFontSizeCache;
    }

    /**
     * A custom interval that cannot be parsed becomes 0, which disables sync. With the Wi-Fi-only
     * flag set (its default is true), sync also needs a Wi-Fi connection.
     */
    public static boolean isAutoSyncEnabled(Context context) {
        long syncInterval = Long.parseLong(getString("com.mirero.news.sync_interval",
                context.getResources().getString(R.string.default_sync_interval)));
        // -2 selects the user-defined interval
        if (syncInterval == -2L) {
            syncInterval = NumberUtils.parseLongOrDefault(getString("com.mirero.news.sync_interval_custom",
                    context.getResources().getString(R.string.custom_default_sync_interval)), 0);
        }
        return syncInterval > 0 && (!getBoolean("com.mirero.news.wifi_refresh", true) ||
                NewsApplication.getInstance(context).getNetworkReceiver().isWifi());
    }

    /**
     * Returns true for the whole first process run, because the cache keeps the value read. The
     * stored flag is cleared at once, so later runs read false.
     */
    public static boolean isFirstOpen() {
        if (firstOpenCache == null) {
            synchronized (Preferences.class) {
                if (firstOpenCache == null) {
                    firstOpenCache = getBoolean("com.mirero.news.first_open", true);
                    if (firstOpenCache) {
                        putBoolean("com.mirero.news.first_open", false, true);
                    }
                }
            }
        }
        return firstOpenCache;
    }

    /**
     * An explicit theme string wins; without one, the dark_theme flag selects "dark" or "light".
     */
    public static String getTheme() {
        final String theme = getString("com.mirero.news.theme", null);
        return theme != null ? theme : getBoolean("com.mirero.news.dark_theme", false) ? "dark" : "light";
    }
}
