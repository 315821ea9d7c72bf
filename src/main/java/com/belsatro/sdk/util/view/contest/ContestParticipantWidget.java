/*
 * Shows a contest's participants in a RecyclerView grid, topped by a tabbed header and backed by
 * pull-to-refresh, a swipe-vote overlay and an announcement view. Data arrives through setData,
 * either called directly or from the ContestDataLoader that loadSkinView builds, whose callback
 * onContestLoaded forwards to setData. setData triggers updateView, which sets header tab
 * visibility and the result filters, places the header at adapter position 0 and then calls
 * loadParticipants. loadParticipants picks either the pre-fetched list or a Realm query for the
 * selected sub-result group and hands it to applyParticipants, which sorts, limits and fills the
 * adapter. The shared state is contestData, participants, subResultGroup, loaded and columnCount,
 * and the loader is subscribed on attach and unsubscribed on detach or when it is replaced.
 */
package com.belsatro.sdk.util.view.contest;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import events.EventBus;
import events.WorkService;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.ContestConfig;
import com.belsatro.sdk.db.realm.model.contest.ContestResultGroup;
import com.belsatro.sdk.db.realm.model.contest.ParticipantResultGroup;
import com.belsatro.sdk.db.realm.model.contest.SubResultGroup;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.header.ContestHeaderLayout;
import com.belsatro.sdk.util.view.contest.header.ContestTabHeader;
import com.belsatro.sdk.util.view.contest.result.ContestResultsView;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import app.core.BelsatroSettings;

import app.contest2.VoteService;

import app.contest3.ContestHeaderView;
import contestlist.ParticipantAdapter;

import contest.request.FetchParticipantsRequest;

import app.resources2.ViewIds2;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

public class ContestParticipantWidget extends FrameLayout {

    /**
     * Copy of the list passed to setData; it is used as the adapter's source whenever no
     * sub-result group is selected, and it is also bound to the announcement view.
     */
    private final List participants = new ArrayList();
    /**
     * Built in a field initializer, so the widget's context must be an Activity; any other context
     * makes this cast throw during construction.
     */
    private final ParticipantAdapter adapter = new ParticipantAdapter((Activity) this.getContext());
    /**
     * Null means no result filter is active; the value is replaced asynchronously by
     * resultsFilterListener.
     */
    private SubResultGroup subResultGroup = null;
    private BelsatroContestData contestData;
    /**
     * Three states: it stays null until the first loadParticipants call, and that null is the only
     * signal used to detect the first load.
     */
    private Boolean loaded = null;
    private int columnCount;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup container;
    private RecyclerView recyclerView;
    private View emptyView;
    private ProgressBar progressBar;
    private ContestHeaderLayout headerView;
    private ContestHeaderView announcementView;
    private SwipeVoteView swipeVoteView;
    private ContestDataLoader skinView;

    {
        // Runs before the constructor body and gives a resource default; init overwrites it with
        // the width-based value from getColumnCount.
        this.columnCount = this.getResources().getInteger(R.integer.contest_column_count);
    }

    /**
     * On later calls the existing manager is reused and the first visible position is kept, so a
     * column change does not jump back to the top. On the first call the adapter creates the
     * manager and scrolling starts at 0; the cast assumes any manager already set is a
     * GridLayoutManager.
     */
    private void configureGrid() {

        GridLayoutManager layoutManager = (GridLayoutManager)this.recyclerView.getLayoutManager();
        int position;
        if (layoutManager != null) {
            position = layoutManager.findFirstVisibleItemPosition();
        } else {
            layoutManager = this.adapter.createLayoutManager(this.getContext(), this.columnCount);
            this.recyclerView.setLayoutManager(layoutManager);
            position = 0;
        }

        this.adapter.setColumnCount(this.columnCount);
        this.recyclerView.scrollToPosition(position);
        this.adapter.notifyDataSetChanged();
    }

