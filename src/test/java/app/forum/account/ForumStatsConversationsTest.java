/*
 * Robolectric tests for the forum statistics screen and the conversation box. Statistics tests
 * open the screen from the account card and read the stats card once it is shown. Conversation
 * tests wait until the box fragment's loadTask has finished, then inspect its adapter, list footer
 * and empty view. Paging is driven by selecting near the end of the list: 20 conversations load
 * first, and 22 once the short second page arrives and the footer is removed. Several tests change
 * shared state before acting, such as the module's forum URL, the theme's action-bar color or the
 * server session, so the order of steps matters.
 */
package app.forum.account;

import static app.forum.account.ForumTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.res.ColorStateList;
import android.text.format.DateFormat;
import android.view.*;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.facebook.drawee.view.SimpleDraweeView;
import com.appyet.metadata.MetadataModule;
import com.phone.shop.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

import app.core.util.BackgroundTask;
import it.gmariotti.cardslib.library.view.CardViewNative;
import stub.forum.ForumServer;

@RunWith(RobolectricTestRunner.class)
public class ForumStatsConversationsTest {

    /**
     * Opens the account tab, clicks Statistics on the forum card and builds the started screen,
     * which startNext checks for class and module id.
     */
    static ForumStatisticsActivity statistics(MainActivity activity) throws Exception {
        openAccount(activity);
        click(activity.findViewById(R.id.card_forum), "Statistics");
        return startNext(activity, ForumStatisticsActivity.class);
    }

    static CardViewNative card(Activity stats) throws Exception {
        // Because waitFor treats null as not ready, the card is returned only once it is shown,
        // not merely inflated.
        return waitFor(() -> stats.findViewById(R.id.card_statistics_stats).isShown() ? stats.findViewById(R.id.card_statistics_stats) : null);
    }

