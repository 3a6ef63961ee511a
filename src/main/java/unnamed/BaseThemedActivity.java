/*
 * Applies the user's chosen theme before the activity is created and restarts the activity when
 * that theme preference changes. It also adds fullscreen and immersive control, volume-key swipes
 * and speech recognition. onCreate reads the theme and volume-swipe settings from Preferences
 * before calling super. onActivityReady then fetches the app components and builds the
 * FullscreenController, which must exist before setFullscreen, setImmersiveFullscreen or
 * setFullscreenListener is called. Preference changes are listened for only between onResume and
 * onPause. Speech results come back through onActivityResult under request code 523 and go to the
 * registered SpeechResultListener.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseThemedActivity
        extends ToolbarActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Tracks two fullscreen modes: normal, through window flags with the action bar hidden, and
     * immersive, through system UI flags on KitKat and later. These two booleans are what
     * saveState writes and restoreState reads back. It is built by the outer activity in
     * onActivityReady, because it needs the window's decor view.
     */
    final class FullscreenController {
        private boolean normalFullscreen;
        private boolean immersiveFullscreen;
        private View decorView;
        private FullscreenListener listener;

        private FullscreenController() {
            decorView = getWindow().getDecorView();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Keeps immersiveFullscreen in step with the system. When the status bar comes
                // back, for example after a swipe in SYSTEM_UI_FLAG_IMMERSIVE mode, it leaves
                // immersive mode and reports an exit. When the bar goes away, it records immersive
                // mode and reports onFullscreenChange(true, false) only once.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // The guard ignores bar changes that did not come from immersive mode.
                            // Calling setImmersive(false) here also resets the hidden-navigation
                            // flags to SYSTEM_UI_FLAG_VISIBLE.
                            if (immersiveFullscreen) {
                                setImmersive(false);
                                immersiveFullscreen = false;
                                if (listener != null) {
                                    listener.onFullscreenExit();
                                }
                            }
                        } else {
                            if (!immersiveFullscreen) {
                                immersiveFullscreen = true;
                                if (listener != null) {
                                    listener.onFullscreenChange(true, false);
                                }
                            }
                        }
                    }
                });
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, lets the window draw the system bar backgrounds itself.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            }
        }

        /**
         * fromSystemBars becomes the second listener argument; it is true only when called from
         * the pre-KitKat fallback in setImmersive.
         */
        private void applyFullscreen(boolean on, boolean fromSystemBars) {
            if (on) {
                normalFullscreen = true;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are always swapped together, so a
                // forced flag left from the opposite state cannot override the request.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                if (listener != null) {
                    listener.onFullscreenChange(false, fromSystemBars);
                }
            } else {
                normalFullscreen = false;
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                if (listener != null) {
                    listener.onFullscreenExit();
                }
            }
        }

        public void saveState(Bundle outState) {
            outState.putBoolean("STATE_IS_NORMAL_FULLSCREEN", normalFullscreen);
            outState.putBoolean("STATE_IS_IMMERSIVE_FULLSCREEN", immersiveFullscreen);
        }

        public void setFullscreen(boolean on) {
            applyFullscreen(on, false);
        }

        public void restoreState(Bundle savedState) {
            // If both modes were saved, immersive wins. On KitKat and later, setImmersive(true)
            // does not set the field itself; the visibility listener sets it once the system hides
            // the bars.
            if (savedState.getBoolean("STATE_IS_IMMERSIVE_FULLSCREEN")) {
                setImmersive(true);
            } else if (savedState.getBoolean("STATE_IS_NORMAL_FULLSCREEN")) {
                setFullscreen(true);
            }
        }

        @SuppressLint("InlinedApi")
        public void setImmersive(boolean on) {
            if (on) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().hide();
                    }
                    // LAYOUT_STABLE and the two LAYOUT flags lay out content as if the bars were
                    // hidden, so it does not jump when they show. IMMERSIVE, which is not sticky,
                    // lets a swipe bring the bars back and fire the listener.
                    decorView.setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    );
                } else {
                    applyFullscreen(true, true);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (getSupportActionBar() != null) {
                        getSupportActionBar().show();
                    }
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                } else {
                    applyFullscreen(false, true);
                }
            }
        }
    }

    public interface FullscreenListener {
        void onFullscreenChange(boolean forSystemBarsVisibility, boolean forSystemBarsTransientVisibility);

        void onFullscreenExit();
    }

    public interface SpeechResultListener {
        void onSpeechResult(String result);
    }

    public interface VolumeSwipeListener {
        void onVolumeSwipe(int direction);
    }

    /**
     * Theme name read in onCreate; restartIfThemeChanged compares it with the current preference.
     */
    protected String theme;
    protected NewsApplication.AppComponents app;
    private FullscreenController fullscreen;
    private VolumeSwipeListener volumeListener;
    private SpeechResultListener speechListener;
    private boolean volumeSwipeEnabled;
    /**
     * Parsed from the direction preference string. A value of 2 keeps the key's direction, and any
     * other value reverses it.
     */
    private int swipeDirection;
    /**
     * If the theme read at creation, for example "light", no longer matches the stored one, for
     * example "dark", the activity finishes and relaunches its own intent. That intent's flags are
     * replaced with FLAG_ACTIVITY_NEW_TASK.
     */
    private void restartIfThemeChanged() {
        String newTheme = Preferences.getTheme();

        if (!ObjectUtils.equal(theme, newTheme)) {
            finish();
            startActivity(getIntent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
    /**
     * Uses only the first match in the list. For example, ["hello world", ...] gives "Hello
     * world".
     */
    protected String capitalizeFirst(ArrayList<String> s) {
        return s.get(0).substring(0, 1).toUpperCase() + s.get(0).substring(1);
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While volume swipe is on and a listener is set, both the down and up events of a volume
        // key are consumed, so the system volume does not change. The listener fires only on
        // ACTION_UP, once per press, and all other keys go to super.
        if (volumeSwipeEnabled && volumeListener != null){
            int swipe = 0;
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                swipe = -1;
            }
            else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
                swipe = 1;
            }
            if (swipe != 0) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Volume down is -1 and volume up is +1. With swipeDirection 2 the value is
                    // passed as is; otherwise it is negated, so volume up with direction 1 gives
                    // -1.
                    volumeListener.onVolumeSwipe(swipeDirection == 2 ? swipe : -swipe);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * True when at least one installed activity handles ACTION_RECOGNIZE_SPEECH.
     */
    public boolean isSpeechAvailable() {
        return !CollectionUtils.isEmpty(getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0)
        );
    }
    /**
     * These three delegates use fullscreen, which is null until onActivityReady has run.
     */
    public void setFullscreen(boolean on) {
        fullscreen.setFullscreen(on);
    }
    public void setFullscreenListener(FullscreenListener listener) {
        fullscreen.listener = listener;
    }
    public void setImmersiveFullscreen(boolean on) {
        fullscreen.setImmersive(on);
    }
    protected boolean applyOrientation() {
        return true;
    }
    public void setSpeechResultListener(SpeechResultListener listener) {
        speechListener = listener;
    }
    public void setVolumeSwipeListener(VolumeSwipeListener listener) {
        volumeListener = listener;
    }
    /**
     * Requests free-form recognition in the default locale's language tag under request code 523,
     * which onActivityResult matches. Any exception thrown while launching is logged and not
     * rethrown.
     */
    public void startSpeechRecognition() {
        try {
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
            i.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speak));
            startActivityForResult(i, 523);
        } catch (Exception e) {
            Logger.error(e);
        }
    }
    @Override
    protected boolean isHomeAsUpEnabled() {
        return false;
    }
    @Override
    protected boolean isPortraitOnly() {
        return !ScreenUtils.isTablet(this);
    }
    @Override
    protected boolean isLandscapeOnly() {
        return false;
    }
    @Override
    protected boolean onToolbarItemSelected(MenuItem item) {
        return false;
    }
    protected NewsRepository getNewsRepository() {
        // Fetches the components lazily, so this works even before onActivityReady assigns app;
        // getServices uses the same lazy path.
        if (app == null) {
            app = NewsApplication.getComponents(this, applyOrientation());
        }
        return app.getDatabase();
    }
    protected PlatformRegistry getServices() {
        if (app == null) {
            app = NewsApplication.getComponents(this, applyOrientation());
        }
        return app.getBilling();
    }
    /**
     * Uses the live action bar's height when there is one. Otherwise it converts the theme's
     * actionBarSize attribute to pixels, and keeps 112 px if the attribute does not resolve.
     */
    public int getActionBarHeight() {
        int height;
        if (getSupportActionBar() != null) {
            height = getSupportActionBar().getHeight();
        } else {
            height = 112;
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return height;
    }
    @Override
    public int getToolbarId() {
        return R.id.toolbar;
    }
    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);

        // The components are fetched before the FullscreenController is built, and
        // applyOrientation() is passed through to getComponents.
        app = NewsApplication.getComponents(this, applyOrientation());
        fullscreen = new FullscreenController();
        // isHomeAsUpEnabled returns false in this class, so a subclass must override it to get
        // setupActionBar and the home-finishes behavior in onOptionsItemSelected.
        if (isHomeAsUpEnabled()) {
            setupActionBar();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Paints the action bar with colorPrimary from the theme set in onCreate, so the bar
            // follows the user's theme.
            actionBar.setBackgroundDrawable(new ColorDrawable(
                    ThemeUtils.resolveAttributeData(this, R.attr.colorPrimary))
            );
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 523:
                // Only a successful result with a non-empty match list reaches the listener.
                // Cancelled or empty results are dropped without notice.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    if (speechListener != null) {
                        ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (!CollectionUtils.isEmpty(matches)) {
                            speechListener.onSpeechResult(capitalizeFirst(matches));
                        }
                    }
                }
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String theme = Preferences.getTheme();
        // setTheme must come before super.onCreate so views inflate with it. "light" maps to
        // AppTheme and "dark" to AppTheme_Dark; any other value, null included, maps to
        // AppTheme_Dark_OLED.
        setTheme(
                "light".equals(theme) ?
                        R.style.AppTheme :
                        "dark".equals(theme) ?
                                R.style.AppTheme_Dark :
                                R.style.AppTheme_Dark_OLED
        );
        this.theme = theme;
        // Both volume-swipe settings are read before super.onCreate. After that, only
        // onSharedPreferenceChanged updates them.
        volumeSwipeEnabled = Preferences.getBoolean("com.mirero.news.volume_swipe", false);
        swipeDirection = Integer.parseInt(Preferences.getString("com.mirero.news.volume_swipe.direction", getResources().getString(R.string.default_swipe_direction)));
        super.onCreate(savedInstanceState);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // drawerHelper, when present, gets the first chance to handle the item.
        if (drawerHelper != null && drawerHelper.onOptionsItemSelected(item)) {
            return true;
        }

        if (isHomeAsUpEnabled() && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
        // The listener exists only while the activity is resumed. A theme change made while paused
        // is caught by the check in onResume instead.
        Preferences.unregisterListener(this);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Guarded because the controller exists only after onActivityReady.
        if (fullscreen != null) {
            fullscreen.restoreState(savedInstanceState);
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // The theme check runs before the listener is registered again, so a theme changed while
        // paused still restarts the activity.
        restartIfThemeChanged();

        Preferences.registerListener(this);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fullscreen != null) {
            fullscreen.saveState(outState);
        }
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each key refreshes only its own cached value, and a theme change restarts the activity
        // at once.
        if (ObjectUtils.equal(key, "com.mirero.news.theme")) {
            restartIfThemeChanged();
        } else if (ObjectUtils.equal(key, "com.mirero.news.volume_swipe")) {
            volumeSwipeEnabled = Preferences.getBoolean("com.mirero.news.volume_swipe", false);
        } else if (ObjectUtils.equal(key, "com.mirero.news.volume_swipe.direction")) {
            swipeDirection = Integer.parseInt(Preferences.getString("com.mirero.news.volume_swipe.direction", getResources().getString(R.string.default_swipe_direction)));
        }
    }
}
