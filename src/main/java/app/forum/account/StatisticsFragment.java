/*
 * Shows a forum account's statistics as a card list that is loaded off the main thread. onCreate
 * caches the ApplicationContext, which the layout choice, the menu and the task all read, so it
 * must run before the other callbacks. onActivityCreated reads the module id, looks up the
 * account, hides both the card and the empty view, and starts a StatisticsLoadTask. That task
 * shows the progress bar, fetches statistics, and then on the main thread turns each non-null
 * count into a row of a StatisticsCardList, or shows the empty view plus any server message. The
 * refresh menu item and request code 111 start a new task.
 */
package app.forum.account;

import android.content.Context;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.phone.shop.app.R;

import app.core.model.StatisticRow;
import app.core.model.forum.ForumAccount;
import app.core.model.forum.StatisticsData;
import app.core.util.ColorUtils;
import app.core.util.ErrorLogger;
import app.core.net.ForumClient.ResultWrapper;
import app.core.util.BackgroundTask;
import app.core.util.MenuIconTinter;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class StatisticsFragment extends Fragment {

    /**
     * Set in onCreate and read by the theme checks, the forum manager calls and the card classes.
     */
    public ApplicationContext appContext;
    /**
     * Most recent task; the refresh item checks its status to avoid starting a second load while
     * one is unfinished.
     */
    public StatisticsLoadTask loadTask;
    /**
     * Keys both the account lookup and every forumManager call made by the task.
     */
    public long moduleId;
    /**
     * Looked up once; its statsData being null decides whether the task loads data before asking
     * for statistics.
     */
    public ForumAccount account;
    /**
     * Hidden until a load produces at least one row.
     */
    public CardViewNative statsCard;
    public TextView emptyView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when ARG_MODULE_ID is absent, so a missing argument silently
        // means module 0.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumManager.getForumAccount(this.moduleId);
        // Both views are found through the activity's view tree rather than this fragment's root
        // view.
        statsCard = getActivity().findViewById(R.id.card_statistics_stats);
        // Both start hidden so neither shows during the first load; onPostExecute decides which
        // becomes visible.
        statsCard.setVisibility(View.GONE);
        emptyView = getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        loadTask = new StatisticsLoadTask();
        loadTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 111 reloads without checking whether an earlier task is still running, and
        // replaces the loadTask reference.
        if (requestCode == 111) {
            loadTask = new StatisticsLoadTask();
            loadTask.execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this Android never calls onCreateOptionsMenu, and the refresh item would not
        // exist.
        this.setHasOptionsMenu(true);
        // The cast assumes the application object is an ApplicationContext.
        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);

        try {
            MenuItem item_refresh = menu.findItem(R.id.menu_refresh);
            // The drawable is the same in both branches; only the tint differs, white when the
            // action bar's contrast colour is white and grey600 otherwise.
            if (ColorUtils.getContrastColor(appContext.themeManager.getTheme().ActionBarBgColor) == Color.WHITE) {
                item_refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item_refresh, android.R.color.white);
            } else {
                item_refresh.setIcon(R.drawable.refresh);
                MenuIconTinter.tint(appContext, item_refresh, R.color.grey600);
            }
        } catch (Exception ex) {
            // A failure while tinting is logged, and the inflated menu is kept.
            ErrorLogger.log(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is picked by theme; the card row and header colours below follow the same
        // check.
        if (appContext.themeManager.isDarkTheme()) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            // The tap is ignored while the last task exists and has not reached FINISHED.
            if (loadTask != null && loadTask.getStatus() != BackgroundTask.TaskStatus.FINISHED) {
                // do nothing
            } else {
                loadTask = new StatisticsLoadTask();
                loadTask.execute();
            }
        }
        // Returns the superclass result, so the refresh tap is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.setMenuVisibility(true);
    }

    public final void fadeOutProgress() {
        try {
            // Once the view is destroyed there is no progress bar to animate.
            if (getView() == null) {
                return;
            }
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            Animation animFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
            // The animation by itself does not change the bar's visibility, so the listener sets
            // it to GONE when the fade ends.
            animFadeOut.setAnimationListener(new FadeOutListener(progressBar));
            progressBar.startAnimation(animFadeOut);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    public final void showProgress() {
        try {
            // There is no null check here; if getView() is null, the exception is caught and
            // logged.
            ProgressBar progressBar = getView().findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Hides the given progress bar when the fade-out animation finishes; the start and repeat
     * callbacks do nothing.
     */
    public class FadeOutListener implements Animation.AnimationListener {
        public ProgressBar bar;

        public FadeOutListener(ProgressBar bar) {
            this.bar = bar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            bar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Runs the statistics fetch with no parameters and no progress updates, and delivers the
     * result wrapper to the main thread.
     */
    public class StatisticsLoadTask extends BackgroundTask<Void, Void, ResultWrapper<StatisticsData>> {

        @Override
        public void onPreExecute() {
            showProgress();
        }

        @Override
        public ResultWrapper<StatisticsData> doInBackground(Void... params) {
            try {
                // get data if need refresh
                if (account.statsData == null)
                    appContext.forumManager.loadStatsData(moduleId);
                return appContext.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            // Reached only after an exception; onPostExecute treats null as a failure that shows
            // no toast.
            return null;
        }

        @Override
        public void onPostExecute(ResultWrapper<StatisticsData> result) {
            // If the fragment is detached, getString and the views cannot be used, so the result
            // is dropped and the progress bar is left as it is.
            if (!isAdded())
                return;

            if (result != null && result.success == true && result.data != null) {
                // Uses the default locale's grouping; in a US locale, 12345 becomes "12,345".
                DecimalFormat formatter = new DecimalFormat();
                // Rows keep a fixed order: threads, posts, members, active members, online,
                // guests. A null count is skipped, not shown as zero.
                List<StatisticRow> itemsList = new ArrayList<>();
                // add total threads
                if (result.data.totalThreads != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_threads);
                    row.value = formatter.format(result.data.totalThreads);
                    itemsList.add(row);
                }
                // add total posts
                if (result.data.totalPosts != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_posts);
                    row.value = formatter.format(result.data.totalPosts);
                    itemsList.add(row);
                }
                // add total members
                if (result.data.totalMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_members);
                    row.value = formatter.format(result.data.totalMembers);
                    itemsList.add(row);
                }
                // add active members
                if (result.data.activeMembers != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.active_members);
                    row.value = formatter.format(result.data.activeMembers);
                    itemsList.add(row);
                }
                // add total online
                if (result.data.totalOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.total_online);
                    row.value = formatter.format(result.data.totalOnline);
                    itemsList.add(row);
                }
                // add guest online
                if (result.data.guestOnline != null) {
                    StatisticRow row = new StatisticRow();
                    row.label = getString(R.string.guest_online);
                    row.value = formatter.format(result.data.guestOnline);
                    itemsList.add(row);
                }

                if (itemsList.size() > 0) {
                    // A fresh card is built on every load, and setItems runs init with the new
                    // rows.
                    StatisticsCardList statsCardList = new StatisticsCardList(appContext);
                    statsCardList.setItems(itemsList);
                    // The card is set only the first time. Later loads pass the new list through
                    // replaceCard instead.
                    if (statsCard.getCard() == null)
                        statsCard.setCard(statsCardList);
                    else
                        statsCard.replaceCard(statsCardList);
                    statsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    // The call succeeded, but every count was null, so nothing can be shown.
                    statsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }

            } else {
                // Reached when the result is null, unsuccessful or has no data.
                statsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // A toast appears only for a non-null result with a non-empty message.
                if (result != null) {
                    String msg = result.message;
                    if (msg != null && msg.length() > 0) {
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                    }
                }
            }

            // Runs on every path that gets past the isAdded check, so the spinner always fades
            // after a load.
            fadeOutProgress();
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }

    }

    /**
     * A card whose children are built from items; setItems must run before init, because
     * initChildren iterates items.
     */
    public class StatisticsCardList extends it.gmariotti.cardslib.library.prototypes.CardWithList {

        /**
         * Rebuilt on each initChildren call and returned to the card library as its child list.
         */
        public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> rows;

        public StatisticsCardList(Context context) {
            super(context);
        }

        @Override
        public int getChildLayoutId() {
            // Child row layout chosen by the same dark/light theme check as the fragment layout.
            if (appContext.themeManager.isDarkTheme())
                return R.layout.forum_statistics_cardwithlist_item_dark;
            else
                return R.layout.forum_statistics_cardwithlist_item_light;
        }

        @Override
        public it.gmariotti.cardslib.library.internal.CardHeader initCardHeader() {
            // The header title comes from a string resource; imageUrl is left unset here, so the
            // header icon is hidden.
            HeaderCard headerCard = new HeaderCard(getContext());
            headerCard.setTitle(getString(R.string.statistics));
            return headerCard;
        }

        @Override
        public List<it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject> initChildren() {
            // Each StatisticRow becomes one row object carrying its label, its formatted value and
            // the same fixed icon.
            rows = new ArrayList<>();

            for (StatisticRow item : items) {
                StatisticRowItem stat = new StatisticRowItem(this);
                stat.label = item.label;
                stat.value = item.value;
                stat.iconRes = R.drawable.label_variant_outline;
                rows.add(stat);
            }

            return rows;
        }

        @Override
        public void initCard() {
        }

        @Override
        public View setupChildView(int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject object, View convertView, ViewGroup parent) {
            // convertView is expected to come from the getChildLayoutId layout, which holds these
            // three IDs.
            TextView label = convertView.findViewById(R.id.row_label);
            TextView value = convertView.findViewById(R.id.row_value);
            ImageView ico = convertView.findViewById(R.id.icon);
            // Every row built in initChildren is a StatisticRowItem, so this cast holds for rows from this
            // card.
            StatisticRowItem item = (StatisticRowItem) object;
            label.setText(item.label);
            // Values longer than 20 characters are cut to their first 19 plus "..."; a
            // 25-character value shows as 22 characters. Tapping the row shows the full value.
            if (item.value.length() > 20)
                value.setText(item.value.substring(0, 19) + "...");
            else
                value.setText(item.value);
            ico.setImageResource(item.iconRes);
            // Tinting the icon with the value's text colour makes it follow the theme-specific row
            // layout.
            ico.setColorFilter(value.getCurrentTextColor());

            return convertView;
        }

        /**
         * Filled by setItems and read only by initChildren.
         */
        public List<StatisticRow> items;

        /**
         * items is assigned before init runs.
         */
        public void setItems(List<StatisticRow> items) {
            this.items = items;
            this.init();
        }

        public class StatisticRowItem extends it.gmariotti.cardslib.library.prototypes.CardWithList.DefaultListObject {
            public String label;
            public String value;
            public int iconRes;

            public StatisticRowItem(it.gmariotti.cardslib.library.internal.Card parentCard) {
                super(parentCard);
                // Each row wires its own click listener when it is constructed.
                this.initClickListener();
            }

            public final void initClickListener() {
                this.setOnItemClickListener(new it.gmariotti.cardslib.library.prototypes.CardWithList.OnItemClickListener() {

                    @Override
                    public void onItemClick(LinearListView fatherCardLayout, View cardView, int position, it.gmariotti.cardslib.library.prototypes.CardWithList.ListObject object) {
                        StatisticRowItem item = (StatisticRowItem) object;
                        // The toast shows the untruncated value, which setupChildView may have
                        // shortened.
                        Toast.makeText(appContext, item.value, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }

        public class HeaderCard extends it.gmariotti.cardslib.library.internal.CardHeader {

            /**
             * When null or empty, setupInnerViewElements hides the header icon.
             */
            public String imageUrl;

            public HeaderCard(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public void setupInnerViewElements(ViewGroup parent, View view) {
                if (view != null) {
                    SimpleDraweeView headerIco = view.findViewById(R.id.card_header_ico);
                    if (headerIco != null) {
                        if (TextUtils.isEmpty(imageUrl)) {
                            headerIco.setVisibility(View.GONE);
                        } else {
                            try {
                                Uri uri = Uri.parse(imageUrl);
                                // Loads the image with Fresco and animation autoplay turned off,
                                // reusing the view's previous controller; a parse or build failure
                                // is logged and the icon keeps its prior state.
                                headerIco.setController(com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).build()).setAutoPlayAnimations(false).setOldController(headerIco.getController()).build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }
                    TextView title = view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the text passed to setTitle in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.themeManager.isDarkTheme()) {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
