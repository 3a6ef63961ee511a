package unnamed;

import java.util.Arrays;
import java.util.Collection;

public final class ObjectUtils {

	/**
	 * Расширение метода сравнения объекта с другим, но учитывая то,
	 * что он может как раз являться нулловым.
	 * @return <code>TRUE</code>, если объект равен другому, либо если оба нулловые
	 */
	public static boolean equal(Object left, Object right) {
		return left == null ? right == null : left.equals(right);
	}

	/**
	 * @return <code>TRUE</code>, если объект равен хотя бы одному из заданных
	 */
	public static boolean equalsAny(Object left, Object... right) {
		// A null element in right matches a null left.
		if (right == null || right.length == 0)
			return false;
		for (Object o : right) {
			if (equal(left, o))
				return true;
		}
		return false;
	}

	/**
	 * Регистронезависимое сравнение строк
	 */
	public static boolean equalsIgnoreCase(String left, String right) {
		return left == null ? right == null : left.equalsIgnoreCase(right);
	}

	/**
	 * Сравнивает две коллекции вне зависимости от порядка элементов.
	 * @return <code>TRUE</code>, если все элементы первой коллекции присутствуют во второй и их размеры совпадают
	 */
	public static boolean sameElements(Collection left, Collection right) {
		boolean result;
		if(left == right) {
			result = true;
		} else if(left == null || right == null) {
			result = false;
		} else if(left.size() != right.size()) {
			result = false;
		} else {
			result = true;
			// Membership only, not counts: [a, a, b] and [a, b, b] have equal sizes and count as
			// the same.
			for (Object each : left) {
				if(!right.contains(each)) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Аналог {@link #sameElements(Collection, Collection)}, но для массивов
	 */
	public static boolean sameElements(Object[] left, Object[] right) {
		// Arrays.asList rejects a null array with NullPointerException, while the collection
		// overload returns false for a single null.
		return sameElements(Arrays.asList(left), Arrays.asList(right));
	}
}
