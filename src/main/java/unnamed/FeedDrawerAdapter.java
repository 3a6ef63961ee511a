/*
 * Builds the drawer's two-level list from three cursors: setCountsCursor fills the fixed rows,
 * setChannelCursor splits channel rows into groups and their feeds, and setTagCursor fills the
 * tags. Group positions run fixed rows, then groups, then tags, and every lookup subtracts these
 * offsets from a position. The selection is a group and child position pair, where child -1 means
 * the group row itself, and it is saved to a Bundle with the sortable flag. Clicks go to the
 * DrawerActionListener. Drag callbacks reorder the in-memory lists, report orders to the
 * MoveListener and rebind everything when the drag ends.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableDraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.expandable.ExpandableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.expandable.GroupPositionItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.mirero.news.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The drawer's expandable list: rows 0 Today, 1 Favorites and 2 All news with their counts, then
 * the feed groups (feeds without a group in a key-less group first) with their feeds as children,
 * then the tags. In sortable mode groups, feeds and tags can be dragged; moves are reported to the
 * MoveListener with the new orders. Counts are shown while news_amount_frame is on.
 */
public class FeedDrawerAdapter
        extends AbstractExpandableItemAdapter<FeedDrawerAdapter.RowHolder, FeedDrawerAdapter.RowHolder>
        implements ExpandableDraggableItemAdapter<FeedDrawerAdapter.RowHolder, FeedDrawerAdapter.RowHolder> {

    /**
     * All positions are group positions in this adapter's layout. A childPos of -1 marks a group
     * row, and onFeedLongClick receives -1 when a group row is long-pressed outside sortable mode.
     */
    public interface DrawerActionListener {
        void onGroupClick(int groupPos);

        void onGroupLongClick(int groupPos);

        void onFeedClick(int groupPos, int childPos);

        void onFeedLongClick(int groupPos, int childPos);
    }

    /**
     * onFeedsMoved maps each group or feed key to a one-element array {order}. A feed moved into
     * another group gets {order, destination group key} instead. onTagsMoved maps each tag key to
     * its order as a string.
     */
    public interface MoveListener {
        void onFeedsMoved(Map<String, String[]> data);

        void onTagsMoved(Map<String, String> data);
    }

    /**
     * One drawer row: a fixed entry, a feed group, a feed or a tag.
     */
    public static class Item {
        /**
         * Null for the three fixed rows and for the group of feeds without a group.
         */
        final String key;
        final String title;
        /**
         * Not final, because setCountsCursor overwrites the fixed rows' counts and the key-less
         * group adds up the counts of its feeds.
         */
        int count;

        Item(String key, String title, int count) {
            this.key = key;
            this.title = title;
            this.count = count;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }
    }

    public static final class FeedItem extends Item {
        /** the last sync's error message, null when it went well */
        String error;

        FeedItem(String key, String title, int count) {
            super(key, title, count);
        }
    }

    public static final class TagItem extends Item {
        TagItem(String key, String title, int count) {
            super(key, title, count);
        }
    }

    /**
     * A group of feeds; the key is null for the feeds without a group.
     */
    public static final class FeedGroup extends Item {
        /**
         * Kept in cursor order, then reordered in place by onMoveChildItem.
         */
        final List<FeedItem> feeds = new ArrayList<FeedItem>();

        FeedGroup(String key, String title, int count) {
            super(key, title, count);
        }
    }

    /**
     * The number of fixed rows before the first group. Groups start at position 3, and tags start
     * at 3 plus the number of groups.
     */
    private static final int FIXED_COUNT = 3;
    /**
     * A channel row whose channel_error column holds this code is read as a group, not as a feed.
     */
    private static final int GROUP_STATE = Entry.EntryState.ACTIVE.getCode();

    private final Context context;
    private final Item[] fixed;
    private final List<FeedGroup> groups = new ArrayList<FeedGroup>();
    private final List<TagItem> tags = new ArrayList<TagItem>();
    private boolean channelsLoaded;
    private boolean tagsLoaded;
    private boolean sortable;
    private boolean countsVisible = true;
    /**
     * Position 0, the Today row, is selected by default; a child of -1 selects the group row
     * itself.
     */
    private int selectedGroup = 0;
    private int selectedChild = -1;
    private MoveListener sortListener;
    private DrawerActionListener actionListener;

    public FeedDrawerAdapter(Context context) {
        this.context = context;
        fixed = new Item[]{
                new Item(null, context.getString(R.string.today), 0),
                new Item(null, context.getString(R.string.favorites_news), 0),
                new Item(null, context.getString(R.string.all_news), 0)};
        // Ids come from getGroupId and getChildId, which derive them from row keys, not from
        // positions.
        setHasStableIds(true);
    }

    /**
     * The projection for setChannelCursor. That method reads the count from a column named
     * feed_news_number, so the last expression must yield that name.
     */
    public static String[] buildChannelColumns(Map<Long, Integer> sorts) {
        return new String[]{"_id", "channel_title", "channel_parent", "channel_order", "channel_error",
                "sync_error_message", FeedTable.feedNewsCountColumn(sorts)};
    }

    /**
     * The one-row projection for setCountsCursor, which reads today_number, favorite_number and
     * feed_news_number by name.
     */
    public static String[] buildGroupColumns(int todaySort, int favoritesSort, int allSort) {
        return new String[]{FeedTable.todayCountColumn(todaySort), FeedTable.favoriteCountColumn(favoritesSort),
                FeedTable.unreadNewsCountColumn(allSort)};
    }

    /**
     * The projection for setTagCursor, which reads the count from a column named news_count.
     */
    public static String[] buildTagColumns(Map<Long, Integer> sorts) {
        return new String[]{"_id", "tag_name", "tag_order", TagTable.newsCountSql(sorts)};
    }

    public FeedDrawerAdapter setSortListener(MoveListener listener) {
        this.sortListener = listener;
        return this;
    }

    public FeedDrawerAdapter setActionListener(DrawerActionListener listener) {
        this.actionListener = listener;
        return this;
    }

    public void saveState(Bundle bundle) {
        // Stores both parts of the selection as one two-int array; restoreState reads it back by
        // the same key.
        bundle.putIntArray("drawer_selection", new int[]{selectedGroup, selectedChild});
        bundle.putBoolean("drawer_sortable", sortable);
    }

    public void restoreState(Bundle bundle) {
        // With a null bundle or no saved selection, nothing changes; the sortable flag is restored
        // only together with the selection.
        if (bundle != null && bundle.containsKey("drawer_selection")) {
            int[] selection = bundle.getIntArray("drawer_selection");
            selectedGroup = selection[0];
            selectedChild = selection[1];
            sortable = bundle.getBoolean("drawer_sortable");
        }
    }

    public boolean getSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    public boolean getCountsVisible() {
        return countsVisible;
    }

    public void setCountsVisible(boolean countsVisible) {
        this.countsVisible = countsVisible;
    }

    public void setSelection(int groupPos, int childPos) {
        selectedGroup = groupPos;
        selectedChild = childPos;
    }

    public int[] getSelection() {
        // Returns a new array on each call, so writing to it does not move the selection.
        return new int[]{selectedGroup, selectedChild};
    }

    public List<TagItem> getTags() {
        return tags;
    }

    public boolean isDataLoaded() {
        return channelsLoaded && tagsLoaded;
    }

    public FeedGroup getGroupAt(int groupPos) {
        // For example, with two groups, position 3 gives groups[0], 4 gives groups[1], and 2 or 5
        // give null.
        int index = groupPos - FIXED_COUNT;
        return index >= 0 && index < groups.size() ? groups.get(index) : null;
    }

    public TagItem getTagAt(int groupPos) {
        // Tags follow the groups. For example, with two groups, position 5 gives tags[0], and any
        // lower position gives a negative index and null.
        int index = groupPos - FIXED_COUNT - groups.size();
        return index >= 0 && index < tags.size() ? tags.get(index) : null;
    }

    public FeedItem getFeedAt(int groupPos, int childPos) {
        FeedGroup group = getGroupAt(groupPos);
        return group != null && childPos >= 0 && childPos < group.feeds.size() ? group.feeds.get(childPos) : null;
    }

    /**
     * The feed id of a feed row, else 0.
     */
    public long getChildKey(int groupPos, int childPos) {
        FeedItem feed = getFeedAt(groupPos, childPos);
        // Feed keys are the _id strings read by setChannelCursor, parsed back to a number here.
        return feed != null ? NumberUtils.parseLongOrDefault(feed.getKey(), 0) : 0;
    }

    /**
     * "group_" or "tag_" plus the key of a group or tag row, else null.
     */
    public String getItemKey(int groupPos) {
        FeedGroup group = getGroupAt(groupPos);
        if (group != null) {
            // The key-less group returns null, the same as a fixed row, so callers cannot tell the
            // two apart from this result.
            return group.getKey() != null ? "group_" + group.getKey() : null;
        }
        TagItem tag = getTagAt(groupPos);
        return tag != null ? "tag_" + tag.getKey() : null;
    }

    /**
     * Searches every group, including the key-less one, and selects the first feed whose key
     * matches. The selection is stored as positions, so the group index is offset by FIXED_COUNT.
     */
    public boolean selectFeed(long feedId) {
        String key = Long.toString(feedId);
        for (int g = 0; g < groups.size(); g++) {
            List<FeedItem> feeds = groups.get(g).feeds;
            for (int c = 0; c < feeds.size(); c++) {
                if (key.equals(feeds.get(c).getKey())) {
                    setSelection(g + FIXED_COUNT, c);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes a group key, plain or as given by getItemKey.
     */
    public boolean selectGroupByName(String name) {
        if (name != null) {
            for (int g = 0; g < groups.size(); g++) {
                String key = groups.get(g).getKey();
                // A null key is skipped, so the key-less group can never be selected by name.
                if (key != null && (name.equals(key) || name.equals("group_" + key))) {
                    setSelection(g + FIXED_COUNT, -1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes a tag key, plain or as given by getItemKey.
     */
    public boolean selectTagByName(String name) {
        if (name != null) {
            for (int t = 0; t < tags.size(); t++) {
                String key = tags.get(t).getKey();
                if (name.equals(key) || name.equals("tag_" + key)) {
                    // The stored position depends on the current number of groups, because tags
                    // come after them.
                    setSelection(t + FIXED_COUNT + groups.size(), -1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Feed rows: rows in the group state are groups, the others feeds of the group named by
     * channel_parent (or of the key-less group).
     */
    public void setChannelCursor(Cursor cursor) {
        // Groups are rebuilt from scratch on each call. A null cursor leaves the list empty and
        // marks channels as not loaded.
        groups.clear();
        if (cursor != null) {
            // Collects the feeds with no parent, or with a parent that is not a group row in this
            // cursor. Its count is summed from those feeds, while a keyed group takes its count
            // from its own row.
            FeedGroup ungrouped = new FeedGroup(null, context.getString(R.string.my_feeds), 0);
            // A LinkedHashMap keeps the groups in cursor order and looks them up by id for the
            // second pass.
            Map<String, FeedGroup> byKey = new LinkedHashMap<String, FeedGroup>();
            // Feeds are buffered and attached after the loop, so a feed may come before its group
            // row in the cursor.
            List<String[]> feedRows = new ArrayList<String[]>();
            int idIdx = cursor.getColumnIndex("_id");
            int titleIdx = cursor.getColumnIndex("channel_title");
            int parentIdx = cursor.getColumnIndex("channel_parent");
            int stateIdx = cursor.getColumnIndex("channel_error");
            int errorIdx = cursor.getColumnIndex("sync_error_message");
            int countIdx = cursor.getColumnIndex("feed_news_number");
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(idIdx);
                    String title = cursor.getString(titleIdx);
                    int count = cursor.getInt(countIdx);
                    if (cursor.getInt(stateIdx) == GROUP_STATE) {
                        byKey.put(id, new FeedGroup(id, title, count));
                    } else {
                        // The count is stored as text in the row array and parsed back when the
                        // FeedItem is built.
                        feedRows.add(new String[]{id, title, Integer.toString(count), cursor.getString(parentIdx),
                                cursor.getString(errorIdx)});
                    }
                } while (cursor.moveToNext());
            }
            for (String[] row : feedRows) {
                // A null parent, or a parent id with no group row, sends the feed to the key-less
                // group.
                FeedGroup group = row[3] != null ? byKey.get(row[3]) : null;
                FeedItem feed = new FeedItem(row[0], row[1], Integer.parseInt(row[2]));
                feed.error = row[4];
                if (group == null) {
                    ungrouped.feeds.add(feed);
                    ungrouped.count += feed.count;
                } else {
                    group.feeds.add(feed);
                }
            }
            // The key-less group is added only when it has feeds, and always first;
            // firstMovableGroup and getGroupId depend on that.
            if (!ungrouped.feeds.isEmpty()) {
                groups.add(ungrouped);
            }
            groups.addAll(byKey.values());
        }
        channelsLoaded = cursor != null;
    }

    /**
     * The single row of today_number, favorite_number and feed_news_number.
     */
    public void setCountsCursor(Cursor cursor) {
        // A null or empty cursor resets all three fixed counts to 0, because the array starts
        // zeroed.
        int[] counts = new int[FIXED_COUNT];
        if (cursor != null && cursor.moveToFirst()) {
            counts[0] = cursor.getInt(cursor.getColumnIndex("today_number"));
            counts[1] = cursor.getInt(cursor.getColumnIndex("favorite_number"));
            counts[2] = cursor.getInt(cursor.getColumnIndex("feed_news_number"));
        }
        for (int i = 0; i < FIXED_COUNT; i++) {
            fixed[i].count = counts[i];
        }
    }

    public void setTagCursor(Cursor cursor) {
        // A null cursor leaves no tags and marks tags as not loaded; otherwise tags keep cursor
        // order.
        tags.clear();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                tags.add(new TagItem(cursor.getString(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("tag_name")),
                        cursor.getInt(cursor.getColumnIndex("news_count"))));
            } while (cursor.moveToNext());
        }
        tagsLoaded = cursor != null;
    }

    private Item getItem(int groupPos) {
        if (groupPos < FIXED_COUNT) {
            return fixed[groupPos];
        }
        FeedGroup group = getGroupAt(groupPos);
        // Returns null for a position past the last tag.
        return group != null ? group : getTagAt(groupPos);
    }

    @Override
    public int getGroupCount() {
        return FIXED_COUNT + groups.size() + tags.size();
    }

    @Override
    public int getChildCount(int groupPos) {
        FeedGroup group = getGroupAt(groupPos);
        return group != null ? group.feeds.size() : 0;
    }

    @Override
    public long getGroupId(int groupPos) {
        if (groupPos < FIXED_COUNT) {
            // Fixed rows get -1, -2 and -3, and the key-less group gets -4. A tag with key 5 gets
            // -10 - 5 = -15.
            return -1 - groupPos;
        }
        FeedGroup group = getGroupAt(groupPos);
        if (group != null) {
            return group.getKey() == null ? -4 : NumberUtils.parseLongOrDefault(group.getKey(), 0);
        }
        // Tags are below the fixed rows and the key-less group.
        return -10 - NumberUtils.parseLongOrDefault(getTagAt(groupPos).getKey(), 0);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        // A child's id is its feed id, or 0 when there is no such feed.
        return getChildKey(groupPos, childPos);
    }

    @Override
    public RowHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_group, parent, false));
    }

    @Override
    public RowHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_drawer_feed, parent, false));
    }

    private void bind(RowHolder holder, Item item, boolean selected) {
        holder.title.setText(item.getTitle());
        holder.count.setText(Integer.toString(item.count));
        holder.count.setVisibility(countsVisible ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(selected);
        // Both states are set on every bind because holders are recycled: a tint marks the
        // selected row, and 0 clears it on the others.
        holder.itemView.setBackgroundColor(selected ? 0x22000000 : 0);
    }

    @Override
    public void onBindGroupViewHolder(RowHolder holder, final int groupPos, int viewType) {
        // A group row is highlighted only when no child is selected.
        bind(holder, getItem(groupPos), selectedGroup == groupPos && selectedChild == -1);
        FeedGroup group = getGroupAt(groupPos);
        // INVISIBLE keeps the arrow's space in the layout. onCheckCanExpandOrCollapseGroup also
        // tests this visibility, so only groups with feeds can expand.
        holder.expand.setVisibility(group != null && !group.feeds.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        // The expand state comes from the flags the list library stores on the holder; the arrow
        // is turned 180 degrees while the group is open.
        holder.expand.setRotation((holder.getExpandStateFlags() & ExpandableItemConstants.STATE_FLAG_IS_EXPANDED) != 0 ? 180 : 0);
        // Listeners are reset on every bind because they capture groupPos, which changes when rows
        // move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onGroupClick(groupPos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null) {
                    // In sortable mode the long press goes to onGroupLongClick; otherwise it is
                    // reported as a feed long click with child -1.
                    if (sortable) {
                        actionListener.onGroupLongClick(groupPos);
                    } else {
                        actionListener.onFeedLongClick(groupPos, -1);
                    }
                }
                // The long press is consumed even when no listener is set.
                return true;
            }
        });
    }

    @Override
    public void onBindChildViewHolder(RowHolder holder, final int groupPos, final int childPos, int viewType) {
        FeedItem feed = getFeedAt(groupPos, childPos);
        bind(holder, feed, selectedGroup == groupPos && selectedChild == childPos);
        holder.error.setText(feed.error);
        // A null or blank error message hides the error line.
        holder.error.setVisibility(StringUtils.isBlank(feed.error) ? View.GONE : View.VISIBLE);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onFeedClick(groupPos, childPos);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null) {
                    actionListener.onFeedLongClick(groupPos, childPos);
                }
                return true;
            }
        });
    }

    /**
     * Only the arrow of a group with feeds expands or collapses it.
     */
    @Override
    public boolean onCheckCanExpandOrCollapseGroup(RowHolder holder, int groupPos, int x, int y, boolean expand) {
        View arrow = holder.expand;
        // Expanding happens only when the touch point lies inside the visible arrow's layout
        // bounds; a touch anywhere else on the row counts as a click.
        return arrow.getVisibility() == View.VISIBLE
                && x >= arrow.getLeft() && x < arrow.getRight() && y >= arrow.getTop() && y < arrow.getBottom();
    }

    @Override
    public boolean getInitialGroupExpandedState(int groupPos) {
        // Feed groups start expanded; fixed rows and tags have no children and start collapsed.
        return getGroupAt(groupPos) != null;
    }

    // Dragging: in sortable mode groups with a key move among the groups, tags among the tags and
    // feeds into any group.

    private int firstMovableGroup() {
        // The key-less group is pinned at the top. When it exists, the first movable group is at
        // position 4, otherwise at position 3.
        return FIXED_COUNT + (!groups.isEmpty() && groups.get(0).getKey() == null ? 1 : 0);
    }

    @Override
    public boolean onCheckGroupCanStartDrag(RowHolder holder, int groupPos, int x, int y) {
        // Fixed rows and the key-less group can never be dragged, even in sortable mode.
        return sortable && (getTagAt(groupPos) != null || (getGroupAt(groupPos) != null && getGroupAt(groupPos).getKey() != null));
    }

    @Override
    public boolean onCheckChildCanStartDrag(RowHolder holder, int groupPos, int childPos, int x, int y) {
        return sortable;
    }

    @Override
    public ItemDraggableRange onGetGroupItemDraggableRange(RowHolder holder, int groupPos) {
        if (getTagAt(groupPos) != null) {
            // A tag can move only between the first tag and the last row.
            return new GroupPositionItemDraggableRange(FIXED_COUNT + groups.size(), getGroupCount() - 1);
        }
        // A group can move only between the first movable group and the last group, so it can't
        // pass the key-less group or enter the tags.
        return new GroupPositionItemDraggableRange(firstMovableGroup(), FIXED_COUNT + groups.size() - 1);
    }

    @Override
    public ItemDraggableRange onGetChildItemDraggableRange(RowHolder holder, int groupPos, int childPos) {
        // A feed can be dropped into any feed group, including the key-less one.
        return new GroupPositionItemDraggableRange(FIXED_COUNT, FIXED_COUNT + groups.size() - 1);
    }

    @Override
    public boolean onCheckGroupCanDrop(int draggingGroupPos, int dropGroupPos) {
        // Group drops are limited only by the draggable ranges above.
        return true;
    }

    @Override
    public boolean onCheckChildCanDrop(int draggingGroupPos, int draggingChildPos, int dropGroupPos, int dropChildPos) {
        return getGroupAt(dropGroupPos) != null;
    }

    @Override
    public void onMoveGroupItem(int fromGroupPos, int toGroupPos) {
        if (fromGroupPos == toGroupPos) {
            return;
        }
        if (getTagAt(fromGroupPos) != null) {
            int base = FIXED_COUNT + groups.size();
            // Positions are turned into list indices. For example, with base 5, moving 6 to 5
            // removes tags[1] and inserts it at index 0.
            tags.add(toGroupPos - base, tags.remove(fromGroupPos - base));
            // Every tag is reported with its new index, not just the moved one.
            Map<String, String> orders = new LinkedHashMap<String, String>();
            for (int i = 0; i < tags.size(); i++) {
                orders.put(tags.get(i).getKey(), Integer.toString(i));
            }
            if (sortListener != null) {
                sortListener.onTagsMoved(orders);
            }
        } else {
            // Only keyed groups are reported, but the index counts the key-less group too. So when
            // that group exists, orders start at 1.
            groups.add(toGroupPos - FIXED_COUNT, groups.remove(fromGroupPos - FIXED_COUNT));
            Map<String, String[]> orders = new LinkedHashMap<String, String[]>();
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getKey() != null) {
                    orders.put(groups.get(i).getKey(), new String[]{Integer.toString(i)});
                }
            }
            if (sortListener != null) {
                sortListener.onFeedsMoved(orders);
            }
        }
    }

    @Override
    public void onMoveChildItem(int fromGroupPos, int fromChildPos, int toGroupPos, int toChildPos) {
        if (fromGroupPos == toGroupPos && fromChildPos == toChildPos) {
            return;
        }
        FeedGroup from = getGroupAt(fromGroupPos);
        FeedGroup to = getGroupAt(toGroupPos);
        FeedItem feed = from.feeds.remove(fromChildPos);
        // The feed is removed before it is inserted, so within one group toChildPos indexes the
        // list after the removal.
        to.feeds.add(toChildPos, feed);
        Map<String, String[]> orders = new LinkedHashMap<String, String[]>();
        // The source group's feeds are reported with their new indices; for a move within one
        // group, this covers every change.
        for (int i = 0; i < from.feeds.size(); i++) {
            orders.put(from.feeds.get(i).getKey(), new String[]{Integer.toString(i)});
        }
        if (from != to) {
            for (int i = 0; i < to.feeds.size(); i++) {
                // Feeds in the destination group also carry its key, which is null for the
                // key-less group.
                orders.put(to.feeds.get(i).getKey(), new String[]{Integer.toString(i), to.getKey()});
            }
        }
        if (sortListener != null) {
            sortListener.onFeedsMoved(orders);
        }
    }

    @Override
    public void onGroupDragStarted(int groupPos) {
    }

    @Override
    public void onChildDragStarted(int groupPos, int childPos) {
    }

    @Override
    public void onGroupDragFinished(int fromGroupPos, int toGroupPos, boolean result) {
        // The move callbacks don't notify, so the whole list is rebound here; this also refreshes
        // the positions captured by the click listeners.
        notifyDataSetChanged();
    }

    @Override
    public void onChildDragFinished(int fromGroupPos, int fromChildPos, int toGroupPos, int toChildPos, boolean result) {
        notifyDataSetChanged();
    }

    /**
     * One holder class serves both group and feed rows; the error view is used only when binding a
     * feed.
     */
    public static final class RowHolder extends AbstractDraggableItemViewHolder implements ExpandableItemViewHolder {
        final TextView title;
        final TextView count;
        final TextView error;
        final ImageView expand;
        /**
         * Set by the list library; onBindGroupViewHolder reads it to turn the arrow.
         */
        private int expandStateFlags;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.drawer_item_title);
            count = itemView.findViewById(R.id.drawer_item_count);
            error = itemView.findViewById(R.id.drawer_item_error);
            expand = itemView.findViewById(R.id.drawer_item_expand);
        }

        @Override
        public void setExpandStateFlags(int flags) {
            expandStateFlags = flags;
        }

        @Override
        public int getExpandStateFlags() {
            return expandStateFlags;
        }
    }
}
