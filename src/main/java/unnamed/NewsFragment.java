/*
 * Shows the news items of one feed as swipeable pages, with toolbar actions, a discussion dialog
 * and a tag editor. newInstance stores the feed URI, a selection predicate and the id of the item
 * to open first; onCreateView builds the views and restores state, and onActivityCreated starts
 * loader -1 for the feed's id list. The pager adapter starts one loader per page position, and
 * deliverCursor sends loader -1 results to loadCursor and all other results to bindNewsItem. The
 * adapter's position, fullMode and fullStyle are shared by the menu, the gestures and the
 * fullscreen callbacks, and sync store tasks decide when the refresh spinner shows.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;
import com.mirero.news.presentation.view.NewsView;
import com.mirero.utils.presentation.view.MireroAppBarLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the loader callback for the id list and for every page, the preference listener for font
 * changes, the listener for the page views' custom (video) view and the volume swipe target for
 * the host activity.
 */
public class NewsFragment extends NetworkAwareFragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks, NewsView.CustomViewListener, ArticleController.Listener, BaseThemedActivity.VolumeSwipeListener {
	
	/**
	 * Null until onCreateView, which is why several callbacks check it before use.
	 */
	private NewsViewHolder viewHolder;
	/**
	 * Set in onCreateView from saved state or arguments; used by loader -1 and to build the URI
	 * that marks an item read.
	 */
	private Uri feedUri;
	private NewsPagerAdapter pagerAdapter;
	private DiscussionDialog discussionDialog;
	/**
	 * Rebuilt on every onCreateOptionsMenu, so it is null until the options menu has been created
	 * once.
	 */
	private ItemDialog actionMenu;
	/**
	 * Asks the next options menu rebuild to open the action menu, for cases where it can only open
	 * after fullscreen has been left.
	 */
	private boolean actionMenuPending = false;
	
	/**
	 * The uri must point at one news item: its path gives the parent feed URI and its last segment
	 * the item id. For a path ending in "/42", original_news_id is 42 and the pager later opens on
	 * the item with that id.
	 */
	public static NewsFragment newInstance(Uri uri, String predicate) {
		if (uri == null) {
			throw new RuntimeException("Feed uri is not specified");
		}
		NewsFragment result = new NewsFragment();
		Bundle args = new Bundle();
		args.putParcelable("feed_uri", NewsUris.getParentUri(uri.getPath()));
		args.putString("feed_predicate", predicate);
		args.putLong("original_news_id", NumberUtils.parseLongOrThrow(uri.getLastPathSegment()));
		result.setArguments(args);
		return result;
	}
	
	/**
	 * Holds the views of the fragment layout, plus the activity toolbar, which the constructor
	 * moves into this fragment's app bar.
	 */
	private static final class NewsViewHolder {
		private final View root;
		private final FrameLayout videoLayout;
		private final View floatToolbar;
		private final ImageView fullmodeButton;
		private final ImageView favoriteButton;
		private final ImageView browseButton;
		private final ImageView shareButton;
		private final ImageView tagButton;
		private final SwipeRefreshLayout refreshLayout;
		private final ViewPager pager;
		private final ImageView exitFullscreenButton;
		private final Toolbar toolbar;
		
		public NewsViewHolder(View root, View toolbarView) {
			this.root = root;
			this.refreshLayout = root.findViewById(R.id.refresh);
			this.pager = root.findViewById(R.id.pager);
			this.videoLayout = root.findViewById(R.id.videoLayout);
			this.floatToolbar = root.findViewById(R.id.floatToolbar);
			this.exitFullscreenButton = root.findViewById(R.id.exit_fullscreen);
			this.fullmodeButton = root.findViewById(R.id.fullmode);
			this.favoriteButton = root.findViewById(R.id.favorite);
			this.browseButton = root.findViewById(R.id.browse);
			this.shareButton = root.findViewById(R.id.share);
			this.tagButton = root.findViewById(R.id.tag);
			// Move the activity toolbar into this fragment's app bar
			((ViewGroup) toolbarView.getParent()).removeView(toolbarView);
			((MireroAppBarLayout) getRoot().findViewById(R.id.appbar)).addView(toolbarView);
			this.toolbar = (Toolbar) toolbarView;
			// Must run after the toolbar has been added to the app bar, because it casts the
			// toolbar's layout params to AppBarLayout.LayoutParams.
			applyAppBarScroll();
		}
		
		/**
		 * Scroll flags of 0 pin the toolbar; used when full style starts so the toolbar no longer
		 * scrolls with the content.
		 */
		private void resetAppBarScroll() {
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			params.setScrollFlags(0);
			toolbar.setLayoutParams(params);
		}
		
		/**
		 * With the auto-close preference on, the toolbar scrolls away as content scrolls down and
		 * comes back on any scroll up; with it off the toolbar stays pinned.
		 */
		private void applyAppBarScroll() {
			AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
			params.setScrollFlags(Preferences.getBoolean("com.mirero.news.autocloseable_actionbar", false) ? AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS : 0);
			toolbar.setLayoutParams(params);
		}
		
		public void showRefreshing() {
			refreshLayout.setRefreshing(true);
		}
		
		public void hideRefreshing() {
			refreshLayout.setRefreshing(false);
		}
		
		/**
		 * Only the pull gesture is disabled; showRefreshing and hideRefreshing still drive the
		 * spinner from sync and network events.
		 */
		public void disableRefresh() {
			refreshLayout.setEnabled(false);
		}
		
		public boolean isRefreshing() {
			return refreshLayout.isRefreshing();
		}
		
		/**
		 * onResume uses this to keep volume swipes off while a custom video view is on screen.
		 */
		public boolean isVideoVisible() {
			return videoLayout.getVisibility() == View.VISIBLE;
		}
		
		public View getRoot() {
			return root;
		}
	}
	
	/**
	 * Maps each page position to one news id and keeps a holder for every live page, reusing
	 * holders of destroyed pages. It also receives touches and scrolls from the page views and
	 * fullscreen events from the host activity.
	 */
	class NewsPagerAdapter extends PagerAdapter implements View.OnTouchListener, NewsView.ScrollListener, BaseThemedActivity.FullscreenListener {
		
		private final List<NewsItemHolder> recycled;
		private final LayoutInflater inflater;
		private final SparseArray<NewsItemHolder> holders;
		
		/**
		 * Stays -1 until loadCursor or restoreState finds a page; all the "current" getters look
		 * up the holder at this position.
		 */
		private int position = -1;
		/**
		 * Null until the first id list arrives or a saved list is restored; getCount reports 0
		 * while it is null.
		 */
		private long[] newsIds = null;
		private long originalId = 0;
		/**
		 * Starts in full mode, so loader deliveries show full content whenever an item has some.
		 */
		private boolean fullMode = true;
		private boolean fullStyle;
		private final Drawable fastScrollIndicator;
		private GestureDetector gestureDetector;
		private View fullscreenControls = null;
		/**
		 * Null means unknown, so the first showControls call always applies visibility.
		 */
		private Boolean controlsVisible = null;
		