    private void loadParticipants() {

        // do nothing if no data is set
        if (this.contestData == null) {
            return;
        }

        // on the first load of a finished contest with visible votes, jump to the results
        if (this.loaded == null && !this.contestData.isRunning() && !this.contestData.isVotesHidden()) {
            this.headerView.selectDefaultTab();
            // Position 0 holds the header that updateView inserts, so this scrolls to the row
            // below it.
            this.recyclerView.smoothScrollToPosition(1);
        }

        // mark that some data is loaded
        this.loaded = true;

        // check if loading results for a sub-group
        if (this.subResultGroup != null) {

            // make query to db
            final String subGroupId = this.subResultGroup.getSub_group_id();
            // The read runs synchronously and the result is copied into an ArrayList so that
            // Collections.sort can reorder it in place.
            List<BelsatroContestParticipant> data = BelsatroRealmHelper.read(realm -> queryParticipants(subGroupId, realm)).getData();

            if (data != null) {

                // sort the ranking data by unique voter counts
                Collections.sort(data, (a, b) -> compareByUniqueVoters(subGroupId, a, b));
            }

            // apply the fetched participants to the adapter
            this.applyParticipants(data);
        } else {

            // use the pre-fetched data
            this.applyParticipants(participants);
        }
    }

    private ArrayList queryParticipants(String subGroupId, Realm realm) {
        return new ArrayList(BelsatroContestParticipant.getContestParticipantsInSubGroup(realm, this.contestData.getContest_key(), subGroupId));
    }

    /**
     * Orders by unique voters for the given sub-group, largest first, and puts participants with a
     * result for the group ahead of those without. For example, if A has 12 voters and B has 5,
     * compareTo gives 1, the negation gives -1, and A comes first. If A has no result but B does,
     * the method returns 1 and B comes first.
     */
    private static int compareByUniqueVoters(String subGroupId, BelsatroContestParticipant a, BelsatroContestParticipant b) {
        ParticipantResultGroup resultA = null;

        // find result for group A
        for (ParticipantResultGroup group : a.getResultGroups()) {
            if (group.getSubGroupID().equals(subGroupId)) {
                resultA = group;
                break;
            }
        }

        ParticipantResultGroup resultB = null;

        // find result for group B
        for (ParticipantResultGroup group : b.getResultGroups()) {
            if (group.getSubGroupID().equals(subGroupId)) {
                resultB = group;
                break;
            }
        }

        // compare unique voters
        if (resultA != null && resultB != null) {
            return -1 * Integer.valueOf(resultA.getUniqueVoters()).compareTo(resultB.getUniqueVoters());
        }

        if (resultA == null && resultB == null) {
            return 0;
        }

        return resultA == null ? 1 : -1;
    }

    /**
     * The sort below reorders the passed list in place, so when it is the participants field the
     * pre-fetched order changes too.
     */
    private void applyParticipants(List participants) {

        // clear current items
        this.adapter.clearParticipants();

        // set the selected sub-result group
        this.adapter.setSubResultGroup(this.subResultGroup);

        if (participants != null) {

            int limitAmount = -1;
            if (this.contestData != null && this.contestData.getContest_config() != null) {
                limitAmount = this.contestData.getContest_config().getLimit_result_amount();
            }

            // figure out the sorting mode (none = -1)
            int orderResultsByField = -1;
            if (this.headerView.isFirstTabActive()) {
                orderResultsByField = 0;
            } else if (this.headerView.isThirdTabActive()) {
                orderResultsByField = 1;
            }

            VoteService.sortParticipants(this.contestData, participants, orderResultsByField);

            for (int i=0; i < participants.size(); i++) {

                // apply the limit unless the first tab is selected
                if (!this.headerView.isFirstTabActive() && limitAmount != -1 && i >= limitAmount) {
                    break;
                }

                // apply participants to adapter
                this.adapter.addParticipant((BelsatroContestParticipant)participants.get(i), orderResultsByField);
            }
        }

        // update footer visibility for the contest
        if (this.contestData != null) {
            // A stored next token for this contest means further pages exist, so the footer is
            // shown.
            this.adapter.setFooterVisible(BelsatroSettings.getCache().getNextToken(this.contestData.getContest_key()) != null);
        }

        // adapter no longer loading and update view
        this.adapter.setLoading(false);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Derives the column count from the participant column width and spacing dimensions instead of
     * the fixed integer resource.
     */
    private int getColumnCount() {

        Resources res = BelsatroSettings.getContext().getResources();

        return BelsatroSettings.getCache().getOptimalColumnCount(this.getContext(), res.getDimension(R.dimen.participant_column_width), res.getDimension(R.dimen.participant_column_spacing), 1.0f);
    }

    public ContestParticipantWidget(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Instance field initializers, including the listener fields declared further down, run
        // before this call, so init can register them.
        this.init(context);
    }

    /**
     * The header and announcement views are not part of the inflated layout; updateView hands them
     * to the adapter as header rows.
     */
    private void init(Context context) {

        this.headerView = new ContestHeaderLayout(this.getContext());

        this.headerView.setResultsFilterListener(this.resultsFilterListener);
        this.headerView.setTabHeaderSelectionListener(this.tabHeaderListener);

        this.announcementView = new ContestHeaderView(this.getContext());

        // init the layout
        LayoutInflater.from(context).inflate(R.layout.contest_participant_widget, this, true);

        this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.contest_participant_refresh);
        this.container = (ViewGroup) this.findViewById(R.id.contest_participant_container);
        // The recycler is looked up inside the SwipeRefreshLayout, which wraps it.
        this.recyclerView = (RecyclerView) this.swipeRefresh.findViewById(R.id.contest_participant_recycler);

        // setup swipe refresh
        this.swipeRefresh.setOnRefreshListener(this.refreshListener);
        BelsatroUtil.color().setupSwipeColors(this.swipeRefresh);

        ViewCompat.setTranslationZ(this.recyclerView, 1.0f);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setItemViewCacheSize(6);
        // Stable ids let the RecyclerView keep item views across the frequent notifyDataSetChanged
        // calls.
        this.adapter.setHasStableIds(true);
        this.adapter.setOnSubGroupSelectedListener(this::onSubGroupSelected);
        this.recyclerView.setAdapter(this.adapter);
        // The width-based count has to be set before configureGrid creates the layout manager.
        this.columnCount = this.getColumnCount();

        // resolve the empty view and the loading progress bar
        this.emptyView = this.findViewById(R.id.contest_participant_empty);
        this.progressBar = (ProgressBar) this.findViewById(R.id.contest_participant_progress);
        BelsatroUtil.color().setupSpinnerColorResource(this.progressBar, R.color.contest_spinner);

        // configure grid based on the determined columnCount
        this.configureGrid();
    }

