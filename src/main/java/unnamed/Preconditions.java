package unnamed;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collection;
import java.util.List;

public final class Preconditions {

	/**
	 * Проверка объекта на null
	 * @param object Исследуемый объект
	 * @return Исходный объект, но уже гарантировано не нулловый ;)
	 */
	public static <T> T requireNonNull(T object) {
		return requireNonNull(object, null);
	}

	/**
	 * @param object Исследуемый объект
	 * @param message Сообщение, если вдруг объект нулловый
	 * @return Исходный объект, но уже гарантировано не нулловый ;)
	 */
	public static <T> T requireNonNull(T object, String message) {
		if(object == null) {
			// A null message yields an exception with a null detail message.
			throw new NullPointerException(message);
		}
		return object;
	}

	/**
	 * Гарантирует, что строка не пустая
	 * @return Исходная строка, но уже гарантировано не пустая
	 */
	public static String requireNonEmpty(String value) {
		return requireNonEmpty(value, null);
	}

	/**
	 * @param value Исследуемое значение
	 * @param message Текст ошибки в случае неуспешной проверки
	 * @return Исходная строка, но уже гарантировано не пустая
	 */
	public static String requireNonEmpty(String value, String message) {
		// Whitespace-only strings are rejected as well, since isBlank treats them as empty.
		if(StringUtils.isBlank(value)) {
			throw new IllegalArgumentException(message);
		}
		return value;
	}

	/**
	 * Гарантирует, что коллекция не пустая
	 * @return Исходная коллекция, но уже гарантировано не пустая
	 */
	public static <T> Collection<T> requireNonEmpty(Collection<T> value) {
		return requireNonEmpty(value, null);
	}

	/**
	 * @param collection Исследуемая коллекция
	 * @param message Текст ошибки в случае неуспешной проверки
	 * @return Исходная коллекция, но уже гарантировано не пустая
	 */
	public static <T> Collection<T> requireNonEmpty(Collection<T> collection, String message) {
		if(CollectionUtils.isEmpty(collection)) {
			throw new IllegalArgumentException(message);
		}
		return collection;
	}

	/**
	 * Гарантирует, что переданное значение - TRUE
	 */
	public static void requireTrue(Boolean value) {
		requireTrue(value, null);
	}

	/**
	 * Гарантирует, что переданное значение - TRUE
	 * @param message Текст ошибки, если вдруг условие ложно
	 */
	public static void requireTrue(Boolean value, String message) {
		// Null counts as false and is rejected.
		if(value == null || !value) {
			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Проверяет запущен ли сервис из любых процессов
	 * @param serviceName Полное имя сервиса, включая пакет, напр.: "unnamed.MyService"
	 */
	public static boolean isServiceRunning(Context context, String serviceName) {
		boolean result = false;
		ActivityManager manager =
				(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services =
				manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			// Exact, case-sensitive match against the fully qualified class name; a simple class
			// name never matches.
			if(ObjectUtils.equal(serviceName, service.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}
}