		public NewsPagerAdapter() {
			inflater = LayoutInflater.from(getContext());
			recycled = new ArrayList<>();
			holders = new SparseArray<>();
			fullStyle = Preferences.getBoolean("com.mirero.news.full_style_view", false);
			
			fastScrollIndicator = ContextCompat.getDrawable(getContext(), ThemeUtils.resolveResourceId(getContext(), R.attr.fastscroll_indicator));
		}
		
		/**
		 * Reads only the first row of the item cursor and takes the id from newsIds rather than
		 * from the cursor; an empty or null cursor gives null.
		 */
		private Feed readNews(int position, Cursor cursor) {
			if((cursor != null) && (cursor.moveToFirst())) {
				return (Feed) getModelBuilders().createFeedBuilder().withId(newsIds[position])
					.withTitle(cursor.getString(cursor.getColumnIndex("news_title"))).withLink(cursor.getString(cursor.getColumnIndex("news_link"))).withContent(cursor.getString(cursor.getColumnIndex("news_content")))
					.withDescription(cursor.getString(cursor.getColumnIndex("news_description"))).withDate(new Date(cursor.getLong(cursor.getColumnIndex("news_date")))).withFavorite(cursor.getInt(cursor.getColumnIndex("news_favorite")) == 1)
					.withImage(cursor.getString(cursor.getColumnIndex("news_image"))).withAuthor(cursor.getString(cursor.getColumnIndex("news_author"))).withDiscussion(cursor.getString(cursor.getColumnIndex("news_discussion")))
					.withDiscussionDate(parseDate(cursor.getString(cursor.getColumnIndex("news_discussion_date")))).get();
			}
			return null;
		}
		
		/**
		 * A value that parses to -1, or falls back to the default -1, gives null; "1000" gives the
		 * Date one second after the epoch.
		 */
		private Date parseDate(String value) {
			long date = NumberUtils.parseLongOrDefault(value, -1);
			return date != -1 ? new Date(date) : null;
		}
		
		/**
		 * Falls back to the channel link when the title is blank, and gives null for an empty
		 * cursor.
		 */
		private String readChannelTitle(Cursor cursor) {
			String result;
			if((cursor != null) && (cursor.moveToFirst())) {
				result = cursor.getString(cursor.getColumnIndex("channel_title"));
				if(StringUtils.isBlank(result)) {
					result = cursor.getString(cursor.getColumnIndex("channel_link"));
				}
			} else {
				result = null;
			}
			return result;
		}
		
		/**
		 * Leaves full style, restores the toolbar scroll flags from the preference and rebuilds
		 * the options menu; that rebuild opens the action menu when actionMenuPending was set by
		 * the double tap action.
		 */
		@Override
		public void onFullscreenExit() {
			hideControls();
			fullStyle = false;
			if(viewHolder != null) {
				viewHolder.applyAppBarScroll();
			}
			BaseThemedActivity activity = getHostActivity();
			if(activity != null) {
				activity.invalidateOptionsMenu();
			}
		}
		
		/**
		 * Called on each page selection, so in full style every newly selected page starts with
		 * its floating controls shown.
		 */
		public void setPosition(int position) {
			this.position = position;
			if(fullStyle) {
				showControls();
			} else {
				hideControls();
			}
		}
		
		/**
		 * Only full style reacts: scrolling down hides the controls, and scrolling up or a change
		 * with equal Y shows them; from oldY 100 to scrollY 140 hides them.
		 */
		@Override
		public void onScrolled(int scrollX, int scrollY, int oldX, int oldY) {
			if(fullStyle) {
				if(scrollY > oldY) {
					hideControls();
				} else {
					showControls();
				}
			}
		}
		
		/**
		 * Does nothing when the page at this position has been destroyed, so a late delivery for
		 * an off-screen page is dropped.
		 */
		public void bindNewsItem(int position, boolean forceView, Cursor cursor) {
			NewsItemHolder holder = holders.get(position);
			if(holder != null) {
				boolean currentItem = position == this.position;
				Feed oldNews = holder.getNews();
				Feed news = cursor != null ? readNews(position, cursor) : null;
				
				boolean recreate = false;
				// New data replaces the held item and is redrawn when nothing is held yet or the
				// content changed. A change in only the discussion date swaps the data but
				// redraws only on a forced bind. A null cursor (a forced rebind) keeps the held
				// item.
				if((news != null) && ((oldNews == null) || (!ObjectUtils.equal(oldNews.getContent(), news.getContent())))) {
					holder.setNews(news);
					holder.setLabel(readChannelTitle(cursor));
					
					news = holder.getNews();
					recreate = true;
				} else if((news != null) && (!ObjectUtils.equal(news.getDiscussionDate(), oldNews.getDiscussionDate()))) {
					holder.setNews(news);
					news = holder.getNews();
					recreate = forceView;
				} else {
					news = oldNews;
					recreate = forceView;
				}
				
				// The dialog's refresh only acts while it is showing, so this keeps an open
				// discussion in step with the current item's data.
				if((currentItem) && (news != null)) {
					discussionDialog.refresh(news);
				}
				
				if((recreate) && (news != null)) {
					// Loader deliveries (not forced) always show the full content when there
					// is one. Forced rebinds follow the adapter-wide fullMode, so a full/preview
					// toggle applies to every page bound later.
					holder.bind(news, !StringUtils.isBlank(news.getContent()) && ((!forceView) || (fullMode)), false);
					// Only the current page updates the title, which also marks the item read and
					// sets the refresh spinner.
					if(currentItem) {
						updateTitle(new Pair<String, String>(holder.getLabel(), getPositionLabel()), news);
					}
				}
			}
		}
		
		/**
		 * For a cursor with ids 9, 7, 5 and originalId 7, position becomes 1; with originalId 0 it
		 * becomes 0; when the id is not in the list, position keeps its previous value. A null
		 * cursor, as on loader reset, still notifies the pager and reapplies the current position.
		 */
		public void loadCursor(Cursor cursor) {
			if(cursor != null) {
				// The id list is built only once. Later deliveries of loader -1 are ignored, so the
				// pager positions stay stable for the life of this adapter.
				if((cursor.getCount() > 0) && (cursor.moveToFirst()) && (newsIds == null)) {
					newsIds = new long[cursor.getCount()];
					int index = cursor.getColumnIndex("_id");
					boolean newsPosSearch = originalId == 0;
					for(int i = 0; i < newsIds.length; i++) {
						newsIds[i] = cursor.getLong(index);
						if((newsPosSearch) || (newsIds[i] == originalId)) {
							newsPosSearch = false;
							position = i;
						}
						
						cursor.moveToNext();
					}
				}
				
				// The cursor is left open: the loader owns it and may deliver it again.
			}
			
			notifyDataSetChanged();
			if(position != -1) {
				viewHolder.pager.setCurrentItem(position);
			}
		}
		
