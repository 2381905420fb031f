package app.feed.ui;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SearchRecentSuggestionsProvider;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.data.Module;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.appyet.metadata.MetadataModuleFeedSql;
import com.appyet.view.BottomSheetBehaviorEx;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.appyet.view.observablescrollview.ObservableRecyclerView;
import com.appyet.view.observablescrollview.ObservableScrollViewCallbacks;
import com.appyet.view.observablescrollview.ScrollState;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.phone.shop.app.R;

import app.feed.base.ContentCallbacks;
import app.feed.base.FeedItemMenuDialog;
import app.feed.common.FeedViewTypes.ListType;
import app.feed.common.FeedViewTypes.ScreenId;
import app.feed.data.ThemeUtils;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;
import app.feed.helper.NameFormatter;
import app.feed.model.FeedGroupData;
import app.feed.net.parser.AtomFetcher;
import app.feed.net.parser.FeedFetchResult;
import app.feed.net.parser.RdfFetcher;
import app.feed.net.parser.RssFetcher;
import app.feed.receiver.DownloadReceiver;
import app.feed.receiver.RefreshListener;
import app.feed.ui.adapter.FeedItemAdapter;
import app.core.util.ColorUtils;
import app.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.feed.base.MenuSheetView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements the search, swipe-refresh, scroll, content and layout-choice callbacks itself;
 * setupSearchView and onActivityCreated register it on the views, so the host only has to attach
 * the fragment.
 */
public class ArticleListFragment extends Fragment implements RefreshListener, SearchView.OnQueryTextListener, SearchView.OnSuggestionListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks, ContentCallbacks, SpeedDialogFragment.LayoutListener
{
	public static final Uri pixelUri = Uri.parse("assets://html/pixel.webp");

	/**
	 * Host callback for opening an article; onAttach requires the activity to implement it, and
	 * openFeedItem supplies the adapter's live list together with the paging state.
	 */
	public interface ArticleListener
	{
		void onArticleSelected(List<FeedItem> feedItems, Module module, ListType displayType, String searchTerm, int pageIndex, boolean reachedEnd, int position, Long moduleId);
	}

	public ArticleListener articleListener;

	/**
	 * Null only for the list of all items. onActivityCreated reads it with Bundle.getLong, which
	 * yields 0 when an argument bundle lacks ModuleId, so lists opened with arguments never see
	 * null.
	 */
	public Long moduleId = null;
	public ObservableRecyclerView recyclerView;
	public TextView emptyView;
	public FeedItemAdapter feedAdapter;
	public AppBarLayout appBarLayout;
	public RelativeLayout homeTabFrame;
	public TabLayout tabLayout;
	public TextView appBarSearchView;
	/**
	 * Chosen once in onActivityCreated from the DisplayType argument; every load task switches on
	 * it to pick its query, and Preview also switches off most menu entries and the long-press
	 * sheet.
	 */
	public ListType displayType;
	public boolean hideTabStrip = true;
	/**
	 * Both pause flags are only written to the saved instance state and read back from it in this
	 * class.
	 */
	public boolean pauseOnScroll = false;
	public boolean pauseOnFling = true;
	public MainActivity mainActivity;
	/**
	 * Counts showRefreshDelayed calls since the last scheduleStopRefresh; a pending spinner show
	 * takes effect only while it is above zero.
	 */
	public int refreshCounter = 0;
	/**
	 * Set to the number of rows FeedLoadTask fetched, and to the adapter's entry count after each
	 * LoadMoreTask page.
	 */
	public int loadedCount = 0;
	/**
	 * Orientation the list was last laid out for; -1 until onActivityCreated reads the real one.
	 * onConfigurationChanged and onResume compare against it to decide when to redo the layout.
	 */
	public int orientation = -1;

	public String searchTerm;
	public ApplicationContext appContext;
	public MultiSwipeRefreshLayout swipeRefresh;
	/**
	 * Layout-manager state waiting to be applied; applyLayout restores it into the next
	 * GridLayoutManager it creates and then clears it, so each saved state is used once.
	 */
	public Parcelable savedListState;

	public Module module;
	public String previewLink;
	public String previewTitle;
	public List<String> previewImages;

	/**
	 * pageIndex counts pages appended since the last FeedLoadTask, pageSize is the row count of
	 * that first load, and reachedEnd stops further LoadMoreTask queries once a short or empty
	 * page arrives.
	 */
	public int pageIndex = 0;
	public long pageSize;
	public boolean reachedEnd = true;
	public MenuItem searchMenuItem = null;
	public SearchView searchView;
	public DownloadReceiver downloadReceiver;
	/**
	 * Id of the item to bring back into view after a layout rebuild; scrollToLastPosition consumes
	 * it and clears it.
	 */
	public Long topFeedItemId;
	public int cardWidth;
	public int itemMargin;
	public int itemPadding;
	public boolean paused = false;
	public RefreshTask refreshTask;
	public FeedLoadTask feedLoadTask;
	public LoadMoreTask loadMoreTask = null;
	/**
	 * Lookup tables filled by FeedLoadTask and handed to each new FeedItemAdapter; feedsById is
	 * also published as appContext.feedCache.feedsById.
	 */
	public Hashtable<Long, Feed> feedsById;
	public Hashtable<Long, Module> modulesById;
	public EndlessScrollListener scrollListener;

