/*
 * Builds a themed, header-based settings screen whose header list opens nested preference
 * fragments. onCreate does its setup in a fixed order: it picks a style from the stored theme and
 * loads and re-icons the headers, then calls super.onCreate, then puts a toolbar above the content
 * and wraps the header adapter so the checked row is recoloured. Three action headers (about,
 * share and pro) start an intent or a purchase instead of a fragment, then re-check the last
 * fragment header. The billing helper arrives asynchronously and is kept only while the activity
 * is alive. The backup fragment reaches ExportHelper through startDataTransfer, and while resumed
 * the activity restarts itself whenever the stored theme differs from the one it was built with.
 */
package com.mirero.news.presentation.activity.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.news.presentation.fragment.impl.AboutFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppCompatPreferenceActivity;
import unnamed.BooleanUtils;
import unnamed.CollectionUtils;
import unnamed.DialogUtils;
import unnamed.ExportHelper;
import unnamed.ListAdapterWrapper;
import unnamed.Logger;
import unnamed.NumberUtils;
import unnamed.ObjectUtils;
import unnamed.PlatformRegistry;
import unnamed.Preferences;
import unnamed.PurchaseFlow;
import unnamed.ScreenUtils;
import unnamed.StringUtils;
import unnamed.ThemeUtils;