    /**
     * The id is not used; the whole view is rebuilt from the current state.
     */
    private void onSubGroupSelected(String subResultId) {
        this.updateView();
    }

    /**
     * Loader callback: it applies the fresh data and stops the pull-to-refresh spinner.
     */
    private void onContestLoaded(BelsatroContestData contestData, List participants) {
        this.setData(contestData, participants);
        this.setRefreshing(false);
    }

    /**
     * The code and message are ignored; the adapter leaves its loading state and a generic toast
     * is shown.
     */
    private void onSkinError(int errorCode, String errorMessage) {
        this.adapter.setLoading(false);
        Toast.makeText(BelsatroSettings.getContext(), R.string.contest_load_error, Toast.LENGTH_SHORT).show();
        this.adapter.notifyDataSetChanged();
        this.setRefreshing(false);
    }

    private final ContestTabHeader.OnSelectionListener tabHeaderListener = this::onTabHeaderSelected;

    /**
     * Rebuilds the view first so that the tab's content is refreshed against the updated adapter.
     */
    private void onTabHeaderSelected(int targetTabIndex) {
        this.updateView();
        this.headerView.refreshTabContent();
    }

    /**
     * The sub-group lookup runs in an asynchronous Realm transaction. The list is reloaded after
     * it whether or not the transaction succeeded, so a failed lookup leaves the previous
     * subResultGroup in effect.
     */
    private final ContestResultsView.ResultSelectionListener resultsFilterListener = (resultGroupId, subResultId, selected) -> {

        BelsatroRealmHelper.read(realm -> {

            // check selection status
            if (selected && this.contestData != null) {

                // find the sub-result group by the given id
                this.subResultGroup = SubResultGroup.getSingleSubResultGroup(realm, this.contestData.getContest_key(), subResultId);
            } else {
                this.subResultGroup = null;
            }
        }).onAfterTransaction(isSuccess -> {

            // refresh the participants list
            this.loadParticipants();

            this.adapter.notifyDataSetChanged();
        }).runTransactionAsync();
    };

    public void resetHeader() {
        this.headerView.resetTabs();
    }

