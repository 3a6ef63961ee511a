/*
 * Shows groups, held as Entry objects, in a RecyclerView list that can be sorted by dragging, and
 * reports reorderings and taps to a listener. setCursor loads rows through the nested GroupStore,
 * which builds active entries sorted by order value and hands them to the base ItemAdapter.
 * bindGroup shows each title and restyles the row from the drag-library flags. A drag started on a
 * row's handle ends in onMoveItem, which has the store renumber the orders, passes the changed
 * id-to-position pairs to the listener and then notifies the view. The group being edited, set
 * through swapSelected, is left out of later loads.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.mirero.news.NewsApplication;
import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListAdapter extends ItemAdapter implements DraggableItemAdapter<GroupListAdapter.GroupViewHolder> {
   private final GroupStore groupStore;
   /**
    * Left null until setListener is called; taps and order changes are then not reported.
    */
   private GroupListener listener;
   private View.OnClickListener clickListener;

   /**
    * Shared empty state set; setState with it drops any pressed or focused look a drawable shows.
    */
   private static final int[] emptyState = new int[0];

   public static void clearDrawableState(Drawable drawable) {
      if (drawable != null) {
         drawable.setState(emptyState);
      }
   }

   @Override
   public ItemDraggableRange onGetItemDraggableRange(GroupViewHolder holder, int position) {
      // Returns null, so no draggable range is supplied for any row.
      return null;
   }

   public Entry swapSelected(Entry group) {
      // Returns the group stored before, or null the first time; from the next setCursor on, a row
      // equal to the new group is hidden.
      return groupStore.replaceEditedGroup(group);
   }

   public interface GroupListener {
      void onGroupSelected(Entry group);

      /**
       * Gets only the changed rows, as group id string to new zero-based position string.
       */
      void onOrderChanged(Map<String, String> pairs);
   }

   public GroupListAdapter(Context context) {
      super(context);
      groupStore = new GroupStore(context);
      // One instance for all rows; the Entry comes from the view tag set in bindGroup, so recycled
      // rows report their current group.
      clickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               listener.onGroupSelected((Entry) v.getTag());
            }
         }
      };
   }

   public GroupViewHolder createGroupViewHolder(ViewGroup parent, int viewType) {
      // Not attached to the parent here, because RecyclerView attaches row views itself.
      return new GroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_list, parent, false));
   }

   public GroupListAdapter setListener(GroupListAdapter.GroupListener listener) {
      this.listener = listener;
      return this;
   }

   public void setCursor(Cursor cursor) {
      // Loading into the store comes first, so the base adapter receives the sorted groups; a null
      // or empty cursor gives an empty list.
      groupStore.loadGroups(cursor);
      super.setItems(groupStore.getItems());
   }

   @Override
   public void onBindItem(RecyclerView.ViewHolder holder, Identifiable item, int viewType) {
      bindGroup((GroupViewHolder) holder, (Entry) item, viewType);
   }

   public void bindGroup(GroupListAdapter.GroupViewHolder holder, Entry group, int viewType) {
      holder.itemView.setOnClickListener(clickListener);
      holder.nameView.setText(group.getTitle());
      // The tag must be refreshed on each bind because the click listener reads the group from it.
      holder.itemView.setTag(group);

      int payload = holder.getDragStateFlags();
      // Only restyle when the drag state has changed.
      if ((payload & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
         int backgroundColor;
         // Only the background changes here: the accept color while the active flag is set,
         // transparent otherwise, so a recycled row drops the highlight.
         if ((payload & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
            backgroundColor = holder.itemView.getContext().getResources().getColor(R.color.accept_color_light);
            // Resets the current background's state before setBackgroundColor replaces it.
            clearDrawableState(holder.itemView.getBackground());
         } else {
            backgroundColor = holder.itemView.getContext().getResources().getColor(android.R.color.transparent);
         }
         holder.itemView.setBackgroundColor(backgroundColor);
      }
   }

   @Override
   public void setItems(List newItems) {
      // Groups can only arrive through setCursor, so the base adapter always gets a list the store
      // has loaded and sorted.
      throw new UnsupportedOperationException();
   }

   public boolean onCheckCanStartDrag(GroupListAdapter.GroupViewHolder holder, int position, int x, int y) {
      int childLeft = holder.handleView.getLeft();
      int childRight = holder.handleView.getRight();
      int childTop = holder.handleView.getTop();
      int childBottom = holder.handleView.getBottom();

      // True only for touches inside the handle, edges included: with top 10 and bottom 58, y of
      // 58 starts a drag and 59 does not.
      return (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom);
   }

   @Override
   public void onMoveItem(int fromPosition, int toPosition) {
      // Dropping a row where it started leaves the store and the listener untouched.
      if (fromPosition != toPosition) {
         Map<String, String> pairs = groupStore.moveItem(fromPosition, toPosition);
         // A null map means the store refused the positions; no listener call or move notification
         // follows.
         if (pairs != null) {
            if (listener != null) {
               listener.onOrderChanged(pairs);
            }
            // The view is told of the move only after the listener has the new order.
            notifyItemMoved(fromPosition, toPosition);
         }
      }
   }

   @Override
   public boolean onCheckCanDrop(int fromPosition, int toPosition) {
      return true;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createGroupViewHolder(parent, viewType);
   }

   public static class GroupViewHolder extends AbstractDraggableItemViewHolder {
      public TextView nameView;
      public View handleView;

      public GroupViewHolder(View view) {
         super(view);
         nameView = view.findViewById(R.id.group_name);
         // onCheckCanStartDrag tests touch points against this view's bounds.
         handleView = view.findViewById(R.id.handler);
      }
   }

   /**
    * Holds the loaded groups, their sort rule and the group being edited, shared by loading,
    * moving and editing.
    */
   static final class GroupStore {
      private ArrayList<Entry> items;
      private final NewsApplication.AppComponent component;
      private Comparator<Ordered> comparator;
      private Entry editedGroup;

      public GroupStore(Context context) {
         component = NewsApplication.getInstance(context);
         // Compares only the order values, ascending; the stable Collections.sort keeps equal
         // orders in cursor row order.
         comparator = new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
               return compareGroups((Ordered) lhs, (Ordered) rhs);
            }

            int compareGroups(Ordered lhs, Ordered rhs) {
               return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
            }
         };
      }

      private List<Entry> getItems() {
         return items == null ? Collections.<Entry>emptyList() : items;
      }

      private int getItemCount() {
         return getItems().size();
      }

      private Map<String, String> moveItem(int fromPosition, int toPosition) {
         Map<String, String> pairs = null;

         // Both positions must lie between 0 and the item count; with no list loaded yet, null is
         // returned and nothing moves.
         if (items != null && fromPosition >= 0 && toPosition >= 0 && fromPosition <= getItemCount() && toPosition <= getItemCount()) {
            // Move the given item.
            Entry item = items.remove(fromPosition);
            items.add(toPosition, item);

            // Example: orders X=0, Y=1, Z=2 moved from 2 to 0 give Z, X, Y, which maps Z to "0", X
            // to "1" and Y to "2".
            pairs = new HashMap<>(getItemCount());

            // Reevaluate the group order.
            for (int i = 0; i < items.size(); i++) {
               // Get the item at this position.
               item = items.get(i);
               // Groups with id 0 keep their stored order and never appear in the map.
               if (item.getId() == 0) {
                  continue;
               }

               // Check whether it has been moved.
               if (item.getOrder() != i) {
                  // A group already at its position is not reported, so the map can be empty but
                  // not null.
                  pairs.put(Long.toString(item.getId()), Integer.toString(i));
               }

               // Assume that the item has been moved to the desired position.
               item.setOrder(i);
            }
         }

         return pairs;
      }

      public Entry replaceEditedGroup(Entry group) {
         Entry previousValue = editedGroup;
         editedGroup = group;
         return previousValue;
      }

      public void loadGroups(Cursor cursor) {
         // An empty cursor fails moveToFirst and falls through to clearing the list.
         if (cursor != null && cursor.moveToFirst()) {
            // Cache columnIndices
            int idColumn = cursor.getColumnIndex("_id");
            int titleColumn = cursor.getColumnIndex("channel_title");
            int orderColumn = cursor.getColumnIndex("channel_order");
            int automationColumn = cursor.getColumnIndex("auto_images");

            if (items == null) {
               items = new ArrayList<>(cursor.getCount());
            } else {
               items.clear();
               items.ensureCapacity(cursor.getCount());
            }

            // The builder is reused for every row and reset after each group is built.
            Entry.EntryBuilder builder = component.getModelBuilders().createEntryBuilder();
            do {
               // Every group is built as active; the order is parsed from a string with 0 passed
               // as the default and cast to int, and auto images is true only when the parsed
               // value, with 1 passed as the default, equals 1.
               Entry group = (Entry) builder.
                  withId(cursor.getLong(idColumn)).
                  withTitle(cursor.getString(titleColumn)).
                  withOrder((int) NumberUtils.parseLongOrDefault(cursor.getString(orderColumn), 0)).
                  withActive(true).
                  withAutoImages(NumberUtils.parseLongOrDefault(cursor.getString(automationColumn), 1) == 1).
                  get();
               // Hides the group being edited from the loaded list.
               if (!ObjectUtils.equal(editedGroup, group)) {
                  items.add(group);
               }

               builder.reset();
            } while (cursor.moveToNext());
            // Sorting makes the list follow the stored order values instead of cursor row order.
            Collections.sort(items, comparator);
         } else if (items != null) {
            // An existing list is emptied for a null or empty cursor; with no list yet, getItems
            // returns an empty one.
            items.clear();
         }
      }
   }
}
