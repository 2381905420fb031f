/*
 * Shows a forum module's account screen as two cards: one lists account actions that depend on
 * whether the user is signed in, the other lists forum extras such as people and statistics.
 * onActivityCreated reads the module id, looks up its ForumAccount, hides both cards and starts
 * LoadAccountTask. That task loads any missing forum info or user, signing in with stored
 * credentials first if there is no session, and then builds fresh cards and shows them. Row clicks
 * open forum activities tagged with ARG_MODULE_ID, and signing out clears the user and stored
 * credentials before reloading. The options menu adds a refresh action and, inside MainActivity, a
 * search view that opens ForumSearchActivity.
 */
package app.forum.account;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.model.forum.ForumAccount;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumConversationActivity;
import com.appyet.activity.forum.ForumMessageActivity;
import com.appyet.activity.forum.ForumPeopleActivity;
import com.appyet.activity.forum.ForumProfileActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSettingsActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.activity.forum.ForumSignUpActivity;
import com.appyet.activity.forum.ForumStatisticsActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.phone.shop.app.R;

import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the SearchView listeners so that setupSearchView can register the fragment itself.
 * The inner cards and tasks read the fields below through ForumAccountFragment.this, so they share
 * one account, one module id and one pair of card views.
 */
public class ForumAccountFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * Application-wide context that supplies themeManager, forumManager and preferences. It is set
     * in onCreate, before onCreateView first reads the theme from it.
     */
    public ApplicationContext context;
    /**
     * Looked up through the activity in onActivityCreated and hidden there until LoadAccountTask
     * puts a card into it and makes it visible.
     */
    public CardViewNative accountCard;
    public CardViewNative extrasCard;
    /**
     * Looked up once per onActivityCreated. Each card reads sign-in state and feature flags from
     * this object at the moment it is built, so rebuilding a card picks up any later change.
     */
    public ForumAccount account;
    /**
     * Read from the ARG_MODULE_ID argument and passed to every activity this screen opens and to
     * every forumManager call.
     */
    public long moduleId;
    /**
     * The task started most recently. Only the refresh menu action checks its status before
     * starting another; onActivityCreated and onActivityResult start a new task unconditionally.
     */
    public LoadAccountTask loadTask;
    /**
     * Assigned only when the search item is shown, which needs search or sign-in and a
     * MainActivity host; otherwise it stays null.
     */
    public SearchView searchView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu makes the fragment receive onCreateOptionsMenu and
        // onOptionsItemSelected.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Chooses the dark or light root layout. Both must contain the progress bar and the two
        // card ids that later lookups expect.
        if (context.themeManager.isDarkTheme())
            return inflater.inflate(R.layout.forum_account_dark, null);
        else
            return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments must be present. If the key is missing, getLong returns 0, and that value is
        // used as the module id.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = context.forumManager.getForumAccount(moduleId);

        // Found through the activity rather than getView, so these ids must be unique across the
        // whole activity's views.
        accountCard = getActivity().findViewById(R.id.card_account);
        // Hidden so that nothing shows before the first load. onPostExecute makes both cards
        // visible again.
        accountCard.setVisibility(CardViewNative.GONE);

        extrasCard = getActivity().findViewById(R.id.card_forum);
        extrasCard.setVisibility(CardViewNative.GONE);

        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload. The result code and data are ignored, so a
        // cancelled result reloads too.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes this fragment's menu items visible again each time it resumes.
        setMenuVisibility(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            final MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // Stored in a field so that onQueryTextSubmit can collapse the expanded search view
            // after it launches a search.
            searchItem = menu.findItem(R.id.menu_search);
            // Search is offered when the account allows it or the user is signed in, and only
            // inside MainActivity. The refresh item is never hidden here, but its icon is tinted
            // only on the MainActivity path.
            if (account.isSearchEnabled() || account.isSignedIn()) {
                if (getActivity() instanceof MainActivity) {
                    searchItem.setVisible(true);
                    searchView = (SearchView) searchItem.getActionView();
                    setupSearchView();
                    // A dark action bar (contrast color white) gets white icons; a light one gets
                    // grey600.
                    if (ColorUtils.getContrastColor(context.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                        refreshItem.setIcon(R.drawable.refresh);
                        MenuIconTinter.tint(context, refreshItem, android.R.color.white);
                        searchItem.setIcon(R.drawable.magnify);
                        MenuIconTinter.tint(context, searchItem, android.R.color.white);
                    } else {
                        refreshItem.setIcon(R.drawable.refresh);
                        MenuIconTinter.tint(context, refreshItem, R.color.grey600);
                        searchItem.setIcon(R.drawable.magnify);
                        MenuIconTinter.tint(context, searchItem, R.color.grey600);
                    }
                } else {
                    searchItem.setVisible(false);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (final Exception ex) {
            // An exception such as a null account is only logged. The menu keeps whatever
            // visibility the menu resource gives its items.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Starts a reload only when no task exists or the last one has finished. For
                // example, a second tap while a load is still running does nothing. The superclass
                // result is returned afterwards, so a refresh does not mark the event as handled
                // here.
                if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the progress bar visible. If the view is gone, getView() returns null and the
     * resulting exception is only logged.
     */
    public final void showProgress() {
        try {
            final ProgressBar progress = getView().findViewById(R.id.progress);
            progress.setVisibility(ProgressBar.VISIBLE);
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void fadeOutProgress() {
        try {
            // The view can already be destroyed when a task finishes, so the fade is skipped in
            // that case.
            if (getView() != null) {
                final ProgressBar progress = getView().findViewById(R.id.progress);
                final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A view animation does not change the view's real visibility. Without this
                // listener setting GONE, the bar would show again once the fade ends.
                anim.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(anim);
            }
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the given bar when the fade-out ends. The start and repeat callbacks do nothing.
     */
    public class HideProgressListener implements Animation.AnimationListener {
        public ProgressBar bar;

        public HideProgressListener(final ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            bar.setVisibility(ProgressBar.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Loads whatever account data is missing and then rebuilds both cards. onPreExecute shows the
     * progress bar, and onPostExecute fades it out after the cards are in place.
     */
    public class LoadAccountTask extends BackgroundTask<Void, Void, Boolean> {
        public LoadAccountTask() {
        }

        @Override
        public void onPreExecute() {
            showLoading(ForumAccountFragment.this);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                if (getAccount(ForumAccountFragment.this).forumInfo == null) {
                    context.forumManager.loadForumInfo(moduleId);
                }

                // Check Forum User Info
                if (getAccount(ForumAccountFragment.this).user == null) {
                    // Check Forum SID
                    if (!context.forumManager.hasSession()) {
                        // After a sign-out both stored values were set to null, and they are
                        // passed to signIn as they are.
                        String username = context.preferences.getForumUserName(getAccount(ForumAccountFragment.this));
                        String password = context.preferences.getForumPassword(getAccount(ForumAccountFragment.this));
                        context.forumManager.signIn(username, password);
                    }

                    context.forumManager.loadUser(moduleId);
                }

                return true;
            } catch (final Exception ex) {
                ErrorLogger.log(ex);
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean b) {
            // Stops if the fragment is no longer attached, because the cards call getString, which
            // throws on a detached fragment.
            if (!isAdded()) return;
            // A new card is built on every load. The first load uses setCard because the view has
            // no card yet; later loads use replaceCard on the card already there.
            final AccountCard cardAccount = new AccountCard(context);
            cardAccount.init();
            if (getAccountCard(ForumAccountFragment.this).getCard() == null) {
                getAccountCard(ForumAccountFragment.this).setCard(cardAccount);
            } else {
                getAccountCard(ForumAccountFragment.this).replaceCard(cardAccount);
            }
            getAccountCard(ForumAccountFragment.this).setVisibility(CardViewNative.VISIBLE);

            final ExtrasCard cardForum = new ExtrasCard(context);
            cardForum.init();
            if (getExtrasCard(ForumAccountFragment.this).getCard() == null) {
                getExtrasCard(ForumAccountFragment.this).setCard(cardForum);
            } else {
                getExtrasCard(ForumAccountFragment.this).replaceCard(cardForum);
            }
            getExtrasCard(ForumAccountFragment.this).setVisibility(CardViewNative.VISIBLE);

            // Fades out the progress bar only after both cards have been filled and shown.
            hideLoading(ForumAccountFragment.this);
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Card that lists account actions, with a header showing the user's name and avatar when they
     * are known.
     */
    public class AccountCard extends CardWithList {
        public List<CardWithList.ListObject> rows;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Both cards use the same themed item layouts, so setupChildView in each finds the
            // same row ids.
            if (context.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            final AccountHeader header = new AccountHeader(getContext());
            // The username and avatar are used only when the user is signed in and has a non-empty
            // name. Otherwise iconUrl stays null, and the header falls back to the themed default
            // avatar with the generic account title.
            if (getAccount(ForumAccountFragment.this).isSignedIn()
                    && !TextUtils.isEmpty(getAccount(ForumAccountFragment.this).user.userName)) {
                header.setTitle(getAccount(ForumAccountFragment.this).user.userName);
                header.iconUrl = getAccount(ForumAccountFragment.this).user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // The order of the rows follows the order of these checks. For example, signed out
            // with sign-up enabled gives Sign in and Sign up. Signed in with messages on and
            // conversations off gives Messages, Profile and Sign out.
            rows = new ArrayList<CardWithList.ListObject>();

            if (!getAccount(ForumAccountFragment.this).isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_in);
                // The action string is what the click handler compares with equals, so it must
                // match a branch there exactly.
                row.action = "SIGNIN";
                row.icon = R.drawable.account_outline;
                rows.add(row);
            }

            if (!getAccount(ForumAccountFragment.this).isSignedIn()
                    && getAccount(ForumAccountFragment.this).isSignUpEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.icon = R.drawable.account_outline;
                rows.add(row);
            }

            if (getAccount(ForumAccountFragment.this).isSignedIn()
                    && getAccount(ForumAccountFragment.this).isMessageEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.messages);
                row.action = "MESSAGE";
                row.icon = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (getAccount(ForumAccountFragment.this).isSignedIn()
                    && getAccount(ForumAccountFragment.this).isConversationEnabled()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.icon = R.drawable.message_text_outline;
                rows.add(row);
            }

            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.profile);
                row.action = "PROFILE";
                row.icon = R.drawable.account_outline;
                rows.add(row);
            }

            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.title = getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.icon = R.drawable.logout_variant;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int index, CardWithList.ListObject item, View convertView, ViewGroup parent) {
            // Assumes convertView is already inflated from the theme layout chosen in getChildLayoutId.
            TextView lbl = convertView.findViewById(R.id.row_label);
            // The cast below holds because initChildren only adds AccountRow objects. The icon is
            // tinted with the value text's color so that it follows the theme's text color.
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            AccountRow row = (AccountRow) item;
            lbl.setText(row.title);
            value.setText(row.value);
            icon.setImageResource(row.icon);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        /**
         * One row of the account card. title, icon and action are set in initChildren, and action
         * chooses what a click does.
         */
        public class AccountRow extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int icon;
            public String action;

            public AccountRow(it.gmariotti.cardslib.library.internal.Card cardp) {
                super(cardp);
                // Each row registers its own click listener as soon as it is constructed.
                bindClickHandler();
            }

            public final void bindClickHandler() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    // Opens the screen that belongs to the clicked row
                    @Override
                    public void onItemClick(LinearListView parent, View v, int position, CardWithList.ListObject item) {
                        // Dispatches on the row's action string. An action with no matching branch
                        // does nothing.
                        AccountRow row = (AccountRow) item;

                        if (row.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (row.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                            // Settings
                        } else if (row.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                            // People
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                            // Profile
                        } else if (row.action.equals("PROFILE")) {
                            // Sign-in is checked again at click time, because the state can change
                            // after the card was built.
                            if (getAccount(ForumAccountFragment.this).isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", getAccount(ForumAccountFragment.this).user.userName);
                                intent.putExtra("ARG_USER_ID", getAccount(ForumAccountFragment.this).user.userId);
                                getActivity().startActivity(intent);
                            }
                            // Sign In
                        } else if (row.action.equals("SIGNIN")) {
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the activity, so the request codes 3 here and 7 for
                            // sign-up go to the host activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                            // Sign Up
                        } else if (row.action.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(intent, 7);
                            // Sign Out
                        } else if (row.action.equals("SIGNOUT")) {
                            // Asks for confirmation before signing out. The No button only
                            // dismisses the dialog.
                            new MaterialAlertDialogBuilder(getActivity())
                                    // set alert dialog icon
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    // set alert dialog message
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    // set pos button click listener
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clears the in-memory user and then both stored
                                            // credentials, so a later load finds no user and signs
                                            // in with null values. The host is cast to
                                            // MainActivity, so this handler needs that host.
                                            getAccount(ForumAccountFragment.this).user = null;
                                            context.preferences.setForumUserName(getAccount(ForumAccountFragment.this), null);
                                            context.preferences.setForumPassword(getAccount(ForumAccountFragment.this), null);
                                            new RefreshTask().execute();
                                            ((MainActivity) getActivity()).reloadModule(true, false, moduleId);
                                        }
                                    }).setNegativeButton(getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        /**
         * Header for the account card. It uses the shared header layout and shows either the
         * avatar at iconUrl or a themed default avatar.
         */
        public class AccountHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String iconUrl;

            public AccountHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View convertView) {

                // The card library can pass a null view, and in that case there is nothing to
                // bind.
                if (convertView == null) return;

                SimpleDraweeView icon = convertView.findViewById(R.id.card_header_ico);
                if (icon != null) {
                    try {
                        if (TextUtils.isEmpty(iconUrl)) {
                            if (context.themeManager.isDarkTheme()) {
                                // Fresco loads the drawable resource. setOldController lets it
                                // reuse the existing controller, and animated images are not
                                // auto-played, so only their first frame shows.
                                icon.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                        .setAutoPlayAnimations(false).setOldController(icon.getController()).build());
                            } else {
                                icon.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                        .setAutoPlayAnimations(false).setOldController(icon.getController()).build());
                            }
                        } else {
                            icon.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                    .setAutoPlayAnimations(false).setOldController(icon.getController()).build());
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                //extra title text
                TextView titleView = convertView.findViewById(R.id.card_header_title);
                if (titleView != null) {
                    // mTitle holds what initCardHeader passed to setTitle. The title color is
                    // chosen from the theme.
                    titleView.setText(mTitle);
                    if (context.themeManager.isDarkTheme()) {
                        titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Card that lists forum-wide screens. Its rows depend only on feature flags, not on sign-in.
     */
    public class ExtrasCard extends CardWithList {
        public List<CardWithList.ListObject> rows;

        public ExtrasCard(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            if (context.themeManager.isDarkTheme())
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        @Override
        public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            final ExtrasHeader header = new ExtrasHeader(getContext());
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        public List<CardWithList.ListObject> initChildren() {
            // With both flags off, the list is empty and the card is still made visible with only
            // its header.
            rows = new ArrayList<CardWithList.ListObject>();

            if (getAccount(ForumAccountFragment.this).isPeopleEnabled()) {
                ExtrasRow row = new ExtrasRow(this);
                row.title = getString(R.string.people);
                row.action = "PEOPLE";
                row.icon = R.drawable.account_outline;
                rows.add(row);
            }

            if (getAccount(ForumAccountFragment.this).isStatisticsEnabled()) {
                ExtrasRow row = new ExtrasRow(this);
                row.title = getString(R.string.statistics);
                row.action = "STATISTICS";
                row.icon = R.drawable.label_variant_outline;
                rows.add(row);
            }

            return rows;
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int index, CardWithList.ListObject item, View convertView, ViewGroup parent) {
            // Same binding as the account card. The cast holds because initChildren only adds
            // ExtrasRow objects.
            TextView lbl = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView icon = convertView.findViewById(R.id.icon);
            ExtrasRow row = (ExtrasRow) item;
            lbl.setText(row.title);
            value.setText(row.value);
            icon.setImageResource(row.icon);
            icon.setColorFilter(value.getCurrentTextColor());
            return convertView;
        }

        /**
         * One row of the extras card. Its action is matched in the click handler.
         */
        public class ExtrasRow extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int icon;
            public String action;

            public ExtrasRow(it.gmariotti.cardslib.library.internal.Card cardp) {
                super(cardp);
                bindClickHandler();
            }

            public final void bindClickHandler() {
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    // Opens the screen that belongs to the clicked row
                    @Override
                    public void onItemClick(LinearListView parent, View v, int position, CardWithList.ListObject item) {
                        // Only the STATISTICS and PEOPLE actions open a screen; any other value is
                        // ignored.
                        ExtrasRow row = (ExtrasRow) item;

                        if (row.action.equals("STATISTICS")) {
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (row.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }

        /**
         * Header for the extras card. It uses the same layout as the account header but hides the
         * icon view when it has no URL.
         */
        public class ExtrasHeader extends it.gmariotti.cardslib.library.internal.CardHeader {
            public String iconUrl;

            public ExtrasHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View convertView) {

                // With a null view there is nothing to bind.
                if (convertView == null) return;

                SimpleDraweeView icon = convertView.findViewById(R.id.card_header_ico);
                if (icon != null) {
                    try {
                        // ExtrasCard.initCardHeader never sets iconUrl, so on that card the header icon is
                        // always hidden.
                        if (TextUtils.isEmpty(iconUrl)) {
                            icon.setVisibility(SimpleDraweeView.GONE);
                        } else {
                            icon.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                    .setAutoPlayAnimations(false).setOldController(icon.getController()).build());
                        }
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }
                }

                //extra title text
                TextView titleView = convertView.findViewById(R.id.card_header_title);
                if (titleView != null) {
                    // Sets the title text from setTitle and colors it by theme, the same way the
                    // account header does.
                    titleView.setText(mTitle);
                    if (context.themeManager.isDarkTheme()) {
                        titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }
    }

    /**
     * Static helpers that the inner tasks and cards call with ForumAccountFragment.this to reach
     * the fragment's progress bar, account and card views.
     */
    public static void showLoading(ForumAccountFragment fragment) {
        fragment.showProgress();
    }

    public static void hideLoading(ForumAccountFragment fragment) {
        fragment.fadeOutProgress();
    }

    /**
     * Returns null until onActivityCreated has looked up the account.
     */
    public static ForumAccount getAccount(ForumAccountFragment fragment) {
        return fragment.account;
    }

    /**
     * Run after a sign-out. It refreshes the module's session, storing the result in refreshed,
     * and then calls refreshAll. Exceptions from doInBackground are not caught here.
     */
    public class RefreshTask extends BackgroundTask<Void, Void, Void> {
        public boolean refreshed;

        public RefreshTask() {
        }

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            refreshed = context.forumManager.refreshSession(moduleId);

            context.forumManager.refreshAll();

            return null;
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

        @Override
        public void onPostExecute(Void result) {
            try {
                // Only checks that the fragment is still attached; no UI is updated.
                if (!isAdded()) return;

            } catch (final Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    public static CardViewNative getExtrasCard(ForumAccountFragment fragment) {
        return fragment.extrasCard;
    }

    public static CardViewNative getAccountCard(ForumAccountFragment fragment) {
        return fragment.accountCard;
    }

    /**
     * Set in onCreateOptionsMenu and stays null until then, which is why onQueryTextSubmit checks
     * it before collapsing.
     */
    public MenuItem searchItem = null;

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // submit query
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        // Opens the search screen with the module id and the query text as typed. Returning true
        // tells SearchView that the submit was handled, so it does not start its own searchable
        // intent.
        getActivity().startActivity(intent);
        // collapse the SearchView
        if (searchItem != null && searchItem.isActionViewExpanded()) {
            searchItem.collapseActionView();
        }
        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView carry out its default close behavior.
        return false;
    }

    /**
     * Requires searchView to be set first. If it is null, the exception is logged and no listeners
     * are registered.
     */
    public final void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(getString(R.string.search));
            // Get the SearchView and set the searchable configuration
            SearchManager searchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
            if (searchManager != null) {
                // getSearchableInfo returns null when the host activity declares no searchable
                // configuration, and the null is passed on as it is.
                SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(info);
            }
            // The listeners are attached last, so a failure in any earlier step leaves the view
            // without them.
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (final Exception ex) {
            ErrorLogger.log(ex);
        }
    }
}