	/**
	 * handler only clears the swipe spinner after onRefresh; uiHandler carries the download-state
	 * poll, so onPause can drop everything queued on it without touching other posts.
	 */
	public final Handler handler = new Handler();
	public Handler uiHandler = new Handler();
	/**
	 * Posted on uiHandler one second after each pass; updateVisibleDownloadStates re-posts it for
	 * as long as the fragment has a view.
	 */
	public final Runnable downloadStateUpdater = new Runnable() {
		@Override
		public void run() {
			updateVisibleDownloadStates();
		}
	};
	/**
	 * Registered on the activity's bottom sheet in onResume and removed in onPause. Both the
	 * hidden and the collapsed state start reloadFeeds; sliding and other states do nothing.
	 */
	public BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback()
	{
		@Override
		public void onStateChanged(View bottomSheet, int newState)
		{
			try
			{
				if (newState == BottomSheetBehavior.STATE_HIDDEN)
				{
					reloadFeeds();
				}
				else if (newState == BottomSheetBehavior.STATE_COLLAPSED)
				{
					reloadFeeds();
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		public void onSlide(View bottomSheet, float slideOffset)
		{
		}
	};

	/**
	 * Keeps the reader's place and re-spaces the list when the orientation changes, since both the
	 * column count and the spacer rhythm depend on screen width.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try
		{
			ThemeUtils.apply(getActivity());
			// Records the first fully visible item by id rather than by position, because
			// positions shift when the spacers are laid down again for the new width.
			if (recyclerView.getLayoutManager() != null && feedAdapter != null)
			{
				GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
				int firstCompletelyVisiblePosition = gridLayoutManager.findFirstCompletelyVisibleItemPosition();
				FeedItem feedItem = feedAdapter.getItem(firstCompletelyVisiblePosition);
				if (feedItem != null)
					topFeedItemId = feedItem.getFeedItemId();
			}
			// Dropping the layout manager makes the applyLayout call below build a new one with
			// the span count for the new width; its state is saved first so the scroll position
			// carries over.
			if (newConfig.orientation != orientation)
			{
				orientation = newConfig.orientation;
				if (recyclerView != null && recyclerView.getLayoutManager() != null)
					savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
				recyclerView.setLayoutManager(null);
				// Spacers are stripped and re-inserted for the new width, which also removes the
				// header null, so the header slot is put back at index 0 to match the shape
				// FeedLoadTask produces.
				if (feedAdapter != null && feedAdapter.getItems() != null && !appContext.isAdFree)
				{
					addSpacerItems(feedAdapter.getItems(), true, false);
					feedAdapter.getItems().add(0, null);
				}
			}
			// refreshAdapter false keeps the current adapter and items. When the orientation did
			// not change, the layout manager is still set, so this call only re-applies the theme
			// background.
			applyLayout(false, null, false, false);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Inserts null spacer slots into feedItems: the first at firstPosition, then one after every
	 * divider entries. With removeExistOnly, every null already in the list, the header slot
	 * included, is removed first and the rhythm is then laid down afresh, so callers re-add the
	 * header themselves. With getEnd and not removeExistOnly, feedItems is a new page that
	 * continues the adapter's list, and the start index is chosen so the rhythm carries across the
	 * join.
	 */
	public final void addSpacerItems(List<FeedItem> feedItems, boolean removeExistOnly, boolean getEnd)
	{
		if (removeExistOnly)
		{
			Iterator<FeedItem> iterator = feedItems.iterator();
			while (iterator.hasNext())
			{
				FeedItem feedItem = iterator.next();
				if (feedItem == null)
				{
					iterator.remove();
				}
			}
		}

		// Defaults for a one-column list: first spacer after the first entry, then one after every
		// ten.
		int firstPosition = 0;

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics ();
		display.getMetrics(outMetrics);

		float density  = getResources().getDisplayMetrics().density;
		float dpWidth  = outMetrics.widthPixels / density;
		int columns = 1;
		int divider = 10;
		if (getActivity() != null)
		{
			// With itemMargin at zero the threshold is 660 dp; the 960 dp test below sets the same
			// values, so any screen at least 660 dp wide counts as two columns.
			if (dpWidth >= 640 + 2 * itemMargin + 20)
			{
				divider = 2 * 5;
				columns = 2;
				firstPosition = 2;
			}
			else
			{
				columns = 1;
				firstPosition = 1;
			}

			if (dpWidth >= 960 + 2 * itemMargin + 20)
			{
				divider = 2 * 5;
				columns = 2;
				firstPosition = 2;
			}
		}
		else
		{
			firstPosition = 1;
		}

		if (module != null)
		{
			// An empty layout is replaced with the app default and written back into the module,
			// so applyLayout later sees the same value.
			if (TextUtils.isEmpty(module.getLayout()))
			{
				module.setLayout(appContext.settings.getDefaultLayout());
			}
			// Grids place spacers on row boundaries: one column gives firstPosition 3 and divider
			// 15, two columns give 6 and 30. TILE uses two tiles per column instead, so a narrow
			// screen gets columns 2, divider 10 and firstPosition 2.
			if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE"))
			{
				firstPosition = 3 * columns;
				divider = 5 * firstPosition;
				if (module.getLayout().equals("TILE"))
				{
					columns = 2 * columns;
					divider = 5 * columns;
					firstPosition = columns;
				}
			}
			else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3"))
			{
				// The X2 and X3 variants multiply the columns by 2 or 3 and set divider to 5 ×
				// columns, keeping spacers on row boundaries; the plain and FLAT variants keep the
				// width-based divider. In every magazine variant the first spacer follows the
				// first row.
				if (module.getLayout().contains("FLAT"))
				{
					if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X2"))
					{
						columns = 2 * columns;
						divider = 5 * columns;
					}
					else if (module.getLayout().equals("CARD_MAGAZINE_FLAT_X3"))
					{
						columns = 3 * columns;
						divider = 5 * columns;
					}
				}
				else
				{
					if (module.getLayout().equals("CARD_MAGAZINE_X2"))
					{
						columns = 2 * columns;
						divider = 5 * columns;
					}
					else if (module.getLayout().equals("CARD_MAGAZINE_X3"))
					{
						columns = 3 * columns;
						divider = 5 * columns;
					}
				}

				firstPosition = columns;
			}
		}

		// Picks the first index in the new page so that the gap since the adapter's last spacer is
		// still divider entries. Example, one-column list: the adapter holds 29 entries (header,
		// 25 items, spacers at 2, 13 and 24), so max = 29 - 1 - 2 = 26, diff = 26 % 11 = 4, and
		// the first new spacer goes at 10 - 4 = 6. That is combined position 35, ten entries after
		// the spacer at 24.
		if (getEnd && !removeExistOnly)
		{
			int max = feedAdapter.getItems().size() - firstPosition - 2;
			int diff = max % (divider + 1);
			if (feedItems != null)
			{
				// Same step of divider + 1 as the loop below, starting at the offset computed
				// above.
				for (int i = divider - diff; i <= feedItems.size(); i += divider, i++)
				{
					feedItems.add(i, null);
				}
			}
		}
		else
		{
			if (feedItems != null)
			{
				// The step is divider + 1 because each pass also moves past the null it just
				// inserted, and the bound is re-read on each pass because the list grows with
				// every insert. Example: 25 items with firstPosition 1 and divider 10 give nulls
				// at 1, 12 and 23 and a list of 28. Inserting at size() appends, so with 21 items
				// the list ends in a spacer at 23.
				for (int i = firstPosition; i <= feedItems.size(); i += divider, i++)
				{
					feedItems.add(i, null);
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		appContext = (ApplicationContext) getActivity().getApplicationContext();

		// Paging starts over for every new instance; FeedLoadTask resets the same fields again
		// before each load.
		pageIndex = 0;
		reachedEnd = false;
		topFeedItemId = null;
		setHasOptionsMenu(true);

		// Settings are reloaded before the menu, the load tasks and the layout code read them.
		appContext.settings.reload();

		// 150 dp on tablets and 130 dp elsewhere, converted to pixels.
		cardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, appContext.getResources()
																							  .getBoolean(R.bool.is_tablet) ? 150 : 130, appContext.getResources()
																																				   .getDisplayMetrics());
		itemMargin = DisplayUtils.dpToPx(appContext, 0);
		itemPadding = DisplayUtils.dpToPx(appContext, 2);
	}

	/**
	 * Deletes many items at once. Given no list, it gathers candidates from the current view's
	 * query, up to 50000 rows, and filters them; given a list, as the undo path does, it deletes
	 * exactly that list.
	 */
	public class DeleteAllTask extends BackgroundTask<Void, Void, Void>
	{
		public int deletedCount = 0;
		public final boolean showUndo;
		public List<FeedItem> fetchedItems;
		public List<FeedItem> targets;
		public boolean skipUnread;
		public boolean listProvided;

		/**
		 * keepUnread is stored in both branches but only matters when the task gathers its own
		 * list.
		 */
		public DeleteAllTask(List<FeedItem> itemList, boolean showUndo, boolean keepUnread)
		{
			this.showUndo = showUndo;
			if (itemList == null)
			{
				targets = new ArrayList<>();
				skipUnread = keepUnread;
				listProvided = false;
			}
			else
			{
				targets = itemList;
				skipUnread = keepUnread;
				listProvided = true;
			}
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			try
			{
				showRefresh(ArticleListFragment.this);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				if (!listProvided)
				{
					switch (displayType)
					{
					case Module:
					case Media:
						fetchedItems = appContext.database.getModuleFeedItems(moduleId, 50000, 0);
						break;

					case Search:
						fetchedItems = appContext.database.searchFeedItems(searchTerm, 50000, 0);
						break;

					case Download:
						fetchedItems = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedRequestIds(), 50000, 0);
						break;

					case FeedQuery:
						fetchedItems = appContext.feedCache.getFeedItems(module, 50000, 0);
						break;

					case FeedGroup:
					{
						FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
						if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0)
						{
							fetchedItems = appContext.database.getFeedGroupItems(feedGroupData, 50000, 0);
						}
						break;
					}

					case All:
						fetchedItems = appContext.database.getAllFeedItems(50000, 0);
						break;
					default:
						break;
					}

					// Kept back: unread items when skipUnread is set, starred items always, and
					// items whose feed's metadata has IsAllowDelete false. A feed with no metadata
					// entry counts as deletable.
					for (FeedItem feedItem : fetchedItems)
					{
						if (skipUnread && feedItem.getIsRead() == false)
						{
							continue;
						}

						if (feedItem.getIsStar())
						{
							continue;
						}

						MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed()
																						   .getFeedId());
						if (metadataModuleFeed != null)
						{
							if (metadataModuleFeed.IsAllowDelete == false)
							{
								continue;
							}
						}
						targets.add(feedItem);
					}
				}

				if (targets != null)
				{
					// showUndo is passed through to deleteFeedItems, and the returned count
					// becomes the number in the snackbar text.
					deletedCount = appContext.database.deleteFeedItems(targets, showUndo);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		/**
		 * Runs a second DeleteAllTask over the same targets with showUndo false; that pass hands
		 * false to deleteFeedItems and finishes with a plain reload and no snackbar.
		 */
		private void undoDeleteAll(View view)
		{
			DeleteAllTask deleteAllTask = new DeleteAllTask(targets, false, skipUnread);
			deleteAllTask.execute();
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				// Every UI step sits behind isAdded, since the fragment may have been detached
				// while the background work ran.
				if (!isAdded())
				{
					return;
				}

				if (showUndo)
				{
					reloadFeeds();
					resetRefreshState(ArticleListFragment.this);
					getMainActivity(ArticleListFragment.this).refreshUnreadCounts();

					// The snackbar stays six seconds and carries the undo action.
					Snackbar hintSnackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), deletedCount + " " + getResources().getString(R.string.deleted), 6 * 1000);
					appContext.themeManager.styleSnackbar(hintSnackbar);

					hintSnackbar.setAction(R.string.undo, view -> undoDeleteAll(view));
					hintSnackbar.show();

					getMainActivity(ArticleListFragment.this).refreshAdView();
				}
				else
				{
					reloadFeeds();
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * Deletes one item. deleteFeedItemAt runs it with permanent true, which removes the row at
	 * once and offers undo; the undo action runs it again with permanent false, which reloads the
	 * list after half a second instead.
	 */
	public class DeleteItemTask extends BackgroundTask<Void, Void, Void>
	{
		public final boolean permanent;
		public FeedItem feedItem;

		public DeleteItemTask(FeedItem feedItem, boolean permanent)
		{
			this.feedItem = feedItem;
			this.permanent = permanent;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			showRefresh(ArticleListFragment.this);
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				// Nothing is written for a feed whose metadata has IsAllowDelete false.
				MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed()
																				   .getFeedId());
				if (metadataModuleFeed != null)
				{
					if (metadataModuleFeed.IsAllowDelete == false)
					{
						return null;
					}
				}
				appContext.database.deleteFeedItem(feedItem, permanent);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		private void undoDelete(View view)
		{
			DeleteItemTask deleteTask = new DeleteItemTask(feedItem, false);
			deleteTask.execute();
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (!isAdded())
			{
				return;
			}

			if (permanent)
			{
				// List.remove returns false and changes nothing when the item is no longer in the
				// list returned by getItems.
				feedAdapter.removeItem(feedItem);
				List<FeedItem> items = feedAdapter.getItems();
				if (appContext.feedCache != null && items != null)
				{
					items.remove(feedItem);
				}

				Snackbar hintSnackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), "1" + " " + getResources().getString(R.string.deleted), 6 * 1000);
				appContext.themeManager.styleSnackbar(hintSnackbar);

				hintSnackbar.setAction(R.string.undo, view -> undoDelete(view));
				hintSnackbar.show();

				getMainActivity(ArticleListFragment.this).refreshAdView();
			}
			else
			{
				// The reload waits 500 ms on a new Handler bound to the calling thread's looper.
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						reloadFeeds();
					}
				}, 500);
			}
			// Both branches end by stopping the spinner and asking the activity to recount unread
			// items.
			resetRefreshState(ArticleListFragment.this);
			getMainActivity(ArticleListFragment.this).refreshUnreadCounts();
		}
	}

	/**
	 * Confirms, then deletes everything in the current view except starred items (and unread ones
	 * when keepUnread is set) through a DeleteAllTask that offers undo; cancelling only dismisses
	 * the dialog.
	 */
	public void confirmDelete(final boolean keepUnread)
	{
		try
		{
			SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			pDialog.setContentText(getResources().getString(R.string.confirm_message));
			pDialog.setConfirmText(getResources().getString(R.string.yes)
												 .toUpperCase());
			pDialog.setCancelText(getResources().getString(R.string.cancel)
												.toUpperCase());
			pDialog.setCancelable(true);
			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sDialog)
				{
					DeleteAllTask deleteAllTask = new DeleteAllTask(null, true, keepUnread);
					deleteAllTask.execute();
					sDialog.dismiss();
				}
			});

			pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sDialog)
				{
					sDialog.dismiss();
				}
			});
			pDialog.show();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Inflates the list menu and wires the action-bar SearchView to this fragment. Only search
	 * style 1 forces the search item visible; style 2 relies on the app-bar search box set up in
	 * onResume, whose tap expands this same item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.feeditem_option_menu, menu);

		try
		{
			//search
			searchMenuItem = menu.findItem(R.id.menu_search);
			if (appContext.searchSettings.getSearchStyle() == 1)
			{
				searchMenuItem.setVisible(true);
			}
			searchView = (SearchView) searchMenuItem.getActionView();
			setupSearchView();

			// A dark action bar (white contrast colour) gets a white icon; a light one grey600.
			if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE)
			{
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, android.R.color.white);
			}
			else
			{
				searchMenuItem.setIcon(R.drawable.magnify);
				MenuIconTinter.tint(appContext, searchMenuItem, R.color.grey600);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Runs each time the menu is shown, so visibility follows the current settings. The Preview
	 * list hides nearly everything; otherwise the global metadata switches can hide the read
	 * toggles, the delete entries and the layout picker, and unsubscribe is hidden in both
	 * branches.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		MenuItem showReadMenuItem = menu.findItem(R.id.menu_show_read);
		MenuItem hideReadMenuItem = menu.findItem(R.id.menu_hide_read);
		MenuItem unsubscribe = menu.findItem(R.id.menu_unsubscribe);
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		MenuItem markReadMenuItem = menu.findItem(R.id.menu_mark_all_read);
		MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete_all);
		MenuItem deleteReadMenuItem = menu.findItem(R.id.menu_deleteallread);
		MenuItem sortMenuItem = menu.findItem(R.id.menu_sortby);
		MenuItem layoutMenuItem = menu.findItem(R.id.menu_layout);

		if (displayType == ListType.Preview)
		{
			showReadMenuItem.setVisible(false);
			hideReadMenuItem.setVisible(false);
			searchMenuItem.setVisible(false);
			markReadMenuItem.setVisible(false);
			deleteMenuItem.setVisible(false);
			deleteReadMenuItem.setVisible(false);
			sortMenuItem.setVisible(false);
			unsubscribe.setVisible(false);
		}
		else
		{
			showReadMenuItem.setEnabled(true);
			hideReadMenuItem.setEnabled(true);
			// Only one of show-read and hide-read is visible at a time: the one that would flip
			// the current setting.
			if (appContext.settings.isHideRead())
			{
				showReadMenuItem.setVisible(true);
				hideReadMenuItem.setVisible(false);
			}
			else
			{
				showReadMenuItem.setVisible(false);
				hideReadMenuItem.setVisible(true);
			}
			if (appContext.metadata.MetadataSetting.IsAllowHideRead == false)
			{
				showReadMenuItem.setVisible(false);
				hideReadMenuItem.setVisible(false);
			}

			if (appContext.metadata.MetadataSetting.IsAllowDelete == false)
			{
				deleteMenuItem.setVisible(false);
				deleteReadMenuItem.setVisible(false);
			}
			unsubscribe.setVisible(false);
			// Only the argument-less All list has a null moduleId, so it is the one list without
			// the layout picker; onLayoutSelected writes into module, which is null there.
			if (moduleId == null)
			{
				layoutMenuItem.setVisible(false);
			}
			else
			{
				layoutMenuItem.setVisible(true);
			}

			if (appContext.metadata.MetadataSetting.IsAllowSwitchLayout == false)
			{
				layoutMenuItem.setVisible(false);
			}
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Both casts use the hosting activity. A host that is not a MainActivity implementing
	 * ArticleListener fails here with a ClassCastException naming the context.
	 */
	@Override
	public void onAttach(Context activity)
	{
		super.onAttach(activity);
		try
		{
			// This makes sure that the container activity has implemented
			// the callback interface. If not, it throws an exception
			articleListener = (ArticleListener) getActivity();
			mainActivity = (MainActivity) getActivity();
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement ArticleListener");
		}
	}

	/**
	 * Builds and shows the long-press bottom sheet for the item at position, hiding entries that
	 * do not apply. Nothing is shown for the All list (module is null there), for Preview, for a
	 * header or spacer slot, or for an item with media when the download manager singleton is
	 * absent.
	 */
	public final void showItemMenu(int position)
	{
		if (module == null)
			return;

		if (displayType == ListType.Preview)
			return;

		FeedItem feedItem = findFeedItemAt(toAdapterPosition(position));
		if (feedItem == null)
		{
			return;
		}

		// A feed with no metadata entry is judged only by the global delete setting below.
		MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed()
																		   .getFeedId());

		int themeId;
		if (appContext.themeManager.isDarkTheme())
		{
			themeId = R.style.BottomSheetDialogDark;
		}
		else
		{
			themeId = R.style.BottomSheetDialogLight;
		}
		// The click listener captures dialog so that a tap dismisses the sheet before acting.
		FeedItemMenuDialog dialog = new FeedItemMenuDialog(getActivity(), themeId);
		MenuSheetView menu = new MenuSheetView(getActivity(), MenuSheetView.MenuType.LIST, null, new MenuSheetView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}

				// Star, read, channel and played changes go through the static helpers to the
				// start methods, which run background tasks; the download actions call the media
				// manager directly and refresh only this item's row.
				if (item.getItemId() == R.id.feeditem_context_menu_toggle_star)
				{
					toggleStarAt(ArticleListFragment.this, position);
					return true;
				}
				else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read)
				{
					toggleReadAt(ArticleListFragment.this, position);
					return true;
				}
				else if (item.getItemId() == R.id.feeditem_context_menu_goto_channel)
				{
					openChannelAt(ArticleListFragment.this, position);
					return true;
				}
				else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played)
				{
					togglePlayedAt(ArticleListFragment.this, position);
					return true;
				}
				else if (item.getItemId() == R.id.feeditem_context_menu_delete)
				{
					deleteFeedItemAt(position);
					return true;
				}
				else if (item.getItemId() == R.id.menu_media_download)
				{
					downloadMediaAt(position);
					return true;
				}
				else if (item.getItemId() == R.id.menu_delete)
				{
					appContext.mediaManager.deleteDownload(feedItem);
					feedAdapter.refreshItem(feedItem);

					return true;
				}
				else if (item.getItemId() == R.id.menu_resume)
				{
					appContext.mediaManager.resumeDownload(feedItem);
					feedAdapter.refreshItem(feedItem);

					return true;
				}
				else if (item.getItemId() == R.id.menu_pause)
				{
					appContext.mediaManager.pauseDownload(feedItem);
					feedAdapter.refreshItem(feedItem);

					return true;
				}
				return true;
			}

		}, appContext.themeManager.isDarkTheme());

		List<Integer> hideItems = new ArrayList<Integer>();
		// The feed's own delete flag is consulted when the feed has metadata; the global one always.
		if (metadataModuleFeed != null && metadataModuleFeed.IsAllowDelete == false || appContext.metadata.MetadataSetting.IsAllowDelete == false)
		{
			hideItems.add(R.id.feeditem_context_menu_delete);
		}

		// Open-channel stays only in FeedQuery and FeedGroup modules.
		if (!module.getType()
				  .equals("FeedQuery") && !module.getType()
												.equals("FeedGroup"))
		{
			hideItems.add(R.id.feeditem_context_menu_goto_channel);
		}
		// With media, the existing download decides the actions: none yet offers only download;
		// downloading hides resume; failed, stopped or queued hide pause; completed hides both and
		// leaves delete.
		if (feedItem.getEnclosureLink() != null)
		{
			if (ExoDownLoadManger.getSingle() == null)
				return;

			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
			if (download == null)
			{
				hideItems.add(R.id.menu_resume);
				hideItems.add(R.id.menu_pause);
				hideItems.add(R.id.menu_delete);
			}
			else
			{
				hideItems.add(R.id.menu_media_download);
				if (download.state == Download.STATE_DOWNLOADING)
				{
					hideItems.add(R.id.menu_resume);
				}
				if (download.state == Download.STATE_FAILED || download.state == Download.STATE_STOPPED || download.state == Download.STATE_QUEUED)
				{
					hideItems.add(R.id.menu_pause);
				}
				if (download.state == Download.STATE_COMPLETED)
				{
					hideItems.add(R.id.menu_resume);
					hideItems.add(R.id.menu_pause);
				}
			}

		}
		else
		{
			hideItems.add(R.id.menu_resume);
			hideItems.add(R.id.menu_pause);
			hideItems.add(R.id.menu_delete);
			hideItems.add(R.id.menu_media_download);
			hideItems.add(R.id.feeditem_context_menu_toggle_played);
		}

		// menu_download is a separate entry from menu_media_download; it stays only for an item
		// with media and no download yet.
		boolean hide = true;
		if (feedItem.getEnclosureLink() != null)
		{
			if (ExoDownLoadManger.getSingle() == null)
				return;

			Download download = ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownload(feedItem.getMediaUrl());
			if (download == null)
			{
				hide = false;
			}
		}
		if (hide)
		{
			hideItems.add(R.id.menu_download);
		}

		// The global podcast-download switch hides all the download actions, whatever the state
		// logic above chose.
		if (!appContext.metadata.MetadataSetting.IsAllowPodcastDownload)
		{
			hideItems.add(R.id.menu_resume);
			hideItems.add(R.id.menu_pause);
			hideItems.add(R.id.menu_delete);
			hideItems.add(R.id.menu_media_download);
		}

		menu.inflateMenu(R.menu.feeditem_context_menu, hideItems);
		if (appContext.themeManager.isDarkTheme())
		{
			menu.setBackgroundResource(R.drawable.menu_bottom_sheet_dark);
		}
		else
		{
			menu.setBackgroundResource(R.drawable.menu_bottom_sheet_light);
		}

		// Opens the sheet fully expanded and skips the collapsed state, so a swipe down closes it
		// rather than stopping halfway.
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
				FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
				BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
				behavior.setSkipCollapsed(true);
				behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
			}
		});

		dialog.setContentView(menu);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Flips the star on the item at position. The item is resolved in onPreExecute, before the
	 * background step, and a null result for a header or spacer slot makes the background step
	 * return without writing.
	 */
	public class ToggleStarTask extends BackgroundTask<Void, Void, Void>
	{
		public int position;
		public FeedItem feedItem;

		public ToggleStarTask(int position)
		{
			this.position = position;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			showRefresh(ArticleListFragment.this);
			try
			{
				feedItem = getFeedItemAt(ArticleListFragment.this, position);
				if (feedItem == null)
				{
					return;
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}

		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				if (feedItem == null)
				{
					return null;
				}
				if (feedItem.getIsStar())
				{
					feedItem.setIsStar(false);
					appContext.database.updateStar(feedItem.getFeedItemId(), false);
				}
				else
				{
					feedItem.setIsStar(true);
					appContext.database.updateStar(feedItem.getFeedItemId(), true);

					// Starring also marks the item unread when the user setting asks for it;
					// unstarring never touches the read flag.
					if (appContext.settings.isMarkUnreadOnStar())
					{
						feedItem.setIsRead(false);
						appContext.database.updateRead(feedItem, false);
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (!isAdded())
			{
				return;
			}
			resetRefreshState(ArticleListFragment.this);
			feedAdapter.refreshItem(feedItem);
		}
	}

	/**
	 * Flips the item's read flag, writes it through updateRead, then refreshes the row and the
	 * activity's unread counts.
	 */
	public class ToggleReadTask extends BackgroundTask<Void, Void, Void>
	{
		public int position;
		public FeedItem feedItem;

		public ToggleReadTask(int position)
		{
			this.position = position;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			showRefresh(ArticleListFragment.this);
			try
			{
				feedItem = getFeedItemAt(ArticleListFragment.this, position);
				if (feedItem == null)
				{
					return;
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				if (feedItem.getIsRead())
				{
					feedItem.setIsRead(false);
					appContext.database.updateRead(feedItem, false);
				}
				else
				{
					feedItem.setIsRead(true);
					appContext.database.updateRead(feedItem, true);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			if (!isAdded())
			{
				return;
			}
			resetRefreshState(ArticleListFragment.this);
			feedAdapter.refreshItem(feedItem);
			getMainActivity(ArticleListFragment.this).refreshUnreadCounts();
		}
	}

	/**
	 * Treats an item as played when its saved position equals a positive duration. Example with
	 * duration 3600: any other position becomes 3600 and the item is marked read; toggling again
	 * sets 0 and marks it unread. Without a duration it alternates between position 1 (read) and 0
	 * (unread), and any positive position counts as played.
	 */
	public class TogglePlayedTask extends BackgroundTask<Void, Void, Void>
	{
		public FeedItem feedItem;
		public int position;

		public TogglePlayedTask(int position)
		{
			this.position = position;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			showRefresh(ArticleListFragment.this);
			try
			{
				feedItem = getFeedItemAt(ArticleListFragment.this, position);
				if (feedItem == null)
				{
					return;
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				// Played: rewind to 0 and clear the read flag; this branch writes the position
				// itself.
				if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() > 0 && feedItem.getEnclosureDuration()
																																					  .equals(feedItem.getEnclosureCurrentPosition()))
				{
					if (feedItem.getIsRead())
					{
						feedItem.setIsRead(false);
						appContext.database.updateRead(feedItem, false);
					}
					feedItem.setEnclosureCurrentPosition(0);
					appContext.database.updateEnclosurePosition(feedItem.getFeedItemId(), 0);
				}
				else
				{
					// The branches below only change the in-memory position, which is written once
					// after the chain.
					if (feedItem.getEnclosureDuration() != null && feedItem.getEnclosureDuration() != 0)
					{
						feedItem.setEnclosureCurrentPosition(feedItem.getEnclosureDuration());
						if (!feedItem.getIsRead())
						{
							feedItem.setIsRead(true);
							appContext.database.updateRead(feedItem, true);
						}
					}
					else if (feedItem.getEnclosureCurrentPosition() != null && feedItem.getEnclosureCurrentPosition() > 0)
					{
						feedItem.setEnclosureCurrentPosition(0);
						if (feedItem.getIsRead())
						{
							feedItem.setIsRead(false);
							appContext.database.updateRead(feedItem, false);
						}
					}
					else
					{
						feedItem.setEnclosureCurrentPosition(1);
						if (!feedItem.getIsRead())
						{
							feedItem.setIsRead(true);
							appContext.database.updateRead(feedItem, true);
						}
					}
					appContext.database.updateEnclosurePosition(feedItem.getFeedItemId(), feedItem.getEnclosureCurrentPosition());
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			if (!isAdded())
			{
				return;
			}
			resetRefreshState(ArticleListFragment.this);
			feedAdapter.refreshItem(feedItem);
			getMainActivity(ArticleListFragment.this).refreshUnreadCounts();
		}
	}

	/**
	 * Handles the classic context menu, whose menu info carries the adapter position; unknown
	 * entries go to the superclass, and a failure is logged and also falls through to it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		try
		{
			int position = toAdapterPosition(info.position);
			if (item.getItemId() == R.id.feeditem_context_menu_toggle_star)
			{
				startToggleStar(position);
				return true;
			}
			else if (item.getItemId() == R.id.feeditem_context_menu_toggle_read)
			{
				startToggleRead(position);
				return true;
			}
			else if (item.getItemId() == R.id.feeditem_context_menu_toggle_played)
			{
				startTogglePlayed(position);
				return true;
			}
			else if (item.getItemId() == R.id.feeditem_context_menu_delete)
			{
				deleteFeedItemAt(position);
				return true;
			}
			else
			{
				return super.onContextItemSelected(item);
			}

		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Fills the context menu from the same menu resource as the bottom sheet, titled with the
	 * item. Here only the per-feed metadata decides the delete entry, and header or spacer slots
	 * get no entries.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		try
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			FeedItem feedItem = findFeedItemAt(toAdapterPosition(info.position));
			if (feedItem == null)
			{
				return;
			}
			if (feedItem.getTitle() != null)
			{
				menu.setHeaderTitle(feedItem.getTitle());
			}

			MetadataModuleFeed metadataModuleFeed = appContext.feedCache.metadataFeeds.get(feedItem.getFeed()
																			   .getFeedId());
			MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.feeditem_context_menu, menu);
			MenuItem deleteMenuItem = menu.findItem(R.id.feeditem_context_menu_delete);

			if (metadataModuleFeed != null)
			{
				deleteMenuItem.setVisible(metadataModuleFeed.IsAllowDelete);
			}
			else
			{
				deleteMenuItem.setVisible(true);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Picks the row layouts, span count and background for the module's layout. refreshAdapter
	 * replaces feedAdapter with one over feedItems; a new GridLayoutManager is made only when the
	 * view has none or freshLayout is set, and restoreList then scrolls back to topFeedItemId.
	 * Unknown layouts and the no-module case fall through to the default branch at the end.
	 */
	public final void applyLayout(boolean refreshAdapter, List<FeedItem> feedItems, boolean restoreList, boolean freshLayout)
	{

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		int columns = 1;
		float density = getResources().getDisplayMetrics().density;
		float dpWidth = metrics.widthPixels / density;
		if (getActivity() != null)
		{
			// Same width test as addSpacerItems, so the spacer rhythm and the span count agree.
			if (dpWidth >= (640 + 2 * itemMargin) + 20) columns = 2;
			if (dpWidth >= (960 + 2 * itemMargin) + 20) columns = 2;
		}
		else
		{
			columns = 1;
		}

		if (module != null)
		{
			if (TextUtils.isEmpty(module.getLayout()))
			{
				module.setLayout(appContext.settings.getDefaultLayout());
			}
			if (module.getLayout().equals("GRID") || module.getLayout().equals("GRID_COMPACT") || module.getLayout().equals("TILE"))
			{
				if (appContext.themeManager.isDarkTheme())
				{
					getView().setBackgroundResource(R.color.main_background_dark);
				}
				else
				{
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// Grid layouts use 3 cells per column and TILE 2, so a grid on a two-column screen
				// has 6 spans; topAndTailSpace, one more than the span count, goes to the adapter.
				int emColumns = 3;
				int layoutId = R.layout.feeditem_grid_item_classic_simple;
				if (module.getLayout().equals("GRID_COMPACT"))
				{
					emColumns = 3;
					layoutId = R.layout.feeditem_grid_item_classic_simple_compact;
				}
				else if (module.getLayout().equals("TILE"))
				{
					emColumns = 2;
					layoutId = R.layout.feeditem_tile_item_classic_simple;
				}
				emColumns = emColumns * columns;
				int topAndTailSpace = emColumns + 1;

				// A new adapter is built only when asked; otherwise the existing one keeps its
				// items and only the layout manager may change.
				if (refreshAdapter)
				{
					feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
													  layoutId, -1, DisplayUtils.dpToPx(appContext, 6), true, false, module.getLayout(), mainActivity.getImageLoader(), topAndTailSpace);
					feedAdapter.setHasStableIds(false);
				}

				// With no layout manager, as after a rotation or on first show, or when
				// freshLayout is set, a new one is built and the scroll listener, decorations and
				// click handlers are reattached to it.
				if (recyclerView.getLayoutManager() == null || freshLayout)
				{
					final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, emColumns);
					final int spanCount = emColumns;
					gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
					{
						// feedAdapter is read at call time, so an adapter swapped in later is
						// used. Ad and header rows and view type 0 take the whole row; everything
						// else takes one span.
						@Override
						public int getSpanSize(int position)
						{
							if (feedAdapter == null)
							{
								return 1;
							}
							// these view types take the whole row
							switch (feedAdapter.getItemViewType(position))
							{
							case FeedItemAdapter.TYPE_AD:
							case FeedItemAdapter.TYPE_HEADER:
							case 0:
								return spanCount;
							default:
								return 1;
							}
						}
					});

					// The saved state is restored into the manager before it is attached, so the
					// first layout pass uses the saved scroll position.
					if (savedListState != null)
					{
						gridLayoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(gridLayoutManager);

					setupScrollListener();

					clearItemDecorations();
					getSwipeRefreshOffset();
					setupItemClicks();

					// The offset passed back is one row of cells for grids; the list branch uses 0
					// and the other layouts 1.
					if (restoreList)
					{
						scrollToLastPosition(emColumns);
					}
				}
				return;
			}
			else if (module.getLayout().equals("LIST") || module.getLayout().equals("LIST_RICH"))
			{
				if (appContext.themeManager.isDarkTheme())
				{
					getView().setBackgroundResource(R.color.main_background_dark);
				}
				else
				{
					getView().setBackgroundResource(R.color.card_background_light);
				}

				// LIST_RICH only swaps the row layout; both list styles share the 3-thumbnail
				// layout and a topAndTailSpace of columns + 1.
				if (refreshAdapter)
				{
					int layoutId = R.layout.feeditem_list_item_classic_rich;
					if (module.getLayout().equals("LIST_RICH"))
					{
						layoutId = R.layout.feeditem_list_item_classic_rich_ex;
					}

					feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
													  layoutId, R.layout.feeditem_list_item_classic_rich_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true, module.getLayout(), mainActivity.getImageLoader(), columns + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || freshLayout)
				{
					final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
					final int spanCount = columns;
					gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
					{
						@Override
						public int getSpanSize(int position)
						{
							if (feedAdapter == null)
							{
								return 1;
							}
							// these view types take the whole row
							switch (feedAdapter.getItemViewType(position))
							{
							case FeedItemAdapter.TYPE_AD:
							case FeedItemAdapter.TYPE_HEADER:
							case 0:
								return spanCount;
							default:
								return 1;
							}
						}
					});

					if (savedListState != null)
					{
						gridLayoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(gridLayoutManager);

					setupScrollListener();

					clearItemDecorations();
					getSwipeRefreshOffset();
					setupItemClicks();

					if (restoreList)
					{
						scrollToLastPosition(0);
					}
				}
				return;
			}
			else if (module.getLayout().equals("CARD_MAGAZINE") || module.getLayout().equals("CARD_MAGAZINE_X2") || module.getLayout().equals("CARD_MAGAZINE_X3") || module.getLayout().equals("CARD_MAGAZINE_FLAT") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X2") || module.getLayout().equals("CARD_MAGAZINE_FLAT_X3"))
			{
				if (appContext.themeManager.isDarkTheme())
				{
					getView().setBackgroundResource(R.color.main_background_dark);
				}
				else
				{
					getView().setBackgroundResource(R.color.main_background_light);
				}

				// The magazine span count is the width-based columns times 2 or 3 for the X2 and
				// X3 variants, the same multipliers addSpacerItems uses.
				int emColumns = columns;

				// Both resource slots hold the same layout in every variant: FLAT variants use the
				// flat card resources, X3 variants their own x3 resources, and X2 the same layout
				// as its single variant.
				int layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_light;
				int layoutNormal = R.layout.feeditem_list_item_classic_mg_card_light;
				if (module.getLayout()
						  .contains("FLAT"))
				{
					if (module.getLayout()
							  .equals("CARD_MAGAZINE_FLAT_X2"))
					{
						layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						layoutNormal = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						emColumns = emColumns * 2;
					}
					else if (module.getLayout()
								   .equals("CARD_MAGAZINE_FLAT_X3"))
					{
						layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						layoutNormal = R.layout.feeditem_list_item_classic_mg_card_flat_x3_light;
						emColumns = emColumns * 3;
					}
					else
					{
						layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_flat_light;
						layoutNormal = R.layout.feeditem_list_item_classic_mg_card_flat_light;
					}
				}
				else
				{
					if (module.getLayout()
							  .equals("CARD_MAGAZINE_X2"))
					{
						layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_light;
						layoutNormal = R.layout.feeditem_list_item_classic_mg_card_light;
						emColumns = emColumns * 2;
					}
					else if (module.getLayout()
								   .equals("CARD_MAGAZINE_X3"))
					{
						layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						layoutNormal = R.layout.feeditem_list_item_classic_mg_card_x3_light;
						emColumns = emColumns * 3;
					}
					else
					{
						layoutIdGoogle = R.layout.feeditem_list_item_classic_mg_card_light;
						layoutNormal = R.layout.feeditem_list_item_classic_mg_card_light;
					}
				}

				int topAndTailSpace = emColumns + 1;

				if (refreshAdapter)
				{
					feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById, layoutNormal, layoutIdGoogle, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getImageLoader(), topAndTailSpace);
					feedAdapter.setHasStableIds(false);

				}

				if (recyclerView.getLayoutManager() == null || freshLayout)
				{
					final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, emColumns);
					final int spanCount = emColumns;

					gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
					{
						@Override
						public int getSpanSize(int position)
						{
							if (feedAdapter == null)
							{
								return 1;
							}
							// these view types take the whole row
							switch (feedAdapter.getItemViewType(position))
							{
							case FeedItemAdapter.TYPE_AD:
							case FeedItemAdapter.TYPE_HEADER:
							case 0:
								return spanCount;
							default:
								return 1;
							}
						}
					});

					if (savedListState != null)
					{
						gridLayoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(gridLayoutManager);

					setupScrollListener();

					clearItemDecorations();
					getSwipeRefreshOffset();
					setupItemClicks();

					if (restoreList)
					{
						scrollToLastPosition(1);
					}
				}
				return;
			}
			else if (module.getLayout().equals("CARD_FLAT"))
			{
				if (appContext.themeManager.isDarkTheme())
				{
					getView().setBackgroundResource(R.color.main_background_dark);
				}
				else
				{
					getView().setBackgroundResource(R.color.main_background_light);
				}

				if (refreshAdapter)
				{
					feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
													  R.layout.feeditem_list_item_classic_nice_flat_stroke, R.layout.feeditem_list_item_classic_nice_flat_stroke_3thumb, DisplayUtils.dpToPx(appContext, 4), false, false, module.getLayout(), mainActivity.getImageLoader(), columns + 1);
					feedAdapter.setHasStableIds(false);
				}

				if (recyclerView.getLayoutManager() == null || freshLayout)
				{
					final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
					final int spanCount = columns;

					gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
					{
						@Override
						public int getSpanSize(int position)
						{
							if (feedAdapter == null)
							{
								return 1;
							}
							// these view types take the whole row
							switch (feedAdapter.getItemViewType(position))
							{
							case FeedItemAdapter.TYPE_AD:
							case FeedItemAdapter.TYPE_HEADER:
							case 0:
								return spanCount;
							default:
								return 1;
							}
						}
					});

					if (savedListState != null)
					{
						gridLayoutManager.onRestoreInstanceState(savedListState);
						savedListState = null;
					}

					recyclerView.setLayoutManager(gridLayoutManager);
					setupScrollListener();
					clearItemDecorations();
					getSwipeRefreshOffset();
					setupItemClicks();

					if (restoreList)
					{
						scrollToLastPosition(1);
					}
				}
				return;
			}
		}

		// Default branch: any other layout value, or no module at all as in the All list, gets the
		// nice-card rows, and the adapter is told LIST when there is no module.
		if (appContext.themeManager.isDarkTheme())
		{
			getView().setBackgroundResource(R.color.main_background_dark);
		}
		else
		{
			getView().setBackgroundResource(R.color.main_background_light);
		}

		if (refreshAdapter)
		{
			feedAdapter = new FeedItemAdapter(appContext, feedItems, module, feedsById, modulesById,
											  R.layout.feeditem_list_item_classic_nice, R.layout.feeditem_list_item_classic_nice_3thumb, DisplayUtils.dpToPx(appContext, 4), false, true,
											  module != null ? module.getLayout() : "LIST", mainActivity.getImageLoader(), columns + 1);
			feedAdapter.setHasStableIds(false);
		}

		if (recyclerView.getLayoutManager() == null || freshLayout)
		{
			final GridLayoutManager gridLayoutManager = new GridLayoutManager(appContext, columns);
			final int spanCount = columns;

			gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
			{
				@Override
				public int getSpanSize(int position)
				{
					if (feedAdapter == null)
					{
						return 1;
					}
					// these view types take the whole row
					switch (feedAdapter.getItemViewType(position))
					{
					case FeedItemAdapter.TYPE_AD:
					case FeedItemAdapter.TYPE_HEADER:
					case 0:
						return spanCount;
					default:
						return 1;
					}
				}
			});

			if (savedListState != null)
			{
				gridLayoutManager.onRestoreInstanceState(savedListState);
				savedListState = null;
			}

			recyclerView.setLayoutManager(gridLayoutManager);
			setupScrollListener();
			clearItemDecorations();
			getSwipeRefreshOffset();
			setupItemClicks();

			if (restoreList)
			{
				scrollToLastPosition(1);
			}
		}
	}

	/**
	 * Removes decorations at index 0 until none remain, so rebuilding the layout never stacks
	 * them.
	 */
	public final void clearItemDecorations()
	{
		while (recyclerView.getItemDecorationCount() > 0)
		{
			recyclerView.removeItemDecorationAt(0);
		}
	}

	/**
	 * Scans the adapter for topFeedItemId and scrolls to its index minus offset; for example,
	 * found at index 10 in a three-span grid, it scrolls to 7, one row earlier. The id is cleared
	 * in finally, so each saved id is used once, found or not.
	 */
	public final void scrollToLastPosition(int offset)
	{
		try
		{
			if (topFeedItemId != null && feedAdapter != null)
			{
				for (int i = 0; i < feedAdapter.getItemCount(); i++)
				{
					FeedItem feedItem = feedAdapter.getItem(i);
					if (feedItem != null && feedItem.getFeedItemId().equals(topFeedItemId))
					{
						recyclerView.getLayoutManager().scrollToPosition(i - offset);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
		finally
		{
			topFeedItemId = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without a parent, so the root's own layout params are not applied; the child
		// views are looked up later in onActivityCreated.
		return inflater.inflate(R.layout.feeditem, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

		// Picks up the list state stored by onSaveInstanceState; applyLayout applies it to the
		// next layout manager it creates.
		if (savedInstanceState != null)
		{
			savedListState = savedInstanceState.getParcelable("LIST_STATE_KEY");
		}
	}

	/**
	 * Re-registers everything onPause removes (download receiver, bottom-sheet callback,
	 * download-state poll) and catches up on what changed while paused. It starts a RefreshTask if
	 * paused was set, and if the orientation changed meanwhile it saves the list state and calls
	 * applyLayout before recording the new orientation.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		mainActivity.setCurrentFragment(this);
		if (feedAdapter != null)
		{
			feedAdapter.setActive(true);
		}

		if (appContext.settings.isHideRead())
		{
			// Shown on every resume while read items are hidden.
			Toast.makeText(appContext, getString(R.string.read_hidden_hint), Toast.LENGTH_LONG).show();
		}

		setMenuVisibility(true);
		appBarLayout.setExpanded(true);

		//show bottom bar of home fragment
		if (mainActivity.isBottomNavigationHidden())
		{
			mainActivity.showBottomNavigation(null, false);
		}

		// app_bar_search belongs to the activity, so its visibility is set on each resume: hidden
		// inside a TabbedFragment or for Preview, otherwise shown only for search style 2, where a
		// tap expands the action-bar search item.
		appBarSearchView = getActivity().findViewById(R.id.app_bar_search);
		//home tab controls
		if (getParentFragment() instanceof TabbedFragment || displayType == ListType.Preview)
		{
			appBarSearchView.setVisibility(View.GONE);
		}
		else
		{
			if (appBarSearchView != null)
			{
				appBarSearchView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						searchMenuItem.expandActionView();
					}
				});
				if (appContext.searchSettings.getSearchStyle() == 2)
				{
					appBarSearchView.setVisibility(View.VISIBLE);
				}
				else
				{
					appBarSearchView.setVisibility(View.GONE);
				}
			}
		}

		// Paired with unregisterDownloadReceiver in onPause; the platform throws when a receiver
		// that is not registered is unregistered, so the two must stay in matching callbacks.
		registerDownloadReceiver();

		appContext.screenTracker.setScreen(ScreenId.FeedArticleView);

		if (orientation != getActivity().getResources().getConfiguration().orientation)
		{
			if (recyclerView != null && recyclerView.getLayoutManager() != null)
				savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
			applyLayout(false, null, false, false);
			orientation = getActivity().getResources().getConfiguration().orientation;
		}

		updateTitle();

		// paused is set in onPause and cleared in onActivityCreated, so the refresh runs only when
		// returning to an existing view, not on first show.
		if (paused)
		{
			refreshItemStates();
			paused = false;
		}

		BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);

		// First pass of the one-second poll; updateVisibleDownloadStates keeps it going.
		uiHandler.postDelayed(downloadStateUpdater, 1000);

		int swipeDistance = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
		int swipeMax = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
		// Both ends of the spinner's travel are pushed down by getSwipeRefreshOffset.
		int startOffset = getSwipeRefreshOffset();
		swipeRefresh.setProgressViewOffset(false, swipeDistance + startOffset, startOffset + swipeMax);

		if (!appContext.isAdFree)
			mainActivity.refreshAdView();
	}

	/**
	 * Saves the pause flags and the scroll state; savedListState is also kept in the field, so a
	 * later applyLayout in this instance can use it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("STATE_PAUSE_ON_SCROLL", pauseOnScroll);
		outState.putBoolean("STATE_PAUSE_ON_FLING", pauseOnFling);

		if (recyclerView != null && recyclerView.getLayoutManager() != null)
		{
			savedListState = recyclerView.getLayoutManager().onSaveInstanceState();
			outState.putParcelable("LIST_STATE_KEY", savedListState);
		}
	}

	/**
	 * Undoes onResume's registrations and keeps the scroll state; paused makes the next onResume
	 * refresh item states from the database.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		if (feedAdapter != null)
		{
			feedAdapter.setActive(false);

		}

		unregisterDownloadReceiver();
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
		{
			searchMenuItem.collapseActionView();
		}
		if (recyclerView != null && recyclerView.getLayoutManager() != null)
			savedListState = recyclerView.getLayoutManager().onSaveInstanceState();

		paused = true;
		// Drops the pending pass of the download-state updater, which onResume starts again.
		uiHandler.removeCallbacksAndMessages(null);
		BottomSheetBehaviorEx bottomSheetBehavior = (BottomSheetBehaviorEx) BottomSheetBehavior.from(getActivity().findViewById(R.id.bottom_sheet_frame));
		bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);

	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{

			if (recyclerView != null)
			{
				// Only the view's adapter is detached; the feedAdapter field is left as it is.
				recyclerView.setAdapter(null);
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onLowMemory()
	{
		// Frees the app-wide memory cache before the default handling.
		appContext.clearMemoryCache();
		super.onLowMemory();
	}

	/**
	 * Dispatches the menu actions. Show-read and hide-read write the setting and reload, so the
	 * next onPrepareOptionsMenu swaps which of the two is visible. The superclass result is
	 * returned in every case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_search:
			getActivity().onSearchRequested();
			break;
		case R.id.menu_mark_all_read:
			confirmMarkAllRead();
			break;
		case R.id.menu_deleteallread:
			confirmDelete(true);
			break;
		case R.id.menu_delete_all:
			confirmDelete(false);
			break;
		case R.id.menu_show_read:
			appContext.settings.setHideRead(false);
			reloadFeeds();
			break;
		case R.id.menu_hide_read:
			appContext.settings.setHideRead(true);
			reloadFeeds();
			break;
		case R.id.menu_sortby:
			showSortDialog();
			break;
		case R.id.menu_layout:
			showSpeedDialog();
			break;
		case R.id.menu_unsubscribe:
			confirmUnsubscribe();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onSuggestionSelect(int position)
	{
		// Do nothing
		return false;
	}

	@Override
	public boolean onQueryTextChange(String query)
	{
		return false;
	}

	/**
	 * Stores the query as a recent suggestion and opens the results as a new Search list that
	 * replaces the current content and can be popped with Back.
	 */
	@Override
	public boolean onQueryTextSubmit(String query)
	{
		//save to search suggest
		SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity(), getActivity().getPackageName() + ".suggestion.provider", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		// The authority and mode must match the suggestion provider's own configuration, or the
		// query is not stored.
		suggestions.saveRecentQuery(query, null);
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		ArticleListFragment f = new ArticleListFragment();
		Bundle arg = new Bundle();
		arg.putString("DisplayType", "Search");
		// The list of all items has no moduleId; its search gets 0.
		arg.putLong("ModuleId", moduleId != null ? moduleId : 0);
		arg.putString("SearchTerm", query);
		arg.putBoolean("HideTabStrip", true);
		f.setArguments(arg);
		// The results fragment is retained across configuration changes, so after a rotation its
		// onActivityCreated finds feedAdapter set and re-lays it out rather than reloading.
		f.setRetainInstance(true);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.main_content_frame, f, "ContentFrameFragment");
		ft.addToBackStack(null);
		ft.commit();

		// Collapses the search box once the results fragment is committed.
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
		{
			searchMenuItem.collapseActionView();
		}
		return true;
	}

	/**
	 * Reads the display-text column of the suggestion row at position from the SearchView's cursor
	 * adapter.
	 */
	public final String getSuggestionText(int position)
	{
		Cursor cursor = (Cursor) searchView.getSuggestionsAdapter()
										   .getItem(position);
		return cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	@Override
	public boolean onSuggestionClick(int position)
	{
		String selectedQuery = getSuggestionText(position);

		// Setting the query with submit true routes the chosen suggestion through
		// onQueryTextSubmit, so it is saved and searched like a typed query.
		searchView.setQuery(selectedQuery, true);
		return true;
	}

	@Override
	public boolean onClose()
	{
		return false;
	}

	public boolean k()
	{
		return false;
	}

	@Override
	public void onContentClosed()
	{
		mainActivity.closeContent();
	}

	/**
	 * Pull-to-refresh reloads from the database at once and, outside Preview, starts a network
	 * sync; the swipe spinner is cleared after one second whatever the sync does.
	 */
	@Override
	public void onRefresh()
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				swipeRefresh.setRefreshing(false);
			}
		}, 1000);

		reloadFeeds();

		if (displayType != ListType.Preview)
		{
			//sync all feeds
			if (module == null || !module.getType()
										 .equals("Feed"))
			{
				if (appContext.getSyncCount() == 0)
				{
					Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
					appContext.syncManager.syncAll(true);
				}
				else
				{
					Toast.makeText(appContext, R.string.sync_started, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				syncModule();
			}
		}
	}

	/**
	 * Binds the SearchView to the activity's searchable configuration, which supplies the
	 * suggestions cursor read in getSuggestionText, and routes its query, close and suggestion
	 * events to this fragment.
	 */
	public final void setupSearchView()
	{
		searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.search));
		SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
		if (searchManager != null)
		{
			SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
			searchView.setSearchableInfo(info);
		}

		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	public final void syncModule()
	{
		appContext.syncManager.syncModule(moduleId, true);
	}

	/**
	 * Appends the next page of up to 50 rows. pageIndex is advanced first, so page n starts at
	 * offset pageSize + 50 × (n − 1): after a first load of 50, pages start at 50, 100 and 150.
	 * Once reachedEnd is set the query is skipped, items stays null and onPostExecute keeps
	 * reachedEnd set.
	 */
	public class LoadMoreTask extends BackgroundTask<Void, Void, Void>
	{
		public List<FeedItem> items;

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				pageIndex++;
				if (feedAdapter != null && !reachedEnd)
				{
					switch (displayType)
					{
					case Module:
					case Media:
						items = appContext.database.getModuleFeedItems(moduleId, 50, pageSize + 50 * (pageIndex - 1));
						break;

					case Search:
						items = appContext.database.searchFeedItems(searchTerm, 50, pageSize + 50 * (pageIndex - 1));
						break;

					case Download:
						items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedRequestIds(), 50, pageSize + 50 * (pageIndex - 1));
						break;

					case FeedQuery:
						items = appContext.feedCache.getFeedItems(module, 50, pageSize + 50 * (pageIndex - 1));
						break;

					case FeedGroup:
					{
						FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
						if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0)
						{
							items = appContext.database.getFeedGroupItems(feedGroupData, 50, pageSize + 50 * (pageIndex - 1));
						}
						break;
					}

					case All:
						items = appContext.database.getAllFeedItems(50, pageSize + 50 * (pageIndex - 1));
						break;
					default:
						break;
					}
				}

				// New spacers continue the rhythm of the list already in the adapter (getEnd
				// true); a null items list gets no spacers.
				if (!appContext.isAdFree)
					insertSpacers(ArticleListFragment.this, items, false, true);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				if (!isAdded())
				{
					return;
				}

				// A page shorter than 50 ends paging; items already holds the inserted spacers, so
				// they count toward those 50.
				if (items == null || items.size() == 0)
				{
					reachedEnd = true;
				}
				else
				{
					feedAdapter.addItems(items);
					// loadedCount follows the adapter's entry count after the append.
					loadedCount = feedAdapter.getItemCount();
					if (items.size() < 50)
					{
						reachedEnd = true;
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

	}

	/**
	 * Static pass-throughs to the fragment's fields and methods, used by the inner tasks and
	 * listeners.
	 */
	private static MultiSwipeRefreshLayout getSwipeRefresh(ArticleListFragment articleListFragment)
	{
		return articleListFragment.swipeRefresh;
	}

	private static ArticleListFragment.LoadMoreTask getLoadMoreTask(ArticleListFragment articleListFragment)
	{
		return articleListFragment.loadMoreTask;
	}

	private static void insertSpacers(ArticleListFragment articleListFragment, List feedItems, boolean removeExistOnly, boolean getEnd)
	{
		articleListFragment.addSpacerItems(feedItems, removeExistOnly, getEnd);
	}

	private static FeedItem getFeedItemAt(ArticleListFragment articleListFragment, int position)
	{
		return articleListFragment.findFeedItemAt(position);
	}

	private static int getRefreshCounter(ArticleListFragment articleListFragment)
	{
		return articleListFragment.refreshCounter;
	}

	private static MainActivity getMainActivity(ArticleListFragment articleListFragment)
	{
		return articleListFragment.mainActivity;
	}

	private static void showRefresh(ArticleListFragment articleListFragment)
	{
		articleListFragment.showRefreshDelayed();
	}

	private static Module setModule(ArticleListFragment articleListFragment, Module module)
	{
		articleListFragment.module = module;
		return module;
	}

	private static ArticleListFragment.FeedLoadTask setFeedLoadTask(ArticleListFragment articleListFragment, FeedLoadTask feedLoadTask)
	{
		articleListFragment.feedLoadTask = feedLoadTask;
		return feedLoadTask;
	}

	private static void resetRefreshState(ArticleListFragment articleListFragment)
	{
		articleListFragment.scheduleStopRefresh();
	}

	private static int setLoadedCount(ArticleListFragment articleListFragment, int loadedCount)
	{
		articleListFragment.loadedCount = loadedCount;
		return loadedCount;
	}

	private static void toggleStarAt(ArticleListFragment articleListFragment, int position)
	{
		articleListFragment.startToggleStar(position);
	}

	private static FeedItemAdapter setFeedAdapter(ArticleListFragment articleListFragment, FeedItemAdapter feedAdapter)
	{
		articleListFragment.feedAdapter = feedAdapter;
		return feedAdapter;
	}

	private static void toggleReadAt(ArticleListFragment articleListFragment, int position)
	{
		articleListFragment.startToggleRead(position);
	}

	private static void togglePlayedAt(ArticleListFragment articleListFragment, int position)
	{
		articleListFragment.startTogglePlayed(position);
	}

	private static void openChannelAt(ArticleListFragment articleListFragment, int position)
	{
		articleListFragment.startOpenChannel(position);
	}

	/**
	 * Zeroes the counter, which drops any show still pending from showRefreshDelayed, and turns
	 * the spinner off 500 ms later. Example: a task that starts at 0 ms and ends at 300 ms never
	 * shows the spinner, because the show that runs at 500 ms finds the counter at 0.
	 */
	public final void scheduleStopRefresh()
	{
		refreshCounter = 0;
		swipeRefresh.postDelayed(() -> stopSwipeRefresh(), 500);
	}

	public final void startTogglePlayed(int position)
	{
		try
		{
			TogglePlayedTask togglePlayedTask = new TogglePlayedTask(position);
			togglePlayedTask.execute();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Confirms, then removes the current module through UnsubscribeTask, which leaves the screen
	 * by popping the back stack.
	 */
	public final void confirmUnsubscribe()
	{
		try
		{
			SweetAlertDialog pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
			pDialog.setContentText(getResources().getString(R.string.confirm_message));
			pDialog.setConfirmText(getResources().getString(R.string.yes)
												 .toUpperCase());
			pDialog.setCancelText(getResources().getString(R.string.cancel)
												.toUpperCase());
			pDialog.setCancelable(true);
			pDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sDialog)
				{
					UnsubscribeTask unsubscribeTask = new UnsubscribeTask();
					unsubscribeTask.execute();
					sDialog.dismiss();
				}
			});

			pDialog.setCancelButton(getResources().getString(R.string.cancel), new SweetAlertDialog.OnSweetClickListener()
			{
				@Override
				public void onClick(SweetAlertDialog sDialog)
				{
					sDialog.dismiss();
				}
			});
			pDialog.show();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Deletes the module row for moduleId and runs the database cleanup in the background step,
	 * then pops the back stack if still attached.
	 */
	public class UnsubscribeTask extends BackgroundTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute()
		{
		}

		@Override
		public Void doInBackground(Void... params)
		{
			appContext.database.deleteModule(moduleId, false);
			appContext.database.cleanUp();
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			if (!isAdded())
			{
				return;
			}

			getActivity().getSupportFragmentManager().popBackStack();
		}

		@Override
		public void onProgressUpdate(Void... values)
		{
		}
	}

	/**
	 * Marks items read at the widest scope the module type allows: the whole module for Feed,
	 * Media and FeedGroup, the module's stored SQL query for FeedQuery, and the loaded items
	 * otherwise.
	 */
	public class MarkAllReadTask extends BackgroundTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			showRefresh(ArticleListFragment.this);
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				if (module != null && (module.getType()
							   .equals("Feed") || module.getType()
															 .equals("Media") || module.getType()
																							.equals("FeedGroup")))
				{
					appContext.database.markModuleRead(moduleId);
				}
				else if (module != null && module.getType()
									.equals("FeedQuery"))
				{
					// Finds the metadata module with this module's Guid and runs the first query
					// stored for it, then stops; a FeedQuery with no matching query marks nothing.
					for (MetadataModuleFeedSql feedSql : appContext.metadata.MetadataModuleFeedSqls)
					{
						for (MetadataModule metadataModule : appContext.metadata.MetadataModules)
						{
							if (metadataModule.Id == feedSql.ModuleId && metadataModule.Guid.equals(module.getGuid()))
							{
								appContext.database.markReadByQuery(feedSql.Query);
								return null;
							}
						}
					}
				}
				else
				{
					// Any other type, or no module (the All list), marks only the items currently loaded in the adapter.
					List<FeedItem> items = feedAdapter.getItems();
					appContext.database.markRead(items);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			if (!isAdded())
			{
				return;
			}
			// The reload pulls the new read flags from the database, then the spinner stops and
			// the unread counts are recounted.
			reloadFeeds();
			resetRefreshState(ArticleListFragment.this);
			getMainActivity(ArticleListFragment.this).refreshUnreadCounts();
		}
	}

	public final void startOpenChannel(int position)
	{
		OpenChannelTask openChannelTask = new OpenChannelTask(position);
		openChannelTask.execute();
	}

	private static void setRefreshTask(ArticleListFragment articleListFragment, RefreshTask refreshTask)
	{
		articleListFragment.refreshTask = refreshTask;
	}

	public final void startToggleRead(int position)
	{
		try
		{
			ToggleReadTask toggleReadTask = new ToggleReadTask(position);
			toggleReadTask.execute();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Re-reads the loaded items from the database and copies changed fields into the adapter's own
	 * objects, so list order, paging and scroll position stay as they are. Nulls and items without
	 * a non-negative id are skipped.
	 */
	public class RefreshTask extends BackgroundTask<Void, Void, Void>
	{
		public List<FeedItem> items;
		public Hashtable<Long, FeedItem> itemsById;
		public boolean changed;

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			showRefresh(ArticleListFragment.this);
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				items = appContext.database.reloadFeedItems(feedAdapter.getItems());

				itemsById = new Hashtable<>();
				for (FeedItem feedItem : items)
				{
					itemsById.put(feedItem.getFeedItemId(), feedItem);
				}
				for (int i = 0; i < feedAdapter.getItemCount(); i++)
				{
					FeedItem rssItem = feedAdapter.getItem(i);
					if (rssItem == null || rssItem.getFeedItemId() == null || rssItem.getFeedItemId() < 0)
					{
						continue;
					}
					FeedItem dbItem = itemsById.get(rssItem.getFeedItemId());
					if (dbItem != null)
					{
						// When compare reports a difference, applyChange updates the shown object
						// in place, so the adapter only needs a notify.
						if (!dbItem.compare(rssItem, appContext))
						{
							rssItem.applyChange(dbItem);
							changed = true;
						}
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				if (!isAdded())
				{
					return;
				}

				resetRefreshState(ArticleListFragment.this);
				if (!(getParentFragment() instanceof HomeFragment))
					updateTitle();

				if (feedAdapter != null && recyclerView.getAdapter() != null && changed)
				{
					feedAdapter.notifyDataSetChanged();
				}

				// An entry count of 1 means only the header slot is left, so the empty view
				// replaces the list.
				if (feedAdapter.getItemCount() == 1)
				{
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
				else
				{
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
					{
						recyclerView.setAdapter(feedAdapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
				applyLayout(false, null, false, false);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			// Clearing the field lets the next refreshItemStates call start a new task.
			setRefreshTask(ArticleListFragment.this, null);
		}
	}

	/**
	 * Opens the module that owns the feed of the item at position, resolving the feed through
	 * feedsById and the module through the database; nothing happens when either lookup fails.
	 */
	public class OpenChannelTask extends BackgroundTask<Void, Void, Void>
	{
		/**
		 * Shadows the fragment's module: it holds the target module to open, not the one this list
		 * shows.
		 */
		public Module module;
		public final int position;

		public OpenChannelTask(int position)
		{
			this.position = position;
		}

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			try
			{
				showRefresh(ArticleListFragment.this);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				FeedItem feedItem = feedAdapter.getItem(position);
				if (feedItem != null && feedItem.getFeed() != null)
				{
					Feed feed = feedsById.get(feedItem.getFeed()
													 .getFeedId());
					if (feed != null)
					{
						module = appContext.database.getModule(feed.getModuleId());
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				if (!isAdded())
				{
					return;
				}

				if (module != null)
				{
					getMainActivity(ArticleListFragment.this).openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
		}
	}

	/**
	 * At the end of a gesture, ScrollState UP hides the bottom bar and DOWN brings it back,
	 * telling the media manager each time; nothing happens when the bar is already in the wanted
	 * state.
	 */
	@Override
	public void onUpOrCancelMotionEvent(ScrollState scrollState)
	{
		if (scrollState == ScrollState.UP)
		{
			//check if bottom bar should be visible
			if (mainActivity.isBottomBarVisible())
			{
				mainActivity.hideBottomBar(null);
				appContext.mediaManager.onBottomBarHidden();
			}
		}
		else if (scrollState == ScrollState.DOWN)
		{
			//check if bottom bar should be visible
			if (!mainActivity.isBottomBarVisible())
			{
				mainActivity.showBottomBar(null);
				appContext.mediaManager.onBottomBarShown();
			}
		}
	}

	/**
	 * Identity mapping: list and adapter positions are the same here, header and spacer slots
	 * included.
	 */
	public final int toAdapterPosition(int position)
	{
		return position;
	}

	@Override
	public void onDownMotionEvent()
	{
	}

	@Override
	public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
	{
	}

	private static void applyFeedList(ArticleListFragment articleListFragment, boolean refreshAdapter, List feedList, boolean freshList, boolean reset)
	{
		articleListFragment.applyLayout(refreshAdapter, feedList, freshList, reset);
	}

	/**
	 * Called back by the layout dialog from showSpeedDialog. It sets the new layout on the module,
	 * re-spaces the items for it, detaches both adapter and layout manager, and has applyLayout
	 * build fresh ones, since the span count and row layouts change with the layout.
	 */
	@Override
	public void onLayoutSelected(String layout)
	{
		module.setLayout(layout);
		List<FeedItem> items = feedAdapter.getItems();
		if (!appContext.isAdFree)
		{
			addSpacerItems(items, true, false);
			items.add(0, null);
		}
		recyclerView.setAdapter(null);
		recyclerView.setLayoutManager(null);
		applyLayout(true, items, false, true);
		// The header placeholder is always there, so an empty list counts 1.
		if (feedAdapter.getItemCount() == 1)
		{
			emptyView.setVisibility(View.VISIBLE);
			recyclerView.setVisibility(View.GONE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(feedAdapter);
			}
			recyclerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Loads the first page from scratch: refreshes the module and feed tables, fetches pageSize
	 * rows for the display type (or fetches the preview URL), then adds spacers and the null
	 * header.
	 */
	public class FeedLoadTask extends BackgroundTask<Void, Void, Void>
	{
		public List<FeedItem> items;

		@Override
		public void onPreExecute()
		{
			super.onPreExecute();

			emptyView.setVisibility(View.GONE);

			showRefresh(ArticleListFragment.this);

			pageIndex = 0;
			reachedEnd = false;

			if (scrollListener != null)
			{
				scrollListener.reset();
			}


			// A list that has grown past 50 entries is reloaded at its current size; with 130
			// entries the load asks for 130 rows and the next page starts at offset 130.
			if (feedAdapter != null && feedAdapter.getItemCount() > 50)
			{
				pageSize = feedAdapter.getItemCount();
			}
			else
			{
				pageSize = 50;
			}
		}

		@Override
		public Void doInBackground(Void... params)
		{
			try
			{
				List<Module> modules = appContext.database.getModules();
				// Entries are overwritten by id, and the table is cleared only when getModules
				// returns null.
				if (modulesById == null)
				{
					modulesById = new Hashtable<>();
				}
				if (modules != null)
				{
					for (Module module : modules)
					{
						modulesById.put(module.getModuleId(), module);
					}
				}
				else
				{
					modulesById.clear();
				}

				// module follows moduleId on every load, so it stays null for the All list.
				if (moduleId != null)
				{
					setModule(ArticleListFragment.this, modulesById.get(moduleId));
				}
				else
				{
					setModule(ArticleListFragment.this, null);
				}
				List<Feed> feeds = appContext.database.getFeeds();
				appContext.feedCache.feeds = feeds;
				if (feedsById == null)
				{
					feedsById = new Hashtable<>();
				}

				// metadataFeeds is shared app-wide through feedCache and rebuilt on each load,
				// keyed by feed id, from the first metadata entry whose Guid matches the feed's.
				if (appContext.feedCache.metadataFeeds == null)
				{
					appContext.feedCache.metadataFeeds = new Hashtable<>();
				}
				else
				{
					appContext.feedCache.metadataFeeds.clear();
				}

				if (feeds != null)
				{
					for (Feed feed : feeds)
					{
						feedsById.put(feed.getFeedId(), feed);

						for (MetadataModuleFeed metadataModuleFeed : appContext.metadata.MetadataModuleFeeds)
						{
							if (metadataModuleFeed.Guid.equals(feed.getGuid()))
							{
								appContext.feedCache.metadataFeeds.put(feed.getFeedId(), metadataModuleFeed);
								break;
							}
						}
					}
				}
				else
				{
					feedsById.clear();
				}

				appContext.feedCache.feedsById = feedsById;

				switch (displayType)
				{
				case Module:
				case Media:
					items = appContext.database.getModuleFeedItems(moduleId, pageSize * (pageIndex + 1), 0);
					break;

				case Search:
					items = appContext.database.searchFeedItems(searchTerm, pageSize * (pageIndex + 1), 0);
					break;

				case Download:
					items = appContext.database.getFeedItemsWhere("EnclosureLink is not null AND IsDeleted = 0", getDownloadedRequestIds(), pageSize * (pageIndex + 1), 0);
					break;

				case FeedQuery:
					items = appContext.feedCache.getFeedItems(module, pageSize * (pageIndex + 1), 0);
					break;

				case FeedGroup:
				{
					FeedGroupData feedGroupData = new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
					if (feedGroupData != null && feedGroupData.feedIds != null && feedGroupData.feedIds.size() > 0)
					{
						items = appContext.database.getFeedGroupItems(feedGroupData, pageSize * (pageIndex + 1), 0);
					}
					break;
				}

				case All:
					items = appContext.database.getAllFeedItems(pageSize * (pageIndex + 1), 0);
					break;

				// Tries RSS, then Atom, then RDF against the preview URL, moving on only while the
				// result is null or Failed, and tags the feed type of whichever one succeeds.
				case Preview:
					Feed feed = new Feed();
					feed.setLink(previewLink);
					try
					{
						FeedFetchResult feedFetchResult = new RssFetcher(appContext).fetch(feed);
						if (feedFetchResult != null && feedFetchResult.getStatus() == FeedFetchResult.Status.Success)
						{
							feedFetchResult.getFeed()
										   .setFeedType(Feed.FeedTypeEnum.RSS);
						}

						if (feedFetchResult == null || feedFetchResult.getStatus() == FeedFetchResult.Status.Failed)
						{
							feedFetchResult = new AtomFetcher(appContext).fetch(feed);
							if (feedFetchResult != null && feedFetchResult.getStatus() == FeedFetchResult.Status.Success)
							{
								feedFetchResult.getFeed()
											   .setFeedType(Feed.FeedTypeEnum.ATOM);
							}
						}

						if (feedFetchResult == null || feedFetchResult.getStatus() == FeedFetchResult.Status.Failed)
						{
							feedFetchResult = new RdfFetcher(appContext).fetch(feed);
							if (feedFetchResult != null && feedFetchResult.getStatus() == FeedFetchResult.Status.Success)
							{
								feedFetchResult.getFeed()
											   .setFeedType(Feed.FeedTypeEnum.RDF);
							}
						}

						// Leaves the preview with no items, so the list below gets only its header.
						if (feedFetchResult == null || feedFetchResult.getStatus() == FeedFetchResult.Status.Failed || feedFetchResult.getFeed() == null || feedFetchResult.getFeed()
																																			 .getFeedItems() == null)
						{
							break;
						}

						if (feedFetchResult.getStatus() == FeedFetchResult.Status.NoChange)
						{
							break;
						}

						// Preview items are attached to an in-memory feed with id -1 and numbered
						// 0, 1, 2 and so on, so the adapter and the feed lookup can resolve them;
						// the module becomes a new empty Module.
						items = feedFetchResult.getFeed()
											   .getFeedItems();

						setModule(ArticleListFragment.this, new Module());

						Feed feed1 = new Feed();
						feed1.setFeedId(-1L);
						feed1.setLink(previewLink);
						feed1.setTitle(previewTitle);
						if (previewImages != null && previewImages.size() > 0)
						{
							feed1.setImageLink(previewImages.get(0));
						}

						// feedCache.feedsById was set to this fragment's feedsById above, so the
						// preview feed lands in both.
						appContext.feedCache.feedsById.put(feed1.getFeedId(), feed1);
						long id = 0;
						for (FeedItem feedItem : items)
						{
							feedItem.setFeed(feed1);
							feedItem.setFeedItemId(id);
							appContext.syncManager.prepareFeedItem(feed1, feedItem);
							id++;
						}

						appContext.syncManager.prepareFeedItems(items, false);
					}
					catch (Exception ex)
					{
						ErrorLogger.log(ex);
					}
					break;
				default:
					break;
				}

				// From here items is never null, so a failed or empty load still yields a list
				// holding only the header.
				if (items == null)
				{
					items = new ArrayList<>();
				}

				setLoadedCount(ArticleListFragment.this, items.size());

				if (items != null)
				{
					for (int i = 0; i < items.size(); i++)
					{
						items.get(i)
							 .setFlag(FeedItem.FlagEnum.None);
					}
				}

				if (!appContext.isAdFree)
					insertSpacers(ArticleListFragment.this, items, false, false);

				// Header slot at index 0; spacer positions counted before it therefore shift by
				// one in the adapter.
				items.add(0, null);
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			try
			{
				if (!isAdded())
				{
					return;
				}

				resetRefreshState(ArticleListFragment.this);
				if (!(getParentFragment() instanceof HomeFragment))
					updateTitle();

				// A new adapter is built when none exists or the view has lost it, as after
				// showSortDialog; otherwise the items are swapped into the existing one.
				if (feedAdapter == null || recyclerView.getAdapter() == null)
				{
					applyFeedList(ArticleListFragment.this, true, items, false, false);
				}
				else
				{
					feedAdapter.setItems(items);
				}

				if (feedAdapter.getItemCount() == 1)
				{
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
				else
				{
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
					{
						recyclerView.setAdapter(feedAdapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			}
			catch (Exception ex)
			{
				ErrorLogger.log(ex);
			}
			setFeedLoadTask(ArticleListFragment.this, null);
		}
	}

	/**
	 * Checks the rows on screen once a second against the download tracker and the app's player
	 * state, and notifies only rows whose download state, progress, playing flag or play state
	 * changed, passing the item as payload. It re-posts itself while the fragment has a view, and
	 * onPause removes it.
	 */
	public final void updateVisibleDownloadStates()
	{
		try
		{
			DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
			GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
			if (manager == null)
			{
				return;
			}

			int first = manager.findFirstVisibleItemPosition();
			int last = manager.findLastVisibleItemPosition();

			for (int i = first; i <= last; i++)
			{
				FeedItem item = feedAdapter.getItem(i);
				if (item == null || item.getFeedItemId() == null || item.getFeedItemId() < 0)
					continue;

				if (item.getEnclosureLink() != null && exoDownloadTracker != null)
				{
					Download download = exoDownloadTracker.getDownload(item.getMediaUrl());
					if (download != null)
					{
						if (item.DownloadState != download.state || item.PercentDownloaded != download.getPercentDownloaded())
						{
							item.DownloadState = download.state;
							item.PercentDownloaded = download.getPercentDownloaded();
							feedAdapter.notifyItemChanged(i, item);
							ErrorLogger.debug("mAdapter: " + i);
						}
					}
					else
					{
						// With no download for an item with media, the state becomes -1 unless it
						// already holds -1 or -2, so the row is notified once rather than every
						// second.
						if (item.DownloadState != -2 && item.DownloadState != -1)
						{
							item.DownloadState = -1;
							feedAdapter.notifyItemChanged(i, item);
							ErrorLogger.debug("mAdapter: " + i);
						}
					}
				}
				// Notifies when the row's isPlaying flag disagrees, in either direction, with
				// whether this item is the one the app is playing.
				if (item.getFeedItemId()
						.equals(appContext.playingFeedItemId) && !item.isPlaying || !item.getFeedItemId()
																		 .equals(appContext.playingFeedItemId) && item.isPlaying)
				{
					feedAdapter.notifyItemChanged(i, item);
					ErrorLogger.debug("mAdapter: " + i);
				}

				// For the item that is playing, a change of play state also redraws the row.
				if (item.getFeedItemId()
						.equals(appContext.playingFeedItemId) && item.isPlaying)
				{
					//check play state to see if it's changed
					if (item.playState != appContext.playState)
					{
						feedAdapter.notifyItemChanged(i, item);
						ErrorLogger.debug("mAdapter: " + i);
					}
				}

			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
		if (getView() != null)
		{
			uiHandler.postDelayed(downloadStateUpdater, 1000);
		}
	}

	/**
	 * Builds an EndlessScrollListener over the current GridLayoutManager and makes it the only
	 * scroll listener, since a new manager comes with each layout rebuild. Its onLoadMore starts a
	 * LoadMoreTask only when none exists or the last one is pending or finished, so pages load one
	 * at a time.
	 */
	public final void setupScrollListener()
	{
		if (recyclerView != null && recyclerView.getLayoutManager() != null)
		{
			if (scrollListener == null)
			{
				scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager())
				{
					@Override
					public void onLoadMore(int firstVisibleItem)
					{
						//load more
						if ((loadMoreTask == null) || (getLoadMoreTask(ArticleListFragment.this).getStatus() == BackgroundTask.TaskStatus.PENDING || getLoadMoreTask(ArticleListFragment.this).getStatus() == BackgroundTask.TaskStatus.FINISHED))
						{
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};
			}
			else
			{
				scrollListener = new EndlessScrollListener((GridLayoutManager) recyclerView.getLayoutManager())
				{
					@Override
					public void onLoadMore(int firstVisibleItem)
					{
						//load more
						if ((loadMoreTask == null) || (getLoadMoreTask(ArticleListFragment.this).getStatus() == BackgroundTask.TaskStatus.PENDING || getLoadMoreTask(ArticleListFragment.this).getStatus() == BackgroundTask.TaskStatus.FINISHED))
						{
							loadMoreTask = new LoadMoreTask();
							loadMoreTask.execute();
						}
					}
				};

				// This branch only rebuilds the listener; pageSize stays as FeedLoadTask set it.
			}
		}

		recyclerView.clearOnScrollListeners();
		recyclerView.addOnScrollListener(scrollListener);
	}

	public final void registerDownloadReceiver()
	{
		// A new receiver is created on each register; the field keeps the one onPause must
		// unregister.
		downloadReceiver = new DownloadReceiver(this);
		IntentFilter filter = new IntentFilter(appContext.downloadAction);
		getActivity().registerReceiver(downloadReceiver, filter);
	}

	public final void unregisterDownloadReceiver()
	{
		getActivity().unregisterReceiver(downloadReceiver);
	}

	@Override
	public void onReceive(Intent intent)
	{
		try
		{
			// Download broadcasts reload the list only while the fragment is visible.
			if (isVisible())
			{
				reloadFeeds();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Taps open the article and long presses open the item sheet; applyLayout calls this each time
	 * it builds a layout manager.
	 */
	public final void setupItemClicks()
	{
		ItemClickSupport.addTo(recyclerView)
		   .setOnItemClickListener((recyclerView, position, v) -> onItemClicked(recyclerView, position, v));
		ItemClickSupport.addTo(recyclerView)
		   .setOnItemLongClickListener((recyclerView, position, v) -> onItemLongClicked(recyclerView, position, v));
	}

	private void onItemClicked(RecyclerView rv, final int position, View v)
	{
		openFeedItem(position);
	}

	private boolean onItemLongClicked(RecyclerView rv, final int position, View v)
	{
		showItemMenu(position);
		return true;
	}

	/**
	 * Passes the adapter's live list, header and spacer nulls included, with the raw list position
	 * and the current paging state.
	 */
	public final void openFeedItem(int position)
	{
		articleListener.onArticleSelected(feedAdapter.getItems(), module, displayType, searchTerm, pageIndex, reachedEnd, position, moduleId);
	}

	/**
	 * Asks first only when the confirm setting is on; the listener serves both buttons and acts
	 * only on the positive one.
	 */
	public void confirmMarkAllRead()
	{
		try
		{
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						MarkAllReadTask markAllReadTask = new MarkAllReadTask();
						markAllReadTask.execute();
					}
				}
			};

			if (appContext.settings.isConfirmMarkAllRead())
			{
				new MaterialAlertDialogBuilder(getActivity()).setMessage(R.string.confirm_message)
															 .setPositiveButton(getString(R.string.ok), dialogClickListener)
															 .setNegativeButton(getString(R.string.cancel), dialogClickListener)
															 .show();
			}
			else
			{
				MarkAllReadTask markAllReadTask = new MarkAllReadTask();
				markAllReadTask.execute();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Starts a FeedLoadTask unless one is already pending or running; a reload asked for during a
	 * load is dropped, not queued.
	 */
	public void reloadFeeds()
	{
		try
		{
			if (feedLoadTask == null || feedLoadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
			{
				feedLoadTask = new FeedLoadTask();
				feedLoadTask.execute();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Same single-task guard for RefreshTask.
	 */
	public void refreshItemStates()
	{
		try
		{
			if (refreshTask == null || refreshTask.getStatus() == BackgroundTask.TaskStatus.FINISHED)
			{
				refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Finds the views, reads the list kind from the arguments, and either starts the first load
	 * or, when the fragment still holds an adapter, only re-lays it out.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		try
		{
			View view = getView();

			appBarLayout = getActivity().findViewById(R.id.appBarLayout);
			tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
			homeTabFrame = getActivity().findViewById(R.id.home_tab_frame);
			emptyView = view.findViewById(R.id.empty);
			if (appContext.themeManager.isDarkTheme())
			{
				emptyView.setTextColor(getResources().getColor(R.color.theme_dark_footer));
			}
			else
			{
				emptyView.setTextColor(getResources().getColor(R.color.theme_light_footer));
			}

			recyclerView = view.findViewById(R.id.feeditem_recycler);
			recyclerView.setHasFixedSize(true);
			recyclerView.setScrollViewCallbacks(this);
			recyclerView.setVerticalFadingEdgeEnabled(false);
			recyclerView.setRecycledViewPool(appContext.recycledViewPool);

			swipeRefresh = view.findViewById(R.id.swipe_container);
			swipeRefresh.setOnRefreshListener(this);
			// Configure the refreshing colors
			swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

			swipeRefresh.setSwipeableChildren(R.id.feeditem_recycler, R.id.feeditem_empty_container, R.id.empty);

			// Each DisplayType string maps to a ListType, and Feed maps to Module, so a single
			// feed uses the module queries. Without arguments, or without DisplayType, the list
			// shows all items.
			final Bundle args = getArguments();
			if (args != null && args.containsKey("DisplayType"))
			{
				String type = args.getString("DisplayType");
				moduleId = args.getLong("ModuleId");

				if (type.equals("Module"))
				{
					displayType = ListType.Module;
				}
				else if (type.equals("Search"))
				{
					displayType = ListType.Search;
					searchTerm = args.getString("SearchTerm");
				}
				else if (type.equals("FeedQuery"))
				{
					displayType = ListType.FeedQuery;
				}
				else if (type.equals("Feed"))
				{
					displayType = ListType.Module;
				}
				else if (type.equals("FeedGroup"))
				{
					displayType = ListType.FeedGroup;
				}
				else if (type.equals("Preview"))
				{
					displayType = ListType.Preview;
					previewLink = args.getString("PreviewLink");
					previewTitle = args.getString("PreviewTitle");
					previewImages = args.getStringArrayList("PreviewImages");
				}
				else if (type.equals("Download"))
				{
					displayType = ListType.Download;
				}
				else if (type.equals("Media"))
				{
					displayType = ListType.Media;
				}
			}
			else
			{
				displayType = ListType.All;
			}

			// A missing HideTabStrip counts as true.
			if (args != null && args.containsKey("HideTabStrip"))
			{
				hideTabStrip = args.getBoolean("HideTabStrip");
			}
			else
			{
				hideTabStrip = true;
			}
			if (hideTabStrip)
			{
				mainActivity.setTabStripVisibility(View.GONE);
			}

			if (!(getParentFragment() instanceof HomeFragment))
			{
				mainActivity.resetToolbar();
			}

			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_SCROLL"))
			{
				pauseOnScroll = savedInstanceState.getBoolean("STATE_PAUSE_ON_SCROLL", false);
			}
			if (savedInstanceState != null && savedInstanceState.containsKey("STATE_PAUSE_ON_FLING"))
			{
				pauseOnFling = savedInstanceState.getBoolean("STATE_PAUSE_ON_FLING", true);
			}

			appContext.tracker.trackView("FeedArticleList");

			orientation = getActivity().getResources().getConfiguration().orientation;

			if (feedAdapter == null)
			{
				reloadFeeds();
			}
			else
			{
				applyLayout(false, null, false, false);
				// Here the empty view shows only when the adapter holds no entries at all.
				if (feedAdapter.getItemCount() == 0)
				{
					emptyView.setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
				}
				else
				{
					emptyView.setVisibility(View.GONE);
					if (recyclerView.getAdapter() == null)
					{
						recyclerView.setAdapter(feedAdapter);
					}
					recyclerView.setVisibility(View.VISIBLE);
				}
			}

			paused = false;
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Offset that pushes the swipe spinner down in onResume: 56 dp in portrait and 48 dp in
	 * landscape, or 102 dp and 94 dp when the fragment has a parent fragment.
	 */
	public int getSwipeRefreshOffset()
	{
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (getParentFragment() != null)
			{
				return DisplayUtils.dpToPx(appContext, 94);
			}
			else
			{
				return DisplayUtils.dpToPx(appContext, 48);
			}
		}
		else
		{

			if (getParentFragment() != null)
			{
				return DisplayUtils.dpToPx(appContext, 102);
			}
			else
			{
				return DisplayUtils.dpToPx(appContext, 56);
			}
		}
	}

	public final void startToggleStar(int position)
	{
		try
		{
			ToggleStarTask toggleStarTask = new ToggleStarTask(position);
			toggleStarTask.execute();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * The dialog preselects the current order. A choice saves it and discards both the adapter
	 * field and the view's adapter, so the FeedLoadTask from reloadFeeds builds a fresh adapter
	 * for the new order.
	 */
	public final void showSortDialog()
	{
		try
		{
			CharSequence[] sorts = getResources().getTextArray(R.array.sortarticleby_entries);

			MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(getActivity());
			b.setSingleChoiceItems(sorts, appContext.settings.getArticleSortOrder(), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					appContext.settings.setArticleSortOrder(which);
					setFeedAdapter(ArticleListFragment.this, null);
					recyclerView.setAdapter(null);
					reloadFeeds();

					dialog.dismiss();
				}
			});
			b.show();
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Marks the in-memory item deleted before starting the task, so a second request for the same
	 * item is ignored.
	 */
	public void deleteFeedItemAt(int position)
	{
		FeedItem feedItem = findFeedItemAt(position);
		if (feedItem == null)
		{
			return;
		}
		if (feedItem.getIsDeleted() == false)
		{
			feedItem.setIsDeleted(true);
			DeleteItemTask deleteItemTask = new DeleteItemTask(feedItem, true);
			deleteItemTask.execute();
		}
	}

	/**
	 * Starts a download only when the tracker has none for the item's media URL, passing the feed
	 * item id as text, the title, the URL and the "mp4" type, then confirms with a snackbar.
	 */
	public void downloadMediaAt(int position)
	{
		FeedItem feedItem = findFeedItemAt(position);
		if (feedItem == null)
		{
			return;
		}

		if (ExoDownLoadManger.getSingle() == null)
			return;

		DownloadTracker exoDownloadTracker = ExoDownLoadManger.getSingle().getExoDownloadTracker();
		if (exoDownloadTracker.getDownload(feedItem.getMediaUrl()) == null)
		{
			exoDownloadTracker.download(getFragmentManager(), feedItem.getFeedItemId()
																	  .toString(), feedItem.getTitle(), feedItem.getMediaUrl(), "mp4", new DefaultRenderersFactory(getContext()));
			final Snackbar snackbar = Snackbar.make(getActivity().findViewById(R.id.main_coordinator_layout), getResources().getString(R.string.downloading) + ": " + feedItem.getTitle(), 6 * 1000);
			appContext.themeManager.styleSnackbar(snackbar);
			snackbar.show();

			mainActivity.refreshAdView();
		}

	}

	/**
	 * Opens the layout chooser for this module; this fragment is set as its listener, and the
	 * choice arrives through onLayoutSelected.
	 */
	public final void showSpeedDialog()
	{
		SpeedDialogFragment speedDialogFragment = SpeedDialogFragment.newInstance();
		speedDialogFragment.moduleId = moduleId;
		speedDialogFragment.module = module;
		speedDialogFragment.listener = this;
		speedDialogFragment.show(getActivity().getSupportFragmentManager(), "exoVideoPlayerSpeedFragment");
		speedDialogFragment.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
			}
		});
	}

	/**
	 * Sets the toolbar title by priority: search term, then preview title, then the formatted
	 * module name. appBarSearchView is found in onResume, so nothing is set before the first
	 * resume, and only exceptions that carry a message are logged.
	 */
	public void updateTitle()
	{
		try
		{
			if (appBarSearchView != null)
			{
				if (!TextUtils.isEmpty(searchTerm))
				{
					mainActivity.setToolbarTitle(searchTerm);
				}
				else if (!TextUtils.isEmpty(previewTitle))
				{
					mainActivity.setToolbarTitle(previewTitle);
				}
				else if (module != null)
				{
					String title = NameFormatter.format(appContext, module.getName());
					mainActivity.setToolbarTitle(title);
				}
			}
		}
		catch (Exception ex)
		{
			if (ex.getMessage() != null)
			{
				ErrorLogger.log(ex);
			}
		}
	}

	public final FeedItem findFeedItemAt(int position)
	{
		return feedAdapter.getItem(position);
	}

	/**
	 * Collects the request id of every tracked download as a long, for the Download list's query;
	 * Long.valueOf throws for an id that is not a plain decimal number.
	 */
	public final List<Long> getDownloadedRequestIds()
	{
		ArrayList<Long> ids = new ArrayList<>();
		for (Map.Entry<Uri, Download> entry : ExoDownLoadManger.getSingle().getExoDownloadTracker().getDownloads().entrySet())
		{
			Download download = entry.getValue();
			if (download != null)
			{
				DownloadRequest request = download.request;
				if (request != null)
				{
					ids.add(Long.valueOf(request.id));
				}
			}
		}
		return ids;
	}

	/**
	 * Shows the swipe spinner only for work still running after 500 ms; each start raises
	 * refreshCounter, and scheduleStopRefresh zeroes it.
	 */
	public final void showRefreshDelayed()
	{
		refreshCounter++;

		swipeRefresh.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if (getRefreshCounter(ArticleListFragment.this) > 0)
				{
					getSwipeRefresh(ArticleListFragment.this).setRefreshing(true);
				}
			}
		}, 500);
	}

	/**
	 * Turns the spinner off only when it is on.
	 */
	private void stopSwipeRefresh()
	{
		if (swipeRefresh.isRefreshing())
		{
			swipeRefresh.setRefreshing(false);
		}
	}
}
