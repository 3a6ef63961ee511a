/*
 * Adapter for feed search results: each row shows a feed's URL, its title or link, and its icon,
 * and the adapter tracks a selection in single-select or multi-select mode. Rows are recycled with
 * a ViewHolder stored under the R.id.holder tag. The click handler reads the feed back from that
 * holder, toggles it in selectedFeeds and redraws, so selected rows get the accent background. The
 * selection listener hears only additions, from clicks or from setSelectedFeeds, and never
 * removals.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchFeedAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Keeps a row's views and the feed it currently shows, so onClick can map a clicked row back
     * to its feed after the row has been recycled.
     */
    static class ViewHolder {
        private View backgroundView;
        private TextView descriptionView;
        private Entry feed;
        private ImageView iconView;
        private TextView titleView;
        private ViewHolder(View view) {
            this.titleView = view.findViewById(R.id.feed_title);
            this.descriptionView = view.findViewById(R.id.feed_description);
            this.iconView = view.findViewById(R.id.feed_icon);
            this.backgroundView = view.findViewById(R.id.feed_background);
            // Storing itself as the view's tag lets getView and onClick find the holder from the
            // view alone.
            view.setTag(R.id.holder, this);
        }
        public Entry getFeed() {
            return feed;
        }
        public void setFeed(Entry feed) {
            this.feed = feed;
        }
    }
    public interface OnFeedSelectedListener {
        public void onFeedSelected(Entry feed, SearchFeedAdapter adapter);
    }
    private OnFeedSelectedListener listener;
    private Context context;
    private List<Entry> feeds;
    /**
     * A subset of feeds in the order selected; in single-select mode it holds at most one entry.
     */
    private List<Entry> selectedFeeds;
    private boolean multiSelect;
    private LayoutInflater inflater;
    /**
     * These three values are resolved once from the context's theme, in the constructor.
     */
    private final int rssIconRes;
    private final int backgroundColor;
    private final int selectedColor;
    public SearchFeedAdapter(Context context, List<Entry> feeds) {
        this.context = context;
        // The list is kept by reference and must not be null.
        this.feeds = Preconditions.requireNonNull(feeds);
        this.selectedFeeds = new ArrayList<>(this.feeds.size());
        this.multiSelect = false;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rssIconRes = ThemeUtils.resolveResourceId(context, R.attr.rss_icon);
        this.backgroundColor = ThemeUtils.resolveAttributeData(context, R.attr.background);
        this.selectedColor = ThemeUtils.getColor(context, R.color.accept_color_with_alpha);
    }
    public List<Entry> getFeeds() {
        return feeds;
    }
    /**
     * Replaces the selection with the given entries that are also in feeds and tells the listener
     * about each one. In single-select mode it stops after the first match: given [x, a, b] where
     * only a and b are in feeds, it keeps [a], while multi-select keeps [a, b]. A null or empty
     * list just clears the selection.
     */
    public void setSelectedFeeds(List<Entry> feeds) {
        selectedFeeds.clear();
        if (!CollectionUtils.isEmpty(feeds)) {
            for (Entry f : feeds) {
                if (this.feeds.contains(f)) {
                    selectedFeeds.add(f);
                    if (listener != null) {
                        listener.onFeedSelected(f, this);
                    }
                    if (!multiSelect) {
                        break;
                    }
                }
            }
        }
        notifyDataSetChanged();
    }
    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
        // Leaving multi-select keeps only the first selected entry. This method does not call
        // notifyDataSetChanged itself.
        if (!this.multiSelect && selectedFeeds.size() > 0) {
            Entry feed = CollectionUtils.first(selectedFeeds);
            selectedFeeds.clear();
            selectedFeeds.add(feed);
        }
    }
    public List<Entry> getSelectedFeeds() {
        // Returns a read-only view of the live selection, or an empty list when nothing is
        // selected.
        return CollectionUtils.isEmpty(selectedFeeds) ?
                Collections.<Entry>emptyList() :
                Collections.unmodifiableList(selectedFeeds);
    }
    @Override
    public int getCount() {
        return feeds.size();
    }
    @Override
    public Object getItem(int position) {
        return feeds.get(position);
    }
    @Override
    public long getItemId(int position) {
        return feeds.get(position).getId();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_feed_search_list, parent, false);
            holder = null;
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.holder);
        }
        // A new row, or a recycled one that has no holder, gets a fresh ViewHolder.
        if (holder == null) {
            holder = new ViewHolder(convertView);
        }

        Entry feed = feeds.get(position);
        holder.setFeed(feed);
        // The title row shows the URL. The description shows the title, or the link when the
        // title is blank.
        holder.titleView.setText(feed.getUrl());
        holder.descriptionView.setText(
                StringUtils.isBlank(feed.getTitle()) ?
                        feed.getLink() :
                        feed.getTitle()
        );
        // The icon is requested without waiting for the load, through the app's cache, with the
        // theme's RSS icon as the resource id.
        NewsApplication.getInstance(context).getCache().register(new ImageRequest().setUri(feed.getImage()).setImageView(holder.iconView).setResourceId(rssIconRes).setLoadSync(false));

        // The background is recomputed on every bind, so a recycled row never keeps the highlight
        // of the feed it showed before.
        holder.backgroundView.setBackgroundColor(selectedFeeds.contains(feed) ?
                selectedColor :
                backgroundColor
        );
        convertView.setOnClickListener(this);

        return convertView;
    }
    @Override
    public void onClick(View view) {
        ViewHolder holder = (ViewHolder) view.getTag(R.id.holder);
        Entry feed = holder != null ? holder.getFeed() : null;

        if (feed != null) {
            // Clicking a selected feed removes it. Clicking an unselected feed adds it, after
            // first clearing the others in single-select mode.
            int index = selectedFeeds.indexOf(feed);
            if (index == -1) {
                if (!multiSelect) {
                    selectedFeeds.clear();
                }
                selectedFeeds.add(feed);
                if (listener != null) {
                    listener.onFeedSelected(feed, this);
                }
            } else {
                selectedFeeds.remove(index);
            }
            notifyDataSetChanged();
        }
    }
}
