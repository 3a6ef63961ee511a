/*
 * Decides when to ask the user to rate the app and shows the rating dialog. init writes the
 * install date and a launch count raised by one to the "MireroRate" preferences, then copies them
 * with the opt-out flag and ask-later date into the static state. maybeShow tests that copy
 * through shouldPrompt and calls show, which builds an AlertDialog from the static options. Each
 * dialog choice writes back to the same preferences. Rating or declining stores the opt-out flag.
 * Remind-later and cancel clear the counters and record the ask-later time, so the next init
 * starts counting again.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Stores install date, launch count, opt-out flag and ask-later date in the "MireroRate"
 * preferences. State is set only by init, so init must run before maybeShow or show.
 */
public class AppRater {
	/**
	 * In-memory copy of the stored rating preferences, filled by init. Only setOptOut changes it
	 * afterwards, so counter resets and ask-later dates written by the dialog take effect at the
	 * next init.
	 */
	static final class RateState {
		private Date installDate;
		private int launchTimes;
		private boolean optedOut;
		private Date askLaterDate;

		private RateState() {
		}

		private RateState setLaunchTimes(int launchTimes) {
			this.launchTimes = launchTimes;
			return this;
		}

		private RateState setInstallDate(Date installDate) {
			this.installDate = installDate;
			return this;
		}

		private RateState setOptedOut(boolean optedOut) {
			this.optedOut = optedOut;
			return this;
		}

		private RateState setAskLaterDate(Date askLaterDate) {
			this.askLaterDate = askLaterDate;
			return this;
		}

		private int getLaunchTimes() {
			return launchTimes;
		}

		private Date getAskLaterDate() {
			return askLaterDate;
		}

		public Date getInstallDate() {
			return installDate;
		}

		public boolean isOptedOut() {
			return optedOut;
		}
	}

	/**
	 * Held softly, so it may be null or cleared. Each dialog handler re-reads it and skips the
	 * callback when no listener remains.
	 */
	private static SoftReference<RateListener> listener = null;
	/**
	 * showDialog builds a new dialog only when this is null or cleared; onDismiss clears it.
	 */
	private static WeakReference<AlertDialog> dialog = null;

