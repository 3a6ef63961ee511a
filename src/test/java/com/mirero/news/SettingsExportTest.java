/*
 * Robolectric tests that drive the settings screens the way a user does and check what the content
 * provider holds afterwards. setUp points external storage at a fresh temporary folder and runs
 * background tasks inline, so each test sees only its own files. The store is seeded through the
 * content resolver, and results are compared as sorted sets of strings built from query rows, so
 * row order never matters. The screen helpers build on each other: openHeader opens a settings
 * screen, click fires one of its preferences, openFileManager follows the backup screen into the
 * file manager, and export and importFile work that manager.
 */
package com.mirero.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mirero.news.domain.export.type.SerializationPlan;
import com.mirero.news.presentation.activity.impl.ControllerActivity;
import com.mirero.news.presentation.activity.impl.SettingsActivity;
import com.mirero.news.presentation.activity.impl.SingleFragmentActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import unnamed.Entry;
import unnamed.FileManagerFragment;
import unnamed.NewsUris;
import unnamed.ThemeUtils;

/**
 * Settings as the user reaches them: header list, preference screens, the file manager that the
 * backup screen opens, and the rate dialog that the app configures at start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsExportTest {
    /**
     * Every preference key looked up or set here is prefixed with this, so "sync_interval" becomes
     * "com.mirero.news.sync_interval".
     */
    private static final String K = "com.mirero.news.";

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so files exported in one
     * test never show in another test's file list.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ContentResolver resolver;
    private File storage;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The export helper asserts that the file manager opens at this folder, so it must be the
        // external storage directory set on the next line.
        storage = tmp.newFolder("sdcard");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // doInBackground runs at once; progress and result still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- store ----

    private long insert(Uri uri, Object... kv) {
        // kv alternates column name and value; an odd count throws ArrayIndexOutOfBoundsException
        // at kv[i + 1].
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            // Every value is stored as its string form, so 1 is put as "1" and 1000L as "1000".
            values.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        // The new row's id comes from the last segment of the returned uri, so an insert returning
        // ".../12" gives 12; a null uri throws NullPointerException.
        return Long.parseLong(resolver.insert(uri, values).getLastPathSegment());
    }

    private void seedStore() {
        // Seeds one group, "Tech", which owns a filter and Feed A; Feed B has no parent. Three
        // news rows follow: a/1 is a favourite, b/2 carries the tag, and b/3 is neither.
        // groupsFeedsFilters then yields five entries: the group, two feeds and two filters.
        long tech = insert(NewsUris.getGroupsUri(true), "channel_title", "Tech", "channel_error", Entry.EntryState.ACTIVE.getCode(), "fulltext", 1);
        insert(NewsUris.getGroupFiltersUri(tech), "pattern", "ads", "is_regex", 0, "is_allow", 0, "is_applied_to_title", 1, "filter_order", 0, "feed_id", tech);
        // Every feed insert goes through this uri, which adds the auto_synchronize=false query
        // parameter.
        Uri feeds = NewsUris.appendQueryParam(NewsUris.getFeedsUri(), "auto_synchronize", "false");
        long a = insert(feeds, "channel_title", "Feed A", "channel_link", "http://a.example/rss", "channel_error", Entry.EntryState.RUNNING.getCode(), "fulltext", 1, "channel_parent", tech);
        insert(NewsUris.getFeedFiltersUriById(a), "pattern", "sport.*", "is_regex", 1, "is_allow", 1, "is_applied_to_title", 0, "filter_order", 0, "feed_id", a);
        long b = insert(feeds, "channel_title", "Feed B", "channel_link", "http://b.example/rss", "channel_error", Entry.EntryState.RUNNING.getCode(), "fulltext", 0);
        insertNews(a, "http://a.example/1", 1);
        long tagged = insertNews(b, "http://b.example/2", 0);
        insertNews(b, "http://b.example/3", 0);
        insert(NewsUris.getTagsUri(), "tag_name", "later", "tag_order", 0, "news_id", tagged);
    }

    private long insertNews(long feed, String link, int favorite) {
        // The link doubles as the title, and each row gets the same date and is unread; only feed
        // and favourite differ between calls.
        return insert(NewsUris.getNewsUri(), "news_title", link, "news_link", link, "news_date", 1000L, "news_read", 0,
                "news_favorite", favorite, "feed_id", feed);
    }

    private void emptyStore() {
        // Rows are deleted straight in the database file, not through the resolver; the closing
        // assertion checks that the provider then lists no channel rows.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("gnews.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[]{"relation_tag_table", "tag_table", "news_table", "filters_table", "feed_table"}) {
            db.execSQL("DELETE FROM " + table);
        }
        db.close();
        assertTrue(rows(NewsUris.getGroupsUri(false), "channel_title").isEmpty());
    }

    /**
     * With a null projection the query returns every column, and getColumnIndexOrThrow fails on
     * any name the table lacks.
     */
    private List<String> rows(Uri uri, String... columns) {
        List<String> result = new ArrayList<>();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (String column : columns) {
                    // Every column, the last included, is followed by '|', so a single column
                    // "later" gives "later|", and a null value is appended as "null".
                    row.append(c.getString(c.getColumnIndexOrThrow(column))).append('|');
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    /** Groups, feeds under their group, and filters under their owner, by title and link. */
    private TreeSet<String> groupsFeedsFilters() {
        // Maps each channel id to the name other rows use for it: the title for a group row
        // (channel_error "5") and the link for a feed. Feeds name their parent through this map,
        // and filters name their owner.
        Map<String, String> names = new HashMap<>();
        List<String> channels = rows(NewsUris.getGroupsUri(false), "_id", "channel_error", "channel_title", "channel_link", "channel_parent", "fulltext");
        for (String row : channels) {
            // The -1 limit keeps trailing empty fields, so empty columns keep their positions.
            String[] f = row.split("\\|", -1);
            names.put(f[0], "5".equals(f[1]) ? f[2] : f[3]);
        }
        TreeSet<String> result = new TreeSet<>();
        for (String row : channels) {
            String[] f = row.split("\\|", -1);
            // A feed without a parent has channel_parent "null", which matches no key, so it
            // prints "in null", as the backup test expects for Feed B.
            result.add("5".equals(f[1]) ? "group " + f[2] : "feed " + f[2] + " " + f[3] + " in " + names.get(f[4]) + " fulltext " + f[5]);
        }
        for (String row : rows(NewsUris.getFiltersUri(), "feed_id", "pattern", "is_regex", "is_allow", "is_applied_to_title")) {
            String[] f = row.split("\\|", -1);
            // The three flags are joined without spaces: the "ads" filter (is_regex 0, is_allow 0,
            // title 1) prints "001".
            result.add("filter of " + names.get(f[0]) + " " + f[1] + " " + f[2] + f[3] + f[4]);
        }
        return result;
    }

    // ---- screens ----

    private <T> T fragment(List<?> fragments, Class<T> type) {
        // Returns the first fragment of the given type, or null when none matches.
        for (Object f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps a header in the settings list, which shows its screen. */
    private PreferenceFragment openHeader(int headerId) {
        // Each call builds a new SettingsActivity, so the headers never share one activity
        // instance.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every header with a matching id is clicked, not just the first.
            if (((PreferenceActivity.Header) list.getAdapter().getItem(i)).id == headerId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // Idling commits the fragment change the click posts. Headers that start an activity
        // instead, like thumb_up, leave no PreferenceFragment, so null is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(settings.getFragmentManager().getFragments(), PreferenceFragment.class);
    }

    private void click(PreferenceFragment screen, String key) {
        Preference preference = screen.findPreference(K + key);
        // Calls the click listener directly; a missing key or a preference with no listener throws
        // NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** What a ListPreference does when the user picks an entry in its dialog. */
    private void choose(PreferenceFragment screen, String key, String value) {
        ListPreference preference = (ListPreference) screen.findPreference(K + key);
        // callChangeListener is protected and not reachable from here, hence reflection. As with a
        // real pick, the listener can refuse the value, and only an accepted value is stored.
        if ((Boolean) ReflectionHelpers.callInstanceMethod(Preference.class, preference, "callChangeListener",
                ClassParameter.from(Object.class, value))) {
            preference.setValue(value);
        }
        // Lets work posted by the listener run before the test checks, such as the theme test's
        // restart.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The backup screen's export/import/backup/restore opens the file manager. */
    private SingleFragmentActivity openFileManager(String action) {
        // The click must start SingleFragmentActivity; that intent is taken from the shadow and
        // built, so the fragment it carries is what the test then drives.
        click(openHeader(R.id.header_backup), action);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SingleFragmentActivity.class, intent).setup().get();
    }

    private FileManagerFragment manager(SingleFragmentActivity activity) {
        return fragment(activity.getSupportFragmentManager().getFragments(), FileManagerFragment.class);
    }

    /** Export into the folder the file manager shows; returns the file the toast names. */
    private File export(String action) {
        SingleFragmentActivity activity = openFileManager(action);
        View root = manager(activity).getView();
        // The folder shown is checked first, so the file lands in storage and not in some other
        // folder.
        assertEquals(storage.getAbsolutePath(), ((TextView) root.findViewById(R.id.path)).getText().toString());
        root.findViewById(R.id.files_fab).performClick();
        // The export's result reaches the main looper only when it is idled, and that is where the
        // toast is shown.
        shadowOf(Looper.getMainLooper()).idle();
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Exported into " + storage.getAbsolutePath() + "/NewsCracker_"));
        assertTrue(activity.isFinishing());
        // The file is rebuilt from the toast: "Exported into /…/sdcard/NewsCracker_x.json" loses
        // its prefix and leaves the full path.
        return new File(toast.substring("Exported into ".length()));
    }

    /** Picks the file in the file manager's list and imports it. */
    private SingleFragmentActivity importFile(String action, File file) {
        SingleFragmentActivity activity = openFileManager(action);
        View root = manager(activity).getView();
        ListView list = root.findViewById(R.id.files_list);
        // Stays -1 if no list item equals the file name; if several match, the last one wins.
        int position = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are compared with the bare file name, not the path.
            if (file.getName().equals(list.getAdapter().getItem(i))) {
                position = i;
            }
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        root.findViewById(R.id.files_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    // ---- tests ----

    @Test
    public void exportJsonAndOpmlThenImportIntoEmptyStore() {
        seedStore();
        TreeSet<String> expected = groupsFeedsFilters();
        // Checks that the five seeded entries exist before anything is exported.
        assertEquals(5, expected.size());
        for (String format : new String[]{"json", "opml"}) {
            // The format is set before each export, and the file's extension must match it.
            unnamed.Preferences.putString(K + "content_type", format);
            File file = export("export");
            assertTrue(file.getName().endsWith("." + format));
            // The store is emptied between export and import, so the second pass exports what the
            // first import put back and must give the same five entries.
            emptyStore();
            SingleFragmentActivity activity = importFile("import", file);
            assertEquals("Import finished", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertEquals(format, expected, groupsFeedsFilters());
        }
    }

    @Test
    public void fullBackupRestoresGroupsTagsAndNews() {
        seedStore();
        File file = export("backup");
        // A full backup gets the ".ncs" extension, unlike the format exports above.
        assertTrue(file.getName().endsWith(".ncs"));
        emptyStore();
        importFile("restore", file);
        assertEquals("Import finished", ShadowToast.getTextOfLatestToast());
        // The restore must give back the same five entries as seeding: both filter flag strings
        // and Feed B's missing parent.
        assertEquals(new TreeSet<>(List.of("group Tech", "feed Feed A http://a.example/rss in Tech fulltext 1",
                        "feed Feed B http://b.example/rss in null fulltext 0", "filter of Tech ads 001", "filter of http://a.example/rss sport.* 110")),
                groupsFeedsFilters());
        assertEquals(List.of("later|"), rows(NewsUris.getTagsUri(), "tag_name"));
        // only favourite and tagged news are kept in a backup
        assertEquals(new TreeSet<>(List.of("http://a.example/1|", "http://b.example/2|")), new TreeSet<>(rows(NewsUris.getNewsUri(), "news_link")));
        assertEquals(List.of("http://a.example/1|"), rows(NewsUris.getFavoritesUri(), "news_link"));
        assertEquals(List.of("http://b.example/2|"), rows(NewsUris.getTaggedUri(), "news_link"));
    }

    /** A restore over the rows it was taken from puts back the flags, filters, tag order and tag links changed since. */
    @Test
    public void restoreOverTheSameRowsPutsBackWhatChanged() {
        seedStore();
        // The backup is taken first; every later change is made straight in the database so that
        // the restore has something to put back.
        File file = export("backup");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("gnews.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE news_table SET news_favorite = 0");
        db.execSQL("UPDATE filters_table SET is_allow = 1 - is_allow");
        db.execSQL("UPDATE tag_table SET tag_order = 7");
        // Moves the only tag link from b/2 to b/3.
        db.execSQL("UPDATE relation_tag_table SET news_id = (SELECT _id FROM news_table WHERE news_link = 'http://b.example/3')");
        db.close();
        importFile("restore", file);
        assertEquals("Import finished", ShadowToast.getTextOfLatestToast());
        // All favourite flags were cleared, so a/1 being a favourite again comes from the restore.
        assertEquals(List.of("http://a.example/1|"), rows(NewsUris.getFavoritesUri(), "news_link"));
        // is_allow was flipped on both filters; the seeded flag strings show it restored.
        assertTrue(groupsFeedsFilters().containsAll(List.of("filter of Tech ads 001", "filter of http://a.example/rss sport.* 110")));
        assertEquals(List.of("later|0|"), rows(NewsUris.getTagsUri(), "tag_name", "tag_order"));
        // b/2 is tagged again, and the link moved to b/3 stays as well.
        assertEquals(new TreeSet<>(List.of("http://b.example/2|", "http://b.example/3|")), new TreeSet<>(rows(NewsUris.getTaggedUri(), "news_link")));
    }

    @Test
    public void fileNotInTheFormatIsRefused() throws Exception {
        seedStore();
        // The name has a .json extension, but the content is HTML.
        File bad = new File(storage, "broken.json");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("<html>not a feed list</html>".getBytes("UTF-8"));
        }
        SingleFragmentActivity activity = importFile("import", bad);
        assertEquals(app.getString(R.string.data_format_invalid), ShadowToast.getTextOfLatestToast());
        // On refusal the file manager stays open instead of finishing as it does after a good
        // import.
        assertFalse(activity.isFinishing());
    }

    /** Started at a file, the file manager lists that file's folder. */
    @Test
    public void fileManagerStartedAtAFileListsItsFolder() throws Exception {
        File file = new File(storage, "feeds.json");
        assertTrue(file.createNewFile());
        // A bare activity serves as host, so the file manager is reached without the settings
        // screens.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SingleFragmentActivity.startFragment(host, FileManagerFragment.newInstance(false, ".json",
                new SerializationPlan(), file));
        SingleFragmentActivity activity = Robolectric.buildActivity(SingleFragmentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        View root = manager(activity).getView();
        // Given a file, the manager shows the file's parent folder, not the file itself.
        assertEquals(storage.getAbsolutePath(), ((TextView) root.findViewById(R.id.path)).getText().toString());
    }

    /** A restore file holding other objects than a bundle is refused without reading them in. */
    @Test
    public void restoreOfAFileWithoutABundleReadsNoOtherObjects() throws Exception {
        File other = new File(storage, "other.ncs");
        // The file holds a single serialized Note and nothing else.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(other))) {
            out.writeObject(new Note());
        }
        importFile("restore", other);
        // read is set only inside Note.readObject, so false shows the restore never deserialized
        // the object.
        assertFalse(Note.read);
    }

    /**
     * ObjectInputStream calls readObject only when it deserializes a Note, so the static flag
     * records whether that happened.
     */
    static class Note implements Serializable {
        static boolean read;

        private void readObject(ObjectInputStream in) {
            read = true;
        }
    }

    /** Each settings header opens its own screen; "share the app" opens the share chooser. */
    @Test
    public void everyHeaderOpensItsScreen_shareSendsTheStoreLink() {
        // Each row pairs a header id with the fragment class it must show and one key that screen
        // must hold.
        Object[][] headers = {{R.id.header_sync, SettingsActivity.SyncPreferenceFragment.class, "sync_interval"},
                {R.id.header_notification, SettingsActivity.NotificationPreferenceFragment.class, "notification.ringtone"},
                {R.id.header_interface, SettingsActivity.InterfacePreferenceFragment.class, "view.read_lines"},
                {R.id.header_reading, SettingsActivity.ReadingPreferenceFragment.class, "doubleclick"},
                {R.id.header_memory, SettingsActivity.MemoryPreferenceFragment.class, "cache_size"},
                {R.id.header_other, SettingsActivity.OtherPreferenceFragment.class, "last_read"},
                {R.id.header_backup, SettingsActivity.BackupPreferenceFragment.class, "restore"}};
        for (Object[] header : headers) {
            PreferenceFragment screen = openHeader((Integer) header[0]);
            assertTrue(String.valueOf(screen), ((Class<?>) header[1]).isInstance(screen));
            assertNotNull(header[2].toString(), screen.findPreference(K + header[2]));
        }
        // This header shows no screen; it starts a chooser, which is read back from the shadow.
        openHeader(R.id.thumb_up);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the end of the share text is checked: the package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=com.mirero.news"));
    }

    @Test
    public void themeChangeRestartsSettingsInTheNewTheme() {
        PreferenceFragment screen = openHeader(R.id.header_interface);
        SettingsActivity shown = (SettingsActivity) screen.getActivity();
        // The light drawer background is 0xFFFAFAFA and the dark one 0xFF303030; the same
        // attribute read before and after shows the theme really changed.
        assertEquals(0xFFFAFAFA, ThemeUtils.resolveAttributeData(shown, R.attr.drawer_background));
        choose(screen, "theme", "dark");
        // Picking the theme finishes the open screen and starts SettingsActivity again; the new
        // instance must stay open.
        assertTrue(shown.isFinishing());
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(0xFF303030, ThemeUtils.resolveAttributeData(restarted, R.attr.drawer_background));
        assertFalse(restarted.isFinishing());
    }

    @Test
    public void syncIntervalReArmsPeriodicSync() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        PreferenceFragment screen = openHeader(R.id.header_sync);
        choose(screen, "sync_interval", "900");
        // The value is in seconds: 900 becomes an alarm interval of 900 × 1000 = 900_000 ms.
        assertEquals(900_000L, alarms.peekNextScheduledAlarm().interval);
        assertTrue(screen.findPreference(K + "wifi_refresh").isEnabled());
        // "-2" enables the custom interval field, and the alarm is set again with 1_800_000 ms.
        choose(screen, "sync_interval", "-2");
        assertTrue(screen.findPreference(K + "sync_interval_custom").isEnabled());
        assertEquals(1_800_000L, alarms.peekNextScheduledAlarm().interval);
        choose(screen, "sync_interval", "0");
        // "0" leaves no alarm and turns off wifi_refresh.
        assertNull(alarms.peekNextScheduledAlarm());
        assertFalse(screen.findPreference(K + "wifi_refresh").isEnabled());
    }

    /** The rate dialog after 10 launches or 7 days since install, as the feeds screen asks for it at each start. */
    @Test
    public void raterShowsAfterTheLaunchesAndDaysItCounts() {
        // One day is 24 × 3600 × 1000 = 86_400_000 ms.
        long day = 24 * 3600 * 1000L;
        // Starts at 8 launches, so the next two launches are the 9th and 10th.
        rateState(System.currentTimeMillis() - 6 * day, 8);
        assertNull(launchAndOpenFeeds()); // launch 9, day 6
        Dialog dialog = launchAndOpenFeeds(); // launch 10
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.rate_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        // Runs the work the dismiss posts, before the state is reset.
        shadowOf(Looper.getMainLooper()).idle();

        rateState(System.currentTimeMillis() - 8 * day, 0);
        // With the count at 0, only the 8 days since install can bring up the dialog.
        assertNotNull(launchAndOpenFeeds()); // launch 1, day 8
    }

    private Dialog launchAndOpenFeeds() {
        // Clears the recorded dialogs, so a non-null result comes only from this launch.
        ShadowDialog.reset();
        ((NewsApplication) app).onCreate();
        // The application's onCreate is called again and the feeds screen is built anew, as a
        // fresh launch would do.
        Robolectric.buildActivity(ControllerActivity.class).setup();
        return ShadowDialog.getLatestDialog();
    }

    private void rateState(long installDate, int launches) {
        // clear drops every other key in the file first; commit writes at once, so the next launch
        // reads these values.
        app.getSharedPreferences("MireroRate", Context.MODE_PRIVATE).edit().clear()
                .putLong("g_install_date", installDate).putInt("g_launch_times", launches).commit();
    }
}
