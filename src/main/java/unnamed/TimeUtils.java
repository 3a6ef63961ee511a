package unnamed;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class TimeUtils {

	public static final SimpleDateFormat timeFormat =
			new SimpleDateFormat("HH:mm", Locale.getDefault());
	public static final SimpleDateFormat dateTimeFormat =
			new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault());

	/**
	 * @return Начало сегоднешнего дня (00:00:00.000) в миллисекундах unix
	 */
	public static long getStartOfToday() {
		// Uses the default time zone, so "today" follows the device's local calendar.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Метод получения красивого представления времени как относительной величины
	 */
	public static String getRelativeTime(long timeMs) {

		long now = System.currentTimeMillis();
		long delta = now - timeMs;
		String result;

		// A zero or negative delta (now or a future time) falls through to the absolute format.
		if(delta > 0 && delta < DateUtils.MINUTE_IN_MILLIS) {

			// менее минуты => секунды назад

			result =
					DateUtils.getRelativeTimeSpanString(
							timeMs, now, 0,
							DateUtils.FORMAT_ABBREV_RELATIVE).toString();

		} else if(delta > 0 && delta < DateUtils.DAY_IN_MILLIS) {

			// меньше дня => относительное время

			result =
					DateUtils.getRelativeTimeSpanString(
							timeMs, now,
							DateUtils.FORMAT_ABBREV_RELATIVE).toString();

		} else if(delta > 0 && delta < DateUtils.WEEK_IN_MILLIS) {

			// меньше недели => относительное время и время суток

			result =
					DateUtils.getRelativeTimeSpanString(
							timeMs, now,
							DateUtils.FORMAT_ABBREV_RELATIVE).toString() +
							" " +
							timeFormat.format(timeMs);

		} else {

			// иначе отобразится дд-мм-гггг чч:мм

			result = dateTimeFormat.format(timeMs);
		}

		return result;
	}

	/**
	 * Парсинг даты
	 * @param pattern Паттерн для парсинга
	 * @param date Задаваемая дата
	 * @return Дата в системном виде или null (если не удалось распарсить дату)
	 */
	public static Date parseDate(String pattern, String date) {
		Date result = null;
		try {
			// An invalid pattern throws IllegalArgumentException here; only ParseException is
			// caught, so that and a null date propagate.
			SimpleDateFormat ft = new SimpleDateFormat(pattern, Locale.getDefault());
			// Parsing starts at the beginning and may stop early, so trailing text after a valid
			// date is accepted.
			result = ft.parse(date);
		} catch (ParseException e) {
		/* Мы тут ничего не делаем, пусть результат будет null */
		}
		return result;
	}

	/**
	 * Краткий wrapper для {@link #dateTimeFormat форматировщика}
	 */
	public static String formatDateTime(long datetime) {
		// Same format as the fallback branch of getRelativeTime.
		return dateTimeFormat.format(datetime);
	}
}