	/**
	 * On API 9 and later this records the package's first install time. On older APIs, or when the
	 * package lookup fails, it stores the current time. It only writes to the editor, and the
	 * caller commits.
	 */
	private static void saveInstallDate(Context context, Editor prefsEditor) {
		Date now = new Date();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			PackageManager pm = context.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
				now = new Date(info.firstInstallTime);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("install date evaluate failed", e);
			}
		}
		prefsEditor.putLong("g_install_date", now.getTime());
	}

	public interface RateListener {
		void onRemindLater();

		void onRate();

		void onDecline();
	}

	/**
	 * Builds a dialog only when no earlier one is still referenced, so repeated calls while it is
	 * up add nothing. Each handler notifies the listener first and then updates the preferences.
	 */
	private static void showDialog(final Context context, AlertDialog.Builder builder) {
		if (dialog == null || dialog.get() == null) {
			builder.setTitle(options.titleRes);
			builder.setMessage(options.messageRes);
			builder.setPositiveButton(options.positiveRes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RateListener l = null;
					if (listener != null) {
						l = listener.get();
					}
					if (l != null) {
						l.onRate();
					}
					//launch play store
					String packageName = context.getPackageName();
					// Default store page for this package; a non-empty storeUrl in the options
					// replaces it.
					String uri = "https://play.google.com/store/apps/details?id=" + packageName;
					if (!TextUtils.isEmpty(options.storeUrl)) {
						uri = options.storeUrl;
					}
					Intent marketLaunch = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					context.startActivity(marketLaunch);
					// Runs after startActivity, so the opt-out is stored only if the launch
					// returns normally; startActivity throws when no activity handles the URI.
					setOptOut(context, true);
				}
			});
			builder.setNeutralButton(options.neutralRes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RateListener l = null;
					if (listener != null) {
						l = listener.get();
					}
					if (l != null) {
						l.onRemindLater();
					}
					// Removing the install date and launch count makes the next init write the
					// install date again and restart the count at 1.
					resetCounters(context);
					//remember when the user asked to be reminded later
					setAskLaterDate(context);
				}
			});
			builder.setNegativeButton(options.negativeRes, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					RateListener l = null;
					if (listener != null) {
						l = listener.get();
					}
					if (l != null) {
						l.onDecline();
					}
					// Declining stores the same opt-out flag as rating, so shouldPrompt returns
					// false from then on.
					setOptOut(context, true);
				}
			});
			// Cancelling the dialog is handled the same way as the remind-later button.
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					RateListener l = null;
					if (listener != null) {
						l = listener.get();
					}
					if (l != null) {
						l.onRemindLater();
					}
					resetCounters(context);
					setAskLaterDate(context);
				}
			});
			builder.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The class name is needed because the parameter named dialog hides the static
					// field. Clearing the reference lets the next show create a new dialog.
					AppRater.dialog.clear();
				}
			});
			dialog = new WeakReference<AlertDialog>(builder.show());
		}
	}

	private static RateState state;
	private static RateOptions options;

	/**
	 * Stores the options first. The install date is written only when none is stored, and a stored
	 * 0 counts as none. The launch count is raised by one and committed synchronously, then
	 * everything is read back into state.
	 */
	public static void init(Context context, RateOptions options) {
		Preconditions.requireNonNull(context, "context is empty");
		AppRater.setOptions(options);

		SharedPreferences prefs = context.getSharedPreferences("MireroRate", Context.MODE_PRIVATE);
		Editor prefsEditor = prefs.edit();
		if (prefs.getLong("g_install_date", 0L) == 0L) {
			saveInstallDate(context, prefsEditor);
		}
		// Increment launch times
		int launchTimes = prefs.getInt("g_launch_times", 0);
		launchTimes++;
		prefsEditor.putInt("g_launch_times", launchTimes);
		Logger.debug("Launch times; " + launchTimes);
		prefsEditor.commit();

		// An ask-later date that was never set reads as 0, the epoch, so it never holds back the
		// time check in shouldPrompt.
		state = new RateState().setInstallDate(new Date(prefs.getLong("g_install_date", 0L)))
				.setLaunchTimes(launchTimes)
				.setOptedOut(prefs.getBoolean("g_opt_out", false))
				.setAskLaterDate(new Date(prefs.getLong("g_ask_later_date", 0L)));

		if (Logger.enabled) {
			Logger.debug("Install Date: " + state.getInstallDate());
			Logger.debug("Launch Times: " + state.getLaunchTimes());
			Logger.debug("Get out: " + state.isOptedOut());
		}
	}

	/**
	 * Replaces the options read by showDialog and shouldPrompt. init calls this, so options passed
	 * to init overwrite any set earlier.
	 */
	public static void setOptions(RateOptions options) {
		AppRater.options = options;
	}

	/**
	 * Call this method, to show rate dialog is it necessary
	 *
	 * @return true if dialog was showed
	 */
	public static boolean maybeShow(Context context) {
		// Returns true whenever shouldPrompt passes, even if show finds a dialog already up and
		// adds none.
		Preconditions.requireNonNull(state, "Rate dialog is not configured");
		if (shouldPrompt()) {
			show(context);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Show rate dialog immediately
	 */
	public static void show(Context context) {
		Preconditions.requireNonNull(state, "Rate dialog is not configured");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		showDialog(context, builder);
	}

	/**
	 * Commits the flag and also updates the in-memory state, so a later maybeShow in the same
	 * process sees the opt-out without another init.
	 */
	private static void setOptOut(Context context, boolean optOut) {
		Editor ed = context.getSharedPreferences("MireroRate", Context.MODE_PRIVATE).edit();
		ed.putBoolean("g_opt_out", optOut);
		ed.commit();
		if (state != null) {
			state.setOptedOut(optOut);
		}
	}

	/**
	 * Opt-out overrides every other check. Otherwise the launch count alone can trigger the
	 * prompt; failing that, the install date and the ask-later date must both be at least
	 * daysUntilPrompt days old. With defaults 7 and 10: 10 launches prompts at once. 3 launches,
	 * installed 8 days ago and never deferred, also prompts. The same case deferred 2 days ago
	 * does not.
	 */
	private static boolean shouldPrompt() {
		boolean result = false;
		if (state.isOptedOut()) {
			// nothing todo
		} else if (state.getLaunchTimes() >= options.launchesUntilPrompt) {
			result = true;
		} else {
			// DAY_IN_MILLIS is a long, so the int day count is widened and the product can't
			// overflow int.
			long delayMillis = options.daysUntilPrompt * DateUtils.DAY_IN_MILLIS;
			long now = new Date().getTime();
			if (now - state.getInstallDate().getTime() >= delayMillis && now - state.getAskLaterDate().getTime() >= delayMillis) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Removes the keys instead of zeroing them; init reads a missing install date or launch count
	 * as 0.
	 */
	private static void resetCounters(Context context) {
		Editor ed = context.getSharedPreferences("MireroRate", Context.MODE_PRIVATE).edit();
		ed.remove("g_install_date");
		ed.remove("g_launch_times");
		ed.commit();
	}

	private static void setAskLaterDate(Context context) {
		Editor ed = context.getSharedPreferences("MireroRate", Context.MODE_PRIVATE).edit();
		// Wall-clock milliseconds, the same base as the install date, so shouldPrompt can subtract
		// both from new Date().
		ed.putLong("g_ask_later_date", System.currentTimeMillis());
		ed.commit();
	}

	/**
	 * Prompt thresholds and dialog string resource ids. The no-argument constructor uses 7 days
	 * and 10 launches, and the setters return this for chaining.
	 */
	public static final class RateOptions {
		private String storeUrl = null;

		public RateOptions() {
			this(7, 10);
		}

		public RateOptions(int daysUntilPrompt, int launchesUntilPrompt) {
			this.daysUntilPrompt = daysUntilPrompt;
			this.launchesUntilPrompt = launchesUntilPrompt;
		}

		private int daysUntilPrompt;
		private int launchesUntilPrompt;

		/**
		 * Every dialog string id defaults to 0; showDialog passes these ids to the builder
		 * unchanged.
		 */
		private int titleRes = 0;
		private int messageRes = 0;
		private int positiveRes = 0;
		private int negativeRes = 0;
		private int neutralRes = 0;

		/**
		 * @param titleRes
		 *            string resource id
		 */
		public RateOptions setTitleRes(int titleRes) {
			this.titleRes = titleRes;
			return this;
		}

		/**
		 * @param messageRes
		 *            string resource id
		 */
		public RateOptions setMessageRes(int messageRes) {
			this.messageRes = messageRes;
			return this;
		}

		/**
		 * @param positive
		 *            string resource id
		 */
		public RateOptions setPositiveRes(int positive) {
			this.positiveRes = positive;
			return this;
		}

		/**
		 * @param negative
		 *            string resource id
		 */
		public RateOptions setNegativeRes(int negative) {
			this.negativeRes = negative;
			return this;
		}

		/**
		 * @param neutral
		 *            string resource id
		 */
		public RateOptions setNeutralRes(int neutral) {
			this.neutralRes = neutral;
			return this;
		}
	}

}