    @Test
    public void statisticsShowEachCountFormattedAndALongOneCutThenToastedInFull() throws Exception {
        CardViewNative card = card(statistics(startForum("alice", "wonderland")));
        // Counts are grouped in thousands. The posts count is too long and is cut to end in "...".
        // Index 10, the online value, is not checked.
        assertEquals(Arrays.asList("Statistics", "Threads", "98,771", "Posts", "1,234,567,890,123,4...", "Members", "5",
                "Active members", "4", "Online"), texts(card).subList(0, 10));
        assertEquals("Guests online", texts(card).get(11));
        click(card, "Posts");
        // Tapping the cut count toasts the full value.
        assertEquals("1,234,567,890,123,456,801", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsOfAnEmptyForumShowTheEmptyView() throws Exception {
        for (MetadataModule module : app().metadata.MetadataModules) {
            // Swapping "xmlrpc" for "empty" in the module's forum URL changes shared metadata. It
            // must therefore happen before startForum so the client uses the new URL.
            if (module.Id == MODULE) module.ForumUrl = module.ForumUrl.replace("xmlrpc", "empty");
        }
        ForumStatisticsActivity stats = statistics(startForum(null, null));
        waitFor(() -> stats.findViewById(R.id.empty).isShown());
        assertEquals(View.GONE, stats.findViewById(R.id.card_statistics_stats).getVisibility());
    }

    @Test
    public void statisticsRefusedByTheServerToastItsMessage() throws Exception {
        ForumStatisticsActivity stats = statistics(startForum(null, null));
        // Signed out, the server refuses statistics. Its message is toasted, and the empty view is
        // shown instead of the card.
        waitFor(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stats.findViewById(R.id.empty).isShown());
    }

    @Test
    public void statisticsRefresh() throws Exception {
        ForumStatisticsActivity stats = statistics(startForum("alice", "wonderland"));
        CardViewNative card = card(stats);
        Object before = card.getCard();
        shadowOf(stats).clickMenuItem(R.id.menu_refresh);
        // The same card view must receive a new Card object, and the threads count at index 2 must
        // be unchanged.
        waitFor(() -> card.getCard() != before);
        assertEquals("98,771", texts(card).get(2));
    }

    static ForumConversationActivity conversations(MainActivity activity) throws Exception {
        click(openAccount(activity), "Conversations");
        return startNext(activity, ForumConversationActivity.class);
    }

    static ForumConversationBoxFragment box(ForumConversationActivity activity) throws Exception {
        // The box fragment sits in the activity's content container.
        ForumConversationBoxFragment box = (ForumConversationBoxFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Returning only after loadTask reports FINISHED keeps adapter counts stable for the
        // assertions that follow.
        return waitFor(() -> box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED ? box : null);
    }

    @Test
    public void conversationsShowAuthorsAvatarsAndTimesNewestFirst() throws Exception {
        ForumConversationBoxFragment box = box(conversations(startForum("alice", "wonderland")));
        // Passing a null convertView and parent makes the adapter inflate fresh row views for the
        // first two conversations.
        View first = box.adapter.getView(0, null, null), second = box.adapter.getView(1, null, null);
        // The expected date is formatted from the item's own date, so no fixed time is needed.
        assertEquals(Arrays.asList("New board idea", "alice", DateFormat.getDateFormat(app()).format(box.adapter.getItem(0).date)), texts(first));
        assertEquals("bob", texts(second).get(1));
        assertTrue(String.valueOf(((SimpleDraweeView) first.findViewById(R.id.usericon)).getController()).contains("alice.png"));
        // bob's row gets no controller, meaning no avatar image is requested for him.
        assertNull(((SimpleDraweeView) second.findViewById(R.id.usericon)).getController());
    }

    @Test
    public void conversationsLoadTheNextPageOnScrollAndDropTheFooterAfterAShortPage() throws Exception {
        ForumConversationBoxFragment box = box(conversations(startForum("alice", "wonderland")));
        // One footer is present while further pages may follow.
        assertEquals(1, box.listView.getFooterViewsCount());
        // The second-to-last position is the last conversation before the footer. Selecting it
        // loads the next page of 2, bringing the count to 22, and that short page removes the
        // footer.
        box.listView.setSelection(box.listView.getCount() - 2);
        waitFor(() -> box.adapter.getCount() == 22);
        assertEquals(0, box.listView.getFooterViewsCount());
        assertEquals("Lunch on Friday", box.adapter.getItem(21).title);
    }

    @Test
    public void theLoadingFooterCantBeTapped() throws Exception {
        ForumConversationBoxFragment box = box(conversations(startForum("alice", "wonderland")));
        assertEquals(1, box.listView.getFooterViewsCount());
        // The footer position reports disabled in the list's adapter, so it cannot take a tap.
        assertFalse(box.listView.getAdapter().isEnabled(box.listView.getCount() - 1));
    }

    static void scrollToTheEnd(ForumConversationBoxFragment box) throws Exception {
        // Waiting for a finished, non-empty load first means a refresh or reload that clears the
        // adapter completes before the scroll.
        waitFor(() -> box.adapter.getCount() > 0 && box.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        box.listView.setSelection(box.listView.getCount() - 2);
        waitFor(() -> box.adapter.getCount() == 22);
    }

    @Test
    public void afterTheLastPageARefreshAndANewConversationEachLetTheOlderPagesLoadAgain() throws Exception {
        ForumConversationActivity activity = conversations(startForum("alice", "wonderland"));
        ForumConversationBoxFragment box = box(activity);
        scrollToTheEnd(box);
        // After the last page, both a refresh and a successful new conversation must reset paging
        // so that all 22 load again.
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        scrollToTheEnd(box);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        // Result code 1 is the one the compose screen returns on success, as the sending test
        // shows.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1, null);
        scrollToTheEnd(box);
    }

    @Test
    public void aLaterPageThatFailsKeepsTheConversationsLoaded() throws Exception {
        ForumConversationBoxFragment box = box(conversations(startForum("alice", "wonderland")));
        ForumServer.start(); // the server forgets the session, so the next page is refused
        box.listView.setSelection(box.listView.getCount() - 2);
        waitFor(() -> "Please sign in first.".equals(ShadowToast.getTextOfLatestToast()));
        // The 20 conversations already loaded stay, the list stays visible and the empty view
        // stays hidden.
        assertEquals(20, box.adapter.getCount());
        assertTrue(box.listView.isShown());
        assertFalse(box.emptyView.isShown());
    }

    @Test
    public void aWhiteActionBarGetsGreyIconsOnTheAccountAndTheConversations() throws Exception {
        // The color is set before startForum so both the main toolbar and the conversation toolbar
        // are built against a white action bar.
        app().themeManager.getTheme().ActionBarBgColor = "#FFFFFF";
        MainActivity main = startForum("alice", "wonderland");
        ForumConversationActivity activity = conversations(main);
        for (Toolbar bar : new Toolbar[] {main.findViewById(R.id.toolbar), activity.findViewById(androidx.appcompat.R.id.action_bar)}) {
            MenuItem refresh = bar.getMenu().findItem(R.id.menu_refresh);
            // The tint is read by reflection from the mTint field of the icon's constant state.
            ColorStateList tint = ReflectionHelpers.getField(refresh.getIcon().getConstantState(), "mTint");
            assertEquals(app().getColor(R.color.grey600), tint.getDefaultColor());
        }
    }

    @Test
    public void conversationsOfAMemberWithNoneShowTheEmptyView() throws Exception {
        ForumConversationBoxFragment box = box(conversations(startForum("erin", "explorer")));
        assertTrue(box.emptyView.isShown());
        assertFalse(box.listView.isShown());
    }

    @Test
    public void aTapOpensTheConversation() throws Exception {
        // Position 2 is the third conversation, "Welcome back" from bob. Tapping it opens an
        // AlertDialog whose message begins with the author line.
        box(conversations(startForum("alice", "wonderland"))).listView.performItemClick(null, 2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Welcome back", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("bob\n"));
    }

    @Test
    public void conversationsRefreshFromTheFirstPage() throws Exception {
        ForumConversationActivity activity = conversations(startForum("alice", "wonderland"));
        ForumConversationBoxFragment box = box(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // The adapter is cleared at once by the refresh. Only then does box wait for the first
        // page to reload, with page reset to 0.
        assertEquals(0, box.adapter.getCount());
        assertEquals(20, box(activity).adapter.getCount());
        assertEquals(0, box.page);
    }

    @Test
    public void newConversationWhileSignedOutGoesToSignIn() throws Exception {
        MainActivity main = startForum("alice", "wonderland");
        ForumConversationActivity activity = conversations(main);
        // Signing out on MainActivity leaves the conversation screen open, and its next
        // new-conversation tap must start sign-in instead.
        signOut(main);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        startNext(activity, ForumSignInActivity.class);
    }

    @Test
    public void newConversationWhileSignedInSendsAndTheListReloads() throws Exception {
        ForumConversationActivity activity = conversations(startForum("carol", "singer"));
        ForumConversationBoxFragment box = box(activity);
        shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 8 is the request code for writing a new conversation.
        assertEquals(8, started.requestCode);
        Activity write = Robolectric.buildActivity(ForumNewConversationActivity.class, started.intent).setup().get();
        type(write, R.id.recipient, "dave");
        type(write, R.id.subject, "Choir practice");
        type(write, R.id.body, "Thursday at seven?");
        write.findViewById(R.id.send).performClick();
        waitFor(write::isFinishing);
        // The compose screen finishes with result code 1 rather than RESULT_OK, and that same code
        // is handed back to the box.
        assertEquals(1, shadowOf(write).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 1, null);
        waitFor(() -> box.adapter.getCount() > 0 && box.adapter.getItem(0).title.equals("Choir practice"));
        // The conversation just sent shows its time of day in the third text, where older rows
        // show their date.
        assertEquals(DateFormat.getTimeFormat(app()).format(box.adapter.getItem(0).date), texts(box.adapter.getView(0, null, null)).get(2));
    }
}
