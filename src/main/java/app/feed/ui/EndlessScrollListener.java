package app.feed.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page (onLoadMore) once the last rows of the list come into view, once per
 * growth of the list; reset() starts over after a reload.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener
{
	public final GridLayoutManager layoutManager;
	public int visibleThreshold = 5;
	public int previousTotal = 0;
	public boolean loading = false;

	public EndlessScrollListener(GridLayoutManager layoutManager)
	{
		this.layoutManager = layoutManager;
	}

	public abstract void onLoadMore(int firstVisibleItem);

	public void reset()
	{
		previousTotal = 0;
		loading = false;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy)
	{
		int total = layoutManager.getItemCount();
		if (loading && total > previousTotal)
		{
			loading = false;
		}
		previousTotal = total;
		int firstVisible = layoutManager.findFirstVisibleItemPosition();
		if (!loading && dy > 0 && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= total)
		{
			loading = true;
			onLoadMore(firstVisible);
		}
	}
}
