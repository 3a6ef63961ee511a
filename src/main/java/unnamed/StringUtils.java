package unnamed;

import android.text.Editable;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {

	/**
	 * Проверяет что строка имеет хотя бы один совпадающий вариант
	 * @param value Исследуемая строка
	 * @param variants Варианты для исследования
	 * @return Индекс первого совпадения или -1
	 */
	public static int indexOfIgnoreCase(String value, String... variants) {
		if(variants == null || variants.length == 0) {
			return -1;
		}
		for (int i = 0; i < variants.length; i++) {
			// A null value matches a null variant.
			if(ObjectUtils.equalsIgnoreCase(value, variants[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * android.text.Editable#toString() on null behaviour
	 * если передать null, будет возвращён NullPointerException - что не хорошо
	 */
	public static String toStringSafe(Editable editable) {
		return editable == null ? "" : editable.toString();
	}

	/**
	 * Проверяет, что строка null, пустая или состоит только из
	 * пробелов и управляющих символов
	 */
	public static boolean isBlank(String src) {
		if (src == null || src.length() == 0)
			return true;
		int strLen = src.length();
		for (int i = 0; i < strLen; i++) {
			// Any char up to and including ' ' (U+0020) counts as blank, covering tabs and line
			// breaks; a non-breaking space does not.
			if (src.charAt(i) > ' ')
				return false;
		}
		return true;
	}

	/**
	 * Проверяет что строка имеет хотя бы один совпадающий вариант с учётом регистра
	 * @param value Исследуемая строка
	 * @param variants Варианты для исследования
	 * @return Индекс первого совпадения или -1
	 */
	public static int indexOf(String value, String... variants) {
		if(variants == null || variants.length == 0) {
			return -1;
		}
		for (int i = 0; i < variants.length; i++) {
			if(ObjectUtils.equal(value, variants[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Преобразование строки в MD5-хэш
	 * @param string Исходная строка
	 */
	public static String md5(String string) {
		String result = string;
		if (string != null) {
			try {
				MessageDigest md = MessageDigest.getInstance("MD5");
				// getBytes uses the platform default charset, so the hash of non-ASCII text
				// depends on it.
				byte[] md5hash = md.digest(string.getBytes());
				// Leading zero digits are dropped, so the hex string can be shorter than 32
				// characters.
				result = new BigInteger(1, md5hash).toString(16);
			} catch (NoSuchAlgorithmException e) {
				// Fallback keeps only ASCII letters and digits, so the result is not a hash.
				result = string.replaceAll("[^A-Za-z0-9]", "");
			}
		}
		return result;
	}
}
