/*
 * Classifies the device screen by its smallest width in dp and reports the screen size, picking a
 * measuring method by API level. isTablet and isLargeTablet compute their answer once under a
 * class lock and cache it statically, so the Context of the first call decides it for the whole
 * process.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenUtils {

	private static Boolean tabletCache = null;
	private static Boolean largeTabletCache = null;
	private static Integer smallestWidthCache = null;
	private static Float densityCache = null;

	private ScreenUtils() {
	}

	public static boolean isTablet(Context context) {
		if (tabletCache == null) {
			synchronized (ScreenUtils.class) {
				if (tabletCache == null) {
					// A smallest width of 600 dp or more counts as a tablet, and 720 dp or more as
					// a large tablet.
					tabletCache = (getSmallestScreenWidthDp(context) >= 600);
				}
			}
		}
		return tabletCache;
	}

	public static boolean isLargeTablet(Context context) {
		if (largeTabletCache == null) {
			synchronized (ScreenUtils.class) {
				if (largeTabletCache == null) {
					largeTabletCache = (getSmallestScreenWidthDp(context) >= 720);
				}
			}
		}
		return largeTabletCache;
	}

	public static int getSmallestScreenWidthDp(Context context) {
		Preconditions.requireNonNull(context);

		int width;
		// From API 17 the real display metrics are used, which include system bar areas; 1080x1920
		// px at density 3.0 gives min(640, 360) = 360.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
			DisplayMetrics metrics = new DisplayMetrics();

			WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getRealMetrics(metrics);

			// convert to dp
			width = Math.round(Math.min(metrics.heightPixels / metrics.density, metrics.widthPixels / metrics.density));

		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { // 13
			// API 13 to 16 read the configuration's smallestScreenWidthDp directly.
			width = context.getResources().getConfiguration().smallestScreenWidthDp;
		} else {
			// size in inches
			DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();

			int w = displayMetrics.widthPixels;
			int h = displayMetrics.heightPixels;

			// Below API 13 the value is in inches, not dp: 480 px at 240 xdpi gives 2, so isTablet
			// reports false there.
			Float wInch = w / displayMetrics.xdpi;
			Float hInch = h / displayMetrics.ydpi;
			width = Math.round(Math.min(wInch, hInch));
		}
		return width;
	}

	public static Pair<Integer, Integer> getScreenSizeDp(Context context) {
		Preconditions.requireNonNull(context);

		Pair<Integer, Integer> result;
		// Width and height are truncated here, not rounded: 1080 px at density 2.625 is 411.4 and
		// gives 411. Below API 13 the pair again holds whole inches.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 17
			DisplayMetrics metrics = new DisplayMetrics();

			WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getRealMetrics(metrics);

			// convert to dp. (int) - not round
			result = new Pair<>((int) (metrics.widthPixels / metrics.density), (int) (metrics.heightPixels / metrics.density));
		} else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { // 13
			result = new Pair<>(context.getResources().getConfiguration().screenWidthDp, context.getResources().getConfiguration().screenHeightDp);
		} else {
			// size in inches
			DisplayMetrics displayMetrics = context.getApplicationContext().getResources().getDisplayMetrics();

			Integer wInch = (int) (displayMetrics.widthPixels / displayMetrics.xdpi);
			Integer hInch = (int) (displayMetrics.heightPixels / displayMetrics.ydpi);

			result = new Pair<>(wInch, hInch);
		}
		return result;
	}
}
