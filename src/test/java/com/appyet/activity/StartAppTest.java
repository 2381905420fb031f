/*
 * Starts the feed host and the forum server once, then builds MainActivity through its full setup
 * lifecycle and idles the main looper. It checks that the toolbar title equals the app_name
 * string, then prints every visible non-empty text in the window. collectText walks the decor view
 * depth-first. The printed text is output only; only the application class and the title are
 * asserted.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.context.ApplicationContext;
import com.phone.shop.app.R;

import app.feed.stub.FeedHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stub.forum.ForumServer;

/**
 * Starts the app the way Android does (the Application from the manifest, then the launcher
 * activity) and prints the text on its first screen. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /**
     * Runs once per class, before any activity is built, so both servers are already up when the
     * app starts.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        FeedHost.start();
        ForumServer.start();
    }

    @Test
    public void startsAndShowsTheFirstScreen() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationContext);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling lets posted work run, so the printed screen reflects what appears after setup
        // rather than during it.
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.app_name), String.valueOf(toolbar.getTitle()));
        StringBuilder screen = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), screen);
        System.out.println("On screen:\n" + screen);
    }

    static void collectText(View view, StringBuilder out) {
        // A parent that is GONE or INVISIBLE ends the walk for its whole subtree, even if its
        // children are marked visible.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectText(group.getChildAt(i), out);
        }
    }
}
