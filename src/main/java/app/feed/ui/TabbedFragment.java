package app.feed.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.appyet.activity.MainActivity;
import com.google.android.material.tabs.TabLayout;
import com.phone.shop.app.R;

import java.util.ArrayList;
import java.util.List;

import app.core.util.ErrorLogger;

/**
 * A tab host on the activity's home_tab_pager_tab: each tab shows its own child fragment (a class
 * and its arguments) in its own frame. A tab's fragment is made when the tab is first chosen; the
 * other tabs' fragments are hidden and held short of resumed.
 */
public class TabbedFragment extends Fragment implements TabLayout.OnTabSelectedListener
{
	public ArrayList<String> tabTitles = new ArrayList<>();
	public ArrayList<String> tabClasses = new ArrayList<>();
	public ArrayList<Bundle> tabArgs = new ArrayList<>();
	public ArrayList<Integer> frameIds = new ArrayList<>();
	public int selectedTab;
	public FrameLayout frames;
	public TabLayout tabLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey("TabTitles"))
		{
			tabTitles = savedInstanceState.getStringArrayList("TabTitles");
			tabClasses = savedInstanceState.getStringArrayList("TabClasses");
			tabArgs = savedInstanceState.getParcelableArrayList("TabArgs");
			frameIds = savedInstanceState.getIntegerArrayList("FrameIds");
			selectedTab = savedInstanceState.getInt("SelectedTab");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putStringArrayList("TabTitles", tabTitles);
		outState.putStringArrayList("TabClasses", tabClasses);
		outState.putParcelableArrayList("TabArgs", tabArgs);
		outState.putIntegerArrayList("FrameIds", frameIds);
		outState.putInt("SelectedTab", selectedTab);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		frames = new FrameLayout(inflater.getContext());
		addFrames();
		return frames;
	}

	/** Replaces the tabs (once the view exists, e.g. from onViewCreated); the first one is chosen. */
	public void setTabs(List<String> titles, List<Class<? extends Fragment>> classes, List<Bundle> args)
	{
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment child : fm.getFragments())
		{
			ft.remove(child);
		}
		ft.commitNowAllowingStateLoss();
		tabTitles = new ArrayList<>(titles);
		tabClasses = new ArrayList<>();
		frameIds = new ArrayList<>();
		for (Class<? extends Fragment> c : classes)
		{
			tabClasses.add(c.getName());
			frameIds.add(View.generateViewId());
		}
		tabArgs = new ArrayList<>(args);
		selectedTab = 0;
		addFrames();
		showTabs();
	}

	private void addFrames()
	{
		frames.removeAllViews();
		for (int id : frameIds)
		{
			FrameLayout frame = new FrameLayout(frames.getContext());
			frame.setId(id);
			frames.addView(frame);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		showTabs();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (tabLayout != null)
		{
			tabLayout.removeOnTabSelectedListener(this);
		}
	}

	/** Puts this fragment's tabs on the activity's tab strip and shows the chosen one. */
	public void showTabs()
	{
		try
		{
			tabLayout = getActivity().findViewById(R.id.home_tab_pager_tab);
			tabLayout.removeOnTabSelectedListener(this);
			tabLayout.removeAllTabs();
			for (int i = 0; i < tabTitles.size(); i++)
			{
				tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(i)), i == selectedTab);
			}
			tabLayout.addOnTabSelectedListener(this);
			((MainActivity) getActivity()).setTabStripVisibility(View.VISIBLE);
			selectTab(selectedTab);
		}
		catch (Exception ex)
		{
			ErrorLogger.log(ex);
		}
	}

	public void selectTab(int index)
	{
		if (index >= tabTitles.size())
		{
			return;
		}
		selectedTab = index;
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < tabTitles.size(); i++)
		{
			Fragment child = fm.findFragmentByTag("tab" + i);
			if (i == index && child == null)
			{
				child = fm.getFragmentFactory().instantiate(requireContext().getClassLoader(), tabClasses.get(i));
				child.setArguments(tabArgs.get(i));
				ft.add(frameIds.get(i), child, "tab" + i);
			}
			else if (i == index)
			{
				ft.show(child).setMaxLifecycle(child, Lifecycle.State.RESUMED);
			}
			else if (child != null)
			{
				ft.hide(child).setMaxLifecycle(child, Lifecycle.State.STARTED);
			}
		}
		ft.commitAllowingStateLoss();
	}

	/** The fragment of the chosen tab, once made. */
	public Fragment getSelectedFragment()
	{
		return getChildFragmentManager().findFragmentByTag("tab" + selectedTab);
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab)
	{
		selectTab(tab.getPosition());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab)
	{
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab)
	{
	}
}
