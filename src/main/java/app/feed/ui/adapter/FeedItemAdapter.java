/*
 * Binds a list of feed items to RecyclerView rows, where a null entry stands for the header at
 * position 0 or an ad banner at any later position. The view type doubles as the layout resource
 * to inflate, with the two negative constants marking the null kinds, so onCreateViewHolder can
 * build a row from the type alone. onBindViewHolder first pads the row by its position. It then
 * fills the title, summary, feed name, date, up to three thumbnails and a status line from the
 * item and from the app's playback and download state. The list is held by reference and changed
 * in place by the add and remove methods, each followed by the matching change notice.
 */
package app.feed.ui.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.AdBannerView;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.google.android.exoplayer2.offline.Download;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.util.DisplayUtils;

/**
 * The rows of an item list: index 0 (null) is the header, other nulls are ad slots, items use the
 * row layout (the 3-thumb one for items with three or more images). A row's view type is its
 * layout id, so lists can share one view pool.
 */
public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder>
{
	public static final int TYPE_HEADER = -1;
	public static final int TYPE_AD = -2;

	public final ApplicationContext appContext;
	public List<FeedItem> items;
	public final Module module;
	public final Hashtable<Long, Feed> feedsById;
	public final Hashtable<Long, Module> modulesById;
	public final int layoutId;
	public final int layout3ThumbId;
	public final int itemPadding;
	public final boolean isGrid;
	public final boolean showSummary;
	public final String layoutName;
	public final int topAndTailSpace;

	public FeedItemAdapter(ApplicationContext appContext, List<FeedItem> items, Module module, Hashtable<Long, Feed> feedsById, Hashtable<Long, Module> modulesById, int layoutId, int layout3ThumbId, int itemPadding, boolean isGrid, boolean showSummary, String layoutName, ImagePipeline imageLoader, int topAndTailSpace)
	{
		this.appContext = appContext;
		// A load that failed before it made its list has none.
		this.items = items != null ? items : new ArrayList<>();
		this.module = module;
		this.feedsById = feedsById;
		this.modulesById = modulesById;
		this.layoutId = layoutId;
		this.layout3ThumbId = layout3ThumbId;
		this.itemPadding = itemPadding;
		this.isGrid = isGrid;
		this.showSummary = showSummary;
		this.layoutName = layoutName;
		this.topAndTailSpace = topAndTailSpace;
	}

	/**
	 * Lookups return null for views a layout lacks: header and ad rows have none of them, and a
	 * one-thumb layout has only the first thumbnail, which is why onBindViewHolder null-checks the
	 * thumbnails.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public TextView title, summary, feed, date, status;
		public SimpleDraweeView[] thumbnails;

		public ViewHolder(View view)
		{
			super(view);
			title = view.findViewById(R.id.feeditem_title);
			summary = view.findViewById(R.id.feeditem_summary);
			feed = view.findViewById(R.id.feeditem_feed);
			date = view.findViewById(R.id.feeditem_date);
			status = view.findViewById(R.id.feeditem_status);
			thumbnails = new SimpleDraweeView[]{view.findViewById(R.id.feeditem_thumbnail), view.findViewById(R.id.feeditem_thumbnail2), view.findViewById(R.id.feeditem_thumbnail3)};
		}
	}

	public FeedItem getItem(int position)
	{
		// Out-of-range positions give null, the same result as header and ad slots, so null alone
		// does not tell these cases apart.
		return position >= 0 && position < items.size() ? items.get(position) : null;
	}

	public List<FeedItem> getItems()
	{
		return items;
	}

	public void setItems(List<FeedItem> items)
	{
		// The list is not copied; later addItems and removeItem calls change the caller's list
		// too.
		this.items = items;
		notifyDataSetChanged();
	}

	public void addItems(List<FeedItem> more)
	{
		// Only the new range is reported: 20 items plus 10 more is notified as 10 rows inserted at
		// position 20.
		int start = items.size();
		items.addAll(more);
		notifyItemRangeInserted(start, more.size());
	}

	public void removeItem(FeedItem item)
	{
		// indexOf goes by equals, and only the first match is removed; the rows after it move up
		// by one.
		int position = items.indexOf(item);
		if (position >= 0)
		{
			items.remove(position);
			notifyItemRemoved(position);
		}
	}

	public void refreshItem(FeedItem item)
	{
		int position = items.indexOf(item);
		if (position >= 0)
		{
			notifyItemChanged(position);
		}
	}

	/**
	 * Showing or hiding the list leaves image loading running: the image pipeline (given to the
	 * constructor) is the app's, shared with the screens shown in the list's place (the forum's avatars).
	 */
	public void setActive(boolean active)
	{
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		FeedItem item = items.get(position);
		if (item == null)
		{
			return position == 0 ? TYPE_HEADER : TYPE_AD;
		}
		// Items with three or more images take the three-thumb layout when one is given (-1 means
		// none); an item with two images always uses layoutId.
		return layout3ThumbId != -1 && item.getImages().size() >= 3 ? layout3ThumbId : layoutId;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View view;
		if (viewType == TYPE_HEADER)
		{
			view = new View(parent.getContext());
			// The header is an empty view whose only job is a top gap of itemPadding pixels.
			view.setMinimumHeight(itemPadding);
		}
		else if (viewType == TYPE_AD)
		{
			view = new AdBannerView(parent.getContext());
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		else
		{
			// viewType is a layout resource id here, as getItemViewType returns it for item rows.
			view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		}
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		FeedItem item = items.get(position);
		if (item == null)
		{
			// Slots past the header load a banner on each bind unless the app is ad-free; the
			// header binds nothing.
			if (position > 0 && !appContext.isAdFree)
			{
				((AdBannerView) holder.itemView).loadAd();
			}
			return;
		}
		// The first row under the header and the last row get more room (the bottom bar covers the end).
		int tail = position >= items.size() - (topAndTailSpace - 1) ? DisplayUtils.dpToPx(appContext, 100) : 0;
		int top = position < topAndTailSpace ? 2 * itemPadding : itemPadding;
		// Side padding is set only in grid mode; list rows get none.
		holder.itemView.setPadding(isGrid ? itemPadding : 0, top, isGrid ? itemPadding : 0, itemPadding + tail);

		boolean dark = appContext.themeManager.isDarkTheme();
		holder.title.setText(item.getTitle());
		// Read items take the theme's footer color instead of its title color, in both the dark
		// and the light theme.
		holder.title.setTextColor(ContextCompat.getColor(appContext, item.getIsRead() ? (dark ? R.color.theme_dark_footer : R.color.theme_light_footer) : (dark ? R.color.theme_dark_title : R.color.theme_light_title)));
		boolean summary = showSummary && !TextUtils.isEmpty(item.getSummary());
		// The text is cleared as well as hidden, so a recycled row never keeps a previous item's
		// summary.
		holder.summary.setText(summary ? item.getSummary() : null);
		holder.summary.setVisibility(summary ? View.VISIBLE : View.GONE);
		holder.feed.setText(feedName(item));
		// A missing date shows as empty text; the view itself stays visible.
		holder.date.setText(item.getPubDate() == null ? "" : DateUtils.formatDateTime(appContext, item.getPubDate(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));

		List<String> images = item.getImages();
		for (int i = 0; i < holder.thumbnails.length; i++)
		{
			SimpleDraweeView thumbnail = holder.thumbnails[i];
			if (thumbnail != null)
			{
				// Slots past the item's images are hidden and their image cleared; an item with
				// one image hides slots two and three, so a recycled row shows no stale
				// thumbnails.
				String image = i < images.size() ? images.get(i) : null;
				thumbnail.setVisibility(image == null ? View.GONE : View.VISIBLE);
				thumbnail.setImageURI(image == null ? null : Uri.parse(image));
			}
		}

		// Playback state is written onto the item at bind time, so it reflects the app context as
		// it was at the last bind.
		item.isPlaying = item.getFeedItemId() != null && item.getFeedItemId().equals(appContext.playingFeedItemId);
		item.playState = appContext.playState;
		String status = null;
		if (item.isPlaying)
		{
			status = appContext.getString(R.string.row_playing);
		}
		else if (item.DownloadState == Download.STATE_COMPLETED)
		{
			status = appContext.getString(R.string.row_downloaded);
		}
		else if (item.DownloadState >= 0)
		{
			status = appContext.getString(item.DownloadState == Download.STATE_STOPPED ? R.string.row_paused : R.string.downloading) + " " + (int) Math.max(0, item.PercentDownloaded) + "%";
		}
		if (item.getIsStar())
		{
			// Starred goes in front of any other label, joined by a middle dot; with no label at
			// all, the status view is hidden.
			status = appContext.getString(R.string.row_starred) + (status == null ? "" : " · " + status);
		}
		holder.status.setText(status);
		holder.status.setVisibility(status == null ? View.GONE : View.VISIBLE);
	}

	/** The feed's title, or its module's name when the feed has none. */
	private String feedName(FeedItem item)
	{
		// The feed from feedsById is preferred over the item's own feed object, and is used only
		// when its id is found there.
		Feed feed = item.getFeed() == null ? null : feedsById.get(item.getFeed().getFeedId());
		if (feed == null)
		{
			feed = item.getFeed();
		}
		if (feed == null)
		{
			return "";
		}
		Module owner = feed.getModuleId() == null ? null : modulesById.get(feed.getModuleId());
		// A feed with no title shows its module's name; with no known module, the empty or null
		// title is returned as it is.
		return !TextUtils.isEmpty(feed.getTitle()) || owner == null ? feed.getTitle() : owner.getName();
	}
}