    public void setEmptyVisible(boolean visible) {
        this.emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Order matters: tab visibility and filters are set before the header is inserted, and the
     * swipe overlay is swapped before participants are loaded.
     */
    public void updateView() {

        // remove all possible views from the adapter
        if (this.contestData == null) {
            this.adapter.setLoading(false);
            this.adapter.clearParticipants();
            this.adapter.notifyDataSetChanged();
            return;
        }

        // check if the contest is simply announced
        if (BelsatroContestData.ContestState.getContestState(this.contestData) == BelsatroContestData.ContestState.ANNOUNCED) {

            this.adapter.clearParticipants();
            this.adapter.clearHeaders();
            this.headerView.selectDefaultTab();

            this.announcementView.bind(this.contestData, participants);

            // add the view only to the adapter
            this.adapter.addHeader(this.announcementView);

            // hide header
            this.headerView.setVisibility(View.GONE);
            this.adapter.notifyDataSetChanged();
            return;
        }

        // show header
        this.headerView.setVisibility(View.VISIBLE);

        // do not show ranking tab if votes are hidden
        this.headerView.setThirdTabVisible(!this.contestData.isVotesHidden());

        // set grid tab invisible if contest config wants to not show it
        final ContestConfig config = this.contestData.getContest_config();
        // Without a config the first tab keeps whatever visibility it already had.
        if (config != null) {
            boolean hide = config.isIs_grid_hidden();
            if (hide) {
                this.headerView.setFirstTabVisible(false);
            } else {
                this.headerView.setFirstTabVisible(true);
            }
        }

        // do not show swipe tab if not running
        if (!this.contestData.isRunning()) {
            this.headerView.setSecondTabVisible(false);
        } else {

            // The second tab is shown only for a running contest whose skin type is exactly
            // "swipe".
            if ("swipe".equals(this.contestData.getSkin_type())) {
                this.headerView.setSecondTabVisible(true);
            } else {
                this.headerView.setSecondTabVisible(false);
            }
        }

        // check if setup results filters view
        RealmList<ContestResultGroup> resultGroups = this.contestData.getResult_groups();
        ContestResultsView resultsView = this.headerView.getContestResultsView();
        if (resultGroups != null && !resultGroups.isEmpty()) {
            resultsView.clear();

            boolean show = false;
            for (ContestResultGroup resultGroup : resultGroups) {

                // skip groups without sub-groups
                if (resultGroup.getSub_groups() == null || resultGroup.getSub_groups().isEmpty()) {
                    continue;
                }

                resultsView.addResultGroup(resultGroup);

                show = true;
            }

            // hide filters while the second tab is selected
            resultsView.setVisibility(show && !this.headerView.isSecondTabSelected() ? View.VISIBLE : View.GONE);
        } else {
            resultsView.setVisibility(View.GONE);
        }

        // put the contest header to the first position
        this.adapter.clearHeaders();
        this.adapter.insertHeader(0, this.headerView);

        // The overlay is removed before it may be added again; adding a view that already has a
        // parent makes Android throw.
        if (this.swipeVoteView != null) {
            this.container.removeView(this.swipeVoteView);
        }

        // swipe vote selection
        if (this.headerView.isSecondTabSelected()) {
            this.ensureSwipeVoteView();

            this.container.addView(this.swipeVoteView);
            this.swipeVoteView.updateContent(this.contestData.getContest_key());
            // scroll to the top and lock the layout
            this.recyclerView.suppressLayout(false);
            this.recyclerView.scrollToPosition(0);
            this.recyclerView.suppressLayout(true);
            // disable refreshing
            this.setRefreshEnabled(false);

        } else {
            // release possible layout lock
            this.recyclerView.suppressLayout(false);
            this.setRefreshEnabled(true);
        }

        // update the adapter (for vote button states)
        this.adapter.setContestData(this.contestData);

        // update footer visibility for the contest
        this.adapter.setFooterVisible(BelsatroSettings.getCache().getNextToken(this.contestData.getContest_key()) != null);

        // load participants if necessary
        if (this.headerView.isAnyTabActive()) {
            this.loadParticipants();
        } else {
            this.adapter.clearParticipants();
        }

        // invalidate adapter
        this.adapter.notifyDataSetChanged();
    }

    private final SwipeRefreshLayout.OnRefreshListener refreshListener = this::onRefresh;

    /**
     * Reloads with a maximum cache time of 0 for the pull-to-refresh gesture.
     */
    private void onRefresh() {
        this.loadSkinView(0);
    }

    /**
     * The overlay is created only once and then reused; only its layout params are set again on
     * each call so it fills the container.
     */
    private void ensureSwipeVoteView() {

        if (this.getContext() == null) {
            return;
        }

        if (this.swipeVoteView == null) {
            this.swipeVoteView = new SwipeVoteView(this.getContext());
        }

        ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.swipeVoteView.setLayoutParams(lp);
    }

    public void setSkinInteractive(boolean interactive) {
        if (this.skinView != null) {
            this.skinView.setEnabled(interactive);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unsubscribe in onDetachedFromWindow, so the loader delivers callbacks
        // only while the widget is attached.
        if (this.skinView != null) {
            this.skinView.subscribe();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The grid is rebuilt only when the computed count really changes, for example from 2 to 3
        // after a rotation.
        int columnCount = this.getColumnCount();
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            this.configureGrid();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.skinView != null) {
            this.skinView.unsubscribe();
        }
    }

    public void setHeader(View header) {
        this.headerView.setCustomHeader(header);
    }

    public void setRefreshEnabled(boolean enabled) {
        this.swipeRefresh.setEnabled(enabled);
    }

    public void setRefreshing(boolean refreshing) {
        this.swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Needs contestData to be set. The adapter is put into its loading state until onContestLoaded
     * or onSkinError runs, and the old loader is unsubscribed first so its callbacks no longer
     * reach this widget.
     */
    public void loadSkinView(long maxCacheTime) {

        // check if data set
        if (this.contestData == null) {
            return;
        }

        this.adapter.setLoading(true);

        if (this.skinView != null) {
            this.skinView.unsubscribe();
        }

        // load the participants of the current contest
        (this.skinView = new ContestDataLoader.Builder()
                .setContestKey(this.contestData.getContest_key())
                .setCacheable(true)
                .loadParticipants()
                .setCacheTime(maxCacheTime)
                .setStaleTime(maxCacheTime)
                .setResultHandler(FetchParticipantsRequest.SortOrder.RUNNING_NUMBER)
                .build()
                .setCallback(this::onContestLoaded)
                .setErrorListener(this::onSkinError)
                .subscribe())
                .load();
    }

    /**
     * Finds the first adapter data item whose key is not among the pending swipe keys.
     * topOfVisibleItems stays 0 unless the manager is a LinearLayoutManager, which
     * GridLayoutManager extends.
     */
    public void scrollToUnseenParticipant() {

        // check if any newly swiped option is available
        Set ids = VoteService.getInstance().getPendingParticipantKeys();

        int topOfVisibleItems = 0;
        RecyclerView.LayoutManager layoutManager = this.recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            topOfVisibleItems = ((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        }

        int nextIndex = -1;

        // get the next unseen participant
        for (int i = 0; i < this.adapter.getDataCount(); i++) {
            BelsatroContestParticipant participant = (BelsatroContestParticipant) this.adapter.getDataItem(i);
            if (participant != null && ! ids.contains(participant.getParticipant_key())) {
                nextIndex = i;
                break;
            }
        }

        // nothing to scroll to
        if (nextIndex == -1) {
            return;
        }

        // When the target lies below the top visible item, the scroll goes up to 3 rows further.
        // For example, index 5 with 20 items scrolls to 8, while index 5 with 7 items fails the +3
        // and +2 checks and scrolls to 6.
        if (nextIndex > topOfVisibleItems) {
            if ((nextIndex + 3) < this.adapter.getDataCount()) {
                nextIndex += 3;
            } else if ((nextIndex + 2) < this.adapter.getDataCount()) {
                nextIndex += 2;
            } else if ((nextIndex + 1) < this.adapter.getDataCount()) {
                nextIndex += 1;
            }
        }

        this.recyclerView.smoothScrollToPosition(nextIndex);

        // schedule reporting the used feature
        WorkService.postMainDelayed(ContestParticipantWidget::reportUsage, 200L);
    }

    private static void reportUsage() {
        EventBus.getInstance().sendWhat(56);
    }

    /**
     * The participants are copied into the field list. A null contestData still clears that list
     * but leaves the adapter and view untouched.
     */
    public void setData(BelsatroContestData contestData, List participants) {

        this.contestData = contestData;
        this.participants.clear();
        this.participants.addAll(participants);

        if (this.contestData != null) {
            this.adapter.setContestKey(this.contestData.getContest_key());
            this.updateView();
        }
    }
}