public class SettingsActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Theme name read at the start of onCreate; recreateIfThemeChanged compares the current stored
     * theme against it.
     */
    private String theme;
    /**
     * Set in onDestroy and read by the asynchronous billing callback, which keeps its result only
     * while this is false and otherwise disposes it.
     */
    private boolean destroyed;

    /**
     * Filled once in onCreate, before super.onCreate, so that onBuildHeaders has a complete list
     * to copy; its order also gives the index used to check the initial header.
     */
    private List<Header> headers = new ArrayList<>();
    /**
     * Stays null until the billing callback delivers a helper; onHeaderClick treats null as
     * purchases being unsupported.
     */
    private PurchaseFlow billingHelper;
    private ExportHelper exportHelper;

    /**
     * List position of the last header that opened a fragment, with -1 meaning none; it is saved
     * and restored across recreation so the checked row survives.
     */
    private int selectedPosition = -1;

    /**
     * Replaces each header's icon with a drawable resolved from a theme attribute, so the icons
     * follow the current style. A header whose id matches none of the branches keeps the icon from
     * XML, and a null or empty list is left alone.
     */
    private void applyHeaderIcons(List<Header> headerList) {
        if (!CollectionUtils.isEmpty(headerList)) {
            for (Header header : headerList) {
                int iconResId = header.iconRes;
                final long id = header.id;
                if (id == R.id.about_page) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.more_icon);
                } else if (id == R.id.thumb_up) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.thumb_up_icon);
                } else if (id == R.id.header_sync) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.sync_icon);
                } else if (id == R.id.header_notification) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.notifications_icon);
                } else if (id == R.id.header_interface) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.interface_icon);
                } else if (id == R.id.header_reading) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.reading_icon);
                } else if (id == R.id.header_memory) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.storage_icon);
                } else if (id == R.id.header_backup) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.restore_icon);
                } else if (id == R.id.header_other) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.build_icon);
                } else if (id == R.id.header_feedback) {
                    iconResId = ThemeUtils.resolveResourceId(this, R.attr.help_icon);
                }
                header.iconRes = iconResId;
            }
        }
    }

    /**
     * Maintain the Selected Preference to be in focus
     */
    private void checkSelectedItem() {
        // Only multi-pane layouts show a checked row; action headers open no fragment, so this
        // puts the check back on the last fragment header.
        if (this.onIsMultiPane() && this.selectedPosition != -1 && getListView() != null) {
            getListView().setItemChecked(this.selectedPosition, true);
        }
    }

    /**
     * Restarts the screen by finishing it and starting its own intent again, so the new instance
     * runs onCreate and picks the style for the new theme. setFlags replaces any flags the intent
     * already had with NEW_TASK.
     */
    private void recreateIfThemeChanged() {
        if (!ObjectUtils.equal(theme, Preferences.getTheme())) {
            finish();
            final Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * export true means export and false means import; zip picks the backup/restore pair instead,
     * as the backup fragment's four actions show. Nothing happens if the helper is absent.
     */
    protected void startDataTransfer(boolean export, boolean zip) {
        if (exportHelper != null) {
            exportHelper.runExport(this, export, zip);
        }
    }

    public boolean isActivityDestroyed() {
        return destroyed;
    }

    /**
     * PreferenceActivity builds only the fragment classes accepted here, so a new settings
     * fragment needs its own line added to this check.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return SyncPreferenceFragment.class.getName().equals(fragmentName)
                || NotificationPreferenceFragment.class.getName().equals(fragmentName)
                || ReadingPreferenceFragment.class.getName().equals(fragmentName)
                || InterfacePreferenceFragment.class.getName().equals(fragmentName)
                || MemoryPreferenceFragment.class.getName().equals(fragmentName)
                || BackupPreferenceFragment.class.getName().equals(fragmentName)
                || OtherPreferenceFragment.class.getName().equals(fragmentName)
                || AboutFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // The billing helper gets the result first; the superclass handles it only when there is
        // no helper or the helper does not consume it.
        if ((billingHelper == null || !billingHelper.handleActivityResult(requestCode, responseCode, data))) {
            super.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Copies the list prepared in onCreate, which is why the headers must be loaded before
        // super.onCreate runs.
        target.addAll(headers);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        // "light" maps to AppTheme, "dark" maps to AppTheme_Dark, and any other value, null
        // included, falls through to the OLED style. setTheme has to run before super.onCreate so
        // that the window is built with that style.
        theme = Preferences.getTheme();
        int r = R.style.AppTheme_Dark_OLED;
        if (ObjectUtils.equal("light", theme)) {
            r = R.style.AppTheme;
        } else if (ObjectUtils.equal("dark", theme)) {
            r = R.style.AppTheme_Dark;
        }
        setTheme(r);

        loadHeadersFromResource(R.xml.preferences_aheaders, headers);
        applyHeaderIcons(headers);

        // Runs after the headers are ready, because the superclass builds the header list from
        // onBuildHeaders during this call.
        super.onCreate(savedInstanceState);

        destroyed = false;
        // Restores its own state from the bundle; onSaveInstanceState writes it back through
        // saveState.
        exportHelper = new ExportHelper(savedInstanceState);

        // The purchase request answers asynchronously and may do so after onDestroy, so the
        // callback checks the destroyed flag and disposes a result that arrives too late.
        NewsApplication.getInstance(this).getBilling()
                .purchase(
                        new PlatformRegistry.PurchaseRequest().setListener(
                                new PlatformRegistry.ResultListener() {
                                    @Override
                                    public void onResult(PurchaseFlow result) {
                                        if (!isActivityDestroyed()) {
                                            billingHelper = result;
                                        } else if (result != null) {
                                            result.dispose();
                                        }
                                    }
                                }));

        // Moves the original content view (the first child of the content frame) into a vertical
        // LinearLayout, with the toolbar inflated above it.
        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
        final View origView = rootView.getChildAt(0);
        final Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.view_toolbar, null);

        LinearLayout parent = new LinearLayout(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parent.setLayoutParams(params);
        parent.setOrientation(LinearLayout.VERTICAL);

        if (toolbar != null) {
            parent.addView(toolbar);
        }

        // The original view must leave its old parent before it is added to the new layout,
        // because Android rejects adding a view that already has a parent.
        rootView.removeAllViews();
        parent.addView(origView);
        rootView.addView(parent);

        if (toolbar != null) {
            // The toolbar background is taken from the theme's colorPrimary, and the navigation
            // icon acts like the back button.
            toolbar.setBackgroundColor(ThemeUtils.resolveAttributeData(this, R.attr.colorPrimary));
            setToolbar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsActivity.this.onBackPressed();
                }
            });
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The checked row gets checkedColor for its text and a white icon, and every other row
        // uses the theme's primary text colour. The icon for a row is iconResIds.get(position -
        // 1), so row 0 is never swapped; for example, a checked row at position 3 shows
        // ic_notifications_white.
        final int checkedColor = ThemeUtils.getColor(this, R.color.text_color_dark);
        final List<Integer> iconResIds =
                Arrays.asList(R.drawable.ic_more_white, R.drawable.ic_sync_white, R.drawable.ic_notifications_white, R.drawable.ic_pallete_white,
                        R.drawable.ic_reading_white, R.drawable.ic_storage_white, R.drawable.ic_restore_white, R.drawable.ic_build_white,
                        R.drawable.ic_thumb_up_white_24dp, R.drawable.ic_help_white);
        final int defaultColor = ThemeUtils.getColor(this, ThemeUtils.resolveResourceId(this, android.R.attr.textColorPrimary));

        final ListAdapter listAdapter = getListAdapter();

        if (listAdapter != null) {
            setListAdapter(new ListAdapterWrapper(listAdapter) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    ImageView icon = (ImageView) v.findViewById(android.R.id.icon);
                    TextView title = (TextView) v.findViewById(android.R.id.title);
                    TextView summary = (TextView) v.findViewById(android.R.id.summary);

                    // Title and summary colours are set on every bind, so a row that loses the
                    // check returns to defaultColor on the next notifyDataSetChanged.
                    int color = defaultColor;

                    if (position == getListView().getCheckedItemPosition()) {
                        color = checkedColor;
                        if (icon != null && (position - 1 > -1)) {
                            icon.setImageResource(iconResIds.get(position - 1));
                        }
                    }

                    if (title != null) {
                        title.setTextColor(color);
                    }

                    if (summary != null) {
                        summary.setTextColor(color);
                    }

                    return v;
                }
            });
        }

        //noinspection deprecation
        if (onIsMultiPane() && savedInstanceState == null) {
            final Header initialHeader = onGetInitialHeader();
            if (initialHeader != null) {
                this.switchToHeader(initialHeader);
                //noinspection deprecation
                getListView().setItemChecked(this.headers.indexOf(initialHeader), true);
                //noinspection deprecation
                ((ListAdapterWrapper) getListAdapter()).notifyDataSetChanged();
            }
        }

        // On a fresh start the checked row comes from the list itself, where ListView reports -1
        // if none is checked; after recreation it comes from the saved bundle, with -1 when the
        // key is missing.
        if (savedInstanceState == null) {
            selectedPosition = getListView().getCheckedItemPosition();
        } else {
            selectedPosition = savedInstanceState.getInt("com.mirero.news.set_selected_position", -1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marks the activity dead so that a billing result arriving later is disposed; a helper
        // that has already been delivered is released here.
        destroyed = true;
        if (billingHelper != null) {
            billingHelper.dispose();
            billingHelper = null;
        }
    }

    @Override
    public void onHeaderClick(Header target, int position) {
        // The about, share and pro headers do not call super, so no fragment is shown for them and
        // the previous row is checked again; any other header goes to super and records its
        // position.
        if (target.id == R.id.about_page) {
            IntroActivity.start(this);
            // Keep the previously selected header checked
            checkSelectedItem();
        } else if (target.id == R.id.thumb_up) {
            // Opens a chooser that shares a plain-text link to the app's store page, titled with
            // thumb_up_title.
            startActivity(
                    Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                            .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.mirero.news"), getResources()
                            .getString(R.string.thumb_up_title)));
            // Keep the previously selected header checked
            checkSelectedItem();
        } else if (target.id == R.id.header_pro) {
            if (billingHelper == null) {
                DialogUtils.showShortToast(this, R.string.purchase_unsupported);
            } else {
                // Starts a purchase of the first item from getPurchases. A non-null result whose
                // isEmpty() is true shows the success toast; a null result or any other result
                // shows the failure toast.
                billingHelper.launchPurchase(this, CollectionUtils.first(billingHelper.getPurchases()), new PurchaseFlow.FlowCallback() {
                    @Override
                    public void onResult(PurchaseFlow.PurchaseResult result) {
                        DialogUtils.showLongToast(SettingsActivity.this, (result != null && result.isEmpty()) ? R.string.purchase_success
                                : R.string.purchase_failed);
                    }
                });
            }
            // Keep the previously selected header checked
            checkSelectedItem();
        } else {
            // The superclass shows the header's fragment; storing the position keeps the row
            // checked after action headers and across recreation.
            super.onHeaderClick(target, position);
            //Need to record the position of the selected item i.e Preference Fragment
            selectedPosition = position;
        }
        // reset check item icon
        //noinspection deprecation
        ((ListAdapterWrapper) getListAdapter()).notifyDataSetChanged();
    }

    @Override
    public boolean onIsMultiPane() {
        // Two panes are used exactly when ScreenUtils reports a tablet.
        return ScreenUtils.isTablet(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with registration in onResume, so preference changes are only handled while the
        // screen is in the foreground.
        Preferences.unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (exportHelper != null) {
            exportHelper.onPermissionResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checks the theme before listening, which catches a theme change made while this screen
        // was paused.
        recreateIfThemeChanged();
        Preferences.registerListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (exportHelper != null) {
            exportHelper.saveState(outState);
        }
        // Written under the same key that onCreate reads back when restoring.
        outState.putInt("com.mirero.news.set_selected_position", selectedPosition);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only a change to the theme key triggers a restart check; other keys are ignored.
        if (ObjectUtils.equal(key, "com.mirero.news.theme")) {
            recreateIfThemeChanged();
        }
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * Base class for the settings pages: each subclass names its preference XML, and onCreate
     * inflates that XML after setting appComponent. Subclass code that runs after super.onCreate
     * can therefore look up preferences and use appComponent.
     */
    public static abstract class BasePreferenceFragment extends PreferenceFragment {
        protected NewsApplication.AppComponents appComponent;

        protected abstract int getPreferenceXml();

        /**
         * getActivity can return null once the fragment is detached, which is why every caller
         * checks the result for null.
         */
        protected SettingsActivity getSettingsActivity() {
            return (SettingsActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.appComponent = NewsApplication.getInstance(getActivity());
            addPreferencesFromResource(getPreferenceXml());
            this.setHasOptionsMenu(true);
        }
    }

    public static class BackupPreferenceFragment extends BasePreferenceFragment {
        @Override
        protected int getPreferenceXml() {
            return R.xml.preferences_backup;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The four backup actions map to startDataTransfer arguments as export (true, false),
            // import (false, false), backup (true, true) and restore (false, true); each click
            // returns true as handled.
            findPreference("com.mirero.news.export").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity settingsActivity = getSettingsActivity();
                    if (settingsActivity != null) {
                        settingsActivity.startDataTransfer(true, false);
                    }
                    return true;
                }
            });

            findPreference("com.mirero.news.import").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity settingsActivity = getSettingsActivity();
                    if (settingsActivity != null) {
                        settingsActivity.startDataTransfer(false, false);
                    }
                    return true;
                }
            });

            findPreference("com.mirero.news.backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity settingsActivity = getSettingsActivity();
                    if (settingsActivity != null) {
                        settingsActivity.startDataTransfer(true, true);
                    }
                    return true;
                }
            });

            findPreference("com.mirero.news.restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final SettingsActivity settingsActivity = getSettingsActivity();
                    if (settingsActivity != null) {
                        settingsActivity.startDataTransfer(false, true);
                    }
                    return true;
                }
            });
        }
    }

    public static class InterfacePreferenceFragment extends BasePreferenceFragment {
        @Override
        protected int getPreferenceXml() {
            return R.xml.preferences_interface;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The theme preference's default is set to the currently stored theme.
            findPreference("com.mirero.news.theme").setDefaultValue(Preferences.getTheme());
            final EditTextPreference readLinesPreference = (EditTextPreference) findPreference("com.mirero.news.view.read_lines");

            // When the dialog opens, the cursor moves to the end of any existing text; a blank
            // value or a missing edit field is skipped.
            readLinesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    if (!StringUtils.isBlank(readLinesPreference.getText())
                            && readLinesPreference.getEditText() != null) {
                        readLinesPreference
                                .getEditText()
                                .setSelection(readLinesPreference.getText().length());
                    }
                    return true;
                }
            });
        }
    }

    public static class MemoryPreferenceFragment extends BasePreferenceFragment {
        @Override
        protected int getPreferenceXml() {
            return R.xml.preferences_memory;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Parses the new value into the static imageDownloadStrategy. A blank value is
            // ignored, and a parse error is logged; the method still returns true, so the
            // preference stores the new value anyway.
            findPreference("com.mirero.news.download_images_strategy").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        String s = newValue.toString();
                        if (!StringUtils.isBlank(s)) {
                            Preferences.imageDownloadStrategy = Integer.parseInt(s);
                        }
                    } catch (Exception e) {
                        Logger.warn("Error in reading", e);
                    }
                    return true;
                }
            });

            // Trims the cache only when the value is all digits; the change is accepted either
            // way.
            findPreference("com.mirero.news.cache_size").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String v = newValue.toString();
                    if (NumberUtils.isDigitsOnly(v)) {
                        appComponent.getCache().trimCache(Integer.parseInt(v));
                    }
                    return true;
                }
            });
        }
    }

    public static class NotificationPreferenceFragment extends BasePreferenceFragment {
        @Override
        protected int getPreferenceXml() {
            return R.xml.preferences_notification;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // From API level O upward, the ringtone, vibrate and light options stop depending on
            // the enable switch. The enable flag is forced to true, and that switch is removed
            // from the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                findPreference("com.mirero.news.notification.ringtone").setDependency(null);
                findPreference("com.mirero.news.notification.vibrate").setDependency(null);
                findPreference("com.mirero.news.notification.light_flag").setDependency(null);

                if (!Preferences.getBoolean("com.mirero.news.notification.enable", false)) {
                    Preferences.putBoolean("com.mirero.news.notification.enable", true);
                }

                getPreferenceScreen().removePreference(findPreference("com.mirero.news.notification.enable"));
            }
        }
    }

    public static class OtherPreferenceFragment extends BasePreferenceFragment {
        @Override
        protected int getPreferenceXml() {
            return R.xml.prefrences_others;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            findPreference("com.mirero.news.last_read").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Any change to last_read clears the stored open_item.
                    Preferences.putString("com.mirero.news.open_item", null);
                    return true;
                }
            });
            // The auto-closing drawer option is hidden on large tablets.
            if (ScreenUtils.isLargeTablet(getActivity())) {
                getPreferenceScreen().removePreference(findPreference("com.mirero.news.autocloseable_drawer"));
            }
        }
    }

    public static class ReadingPreferenceFragment extends BasePreferenceFragment {
        @Override
        protected int getPreferenceXml() {
            return R.xml.preferences_reading;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The direction list is enabled only while volume swipe is on; its starting state
            // comes from the stored flag (false by default), and the listener keeps it in step
            // with later changes.
            final ListPreference directionPreference = (ListPreference) findPreference("com.mirero.news.volume_swipe.direction");
            findPreference("com.mirero.news.volume_swipe").setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            boolean volSwipePreference = BooleanUtils.isTrue((Boolean) newValue);
                            directionPreference.setEnabled(volSwipePreference);
                            return true;
                        }
                    });

            directionPreference.setEnabled(Preferences.getBoolean("com.mirero.news.volume_swipe", false));
        }
    }

    public static class SyncPreferenceFragment extends BasePreferenceFragment {
        /**
         * Wi-Fi refresh can only be set while the sync interval is positive; zero or any negative
         * value disables it.
         */
        private void updateWifiRefresh(long progress) {
            findPreference("com.mirero.news.wifi_refresh").setEnabled(progress > 0);
        }

        @Override
        protected int getPreferenceXml() {
            return R.xml.preferences_sync;
        }

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final EditTextPreference customIntervalPreference = (EditTextPreference) findPreference("com.mirero.news.sync_interval_custom");
            customIntervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Unparseable text becomes 0, which is passed on as the interval and disables
                    // Wi-Fi refresh; for example, "abc" gives 0.
                    long progress = NumberUtils.parseLongOrDefault(newValue.toString(), 0L);
                    appComponent.getSync().setSyncInterval(progress);
                    updateWifiRefresh(progress);
                    return true;
                }
            });

            customIntervalPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Puts the cursor at the end of the existing custom value when its dialog
                    // opens.
                    if (!StringUtils.isBlank(customIntervalPreference.getText()) && customIntervalPreference.getEditText() != null) {
                        customIntervalPreference.getEditText().setSelection(customIntervalPreference.getText().length());
                    }
                    return true;
                }
            });

            ListPreference intervalPreference = (ListPreference) findPreference("com.mirero.news.sync_interval");
            intervalPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The list value -2 enables the custom field and takes the interval from its
                    // text; any other value disables that field and is used directly. For example,
                    // choosing -2 with custom text "30" sets the interval to 30 and enables Wi-Fi
                    // refresh.
                    long progress = Long.parseLong(newValue.toString());

                    // -2 selects the custom interval
                    if (progress == -2L) {
                        customIntervalPreference.setEnabled(true);
                        progress = NumberUtils.parseLongOrDefault(customIntervalPreference.getText(), 0L);
                    } else {
                        customIntervalPreference.setEnabled(false);
                    }

                    appComponent.getSync().setSyncInterval(progress);

                    updateWifiRefresh(progress);
                    return true;
                }
            });

            // Sets the starting enabled states the same way the listener does, but without calling
            // setSyncInterval.
            final long initValue = Long.parseLong(intervalPreference.getValue());
            long longInitValue = initValue;

            if (initValue == -2L) {
                customIntervalPreference.setEnabled(true);
                longInitValue = NumberUtils.parseLongOrDefault(customIntervalPreference.getText(), 0L);
            } else {
                customIntervalPreference.setEnabled(false);
            }

            updateWifiRefresh(longInitValue);
        }
    }
}
