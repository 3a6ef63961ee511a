/*
 * Runs a news reader's home screen: a navigation list with three fixed entries (today, favorites,
 * all news), feed groups with their feeds, and tags, next to a news list fragment whose data
 * source follows the chosen entry. Three cursor loaders (id 0 channels, 1 counts, 2 tags) fill the
 * drawer adapter. Once the adapter reports its data loaded, applyCursor restores a selection from
 * preferences or from a feed just created. DrawerNavigation.applySelection turns a (group, child)
 * position into a URI and title for the fragment and writes that position back to preferences.
 * Topic callbacks from the list and context-menu actions on drawer rows go to the news repository,
 * often behind a confirmation dialog.
 */
package com.mirero.news.presentation.activity.impl;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.utils.presentation.view.CrossFadeSlidingPaneLayout;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.h6ah4i.android.widget.advrecyclerview.animator.BaseItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import unnamed.NewsUris;
import unnamed.NewsRepository;
import unnamed.ViewModePreference;
import unnamed.BaseThemedActivity;
import unnamed.SinglePaneActivity;
import unnamed.FeedDrawerAdapter;
import unnamed.NewsListFragment;
import unnamed.TopicSelectionFragment;
import unnamed.TopicActionListener;
import unnamed.Preferences;
import unnamed.SortingHolder;
import unnamed.ThemeUtils;
import unnamed.ObjectUtils;
import unnamed.NumberUtils;
import unnamed.StringUtils;
import unnamed.DialogUtils;
import unnamed.DrawerHelper;
import unnamed.DrawerBuilder;
import unnamed.DoubleBackExit;

