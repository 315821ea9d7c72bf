/*
 * Contest screen that inflates a header into the participant widget. It then loads the contest
 * through a cached loader, which may swap this fragment for a skin-specific one. Otherwise the
 * updateContent hook builds a ContestDataLoader whose callback, onContestLoaded, stores the
 * contest. That callback then fills the own-participations row and starts loadContestData.
 * loadContestData reads vote state from Realm off the main thread, then sets up the free-vote
 * countdown and binds title, description, end time, video and header image. An image-selection
 * result keyed 5001 starts a participation upload. A submit bar sends ratings. When all ratings
 * are required, pending votes are flushed on exit or destroy, and a back press first asks for
 * confirmation.
 */
package app.contest;

import com.belsatro.sdk.R;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.ResultListener;
import app.content.BelsatroContentClickListener;
import app.contest2.VoteService;
import app.core.BelsatroSettings;
import app.log.Logger2;
import app.media2.ImageSize;
import app.resources2.CacheHelpers;
import app.resources2.ResourceIds;
import app.resources2.StringRes;
import app.factory.ContestFactory;
import app.ui2.BaseActivity;
import contest.request.FetchParticipantsRequest;
import contest.request.RemoveParticipationRequest;
import contest.request.UploadParticipationRequest;
import events.WorkService;
import ui.toast.ImageToast;
import util.BackHandler;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.RatingConfig;
import com.belsatro.sdk.db.realm.model.contest.RenewFreeVote;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.contest.ContestParticipantWidget;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;
import com.belsatro.sdk.util.view.navigation.NavigationButtonConfig;
import com.belsatro.sdk.util.view.time.CircleTimer;
import com.belsatro.sdk.util.view.time.TimeView;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Contest feed
 */
public class ContestFragment2 extends BaseContentFragment implements BackHandler {

    /**
     * Log tag used for Logger2 debug output.
     */
    private final String tag = "BelsatroContestFragment";

    /**
     * Set by onContestLoaded and null until the first load, or whenever the loader delivers null;
     * most handlers return early on null.
     */
    private BelsatroContestData contest;
    /**
     * imageId comes from the arguments and is only used as the fallback header image when there is
     * no contest; contestKey is read from the arguments or the saved state and later replaced by
     * the loaded contest's key.
     */
    private String imageId, contestKey;
    private ContestParticipantWidget participantWidget;
    /**
     * Guards the Firebase connection so it is started at most once per fragment instance.
     */
    private boolean firebaseConnected = false;

    private View expandArrow, actionButton, pendingPurchaseView, participationsView;
    private BelsatroParallaxImageView parallaxImage;

    private ContestParticipantAdapter participationAdapter;
    private com.belsatro.sdk.util.view.contest.skin.ContestDataLoader skinWidget;

    private RecyclerView participantsList;
    private TextView titleView, descriptionView;
    private CircleTimer countdownTimer;
    private TimeView timeView;
    private ProgressBar loadingBar, submitProgress;
    private ImageView videoButton;
    /**
     * Endpoints of the description animation: collapsedHeight comes from a dimension resource and
     * expandedHeight is the measured full text height; both are set in bindContestViews.
     */
    private int collapsedHeight, expandedHeight;
    private Button submitButton;
    private View submitView;

    public ContestFragment2() {
    }

