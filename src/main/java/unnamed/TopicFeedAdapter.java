/*
 * Shows a list of NewsTopic items, each with an icon and title, and lets the user toggle them by
 * tapping. setDisabledItems gives topics that show as checked but cannot be toggled, while
 * selectedItems holds the user's own choices. Each accepted tap changes the selection, reports a
 * read-only view of it to the SelectionListener and rebinds all rows. bindItemView stores each
 * topic as its row view's tag, and the shared click listener reads it back from there.
 */
package unnamed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirero.news.NewsApplication;
import com.mirero.news.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TopicFeedAdapter extends EntityRecyclerAdapter {
	private ImageLoader imageLoader;
	/**
	 * -1 keeps the layout's image height; any other value sets both height and minimum width.
	 */
	private int imageHeight = -1;
	private boolean selectable = true;
	private List<NewsTopic> selectedItems = new ArrayList<>();
	private List<NewsTopic> initialItems = Collections.emptyList();
	private SelectionListener selectionListener;
	/**
	 * Taps on disabled topics, on rows with no topic tag, or while selection is off are ignored;
	 * any other tap adds the topic if missing and removes it if present.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			NewsTopic topic = (NewsTopic) view.getTag();
			if (!initialItems.contains(topic) && topic != null && selectable) {
				if (selectedItems.contains(topic)) {
					selectedItems.remove(topic);
				} else {
					selectedItems.add(topic);
				}
				if (selectionListener != null) {
					selectionListener.onSelectionChanged(getSelectedItems());
				}
				notifyDataSetChanged();
			}
		}
	};

	public TopicFeedAdapter(Context context, List models) {
		super(context, models);
		imageLoader = NewsApplication.getInstance(context).getCache();
	}

	public interface SelectionListener {
		void onSelectionChanged(List<NewsTopic> items);
	}

	@Override
	public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateItemView(parent, viewType);
	}

	@Override
	public void bindModel(RecyclerView.ViewHolder viewHolder, Identifiable model, int position) {
		bindItemView((TopicViewHolder) viewHolder, (NewsTopic) model, position);
	}

	public TopicViewHolder inflateItemView(ViewGroup parent, int viewType) {
		View itemView = inflater.inflate(R.layout.item_topic_feed, parent, false);
		itemView.setOnClickListener(clickListener);
		return new TopicViewHolder(itemView);
	}

	public void bindItemView(TopicViewHolder viewHolder, NewsTopic item, int position) {
		viewHolder.itemView.setTag(item);
		viewHolder.getTitleView().setText(item.getTitleRes());

		imageLoader.register(new ImageRequest()
				.setDrawableResId(item.getIconRes())
				.setImageView(viewHolder.getImageView()));

		if (imageHeight != -1) {
			viewHolder.getImageView().getLayoutParams().height = imageHeight;
			viewHolder.getImageView().setMinimumWidth(imageHeight);
		}

		// A disabled topic counts as checked. The checkmark drawable is loaded only for checked
		// rows; unchecked rows just hide the done view, and it keeps its space because it is set
		// INVISIBLE.
		boolean checked = selectedItems.contains(item) || initialItems.contains(item);
		if (checked) {
			imageLoader.register(new ImageRequest()
					.setDrawableResId(R.drawable.ic_done_white_24dp)
					.setImageView(viewHolder.getDoneView()));
		}
		viewHolder.setChecked(checked);
	}

	public List<NewsTopic> getSelectedItems() {
		// A read-only view of the live list, so a list that was handed out earlier shows later
		// toggles.
		return Collections.unmodifiableList(selectedItems);
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	/**
	 * Tells the new listener about the current selection right away, so it starts out in sync.
	 */
	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
		if (this.selectionListener != null) {
			this.selectionListener.onSelectionChanged(getSelectedItems());
		}
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * null becomes an empty list. Otherwise the caller's list is wrapped as a read-only view
	 * rather than copied, so later changes the caller makes to it also show here.
	 */
	public void setDisabledItems(List<NewsTopic> initialItems) {
		this.initialItems = initialItems == null ? Collections.<NewsTopic>emptyList()
				: Collections.unmodifiableList(initialItems);
		notifyDataSetChanged();
	}

	public static class TopicViewHolder extends RecyclerView.ViewHolder {
		private ImageView imageView;
		private TextView titleView;
		private ImageView doneView;

		public TopicViewHolder(View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.image);
			titleView = itemView.findViewById(R.id.title);
			doneView = itemView.findViewById(R.id.done);
		}

		public ImageView getImageView() {
			return imageView;
		}

		public void setChecked(boolean checked) {
			doneView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
		}

		public TextView getTitleView() {
			return titleView;
		}

		public ImageView getDoneView() {
			return doneView;
		}
	}
}
