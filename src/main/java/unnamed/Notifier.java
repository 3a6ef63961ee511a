/*
 * Defines the subscription contract: a listener registered for an event type string receives that
 * event's Priority. Priorities are fixed constants valued from HIGH (34) down to LOWEST (31) and
 * compared by that value.
 */
package unnamed;

public interface Notifier {

	static final class Priority {

		public static final Priority HIGH		= new Priority(34);
		public static final Priority MEDIUM		= new Priority(33);
		public static final Priority LOW		= new Priority(32);
		public static final Priority LOWEST		= new Priority(31);

		private final int value;

		private Priority(int value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this
					|| (obj != null && obj.getClass() == getClass()
					&& ((Priority)obj).value == value);
		}

		@Override
		public int hashCode() {
			return value * 31;
		}
	}

	interface Listener {

		/**
		 * @param priority Приоритет
		 */
		void onEvent(Priority priority);
	}

	/**
	 * Подписка на событие.
	 * @param type Тип события
	 * @param listener Слушатель
	 */
	void subscribe(String type, Listener listener);
}