    /**
     * Setup all Views
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is an inherited field; every return path in this method returns it.
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.contestFragment, container, false);

        // Registered under 5001, the same request id the header action button uses at its
        // select-image request, so that selection's result reaches uploadListener; it is removed
        // again in onDestroy.
        BelsatroSettings.getImageListeners().addListener(5001, uploadListener);

        Bundle args = getArguments();

        // On a fresh instance the field is still null, so this yields the "intent_contest_key"
        // argument.
        contestKey = getContestKeyFromArgs();
        if (args != null) {
            imageId = args.getString("intent_image_id");
        }
        // A saved state replaces the argument key outright, so a saved state lacking the key
        // leaves contestKey null and ends the host below.
        if (savedInstanceState != null) {
            contestKey = savedInstanceState.getString("intent_contest_key");
        }

        // Without a key nothing can be loaded, so the host is finished and the views below are
        // never wired.
        if (contestKey == null || TextUtils.isEmpty(contestKey)) {
            finishHost();
            return rootView;
        }


        participantWidget = (ContestParticipantWidget) findViewById2(R.id.contestParticipantList);

        int headerResId = R.layout.contestHeader;
        View headerView = inflater.inflate(headerResId, null, false);
        participantWidget.setHeader(headerView);

        countdownTimer = headerView.findViewById(R.id.contestParticipantHeaderTimer);
        // When the free-vote countdown runs out it is simply hidden.
        countdownTimer.setOnTimerFinishesListener(() -> hideCountdown());
        actionButton = headerView.findViewById(R.id.contestHeaderActionButton);
        // Starts an image selection tagged 5001; the chosen path comes back through
        // uploadListener.
        actionButton.setOnClickListener(new BelsatroContentClickListener().setSelectImageRequestId(5001));
        participantsList = headerView.findViewById(R.id.contestParticipantHeaderList);
        participantsList.setHasFixedSize(true);
        // The own-participations row scrolls horizontally.
        LinearLayoutManager ll = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false);
        participantsList.setLayoutManager(ll);
        videoButton = headerView.findViewById(R.id.contestHeaderVideoButton);
        participationsView = headerView.findViewById(R.id.contestParticipationsHeaderLayout);
        // Hidden until onContestLoaded decides, from the contest type, running state and
        // participation count, whether to show it.
        participationsView.setVisibility(View.GONE);

        parallaxImage = headerView.findViewById(R.id.contestParticipantHeaderImage);
        // The header height is derived from the given ratio and half of it becomes the parallax
        // range; for example, a returned height of 608 gives a parallax of 304.
        int headerHeight = BelsatroUtil.image(parallaxImage).setupViewHeight(1.7777777777777777);
        parallaxImage.setParallax(headerHeight / 2);
        parallaxImage.setParallaxTopOffset(BelsatroSettings.getResourceDimension(R.dimen.contestImageTopOffset));
        titleView = headerView.findViewById(R.id.contestTitle);
        descriptionView = headerView.findViewById(R.id.contestDescription);
        timeView = headerView.findViewById(R.id.contestEndTime);
        timeView.setPrefix(BelsatroSettings.getResourceString(R.string.contestPrefixEnds));
        expandArrow = headerView.findViewById(R.id.contestExpandArrow);
        loadingBar = headerView.findViewById(R.id.contestLoadingIndicator);

        pendingPurchaseView = headerView.findViewById(R.id.contestHeaderPendingButton);
        // Opens the pending-purchase content for this contest; its visibility is set later by
        // loadPendingPurchase.
        pendingPurchaseView.setOnClickListener(new BelsatroContentClickListener().setContentType("pending_purchase").setContestKey(contestKey));

        BelsatroUtil.color().setupSpinnerColor(loadingBar, ContextCompat.getColor(inflater.getContext(), R.color.viewFontAccentColor));

        /* Handles expand and collapse animation to a TextView */
        descriptionView.setOnClickListener(expandClickListener);
        // The arrow and the description text share one listener, so a tap on either toggles the
        // description.
        expandArrow.setOnClickListener(expandClickListener);


        submitView = findViewById2(R.id.contestSubmitLayout);
        submitButton = (Button) findViewById2(R.id.contestSubmitButton);
        // Submits the contest ratings; the bar's visibility is decided in onContestLoaded.
        submitButton.setOnClickListener(view -> onSubmitClick(view));
        submitProgress = (ProgressBar) findViewById2(R.id.contestSubmitProgress);
        BelsatroUtil.color().setupSpinnerColor(submitProgress, Color.WHITE);

        // Enters the inherited loading phase; startContentPhase2 or startContentPhaseWithDelay2
        // are called later once data or an error arrives.
        startLoadingPhase2();


        /* Load either old ui or allow to provide new custom view */
        CacheHelpers.contestLoader(contestKey).setUpdateInterval(TimeUnit.HOURS.toMillis(24L))
                .setDataListener(data -> replaceWithSkinFragment((BelsatroContestData) data)).refresh();

        // The analytics event carries the contest key and follows this fragment's lifecycle for
        // its open and close tags.
        trackScreen();

        // A stored preference can hide the end-time view entirely.
        timeView.setVisibility(BelsatroSettings.getPreferences().getBoolean("intent_keys_time_view_hidden", false) ? View.GONE : View.VISIBLE);

        applyFragmentFont();

