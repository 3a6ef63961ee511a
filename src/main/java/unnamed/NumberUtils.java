/*
 * Parsing helpers for numeric strings that fall back to a default or false instead of letting
 * NumberFormatException through, plus clamping of negatives to zero.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public final class NumberUtils {

	private static AtomicLong counter = new AtomicLong();

	public static int nonNegative(int value) {
		return value >= 0 ? value : 0;
	}
	public static int parseIntOrDefault(String value, int defVal) {
		// Null, "12a" and values beyond int range such as "3000000000" all yield defVal.
		try {
			return Integer.parseInt(value);
		} catch (Exception malErr) {
			return defVal;
		}
	}

	public static long parseLongOrDefault(String value, long defVal) {
		try {
			return Long.parseLong(value);
		} catch (Exception malErr) {
			return defVal;
		}
	}

	/** Если строка содержит только цифры. Пустые и null строки вернут [[false]] **/
	public static boolean isDigitsOnly(String src) {
		if(!StringUtils.isBlank(src)) {
			try {
				for (int i = 0, c = src.length(); i < c; i++) {
					// Character.isDigit accepts any Unicode decimal digit, not only 0-9;
					// whitespace-only input has already returned false through isBlank.
					if(!Character.isDigit(src.charAt(i))) {
						return false;
					}
				}
				return true;
			} catch (Exception ignored) {
			}
		}
		return false;
	}

	public static long parseLongOrThrow(String src) {
		try {
			return Long.parseLong(src);
		} catch (Exception mistake) {
			throw new RuntimeException("Cannot convert non number value");
		}
	}
}
