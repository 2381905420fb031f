/*
 * Robolectric tests that open each screen reached from the account card and read its loaded list
 * through rows(). rows() also asserts that the empty line is shown exactly when no rows exist.
 * Expected dates are formatted at test time with the device DateFormat, so they follow the
 * Robolectric locale rather than fixed strings. Sign-up completes like sign-in: the started
 * activity is built from the recorded intent, and its result is passed back to MainActivity.
 */
package app.forum.account;

import static app.forum.account.ForumTests.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.*;
import com.appyet.metadata.MetadataModule;
import com.phone.shop.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;

import app.core.net.ForumClient;

/** The screens the account card opens: profile, people, messages and sign-up (search is with the account tests). */
@RunWith(RobolectricTestRunner.class)
public class ForumScreensTest {

    /**
     * The month is 1-based and reduced by one because GregorianCalendar months count from 0, so
     * date(2021, 3, 14, 10, 0) is 14 March 2021. Only the date format is applied, so hour and
     * minute never appear in the text.
     */
    static String date(int year, int month, int day, int hour, int minute) {
        return DateFormat.getDateFormat(app()).format(new GregorianCalendar(year, month - 1, day, hour, minute).getTime());
    }

    @Test
    public void profileShowsTheMembersPostsAndJoinDateOrTheServersRefusal() throws Exception {
        MainActivity activity = startForum("alice", "wonderland");
        click(openAccount(activity), "Profile");
        ForumProfileActivity profile = startNext(activity, ForumProfileActivity.class);
        assertEquals(Arrays.asList("alice", "Posts: 5", "Joined " + date(2021, 3, 14, 10, 0)), rows(profile));
        // Copying the profile intent keeps the module and user id extras. Only the name changes,
        // to one the server answers with a refusal toast.
        Intent nobody = new Intent(profile.getIntent()).putExtra("ARG_USER_NAME", "zed");
        assertEquals(Collections.emptyList(), rows(Robolectric.buildActivity(ForumProfileActivity.class, nobody).setup().get()));
        assertEquals("No member named zed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void peopleListsTheMembersSignedInNow() throws Exception {
        MainActivity activity = startForum("alice", "wonderland");
        openAccount(activity);
        click(activity.findViewById(R.id.card_forum), "People");
        for (MetadataModule module : app().metadata.MetadataModules) {
            // carol signs in directly through a ForumClient on this module's forum URL, after the
            // People click but before the screen is built. The list must then show two members.
            if (module.Id == MODULE) new ForumClient(module.ForumUrl).call("login", ForumClient.bytes("carol"), ForumClient.bytes("singer"));
        }
        assertEquals(Arrays.asList("alice", "carol"), rows(startNext(activity, ForumPeopleActivity.class)));
    }

    @Test
    public void messagesListTheInboxNewestFirstOrTheEmptyLine() throws Exception {
        MainActivity activity = startForum("alice", "wonderland");
        click(openAccount(activity), "Messages");
        ForumMessageActivity inbox = startNext(activity, ForumMessageActivity.class);
        // Here the month goes straight to GregorianCalendar, so 1 means February, matching
        // date(2024, 2, 3, 16, 20) below.
        String time = DateFormat.getTimeFormat(app()).format(new GregorianCalendar(2024, 1, 3, 16, 20).getTime());
        assertEquals(Arrays.asList("Thanks for the help\ndave, " + date(2024, 2, 3, 16, 20) + " " + time),
                rows(inbox).subList(0, 1));
        // Only the start of the second and third rows is checked, so their times need no
        // computing.
        assertTrue(rows(inbox).get(1).startsWith("Meet-up in March\ncarol, "));
        assertTrue(rows(inbox).get(2).startsWith("Your post was moved\nbob, "));
        assertEquals(3, rows(inbox).size());
        // Switching the signed-in member to erin and rebuilding from the same intent shows a
        // member whose inbox is empty.
        app().forumManager.signIn("erin", "explorer");
        ForumMessageActivity none = Robolectric.buildActivity(ForumMessageActivity.class, inbox.getIntent()).setup().get();
        assertEquals(Collections.emptyList(), rows(none));
        assertEquals("No messages", none.empty.getText().toString());
    }

    @Test
    public void signUpRefusesAnEmptyFieldAndATakenNameThenSignsTheNewMemberIn() throws Exception {
        MainActivity activity = startForum(null, null);
        click(openAccount(activity), "Sign up");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        ForumSignUpActivity signUp = Robolectric.buildActivity(ForumSignUpActivity.class, started.intent).setup().get();
        type(signUp, R.id.user_name, "bob");
        type(signUp, R.id.password, "secret");
        // The email is still empty here, so the form must be refused with the standard error
        // message.
        signUp.findViewById(R.id.sign_in).performClick();
        waitFor(() -> signUp.getString(R.string.standard_error_message).equals(ShadowToast.getTextOfLatestToast()));
        type(signUp, R.id.email, "frank@example.org");
        signUp.findViewById(R.id.sign_in).performClick();
        // With every field filled but the name bob already existing, the refusal comes from the
        // server and the screen stays open.
        waitFor(() -> "The user name bob is taken.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(signUp.isFinishing());
        // Only the name changes; the password and email typed earlier stay in their fields.
        type(signUp, R.id.user_name, "frank");
        signUp.findViewById(R.id.sign_in).performClick();
        waitFor(signUp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        waitFor(() -> texts(activity.findViewById(R.id.card_account)).equals(
                Arrays.asList("frank", "Messages", "Conversations", "Profile", "Sign out")));
    }
}