public class HomeActivity extends SinglePaneActivity
    implements LoaderManager.LoaderCallbacks, TopicActionListener {

  /**
   * Keys already handled by markShownOnce. The set is static, so a key stays marked for the life
   * of the process, across recreated instances of this activity.
   */
  private static Set<String> shownKeys = new HashSet<String>();
  /**
   * Bundle key for the expandable item manager's saved state, written by
   * DrawerNavigation.saveState and read back in its constructor.
   */
  private static String stateBundleKey = "mngdata";

// For local shared preferences navigator state
  private static String groupPrefKey = "comg";
  /**
   * The four keys below hold the last selection, written at the end of applySelection: group
   * position, child position (-1 for a row that is not a feed), feed id, and group or tag key.
   */
  private static String childPrefKey = "comc";
  private static String childIdPrefKey = "comcid";
  private static String groupIdPrefKey = "comgid";
  /**
   * Built in onActivityReady. Most callbacks null-check it because they can arrive before or after
   * it exists.
   */
  private DrawerNavigation drawerNavigation;
  private DrawerViews drawerViews;
  /**
   * Row the open context menu was built for, set in onCreateContextMenu and read by
   * onContextItemSelected.
   */
  private ContextTarget contextTarget;
  private DoubleBackExit backPressToast;
  /**
   * Id of a feed returned by the add-feed screen; 0 means none. It is cleared only after
   * selectFeed succeeds, so a later load retries it if the feed is not in the drawer yet.
   */
  private long pendingFeedId = 0;

  public static void start(Context context) {
    Intent intent = new Intent(context, HomeActivity.class);
    context.startActivity(intent);
  }

  /**
   * Returns true only on the first call for a given key. For example, the first call with "sync"
   * returns true and later calls return false, which lets startup actions run once per process
   * instead of once per activity creation.
   */
  private static boolean markShownOnce(String key) {
    boolean firstTime = !shownKeys.contains(key);
    if (firstTime) {
      shownKeys.add(key);
    }
    return firstTime;
  }

  /**
   * Reads the saved group or tag key. If reading it as a string throws, the fallback drops the
   * entry and builds "group_" plus the stored number, so a stored 42 becomes "group_42".
   */
  private String getGroupKey() {
    String value;
    try {
      value = Preferences.getString(groupIdPrefKey, null);
    } catch (Exception e) {
      // Older versions stored the group id as a long
      final long oldValue = Preferences.getLong(groupIdPrefKey, 0);
      Preferences.remove(groupIdPrefKey);
      value = "group_" + Long.toString(oldValue);
    }
    return value;
  }

  /**
   * If the string write throws, the entry is removed and written again, so a value stored under
   * another type does not block the save.
   */
  private void saveGroupKey(String value) {
    try {
      Preferences.putString(groupIdPrefKey, value);
    } catch (Exception e) {
      Preferences.remove(groupIdPrefKey);
      Preferences.putString(groupIdPrefKey, value);
    }
  }

  @Override
  public void onTopicClick(long topicId) {
    // An id of 0 is ignored. Otherwise the id is appended as the last path segment of the list's
    // data URI (id 42 adds segment "42"), and the list's selection is cleared before
    // buildSelection is passed to the viewer with that URI.
    if(topicId != 0) {
      NewsListFragment newsListFragment = (NewsListFragment)getFragment();
      if(newsListFragment != null) {
        newsListFragment.clearSelection();
        NewsViewActivity.launch(this, Uri.withAppendedPath(newsListFragment.getDataUri(), Long.toString(topicId)),
                                newsListFragment.buildSelection() );
      }
    }
  }

  @Override
  public void onTopicReadChanged(long topicId, boolean checked) {
    // The repository may be null, in which case the change is dropped without notice.
    NewsRepository repository = getNewsRepository();
    if(repository != null) {
      repository.setNewsReadAsync(NewsUris.getNewsUri(topicId), checked);
    }
  }

  @Override
  public void onTopicFavoriteChanged(long topicId, boolean checked) {
    NewsRepository repository = getNewsRepository();
    if(repository != null) {
      repository.setNewsFavoriteAsync(NewsUris.getNewsUri(topicId), checked);
    }
  }

  @Override
  public void onMarkAllRead(final Uri uri) {
    // Shared by both branches below: it clears the list's selection, then marks everything under
    // uri as read, together with the list's buildSelection result.
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        NewsRepository repository = getNewsRepository();
        NewsListFragment newsListFragment = (NewsListFragment)getFragment();
        if(repository != null && newsListFragment != null) {
          newsListFragment.clearSelection();
          repository.setNewsReadAsync(uri, true, newsListFragment.buildSelection());
        }
      }
    };
    // The question is asked unless turned off, and it is on by default.
    if (Preferences.getBoolean("com.mirero.news.mark_news_as_read.question", true)) {
      LayoutInflater inflater = getLayoutInflater();
      View layout = inflater.inflate(R.layout.checkbox_do_not_show_again, null);

      CheckBox checkBox = (CheckBox) layout.findViewById(R.id.do_not_show_again);
      checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          // Stores the inverse of the box, so ticking "do not show again" writes false and later
          // calls skip the dialog.
          Preferences.putBoolean("com.mirero.news.mark_news_as_read.question", !b);
        }
      });

      DialogUtils.createViewAlertDialog(
          this,
          R.string.mark_as_read_all,
          layout,
          R.string.ok, onClickListener,
          R.string.cancel, null, null);
    } else {
      // When the question is off, the same listener runs at once. It ignores its dialog and which
      // arguments, so null and 0 are harmless.
      onClickListener.onClick(null, 0);
    }
  }

  @Override
  public void onRemoveRead(final Uri uri) {
    // After confirmation, soft-deletes the read news under uri. If no repository is available at
    // that point, nothing happens.
    DialogUtils.createAlertDialog(this,
                                    R.string.remove_read_sum,
                                    R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                        NewsRepository repository = getNewsRepository();
                                        if(repository != null) {
                                          repository.softDeleteReadNewsAsync(uri, true);
                                        }
                                      }
                                    },
                                    R.string.cancel,
                                    null,
                                    null);
  }

  @Override
  protected void onActivityReady(Bundle savedInstanceState) {
    super.onActivityReady(savedInstanceState);

    // Topic selection opens only on the app's first open, and only once per process, even if the
    // activity is recreated.
    if (Preferences.isFirstOpen() && markShownOnce("initial_topics")) {
      SingleFragmentActivity.startFragment(this, TopicSelectionFragment.create());
    }

    // DrawerNavigation is built right after DrawerViews and before any of DrawerViews' listener
    // setters. Those setters write to DrawerNavigation's views, so calling them earlier would fail
    // on a null drawerNavigation.
    drawerViews = new DrawerViews(savedInstanceState);
    drawerNavigation = new DrawerNavigation(savedInstanceState);
    backPressToast = new DoubleBackExit(R.string.press_again_to_close);

    drawerViews.setNewFeedListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isInteractionBlocked()) {
          NewsListFragment newsListFragment = (NewsListFragment) getFragment();
          if(newsListFragment != null) {
            newsListFragment.clearSelection();
          }
          // Request code 1 is the one onActivityResult checks to pick up the created feed's id.
          ControllerActivity.startForResult(HomeActivity.this, 1);
        }
      }
    });

    drawerViews.setEditListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isInteractionBlocked()) {
          // Toggles the drawer's sortable mode and recolors the edit button so its tint shows the
          // new state.
          boolean state = drawerNavigation.feedAdapter.getSortable();
          drawerNavigation.feedAdapter.setSortable(!state);
          drawerNavigation.updateEditTint();
        }
      }
    });

    drawerViews.setSettingsListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!isInteractionBlocked()) {
          NewsListFragment newsListFragment = (NewsListFragment) getFragment();
          if(newsListFragment != null) {
            newsListFragment.clearSelection();
          }
          SettingsActivity.start(HomeActivity.this);
        }
      }
    });

    final ViewModePreference viewModePreference = ViewModePreference.getInstance();
    // The same listener instance is passed back in on each click, so the button keeps working
    // after its icon and description are refreshed for the new mode.
    drawerViews.setViewSettingsButton(viewModePreference.getViewMode(), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewModePreference.ViewMode mode = viewModePreference.cycleViewMode();
        drawerViews.setViewSettingsButton(mode, this);
        NewsListFragment newsListFragment = (NewsListFragment) getFragment();
        if (newsListFragment != null) {
          newsListFragment.setViewMode(mode);
        }
      }
    });

    // Context menus on the list are opened from onFeedLongClick through openContextMenu, which
    // needs this registration.
    registerForContextMenu(drawerNavigation.recyclerView);

    // Loader ids are fixed: 0 channels, 1 counts, 2 tags. onCreateLoader, applyCursor,
    // onLoaderReset and onSharedPreferenceChanged all use these same ids.
    getSupportLoaderManager().initLoader(0, null, this);
    getSupportLoaderManager().initLoader(1, null, this);
    getSupportLoaderManager().initLoader(2, null, this);

    // markShownOnce runs first, so the "sync" key is used up even when refresh on open is off, and
    // turning the setting on later does not refresh until the process restarts.
    if (markShownOnce("sync") && Preferences.getBoolean("com.mirero.news.view.refresh_under_open", false)) {
      NewsApplication.getInstance(this).getSync().refresh();
    }

    if (markShownOnce("notification")) {
      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        // Cancels the notification posted under this tag and id 0, once per process.
        manager.cancel("com.mirero.rnt", 0);
      }
    }
  }

  @Override
  public void onTopicRemove(final long topicId) {
    // After confirmation, clears the news for topicId through the repository.
    DialogUtils.createAlertDialog(this,
                                    R.string.remove_news,
                                    R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog,
                                                          int which) {
                                        NewsRepository repository = getNewsRepository();
                                        if(repository != null) {
                                          repository.clearNewsAsync(NewsUris.getNewsUri(topicId) );
                                        }
                                      }
                                    },
                                    R.string.cancel,
                                    null,
                                    null);
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.activity_home;
  }

  @Override
  protected Fragment createFragment() {
    // Starts on the today URI, which matches group position 0 in applySelection.
    return NewsListFragment.newInstance(NewsUris.getTodayUri());
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only request 1, the add-feed screen, is handled here. Any other request goes to the
    // superclass.
    if (1 == requestCode) {
      if (RESULT_OK == resultCode) {
        // Remember a newly created feed so it gets selected once the drawer data is loaded
        pendingFeedId = intent.getLongExtra("CREATED_FEED_ID", 0L);
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public void onBackPressed() {
    // The order gives precedence: the fragment first, then the base class's own handling, and only
    // then the double-press-to-exit toast.
    if (isFragmentConsumingBack()) {
      return;
    }

    if (consumeBackPress()) {
      return;
    }

    if (backPressToast != null) {
      backPressToast.handleBackPress(this);
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Returns false when no row was recorded, for example when onCreateContextMenu returned
    // without building a target.
    if (contextTarget == null) {
      return false;
    }

    switch (item.getItemId()) {
      case R.id.remove_feed: {
        // Copies the target into a final local so the dialog deletes the row it was opened for,
        // even if another context menu replaces contextTarget before OK is pressed.
        final ContextTarget target = contextTarget;
        DialogUtils.createAlertDialog(this,
                                        R.string.remove_feed_sum,
                                        R.string.ok, new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog,
                                                              int which) {
                                            NewsRepository repository = getNewsRepository();
                                            if(repository != null) {
                                              repository.deleteFeedRowsAsync(NewsUris.getFeedUriById(target.id));
                                              if(drawerNavigation != null) {
                                                // After the feed is deleted, the drawer falls back
                                                // to Today at (0, -1).
                                                drawerNavigation.feedAdapter.setSelection(0, -1);
                                              }
                                            }
                                          }
                                        },
                                        R.string.cancel,
                                        null,
                                        null);
        return true;
      }
      case R.id.delete_tag:{
        final ContextTarget target = contextTarget;
        DialogUtils.createAlertDialog(this,
                                        R.string.delete_tag_sum,
                                        R.string.ok, new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog,
                                                              int which) {
                                            NewsRepository repository = getNewsRepository();
                                            if(repository != null) {
                                              repository.deleteUriRowsAsync(NewsUris.getTagUriById(target.id));
                                              if(drawerNavigation != null && drawerNavigation.feedAdapter != null) {
                                                // After the tag is deleted, the drawer selection
                                                // moves to today at (0, -1).
                                                drawerNavigation.feedAdapter.setSelection(0, -1);
                                              }
                                            }
                                          }
                                        },
                                        R.string.cancel,
                                        null,
                                        null);
        return true;
      }
      case R.id.edit_feed: {
        // Opens the feed editor for the feed's URI, built from its key.
        ControllerActivity.startWithUri(this, NewsUris.getFeedUriById(contextTarget.id));
        return true;
      }
      case R.id.rename_tag: {
        final ContextTarget target = contextTarget;
        // Current tags, captured when the dialog opens, so the duplicate-name check below compares
        // against this list.
        final List<FeedDrawerAdapter.TagItem> tags = drawerNavigation.feedAdapter.getTags();
        View tagNameView = getLayoutInflater().inflate(R.layout.dialog_tag_edit, null);
        final AutoCompleteTextView name = (AutoCompleteTextView) tagNameView.findViewById(R.id.tag_name);
        View tagsSpinner = tagNameView.findViewById(R.id.tags_spinner);
        View speechButton = tagNameView.findViewById(R.id.speech);
        final Context appContext = getApplicationContext();

        // The speech button is shown only when recognition is available. Its result replaces the
        // name field, and the listener is removed again when the dialog is dismissed.
        if (isSpeechAvailable()) {
          BaseThemedActivity.SpeechResultListener fs = new BaseThemedActivity.SpeechResultListener() {
            @Override
            public void onSpeechResult(String result) {
              name.setFocusable(false);
              name.setFocusableInTouchMode(false);
              name.setText(result);
              name.setFocusable(true);
              name.setFocusableInTouchMode(true);
            }
          };
          speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              startSpeechRecognition();
            }
          });
          setSpeechResultListener(fs);
          speechButton.setVisibility(View.VISIBLE);
        } else {
          speechButton.setVisibility(View.GONE);
        }


        name.setText(contextTarget.title);
        name.setSelection(contextTarget.title.length());
        tagsSpinner.setVisibility(View.GONE);
        // The positive button gets a null listener here and a real one in onShow. The real
        // listener replaces the dialog's default click handling, so the dialog stays open on an
        // empty or taken name and closes only through dismiss() after a successful update.
        final AlertDialog dialog =
            new AlertDialog.Builder(this)
                .setView(tagNameView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface d) {
            Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
              private FeedDrawerAdapter.TagItem findTagByName(String name) {
                for (FeedDrawerAdapter.TagItem tag : tags) {
                  // Exact, case-sensitive comparison with each tag title.
                  if (name.equals(tag.getTitle())) {
                    return tag;
                  }
                }
                return null;
              }

              @Override
              public void onClick(View view) {
                final String nameField = name.getText().toString();
                // Rules: a blank name shows a toast, a name equal to any existing tag title shows
                // a toast, and otherwise the new name is written synchronously through the content
                // resolver under the "tag_name" column.
                if (StringUtils.isBlank(nameField)) {
                  DialogUtils.showToast(appContext, R.string.tag_name_empty);
                } else if (findTagByName(nameField) == null) {
                  ContentValues val = new ContentValues();
                  val.put("tag_name", nameField);
                  appContext.getContentResolver().update(NewsUris.getTagUriById(target.id), val, null, null);
                  dialog.dismiss();
                } else {
                  DialogUtils.showToast(appContext, R.string.tag_exist);
                }
              }
            });
          }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            setSpeechResultListener(null);
          }
        });
        dialog.show();
        return true;
      }
      case R.id.setup_group: {
        ControllerActivity.start(this);
        return true;
      }
      case R.id.open_on_start: {
        // Stores the row to open on start as a prefixed string that applyCursor decodes, and turns
        // off reopening the last read item. For example, feed "17" is stored as "feed17", group
        // "5" as "group5", and a fixed entry with no key at position 1 as "code1".
        Preferences.putBoolean("com.mirero.news.last_read", false);
        Preferences.putString("com.mirero.news.open_item",
                              contextTarget.isGroup ? (contextTarget.id != null ? "group" + contextTarget.id :
                                                                                   "code" + contextTarget.position) :
                                                                                   "feed" + contextTarget.id);
        return true;
      }
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(
      ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

    // Nothing is built before the drawer exists, so onContextItemSelected then sees a null or
    // earlier target.
    if (drawerNavigation == null) {
      return;
    }

    if (v.getId() == R.id.recycler_view) {
      // onFeedLongClick sets this tag to {groupPos, childPos} as boxed integers just before it
      // opens the menu.
      Object[] target = (Object[]) drawerNavigation.recyclerView.getTag();
      int groupPos = (Integer) target[0];
      int childPos = (Integer) target[1];
      FeedDrawerAdapter.FeedItem feed = drawerNavigation.feedAdapter.getFeedAt(groupPos, childPos);
      // Checks run in order: a feed row (childPos not -1), then a tag at groupPos, then a feed
      // group, and last the three fixed entries. The first match builds the menu and selects that
      // row.
      if (feed != null && childPos != -1) {
        contextTarget = new ContextTarget();
        contextTarget.isGroup = false;
        contextTarget.title = feed.getTitle();
        contextTarget.id = feed.getKey();
        menu.setHeaderTitle(contextTarget.title);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.feed_menu, menu);
        drawerNavigation.selectItem(groupPos, childPos);
        return;
      }

      FeedDrawerAdapter.TagItem tag = drawerNavigation.feedAdapter.getTagAt(groupPos);
      if (tag != null) {
        contextTarget = new ContextTarget();
        contextTarget.isGroup = false;
        contextTarget.title = tag.getTitle();
        contextTarget.id = tag.getKey();
        menu.setHeaderTitle(contextTarget.title);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.tag_menu, menu);
        drawerNavigation.selectItem(groupPos, -1);
        return;
      }

      FeedDrawerAdapter.FeedGroup group = drawerNavigation.feedAdapter.getGroupAt(groupPos);
      if (group != null) {
        // A group with no key gets no menu and opens the controller screen instead.
        if (group.getKey() == null) {
          ControllerActivity.start(this);
        } else {
          contextTarget = new ContextTarget();
          contextTarget.isGroup = true;
          contextTarget.title = group.getTitle();
          contextTarget.id = group.getKey();
          menu.setHeaderTitle(contextTarget.title);
          MenuInflater menuInflater = getMenuInflater();
          menuInflater.inflate(R.menu.group_menu, menu);
          drawerNavigation.selectItem(groupPos, -1);
        }
        return;
      }

      {
        String name = null;
        // Positions 0 to 2 are the fixed entries. Any other position that matched nothing above
        // opens the controller screen.
        if (groupPos == 0) {
          name = getResources().getString(R.string.today);
        } else if (groupPos == 1) {
          name = getResources().getString(R.string.favorites_news);
        } else if (groupPos == 2) {
          name = getResources().getString(R.string.all_news);
        }

        if (name == null) {
          ControllerActivity.start(this);
          return;
        }

        contextTarget = new ContextTarget();
        contextTarget.isGroup = true;
        contextTarget.title = name;
        // Fixed entries have no id, so their position is kept and "open on start" stores it as
        // "code" plus the position.
        contextTarget.position = groupPos;
        menu.setHeaderTitle(contextTarget.title);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.group_menu, menu);
        // The setup item is hidden for fixed entries.
        menu.findItem(R.id.setup_group).setVisible(false);
        drawerNavigation.selectItem(groupPos, -1);
      }
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Each projection is built from the current sort settings, which is why a change to those
    // settings restarts all three loaders.
    if (id == 0) {
      return new CursorLoader(this, NewsUris.getGroupsUri(false),
                              FeedDrawerAdapter.buildChannelColumns(SortingHolder.getInstance().getFeedGroupSorts()),
                              null, null, "channel_parent ASC , channel_order ASC");
    } else if (id == 1) {
      // The counts query adds the query parameter limit=1. Missing sort values for special ids 1,
      // 2 and 3 default to 1 through orOne.
      return new CursorLoader(this, NewsUris.getNewsUri().buildUpon().appendQueryParameter("limit", "1").build(),
                              FeedDrawerAdapter.buildGroupColumns(orOne(SortingHolder.getInstance().getSpecialSorts().get(1L)),
                                                                  orOne(SortingHolder.getInstance().getSpecialSorts().get(2L)),
                                                                  orOne(SortingHolder.getInstance().getSpecialSorts().get(3L))), null, null, null);
    } else if (id == 2) {
      return new CursorLoader(this, NewsUris.getTagsUri(),
                              FeedDrawerAdapter.buildTagColumns(SortingHolder.getInstance().getTopicGroupSorts()),
                              null, null, "tag_order ASC");
    }
    return null;
  }

  /**
   * Turns a missing sort value into 1, so a map without key 2L gives 1 for that slot.
   */
  private int orOne(Integer v) {
    if (v == null) {
      return 1;
    }
    return v;
  }

  public void applyCursor(Loader<Cursor> loader, Cursor result) {
    if (drawerNavigation != null) {

      // A counts cursor only refreshes the list. Channel and tag cursors can also trigger the
      // selection restore below.
      if (loader.getId() == 1) {
        drawerNavigation.feedAdapter.setCountsCursor(result);
        drawerNavigation.feedAdapter.notifyDataSetChanged();
      } else if (loader.getId() == 0 || loader.getId() == 2) {
        if (loader.getId() == 0) {
          drawerNavigation.feedAdapter.setChannelCursor(result);
        } else {
          drawerNavigation.feedAdapter.setTagCursor(result);
        }

        // Nothing is restored until the adapter reports its data loaded, so a channel cursor that
        // arrives before the tag cursor only stores the cursor.
        if (drawerNavigation.feedAdapter.isDataLoaded()) {
          boolean autoOpened = false;
          // The open-on-start link is read only on the first full load in the process. Later loads
          // skip to the saved-selection branch below.
          if (markShownOnce("pos")) {
            String link = Preferences.getString("com.mirero.news.open_item", null);
            if (link != null) {

              // Prefix decoding: "feed17" selects feed 17, and "group5" selects the group named
              // "5". For "code2", position 2 is selected with child -1. A number that fails to
              // parse, or a code of 0 or less, selects nothing here.
              if (link.startsWith("feed")) {
                final long feedId = NumberUtils.parseLongOrDefault(
                    link.substring("feed".length(), link.length()),
                    0);

                if (feedId != 0) {
                  autoOpened = drawerNavigation.feedAdapter.selectFeed(feedId);
                }
              } else if (link.startsWith("group")) {
                final long groupId = NumberUtils.parseLongOrDefault(
                    link.substring("group".length(), link.length()),
                    0);

                if (groupId != 0) {
                  autoOpened = drawerNavigation.feedAdapter.selectGroupByName(Long.toString(groupId));
                }
              } else if (link.startsWith("code")) {
                final int code = NumberUtils.parseIntOrDefault(
                    link.substring("code".length(), link.length()),
                    -1);

                if (code > 0) {
                  drawerNavigation.feedAdapter.setSelection(code, -1);
                  autoOpened = true;
                }
              }
            }
            // If no link opened anything and reopening the last read item is off, today (0, -1) is
            // selected.
            if (!autoOpened && !Preferences.getBoolean("com.mirero.news.last_read", true)) {
              drawerNavigation.feedAdapter.setSelection(0, -1);
              autoOpened = true;
            }
          }

          if (!autoOpened) {
            // First, try to open pending feed by identifier
            if (pendingFeedId != 0) {
              if (drawerNavigation.feedAdapter.selectFeed(pendingFeedId)) {
                pendingFeedId = 0;
              }
            } else {
              // Try to select last selected feed by identifier
              long lastChildId = Preferences.getLong(childIdPrefKey, 0);
              if (lastChildId > 0) {
                drawerNavigation.feedAdapter.selectFeed(lastChildId);
              } else {
                String groupValue = getGroupKey();

                // Try the saved group, then a tag with that key, then the saved positions
                if (!drawerNavigation.feedAdapter.selectGroupByName(groupValue) &&
                    !drawerNavigation.feedAdapter.selectTagByName(groupValue)) {
                  drawerNavigation.feedAdapter.setSelection(
                      Preferences.getInt(groupPrefKey, 0),
                      Preferences.getInt(childPrefKey, -1));
                }
              }
            }
          }

          // Applies whatever selection the adapter now holds: it sets the fragment's source and
          // writes the position back to preferences.
          drawerNavigation.reloadSelection();
        }
      }
    }
  }

  @Override
  public void onLoadFinished(Loader loader, Object result) {
    applyCursor(loader, (Cursor)result );
  }

  @Override
  public void onLoaderReset(Loader loader) {
    if (loader.getId() == 0) {
      // Each branch drops the adapter's cursor and gives the loader a projection built from the
      // current sort settings.
      drawerNavigation.feedAdapter.setChannelCursor(null);
      ((CursorLoader)loader).setProjection(FeedDrawerAdapter.buildChannelColumns(SortingHolder.getInstance().getFeedGroupSorts()));
    } else if (loader.getId() == 1) {
      drawerNavigation.feedAdapter.setCountsCursor(null);
      ((CursorLoader)loader)
          .setProjection(FeedDrawerAdapter.buildGroupColumns(orOne(SortingHolder.getInstance().getSpecialSorts().get(1L)),
                                                             orOne(SortingHolder.getInstance().getSpecialSorts().get(2L)),
                                                             orOne(SortingHolder.getInstance().getSpecialSorts().get(3L))));
    } else if (loader.getId() == 2) {
      drawerNavigation.feedAdapter.setTagCursor(null);
      ((CursorLoader)loader)
          .setProjection(FeedDrawerAdapter.buildTagColumns(SortingHolder.getInstance().getTopicGroupSorts()));
    }
    drawerNavigation.feedAdapter.notifyDataSetChanged();
  }


  @Override
  public void onResume() {
    super.onResume();
    if (drawerNavigation != null && drawerNavigation.feedAdapter != null) {
      boolean state = Preferences.getBoolean("com.mirero.news.news_amount_frame", true);
      // The list is redrawn only when the stored counts setting differs from the adapter's.
      if (drawerNavigation.feedAdapter.getCountsVisible() != state) {
        drawerNavigation.feedAdapter.setCountsVisible(state);
        drawerNavigation.feedAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (drawerNavigation != null) {
      drawerNavigation.saveState(outState);
    }
  }


  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // A change to the sort types restarts all three loaders, so their projections are rebuilt
    // through onCreateLoader.
    if (ObjectUtils.equal(key, "com.mirero.news.sorting-types")) {
      getSupportLoaderManager().restartLoader(0, null, this);
      getSupportLoaderManager().restartLoader(1, null, this);
      getSupportLoaderManager().restartLoader(2, null, this);
    } else if (ObjectUtils.equal(key, "com.mirero.news.news_amount_frame")){
      if(drawerNavigation != null && drawerNavigation.feedAdapter != null) {
        // Counts are visible by default, the same default used in onResume.
        drawerNavigation.feedAdapter.setCountsVisible(Preferences.getBoolean("com.mirero.news.news_amount_frame", true));
        drawerNavigation.feedAdapter.notifyDataSetChanged();
      }
    }
    // The superclass is called after the local handling for every key.
    super.onSharedPreferenceChanged(sharedPreferences, key);
  }

  @SuppressLint("InflateParams")
  @Override
  protected DrawerHelper createDrawerHelper() {
    // A helper is built only when the layout has no recycler_view at this point, and the drawer's
    // content view is then inflated here. Otherwise this returns null and drawerHelper stays null,
    // which DrawerNavigation's click handlers check for.
    if (findViewById(R.id.recycler_view) == null) {
      return
          new DrawerBuilder()
              .setActivity(this)
              .setDisplayHomeAsUp(true)
              .setGravity(Gravity.START)
              .setOpenRes(R.string.drawer_open)
              .setCloseRes(R.string.drawer_close)
              .setMenuView(getLayoutInflater().inflate(R.layout.view_drawer_home_content, null))
              .build();
    }

    return null;
  }

  public View getDrawerToolbar() {
    // Null until onActivityReady has built the drawer.
    return drawerNavigation != null ? drawerNavigation.drawerToolbar : null;
  }

  /**
   * Optional side-panel views. Each field is null when the current layout lacks that id, and each
   * use is null-checked, except the views used once slidingPane is present.
   */
  final class DrawerViews {

    private CrossFadeSlidingPaneLayout slidingPane;
    private LinearLayout mainContent;
    private View newsDrawer;
    private View particularNewsDrawer;
    private View newFeedButton;
    private ImageView settingsImageButton;
    private View settingsNavButton;

    public DrawerViews(Bundle savedInstanceState) {
      bindViews();

      // Runs once, after the first layout pass, when view widths are known. The listener removes
      // itself on its first call.
      mainContent.getViewTreeObserver().addOnGlobalLayoutListener(
          new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
              mainContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
              invalidateOptionsMenu();
              applyPanelState();
            }
          });
    }

    private void applyPanelState() {
      if (slidingPane != null) {
        // A stored true collapses the panel and false expands it. The slide listener below writes
        // the same preference back when the panel settles.
        if (Preferences.getBoolean("com.mirero.news.tablet_side_menu", false)) {
          slidingPane.collapse();
        } else {
          slidingPane.expand();
        }

        slidingPane.setPanelSlideListener(
            new CrossFadeSlidingPaneLayout.SlideListener() {
              @Override
              public void onSlide(View panel, float offset) {
                // The wide drawer is hidden only at offset 0. Each settled end sets the content
                // width from the drawer now shown and stores the matching panel state.
                newsDrawer.setVisibility(offset != 0f ? View.VISIBLE : View.GONE);
                if (offset == 0L) {
                  setContentWidth(slidingPane.getWidth(), particularNewsDrawer.getWidth());
                  Preferences.putBoolean("com.mirero.news.tablet_side_menu", true);
                } else if (offset == 1L) {
                  setContentWidth(slidingPane.getWidth(), newsDrawer.getWidth());
                  Preferences.putBoolean("com.mirero.news.tablet_side_menu", false);
                }
              }
            });

        // Set correct layout parameters
        setContentWidth(
            slidingPane.getWidth(), slidingPane.isExpanded() ? newsDrawer.getWidth() : particularNewsDrawer.getWidth());
      }
    }

    private void setContentWidth(int oldWidth, int newWidth) {
      ViewGroup.LayoutParams lp = mainContent.getLayoutParams();
      // For example, a 1200 px pane with a 300 px drawer leaves 900 px for the content.
      lp.width = oldWidth - newWidth;
      mainContent.setLayoutParams(lp);
    }

    private void bindViews() {
      slidingPane = (CrossFadeSlidingPaneLayout) findViewById(R.id.sliding_pane);
      mainContent = (LinearLayout) findViewById(R.id.main_content);
      newsDrawer = findViewById(R.id.news_drawer);
      particularNewsDrawer = findViewById(R.id.particular_news_drawer);
      newFeedButton = findViewById(R.id.particular_nav_new_feed);
      settingsImageButton = (ImageView) findViewById(R.id.particular_view_settings);
      settingsNavButton = findViewById(R.id.particular_nav_settings);
    }


    public void setNewFeedListener(View.OnClickListener listener) {
      drawerNavigation.navNewFeed.setOnClickListener(listener);
      if (newFeedButton != null) {
        newFeedButton.setOnClickListener(listener);
      }
    }

    public void setViewSettingsButton(ViewModePreference.ViewMode mode, View.OnClickListener listener) {
      // The icon shows the current mode, while the description uses the label of the mode whose id
      // is one higher.
      int iconRes = mode.getIconRes();
      String contentDescription =
          String.format(getResources().getString(R.string.news_view),
                getResources().getString(ViewModePreference.ViewMode.fromId(mode.getId() + 1).getLabelRes()));
      drawerNavigation.viewSettings.setImageResource(iconRes);
      drawerNavigation.viewSettings.setContentDescription(contentDescription);
      drawerNavigation.viewSettings.setOnClickListener(listener);
      if (settingsImageButton != null) {
        settingsImageButton.setImageResource(iconRes);
        settingsImageButton.setContentDescription(contentDescription);
        settingsImageButton.setOnClickListener(listener);
      }
    }

    public void setEditListener(View.OnClickListener listener) {
      drawerNavigation.navEdit.setOnClickListener(listener);
    }

    public void setSettingsListener(View.OnClickListener listener) {
      drawerNavigation.navSettings.setOnClickListener(listener);
      if (settingsNavButton != null) {
        settingsNavButton.setOnClickListener(listener);
      }
    }
  }

  /**
   * Builds the drawer list and turns adapter clicks, long clicks and reorders into selection
   * changes, context menus and repository updates.
   */
  final class DrawerNavigation
      implements FeedDrawerAdapter.DrawerActionListener, FeedDrawerAdapter.MoveListener {

    public View drawerToolbar;
    public View navNewFeed;
    public ImageView navEdit;
    public View navSettings;
    public ImageView viewSettings;
    private RecyclerView recyclerView;

    private FeedDrawerAdapter feedAdapter;
    private RecyclerViewExpandableItemManager expandableItemManager;

    public DrawerNavigation(Bundle savedInstanceState) {
      bindViews();

      // Restores the expand/collapse state saved under stateBundleKey; with no saved state, null
      // is passed.
      Parcelable parcel = savedInstanceState != null ? savedInstanceState.getParcelable(stateBundleKey) : null;
      expandableItemManager = new RecyclerViewExpandableItemManager(parcel);

      RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
      RecyclerViewSwipeManager swipeManager = new RecyclerViewSwipeManager();

      feedAdapter = new FeedDrawerAdapter(HomeActivity.this)
          .setSortListener(this)
          .setActionListener(this);

      // Restores the adapter's own state from the same bundle that saveState writes.
      feedAdapter.restoreState(savedInstanceState);

      // The recycler gets the outermost adapter. The expandable item manager wraps the feed adapter,
      // the drag-and-drop manager wraps that, and the swipe manager wraps the result.
      RecyclerView.Adapter wrappedAdapter =
          swipeManager.createWrappedAdapter(dragDropManager.createWrappedAdapter(expandableItemManager.createWrappedAdapter(feedAdapter)));

      BaseItemAnimator animator = new SwipeDismissItemAnimator();
      // Change animations are turned off on the item animator.
      animator.setSupportsChangeAnimations(false);

      recyclerView.setLayoutManager(new LinearLayoutManager(HomeActivity.this));
      recyclerView.setAdapter(wrappedAdapter);
      recyclerView.setItemAnimator(animator);
      recyclerView.setHasFixedSize(true);

      // Dragged rows get a nine-patch frame from the platform's resources as their shadow.
      dragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable)
                                           ContextCompat.getDrawable(
                                               HomeActivity.this, android.R.drawable.dialog_holo_light_frame));

      RecyclerViewTouchActionGuardManager touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
      // While an item animation runs, the guard intercepts vertical scrolling.
      touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
      touchActionGuardManager.setEnabled(true);
      touchActionGuardManager.attachRecyclerView(recyclerView);
      swipeManager.attachRecyclerView(recyclerView);
      dragDropManager.attachRecyclerView(recyclerView);
      expandableItemManager.attachRecyclerView(recyclerView);
      updateEditTint();
    }

    private void bindViews() {
      drawerToolbar = findViewById(R.id.drawer_toolbar);
      navNewFeed = findViewById(R.id.nav_new_feed);
      navEdit = (ImageView) findViewById(R.id.nav_edit);
      navSettings = findViewById(R.id.nav_settings);
      viewSettings = (ImageView) findViewById(R.id.view_settings);
      recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    private void updateEditTint() {
      // The edit button is tinted with the theme accent while sorting is on, and its filter is
      // cleared otherwise.
      if (feedAdapter.getSortable()) {
        navEdit.setColorFilter(ThemeUtils.resolveAttributeData(HomeActivity.this, R.attr.colorAccent));
      } else {
        navEdit.setColorFilter(null);
      }
    }

    private void reloadSelection() {
      // The adapter returns its selection as {groupPos, childPos}.
      int[] selection = feedAdapter.getSelection();
      applySelection(selection[0], selection[1]);
    }

    /**
     * Positions 0, 1 and 2 are the fixed entries. Higher positions resolve to a feed when childPos
     * is not -1, otherwise to a tag, otherwise to a group.
     */
    private void applySelection(int groupPos, int childPos) {
      feedAdapter.notifyDataSetChanged();

      Uri uri;
      String title;
      switch (groupPos) {
        case 0:
          uri = NewsUris.getTodayUri();
          title = getResources().getString(R.string.today);
          break;
        case 1:
          uri = NewsUris.getFavoritesUri();
          title = getResources().getString(R.string.favorites_news);
          break;
        case 2:
          uri = NewsUris.getNewsUri();
          title = getResources().getString(R.string.all_news);
          break;
        default:
          try {
            if (childPos != -1) {
              // A feed's group is expanded first so the selected feed is visible.
              if (!expandableItemManager.isGroupExpanded(groupPos)) {
                expandableItemManager.expandGroup(groupPos);
              }
              FeedDrawerAdapter.FeedItem feed = feedAdapter.getFeedAt(groupPos, childPos);
              uri = NewsUris.getFeedNewsUri(feed.getKey());
              title = feed.getTitle();
            } else {
              FeedDrawerAdapter.TagItem tag = feedAdapter.getTagAt(groupPos);
              if (tag != null) {
                String key = tag.getKey();
                if (StringUtils.isBlank(key)) {
                  throw new RuntimeException("Tag id is null");
                }
                uri = NewsUris.getTagNewsUriForName(key);
                title = tag.getTitle();
              } else {
                FeedDrawerAdapter.FeedGroup group = feedAdapter.getGroupAt(groupPos);
                String key = group.getKey();
                if (StringUtils.isBlank(key)) {
                  throw new RuntimeException("Default group selected");
                }
                uri = NewsUris.getGroupNewsUri(key);
                title = group.getTitle();
              }
            }
          } catch (Exception e) {
            // Any failure here, such as a blank key or a missing item, shows today instead. The
            // recursive call takes case 0, which cannot throw, so it ends after one level, and the
            // adapter is then pointed at (0, -1) as well.
            applySelection(0, -1);
            feedAdapter.setSelection(0, -1);
            return;
          }
          break;
      }

      if (getSupportActionBar() != null && title != null) {
        getSupportActionBar().setTitle(title);
      }

      ((NewsListFragment)getFragment()).setDataSource(title, uri);

      // Persist for closing
      Preferences.putInt(groupPrefKey, groupPos);
      Preferences.putInt(childPrefKey, childPos);
      // The feed id and the group or tag key are saved next to the raw positions, so applyCursor
      // can find the same row again after rows move.
      Preferences.putLong(childIdPrefKey, feedAdapter.getChildKey(groupPos, childPos));
      saveGroupKey(feedAdapter.getItemKey(groupPos));
    }

    @Override
    public void onGroupClick(int groupPos) {
      // A click applies the group right away and closes the drawer, unless auto-close is turned
      // off.
      applySelection(groupPos, -1);
      if (drawerHelper != null && Preferences.getBoolean("com.mirero.news.autocloseable_drawer", true)) {
        drawerHelper.close();
      }
    }

    public void selectItem(int groupPos, int childPos) {
      // Used by onCreateContextMenu so the row a menu is built for also becomes the current
      // selection and list source.
      feedAdapter.setSelection(groupPos, childPos);
      reloadSelection();
    }

    public void saveState(Bundle bundle) {
      if (bundle != null) {
        bundle.putParcelable(stateBundleKey, expandableItemManager.getSavedState());
        feedAdapter.saveState(bundle);
      }
    }

    @Override
    public void onFeedsMoved(Map<String, String[]> data) {
      NewsRepository repository = getNewsRepository();
      if(repository != null) {
        repository.updateChannelOrderAsync(data);
      }
    }

    @Override
    public void onGroupLongClick(int groupPos) {
      // A long click on a group selects it the same way a normal click does.
      applySelection(groupPos, -1);
      if (drawerHelper != null && Preferences.getBoolean("com.mirero.news.autocloseable_drawer", true)) {
        drawerHelper.close();
      }
    }

    @Override
    public void onFeedClick(int groupPos, int childPos) {
      applySelection(groupPos, childPos);
      if (drawerHelper != null && Preferences.getBoolean("com.mirero.news.autocloseable_drawer", true)) {
        drawerHelper.close();
      }
    }

    @Override
    public void onTagsMoved(Map<String, String> data){
      NewsRepository repository = getNewsRepository();
      if(repository != null) {
        repository.updateTagOrderAsync(data);
      }
    }

    @Override
    public void onFeedLongClick(int groupPos, int childPos) {
      // Long clicks do nothing while interaction is blocked. Otherwise the list's selection is
      // cleared before the menu opens.
      if (!isInteractionBlocked()) {
        NewsListFragment newsListFragment = (NewsListFragment) getFragment();
        if (newsListFragment != null) {
          newsListFragment.clearSelection();
        }
        // The context menu reads the clicked position from the view tag
        Object[] target = new Object[] { groupPos, childPos };
        recyclerView.setTag(target);
        openContextMenu(recyclerView);
      }
    }
  }

  /**
   * Row data for an open context menu: a display title, an id holding the row's key, whether the
   * row is a group, and a position that is filled only for fixed entries and stays -1 otherwise.
   */
  static final class ContextTarget {

    private String title;
    private String id;
    private boolean isGroup  = false;
    private long    position = -1;

    private ContextTarget() {}
  }
}
