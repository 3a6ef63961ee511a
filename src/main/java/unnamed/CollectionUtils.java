package unnamed;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CollectionUtils {

	/**
	 * Склеивание коллекции в строку использу {@link Object#toString()} для преобразования объектов в строку
	 * @param array Исходный массив
	 * @param separator Разделитель
	 * @return Целевая строка
	 */
	public static <T> String join(Collection<T> array, String separator) {
		return join(array, separator, new ToStringConverter<T>());
	}

	/**
	 * Склеивание коллекции в строку
	 * @param array Исходный массив
	 * @param separator Разделитель
	 * @param converter Конвертер для отдельных объектов коллекции
	 * @return Целевая строка
	 */
	public static <T> String join(Collection<T> array, String separator, Converter<T> converter) {
		String result;
		// Null and empty collections both give "" without calling the converter.
		if(isEmpty(array)) {
			result = "";
		} else {
			StringBuilder stringBuilder = new StringBuilder();
			// Only a null or empty separator is dropped: join([1, 2], " ") gives "1 2", and
			// join([1, 2], ", ") gives "1, 2".
			boolean useSep = separator != null && !separator.isEmpty();
			Iterator<T> it = array.iterator();
			boolean first = true;
			while(it.hasNext()) {
				if(useSep)
					if(first)
						first = false;
					else
						stringBuilder.append(separator);
				stringBuilder.append(converter.convert(it.next()));
			}
			result = stringBuilder.toString();
		}
		return result;
	}

	/**
	 * Трансформация коллекции, если она нулловая. Гарантирует, что в итоге вместо null
	 * будет пустой список.
	 * @param collection Исходная коллекция
	 * @return Исходная коллекция, если она не нулловая и список с нулевой длиной, если было null
	 */
	public static <T> List<T> nullToEmpty(List<T> collection) {
		// The substituted list is immutable, so callers must not add to the result when the input
		// was null.
		return collection == null ? Collections.<T>emptyList() : collection;
	}

	/**
	 * @return {@link Collection#isEmpty()}, но для null тоже true
	 */
	public static boolean isEmpty(Collection array) {
		return array == null || array.isEmpty();
	}

	/**
	 * @return {@link Collection#isEmpty()}, но для null и [] тоже true
	 */
	public static boolean isEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	/**
	 * @return {@link Collection#size()}, но с проверкой на пустоту и null
	 * @see #isEmpty(Collection)
	 */
	public static int size(Collection collection) {
		return isEmpty(collection) ? 0 : collection.size();
	}

	/**
	 * Возвращает первый элемент коллекции
	 * @return {@link Collection#toArray()}[0], но с проверками
	 */
	public static <T> T first(Collection<T> value) {
		T result = null;
		if(!isEmpty(value)) {
			// For an unordered collection this is whichever element its iterator yields first.
			result = value.iterator().next();
		}
		return result;
	}

	/**
	 * Простая функция конвертации объекта из списка в строку
	 */
	public static class ToStringConverter<T> implements Converter<T> {
		@Override public String convert(T object) {
			// Null elements become the string "null".
			return String.valueOf(object);
		}
	}

	/**
	 * Функция конвертации объекта из списка в строку
	 */
	public static interface Converter<T> {
		abstract String convert(T object);
	}
}
