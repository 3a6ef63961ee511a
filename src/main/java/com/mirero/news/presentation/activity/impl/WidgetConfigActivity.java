/*
 * Lets the user configure a home-screen news widget before it is placed. It reads the widget id
 * from the launching intent and loads the feed list through a cursor loader. On the button press
 * it writes the chosen theme, font size, image flag, feeds, transparency and name into preferences
 * keyed by that id. The inner ConfigViews holder keeps the views plus the live font size, alpha
 * value and the feed id array built from the cursor. That array must be filled by loadFeedTitles
 * before getCheckedFeedIds can map checked rows back to feed ids. A successful save returns
 * RESULT_OK with the id, refreshes the widget and closes the screen.
 */
package com.mirero.news.presentation.activity.impl;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirero.news.R;
import com.mirero.news.presentation.widget.NewsWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.BaseThemedActivity;
import unnamed.CollectionUtils;
import unnamed.DialogUtils;
import unnamed.Notifier;
import unnamed.NewsUris;
import unnamed.Prefs;
import unnamed.StringUtils;
import unnamed.ThemeUtils;


public class WidgetConfigActivity extends BaseThemedActivity implements LoaderManager.LoaderCallbacks {

    /**
     * Id of the widget being configured, read from the launching intent; it prefixes every
     * preference key written on save.
     */
    private int widgetId;
    private ConfigViews configViews;

    @Override
    protected void onActivityReady(Bundle savedInstanceState) {
        super.onActivityReady(savedInstanceState);
        // Set the cancelled result first, so leaving the screen any way other than a successful
        // save reports the widget configuration as cancelled to the host.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Start from the invalid id so a missing extras bundle and a missing id extra are treated
        // the same way.
        widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // Any "selected" event whose priority is not LOW shows a toast and closes the screen
        // without saving, leaving the cancelled result in place.
        getServices().subscribe("selected", new Notifier.Listener() {
            @Override
            public void onEvent(Notifier.Priority priority) {
                if (!Notifier.Priority.LOW.equals(priority)) {
                    DialogUtils.showLongToast(getApplicationContext(), R.string.widget_unavailable);
                    WidgetConfigActivity.this.finish();
                }
            }
        });

        configViews = new ConfigViews(this);
        // Multiple choice mode lets the list keep a set of checked positions, which
        // getCheckedFeedIds reads back on save.
        configViews.feedsList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // Update widget
        configViews.feedsFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean withTheme = configViews.themeCheck.isChecked();
                float fontSize = configViews.fontSize;
                boolean withImages = configViews.withImagesCheck.isChecked();
                int transparency = configViews.alpha;
                String widgetName = configViews.nameEdit.getText().toString();
                // A blank name is stored as null rather than as an empty or whitespace string.
                if (StringUtils.isBlank(widgetName)) {
                    widgetName = null;
                }

                // With "all feeds" checked, the feed ids are saved as null; otherwise at least one
                // checked feed is required, and the screen stays open with a hint toast if none is
                // checked.
                if (configViews.allFeedsCheck.isChecked()) {
                    saveWidgetSettings(withTheme, fontSize, withImages, null, transparency, widgetName);
                } else {
                    String checkedIds = configViews.getCheckedFeedIds();
                    if (!StringUtils.isBlank(checkedIds)) {
                        saveWidgetSettings(withTheme, fontSize, withImages, checkedIds, transparency, widgetName);
                    } else {
                        // no checked items
                        DialogUtils.showShortToast(WidgetConfigActivity.this, R.string.please_select_feeds);
                    }
                }
            }

