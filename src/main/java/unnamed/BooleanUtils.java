package unnamed;

public final class BooleanUtils {

	/**
	 * Проверяет истинность значения
	 * @param value Исследуемое значение
	 * @return false, если {@code value} - false или null
	 */
	public static boolean isTrue(Boolean value) {
		return value != null && value;
	}

	/**
	 * Тоже, что и обычный {@link Boolean#parseBoolean(String)}, но
	 * на NULL не кидает NullPointerException, а возвращает просто false
	 * @param value = true, true, TRUe и иные вариации, в итоге всё равно возвращает true
	 */
	public static boolean parseBoolean(String value) {
		// Only "true" in any letter case gives true; surrounding spaces, as in " true", give
		// false.
		return !StringUtils.isBlank(value)
				&& Boolean.parseBoolean(value);
	}
}
