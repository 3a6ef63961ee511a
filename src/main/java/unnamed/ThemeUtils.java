package unnamed;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public final class ThemeUtils {

	/** Переиспользуемый буфер для метода {@link #resolveAttributeData(Context, int)} */
	private static final TypedValue typedValue = new TypedValue();

	/**
	 * Synchronized because every call writes into the one shared TypedValue; data is read before
	 * the lock is released.
	 */
	public static synchronized int resolveAttributeData(Context context, int resid) {
		context.getTheme().resolveAttribute(resid, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Извлечение цвета из атрибута текущей темы приложения
	 * @param context Контекст
	 * @param resid Идентификатор атрибута, например colorAccent
	 * @return Цвет в формате #RRGGBB
	 */
	public static String getHexColor(Context context, int resid) {
		// The mask drops the alpha byte: 0x80FF0000 becomes "#FF0000".
		return String.format("#%06X", 0xFFFFFF & resolveAttributeData(context, resid));
	}

	/**
	 * Определяет идентификатор ресурса, привязанного к атрибуту в текущей теме.
	 * @param resid Идентификатор атрибута
	 */
	public static int resolveResourceId(Context context, int resid) {
		// Attribute id 0 returns 0 without touching the theme; a local TypedValue means no lock is
		// needed.
		if(resid == 0) {
			return 0;
		}
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(resid, value, true);
		return value.resourceId;
	}

	/** Цвет по идентификатору ресурса цвета **/
	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}
}
