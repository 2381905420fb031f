package app.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Lets MainActivity's back key go back in a forum fragment's child screens first.
 */
public class ForumFragmentCallback {
    public Fragment fragment;

    public ForumFragmentCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Pops one child screen of the fragment; false when it has none to pop. */
    public boolean onBackPressed() {
        if (!fragment.isAdded()) return false;
        FragmentManager fm = fragment.getChildFragmentManager();
        if (fm.getBackStackEntryCount() == 0) return false;
        fm.popBackStack();
        return true;
    }
}
