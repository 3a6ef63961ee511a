/*
 * Writes to the Android log under a tag naming the calling class, method and line; every method
 * does nothing while enabled is false.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

public final class Logger {

	/** Включает логирование */
	public static boolean enabled = true;

	/**
	 * @return Название класса, откуда было произведено логгирование, а также номер строки
	 */
	private static String callerTag() {
		String result;
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// Index 4 is taken as the frame that called the public Logger method, which holds because
		// each of them calls callerTag directly; an extra call in between would tag the wrong
		// frame.
		if(elements != null && elements.length > 4) {
			StackTraceElement active = elements[4];

			result = active.getClassName();

			if(TextUtils.isEmpty(result)) {
				result = "MIRERO_LOG";
			} else {
				final String packageName = ".";
				int i = result.lastIndexOf(packageName);
				if(i > -1) {
					result = result.substring(i + packageName.length());
				}
			}

			if(enabled) {
				if(!StringUtils.isBlank(active.getMethodName())) {
					result += "." + active.getMethodName() + "(" + active.getLineNumber() + ")";
				}
			}
		} else {
			result = "MIRERO_LOG";
		}
		return result;
	}

	public static void debug(String message) {
		if(enabled) {
			Log.d(callerTag(), message);
		}
	}

	public static void debug(String message, Throwable err) {
		if(enabled) {
			Log.d(callerTag(), message, err);
		}
	}

	public static void error(Throwable t) {
		if(enabled) {
			Log.e(callerTag(), "", t);
		}
	}

	public static void warn(String message) {
		if(enabled) {
			Log.w(callerTag(), message);
		}
	}

	public static void warn(String message, Throwable e) {
		if(enabled) {
			Log.w(callerTag(), message, e);
		}
	}

	public static void error(String message) {
		if(enabled) {
			Log.e(callerTag(), message);
		}
	}

	public static void error(String message, Throwable t) {
		if(enabled) {
			Log.e(callerTag(), message, t);
		}
	}
}
