/*
 * Hosts a tabbed pager for managing news feeds in one of three modes: a single groups page, a
 * single page for a new feed, or an edit page, a filter list and groups for an existing feed uri.
 * The static starters pack an "_info" bundle, and onCreate reads it to pick the mode. The nested
 * adapter builds that page list, or reuses fragments restored from saved state.
 * onSaveInstanceState writes the tab index, the added fragments and the ExportHelper state under
 * the keys that onCreate and restoreFragments read back. The options menu opens a choice dialog
 * that sends import or export to the ExportHelper, which also receives permission results.
 */
package com.mirero.news.presentation.activity.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.mirero.news.R;
import com.mirero.utils.presentation.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AppRater;
import unnamed.BaseFragment;
import unnamed.BaseThemedActivity;
import unnamed.ChoiceDialogs;
import unnamed.CollectionUtils;
import unnamed.ExportHelper;
import unnamed.FeedEditFragment;
import unnamed.FilterListFragment;
import unnamed.GroupsFragment;
import unnamed.ItemDialog;
import unnamed.MessageResolver;
import unnamed.NavigatorProvider;
import unnamed.NewsUris;
import unnamed.ThemeUtils;

public class ControllerActivity extends BaseThemedActivity {
    private ViewPager viewPager;
    private ControllerPagesAdapter pagesAdapter;
    private ExportHelper feedTransfer;

    /**
     * Opens groups-only mode; onCreate reads the "sh_gr" flag only when the bundle holds no
     * "uri_info". A null context does nothing.
     */
    public static void start(Context context) {
        if (context != null) {
            Bundle extras = new Bundle();
            extras.putBoolean("sh_gr", true);
            context.startActivity(new Intent(context, ControllerActivity.class)
                    .putExtra("_info", extras));
        }
    }

    /**
     * Opens the three-page mode for an existing feed. The adapter passes the id taken from this
     * uri to Long.parseLong, so a non-numeric id throws NumberFormatException. A null uri falls
     * back to new-feed mode, because no "sh_gr" flag is set.
     */
    public static void startWithUri(Context context, Uri feedUri) {
        if (context != null) {
            Bundle data = new Bundle();
            data.putParcelable("uri_info", feedUri);
            context.startActivity(new Intent(context, ControllerActivity.class).putExtra("_info", data));
        }
    }

    /**
     * Sends no "_info" extra, so onCreate sees null extras and shows the single new-feed page.
     */
    public static void startForResult(BaseThemedActivity context, int requestCode) {
        if (context != null) {
            context.startActivityForResult(new Intent(context, ControllerActivity.class), requestCode);
        }
    }

    /**
     * Only fragments that are non-null and added get stored, each under "mirero.fragments." plus
     * its index. "count" is the full list size, so a skipped slot is simply missing and
     * restoreFragments drops it.
     */
    private void saveFragments(Bundle state) {
        final List f = pagesAdapter.getFragments();

        for (int i = 0; i < f.size(); i++) {
            BaseFragment fragment = (BaseFragment) f.get(i);
            if (fragment != null && fragment.isAdded()) {
                getSupportFragmentManager()
                        .putFragment(state, "mirero.fragments." + i, fragment);
            }
        }

        state.putInt("count", f.size());
    }

    /**
     * Returns null on a fresh start. Otherwise it fetches indices 0 to count-1, with count
     * defaulting to 1, and skips any slot that returns null. For example, if count is 3 and slot 1
     * was never stored, the list holds two fragments. If the list comes back empty, the adapter
     * builds new pages instead.
     */
    private List<NavigatorProvider> restoreFragments(Bundle state) {
        if (state == null) {
            return null;
        }

        final int fc = state.getInt("count", 1);

        List<NavigatorProvider> f = new ArrayList<>(fc);
        for (int i = 0; i < fc; i++) {
            NavigatorProvider fr = (NavigatorProvider) getSupportFragmentManager()
                    .getFragment(state, "mirero.fragments." + i);
            if (fr != null) {
                f.add(fr);
            }
        }

        return f;
    }

    /**
     * Posting defers the menu rebuild until after the current message, here the rest of onCreate,
     * has finished.
     */
    private void invalidateOptionsMenuLater() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A feed uri takes precedence: "sh_gr" is read only when no uri was passed.
        Bundle extras = getIntent().getBundleExtra("_info");

        Uri feedUri = null;
        boolean showGroups = false;

        if (extras != null) {
            feedUri = extras.getParcelable("uri_info");
            if (feedUri == null) {
                showGroups = extras.getBoolean("sh_gr");
            }
        }

        viewPager = (ViewPager) findViewById(R.id.control_pager);
        SlidingTabLayout plt = (SlidingTabLayout) findViewById(R.id.tabs);

        plt.setTextColor(Color.WHITE);
        plt.setBackgroundColor(
                ThemeUtils.resolveAttributeData(this, R.attr.colorPrimary)
        );