            // Writes each setting under the widget id followed by a suffix, passing true as the
            // third argument each time. It then returns RESULT_OK with the widget id, pushes an
            // immediate update to the widget and finishes. The font size is truncated to int, so
            // the seek-bar range 14 to 24 is stored exactly.
            private void saveWidgetSettings(boolean withTheme, float fontSize, boolean withImages, String feedsIds,
                                            int alpha, String name) {
                Prefs.putBoolean(widgetId + ".theme", withTheme, true);
                Prefs.putInt(widgetId + ".fontSize", (int)fontSize, true);
                Prefs.putString(widgetId + ".feedsIds", feedsIds, true);
                Prefs.putBoolean(widgetId + ".images", withImages, true);
                Prefs.putInt(widgetId + ".aplha", alpha, true);
                Prefs.putString(widgetId + ".name", name, true);

                // OK. Exit now
                setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));

                // The update runs after the preferences are written, so the widget renders with
                // the new settings.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                NewsWidget.updateWidget(getApplicationContext(), appWidgetManager, widgetId);

                finish();
            }
        });

        // While "all feeds" is checked, the list is dimmed to half opacity and disabled, since its
        // selection is ignored on save.
        configViews.allFeedsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    configViews.feedsList.setAlpha(0.5f);
                    configViews.feedsList.setEnabled(false);
                } else {
                    configViews.feedsList.setAlpha(1f);
                    configViews.feedsList.setEnabled(true);
                }
            }
        });

        configViews.fontSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The font size is the default 14 plus the seek progress of 0 to 10; for example,
                // progress 3 gives 17, which is applied to the preview text at once.
                configViews.fontSize = configViews.defaultFontSize + progress;
                configViews.exampleText.setTextSize(configViews.fontSize);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // A hardware layer on the label keeps the frequent alpha changes from the seek bar cheap
        // to redraw.
        ViewCompat.setLayerType(configViews.alphaLabel, ViewCompat.LAYER_TYPE_HARDWARE, null);

        configViews.alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the 0 to 100 percent progress onto a 0 to 255 alpha with integer division;
                // for example, progress 50 gives 12750 / 100 = 127.
                configViews.alpha = progress * 255 / 100;

                configViews.alphaLabel.setAlpha(progress / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // These calls run after the listener is attached, so setProgress(100) fires it and sets
        // alpha to 255 and the label to full opacity; without them the stored alpha would stay 0.
        configViews.alphaSeek.setMax(100);
        configViews.alphaSeek.setProgress(100);

        configViews.themeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configViews.applyTheme(isChecked);
            }
        });

        // Apply the colours once for the checkbox's initial state, because the listener only fires
        // on later changes.
        configViews.applyTheme(configViews.themeCheck.isChecked());

        // Controls stay disabled behind the progress bar until showFeeds receives the cursor from
        // loader 1.
        configViews.showLoading();
        getSupportLoaderManager().initLoader(1, null, this);
    }

    /**
     * Ignores other loaders and a null cursor. An empty feed list forces "all feeds" on and locks
     * it, because there is nothing to pick. Otherwise titles are shown in a checkable list whose
     * rows are coloured white or black to match the current theme checkbox.
     */
    public void showFeeds(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() != 1 || cursor == null) {
            return;
        }
        configViews.hideLoading();
        List<String> feedTitles = configViews.loadFeedTitles(cursor);
        if (CollectionUtils.isEmpty(feedTitles)) {
            configViews.allFeedsCheck.setChecked(true);
            configViews.allFeedsCheck.setEnabled(false);
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, feedTitles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView)view).setTextColor(configViews.themeCheck.isChecked() ? Color.WHITE : Color.BLACK);

                    return view;
                }
            };
            configViews.feedsList.setAdapter(adapter);
        }
    }


    @Override
    protected boolean applyOrientation() {
        return false;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_widget_config;
    }


    /**
     * Only loader id 1 is supported. It queries feed id, title and link, ordered by channel_order
     * descending, which sets the row order that feedIds and list positions share.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id != 1) {
            return null;
        }
        return new CursorLoader(
                                // context
                                this,
                                // url
                                NewsUris.getFeedsUri(),
                                // projection
                                new String[]{"_id", "channel_title", "channel_link"},
                                // selection
                                null,
                                // selection args
                                null,
                                // sort order
                                "channel_order DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        showFeeds(loader, (Cursor)data);
    }

    /**
     * Clears the cached feed ids and detaches the adapter so no list row refers to the released
     * cursor.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() != 1) {
            return;
        }
        configViews.loadFeedTitles(null);
        configViews.feedsList.setAdapter(null);
    }

    /**
     * Whatever theme id is requested, AppTheme is applied instead.
     */
    @Override
    public void setTheme(int resId) {
        super.setTheme(R.style.AppTheme);
    }


    /**
     * Holds the screen's views and the state shared between the listeners and the save handler:
     * current font size, alpha and the feed ids indexed by list position.
     */
    class ConfigViews {
        // views
        private ListView feedsList;
        private TextView emptyView;
        private CheckBox allFeedsCheck;
        private FloatingActionButton feedsFab;
        private ProgressBar progressBar;
        private SeekBar fontSeek;
        private TextView exampleText;
        private CheckBox themeCheck;
        private CheckBox withImagesCheck;
        private SeekBar alphaSeek;
        private TextView alphaLabel;
        private EditText nameEdit;
        private TextView settingsLabel;
        private TextView feedAddressLabel;

        /**
         * Font size in the preview's text units; fontSize is always defaultFontSize plus the font
         * seek progress.
         */
        private float defaultFontSize;
        private float fontSize;
        /**
         * Widget alpha from 0 to 255, derived from the alpha seek bar.
         */
        private int alpha;
        /**
         * Feed ids in cursor order, so index i matches list position i; null when no feeds are
         * loaded.
         */
        private long[] feedIds;

        public ConfigViews(BaseThemedActivity activity) {
            feedsList = (ListView)activity.findViewById(R.id.feeds_list);
            emptyView = (TextView)activity.findViewById(android.R.id.empty);
            feedsList.setEmptyView(emptyView);

            allFeedsCheck = (CheckBox)activity.findViewById(R.id.all_feeds);
            feedsFab = (FloatingActionButton)activity.findViewById(R.id.feeds_fab);
            progressBar = (ProgressBar)activity.findViewById(R.id.progressBar);
            fontSeek = (SeekBar)activity.findViewById(R.id.seek);
            exampleText = (TextView)activity.findViewById(R.id.text_example);
            themeCheck = (CheckBox)activity.findViewById(R.id.theme);
            withImagesCheck = (CheckBox)activity.findViewById(R.id.withImages);
            alphaSeek = (SeekBar)activity.findViewById(R.id.seekAlpha);
            alphaLabel = (TextView)activity.findViewById(R.id.alphaLabel);
            nameEdit = (EditText)activity.findViewById(R.id.name);
            settingsLabel = (TextView)activity.findViewById(R.id.settings);
            feedAddressLabel = (TextView)activity.findViewById(R.id.feed_address_label);

            // Default size 14 with a maximum progress of 10 gives a selectable range of 14 to 24.
            defaultFontSize = 14;
            fontSize = defaultFontSize;
            exampleText.setTextSize(defaultFontSize);
            fontSeek.setMax(10);

            progressBar.setVisibility(View.GONE);
        }

        private void setControlsEnabled(boolean value) {
            feedsList.setEnabled(value);
            allFeedsCheck.setEnabled(value);
            feedsFab.setEnabled(value);
            fontSeek.setEnabled(value);
            exampleText.setEnabled(value);
            themeCheck.setEnabled(value);
            withImagesCheck.setEnabled(value);
            alphaSeek.setEnabled(value);
            alphaLabel.setEnabled(value);
            nameEdit.setEnabled(value);
        }

        /**
         * Rebuilds feedIds as a side effect and returns titles in the same order. A null or empty
         * cursor yields an empty list and null ids. For each row, a blank channel title falls back
         * to the channel link.
         */
        public List<String> loadFeedTitles(Cursor cursor) {
            List<String> feedTitles;
            if (cursor == null || cursor.getCount() <= 0) {
                feedIds = null;
                feedTitles = Collections.emptyList();
            } else {
                feedIds = new long[cursor.getCount()];
                feedTitles = new ArrayList<String>(feedIds.length);

                int columnIdIdx = cursor.getColumnIndex("_id");
                int columnTitleIdx = cursor.getColumnIndex("channel_title");
                int columnLinkIdx = cursor.getColumnIndex("channel_link");

                for (int i = 0; i < feedIds.length; i++) {
                    // A row the cursor cannot move to adds no title and leaves its id slot at 0.
                    if (cursor.moveToPosition(i)) {
                        feedIds[i] = cursor.getLong(columnIdIdx);
                        String title = cursor.getString(columnTitleIdx);
                        if (StringUtils.isBlank(title)) {
                            title = cursor.getString(columnLinkIdx);
                        }
                        feedTitles.add(title);
                    }
                }
            }
            return feedTitles;
        }


        public void showLoading() {
            progressBar.setVisibility(View.VISIBLE);
            setControlsEnabled(false);
        }

        /**
         * Sets the content background from the dark or light colour resource and the foreground
         * text to white or black. If an adapter is present, it is notified so the visible rows
         * rebind with the new colour.
         */
        public void applyTheme(boolean dark) {
            int windowBackgroundId = dark ? R.color.background_dark : R.color.background_light;
            View content = getWindow().getDecorView().findViewById(android.R.id.content);
            content.setBackgroundColor(ThemeUtils.getColor(getApplicationContext(), windowBackgroundId));

            int foregroundColor = dark ? Color.WHITE : Color.BLACK;
            emptyView.setTextColor(foregroundColor);
            allFeedsCheck.setTextColor(foregroundColor);
            exampleText.setTextColor(foregroundColor);
            themeCheck.setTextColor(foregroundColor);
            withImagesCheck.setTextColor(foregroundColor);
            settingsLabel.setTextColor(foregroundColor);
            feedAddressLabel.setTextColor(foregroundColor);
            alphaLabel.setTextColor(foregroundColor);
            if (feedsList.getAdapter() != null) {
                ((ArrayAdapter)feedsList.getAdapter()).notifyDataSetChanged();
            }
            nameEdit.setTextColor(foregroundColor);
            nameEdit.setHintTextColor(ThemeUtils.getColor(getApplicationContext(), R.color.smock));
        }

        public void hideLoading() {
            progressBar.setVisibility(View.GONE);
            setControlsEnabled(true);
        }

        /**
         * Joins the feed ids of checked positions with commas; for example, ids 7, 3, 9 with
         * positions 0 and 2 checked give "7,9". Null comes back when nothing was ever toggled. An
         * empty string comes back when every toggled row ends unchecked, which the caller's blank
         * check catches.
         */
        public String getCheckedFeedIds() {
            String checkedIds;
            int size = feedsList.getCount();
            SparseBooleanArray checkedItems = feedsList.getCheckedItemPositions();
            if (checkedItems == null || checkedItems.size() == 0) {
                checkedIds = null;
            } else {
                StringBuilder result = new StringBuilder();
                boolean first = true;
                for (int i = 0; i < size; i++) {
                    // Positions index straight into feedIds, so this relies on the adapter rows
                    // having been built from the same cursor as feedIds.
                    if (checkedItems.get(i, false)) {
                        if (!first) {
                            result.append(",");
                        }
                        first = false;
                        result.append(feedIds[i]);
                    }
                }
                checkedIds = result.toString();
            }
            return checkedIds;
        }
    }
}