		/**
		 * Stores everything restoreState reads, so a recreated view reopens on the same page
		 * without reloading the id list.
		 */
		public void saveState(Bundle outState) {
			outState.putInt("pager_position", position);
			outState.putLongArray("feed_news_ids", newsIds);
			outState.putLong("original_news_id", originalId);
			outState.putBoolean("full", fullMode);
		}

		/**
		 * Binds the floating toolbar and applies the current full style to it; called once the
		 * view holder exists.
		 */
		public void attachControls(NewsViewHolder viewHolder) {
			this.fullscreenControls = viewHolder.floatToolbar;
			if(fullStyle) {
				showControls();
			} else {
				hideControls();
			}
		}
		
		/**
		 * Either flag being true enters full style, which pins the toolbar and rebuilds the menu;
		 * a change with both false is ignored here, leaving exit to onFullscreenExit.
		 */
		@Override
		public void onFullscreenChange(boolean hidden, boolean enabled) {
			if((hidden) || (enabled)) {
				fullStyle = true;
				showControls();
				if(viewHolder != null) {
					viewHolder.resetAppBarScroll();
				}
				BaseThemedActivity activity = getHostActivity();
				if(activity != null) {
					activity.invalidateOptionsMenu();
				}
			}
		}
		
		/**
		 * Gives -1 while no ids are loaded or when the position is past the end: with three ids,
		 * position 3 gives -1.
		 */
		public long getNewsId(int position) {
			return (getCount() > 0) && (position < newsIds.length) ? newsIds[position] : -1;
		}
		
		/**
		 * With position 1 and three ids this gives "2/3"; it is empty while no ids are loaded.
		 */
		public String getPositionLabel() {
			return newsIds != null ? (position + 1) + "/" + newsIds.length : "";
		}
		
		/**
		 * On first creation this receives the arguments, which hold original_news_id but no id
		 * list, so newsIds stays null and the pager waits for loader -1.
		 */
		public void restoreState(Bundle savedState) {
			originalId = savedState.getLong("original_news_id", originalId);
			position = savedState.getInt("pager_position", position);
			newsIds = savedState.getLongArray("feed_news_ids");
			fullMode = savedState.getBoolean("full", fullMode);
			if((position != -1) && (newsIds != null)) {
				viewHolder.pager.getAdapter().notifyDataSetChanged();
				viewHolder.pager.setCurrentItem(position);
			}
		}
		
		/**
		 * Loads the item's link into the page view itself; openInBrowser uses it when the in-app
		 * browser preference is on.
		 */
		public void refreshCurrentItem() {
			NewsItemHolder holder = holders.get(position);
			if((holder != null) && (checkNetwork())) {
				holder.loadContent();
			}
		}
		
		/**
		 * Drops the data of a reset loader but keeps the page view, so the next delivery takes the
		 * first branch of bindNewsItem.
		 */
		public void clearItem(int position) {
			NewsItemHolder holder = holders.get(position);
			if(holder != null) {
				holder.setNews(null);
				holder.setLabel(null);
			}
		}
		
		/**
		 * Reloads the current page with its present full flag, forcing the view; used by the
		 * reload images action.
		 */
		public void rebindCurrent() {
			NewsItemHolder holder = holders.get(position);
			if((holder != null) && (checkNetwork())) {
				holder.bind(holder.getNews(), holder.isFull(), true);
			}
		}
		
		public Pair<String, String> getCurrentTitleInfo() {
			NewsItemHolder holder = holders.get(position);
			return holder != null ? new Pair<String, String>(holder.getLabel(), getPositionLabel()) : null;
		}
		
		public Feed getCurrentNews() {
			NewsItemHolder holder = holders.get(position);
			return holder != null ? holder.getNews() : null;
		}
		
		public NewsView getCurrentView() {
			NewsItemHolder holder = holders.get(position);
			return holder != null ? holder.getView() : null;
		}
		
		public boolean isCurrentFull() {
			NewsItemHolder holder = holders.get(position);
			return (holder != null) && (holder.isFull());
		}
		
		/**
		 * Visits only live holders; recycled ones are cleared and get fresh content when reused.
		 */
		public void refreshAllViews() {
			for(int i = 0; i < holders.size(); i++) {
				NewsItemHolder holder = holders.valueAt(i);
				if(holder != null) {
					holder.reloadView();
				}
			}
		}
		
		@Override
		public int getCount() {
			return newsIds != null ? newsIds.length : 0;
		}
		
		/**
		 * Reuses a pooled holder when there is one, so the fast scroll setup runs only for newly
		 * inflated views. The listeners are set every time because destroyItem clears them. The
		 * loader id equals the page position, which never collides with the list loader -1, and
		 * restarting it makes the page load its item anew.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			NewsItemHolder holder = (recycled.size() == 0 ? null : recycled.remove(0));
			if(holder == null) {
				holder = new NewsItemHolder(inflater.inflate(R.layout.item_news_view, null));
				holder.getView().getFastScrollDelegate().setThumbDrawable(fastScrollIndicator);
				holder.getView().getFastScrollDelegate().setScaleThumb(false);
				holder.getView().getFastScrollDelegate().setThumbSize(10, 32);
			}
			
			holder.getView().setOnScrollListener(this);
			holder.getView().setOnTouchListener(this);
			holders.put(position, holder);
			container.addView(holder.getView());
			
			getLoaderManager().restartLoader(position, null, NewsFragment.this);
			return holder.getView();
		}
		
		/**
		 * Clears the holder before pooling it and destroys the position's loader, so that loader
		 * can deliver no more data to this position.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			NewsItemHolder holder = holders.get(position);
			if(holder != null) {
				holders.delete(position);
				holder.getView().setOnScrollListener(null);
				holder.getView().setOnTouchListener(null);
				holder.resetView();
				recycled.add(holder);
			}
			
			getLoaderManager().destroyLoader(position);
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		/**
		 * Together with pauseAll this leaves only the selected page running after a page change.
		 */
		public void resumeCurrent() {
			if(getCount() > 0) {
				NewsItemHolder holder = holders.get(position);
				if(holder != null) {
					holder.resumeView();
				}
			}
		}
		
		public void pauseAll() {
			for(int i = 0; i < holders.size(); i++) {
				holders.valueAt(i).pauseView();
			}
		}
		
		/**
		 * Re-enters immersive mode after a resume when full style was on.
		 */
		public void onResumeFullscreen() {
			if(fullStyle) {
				getHostActivity().setImmersiveFullscreen(true);
			}
		}
		
