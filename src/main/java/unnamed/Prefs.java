/*
 * Static helpers that read, write and remove single entries in the app's default SharedPreferences
 * and register change listeners on it. Every call reaches the preferences through
 * App.getAppContext, so none may run before App.onCreate has stored the instance. Writes use apply
 * unless the commit flag asks for commit.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Lint's CommitPrefEdits check is switched off for the class; every method here still ends its
 * editor with apply or commit.
 */
@SuppressLint("CommitPrefEdits")
public class Prefs {
    /**
     * A protected constructor limits construction to subclasses and the same package; all members
     * are static.
     */
    protected Prefs() {}

    /**
     * Float and long writes have no commit option and always use apply.
     */
    public static void putFloat(String key, float value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat(key, value);

        editor.apply();
    }

    public static void putInt(String key, int value) {
        putInt(key, value, false);
    }

    public static void putInt(String key, int value, boolean commit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);

        // commit writes to disk on the calling thread and returns whether it succeeded, which is
        // ignored here; apply updates memory at once and writes in the background.
        if (commit) editor.commit();
        else editor.apply();
    }

    public static void putLong(String key, long value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);

        editor.apply();
    }

    public static void putString(String key, String value) {
        putString(key, value, false);
    }

    public static void putString(String key, String value, boolean commit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);

        if (commit) editor.commit();
        else editor.apply();
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean(key, value, false);
    }

    public static void putBoolean(String key, boolean value, boolean commit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);

        if (commit) editor.commit();
        else editor.apply();
    }

    /**
     * Each getter returns its default when the key is absent; a key stored with a different type
     * makes SharedPreferences throw ClassCastException.
     */
    public static float getFloat(String key, float defValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getFloat(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getLong(key, defValue);
    }

    public static String getString(String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString(key, def);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getBoolean(key, defValue);
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference or callbacks can stop arriving.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Preconditions.requireNonNull(listener);

        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        Preconditions.requireNonNull(listener);

        PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The removal is applied in the background, but a getter called right after it already returns
     * the default because apply updates memory first.
     */
    public static void remove(String key) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);

        editor.apply();
    }
}
