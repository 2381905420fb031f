/*
 * addTo keeps one instance per RecyclerView and finds it again through a view tag, so repeated
 * calls share and update the same listeners. Each row gets click and long-click handlers when it
 * attaches. At click time these handlers look up the row's adapter position and forward it,
 * together with the RecyclerView and the row view.
 */
package app.feed.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.phone.shop.app.R;

/**
 * Click and long-click listeners for the rows of a RecyclerView, attached to each row as it comes
 * into view. One instance per RecyclerView, kept in its tag.
 */
public class ItemClickSupport implements RecyclerView.OnChildAttachStateChangeListener
{
	public interface OnItemClickListener
	{
		void onItemClicked(RecyclerView recyclerView, int position, View v);
	}

	public interface OnItemLongClickListener
	{
		boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
	}

	public final RecyclerView recyclerView;
	public OnItemClickListener onItemClickListener;
	public OnItemLongClickListener onItemLongClickListener;

	private ItemClickSupport(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
		// The tag lets addTo return this instance instead of registering a second attach listener.
		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(this);
	}

	public static ItemClickSupport addTo(RecyclerView view)
	{
		ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
		return support != null ? support : new ItemClickSupport(view);
	}

	public ItemClickSupport setOnItemClickListener(OnItemClickListener listener)
	{
		// The handlers read these fields at click time, so a listener can be replaced or cleared
		// at any point; the setters return this for chaining.
		onItemClickListener = listener;
		return this;
	}

	public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener)
	{
		onItemLongClickListener = listener;
		return this;
	}

	@Override
	public void onChildViewAttachedToWindow(View view)
	{
		// Rows are recycled, so the handlers are set again on every attach, replacing any click
		// listener the row already had.
		view.setOnClickListener(v ->
		{
			// The position is read when the click happens, since items can move after attach;
			// NO_POSITION, for a row being removed or not yet bound, is ignored.
			int position = recyclerView.getChildAdapterPosition(v);
			if (onItemClickListener != null && position != RecyclerView.NO_POSITION)
			{
				onItemClickListener.onItemClicked(recyclerView, position, v);
			}
		});
		view.setOnLongClickListener(v ->
		{
			int position = recyclerView.getChildAdapterPosition(v);
			// Returns false, leaving the long press unconsumed, when there is no listener or no
			// position.
			return onItemLongClickListener != null && position != RecyclerView.NO_POSITION && onItemLongClickListener.onItemLongClicked(recyclerView, position, v);
		});
	}

	/**
	 * Handlers stay on detached rows and are set again on the next attach.
	 */
	@Override
	public void onChildViewDetachedFromWindow(View view)
	{
	}
}