        return rootView;
    }

    private void trackScreen() {
        BelsatroAnalytic.create("contest")
                .addTags("open", "close")
                .addString("key", contestKey).observeLifecycle(this);
    }


    @Override
    public boolean canHandleBack() {
        logVerbose("onUpClick");
        return handleBack();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 13:
                if (!isActivityResumed()) {
                    return super.handleMessage(msg);
                }
                handleContestUpdate((String) msg.obj);
                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    public boolean handleBack() {
        logVerbose("onBackPressed");

        Context context = getContext();
        if (contest == null || context == null) {
            return false;
        }

        RatingConfig config = contest.getRatingConfig();
        if (config == null || !config.isIs_all_ratings_required() || VoteService.getInstance().getPendingParticipantKeys().size() <= 0) {
            return false;
        }

        String message = BelsatroSettings.getResourceString(R.string.votesNotSent);
        // Chooses the all-ratings wording of the warning when the config requires every rating.
        if (config.isIs_all_ratings_required()) {
            message = BelsatroSettings.getResourceString(R.string.votesNotSentUsingAll);
        }


        // show alert dialog
        new AlertDialog.Builder(context)
                .setTitle(BelsatroSettings.getResourceString(R.string.warningTitle))
                .setMessage(message)
                .setPositiveButton(R.string.dialogOk, this::onConfirmExit)
                .setNegativeButton(R.string.contestVotingOption3Response, ContestFragment2::onCancelExit)
                .setCancelable(true)
                .create().show();

        // Consuming the press keeps the screen open; leaving happens only through onConfirmExit.
        return true;
    }

    @Override
    public void onDestroy() {
        BelsatroSettings.getImageListeners().removeListener(5001, uploadListener);

        if (contest != null) {
            RatingConfig config = contest.getRatingConfig();

            if (config != null && config.isIs_all_ratings_required()) {
                VoteService.getInstance().flushPendingVotesAsync(contestKey);
                Logger2.logDebug(tag, "Clear unsent pending votes");
            }
        }

        super.onDestroy();
    }

    /* UploadListener handles image uploading changes */
    private final ResultListener uploadListener = new ResultListener() {
        @Override
        public void onOpen() {
            setUploadingState(false);
        }

        @Override
        public void onFailed(String path) {
            setUploadingState(true);
            startParticipation(path);
        }

        @Override
        public void onClose() {
            setUploadingState(false);
        }

        @Override
        public void onItemsSelected(String[] paths) {

        }

        @Override
        public void onRetry() {
            setUploadingState(true);
        }
    };


    @Override
    public void onResume() {
        super.onResume();

        // Reloads the skin view on every resume, passing one hour in milliseconds (3,600,000).
        participantWidget.loadSkinView(TimeUnit.HOURS.toMillis(1L));
    }

    /* Click listener for video click events */
    private final View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }

            if (getContest(ContestFragment2.this) == null) {
                return;
            }

            BelsatroVideoData video = getContest(ContestFragment2.this).getVideo();
            if (video == null) {
                return;
            }

            new BelsatroContentClickListener()
                    .applyVideo(video)
                    .setImageId(getContest(ContestFragment2.this).getImage_id())
                    .setPlaying(true).openContent();
        }
    };

    @Override
    protected void shareData(BaseActivity activity, BelsatroNavigationData contentData) {
        // A boolean resource can switch contest sharing off, in which case the base share logic is
        // skipped.
        if (!BelsatroSettings.getContext().getResources().getBoolean(R.bool.contestShareEnabled)) {
            logVerbose("Contest share disabled");
            return;
        }

        super.shareData(activity, contentData);
    }

    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        if (TextUtils.isEmpty(contestKey)) {
            return;
        }

        loadPendingPurchase(contestKey);
        checkPendingPurchase(contestKey);

        skinWidget = new com.belsatro.sdk.util.view.contest.skin.ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .setCacheable(true)
                .loadParticipants().setCacheTime(TimeUnit.HOURS.toMillis(24L))
                .setResultHandler(FetchParticipantsRequest.SortOrder.RUNNING_NUMBER)
                .realtime()
                .build();
        skinWidget.setCallback((data, list) -> onContestLoaded(activity, data, list))
                .setErrorListener((code, message) -> onContestActionError(code, message))
                .load();
    }

    /**
     * Removes the participation for the given key and re-runs notifyViewCreated only if the
     * request reports success.
     */
    private void handleContestUpdate(final String key) {
        dataManager.execute(new RemoveParticipationRequest(key) {
            @Override
            public void onStatus(boolean status) {
                if (status) {
                    notifyViewCreated();
                }
            }
        });
    }

    /**
     * Measures the full unclamped height of the text. It copies the padding, text, typeface and
     * text size (rounded up, e.g. 41.3 px becomes 42) into a detached TextView, then measures it
     * with an AT_MOST width and an unspecified height. A negative layout width, as with
     * MATCH_PARENT or WRAP_CONTENT, is replaced by the window width.
     */
    private static int measureTextHeight(final TextView tv) {
        Context context = tv.getContext();
        String text = tv.getText() != null ? tv.getText().toString() : "";

        int textSize = (int) Math.ceil(tv.getTextSize());

        int width = tv.getLayoutParams().width;
        if (width < 0) {
            width = BelsatroUtil.view().getWindowWidth(context);
        }

        TextView textView = new TextView(context);
        textView.setPadding(tv.getPaddingLeft(), tv.getPaddingTop(), tv.getPaddingRight(), tv.getPaddingBottom());

        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTypeface(tv.getTypeface());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        textView.measure(widthSpec, heightSpec);

        return textView.getMeasuredHeight();
    }

    /**
     * Counts purchases for this contest with status "pending" in an async Realm read and shows or
     * hides the header button from the result.
     */
    private void loadPendingPurchase(String key) {
        BelsatroRealmHelper.read(realm -> hasPendingPurchase(key, realm))
                .onResult(result -> setPendingPurchaseVisible(result))
                .runTransactionAsync();
    }

    /**
     * Counts purchases for this contest of any status; if there is at least one,
     * openPendingPurchase adds a navigation button.
     */
    private void checkPendingPurchase(String key) {
        BelsatroRealmHelper.read(realm -> hasPurchase(key, realm))
                .onResult(result -> openPendingPurchase(key, result))
                .runTransactionAsync();
    }

    private void setPendingPurchaseVisible(Boolean result) {
        // A null query result counts as no pending purchase.
        if (result == null) {
            result = false;
        }

        pendingPurchaseView.setVisibility(result ? View.VISIBLE : View.GONE);
    }


    private static Boolean hasPendingPurchase(String contestKey, Realm realm) {
        return realm.where(BelsatroPurchaseData.class)
                .equalTo("contestKey", contestKey)
                .equalTo("status", "pending")
                .count() > 0;
    }

    private static Boolean hasPurchase(String contestKey, Realm realm) {
        return realm.where(BelsatroPurchaseData.class)
                .equalTo("contestKey", contestKey)
                .count() > 0;
    }

    /*
     *   If boolean is true open Pending view
     */
    private void openPendingPurchase(final String contestKey, final Boolean pending) {
        if (pending == null || !pending) {
            return;
        }

        NavigationButtonConfig config = NavigationButtonConfig.create("pending_purchase")
                .setTitle(BelsatroSettings.getResourceString(R.string.contestPending))
                .setHideTitle(true)
                .setImageResource(R.drawable.pendingPurchaseIcon)
                .setClickListener(new BelsatroContentClickListener().setContentType("pending_purchase").setContestKey(contestKey));

        addActivityItem(config);
    }

    private final View.OnClickListener expandClickListener = view -> toggleDescription(view);

    /**
     * Toggle Description Animation on TextView
     */
    private void toggleDescription(View view) {
        if (BelsatroUtil.view().isAnimating(descriptionView)) {
            logVerbose("Animation in progress");
            return;
        }

        ValueAnimator va;

        if (expanded) {
            expandArrow.setRotation(0);
            descriptionView.clearAnimation();
            va = ValueAnimator.ofInt(expandedHeight, collapsedHeight);
            long mDuration = 400L;
            va.setDuration(mDuration);
            ViewGroup.LayoutParams params = descriptionView.getLayoutParams();

            va.addUpdateListener(animation -> applyExpandedHeight(params, animation));
            // The two-line limit is restored only at the end, so the text is not cut off while the
            // height is still shrinking.
            va.addListener(new CollapseAnimationListener(ContestFragment2.this));
            va.start();
        } else {
            expandArrow.setRotation(180);
            descriptionView.clearAnimation();
            // The line limit is lifted before growing; otherwise the text would stay clipped at
            // its old line count while the view gets taller.
            descriptionView.setMaxLines(500);
            va = ValueAnimator.ofInt(collapsedHeight, expandedHeight);
            long mDuration = 400L;
            va.setDuration(mDuration);
            ViewGroup.LayoutParams params = descriptionView.getLayoutParams();
            va.addUpdateListener(animation -> applyCollapsedHeight(params, animation));
            va.start();
        }

        expanded = !expanded;
    }

    /**
     * Used by the collapsing branch: it writes each animated value into the shared params and
     * reapplies them so the view lays out again at that height.
     */
    private void applyExpandedHeight(ViewGroup.LayoutParams params, ValueAnimator animation) {
        int val = (Integer) animation.getAnimatedValue();
        params.height = val;
        descriptionView.setLayoutParams(params);
    }

    /**
     * Used by the expanding branch, in the same way as applyExpandedHeight.
     */
    private void applyCollapsedHeight(ViewGroup.LayoutParams params, ValueAnimator animation) {
        int val = (Integer) animation.getAnimatedValue();
        params.height = val;
        descriptionView.setLayoutParams(params);
    }

    /**
     * Starts false, so the first tap expands.
     */
    boolean expanded = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (parallaxImage != null) {
            int headerHeight = BelsatroUtil.image(parallaxImage).setupViewHeight(1.7777777777777777);
            parallaxImage.setParallax(headerHeight / 2);
            parallaxImage.setParallaxTopOffset(BelsatroSettings.getResourceDimension(R.dimen.contestImageTopOffset));
        }
    }

    /**
     * Flushes pending votes before dismissing and finishing, so the flush is requested even though
     * the host closes right away.
     */
    private void onConfirmExit(DialogInterface dialog, int which) {
        VoteService.getInstance().flushPendingVotesAsync(contestKey);
        dialog.dismiss();
        finishHost();
    }

    /**
     * Cancelling keeps the user on the contest screen.
     */
    private static void onCancelExit(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * Stores the contest before the context check, so detached instances still see it. A null
     * contest clears the key, binds only the fallback image and stops there. Otherwise it wires
     * sharing and Firebase, binds vote state and views, and fills the participations row unless
     * the contest is vote-only. It then decides on the submit bar and switches to content after
     * 400 ms.
     */
    private void onContestLoaded(BelsatroScreenActivity context, BelsatroContestData contestData, final List<BelsatroContestParticipant> myParticipations) {

        this.contest = contestData;
        if (getContext() == null) {
            return;
        }
        // A null key here makes later key-based work such as startParticipation return early.
        contestKey = contestData != null ? contestData.getContest_key() : null;

        if (contestData == null) {
            logInfo("Contest is null!");
            loadContestData(context);
            return;
        }

        BelsatroUtil.share().getShare(contestData, data -> onShareNavigation(context, (BelsatroNavigationData) data));

        if (!firebaseConnected && BelsatroSettings.getCache().isFirebaseEnabled()) {
            logVerbose("Connect to firebase");
            ContestFirebaseConnection.create(contestData.getContest_key()).startConnection2(this);
            firebaseConnected = true;
        }

        // The contest type is compared case-insensitively with the vote-only value.
        boolean isVoteOnly = BelsatroContestData.BelsatroContestType.VOTE_ONLY.value.equalsIgnoreCase(contestData.getContest_type());
        boolean active = contestData.isRunning();

        loadContestData(context);

        if (isVoteOnly) {
            participationsView.setVisibility(View.GONE);
        } else {
            // The adapter is created once and reused; later loads only clear and refill it.
            if (participationAdapter == null) {
                participationAdapter = new ContestParticipantAdapter(context);
                participantsList.setAdapter(participationAdapter);
            }

            participationAdapter.setLoading(false);
            participationAdapter.clearData();
            if (myParticipations != null) {
                logVerbose("MyParticipations: %d", myParticipations.size());
                for (BelsatroContestParticipant part : myParticipations) {
                    participationAdapter.addParticipant(part);
                }
            }
            participationAdapter.notifyDataSetChanged();

            // This only ever shows the section, either for a running contest or when there are
            // participations to list.
            if (active || participationAdapter.getDataCount() > 0) {
                participationsView.setVisibility(View.VISIBLE);
            }
            // The list itself stays hidden when there are no own participations, even if the
            // section with its action button is shown.
            participantsList.setVisibility(myParticipations == null || myParticipations.isEmpty() ? View.GONE : View.VISIBLE);
            actionButton.setVisibility(active ? View.VISIBLE : View.GONE);
        }

        participantWidget.setData(contestData, myParticipations);

        RatingConfig ratingConfig = contestData.getRatingConfig();
        // The submit bar exists only for configs with a submit button. It stays visible unless
        // the submitted result is exactly TRUE; null counts as false.
        if (ratingConfig != null && ratingConfig.isIs_submit_button()) {
            // The bar is hidden if the query reports TRUE.
            VoteService.getInstance().queryCanVote(contestData, ratingsSubmitted -> hideSubmitWhenRated(ratingsSubmitted));
        } else {
            submitView.setVisibility(View.GONE);
        }

        applyFragmentFont();
        // Content is revealed after a 400 ms delay.
        startContentPhaseWithDelay2(400L);
    }

    /**
     * On error the code and message are not used; the screen just leaves the loading phase.
     */
    private void onContestActionError(int responseCode, String message) {
        applyFragmentFont();
        startContentPhase2();
    }

    private void onShareNavigation(BelsatroScreenActivity activity, BelsatroNavigationData data) {
        shareData(activity, data);
    }

    /* Load Free vote count in background */
    public void loadContestData(Context context) {
        BelsatroRealmHelper.read(this::readVoteState)
                .onResult(this::applyVoteState)
                .onAfterTransaction(fromCache -> bindContestViews(context, fromCache))
                .runTransactionAsync();
    }

    /**
     * Returns null without a contest. Otherwise it returns a raw Pair of (can vote free, next free
     * vote time) that applyVoteState casts back.
     */
    private Pair readVoteState(Realm realm) {
        if (contest == null) {
            return null;
        }
        boolean canFreeVote = VoteService.canVoteFree(contest, null, realm);
        long cd = VoteService.getNextFreeVoteTime(realm, contest.getContest_key(), null);
        return new Pair<>(canFreeVote, cd);
    }

    /**
     * Defaults to false and -1 when the state is null. The timer is shown only if there is a
     * contest, renewal is enabled, the free-vote maximum is above 0, a free vote is not available,
     * and the next vote time is at least 0. Every other case hides it.
     */
    private void applyVoteState(Pair state) {
        boolean canVoteFree = false;
        long nextVoteTime = -1;

        if (state != null) {
            canVoteFree = (boolean) state.first;
            nextVoteTime = (long) state.second;
        }

        if (contest == null) {
            countdownTimer.setVisibility(View.GONE);
        } else if (!contest.isRenewEnabled()) {
            countdownTimer.setVisibility(View.GONE);
        } else if (contest.getFree_vote_config().getMax_free_votes_in_contest() > 0) {
            if (canVoteFree) {
                countdownTimer.setVisibility(View.GONE);
            } else {
                // Duration is the cooldown when positive, else days_between in milliseconds, e.g.
                // 1 day gives 86,400,000; with no renew config it stays 0.
                long mDuration = 0;
                RenewFreeVote renew = contest.getRenew_free_vote();
                if (renew != null) {
                    long cooldown = renew.getCooldown();

                    if (cooldown > 0) {
                        mDuration = cooldown;
                    } else {
                        mDuration = TimeUnit.DAYS.toMillis(renew.getDays_between());
                    }
                }

                if (nextVoteTime >= 0) {
                    countdownTimer.startTimer(nextVoteTime, mDuration);
                    countdownTimer.setVisibility(View.VISIBLE);
                } else {
                    countdownTimer.setVisibility(View.GONE);
                }
            }
        } else {
            countdownTimer.setVisibility(View.GONE);
        }
    }

    /* Bind Fragment views and load the header image, hiding the loading indicator once it has loaded */
    private void bindContestViews(Context context, boolean fromCache) {
        applyFragmentFont();

        // Without a contest only the fallback image from imageId, if any, is shown.
        if (contest == null) {
            if (!TextUtils.isEmpty(imageId)) {
                BelsatroUtil.image()
                        .getImageChooserForId(imageId, ImageSize.NORMAL)
                        .showIn(parallaxImage);
            }
            return;
        }

        ImageRequest chooser = contest.getImageChooser();

        titleView.setText(contest.getTitle());

        String description = contest.getText();

        // HTML is applied before measuring so measureTextHeight copies the rendered text; an arrow
        // is needed only if the full height exceeds the collapsed one. For example, collapsed 120
        // and measured 300 shows the arrow and makes the text clickable, while measured 90 hides
        // the arrow.
        collapsedHeight = BelsatroSettings.getResourceDimension(R.dimen.descriptionCollapsedHeight);
        BelsatroUtil.text(descriptionView).html(description);
        expandedHeight = measureTextHeight(descriptionView);
        boolean expandRequired = !TextUtils.isEmpty(description) && expandedHeight > collapsedHeight;

        BelsatroUtil.text(descriptionView)
                .linkify()
                .clickable(expandRequired)
                .setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);

        expandArrow.setVisibility(expandRequired ? View.VISIBLE : View.GONE);

        // A running contest shows the "ends" prefix in the end-time color; an ended one shows the
        // "ended" text in the date color. The end time is set either way.
        if (contest.isRunning()) {
            timeView.setCustomText(null);
            int color = context.getResources().getColor(R.color.contestEndTimeColor);
            timeView.setPrefix(BelsatroSettings.getResourceString(R.string.contestPrefixEnds));
            timeView.setTextColor(color);
        } else {
            timeView.setCustomText(BelsatroSettings.getResourceString(R.string.contestEnded));
            int color = context.getResources().getColor(R.color.contestDateColor);
            timeView.setTextColor(color);
        }

        timeView.setEndTime(contest.getEnd());


        boolean hasVideo = BelsatroVideoData.hasVideo(contest.getVideo());

        videoButton.setVisibility(hasVideo ? View.VISIBLE : View.GONE);


        // Listeners are cleared when there is no video, so one set by an earlier bind no longer
        // opens anything.
        if (hasVideo) {
            parallaxImage.setOnClickListener(videoClickListener);
            videoButton.setOnClickListener(videoClickListener);
        } else {
            parallaxImage.setOnClickListener(null);
            videoButton.setOnClickListener(null);
        }

        // The loading bar is hidden once the load callback fires, whatever the result code.
        chooser.setLoadCallback((id, bitmap, code) -> onImageLoaded(id, bitmap, code));

        imageLoader.loadImage(chooser, parallaxImage);
    }


    private void onImageLoaded(String id, Bitmap bitmap, int code) {
        loadingBar.setVisibility(View.GONE);
    }


    /**
     * A factory-provided fragment takes precedence. Otherwise the skin type decides. A null,
     * empty, "normal", "inline", "comments" or unknown type returns null and keeps this screen.
     * "swipe" returns this fragment after dropping the header. "poll" and "1vs1" return new
     * fragments from other packages.
     */
    private Fragment createSkinFragment(BelsatroContestData contest) {
        if (contest == null) {
            return null;
        }

        ContestFactory factory = BelsatroSettings.getComponents().getContestFragmentProvider();
        if (factory != null) {
            Fragment fragment = factory.createFragment(contest);
            if (fragment != null) {
                return fragment;
            }
        }

        String type = contest.getSkin_type();
        logVerbose("checkSkinType: %s", type);

        if (StringUtils.isNullOrEmpty(type)) {
            return null;
        }

        switch (type) {
            case "normal":
            case "inline":
            case "comments":
                return null;
            case "swipe":
                participantWidget.resetHeader();
                return this;
            case "poll":
                return new app.contest3.ContestFragment();
            case "1vs1":
                return new app.contest.ContestFragment();
        }

        return null;
    }

    /**
     * Prefers a key already held by the field over the argument value.
     */
    private String getContestKeyFromArgs() {
        Bundle args = getArguments();
        if (args == null) {
            return null;
        }

        return contestKey == null ? args.getString("intent_contest_key") : contestKey;
    }

    /**
     * Acts on data from the cached contest loader. A null fragment or this one keeps the current
     * screen and calls notifyViewCreated. Otherwise the new fragment replaces this one in the same
     * container, with the contest key put into this fragment's own argument bundle. The context
     * must be a FragmentActivity for the cast.
     */
    private void replaceWithSkinFragment(BelsatroContestData data) {
        Context context = getContext();
        if (context == null || data == null) {
            return;
        }

        Fragment fragment = createSkinFragment(data);
        if (fragment == null || fragment == this) {
            notifyViewCreated();
            return;
        }

        FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString("intent_contest_key", data.getContest_key());
        fragment.setArguments(args);
        fragmentManager.beginTransaction().replace(getId(), fragment).commit();

        startContentPhase2();
    }

    private void hideCountdown() {
        countdownTimer.setVisibility(View.GONE);
    }

    /**
     * Locks the widgets and shows the spinner before the async submit; onSubmitResult undoes both.
     */
    private void onSubmitClick(View view) {
        if (contest == null) {
            return;
        }

        participantWidget.setEmptyVisible(true);
        participantWidget.setSkinInteractive(false);
        if (skinWidget != null) {
            skinWidget.setEnabled(false);
        }
        setSubmitLoading(true);

        VoteService.getInstance().submitContestRatingsAsync(contest, result -> onSubmitResult(view, result));
    }

    /**
     * Only Boolean.TRUE counts as success, so null is a failure. On success it re-queries the
     * submit bar, reloads the skin and shows the image toast on the main thread. On failure it
     * shows a toast and scrolls to an unseen participant. The empty state is hidden again in both
     * cases.
     */
    private void onSubmitResult(View view, Boolean success) {
        setSubmitLoading(false);
        if (skinWidget != null) {
            skinWidget.setEnabled(true);
        }
        participantWidget.setSkinInteractive(true);

        if (Boolean.TRUE.equals(success)) {
            logVerbose("onSubmit: success");
            VoteService.getInstance().queryCanVote(contest, ratingsSubmitted -> hideSubmitWhenSubmitted(ratingsSubmitted));
            participantWidget.loadSkinView(TimeUnit.HOURS.toMillis(1L));
            WorkService.runOnMain(() -> showImageChooser(view));
        } else {
            logVerbose("onSubmit: fail");
            Toast.makeText(getContext(), R.string.errorToastContestClosed, Toast.LENGTH_SHORT).show();
            resetSubmitState();
        }

        participantWidget.setEmptyVisible(false);
    }

    private void resetSubmitState() {
        participantWidget.scrollToUnseenParticipant();
    }

    /**
     * The label is blanked while the spinner shows; elevation 10 lifts the spinner so it can draw
     * above the button.
     */
    private void setSubmitLoading(boolean loading) {
        submitButton.setText(loading ? "" : BelsatroSettings.getResourceString(R.string.rateVotesRequired));
        submitProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        submitProgress.setElevation(10);
    }

    private void hideSubmitWhenSubmitted(Boolean result) {
        // The submit bar stays visible unless the result is exactly TRUE.
        boolean visibility = !Boolean.TRUE.equals(result);
        submitView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    private void hideSubmitWhenRated(Boolean result) {
        boolean visibility = !Boolean.TRUE.equals(result);
        submitView.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }


    /**
     * Needs both a contest and a key. It uploads the given path as a participation for this
     * contest.
     */
    private void startParticipation(String path) {
        if (contest == null || contestKey == null) {
            return;
        }

        dataManager.execute(new UploadParticipationRequest(contestKey, path)
                .setSuccessListener(() -> onUploadSuccess())
                .setErrorListener(code -> onUploadError(code)));
    }

    private void onUploadSuccess() {
        setUploadingState(false);
        // After a successful upload the placeholder is removed and notifyViewCreated runs again.
        notifyViewCreated();
    }

    private void onUploadError(int code) {
        setUploadingState(false);
        // The toast uses the context from BelsatroSettings rather than the fragment's.
        Context context = BelsatroSettings.getContext();
        Toast.makeText(context, R.string.errorToastParticipationUpload, Toast.LENGTH_LONG).show();
    }

    private void setUploadingState(boolean state) {
        // Posting to the main thread lets listener and request callbacks call this from any
        // thread.
        WorkService.runOnMain(() -> setUploading(state));
    }

    /**
     * Toggles the loading placeholder at adapter position 0 and shows the list when uploading
     * starts. Nothing happens to the list before the adapter exists, as in vote-only contests or
     * before the first load.
     */
    private void setUploading(boolean state) {
        if (participationAdapter != null) {
            logVerbose("toggle uploading[%s]", state);
            participationAdapter.updateLoadingView(0, state, true);
            participationAdapter.notifyDataSetChanged();
            if (state) {
                participantsList.setVisibility(View.VISIBLE);
            }
        }

        Logger2.logDebug(tag, "Uploading");
    }

    /**
     * Reached only after a successful submit, which onSubmitClick allows only with a non-null
     * contest.
     */
    private void showImageChooser(View view) {
        ImageToast.create(view.getContext())
                .withText(BelsatroSettings.getResourceString(R.string.toastImageChooser))
                .withImage(contest.getImageChooser())
                .show();
    }

    /**
     * Gives the anonymous video listener access to the private contest field.
     */
    static BelsatroContestData getContest(ContestFragment2 fragment) {
        return fragment.contest;
    }

    /**
     * Gives CollapseAnimationListener access to the private description view.
     */
    static TextView getDescriptionView(ContestFragment2 fragment) {
        return fragment.descriptionView;
    }

}