		/**
		 * When the controls preference is off, controlsVisible still becomes TRUE while the view
		 * stays GONE, so later calls do nothing until hideControls runs.
		 */
		public void showControls() {
			if((fullscreenControls != null) && ((controlsVisible == null) || (!controlsVisible))) {
				controlsVisible = Boolean.TRUE;
				boolean show = Preferences.getBoolean("com.mirero.news.fullscreen_controls", true);
				fullscreenControls.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		}
		
		public void hideControls() {
			if(fullscreenControls != null) {
				controlsVisible = Boolean.FALSE;
				fullscreenControls.setVisibility(View.GONE);
			}
		}
		
		/**
		 * The detector is created on first touch. Returning false lets the page view handle the
		 * same touch, for scrolling and its own gestures.
		 */
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(gestureDetector == null) {
				gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
					
					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						NewsView view = getCurrentView();
						if(view != null) {
							view.openLinkOrImage();
						}
						return true;
					}
					
					@Override
					public boolean onDoubleTap(MotionEvent e) {
						Feed feed = getCurrentNews();
						if(feed != null) {
							int dobleClickAction = Integer.parseInt(Preferences.getString("com.mirero.news.doubleclick", getResources().getString(R.string.default_double_click_action)));
							// Action 1 means no double click action
							switch(dobleClickAction) {
								// Case 2 toggles fullscreen; case 3 toggles full text; case 4 acts
								// as back; case 5 shows an action list; case 6 opens the browser;
								// case 7 opens the action menu.
								case 2:
									setFullscreen(!NewsPagerAdapter.this.fullStyle);
									break;
								case 3:
									setFullTextMode(!isCurrentFull(), feed);
									break;
								case 4:
									if(getActivity() != null) {
										getActivity().onBackPressed();
									}
									break;
								case 5:
									if(getActivity() != null) {
										final List<String> entries = new ArrayList<>();
										// When full style is already on, the fullscreen entry is
										// left out and fullscreen is left instead, so later
										// indices shift down by one.
										final boolean fullscreenListed = !fullStyle;
										if(fullscreenListed) {
											entries.add(getResources().getString(R.string.action_fullscreen));
										} else {
											setFullscreen(false);
										}
										entries.add(getResources().getString(R.string.action_mobilize));
										entries.add(getResources().getString(R.string.action_back));
										entries.add(getResources().getString(R.string.action_open_in_browser));
										entries.add(getResources().getString(R.string.action_open_action_menu));
										
										AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(new FilterableArrayAdapter<>(getActivity(), entries), new DialogInterface.OnClickListener() {
										
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Shifts the tapped index back to the full list:
												// with fullscreen left out, tapping the second entry
												// gives which 1, becomes 2 and goes back.
												if(!fullscreenListed) {
													++which;
												}
												switch(which) {
													case(0):
														setFullscreen(true);
														break;
													case(1):
														setFullTextMode(!isCurrentFull(), feed);
														break;
													case(2):
														if(getActivity() != null) {
															getActivity().onBackPressed();
														}
														break;
													case(3):
														if(getActivity() != null) {
															openInBrowser(feed);
														}
														break;
													case(4):
														actionMenuPending = true;
														showActionMenu();
														break;
												}
											}
										
										}).show();
										DialogUtils.cancelOnTouchOutside(dialog);
									}
									break;
								case 6:
									openInBrowser(feed);
									break;
								// In full style the menu cannot open yet; leaving fullscreen
								// rebuilds the options menu, which sees the pending flag and opens
								// the action menu.
								case 7:
									actionMenuPending = true;
									if(fullStyle) {
										setFullscreen(false);
									} else {
										showActionMenu();
									}
							}
						}
						return true;
					}
				});
			}
			gestureDetector.onTouchEvent(event);
			return false;
		}
		
		/**
		 * Holds one page's state: the channel label, the item shown and whether the last bind was
		 * in full mode.
		 */
		final class NewsItemHolder {
			public String label;
			public Feed news;
			public boolean fullFlag;
			public final NewsView view;
			
			public NewsItemHolder(View root) {
				super();
				
				this.label = null;
				this.news = null;
				this.view = (NewsView) root;
				this.view.setListener(NewsFragment.this);
			}
			
			public NewsView getView() {
				return view;
			}
			
			public void setLabel(String label) {
				this.label = label;
			}
			
			public void setNews(Feed news) {
				this.news = news;
			}
			
			/**
			 * Records the mode actually shown, so isCurrentFull and the full text toggle reflect
			 * the page as displayed.
			 */
			public void bind(Feed news, boolean full, boolean forceView) {
				view.loadArticle(news, full, forceView);
				this.fullFlag = full;
			}
			
			public String getLabel() {
				return label;
			}
			
			public Feed getNews() {
				return news;
			}
			
			public boolean isFull() {
				return fullFlag;
			}
			
			public void loadContent() {
				// The held news must be set. The page is loaded from its link.
				view.loadPageUrl(news.getLink());
			}
			
			public void reloadView() {
				view.reloadContent();
			}
			
			public void resumeView() {
				view.onResume();
			}
			
			public void pauseView() {
				view.onPause();
			}
			
			/**
			 * Clears all data before pooling, so a reused holder looks empty to bindNewsItem.
			 */
			public void resetView() {
				this.label = null;
				this.news = null;
				this.fullFlag = false;
				view.clearContent();
			}
			
		}
		
	}
	
	/**
	 * Being a static nested class, it holds no reference to the fragment. It renders the item's
	 * comments in the background and stores them with the item; the dialog sees the result when
	 * the item's loader delivers new data to bindNewsItem.
	 */
	static final class LoadCommentsTask extends AsyncTask<Void, Void, Void> {	
		private Feed news;
		private NewsApplication.AppComponents components;
		private String text;
		private boolean done;
		
		/**
		 * All three arguments are checked as non-null; text is passed as the author setting for
		 * the render.
		 */
		public LoadCommentsTask(Feed news, NewsApplication.AppComponents components, String text) {
			super();
			
			this.news = Preconditions.requireNonNull(news);
			this.components = Preconditions.requireNonNull(components);
			this.text = Preconditions.requireNonNull(text);
			this.done = false;
		}
		
		protected Void loadComments(Void... params) {
			components.getDatabase().setNewsDiscussion(NewsUris.getNewsUri(news.getId()), components.getCommentExtractor().render(new Settings().setLink(news.getLink()).setAuthor(text)));
			return null;
		}
		
		/**
		 * Runs on the main thread after the background work; DiscussionDialog.show reads the flag
		 * to decide between idle and loading.
		 */
		protected void onPostDone(Void result) {
			done = true;
		}
		
		public boolean isDone() {
			return done;
		}
	
		@Override
		protected Void doInBackground(Void... params) {
			return loadComments(params);
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onPostDone(result);
		}
		
	}
	
	/**
	 * Each show inflates fresh views, while pendingRequests outlives them, so a request started
	 * before the dialog was closed still shows as loading when it reopens.
	 */
	class DiscussionDialog {
		
		private TextView contentView;
		private AlertDialog dialog;
		private Button refreshButton;
		private TextView refreshTime;
		private ProgressBar progressBar;
		/**
		 * Keyed by item link; an entry leaves the map when the dialog finds it done or offline, or
		 * on refresh.
		 */
		private Map<String, LoadCommentsTask> pendingRequests;
		
		private DiscussionDialog() {
			this.pendingRequests = new HashMap<>();
		}
		
		private void setLoading() {
			refreshButton.setEnabled(false);
			refreshTime.setEnabled(false);
			contentView.setEnabled(false);
			progressBar.setVisibility(View.VISIBLE);
		}
		
		private void setIdle() {
			refreshButton.setEnabled(true);
			refreshTime.setEnabled(true);
			contentView.setEnabled(true);
			progressBar.setVisibility(View.GONE);
		}
		
		private void bindDiscussion(Feed feed) {
			// The refresh time shows the "never" text when the item has no discussion date.
			refreshTime.setText(String.format(NewsFragment.this.getResources().getString(R.string.discussion_last_refresh), feed.getDiscussionDate() != null ? TimeUtils.formatDateTime(feed.getDiscussionDate().getTime()) : NewsFragment.this.getContext().getResources().getString(R.string.never)));
			// There are three cases. With a discussion, it is rendered as HTML. With no discussion
			// but a discussion date, the empty-discussion text is shown. With neither, the content is
			// cleared.
			contentView.setText(feed.getDiscussion() == null ? (feed.getDiscussionDate() != null ? NewsFragment.this.getContext().getResources().getString(R.string.empty_discussion) : null) : Html.fromHtml(feed.getDiscussion()));
			// Centers the placeholder text and aligns real discussion text to the start.
			contentView.setGravity(feed.getDiscussion() == null ? Gravity.CENTER : Gravity.START|Gravity.NO_GRAVITY);
		}
		
		/**
		 * Dismisses any dialog already showing before building the new one. If a request was
		 * started, the dialog was closed and it is reopened while connected before the task ends,
		 * it opens in the loading state; a finished task or no network gives idle and drops the
		 * entry.
		 */
		public void show(final Feed feed) {
			if(dialog != null) {
				if(dialog.isShowing()) {
					dialog.dismiss();
				}
			}
			
			View view = NewsFragment.this.getLayoutInflater().inflate(R.layout.dialog_news_discussion, null);
			refreshButton = view.findViewById(R.id.discussion_refresh);
			refreshTime = view.findViewById(R.id.discussion_refresh_time);
			contentView = view.findViewById(R.id.discussion_content);
			progressBar = view.findViewById(R.id.progressBar);
			
			refreshButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(checkNetwork()) {
						LoadCommentsTask request = new LoadCommentsTask(feed, appComponent, NewsFragment.this.getResources().getString(R.string.anonymous));
						// Requests are keyed by the link, so a second refresh for the same
						// key replaces the earlier entry.
						pendingRequests.put(feed.getLink(), request);
						setLoading();
						request.execute();
					}
				}
				
			});
			
			bindDiscussion(feed);
			dialog = new AlertDialog.Builder(getHostActivity()).setView(view).create();
			dialog.show();
			DialogUtils.cancelOnTouchOutside(dialog);
			
			LoadCommentsTask pending = pendingRequests.get(feed.getLink());
			if((pending == null) || (pending.isDone()) || (!NewsApplication.getInstance(getContext()).getNetworkReceiver().isConnected())) {
				setIdle();
				if(pending != null) {
					pendingRequests.remove(feed.getLink());
				}
			} else {
				setLoading();
			}
		}
		
		/**
		 * Acts only while the dialog is showing: shows the new data, ends the loading state, drops
		 * the pending entry and rebuilds the options menu.
		 */
		public void refresh(Feed feed) {
			if(dialog != null) {
				if(dialog.isShowing()) {
					setIdle();
					bindDiscussion(feed);
					pendingRequests.remove(feed.getLink());
					NewsFragment.this.getActivity().invalidateOptionsMenu();
				}
			}
		}
		
	}
	
	/**
	 * Gives an empty list when there is no host activity, the query returns null or it has no
	 * rows; the cursor is closed in every non-null case.
	 */
	private List<Tag> loadTags(Uri uri) {
		Context context = getHostActivity();
		List<Tag> result = Collections.emptyList();
		if(context != null) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndex("tag_name");
					int idIndex = cursor.getColumnIndex("_id");
					result = new ArrayList<>();
					do {
						TagImpl tag = new TagImpl();
						tag.setName(cursor.getString(nameIndex));
						tag.setId(cursor.getLong(idIndex));
						result.add(tag);
					} while(cursor.moveToNext());
				}
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Keeps the floating toolbar icons and accessibility text in step with the menu; with no feed
	 * the buttons show the not favorite and preview states.
	 */
	private void updateButtons(Feed feed, boolean fullMode) {
		if(viewHolder != null) {
			if((feed != null) && (feed.isFavorite())) {
				viewHolder.favoriteButton.setImageResource(R.drawable.ic_star_white_24dp);
				viewHolder.favoriteButton.setContentDescription(getResources().getString(R.string.action_unfavorite));
			} else {
				viewHolder.favoriteButton.setImageResource(R.drawable.ic_star_border_white_24dp);
				viewHolder.favoriteButton.setContentDescription(getResources().getString(R.string.action_favorite));
			}
			
			if((feed != null) && (fullMode)) {
				viewHolder.fullmodeButton.setImageResource(R.drawable.ic_expand_less_white_24dp);
				viewHolder.fullmodeButton.setContentDescription(getResources().getString(R.string.look_up_preview));
			} else {
				viewHolder.fullmodeButton.setImageResource(R.drawable.ic_expand_more_white_24dp);
				viewHolder.fullmodeButton.setContentDescription(getResources().getString(R.string.look_up_full));
			}
		}
	}
	
	/**
	 * Does nothing for a null item. A blank channel title falls back to the app name, and the
	 * subtitle is the position label. When the sync store holds a task for this item and the
	 * network is up, loading starts unless sync is already running and the spinner shows;
	 * otherwise the spinner hides.
	 */
	private void updateTitle(Pair<String, String> titleInfo, Feed currentNews) {
		if(currentNews != null) {
			String title = titleInfo == null ? null : titleInfo.getFirst();
			if(StringUtils.isBlank(title)) {
				title = getResources().getString(R.string.app_name);
			}
			String label = titleInfo == null ? null : titleInfo.getSecond();
			
			ActionBar actionbar = getHostActivity().getSupportActionBar();
			if(actionbar != null) {
				actionbar.setTitle(title);
				actionbar.setSubtitle(label);
			} else {
				getHostActivity().setTitle(title);
			}
			getActivity().invalidateOptionsMenu();
			
			if((getSync().getStore() != null) && (getSync().getStore().hasTask(currentNews.getId()))) {
				if(appComponent.getNetworkReceiver().isConnected()) {
					if(!getSync().isRunning()) {
						getSync().loadNews(currentNews.getId());
					}
					viewHolder.showRefreshing();
				} else {
					viewHolder.hideRefreshing();
				}
			} else {
				viewHolder.hideRefreshing();
			}
			
			// The read flag is set in memory and persisted once, the first time the item is
			// shown.
			if(!currentNews.isRead()) {
				currentNews.setRead(true);
				getNewsRepository().setNewsReadAsync(Uri.withAppendedPath(feedUri, Long.toString(currentNews.getId())), true);
			}
		}
	}
	
	/**
	 * Does nothing for a null feed. The queued path starts loading only when addTask reports
	 * success, and the spinner then shows until the sync callback reports false.
	 */
	private void setFullTextMode(boolean fullText, Feed feed) {
		if(feed != null) {
			if(fullText) {
				// With the content already present, the view switches at once. Otherwise the
				// item is queued for caching, and this happens only when no refresh is running and
				// the network check passes.
				if(!StringUtils.isBlank(feed.getContent())) {
					pagerAdapter.fullMode = true;
					pagerAdapter.bindNewsItem(pagerAdapter.position, true, null);
				} else {
					if(!viewHolder.isRefreshing()) {
						if(checkNetwork()) {
							if(getSync().getStore().addTask(feed.getId(), true)) {
								getSync().loadNews(feed.getId());
								viewHolder.showRefreshing();
							}
						}
					}
				}
			} else {
				pagerAdapter.fullMode = false;
				pagerAdapter.bindNewsItem(pagerAdapter.position, true, null);
			} 
		}
	}
	
	/**
	 * Shares the title as subject and the link as text through a chooser; any failure shows the
	 * unsupported toast when a context is still available.
	 */
	private void shareItem(Feed feed) {
		if(feed != null) {
			try {
				startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, feed.getTitle()).putExtra(Intent.EXTRA_TEXT, feed.getLink()).setType("text/plain"), getString(R.string.action_share)));
			} catch(Throwable ex) {
				Context context = getContext();
				if(context != null) {
					DialogUtils.showShortToast(context, context.getString(R.string.unsupported));
				}
			}
		}
	}
	
	/**
	 * Flips the flag in memory first so the rebuilt menu shows the new state at once, then
	 * persists it asynchronously.
	 */
	private void toggleFavorite(Feed feed) {
		if(feed != null) {
			feed.setFavorite(!feed.isFavorite());
			getActivity().invalidateOptionsMenu();
			getNewsRepository().setNewsFavoriteAsync(NewsUris.getNewsUri(feed.getId()), feed.isFavorite());
		}
	}
	
	private void setFullscreen(boolean fullscreen) {
		if(getHostActivity() != null) {
			getHostActivity().setImmersiveFullscreen(fullscreen);
		}
	}
	
	/**
	 * With the in-app preference on, the link loads in the current page, subject to the network
	 * check; otherwise a view intent opens it. Any failure shows the unsupported toast.
	 */
	private void openInBrowser(Feed feed) {
		if((feed != null) && (getContext() != null)) {
			try {
				if(Preferences.getBoolean("com.mirero.news.open_browser_in_app", false)) {
					pagerAdapter.refreshCurrentItem();
				} else {
					Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getLink()));
					getContext().startActivity(browser);
				}
			} catch(Throwable ex) {
				Context context = getContext();
				if(context != null) {
					DialogUtils.showShortToast(context, context.getString(R.string.unsupported));
				}
			}
		}
	}
	
	private void reloadItem(Feed feed) {
		if(feed != null) {
			pagerAdapter.rebindCurrent();
		}
	}
	
	/**
	 * Loads all tags for suggestions and this item's tags to skip duplicates. The application
	 * context is used for the content resolver and toasts, and the speech listener registered on
	 * the activity is removed again on dismiss.
	 */
	private void showTagDialog(final Feed feed) {
		if(feed != null) {
			final Context context = getContext().getApplicationContext();
			final List<Tag> tags = loadTags(NewsUris.getTagsUri());
			final List<Tag> newsTags = loadTags(NewsUris.getNewsTagsUriById(feed.getId()));
			final long newsId = feed.getId();
			
			View view = getLayoutInflater().inflate(R.layout.dialog_tag_edit, null);
			final AutoCompleteTextView tagName = view.findViewById(R.id.tag_name);
			Spinner spinner = view.findViewById(R.id.tags_spinner);
			
			View speech = view.findViewById(R.id.speech);
			if(getHostActivity().isSpeechAvailable()) {
				final BaseThemedActivity.SpeechResultListener listener = new BaseThemedActivity.SpeechResultListener() {
					
					@Override
					public void onSpeechResult(String value) {
						tagName.setFocusable(false);
						tagName.setFocusableInTouchMode(false);
						tagName.setText(value);
						tagName.setFocusable(true);
						tagName.setFocusableInTouchMode(true);
					}
					
				};
				
				speech.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						NewsFragment.this.getHostActivity().startSpeechRecognition();
					}
					
				});
				getHostActivity().setSpeechResultListener(listener);
				speech.setVisibility(View.VISIBLE);
			} else {
				speech.setVisibility(View.GONE);
			}
			
			tagName.setAdapter(new FilterableArrayAdapter<>(getContext(), tags, new FilterableArrayAdapter.ItemConverter<Tag>() {

				@Override
				public String convert(Tag item) {
					return item.getName();
				}
			
			}));
			// The first entry is an empty placeholder, so spinner position 0 means no choice.
			final List<String> dictionary = new ArrayList<>(tags.size());
			dictionary.add("");
			for(Tag tag : tags) {
				dictionary.add(tag.getName());
			}
			spinner.setAdapter(new FilterableArrayAdapter<String>(getContext(), dictionary) {
				
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Blanks the closed spinner so it shows no name; names appear only in its
					// dropdown.
					TextView view = (TextView) super.getView(position, convertView, parent);
					view.setText("");
					return view;
				}
				
			});
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Position 0 is the placeholder, which the spinner also reports as its first
					// selection, so it must not overwrite the typed name.
					if(position != 0) {
						String name = dictionary.get(position);
						// Passing false sets the text without filtering, so picking from the
						// spinner opens no suggestion list.
						tagName.setText(name, false);
						tagName.setSelection(name.length());
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			
			});
			
			final AlertDialog dialog = new AlertDialog.Builder(getHostActivity()).setView(view).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null).create();
			// The positive button's listener is set once the dialog is shown, because the button
			// exists only then; this replaces the default dismissal, so a blank name leaves the
			// dialog open.
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				
				@Override
				public void onShow(DialogInterface paramDialogInterface) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
						
						// Queries the highest tag order and adds one: a highest order of 4 gives
						// 5; no tags gives 0, and a value that falls back to -1 also gives 0.
						private int nextTagOrder() {
							Cursor cursor = context.getContentResolver().query(NewsUris.getTagsUri().buildUpon().appendQueryParameter("limit", "1").build(), new String[] { "tag_order" }, null, null, "tag_order DESC");
							int result = 0;
							if(cursor != null) {
								result = !(cursor.moveToFirst()) ? 0 : ((int) NumberUtils.parseLongOrDefault(cursor.getString(cursor.getColumnIndex("tag_order")), -1)) + 1;
								cursor.close();
							}
							return result;
						}
						
						// Needs an exact name match with a non-zero id; null means the name is
						// new.
						private Tag findTag(String name) {
							for(Tag item : tags) {
								if((name.equals(item.getName())) && (item.getId() != 0)) {
									return item;
								}
							}
							return null;
						}
						
						@Override
						public void onClick(View view) {
							String name = tagName.getText().toString();
							if(StringUtils.isBlank(name)) {
								DialogUtils.showShortToast(context, R.string.tag_name_empty);
								return;
							}
							
							Tag tag = findTag(name);
							
							// An existing tag is linked by id; a new one is inserted by name with
							// the next order. The added toast shows even when the item already had
							// the tag.
							if(!newsTags.contains(tag)) {
								ContentValues values = new ContentValues();
								if(tag != null) {
									values.put("tag_id", tag.getId());
								} else {
									values.put("tag_name", name);
									values.put("tag_order", nextTagOrder());
								}
								values.put("news_id", newsId);
								context.getContentResolver().insert(NewsUris.getTagsUri(), values);
							}
							DialogUtils.showShortToast(context, R.string.tag_added);
							dialog.dismiss();
						}
						
					});
				}
					
			});
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(getHostActivity() != null) {
						getHostActivity().setSpeechResultListener(null);
					}
				}
				
			});
			dialog.show();
		}
	}
	
	/**
	 * Clears the pending flag first, so a call made before any options menu exists drops the
	 * request.
	 */
	private void showActionMenu() {
		actionMenuPending = false;
		if((actionMenu != null) && (getActivity() != null)) {
			actionMenu.show(getActivity().getSupportFragmentManager(), ItemDialog.TAG);
		}
	}
	
	/**
	 * A positive direction moves to the next page and any other value to the previous one; moves
	 * past either end are ignored, so from page 0 with direction -1 nothing happens.
	 */
	@Override
	public void onVolumeSwipe(int direction) {
		int position = viewHolder.pager.getCurrentItem() + (direction > 0 ? 1 : -1);
		if((position >= 0) && (position < pagerAdapter.getCount())) {
			viewHolder.pager.setCurrentItem(position);
		}
	}
	
	/**
	 * Loader -1 carries the id list; every other id is a page position whose cursor holds one
	 * item.
	 */
	public void deliverCursor(final Loader<Cursor> loader, Cursor cursor) {
		if(loader.getId() == -1) {
			pagerAdapter.loadCursor(cursor);
		} else {
			pagerAdapter.bindNewsItem(loader.getId(), false, cursor);
		}
	}
	
	public void showDiscussion(Feed feed) {
		discussionDialog.show(feed);
	}
	
	@Override
	public void onChanged(boolean newState) {
		// This is the sync callback registered in onResume. A false state stops the
		// spinner.
		if((!newState) && (viewHolder != null) && (viewHolder.isRefreshing())) {
			viewHolder.hideRefreshing();
		}
	}
	
	/**
	 * On reconnect, resumes a queued sync task for the current item and shows the spinner; on
	 * losing the network, hides a running spinner.
	 */
	@Override
	public void onNetworkChanged(int type) {
		if(viewHolder != null) {
			if(type != HttpUtils.NETWORK_NONE) {
				Feed currentNews = pagerAdapter.getCurrentNews();
				if((currentNews != null) && ((getSync().getStore() != null) && (getSync().getStore().hasTask(currentNews.getId())))) {
					if(!getSync().isRunning()) {
						getSync().loadNews(currentNews.getId());
					}
					viewHolder.showRefreshing();
				}
			} else if(viewHolder.isRefreshing()) {
				viewHolder.hideRefreshing();
			}
		}
	}
	
	/**
	 * When the custom view closes in full style, the activity returns to immersive mode; otherwise
	 * fullscreen follows the view. Volume swipes stay off while the custom view is visible.
	 */
	@Override
	public void setCustomViewVisible(boolean visible) {
		BaseThemedActivity activity = getHostActivity();
		boolean fullStyle = pagerAdapter.fullStyle;
		if((!visible) && (fullStyle)) {
			activity.setImmersiveFullscreen(true);
		} else {
			activity.setFullscreen(visible);
		}
		activity.setVolumeSwipeListener(visible ? null : this);
	}

	@Override
	public FrameLayout getCustomViewContainer() {
		return viewHolder.videoLayout;
	}
	
	/**
	 * Applies the stored full style at once; the list loader starts only when no id list was
	 * restored.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getHostActivity().setImmersiveFullscreen(pagerAdapter.fullStyle);
		if(pagerAdapter.newsIds == null) {
			getLoaderManager().initLoader(-1, null, this);
		}
	}
	
	/**
	 * The instance is retained, so the adapter and discussion dialog survive recreation while
	 * onCreateView builds the views again and reattaches them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pagerAdapter = new NewsPagerAdapter();
		discussionDialog = new DiscussionDialog();
		
		setHasOptionsMenu(true);
		setRetainInstance(true);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		CursorLoader result = null;
		// Loader -1 loads the news ids of the feed, the others load one news item per pager position
		if(loaderId == -1) {
			// Items are ordered by date, newest first unless the old-first preference is on.
			result = new CursorLoader(getContext(), feedUri, new String[] {"_id"}, getArguments().getString("feed_predicate"), null, "news_date " + (Preferences.getBoolean("com.mirero.news.old_first", false) ? " ASC" : " DESC"));
		} else {
			// A position past the id list gives id -1 from getNewsId.
			Uri newsUri = Uri.withAppendedPath(NewsUris.getNewsUri(), Long.toString(pagerAdapter.getNewsId(loaderId))).buildUpon().appendQueryParameter("view", "rvk").build();
			result = new CursorLoader(getContext(), newsUri, null, null, null, null);
		}
		return result;
	}
	
	/**
	 * Runs on every menu invalidation and rebuilds the action menu around the item current at that
	 * moment, so its actions act on that item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		menu.clear();
		inflater.inflate(R.menu.news_action, menu);
		
		final Feed feed = pagerAdapter.getCurrentNews();
		boolean fullMode = pagerAdapter.isCurrentFull();
		MenuItem favorite = menu.findItem(R.id.action_favorite);
		if((feed != null) && (feed.isFavorite())) {
			favorite.setTitle(R.string.action_unfavorite).setIcon(R.drawable.ic_star_white_24dp);
		} else {
			favorite.setTitle(R.string.action_favorite).setIcon(R.drawable.ic_star_border_white_24dp);
		}

		MenuItem fullText = menu.findItem(R.id.action_fulltext);
		if(feed != null) {
			if(fullMode) {
				fullText.setTitle(R.string.look_up_preview).setIcon(R.drawable.ic_expand_less_white_24dp);
			} else {
				fullText.setTitle(R.string.look_up_full).setIcon(R.drawable.ic_expand_more_white_24dp);
			}
		}
		
		// The third number of each row matches an id handled below; the close row has none.
		actionMenu = ChoiceDialogs.createDialog(getHostActivity(), Arrays.asList(
			new int[][] {{R.string.close_context_menu, R.drawable.ic_clear_white_24dp}, {R.string.action_share, R.drawable.ic_share_white_24dp, 1}, {R.string.look_up_in_browser, R.drawable.ic_public_white_24dp, 2},
			{R.string.action_fullmode, R.drawable.ic_fullscreen_white_24dp, 3}, {R.string.look_up_discussion, R.drawable.ic_comment_white_24dp, 4}, {R.string.reload_images, R.drawable.ic_sync_white, 5},
			{R.string.add_tag, R.drawable.ic_bookmark_white_24dp, 6}, {R.string.text_format, R.drawable.ic_format_text_white_24dp, 7}}
		), new ChoiceDialogs.ItemSelectListener() {
			
			@Override
			public void onItemSelected(int position, long id) {
				if(id == 1) {
					shareItem(feed);
				} else if(id == 2) {
					openInBrowser(feed);
				} else if(id == 3) {
					setFullscreen(true);
				} else if(id == 4) {
					showDiscussion(feed);
				} else if(id == 5) {
					reloadItem(feed);
				} else if(id == 6) {
					showTagDialog(feed);
				} else if(id == 7) {
					FontSettingsDialog dialog = null;
					if((getActivity() != null) && (getActivity().getSupportFragmentManager() != null)) {
						dialog = (FontSettingsDialog) getActivity().getSupportFragmentManager().findFragmentByTag(FontSettingsDialog.TAG);
					}				
					if(dialog != null) {
						getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commit();
					}
					FontSettingsDialog.newInstance(true).show(getActivity().getSupportFragmentManager(), FontSettingsDialog.TAG);
				}
			}
			
		});
		
		if(actionMenuPending) {
			showActionMenu();
		}
		updateButtons(feed, fullMode);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Moves the activity's toolbar into this layout, so the toolbar must exist in the activity
		// by this point.
		viewHolder = new NewsViewHolder(inflater.inflate(R.layout.fragment_news, container, false), getHostActivity().findViewById(getHostActivity().getToolbarId()));
		viewHolder.pager.setAdapter(pagerAdapter);
		pagerAdapter.attachControls(viewHolder);
	
		// Saved state wins over the arguments; with only arguments, the pager waits for loader -1.
		Bundle curState = savedInstanceState != null ? savedInstanceState : getArguments();
		if(curState != null) {
			feedUri = curState.getParcelable("feed_uri");
			pagerAdapter.restoreState(curState);
		}
		
		viewHolder.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {
				// The order matters: the new position must be set before pausing and resuming
				// pages and updating the title, because each reads the current position.
				pagerAdapter.setPosition(position);
				pagerAdapter.pauseAll();
				pagerAdapter.resumeCurrent();
				updateTitle(pagerAdapter.getCurrentTitleInfo(), pagerAdapter.getCurrentNews());
			}
		});
		viewHolder.exitFullscreenButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				setFullscreen(false);
			}
			
		});
		viewHolder.fullmodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				Feed feed = pagerAdapter.getCurrentNews();
				boolean isFull = pagerAdapter.isCurrentFull();
				if(feed != null) {
					setFullTextMode(!isFull, feed);  
				}
			}
			
		});
		viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				Feed feed = pagerAdapter.getCurrentNews();
				if(feed != null) {
					toggleFavorite(feed);
				}
			}
			
		});
		viewHolder.browseButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View paramView) {
				Feed feed = pagerAdapter.getCurrentNews();
				if(feed != null) {
					openInBrowser(feed);
				}
			}
			
		});
		viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				Feed feed = pagerAdapter.getCurrentNews();
				if(feed != null) {
					shareItem(feed);
				}
			}
			
		});
		viewHolder.tagButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View paramView) {
				Feed feed = pagerAdapter.getCurrentNews();
				if(feed != null) {
					showTagDialog(feed);
				}
			}
			
		});
		
		// The refresh layout is used only as a spinner.
		viewHolder.disableRefresh();
		return viewHolder.getRoot();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
		deliverCursor(loader, (Cursor) cursor);
	}
	
	/**
	 * The list loader reset keeps the ids and only renotifies the pager; a page loader reset
	 * clears that page's data.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		if(loader.getId() == -1) {
			pagerAdapter.loadCursor(null);
		} else {
			pagerAdapter.clearItem(loader.getId());
		}
	}
	
	/**
	 * Ignores all items while no pages exist and always reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if((pagerAdapter != null) && (pagerAdapter.getCount() > 0)) {
			switch(item.getItemId()) {
				case(R.id.action_favorite): {
					Feed feed = pagerAdapter.getCurrentNews();
					toggleFavorite(feed);
					break;
				}
				case(R.id.action_fulltext): {
					boolean isFull = pagerAdapter.isCurrentFull();
					setFullTextMode(!isFull, pagerAdapter.getCurrentNews());
					break;
				}
				case(R.id.context_menu): {
					showActionMenu();
					break;
				}
				default: {
					break;
				}
			}
		}
		return true;
	}
	
	/**
	 * Undoes every registration made in onResume, so paused pages and listeners receive no
	 * callbacks.
	 */
	@Override
	public void onPause() {
		super.onPause();
		getSync().removeListener(this);
		pagerAdapter.pauseAll();
		getHostActivity().setFullscreenListener(null);
		getHostActivity().setVolumeSwipeListener(null);
		Preferences.unregisterListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getSync().addListener(this);
		pagerAdapter.resumeCurrent();
		getHostActivity().setFullscreenListener(pagerAdapter);
		pagerAdapter.onResumeFullscreen();
		// Volume swipes stay off while a video is showing, matching setCustomViewVisible.
		getHostActivity().setVolumeSwipeListener(viewHolder.isVideoVisible() ? null : this);
		Preferences.registerListener(this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the feed URI alongside the adapter state so onCreateView can restore both.
		super.onSaveInstanceState(outState);
		outState.putParcelable("feed_uri",  feedUri);
		pagerAdapter.saveState(outState);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any of the five font keys redraws every live page; other preference changes are ignored
		// here.
		if((StringUtils.indexOf(key, "com.mirero.news.font_align", "com.mirero.news.font_color", "com.mirero.news.font", "com.mirero.news.font_line_spacing", "com.mirero.news.font_size") != -1) && (pagerAdapter != null)) {
			pagerAdapter.refreshAllViews();
		}
	}
	
}
