/*
 * Adapts a cursor of news rows to RecyclerView items in one of four view modes (LINE, DEFAULT,
 * CARD, GRID), with multi-choice selection from the base adapter and horizontal swipes from the
 * swipe library. Whenever a cursor arrives, cacheColumnIndices resolves column positions, reads
 * the total count and calls loadTagLists. loadTagLists builds one tag list per row by looking up
 * the row's ';'-separated ids in tagsById, so loadTagsById has to run before the news cursor is
 * set or swapped. bindViewHolder copies row state into the holder, and swipes, card buttons and
 * clicks pass read, favorite, remove and open requests to the TopicActionListener.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.utils.presentation.adapter.CursorMultiChoiceAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsListAdapter extends CursorMultiChoiceAdapter<NewsListAdapter.NewsViewHolder>
        implements SwipeableItemAdapter<NewsListAdapter.NewsViewHolder>, ImageLoader.ImageListener {
	/**
	 * Supplies the image cache that bindViewHolder registers news images and feed icons with.
	 */
	private final NewsApplication.AppComponents app;
	/**
	 * The resource ids in these fields are resolved once from theme attributes in the constructor,
	 * so a theme change needs a new adapter.
	 */
	private final int backgroundRes;
	private final int favoriteIconRes;
	private final int unfavoriteIconRes;
	private final int readIconRes;
	private final int unreadIconRes;
	private final int tagIconRes;
	private final int rssIconRes;
	private final int removeIconRes;
	/**
	 * True when the theme preference is "dark" or "dark-oled"; setUnreadStyle then dims the news
	 * image to 0.8 alpha instead of 1.
	 */
	private boolean darkTheme;

	/**
	 * Picks the item layout, decides which views a holder looks up, serves as the item view type,
	 * and turns swiping off in CARD and GRID.
	 */
	private ViewModePreference.ViewMode viewMode;
	private TopicActionListener actionListener;
	/**
	 * Applied to the description view on every bind, so a change shows once rows are rebound.
	 */
	private int maxLines = 2;
	/**
	 * -1 leaves the image height to the layout; any other value is used as both height and minimum
	 * width.
	 */
	private int fixedImageHeight = -1;

	// here are the indices for the cursor columns we know how to process
	public int idIndex, titleIndex, linkIndex, imageIndex, descriptionIndex, dateIndex, readIndex, favoriteIndex, feedIdIndex,
			channelTitleIndex, channelLinkIndex, channelImageIndex, tagIndex;
	/**
	 * Set on the first non-empty cursor and never cleared, so every later cursor must keep the
	 * same column order.
	 */
	public boolean indicesResolved = false;

	// here we keep the localized strings for the action buttons
	private String favoriteLabel, unfavoriteLabel, readLabel, unreadLabel, addTagLabel, removeLabel;

	// list of tags for the current load
	private Map<String, Tag> tagsById = new HashMap<>();

	// array of lists of tags per news
	private ArrayList<List<Tag>> tagsPerRow = new ArrayList<>();

	/**
	 * Total count from the underlying NewsTable.TotalCountCursor, or -1 when the cursor is null, empty or
	 * not backed by one.
	 */
	private long totalCount = -1;

	/**
	 * Computed in the constructor and again on each swapCursor; shouldShowTagHint only returns the
	 * stored value.
	 */
	private boolean showTagHint;

	/**
	 * The base constructor has to run first, because computeShowTagHint reads getItemCount and
	 * getCursor from it. The label strings are format strings that get the news title passed in as
	 * their argument.
	 */
	public NewsListAdapter(Context context, Cursor cursor, ViewModePreference.ViewMode mode) {
		super(context, cursor);
		app = NewsApplication.getInstance(context);
		cacheColumnIndices(cursor);
		viewMode = mode;
		showTagHint = computeShowTagHint();
		backgroundRes = ThemeUtils.resolveResourceId(context, R.attr.background);
		favoriteIconRes = ThemeUtils.resolveResourceId(context, R.attr.favorite_icon);
		unfavoriteIconRes = ThemeUtils.resolveResourceId(context, R.attr.unfavorite_icon);
		readIconRes = ThemeUtils.resolveResourceId(context, R.attr.read_icon);
		unreadIconRes = ThemeUtils.resolveResourceId(context, R.attr.unread_icon);
		tagIconRes = ThemeUtils.resolveResourceId(context, R.attr.tag_icon);
		rssIconRes = ThemeUtils.resolveResourceId(context, R.attr.rss_icon);
		removeIconRes = ThemeUtils.resolveResourceId(context, R.attr.remove_icon);
		darkTheme = ObjectUtils.equalsAny(Preferences.getTheme(), "dark", "dark-oled");
		favoriteLabel = context.getString(R.string.mark_news_as_favorite);
		unfavoriteLabel = context.getString(R.string.mark_news_as_unfavorite);
		readLabel = context.getString(R.string.mark_news_as_read);
		unreadLabel = context.getString(R.string.mark_news_as_unread);
		addTagLabel = context.getString(R.string.add_new_tag_to_news);
		removeLabel = context.getString(R.string.remove_current_news);
		setHasStableIds(true);
	}

	/**
	 * Walks down nested CursorWrapper layers until it finds a NewsTable.TotalCountCursor; returns null if
	 * the chain ends without one.
	 */
	private NewsTable.TotalCountCursor unwrapTotalCountCursor(Cursor cursor) {
		if (cursor instanceof NewsTable.TotalCountCursor) {
			return (NewsTable.TotalCountCursor) cursor;
		} else if (cursor instanceof CursorWrapper) {
			return unwrapTotalCountCursor(((CursorWrapper) cursor).getWrappedCursor());
		} else {
			return null;
		}
	}

	/**
	 * Adds one entry per cursor row, in cursor order, so the index into tagsPerRow equals the
	 * cursor position that bindViewHolder and getTagsForNews use. Untagged rows share an immutable
	 * empty list. Ids that tagsById lacks are dropped: with only tag 3 known, "3;7" gives [tag 3].
	 * A null or empty cursor leaves the list empty. The cursor is left past its last row.
	 */
	private void loadTagLists(Cursor cursor) {
		tagsPerRow.clear();
		if (cursor != null && cursor.moveToFirst()) {
			tagsPerRow.ensureCapacity(cursor.getCount());
			do {
				List<Tag> news = Collections.emptyList();
				String idsString = cursor.getString(tagIndex);

				// the news might not be tagged at all
				if (!StringUtils.isBlank(idsString)) {
					String[] idStrings = idsString.split(";");
					// A non-blank value can still split to nothing, since String.split drops
					// trailing empty strings: ";;" gives a zero-length array, and the row keeps
					// the empty list.
					if (idStrings.length > 0) {
						news = new ArrayList<>();
						for (String tid : idStrings) {
							Tag tag = tagsById.get(tid);
							if (tag != null) {
								news.add(tag);
							}
						}
					}
				}
				tagsPerRow.add(news);
			} while (cursor.moveToNext());

		}
	}

	/**
	 * Returns true as soon as one row is read, not favorite and has a blank tag column. It returns
	 * false when there are no rows, or when moveToFirst fails. The column indices must already be
	 * resolved, which is why the constructor calls cacheColumnIndices first.
	 */
	private boolean computeShowTagHint() {
		if (getItemCount() > 0) {
			Cursor cursor = getCursor();
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getInt(favoriteIndex) != 1 && StringUtils.isBlank(cursor.getString(tagIndex)) &&
							cursor.getInt(readIndex) == 1) {
						return true;
					}
				} while (cursor.moveToNext());
			}
		}
		return false;
	}

	@Override
	public int onGetSwipeReactionType(NewsViewHolder newsViewHolder, int position, int x, int y) {
		// Swiping is off in the card and grid layouts and while choice mode is active. onSwipeItem
		// checks the same conditions again.
		if (ViewModePreference.ViewMode.CARD.equals(viewMode) || ViewModePreference.ViewMode.GRID.equals(viewMode) ||
				isChoiceMode()) {
			return SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
		}
		// swiping allowed both to the left and to the right
		return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
	}

	/**
	 * Indices, totalCount and tag lists are refreshed before the hint is recomputed, because the
	 * hint reads those indices.
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		Cursor oldCursor = super.swapCursor(cursor);
		cacheColumnIndices(cursor);
		showTagHint = computeShowTagHint();
		return oldCursor;
	}

	/**
	 * Colors only the first occurrence of tag in text: white text on the given background. If tag
	 * is not found, indexOf gives -1, setSpan throws, and the span comes back unchanged because
	 * the exception is swallowed.
	 */
	public SpannableString highlightText(SpannableString span, String text, String tag, int color) {
		final int tstart = text.indexOf(tag);
		final int tend = tstart + tag.length();
		try {
			span.setSpan(new BackgroundColorSpan(color), tstart, tend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(Color.WHITE), tstart, tend, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} catch (Exception ignored) {
		}
		return span;
	}

	/**
	 * Same mode guard as onGetSwipeReactionType. A left swipe toggles read, a right swipe toggles
	 * favorite, and any other result yields null.
	 */
	@Override
	public SwipeResultAction onSwipeItem(NewsViewHolder itemView, int position, int direction) {
		if (ViewModePreference.ViewMode.CARD.equals(viewMode) || ViewModePreference.ViewMode.GRID.equals(viewMode)
				|| isChoiceMode()) {
			return null;
		}

		// Each action gets the opposite of the holder's current state, so a left swipe on a read
		// row marks it unread. The row position and id are taken from the last bind.
		switch (direction) {
			case SwipeableItemConstants.RESULT_SWIPED_LEFT:
				return new ReadSwipeAction(this, !itemView.read, itemView.cursorPosition, itemView.newsId);
			case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
				return new FavoriteSwipeAction(this, !itemView.favorite, itemView.cursorPosition, itemView.newsId);
		}
		return null;
	}

	public ViewModePreference.ViewMode getViewMode() {
		return viewMode;
	}

	@Override
	public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateItemView(parent, viewType);
	}

	/**
	 * Any mode not matched below keeps the card layout chosen as the default.
	 */
	public NewsViewHolder inflateItemView(ViewGroup parent, int viewType) {
		int resId = R.layout.item_news_list_card;
		if (ViewModePreference.ViewMode.LINE.equals(viewMode)) {
			resId = R.layout.item_news_list_simple;
		} else if (ViewModePreference.ViewMode.DEFAULT.equals(viewMode)) {
			resId = R.layout.item_news_list_list;
		} else if (ViewModePreference.ViewMode.CARD.equals(viewMode)) {
			resId = R.layout.item_news_list_card;
		} else if (ViewModePreference.ViewMode.GRID.equals(viewMode)) {
			resId = R.layout.item_news_list_cell;
		}
		return new NewsViewHolder(LayoutInflater.from(parent.getContext()).inflate(resId, parent, false));
	}

	/**
	 * Rebinds only when the mode really changes. Because getItemViewType returns the mode id,
	 * RecyclerView then creates fresh holders, and these look up views for the new mode.
	 */
	public NewsListAdapter setViewMode(ViewModePreference.ViewMode viewMode) {
		if (this.viewMode != viewMode) {
			this.viewMode = viewMode;
			notifyDataSetChanged();
		}
		return this;
	}

	@Override
	protected boolean isLongClickSelectable() {
		return false;
	}

	public NewsListAdapter setActionListener(TopicActionListener actionListener) {
		this.actionListener = actionListener;
		return this;
	}

	/**
	 * Turns the id into a position with the base adapter and reads tagsPerRow at that index. An id
	 * not in the current cursor gives a new empty, mutable list.
	 */
	public List<Tag> getTagsForNews(long newsId) {
		int position = getPositionForId(newsId);
		return position != -1 ? tagsPerRow.get(position) : new ArrayList<Tag>();
	}

	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
	}

	public long getTotalNewsCount() {
		return totalCount;
	}

	/**
	 * Reports totalCount, so it is -1 when the total is unknown.
	 */
	@Override
	protected long getTotalCount() {
		return getTotalNewsCount();
	}

	@Override
	public void bindViewHolder(NewsViewHolder holder, Cursor cursor) {
		// The holder keeps a copy of the row's state, so swipe actions, button clicks and context
		// menus can work without moving the cursor again.
		holder.cursorPosition = cursor.getPosition();
		holder.newsId = cursor.getLong(idIndex);
		holder.read = cursor.getInt(readIndex) == 1;
		holder.favorite = cursor.getInt(favoriteIndex) == 1;
		// Same list object as in tagsPerRow, shared rather than copied; it stays aligned because
		// swapCursor rebuilds tagsPerRow for every new cursor.
		holder.newsTags = tagsPerRow.get(cursor.getPosition());
		holder.title = cursor.getString(titleIndex);
		holder.link = cursor.getString(linkIndex);

		if (holder.readButton != null) {
			holder.readButton.setContentDescription(String.format(holder.read ? unreadLabel : readLabel, holder.title));
		}
		if (holder.favoriteButton != null) {
			holder.favoriteButton.setContentDescription(
					String.format(holder.favorite ? unfavoriteLabel : favoriteLabel, holder.title));
		}
		if (holder.tagButton != null) {
			holder.tagButton.setContentDescription(String.format(addTagLabel, holder.title));
		}
		if (holder.deleteButton != null) {
			holder.deleteButton.setContentDescription(String.format(removeLabel, holder.title));
		}

		String feedName = cursor.getString(channelTitleIndex);
		// Falls back to the channel link when the channel title is blank; if both are blank, the
		// feed name view is hidden below.
		if (StringUtils.isBlank(feedName)) {
			feedName = cursor.getString(channelLinkIndex);
		}

		if (holder.imageView != null) {
			// With fixedImageHeight 120, the image gets height 120 and minimum width 120.
			if (fixedImageHeight != -1) {
				holder.imageView.getLayoutParams().height = fixedImageHeight;
				holder.imageView.setMinimumWidth(fixedImageHeight);
			}

			// The load callback is registered only for the news image, so onImageLoaded and
			// onImageFailed never touch the feed icon.
			app.getCache()
					.register(new ImageRequest().setImageView(holder.imageView)
							.setUri(cursor.getString(imageIndex))
							.setCallback(this)
							.setLoadSync(false));
		}
		if (holder.titleView != null) {
			holder.titleView.setText(holder.title);
		}
		if (holder.dateView != null) {
			holder.dateView.setText(TimeUtils.getRelativeTime(cursor.getLong(dateIndex)));
		}

		if (holder.feedNameView != null) {
			if (!StringUtils.isBlank(feedName)) {
				holder.feedNameView.setVisibility(View.VISIBLE);
				holder.feedNameView.setText(feedName);
			} else {
				holder.feedNameView.setVisibility(View.GONE);
			}
		}

		// The feed icon request carries the theme's rss icon resource and asks for retries on
		// failure, but no callback, so its visibility is never changed by a load result.
		if (holder.feedIconView != null) {
			app.getCache()
					.register(new ImageRequest().setImageView(holder.feedIconView)
							.setUri(cursor.getString(channelImageIndex))
							.setResourceId(rssIconRes)
							.setRetryOnFail(true)
							.setLoadSync(false));
		}

		if (holder.descView != null) {
			// Cleans the description, then renders the HTML to plain text; a null or blank result
			// hides the view instead of showing an empty line.
			String html = NewsText.cleanDescription(cursor.getString(descriptionIndex));
			String desc = html == null ? null : Html.fromHtml(html).toString();
			if (!StringUtils.isBlank(desc)) {
				holder.descView.setText(desc);
				holder.descView.setMaxLines(maxLines);
				holder.descView.setVisibility(View.VISIBLE);
			} else {
				holder.descView.setVisibility(View.GONE);
			}
		}

		// In CARD mode the holder always found all four buttons. Each state icon shows the action
		// the button would take: a read row shows the unread icon.
		if (ViewModePreference.ViewMode.CARD.equals(viewMode)) {
			holder.favoriteButton.setImageResource(holder.favorite ? favoriteIconRes : unfavoriteIconRes);
			holder.readButton.setImageResource(holder.read ? unreadIconRes : readIconRes);
			holder.tagButton.setImageResource(tagIconRes);
			holder.deleteButton.setImageResource(removeIconRes);
		} else if (holder.favoriteIconView != null) {
			holder.favoriteIconView.setVisibility(holder.favorite ? View.VISIBLE : View.GONE);
		}

		if (holder.read) {
			holder.setReadStyle();
		} else {
			holder.setUnreadStyle();
		}

		// When the swipe library flags the item as updated, the container gets the theme
		// background back.
		if ((holder.getSwipeStateFlags() & SwipeableItemConstants.STATE_FLAG_IS_UPDATED) != 0) {
			holder.container.setBackgroundResource(backgroundRes);
		}

		// At most three tags are shown, each padded with a space on both sides and separated by
		// one more space, and " ..." is added when there are more. For tags A and B the text is "
		// A " + " " + " B ". Each padded name is then found in that text and colored with its tag
		// id's color.
		if (holder.tagsView != null) {
			if (!CollectionUtils.isEmpty(holder.newsTags)) {
				StringBuilder builder = new StringBuilder();
				String trail = "";
				int count = holder.newsTags.size();
				if (holder.newsTags.size() > 3) {
					count = 3;
					trail = " ...";
				}
				for (int i = 0; i < count; i++) {
					Tag s = holder.newsTags.get(i);
					if (builder.length() != 0) {
						builder.append(" ");
					}
					builder.append(" ").append(s.getName()).append(" ");
				}
				builder.append(trail);
				String text = builder.toString();
				SpannableString span = new SpannableString(text);
				for (int i = 0; i < count; i++) {
					Tag s = holder.newsTags.get(i);
					String tag = " " + s.getName() + " ";
					int color = TagColors.DEFAULT.getColor(s.getId());
					span = highlightText(span, text, tag, color);
				}
				holder.tagsView.setText(span);
				holder.tagsView.setVisibility(View.VISIBLE);
			} else {
				holder.tagsView.setVisibility(View.GONE);
			}
		}

		// The font size preference is read again on every bind, so a size change shows once rows
		// are rebound.
		holder.applyTextSize();
	}

	public boolean shouldShowTagHint() {
		return showTagHint;
	}

	@Override
	protected void updateItemState(NewsViewHolder newsViewHolder, View itemView, boolean selected) {
		// The flag view marks the row as selected in choice mode.
		newsViewHolder.flagView.setVisibility(selected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns a new list, so callers can change it without touching tagsById.
	 */
	public List<Tag> getAllTags() {
		return new ArrayList<>(tagsById.values());
	}

	public void setFixedImageHeight(int fixedImageHeight) {
		this.fixedImageHeight = fixedImageHeight;
	}

	/**
	 * Keys are decimal id strings, such as id 42 under "42", to match the pieces split from the
	 * news cursor's tag column. This does not rebuild tagsPerRow; that only happens when the next
	 * news cursor is set.
	 */
	public void loadTagsById(Cursor cursor) {
		tagsById.clear();
		if (cursor != null && cursor.moveToFirst()) {
			int idIndex = cursor.getColumnIndex("_id");
			int nameIndex = cursor.getColumnIndex("tag_name");
			do {
				TagImpl tag = new TagImpl();
				tag.setId(cursor.getLong(idIndex));
				tag.setName(cursor.getString(nameIndex));
				tagsById.put(Long.toString(tag.getId()), tag);
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Holders are reused, so a news image hidden by onImageFailed is made visible again once a
	 * later load succeeds.
	 */
	@Override
	public void onImageLoaded(ImageView imageView) {
		imageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onImageFailed(ImageView view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * The left-swipe background shows read/unread and the right-swipe one favorite, each chosen
	 * by the row's current state.
	 */
	@Override
	public void onSetSwipeBackground(NewsViewHolder itemView, int position, int direction) {
		if (SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND == direction) {
			itemView.itemView.setBackgroundResource(
					itemView.read ? R.drawable.unread_action : R.drawable.read_action);
		} else if (SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND == direction) {
			itemView.itemView.setBackgroundResource(
					itemView.favorite ? R.drawable.unfavorite_action : R.drawable.favorite_action);
		}
	}

	/**
	 * Rebinds every row when a swipe starts.
	 */
	@Override
	public void onSwipeItemStarted(NewsViewHolder holder, int position) {
		notifyDataSetChanged();
	}

	/**
	 * Column indices are read only the first time a non-empty cursor arrives, and getColumnIndex
	 * gives -1 for a missing column. A null or empty cursor leaves the indices as they are and
	 * sets the total back to -1. The tag lists are rebuilt either way, so that they always match
	 * this cursor.
	 */
	public void cacheColumnIndices(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			if (!indicesResolved) {
				idIndex = cursor.getColumnIndex("_id");
				titleIndex = cursor.getColumnIndex("news_title");
				linkIndex = cursor.getColumnIndex("news_link");
				imageIndex = cursor.getColumnIndex("news_image");
				descriptionIndex = cursor.getColumnIndex("news_description");
				dateIndex = cursor.getColumnIndex("news_date");
				readIndex = cursor.getColumnIndex("news_read");
				favoriteIndex = cursor.getColumnIndex("news_favorite");
				feedIdIndex = cursor.getColumnIndex("feed_id");
				channelTitleIndex = cursor.getColumnIndex("channel_title");
				channelLinkIndex = cursor.getColumnIndex("channel_link");
				channelImageIndex = cursor.getColumnIndex("channel_image");
				tagIndex = cursor.getColumnIndex("tag_name");
				indicesResolved = true;
			}

			NewsTable.TotalCountCursor totalCountCursor = unwrapTotalCountCursor(cursor);
			// If no NewsTable.TotalCountCursor is found in the wrapper chain, the total stays unknown (-1).
			totalCount = totalCountCursor != null ? totalCountCursor.getTotalCount() : -1L;
		} else {
			totalCount = -1L;
		}
		loadTagLists(cursor);
	}

	@Override
	protected void onItemClick(View view, NewsViewHolder itemViewHolder) {
		if (actionListener != null) {
			actionListener.onTopicClick(itemViewHolder.getId());
		}
	}

	/**
	 * A snapshot of one row that is stored as the root view's tag right before showContextMenu, so
	 * the menu handler can read it back from the view. position records where the menu was opened:
	 * 1 for a grid long press, 2 for the card tag button, 3 for a long press in the other modes.
	 */
	public static final class ContextMenuTag extends NewsItem {
		private final int position;
		private final List<Tag> tags;

		private ContextMenuTag(int position, List<Tag> tags, long id, boolean read, boolean favorite, String title,
		                       String link) {
			this.position = position;
			this.tags = tags;
			setId(id);
			setRead(read);
			setFavorite(favorite);
			setTitle(title);
			setLink(link);
		}

		public int getPosition() {
			return position;
		}

		public List<Tag> getTags() {
			return tags;
		}
	}

	/**
	 * An inner class, so it reads the adapter's viewMode, labels, actionListener and choice state.
	 * Which views it finds depends on viewMode when it is built, and views that a mode lacks stay
	 * null, which is why binding and styling check each one.
	 */
	public class NewsViewHolder extends AbstractSwipeableItemViewHolder implements Identifiable {

		public View container;
		public View flagView;

		public ImageView imageView;
		public TextView titleView;
		public TextView feedNameView;
		private ImageView feedIconView;
		public TextView dateView;
		public TextView tagsView;
		public TextView descView;

		public ImageView favoriteButton;
		public ImageView readButton;
		public ImageView tagButton;
		public ImageView deleteButton;

		public ImageView favoriteIconView;

		/**
		 * Stays -1 until the holder is first bound.
		 */
		public int cursorPosition = -1;
		public long newsId = 0;
		public String title = "";
		public String link = "";

		public boolean read = false;
		public boolean favorite = false;
		public List<Tag> newsTags;

		public NewsViewHolder(final View root) {
			super(root);
			container = root.findViewById(R.id.container);
			flagView = root.findViewById(R.id.flag);
			if (!ViewModePreference.ViewMode.LINE.equals(viewMode)) {
				imageView = root.findViewById(R.id.news_image);
			}
			titleView = root.findViewById(R.id.news_title);

			if (!ViewModePreference.ViewMode.GRID.equals(viewMode)) {
				feedNameView = root.findViewById(R.id.news_feed_name);
				feedIconView = root.findViewById(R.id.feed_icon);
				dateView = root.findViewById(R.id.news_date);
				tagsView = root.findViewById(R.id.tags);
			}

			if (ViewModePreference.ViewMode.CARD.equals(viewMode) || ViewModePreference.ViewMode.LINE.equals(viewMode)) {
				descView = root.findViewById(R.id.news_desc);
			}

			// The card buttons flip the holder's own flag and update its content description at
			// once, then tell the listener. The icon image is only set again on the next bind. No
			// click does anything without a listener or while choice mode is active.
			if (ViewModePreference.ViewMode.CARD.equals(viewMode)) {
				favoriteButton = root.findViewById(R.id.favorite_button);
				readButton = root.findViewById(R.id.read_button);
				tagButton = root.findViewById(R.id.tag_button);
				deleteButton = root.findViewById(R.id.delete_button);

				readButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (actionListener != null && !isChoiceMode()) {
							read = !read;
							readButton.setContentDescription(
									String.format(read ? unreadLabel : readLabel, title));
							actionListener.onTopicReadChanged(newsId, read);
						}
					}
				});
				favoriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (actionListener != null && !isChoiceMode()) {
							favorite = !favorite;
							favoriteButton.setContentDescription(
									String.format(favorite ? unfavoriteLabel : favoriteLabel, title));
							actionListener.onTopicFavoriteChanged(newsId, favorite);
						}
					}
				});
				// Opens the context menu with a snapshot of this row.
				tagButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						root.setTag(new ContextMenuTag(2,
								newsTags, newsId, read, favorite, title, link));
						root.showContextMenu();
					}
				});
				deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (actionListener != null && !isChoiceMode()) {
							actionListener.onTopicRemove(newsId);
						}
					}
				});
				// In CARD mode a long press starts choice mode and selects this row, since
				// isLongClickSelectable turns off the base adapter's long-click selection.
				root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						startChoiceMode();
						toggleItem(newsId);
						return true;
					}
				});
			} else if (ViewModePreference.ViewMode.GRID.equals(viewMode)) {
				root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						root.setTag(new ContextMenuTag(1, newsTags,
								newsId, read, favorite, title, link));
						root.showContextMenu();
						return true;
					}
				});
			} else {
				favoriteIconView = root.findViewById(R.id.news_favorite);
				root.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						root.setTag(new ContextMenuTag(3, newsTags,
								newsId, read, favorite, title, link));
						root.showContextMenu();
						return true;
					}
				});
			}

			// Puts these views on hardware layers if the layout has them.
			if (titleView != null) {
				ViewCompat.setLayerType(titleView, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (feedNameView != null) {
				ViewCompat.setLayerType(feedNameView, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (feedIconView != null) {
				ViewCompat.setLayerType(feedIconView, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (imageView != null) {
				ViewCompat.setLayerType(imageView, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (descView != null) {
				ViewCompat.setLayerType(descView, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (favoriteButton != null) {
				ViewCompat.setLayerType(favoriteButton, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (readButton != null) {
				ViewCompat.setLayerType(readButton, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (tagButton != null) {
				ViewCompat.setLayerType(tagButton, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
			if (flagView != null) {
				ViewCompat.setLayerType(flagView, ViewCompat.LAYER_TYPE_HARDWARE, null);
			}
		}

		/**
		 * Title and description use the preference size; feed name, date and tags are 2sp smaller,
		 * so 16 gives 14.
		 */
		private void applyTextSize() {
			float textSize = Preferences.getViewFontSize();
			float smallerTextSize = textSize - 2f;

			if (titleView != null) {
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			if (feedNameView != null) {
				feedNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallerTextSize);
			}
			if (dateView != null) {
				dateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallerTextSize);
			}
			if (descView != null) {
				descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			if (tagsView != null) {
				tagsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, smallerTextSize);
			}
		}

		@Override
		public View getSwipeableContainerView() {
			return container;
		}

		/**
		 * Read rows dim text to 0.6 alpha and the image and buttons to 0.5; setUnreadStyle below
		 * sets each of these values back.
		 */
		public void setReadStyle() {
			if (titleView != null) {
				titleView.setAlpha(0.6f);
			}
			if (feedNameView != null) {
				feedNameView.setAlpha(0.6f);
			}
			if (feedIconView != null) {
				feedIconView.setAlpha(0.6f);
			}
			if (dateView != null) {
				dateView.setAlpha(0.6f);
			}
			if (descView != null) {
				descView.setAlpha(0.6f);
			}
			if (imageView != null) {
				imageView.setAlpha(0.5f);
			}
			if (favoriteButton != null) {
				favoriteButton.setAlpha(0.5f);
			}
			if (readButton != null) {
				readButton.setAlpha(0.5f);
			}
			if (tagButton != null) {
				tagButton.setAlpha(0.5f);
			}
		}

		public void setUnreadStyle() {
			if (titleView != null) {
				titleView.setAlpha(1f);
			}
			if (feedNameView != null) {
				feedNameView.setAlpha(1f);
			}
			if (feedIconView != null) {
				feedIconView.setAlpha(1f);
			}
			if (dateView != null) {
				dateView.setAlpha(1f);
			}
			if (descView != null) {
				descView.setAlpha(1f);
			}
			if (imageView != null) {
				imageView.setAlpha(darkTheme ? 0.8f : 1f);
			}
			if (favoriteButton != null) {
				// Unread buttons stay partly transparent at 0.7 rather than fully opaque.
				favoriteButton.setAlpha(0.7f);
			}
			if (readButton != null) {
				readButton.setAlpha(0.7f);
			}
			if (tagButton != null) {
				tagButton.setAlpha(0.7f);
			}
		}

		@Override
		public long getId() {
			return newsId;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Every position has the same type, the mode id, so holders built for one mode are never
		// reused for another.
		return viewMode.getId();
	}

	static final class ReadSwipeAction extends SwipeAction {
		/**
		 * flag is the new read state to report, the opposite of the row's state when it was
		 * swiped.
		 */
		private ReadSwipeAction(NewsListAdapter adapter, boolean flag, int position, long id) {
			super(adapter, flag, position, id);
		}

		@Override
		protected void performSwipeAction() {
			adapter.actionListener.onTopicReadChanged(id, flag);
		}
	}

	static final class FavoriteSwipeAction extends SwipeAction {
		/**
		 * flag is the new favorite state to report.
		 */
		private FavoriteSwipeAction(NewsListAdapter adapter, boolean flag, int position, long id) {
			super(adapter, flag, position, id);
		}

		@Override
		protected void performSwipeAction() {
			adapter.actionListener.onTopicFavoriteChanged(id, flag);
		}
	}

	/**
	 * Holds the adapter only until onCleanUp clears it, so performSwipeAction runs only in
	 * onPerformAction, which comes first. The listener is called only when one is set and choice
	 * mode is off at the moment the action is performed.
	 */
	abstract static class SwipeAction extends SwipeResultActionDefault {
		protected NewsListAdapter adapter;
		protected final boolean flag;
		protected final int position;
		protected final long id;

		private SwipeAction(NewsListAdapter adapter, boolean flag, int position, long id) {
			this.adapter = adapter;
			this.flag = flag;
			this.position = position;
			this.id = id;
		}

		@Override
		protected void onPerformAction() {
			super.onPerformAction();
			if (adapter.actionListener != null && !adapter.isChoiceMode()) {
				performSwipeAction();
			}
		}

		protected abstract void performSwipeAction();

		@Override
		protected void onSlideAnimationEnd() {
			super.onSlideAnimationEnd();
		}

		@Override
		protected void onCleanUp() {
			super.onCleanUp();
			adapter = null;
		}
	}
}
