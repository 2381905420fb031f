/*
 * Hosts a forum browse screen as a nested child fragment. onCreate caches the application context,
 * and onCreateView reads the "ModuleId" argument and inflates the root frame. onActivityCreated
 * then posts a task that adds a ForumBrowseFragment into that frame, but only when no child with
 * its tag exists yet. onResume registers a ForumFragmentCallback on the MainActivity host.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.phone.shop.app.R;

import app.callback.ForumFragmentCallback;
import app.core.util.ErrorLogger;

public class ForumBrowseRootFragment extends Fragment {

	public long moduleId;
	public ApplicationContext applicationContext;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
        	// Posting with zero delay runs the child transaction on a later pass of the main
        	// looper, after this lifecycle callback has returned. The isAdded check drops the work
        	// if the fragment was detached in between.
        	new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if (!isAdded()) return;
					
					FragmentManager fm = getChildFragmentManager();
					Fragment fragment = fm.findFragmentByTag("ForumBrowseFragment");
					
					// Looking the child up by tag first means a retained ForumBrowseFragment is
					// reused rather than added a second time when the view is recreated.
					if (fragment == null) {
						fragment = new ForumBrowseFragment();
				        Bundle args = new Bundle();
				        args.putLong("ModuleId", moduleId);
				        fragment.setArguments(args);
				        fragment.setRetainInstance(true);
				        
				        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				        ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
				        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				        ft.commit();    	
					}						
				}
			}, 0);
        } catch (Exception ex) {
        	ErrorLogger.log(ex);        	
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applicationContext = (ApplicationContext)getActivity().getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The arguments must carry "ModuleId". Without an argument bundle, getArguments returns
		// null and this line throws.
		moduleId = getArguments().getLong("ModuleId");    	
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			setMenuVisibility(true);
			// Any host other than MainActivity fails this cast; the exception is logged and no
			// callback is registered.
			MainActivity activity = (MainActivity)getActivity();
			activity.setCallback(new ForumFragmentCallback(activity, this));
		} catch (Exception x) {
			ErrorLogger.log(x);		
		}
	}
}
