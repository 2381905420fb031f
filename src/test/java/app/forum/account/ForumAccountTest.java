/*
 * Robolectric tests that drive MainActivity through the forum module. Each test starts the app
 * with a stored sign-in or none, opens the account tab, clicks card rows by their label and checks
 * which screen the shadow activity records as started. The sign-in flow builds the started
 * activity from the recorded intent and hands its result back to MainActivity with receiveResult.
 * The account card is then expected to rebuild. Expected lists are compared with texts(), which
 * gathers non-empty TextView texts depth-first, so the order of rows in the layout matters.
 */
package app.forum.account;

import static app.forum.account.ForumTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.facebook.drawee.view.SimpleDraweeView;
import com.phone.shop.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.feed.ui.HomeFragment;
import it.gmariotti.cardslib.library.view.CardViewNative;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {
    /**
     * Both lists are in the order texts() walks the card. ALICE opens with the user name the tests
     * sign in with.
     */
    static final List<String> SIGNED_OUT = Arrays.asList("Account", "Sign in", "Sign up");
    static final List<String> ALICE = Arrays.asList("alice", "Messages", "Conversations", "Profile", "Sign out");

    @Test
    public void browsesTheBoardTreeAndBack() throws Exception {
        MainActivity activity = startForum(null, null);
        // waitFor keeps idling the main looper until the frame exists, then returns it.
        ViewGroup frame = waitFor(() -> activity.findViewById(R.id.forum_browse_root_frame));
        waitFor(() -> texts(frame).equals(Arrays.asList("General", "Help", "Archive")));
        ((ListView) frame.getChildAt(0)).performItemClick(null, 0, 0);
        waitFor(() -> texts(frame).equals(Arrays.asList("Announcements", "Introductions")));
        // Back from a child board must return to the three root boards, not close the activity.
        activity.onBackPressed();
        waitFor(() -> texts(frame).size() == 3);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedOutOffersSignInAndSignUp() throws Exception {
        MainActivity activity = startForum(null, null);
        CardViewNative card = openAccount(activity);
        assertEquals(SIGNED_OUT, texts(card));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), texts(activity.findViewById(R.id.card_forum)));
        click(card, "Sign up");
        // Sign up is started for a result with request code 7. Sign in uses 3, as the later
        // sign-in test shows.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void signedInShowsTheMemberWithAvatarAndRows() throws Exception {
        CardViewNative card = openAccount(startForum("alice", "wonderland"));
        assertEquals(ALICE, texts(card));
        // The avatar is checked through the string form of the Drawee controller, which must name
        // the image alice.png.
        assertTrue(String.valueOf(((SimpleDraweeView) card.findViewById(R.id.card_header_ico)).getController()).contains("alice.png"));
    }

    @Test
    public void eachRowOpensItsScreenWithTheModule() throws Exception {
        MainActivity activity = startForum("alice", "wonderland");
        CardViewNative card = openAccount(activity);
        CardViewNative extras = activity.findViewById(R.id.card_forum);
        click(card, "Messages");
        // startNext asserts both the class and that ARG_MODULE_ID equals MODULE, so each row also
        // proves the module id is passed on.
        startNext(activity, ForumMessageActivity.class);
        click(card, "Conversations");
        startNext(activity, ForumConversationActivity.class);
        click(extras, "People");
        startNext(activity, ForumPeopleActivity.class);
        click(extras, "Statistics");
        startNext(activity, ForumStatisticsActivity.class);
        click(card, "Profile");
        // The profile is opened for the signed-in member, by name and by the id "1".
        Intent profile = startNext(activity, ForumProfileActivity.class).getIntent();
        assertEquals("alice", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals("1", profile.getStringExtra("ARG_USER_ID"));
    }

    @Test
    public void signsInWithAWrongThenTheRightPassword() throws Exception {
        MainActivity activity = startForum(null, null);
        click(openAccount(activity), "Sign in");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        // Building from the exact intent MainActivity started gives the sign-in screen the same
        // extras.
        ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, started.intent).setup().get();
        type(signIn, R.id.user_name, "alice");
        // The password differs from the accepted one by a trailing "!". The first attempt must
        // therefore be refused with a toast while the screen stays open.
        type(signIn, R.id.password, "wonderland!");
        signIn.findViewById(R.id.sign_in).performClick();
        waitFor(() -> "Wrong user name or password.".equals(ShadowToast.getTextOfLatestToast()));
        type(signIn, R.id.password, "wonderland");
        signIn.findViewById(R.id.sign_in).performClick();
        waitFor(signIn::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // On success the password is stored in the preferences of this module's forum account.
        assertEquals("wonderland", app().preferences.getForumPassword(app().forumManager.getForumAccount(MODULE)));
        // The result is delivered to MainActivity by hand. Only after that must the account card
        // show ALICE.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        waitFor(() -> texts(activity.findViewById(R.id.card_account)).equals(ALICE));
    }

    /**
     * Presses back and idles the looper so the fragment change runs. Then requires exactly one
     * fragment, a HomeFragment, with the activity still alive.
     */
    static void backGoesHome(MainActivity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        List<Fragment> shown = activity.getSupportFragmentManager().getFragments();
        assertTrue(shown.size() == 1 && shown.get(0) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backFromTheForumGoesHomeAlsoAfterSigningIn() throws Exception {
        MainActivity activity = startForum(null, null);
        backGoesHome(activity);
        // This is the same click startForum makes, reopening the forum after going home.
        activity.findViewById(R.id.bottom_bar_forum).performClick();
        click(openAccount(activity), "Sign in");
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is passed back as result data without running the sign-in screen. The
        // test only needs result handling to leave back navigation going home.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
        ShadowLooper.idleMainLooper();
        backGoesHome(activity);
    }

    @Test
    public void signOutAsksThenClearsTheStoredSignIn() throws Exception {
        MainActivity activity = startForum("alice", "wonderland");
        openAccount(activity);
        signOut(activity);
        // After signOut confirms the dialog, both the stored user name and password must be null
        // for this module.
        assertNull(app().preferences.getForumUserName(app().forumManager.getForumAccount(MODULE)));
        assertNull(app().preferences.getForumPassword(app().forumManager.getForumAccount(MODULE)));
        waitFor(() -> texts(activity.findViewById(R.id.card_account)).equals(SIGNED_OUT));
    }

    @Test
    public void searchListsTheTopicsWhoseTitlesHoldTheQuery() throws Exception {
        MainActivity activity = startForum(null, null);
        openAccount(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery("BIKE", true);
        Intent search = shadowOf(activity).peekNextStartedActivity();
        // "BIKE" matches titles containing "bike" and "Bike", so matching ignores case. Each row
        // is a topic title, a newline, then its board name.
        assertEquals(Arrays.asList("Weekend bike rides\nGeneral", "Bike lights not working\nHelp"), rows(startNext(activity, ForumSearchActivity.class)));
        // Reusing the recorded intent with only ARG_SEARCH_QUERY replaced tests an empty result
        // without going through the toolbar again.
        search.putExtra("ARG_SEARCH_QUERY", "zebra");
        ForumSearchActivity none = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
        assertEquals(Collections.emptyList(), rows(none));
        assertEquals("No results", none.empty.getText().toString());
    }

    @Test
    public void refreshRebuildsTheCards() throws Exception {
        MainActivity activity = startForum("alice", "wonderland");
        CardViewNative card = openAccount(activity);
        Object before = card.getCard();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A refresh is detected by identity: the same card view must get a new Card object.
        waitFor(() -> card.getCard() != before);
        assertEquals(ALICE, texts(card));
    }
}
