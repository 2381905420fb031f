/*
 * Shows a paged list of forum conversations for one module. onActivityCreated builds the list with
 * an action-bar spacer header and a loading footer, then either reattaches an earlier adapter or
 * starts a ConversationLoadTask. Each task requests page `page + 1` from the forum manager. On
 * success it advances `page`, appends rows to the ConversationAdapter, and drops the footer once a
 * page comes back shorter than pageSize. Reaching the list end, the refresh item and a compose
 * result all start new tasks; refresh and compose first clear the adapter and call resetPaging.
 * Tapping a row stores the conversation in the session and hands its id to the host's listener.
 */
package app.forum.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.phone.shop.app.R;

import app.model.forum.Conversation;
import app.model.forum.ConversationPage;
import app.core.model.forum.ForumAccount;
import app.core.util.ColorUtils;
import app.util.DateUtils;
import app.util.DisplayUtils;
import app.core.util.ErrorLogger;
import app.core.net.ForumClient.ResultWrapper;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class ForumConversationBoxFragment extends Fragment {
	/**
	 * Set in onAttach from the host activity, which must implement the interface.
	 */
	public OnConversationSelectedListener listener;
	/**
	 * Holds the most recent load. Scroll loading and refresh only start another load once this one
	 * reports FINISHED.
	 */
	public ConversationLoadTask loadTask;
	public TextView emptyView;
	public ApplicationContext applicationContext;
	public View footerView;
	public long moduleId;
	public ForumAccount account;
	public ListView listView;
	/**
	 * -1 means no page has loaded yet. Requests ask for page + 1, so the first request is page 0,
	 * and page only advances after a successful response.
	 */
	public int page = -1;
	public int pageSize = 20;
	/**
	 * Cleared when a page returns fewer than pageSize rows. It gates scroll loading and whether
	 * the footer is shown.
	 */
	public boolean hasMore = true;
	public ConversationAdapter adapter;
	/**
	 * Set back to false after each successful page; the scroll check also requires the previous
	 * task to be finished.
	 */
	public boolean loading = false;
	
	public static interface OnConversationSelectedListener {
        public void onConversationSelected(Long moduleId, String conversationId);
    }
	/**
	 * Reads the theme's actionBarSize attribute in pixels. Returns -1 when the attribute has no
	 * value.
	 */
	public int getActionBarHeight() {
	    TypedValue tv = new TypedValue();
	    int actionBarHeight = 0;
	    int[] abSzAttr = new int[] { androidx.appcompat.R.attr.actionBarSize };
	    TypedArray styledAttributes = getActivity().obtainStyledAttributes(tv.data, abSzAttr);
	    actionBarHeight = styledAttributes.getDimensionPixelSize(0, -1);
	    styledAttributes.recycle();	    
	    return actionBarHeight;
	}
	/**
	 * Hides the bar only when the fade ends, so it stays on screen while the animation runs.
	 */
	public class HideProgressListener implements Animation.AnimationListener {
		public ProgressBar progressBar;
		
		public HideProgressListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
			
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationStart(Animation animation) {
			
		}
	}
	/**
	 * getView is null before the view exists or after it is destroyed; in that case nothing fades.
	 */
	public final void fadeOutProgress(){
		try {
			View view = getView();
			if (view != null) {
				ProgressBar progressBar = view.findViewById(R.id.progress);
				Animation fadeout = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeout.setAnimationListener(new HideProgressListener(progressBar));
				progressBar.startAnimation(fadeout);
			}
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
	/** A reload starts again from page 0: more pages may follow, so the footer is back. */
	public final void resetPaging() {
		page = -1;
		hasMore = true;
		// The footer is added only when a short page has already removed it, so repeated resets
		// never stack two footers.
		if (listView.getFooterViewsCount() == 0) {
			// The footer view is inflated once and reused on later resets.
			if (footerView == null) footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
			listView.addFooterView(footerView, null, false);
		}
	}

	public final void openConversation(int position) {
   	 	// ListView positions count the spacer header as item 0, so tapped position 1 maps to
   	 	// adapter item 0.
   	 	Conversation item = adapter.getItem(position-1);
    	
    	applicationContext.session.selectedConversation = item;
    	listener.onConversationSelected(moduleId, item.id);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        View view = getView();
        
        try {
        	ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
  	        actionBar.setDisplayHomeAsUpEnabled(true);
  	        actionBar.setHomeButtonEnabled(true);
        	
    		// Note the key here is "ARG_MODULE_ID", which differs from the "ModuleId" key used by
    		// the browse root.
    		moduleId = getArguments().getLong("ARG_MODULE_ID");
    		// The account is read later by the compose menu item to decide between the sign-in and
    		// compose screens.
    		account = applicationContext.forumManager.getForumAccount(moduleId);
    		
    		emptyView = view.findViewById(R.id.empty);
    		emptyView.setVisibility(View.GONE);
    		if (applicationContext.themeManager.isDarkTheme()){
    			emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
    		} else {
    			emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
    		}
    		listView = view.findViewById(R.id.list);
    		listView.setVisibility(View.GONE);
    		
    		// Spacer so the first item is not hidden behind the action bar
    		View padView = new View(getActivity());
    		// Spacer height is the action bar height plus 2dp. For example, with a 56px bar on a
    		// device where 2dp is 4px, the spacer is 60px.
    		padView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 
    				getActionBarHeight() + DisplayUtils.dpToPx(applicationContext, 2)));
    		padView.setMinimumHeight(getActionBarHeight());
    		padView.setClickable(true);
    		
    		listView.addHeaderView(padView);
    		
    		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                	openConversation(position);
            	}
            });
    		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                	// Load the next page once the end of the list is reached
                	if (hasMore) {
                		// totalItemCount includes the header and footer. With 20 rows it is 22, so
                		// firstVisibleItem 14 plus visibleItemCount 8 reaches 22 and triggers the
                		// next page.
                		if (visibleItemCount > 0 && totalItemCount > 0 && (firstVisibleItem + visibleItemCount == totalItemCount)){
                			// Requiring an existing, finished task means scrolling never starts
                			// the first load; that load always comes from this method.
                			if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED){
                				loadTask = new ConversationLoadTask();
                                loadTask.execute();
                			}
                        }
                	}
                }
            });
    		
    		// If this instance already reached the last page, hasMore is false and no footer is
    		// added.
    		if (hasMore) {
    			LayoutInflater inflater = LayoutInflater.from(getActivity());        			
    			footerView = inflater.inflate(R.layout.footer_loading, listView, false);
        		listView.addFooterView(footerView, null, false);
    		}
    		
    		// A non-null task means this instance has loaded before, for example when the view is
    		// rebuilt while fields are kept. A finished task's adapter is attached to the new
    		// list. A task still running attaches it in its own onPostExecute, which reads the
    		// listView field reassigned above.
    		if (loadTask != null) {
    			if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
    				if (adapter != null) {
    					if (adapter.getCount() > 0){
    						listView.setAdapter(adapter);
    						listView.setVisibility(View.VISIBLE);
    						emptyView.setVisibility(View.GONE);
    					} else {
    						listView.setAdapter(adapter);
    						listView.setVisibility(View.GONE);
    						emptyView.setVisibility(View.VISIBLE);
    					}
    				} else {
    					// With no adapter, the list stays empty and hidden, and the empty view
    					// shows instead.
    					listView.setAdapter(adapter);
    					listView.setVisibility(View.GONE);
    					emptyView.setVisibility(View.VISIBLE);
    				}
    			}
    		} else {
    			loadTask = new ConversationLoadTask();
    			loadTask.execute();
    		}
    		
        } catch (Exception ex) {
        	ErrorLogger.log(ex);        	
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 8 matches the compose screen started from the options menu. Its
    	// RESULT_FIRST_USER reloads the list from the first page.
    	if (requestCode == 8 && resultCode == Activity.RESULT_FIRST_USER){
    		if (adapter != null) {
    			adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
    		}
            // Resetting paging makes the next request ask for page 0, with the footer back.
            resetPaging();
    		loadTask = new ConversationLoadTask();
    		loadTask.execute();
    	}
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
            // A host that does not implement the listener fails attachment with a
            // ClassCastException that names the activity.
            this.listener = (OnConversationSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConversationSelectedListener");
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);
		applicationContext = (ApplicationContext)getActivity().getApplicationContext();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);
		
		try {
		    MenuItem menuRefresh = menu.findItem(R.id.menu_refresh);
	                
		    MenuItem menuCompose = menu.findItem(R.id.menu_new_conversation);
			
		    // A dark action bar (white contrast colour) gets white-tinted icons; a light one gets grey600.
		    if (ColorUtils.getContrastColor(applicationContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE)
            {
		    	menuRefresh.setIcon(R.drawable.refresh);
		        MenuIconTinter.tint(applicationContext, menuRefresh, android.R.color.white);
		        menuCompose.setIcon(R.drawable.pencil_outline);
		        MenuIconTinter.tint(applicationContext, menuCompose, android.R.color.white);   			
            }
		    else
		    {
		    	menuRefresh.setIcon(R.drawable.refresh);
		        MenuIconTinter.tint(applicationContext, menuRefresh, R.color.grey600);
		        menuCompose.setIcon(R.drawable.pencil_outline);
			    MenuIconTinter.tint(applicationContext, menuCompose, R.color.grey600);    			
		    }	
		    
		} catch (Exception x) {
			ErrorLogger.log(x);		
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Refresh is re-enabled every time the menu is prepared, regardless of whether a load is
		// in progress.
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		
		super.onPrepareOptionsMenu(menu);

	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the layout's root layout parameters are not applied.
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    if (item.getItemId() == R.id.menu_refresh) {

            // Refresh is ignored while a task is still running, so this path never starts a
            // second, overlapping load.
            if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                // do refresh
                if (adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                resetPaging();
                loadTask = new ConversationLoadTask();
                loadTask.execute();
            }
            
        } else if (item.getItemId() == R.id.menu_new_conversation) {
    		// new conversation
        	if (!account.isSignedIn()) {
        		Intent intent = new Intent(applicationContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
        	    getActivity().startActivity(intent);        	    
        	} else {
        		Intent intent = new Intent(applicationContext, ForumNewConversationActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                // Request code 8 matches the check in onActivityResult.
                getActivity().startActivityForResult(intent, 8);
        	}
        }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public final void showProgress(){
		try {
			// If getView is null, this throws; the error is logged and no progress bar is shown.
			ProgressBar progressBar = getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
    		ErrorLogger.log(ex);		
    	}
	}

    
    /**
     * Binds conversation rows. The list passed in is the first page's list, and ArrayAdapter keeps
     * that same reference, so addAll appends to `items` and getView sees the new rows.
     */
    public class ConversationAdapter extends ArrayAdapter<Conversation> {		
    	public ApplicationContext applicationContext;
    	public List<Conversation> items;     
        public int layoutResId;
        
        public LayoutInflater inflater;
        
        public ConversationAdapter(Context context, int resource, List<Conversation> objects, int layoutResId) {
            // The resource passed to the superclass goes unused for rows, because getView inflates
            // layoutResId instead.
            super(context, resource, objects);
            
            this.applicationContext = (ApplicationContext)context.getApplicationContext();
            this.items = objects;        
            this.layoutResId = layoutResId;
            
            inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
     
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ConversationViewHolder viewHolder;
            try
            {
	            // New rows cache their child views in a holder stored as the tag; recycled rows
	            // read the holder back instead of searching for views again.
	            if (convertView == null) {	            	
	                viewHolder = new ConversationViewHolder();	
	                
	            	view = inflater.inflate(layoutResId, null, false);
	            	
		        	viewHolder.author = view.findViewById(R.id.conversationauthor);
	            	viewHolder.time = view.findViewById(R.id.conversationtime);
	            	viewHolder.title = view.findViewById(R.id.conversationtitle);
	            	viewHolder.shortContent = view.findViewById(R.id.shortcontent);
	            	viewHolder.icon = view.findViewById(R.id.usericon);
	            	
	            	view.setTag(viewHolder);
	            } else {
	            	view = convertView;
	            	viewHolder = (ConversationViewHolder)view.getTag();
	            }	
	            
	            Conversation item = this.items.get(position);
	            
	            String author = null;
	            // userData maps author ids to per-user maps. Only the entry for this item's author
	            // is read.
	            if (item.userData != null) {
	            	String iconUrl = null;
	            	if (item.userData.containsKey(item.authorId)) {
		            	@SuppressWarnings("unchecked")
						HashMap<String, Object> user = (HashMap<String, Object>)item.userData.get(item.authorId);
		            	if (user.containsKey("username")){
		            		// The username arrives as bytes and is decoded with the platform
		            		// default charset.
		            		author = new String((byte[])user.get("username"));
		            	}
		            	
		            	if (user.containsKey("icon_url")) {
		            		iconUrl = (String)user.get("icon_url");
		            	}
	            	}
	            		
	            	// A missing or empty icon URL falls back to the theme's default avatar.
	            	if (iconUrl != null && iconUrl.length() > 0) {	  
	            		Uri uri = Uri.parse(iconUrl);
	            			
	            		DraweeController controller = Fresco.newDraweeControllerBuilder()
	            			    .setUri(uri)
	            			    .setAutoPlayAnimations(true) // if the image is animated
	            			    .setOldController(viewHolder.icon.getController())
	            			    .build();
	            		viewHolder.icon.setController(controller);	            		
	            	} else {
	            		if (applicationContext.themeManager.isDarkTheme()) {
	            			viewHolder.icon.setImageResource(R.drawable.default_avatar_dark);	            			
	                	} else {
	                		viewHolder.icon.setImageResource(R.drawable.default_avatar_light);
	                	}
	            	}	            		
	            } else if (applicationContext.themeManager.isDarkTheme()) {
	            	// A recycled row drops the previous conversation's avatar.
	            	viewHolder.icon.setImageResource(R.drawable.default_avatar_dark);
	            } else {
	            	viewHolder.icon.setImageResource(R.drawable.default_avatar_light);
	            }
	            // With no username, the raw author id is shown instead.
	            if (author == null) {
	            	author = item.authorId;
	            }
	            viewHolder.author.setText(author);
	            
	            Date date = item.date;
	            if (date != null) {
	            	viewHolder.time.setVisibility(View.VISIBLE);
	            	// Conversations from today show a time of day, and older ones show a date;
	            	// both use the device's default time zone.
	            	if (DateUtils.isSameDay(date, new Date())){
	            		viewHolder.time.setText(DateUtils.formatTime(applicationContext, date, TimeZone.getDefault()));
	            	} else { 
	            		viewHolder.time.setText(DateUtils.formatDate(applicationContext, date, TimeZone.getDefault()));
	            	}
	            } else {
	            	// With no date, the time view stays visible with empty text, so it keeps its
	            	// space in the row.
	            	viewHolder.time.setVisibility(View.VISIBLE);
	            	viewHolder.time.setText("");
	            }

        		// Theme       
            	if (applicationContext.themeManager.isDarkTheme()) {               		
            		viewHolder.title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                    viewHolder.time.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.author.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
                    viewHolder.shortContent.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_footer));
            	} else {
                    viewHolder.title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    viewHolder.time.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.author.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                    viewHolder.shortContent.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_footer));
                }
	
	            // A conversation without a title collapses the title line entirely.
	            if (item.title != null && item.title.length() > 0) {
	            	viewHolder.title.setVisibility(View.VISIBLE);
		            viewHolder.title.setText(item.title); 	       	
	            } else {
		            viewHolder.title.setVisibility(View.GONE);	            	
	            }

            } catch (Exception ex) {
	    		// An error is logged and the row is returned in whatever state binding had
	    		// reached.
	    		ErrorLogger.log(ex);		
	    	}            
	        return view;		
        }		
    }
    
    public class ConversationViewHolder {
        public TextView title;
        public TextView author;
    	public SimpleDraweeView icon;
    	public TextView shortContent;
    	public TextView time;
    }
    
	/**
	 * Each run fetches a single page and merges it into the list on the UI thread.
	 */
	public class ConversationLoadTask extends BackgroundTask<Void, Void, ResultWrapper<ConversationPage>> {
		
		@Override
		public void onPreExecute() {
    		emptyView.setVisibility(View.GONE);
       		showProgress();
		}

		@Override
		public ResultWrapper<ConversationPage> doInBackground(Void... params) {
			try {
	            // page is not advanced here. A failed request leaves page unchanged, so the next
	            // attempt asks for the same page again.
	            return applicationContext.forumManager.getConversations(moduleId, page + 1, pageSize);
			} catch (Exception ex) {
	    		ErrorLogger.log(ex);		    		
	    	}
			
			// A null result is treated as a failure in onPostExecute.
			return null;
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}

		@Override
		public void onPostExecute(ResultWrapper<ConversationPage> result) {
			// If the fragment has been detached, the result is dropped, because its views may no
			// longer exist.
			if (!ForumConversationBoxFragment.this.isAdded()) return;
			
			// An empty list still counts as success: page advances, and the short page clears
			// hasMore.
			if (result != null && result.success && result.data != null && result.data.conversations != null && result.data.conversations.size() >= 0) {
				page += 1;

	        	// The first successful page creates the adapter over that page's list, using the
	        	// dark or light card layout to match the theme. Later pages are appended.
	        	if (adapter == null) {
	        		if (applicationContext.themeManager.isDarkTheme()) {
	        			adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_dark);
	            	} else {
	            		adapter = new ConversationAdapter(applicationContext, R.layout.forum_conversation_box, result.data.conversations, R.layout.forum_conversation_box_card_light);
	            	}
	        		listView.setAdapter(adapter);	
	        	} else {
	        		adapter.addAll(result.data.conversations);
	        		// The list may have been rebuilt since the adapter was made; this reattaches
	        		// the adapter to it.
	        		if (listView.getAdapter() == null) {
	                	listView.setAdapter(adapter);
	            	}
	        	}				

	        	// With pageSize 20, a page of 13 rows clears hasMore and removes the footer. A
	        	// page of exactly 20 keeps the footer, and the next request may return no rows.
	        	if (result.data.conversations.size() < pageSize) {
	        		hasMore = false;
	        	}
	            if (!hasMore){	                
	            	listView.removeFooterView(footerView);            	
	            }				
	            
	            if (adapter != null && adapter.getCount() != 0) {
	            	listView.setVisibility(View.VISIBLE);	        		
	        		emptyView.setVisibility(View.GONE);
	            } else {
	            	listView.setVisibility(View.GONE);        		
	        		emptyView.setVisibility(View.VISIBLE);
	            }
	            
	            // After the first page, the list scrolls to the first row below the spacer.
	            if (page == 0){
            		listView.setSelectionAfterHeaderView();
            	}      
	            
	            loading = false;
	            
	            fadeOutProgress();
			} else {
				// A failed later page keeps the rows already loaded.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
        		
        		String message;
        		if (result != null && result.message != null && result.message.length() > 0) {
        			message = result.message;
        		} else {
        			message = getString(R.string.standard_error_message);
        		}
        		// Shows the server's message when one is present, otherwise the standard error
        		// string.
        		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
			}
			// Runs on both success and failure, so the progress bar always fades out once a load
			// ends.
			fadeOutProgress();
		}
	}
   
}
