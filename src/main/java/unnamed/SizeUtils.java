/*
 * Converts kilobytes or megabytes to bytes at 1024 per step, rounding, so 1.5 KB gives 1536.
 */
package unnamed;

public final class SizeUtils {

	public static long kilobytesToBytes(double kilobytes) {
		return Math.round(kilobytes * 1024);
	}

	public static long megabytesToBytes(double megabytes) {
		return kilobytesToBytes(megabytes * 1024);
	}

}
