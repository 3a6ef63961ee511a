/*
 * Shows stored filters in a RecyclerView list that can be sorted by dragging, and reports
 * reorderings and taps to a listener. setCursor hands a database cursor to the nested FilterStore,
 * which builds Filter objects sorted by their order value and passes them to the base ItemAdapter.
 * bindFilter fills each FilterViewHolder and restyles it from the drag-library state flags. When a
 * row is dragged by its handle, onMoveItem has the store move the item and renumber the orders,
 * forwards the changed id-to-position pairs to the listener, and then notifies the view. The
 * filter being edited is held in the store and left out of later loads.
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

import com.mirero.news.NewsApplication;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterListAdapter extends ItemAdapter implements DraggableItemAdapter<FilterListAdapter.FilterViewHolder> {
   /**
    * Owns the list the adapter shows and the order numbers that drag moves rewrite.
    */
   private final FilterStore filterStore;
   /**
    * May stay null, in which case taps and order changes are not reported to anyone.
    */
   private FilterListener listener;
   private View.OnClickListener clickListener;
   /**
    * A resource id resolved from the theme's textColorSecondary attribute, not a color value;
    * bindFilter turns it into a color with getColor when the active drag flag is not set.
    */
   private int secondaryTextColorRes;

   /**
    * Shared empty state set; passing it to setState drops any pressed or focused state a drawable
    * is showing.
    */
   private static final int[] emptyState = new int[0];

   public static void clearDrawableState(Drawable drawable) {
      if (drawable != null) {
         drawable.setState(emptyState);
      }
   }

   @Override
   public ItemDraggableRange onGetItemDraggableRange(FilterViewHolder holder, int position) {
      // Returns null, so no draggable range is supplied for any row.
      return null;
   }

   @Override
   public boolean onCheckCanDrop(int fromPosition, int toPosition) {
      // Every target position is accepted as a drop.
      return true;
   }

   /**
    * Stores the filter now being edited and returns the one stored before, or null the first time;
    * the next setCursor leaves out any row equal to the new value.
    */
   public Filter swapSelected(Filter selection) {
      return filterStore.replaceEditedFilter(selection);
   }

   public interface FilterListener {
      void onFilterSelected(Filter filter);

      /**
       * Receives only the rows whose order changed, keyed by filter id as a string and mapped to
       * the new zero-based position as a string.
       */
      void onOrderChanged(Map<String, String> pairs);
   }

   public FilterListAdapter(Context context) {
      super(context);
      filterStore = new FilterStore(context);
      // One listener serves every row and reads the Filter from the view tag that bindFilter sets,
      // so a tap reports the filter the row was last bound to.
      clickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if (listener != null) {
               listener.onFilterSelected((Filter) v.getTag());
            }
         }
      };
      secondaryTextColorRes = ThemeUtils.resolveResourceId(context, android.R.attr.textColorSecondary);
   }

   public FilterViewHolder createFilterViewHolder(ViewGroup parent, int viewType) {
      // Inflated without attaching to the parent, because RecyclerView adds the row view itself.
      return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter_list, parent, false));
   }

   public FilterListAdapter setListener(FilterListAdapter.FilterListener listener) {
      this.listener = listener;
      return this;
   }

   /**
    * The store is reloaded first, so the base adapter receives the freshly loaded, sorted filters;
    * a null or empty cursor yields an empty list.
    */
   public void setCursor(Cursor cursor) {
      filterStore.loadFilters(cursor);
      super.setItems(filterStore.getItems());
   }

   @Override
   public void onBindItem(RecyclerView.ViewHolder holder, Identifiable item, int viewType) {
      bindFilter((FilterViewHolder) holder, (Filter) item, viewType);
   }

   public void bindFilter(FilterListAdapter.FilterViewHolder holder, Filter filter, int viewType) {
      holder.itemView.setOnClickListener(clickListener);
      holder.patternView.setText(filter.getPattern());
      holder.allowView.setText(filter.isAllow() ? R.string.allow : R.string.deny);
      holder.titleView.setText(filter.isForTitle() ? R.string.for_title : R.string.for_content);

      // The click listener hands this tag to onFilterSelected, so it is set on every bind as
      // holders are recycled.
      holder.itemView.setTag(filter);

      int payload = holder.getDragStateFlags();
      // Only restyle when the drag state has changed.
      if ((payload & DraggableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
         int backgroundColor;
         int textColor;
         // While the active flag is set the row gets the accept color and white text; otherwise it
         // is transparent with the theme's secondary color, so a recycled row does not keep the
         // highlight.
         if ((payload & DraggableItemConstants.STATE_FLAG_IS_ACTIVE) != 0) {
            backgroundColor = holder.itemView.getContext().getResources().getColor(R.color.accept_color_light);
            // Resets the current background's state to empty before setBackgroundColor below
            // replaces it.
            clearDrawableState(holder.itemView.getBackground());
            textColor = holder.itemView.getContext().getResources().getColor(R.color.white);
         } else {
            backgroundColor = holder.itemView.getContext().getResources().getColor(android.R.color.transparent);
            textColor = holder.itemView.getContext().getResources().getColor(secondaryTextColorRes);
         }
         holder.itemView.setBackgroundColor(backgroundColor);
         holder.titleView.setTextColor(textColor);
         holder.allowView.setTextColor(textColor);
      }
   }

   @Override
   public void setItems(List newItems) {
      // Items can only arrive through setCursor, so every list the base adapter gets has been
      // loaded and sorted by the store.
      throw new UnsupportedOperationException();
   }

   public boolean onCheckCanStartDrag(FilterListAdapter.FilterViewHolder holder, int position, int x, int y) {
      int childLeft = holder.handleView.getLeft();
      int childRight = holder.handleView.getRight();
      int childTop = holder.handleView.getTop();
      int childBottom = holder.handleView.getBottom();

      // A drag starts only when the touch lies inside the handle's bounds, edges included; for a
      // handle with left 0 and right 48, x of 48 starts a drag and 49 does not.
      return (x >= childLeft && x <= childRight && y >= childTop && y <= childBottom);
   }

   @Override
   public void onMoveItem(int fromPosition, int toPosition) {
      // A drop on the same position changes nothing, so neither the store nor the listener is
      // touched.
      if (fromPosition != toPosition) {
         Map<String, String> pairs = filterStore.moveItem(fromPosition, toPosition);
         // A null map means the store rejected the positions, and then neither the listener call
         // nor the move notification happens.
         if (pairs != null) {
            if (listener != null) {
               listener.onOrderChanged(pairs);
            }
            // The listener hears about the new order before the view is told of the move.
            notifyItemMoved(fromPosition, toPosition);
         }
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      return createFilterViewHolder(parent, viewType);
   }

   public static class FilterViewHolder extends AbstractDraggableItemViewHolder {
      public TextView patternView;
      public TextView allowView;
      public TextView titleView;
      /**
       * The drag handle; onCheckCanStartDrag compares touch points against its bounds.
       */
      public View handleView;

      public FilterViewHolder(View view) {
         super(view);
         patternView = view.findViewById(R.id.filter_pattern);
         allowView = view.findViewById(R.id.filter_is_allow);
         titleView = view.findViewById(R.id.filter_for_title);
         handleView = view.findViewById(R.id.handler);
      }
   }

   /**
    * Keeps the loaded filters, their sort rule and the filter being edited, so loading, moving and
    * editing all work on one list.
    */
   static final class FilterStore {
      private final NewsApplication.AppComponent component;
      private ArrayList<Filter> items;
      private Comparator<Filter> comparator;
      private Filter editedFilter;

      public FilterStore(Context context) {
         component = NewsApplication.getInstance(context);
         // Sorts by ascending order value; Collections.sort is stable, so filters with equal order
         // keep the cursor's row order.
         comparator = new Comparator() {

            @Override
            public int compare(Object lhs, Object rhs) {
               return compareFilters((Filter) lhs, (Filter) rhs);
            }

            int compareFilters(Filter lhs, Filter rhs) {
               return lhs.getOrder() < rhs.getOrder() ? -1 : (lhs.getOrder() == rhs.getOrder() ? 0 : 1);
            }
         };
      }

      private List<Filter> getItems() {
         return items == null ? Collections.<Filter>emptyList() : items;
      }

      private int getItemCount() {
         return getItems().size();
      }

      private Map<String, String> moveItem(int fromPosition, int toPosition) {
         Map<String, String> pairs = null;

         // Positions must be non-negative and no greater than the item count; before any non-empty
         // load the list is null and the method returns null.
         if (items != null && fromPosition >= 0 && toPosition >= 0 && fromPosition <= getItemCount() && toPosition <= getItemCount()) {
            // Move the given item.
            Filter item = items.remove(fromPosition);
            items.add(toPosition, item);

            // Example: with orders A=0, B=1, C=2, a move from 0 to 2 gives B, C, A, and the loop
            // below maps B to "0", C to "1" and A to "2".
            pairs = new HashMap<>(getItemCount());

            // Reevaluate the filter order.
            for (int i = 0; i < items.size(); i++) {
               // Get the item at this position.
               item = items.get(i);
               // A filter with id 0 is neither reported nor renumbered, so its stored order stays
               // as it was.
               if (item.getId() == 0) {
                  continue;
               }

               // Check whether it has been moved.
               if (item.getOrder() != i) {
                  // Rows whose order already equals their position are left out, so a move that
                  // changes no order yields an empty, non-null map.
                  pairs.put(Long.toString(item.getId()), Integer.toString(i));
               }

               // Assume that the item has been moved to the desired position.
               item.setOrder(i);
            }
         }

         return pairs;
      }

      public Filter replaceEditedFilter(Filter filter) {
         Filter previousValue = editedFilter;
         editedFilter = filter;
         return previousValue;
      }

      public void loadFilters(Cursor cursor) {
         // moveToFirst returns false for an empty cursor, which sends control to the clearing
         // branch.
         if (cursor != null && cursor.moveToFirst()) {
            // Cache columnIndices
            int idColumn = cursor.getColumnIndex("_id");
            int patternColumn = cursor.getColumnIndex("pattern");
            int allowColumn = cursor.getColumnIndex("is_allow");
            int titleColumn = cursor.getColumnIndex("is_applied_to_title");
            int orderColumn = cursor.getColumnIndex("filter_order");
            int regexColumn = cursor.getColumnIndex("is_regex");

            // An existing list object is reused across loads rather than replaced.
            if (items == null) {
               items = new ArrayList<>(cursor.getCount());
            } else {
               items.clear();
               items.ensureCapacity(cursor.getCount());
            }

            // One builder serves every row and is reset after each use.
            Filter.FilterBuilder builder = component.getModelBuilders().createFilterBuilder();
            do {
               // Each flag is true only when its column holds 1; the order column is read as a
               // string, parsed as a long with 0 passed as the default, then cast to int.
               Filter filter = (Filter) builder.
                  withId(cursor.getLong(idColumn)).
                  withPattern(cursor.getString(patternColumn)).
                  withAllow(cursor.getInt(allowColumn) == 1).
                  withForTitle(cursor.getInt(titleColumn) == 1).
                  withRegex(cursor.getInt(regexColumn) == 1).
                  withOrder((int) NumberUtils.parseLongOrDefault(cursor.getString(orderColumn), 0)).
                  get();
               // The filter being edited is kept out of the list shown.
               if (!ObjectUtils.equal(filter, editedFilter)) {
                  items.add(filter);
               }

               builder.reset();
            } while (cursor.moveToNext());

            // After sorting, the list follows the stored order values, not the cursor's row order.
            Collections.sort(items, comparator);
         } else if (items != null) {
            // A null or empty cursor empties an existing list; when no list exists yet, getItems
            // keeps returning an empty one.
            items.clear();
         }
      }
   }
}
