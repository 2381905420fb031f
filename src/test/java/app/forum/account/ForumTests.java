package app.forum.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumListActivity;
import com.appyet.context.ApplicationContext;
import com.google.android.material.tabs.TabLayout;
import com.phone.shop.app.R;

import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.*;

import it.gmariotti.cardslib.library.view.CardViewNative;
import stub.forum.ForumServer;

/** Shared steps of the forum tests. */
public class ForumTests {
    public static final long MODULE = 7;

    public static ApplicationContext app() {
        return (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    /** Starts the app with the member's stored sign-in (none for null) and opens the forum module. */
    public static MainActivity startForum(String user, String password) throws Exception {
        ForumServer.start();
        app().preferences.setForumUserName(app().forumManager.getForumAccount(MODULE), user);
        app().preferences.setForumPassword(app().forumManager.getForumAccount(MODULE), password);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.bottom_bar_forum).performClick();
        return activity;
    }

    /** Opens the account tab once the forum's config is in, and waits for the account card. */
    public static CardViewNative openAccount(MainActivity activity) throws Exception {
        waitFor(() -> app().forumManager.getForumAccount(MODULE).forumInfo != null);
        ((TabLayout) activity.findViewById(R.id.home_tab_pager_tab)).getTabAt(1).select();
        return waitFor(() -> {
            CardViewNative card = activity.findViewById(R.id.card_account);
            return card != null && card.getCard() != null ? card : null;
        });
    }

    public static void signOut(MainActivity activity) {
        click(activity.findViewById(R.id.card_account), "Sign out");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Starts the screen the activity asked for last, checking its class and module. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Idles the app (frames too) until the condition gives non-null or true. */
    public static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            T result = condition.call();
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The non-empty texts under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).length() > 0) out.add(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** Clicks the row with the label. */
    public static void click(View view, String label) {
        for (View row : view.getTouchables()) {
            if (texts(row).contains(label)) {
                row.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no row " + label + " in " + texts(view));
    }

    /** The rows of a list screen once loaded; the empty line is shown exactly when there are none. */
    public static List<String> rows(ForumListActivity screen) throws Exception {
        waitFor(() -> !screen.findViewById(R.id.progress).isShown());
        List<String> rows = new ArrayList<>();
        for (int i = 0; screen.list.getAdapter() != null && i < screen.list.getAdapter().getCount(); i++) {
            rows.add((String) screen.list.getAdapter().getItem(i));
        }
        assertEquals(rows.isEmpty(), screen.empty.isShown());
        return rows;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
