/*
 * Merges a burst of content changes into one delayed onThrottledChange call posted on the given
 * handler.
 */
package unnamed;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Откладывает обработку изменения на заданное время; изменения, пришедшие
 * до её выполнения, отдельно не обрабатываются.
 */
public abstract class ThrottledContentObserver extends ContentObserver {

	private final Handler handler;
	private long delayMillis;
	private Runnable pendingChange;

	/**
	 * A Handler built with no arguments binds to the calling thread's Looper, so this constructor
	 * needs a Looper thread.
	 */
	public ThrottledContentObserver(long timeoutMillis) {
		this(new Handler(), timeoutMillis);
	}

	public ThrottledContentObserver(Handler handler, long delayMillis) {
		super(handler);
		this.delayMillis = delayMillis;
		this.handler = handler;
		this.pendingChange = null;
	}

	public abstract void onThrottledChange(boolean selfChange);

	@Override
	public void onChange(final boolean selfChange) {
		// While a change is pending, later ones are dropped and the first selfChange is kept: with
		// a 500 ms delay, changes at 0, 100 and 300 ms give one call at 500 ms.
		if(pendingChange == null) {
			pendingChange =  new Runnable(){
				@Override public void run() {
					onThrottledChange(selfChange);
					pendingChange = null;
				}
			};

			long uptimeMillis = SystemClock.uptimeMillis();
			handler.postAtTime(pendingChange, uptimeMillis + delayMillis);
		}
		super.onChange(selfChange);
	}
}