        // Saved fragments come first. Fresh pages are built only when nothing usable was restored,
        // so tabs recreated after a rotation keep their state.
        pagesAdapter = new ControllerPagesAdapter(
                this,
                getSupportFragmentManager(),
                restoreFragments(savedInstanceState),
                feedUri,
                showGroups);

        final int pageCount = pagesAdapter.getCount();
        viewPager.setAdapter(pagesAdapter);
        // The limit equals the page count, so every page stays alive while swiping. With three
        // pages the limit is 3, and the edit and filter pages keep unsaved input.
        viewPager.setOffscreenPageLimit(pageCount);
        plt.setDistributeEvenly(true);
        plt.setViewPager(viewPager);

        plt.setSelectedIndicatorColors(getResources().getColor(R.color.accept_color));
        int currentPage = 0;

        // Both single-page modes hide the tab strip. Only feed mode restores the saved "index",
        // because the other modes have only page 0.
        if (feedUri == null) {
            // new or group
            plt.setVisibility(View.GONE);
            setTitle(showGroups ? R.string.groups_management : R.string.new_channel);
        } else {
            if (savedInstanceState != null) {
                currentPage = savedInstanceState.getInt("index");
            }
            setTitle(R.string.management_feed);
        }

        plt.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Hides the soft keyboard on each page change, so a keyboard opened on one page
                // does not cover the next.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // hide the soft keyboard
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            }
        });

        viewPager.setCurrentItem(currentPage);
        pagesAdapter.notifyDataSetChanged();

        // On a fresh start savedInstanceState is null, and the helper is given that null.
        feedTransfer = new ExportHelper(savedInstanceState);

        invalidateOptionsMenuLater();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.clear();

        getMenuInflater().inflate(R.menu.file_export_import_menu, menu);

        // Only ids 1 and 2 act: 1 calls startExport with false, which is import, and 2 calls it
        // with true. The close entry and any other id do nothing here.
        final ItemDialog dialog = ChoiceDialogs.createDialog(this,
                Arrays.asList(
                        new int[]{R.string.close_context_menu, R.drawable.ic_clear_white_24dp},
                        new int[]{R.string.import_feeds, R.drawable.ic_arrow_upward_white_24dp, 1},
                        new int[]{R.string.export_feeds, R.drawable.ic_arrow_downward_white_24dp, 2}
                ),
                new ChoiceDialogs.ItemSelectListener() {
                    private void runImportExport(boolean export) {
                        if (feedTransfer != null) {
                            feedTransfer.startExport(ControllerActivity.this, export);
                        }
                    }

                    @Override
                    public void onItemSelected(int position, long id) {
                        if (id == 1) {
                            runImportExport(false);
                        } else if (id == 2) {
                            runImportExport(true);
                        }
                    }
                });

        // findItem returns null if the inflated menu lacks R.id.context_menu, and setting the
        // listener would then throw.
        menu.findItem(R.id.context_menu).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dialog.show(getSupportFragmentManager(), ItemDialog.TAG);
                return true;
            }
        });

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (feedTransfer != null) {
            // Passes the grant results to the helper, so it can continue the transfer that asked
            // for the permissions.
            feedTransfer.onPermissionResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The index is restored only in feed mode. saveFragments writes the fragment keys and
        // "count" that restoreFragments reads.
        outState.putInt("index", viewPager.getCurrentItem());
        saveFragments(outState);
        if (feedTransfer != null) {
            feedTransfer.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppRater.maybeShow(this);
    }

    /**
     * Pages are NavigatorProvider objects that are also Fragments; getItem and getPageTitle depend
     * on both roles, and each cast fails otherwise.
     */
    static class ControllerPagesAdapter extends FragmentStatePagerAdapter {
        private List<NavigatorProvider> fragments;
        private MessageResolver titleProvider;

        public ControllerPagesAdapter(
                Context context,
                FragmentManager fm,
                List<NavigatorProvider> savedFragments,
                Uri feedUri,
                boolean showGroups) {
            super(fm);

            titleProvider = new MessageResolver(context);

            // Example: with feedUri null and showGroups false, the list holds one
            // FeedEditFragment. With a feed uri it holds edit, filters and groups, so the pager
            // shows three tabs.
            if (!CollectionUtils.isEmpty(savedFragments)) {
                fragments = savedFragments;
            } else {
                fragments = new ArrayList<>();
                if (showGroups) {
                    fragments.add(GroupsFragment.newInstance());
                } else {
                    fragments.add(FeedEditFragment.newInstance(feedUri));
                    if (feedUri != null) {
                        // The feed id from the uri is parsed to a long to build that feed's
                        // filters uri.
                        fragments.add(FilterListFragment.newInstance(NewsUris.getFeedFiltersUriById(
                                        Long.parseLong(NewsUris.getFeedIdFromUri(feedUri)))
                        ));
                        fragments.add(GroupsFragment.newInstance());
                    }
                }
            }
        }

        protected List<NavigatorProvider> getFragments() {
            return fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is taken from each fragment's own title message, so the tab text follows
            // the page order in the list.
            return titleProvider.resolve(getFragments().get(position).getTitleMessage());
        }
    }
}
