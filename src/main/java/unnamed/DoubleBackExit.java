/*
 * Exits the app on a second back press made within 2 seconds of the first; the first press shows a
 * short toast.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

public final class DoubleBackExit {

	private String message = null;
	private int messageResId = -1;
	private volatile boolean exitPending;

	public DoubleBackExit(int messageResId) {
		this.message = null;
		this.messageResId = messageResId;
		exitPending = false;
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one. When an exit is pending, it finishes the task with the newest call the API level
	 * offers, then ends the process.
	 */
	public void handleBackPress(final Activity activity) {
		if (exitPending) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				activity.finishAndRemoveTask();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				activity.finishAffinity();
			} else {
				activity.finish();
			}
			System.exit(0);
		} else {
			if(messageResId != -1) {
				DialogUtils.showShortToast(activity, messageResId);
			} else {
				DialogUtils.showShortToast(activity, message);
			}
			exitPending = true;
			// Clears the flag after 2000 ms, closing the window for the second press.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					exitPending = false;
				}
			}, 2000);
		}
	}
}
