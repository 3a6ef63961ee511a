/*
 * Manages the list of news groups: a CursorLoader fills a drag-sortable RecyclerView, and
 * reordering is passed to the repository. The floating button and row selections open one edit
 * dialog, which inserts a new group or updates an existing one through the ContentResolver.
 * Removal is optimistic. The row leaves the adapter at once, and a Snackbar offers undo. Only when
 * the Snackbar is dismissed with the group still absent is the row deleted asynchronously. The
 * retained instance keeps the speech listener and Snackbar fields across view recreation, and the
 * speech listener is re-registered with the host activity in onCreateView.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.mirero.news.R;
import com.mirero.news.presentation.activity.impl.SingleFragmentActivity;

import java.util.Map;

public class GroupsFragment extends BaseFragment
    implements
      LoaderManager.LoaderCallbacks<Cursor>,
      GroupListAdapter.GroupListener,
      NavigatorProvider {

  private static final int GROUPS_LOADER_ID = 0x01;

  /**
   * Receives speech recognition results for the open edit dialog. It is set while a dialog with
   * speech is open and cleared when the dialog is dismissed.
   */
  private BaseThemedActivity.SpeechResultListener textListener;

  /**
   * The last removal Snackbar. Dismissing it runs its callback, which commits a pending delete, so
   * onPause and opening a new dialog both finalise an earlier removal.
   */
  private Snackbar snackbar;

  private ViewHolder views;

  public static GroupsFragment newInstance() {
    return new GroupsFragment();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The retained instance keeps textListener and snackbar across configuration changes, while
    // the views are rebuilt in onCreateView.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater,
      final ViewGroup container,
      final Bundle savedInstanceState) {
    views = new ViewHolder(inflater.inflate(R.layout.fragment_groups_control, container, false));

    // After recreation, a dialog's pending speech listener is handed to the new host activity
    // again.
    if (textListener != null) {
      getHostActivity().setSpeechResultListener(textListener);
    }

    getLoaderManager().initLoader(GROUPS_LOADER_ID, getArguments(), this);

    // Disables the list and the add button until onGroupsLoaded delivers the cursor.
    views.showProgress();

    return views.root;
  }

  @Override
  public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
    if (id == GROUPS_LOADER_ID) {
      return new CursorLoader(getContext(), NewsUris.getGroupsUri(true), null, null, null,
          null);
    }

    // Only the groups loader is known, so other ids get no loader.
    return null;
  }

  @Override
  public void onLoadFinished(
      final Loader<Cursor> loader,
      final Cursor data) {
    onGroupsLoaded(loader, data);
  }

  public void onGroupsLoaded(
      final Loader<Cursor> loader,
      final Cursor data) {
    switch (loader.getId()) {
      case GROUPS_LOADER_ID:
        views.adapter.setCursor(data);
        views.hideProgress();
        break;
      default:
        break;
    }
  }

  @Override
  public void onLoaderReset(final Loader<Cursor> loader) {
    switch (loader.getId()) {
      case GROUPS_LOADER_ID:
        // Detaches the cursor, because the loader is about to release it and the adapter must not
        // keep reading it.
        views.adapter.setCursor(null);
        break;
      default:
        break;
    }
  }

  @Override
  public void onGroupSelected(final Entry group) {
    int cursorPosition = 0;

    if (snackbar != null) {
      // Dismissing commits any removal still waiting for undo before a new dialog can change the
      // list.
      snackbar.dismiss();
    }

    final View view =
        getLayoutInflater().inflate(R.layout.dialog_group_edit, null);

    final EditText text = view.findViewById(R.id.group_text);
    final CheckBox autoImages = view.findViewById(R.id.auto_images);
    final View groupFilters = view.findViewById(R.id.group_filters);
    final View speech = view.findViewById(R.id.speech);

    final NewsRepository repository = getNewsRepository();
    // The application context stays usable for the save and for the delayed delete even if the
    // activity is gone by then.
    final Context context =
        getContext().getApplicationContext();

    if (getHostActivity().isSpeechAvailable()) {
      textListener = new BaseThemedActivity.SpeechResultListener() {
        @Override
        public void onSpeechResult(final String result) {
          text.setText(result);
          // Moves the caret to the end of the recognised text, or to 0 when the result is blank.
          text.setSelection(StringUtils.isBlank(result) ? 0 : result.length());
        }
      };

      speech.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          getHostActivity().startSpeechRecognition();
        }
      });
      getHostActivity().setSpeechResultListener(textListener);

      speech.setVisibility(View.VISIBLE);
    } else {
      speech.setVisibility(View.GONE);
    }

    final AlertDialog.Builder builder =
        new AlertDialog.Builder(getHostActivity())
            .setView(view)
            .setPositiveButton(R.string.ok, null)
            .setNegativeButton(R.string.cancel, null);

    if (group != null) {
      builder.setNeutralButton(R.string.remove, null);
    }

    final AlertDialog dialog =
        builder.create();

    if (group != null) {
      final String title = group.getTitle();

      text.setText(title);
      cursorPosition = !StringUtils.isBlank(title) ? title.length() : 0;
      text.setSelection(cursorPosition);

      groupFilters.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          dialog.dismiss();

          SingleFragmentActivity.startFragment(
              getContext(),
              FilterListFragment.newInstance(NewsUris.getGroupFiltersUri(group.getId())),
              getContext().getResources().getString(R.string.groups_filters) + " "
                  + group.getTitle());
        }
      });

      autoImages.setChecked(group.isAutoImages());
    } else {
      groupFilters.setVisibility(View.GONE);
    }

    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(final DialogInterface dialogInterface) {
        // Buttons exist only once the dialog is shown, so their listeners are attached here. Each
        // save writes the title, the active state code, fulltext 1 and the checkbox as 1 or 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(final View view) {
            final String title = text.getText().toString();
            if (StringUtils.isBlank(title)) {
              DialogUtils.showShortToast(context, R.string.group_name_empty);
            } else {
              final ContentValues values = new ContentValues();

              values.put("channel_title", title);
              values.put("channel_error", Entry.EntryState.ACTIVE.getCode());
              values.put("fulltext", 1);
              values.put("auto_images", autoImages.isChecked() ? 1 : 0);

              // Id 0 is treated like a new group and inserted rather than updated.
              if (group == null || group.getId() == 0) {
                final Uri groupsUri = NewsUris.getGroupsUri(true);

                // Reads only the highest channel_order, with a descending sort and limit 1, so the
                // new group goes last.
                final Cursor cursor = context.getContentResolver().query(
                    groupsUri.buildUpon().appendQueryParameter("limit", "1").build(),
                    new String[]{ "channel_order" },
                    null, null,
                    "channel_order DESC");

                int order = 0;
                if (cursor != null) {
                  if (cursor.moveToFirst()) {
                    // The new order is the highest plus one: "4" gives 5. An empty table leaves
                    // order at 0, and the -1 fallback for a value that fails to parse also yields
                    // 0.
                    order = (int) NumberUtils.parseLongOrDefault(
                        cursor.getString(cursor.getColumnIndex("channel_order")),
                        -1L)
                        + 1;
                  }

                  cursor.close();
                }

                values.put("channel_order", order);

                context.getContentResolver().insert(
                    groupsUri,
                    values);

              } else {
                context.getContentResolver().update(
                    NewsUris.getGroupUri(group.getId()),
                    values,
                    null,
                    null);
              }

              dialog.dismiss();
            }
          }
        });

        final Button btnView = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral Remove button exists only for existing groups, so it is null when creating.
        if (btnView != null)
          btnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
              dialog.dismiss();

              if (views.adapter == null || group == null) {
                return;
              }

              // If the group is no longer in the adapter's items, nothing is removed.
              final int indexOfGroup = views.adapter.getItems().indexOf(group);
              if (indexOfGroup == -1) {
                return;
              }

              // The row is removed from the list and animated out, but the database row stays
              // until the Snackbar goes away.
              views.adapter.getItems().remove(indexOfGroup);
              views.adapter.swapSelected(group);
              views.adapter.notifyItemRemoved(indexOfGroup);

              snackbar =
                  Snackbar.make(views.coordinator, R.string.group_was_removed, Snackbar.LENGTH_LONG)
                      .addCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(final Snackbar snackbar, final int event) {
                          // Undo re-adds the group before the Snackbar dismisses, so this check is
                          // what spares an undone group. Otherwise the delete runs on the
                          // repository's executor.
                          if (!views.adapter.getItems().contains(group)) {
                            views.adapter.swapSelected(null);

                            repository.executeAsync(new Runnable() {
                              @Override
                              public void run() {
                                context.getContentResolver().delete(
                                    NewsUris.getGroupUri(group.getId()),
                                    null,
                                    null);
                              }
                            });
                          }
                        }
                      })
                      .setAction(R.string.undo, new View.OnClickListener() {
                        @Override
                        public void onClick(final View snackView) {
                          // Reinserts at the index it was removed from, restoring the original
                          // position.
                          views.adapter.getItems().add(indexOfGroup, group);
                          views.adapter.swapSelected(null);
                          views.adapter.notifyItemInserted(indexOfGroup);
                        }
                      });

              final TextView tvAction = snackbar.getView().findViewById(R.id.snackbar_text);
              tvAction.setTextColor(Color.WHITE);

              snackbar.show();
            }
          });
      }
    });

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        // Drops the speech listener so a later recreation does not re-register it for a closed
        // dialog.
        textListener = null;
      }
    });

    dialog.show();
    DialogUtils.cancelOnTouchOutside(dialog);
  }

  @Override
  public void onOrderChanged(final Map<String, String> groups) {
    // Drag and drop reports the new ordering as a map, which the repository stores asynchronously.
    getNewsRepository().updateFeedOrderAsync(groups);
  }

  @Override
  public void onPause() {
    super.onPause();

    // Dismissal triggers the Snackbar callback, so leaving the screen commits a pending removal
    // instead of losing it.
    if (snackbar != null) {
      snackbar.dismiss();
    }
  }

  @Override
  public Message getTitleMessage() {
    return new Message(R.string.groups_control);
  }

  /**
   * Holds the inflated views and the adapter. The list adapter is wrapped by the drag-and-drop
   * manager, and a touch guard blocks vertical scrolling while item animations run.
   */
  final class ViewHolder {

    private CoordinatorLayout coordinator;
    private FloatingActionButton fab;
    private RecyclerView list;
    private GroupListAdapter adapter;
    private ProgressBar progress;
    private View root;

    private ViewHolder(final View view) {
      coordinator = view.findViewById(R.id.groups_coordinator);
      fab = view.findViewById(R.id.groups_fab);
      list = view.findViewById(R.id.groups_list);
      progress = view.findViewById(R.id.progressBar);

      final RecyclerViewDragDropManager dragDropManager =
          new RecyclerViewDragDropManager();

      final GeneralItemAnimator itemAnimator =
          new DraggableItemAnimator();

      adapter = new GroupListAdapter(view.getContext());
      // The fragment receives row selections and order changes from the adapter.
      adapter.setListener(GroupsFragment.this);
      adapter.setEmptyView(view.findViewById(android.R.id.empty));

      // Change animations are off, so rebinding a row during drag or removal does not cross-fade.
      itemAnimator.setSupportsChangeAnimations(false);

      list.setLayoutManager(new LinearLayoutManager(view.getContext()));
      list.setAdapter(dragDropManager.createWrappedAdapter(adapter));
      list.setItemAnimator(itemAnimator);
      list.setHasFixedSize(true);

      final RecyclerViewTouchActionGuardManager touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
      touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
      touchActionGuardManager.setEnabled(true);
      touchActionGuardManager.attachRecyclerView(list);
      dragDropManager.attachRecyclerView(list);

      fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // Opens the edit dialog in create mode.
          onGroupSelected(null);
        }
      });

      progress.setVisibility(View.GONE);

      root = view;
    }

    /**
     * Disables both the list and the add button, so nothing can be edited or added while the
     * groups load.
     */
    private void setInteractive(final boolean enabled) {
      list.setEnabled(enabled);
      fab.setEnabled(enabled);
    }

    public void showProgress() {
      progress.setVisibility(View.VISIBLE);
      setInteractive(false);
    }

    public void hideProgress() {
      progress.setVisibility(View.GONE);
      setInteractive(true);
    }
  }
}
