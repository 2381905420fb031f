/*
 * Loads the stored modules on a BackgroundTask once the view exists, and turns them into parallel
 * lists of tab titles, fragment classes and argument bundles for setTabs. The first tab has no
 * DisplayType or ModuleId, while each further tab carries its module's type and id. The tabs are
 * rebuilt only when the new titles differ from tabTitles.
 */
package app.feed.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.util.BackgroundTask;
import app.feed.helper.NameFormatter;

/**
 * The home screen: a tab of all items, then one tab per news module, each an ArticleListFragment.
 * The tabs follow the stored modules (an unsubscribed module loses its tab).
 */
public class HomeFragment extends TabbedFragment
{
	/**
	 * Only modules of these types get a tab; every other type is skipped.
	 */
	public static final String[] TYPES = {"Feed", "FeedQuery", "FeedGroup", "Media"};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		final ApplicationContext appContext = (ApplicationContext) getActivity().getApplicationContext();
		new BackgroundTask<Void, Void, List<Module>>()
		{
			@Override
			public List<Module> doInBackground(Void... params)
			{
				return appContext.database.getModules();
			}

			@Override
			public void onPostExecute(List<Module> modules)
			{
				// The query can finish after the fragment is detached or its view is destroyed,
				// and a failed query yields null; in each of these cases the tabs stay as they
				// are.
				if (isAdded() && getView() != null && modules != null)
				{
					showModules(modules);
				}
			}
		}.execute();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((MainActivity) getActivity()).resetToolbar();
	}

	public void showModules(List<Module> modules)
	{
		List<String> titles = new ArrayList<>();
		List<Class<? extends Fragment>> classes = new ArrayList<>();
		List<Bundle> args = new ArrayList<>();
		titles.add(getString(R.string.all_articles));
		classes.add(ArticleListFragment.class);
		args.add(tabArgs(null, 0));
		for (Module module : modules)
		{
			if (Arrays.asList(TYPES).contains(module.getType()))
			{
				titles.add(NameFormatter.format(getContext(), module.getName()));
				classes.add(ArticleListFragment.class);
				args.add(tabArgs(module.getType(), module.getModuleId()));
			}
		}
		// Only titles are compared, so a change that keeps every title and its order, such as a
		// different module id, does not rebuild the tabs.
		if (!titles.equals(tabTitles))
		{
			setTabs(titles, classes, args);
		}
	}

	private static Bundle tabArgs(String type, long moduleId)
	{
		Bundle args = new Bundle();
		// A null type marks the all-items tab, which gets no DisplayType or ModuleId keys.
		if (type != null)
		{
			args.putString("DisplayType", type);
			args.putLong("ModuleId", moduleId);
		}
		args.putBoolean("HideTabStrip", false);
		return args;
	}
}
