/*
 * Shows a contest screen: a participant widget with an inflated header that holds the cover image,
 * the title, expandable text, a time-left view, a renew-vote countdown and a row of the user's own
 * entries. In onCreateView the contest is loaded first only so showContestSkin can pick a skin;
 * the skin may replace this fragment with a poll or battle fragment, otherwise updateContent loads
 * the contest data plus the participant list and bindContestData fills the header and the entries
 * row. The image pick listener is registered under request ID 5001 when the view is created and
 * removed in onDestroy; the add-image button opens the picker with the same ID. updateHeader must
 * set openedHeight and closedHeight before the text-toggle listener can animate between them.
 */
package com.belsatro.sdk.activity.contest;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.ContestFirebaseConnection;
import com.belsatro.sdk.service.image.ImageRequest;
import app.callbacks.ResultListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.vote.BelsatroVoteService;
import com.belsatro.sdk.service.web.request.contest.DeleteContestParticipant;
import com.belsatro.sdk.service.web.request.contest.FetchContestParticipants;
import com.belsatro.sdk.service.web.request.contest.ParticipateContest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.belsatro.sdk.util.view.contest.BelsatroPollContestFragment;
import com.belsatro.sdk.util.view.contest.ContestParticipantWidget;
import com.belsatro.sdk.util.view.contest.skin.ContestDataLoader;
import com.belsatro.sdk.util.view.image.BelsatroParallaxImageView;
import com.belsatro.sdk.util.view.time.CircleTimer;
import com.belsatro.sdk.util.view.time.TimeView;

import io.realm.Realm;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BelsatroContestFragment extends BelsatroContentFragment {

    /**
     * Tag passed to QLog.d in applyUploadingState.
     */
    private final String TAG = "BelsatroContestFragment";

    /**
     * Passed to setupViewHeight in both onCreateView and onConfigurationChanged, so the header
     * height is rebuilt with the same ratio after rotation; the 9.0 keeps the division in floating
     * point (about 1.778), whereas 16 / 9 in integers would give 1.
     */
    private static double CONTEST_IMAGE_RATIO = 16 / 9.0;

    /**
     * Taken from the arguments or the saved state, then replaced with the loaded contest's key in
     * bindContestData, which sets it to null when the loaded data is null; updateContent does
     * nothing while it is empty.
     */
    private String contestKey;
    /**
     * Read from the "intent_image_id" argument and used only by updateHeader, as the header image
     * while contestData is still null.
     */
    private String suggestedImageID;
    private ContestParticipantWidget participantWidget;

    /**
     * Read only in participateWithPickedImage: a non-empty value sends the entry as framed.
     */
    private String contestFrame = null;
    /**
     * Null until bindContestData runs; updateRenewCircle, updateHeader, participateWithPickedImage
     * and the video click all check it first.
     */
    private BelsatroContestData contestData;

    /**
     * Keeps the Firebase connection in bindContestData to a single start per fragment instance,
     * even though bindContestData runs on every refresh.
     */
    private boolean isFirebaseSetUp = false;

    private View header;
    private BelsatroParallaxImageView headerImage;
    private TimeView headerTimeLeft;
    private ImageView headerPlayIcon;
    private TextView headerTitle;
    private TextView headerText;
    private View headerTextArrow;
    private View myImagesLayout;
    private RecyclerView headerMyImagesRecycler;
    /**
     * Created lazily by bindContestData, and only for contests that are not vote-only, so
     * applyUploadingState must null-check it.
     */
    private MyGigParticipantAdapter headerMyImagesAdapter;
    private View headerAddImageLayout;

    private ProgressBar loadingSpinner;

    private CircleTimer renewCircle;

    /**
     * Settings key whose boolean, default false, decides whether headerTimeLeft is shown.
     */
    public static final String TIME_VIEW_HIDDEN = "intent_keys_time_view_hidden";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        layout = inflater.inflate(R.layout.belsatro_contest_fragment, container, false);

        // Must use the same ID as setImageRequestID(5001) below and the same listener instance as
        // the removal in onDestroy, or picks are not delivered or the listener is left registered.
        BelsatroSettings.image().addImagePickListener(5001, pickParticipantImageListener);

        Bundle intent = getArguments();

        // If the view is recreated on the same instance, getContestKey keeps the key already held
        // instead of rereading the arguments.
        contestKey = getContestKey();
        if (intent != null) {
            suggestedImageID = intent.getString("intent_image_id");
        }

        // A key in the saved state takes precedence over the one from the arguments.
        if (savedInstanceState != null){
            contestKey = savedInstanceState.getString("intent_contest_key");
        }

        participantWidget = layout.findViewById(R.id.contest_participant_widget);

        // Header
        header = inflater.inflate(R.layout.contest_content_header, null, false);
        participantWidget.setHeader(header);
        // Any refresh the widget asks for goes through the same updateContent path as the initial
        // load.
        participantWidget.setOnUpdateListener(this::updateContent);

        renewCircle = header.findViewById(R.id.contest_contest_header_renew_circle);
        renewCircle.setOnTimerFinishesListener(this::hideRenewCircle);

        headerAddImageLayout = header.findViewById(R.id.gig_content_header_add_image_layout);
        // A tap opens the image picker with request 5001, whose results arrive in
        // pickParticipantImageListener.
        headerAddImageLayout.setOnClickListener(new OnBelsatroContentClick().setImageRequestID(5001));

        headerMyImagesRecycler = header.findViewById(R.id.gig_header_my_images_recycler);
        headerMyImagesRecycler.setHasFixedSize(true);
        headerMyImagesRecycler.setLayoutManager(new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.HORIZONTAL, false));

        headerPlayIcon = header.findViewById(R.id.gig_header_play_icon);
        myImagesLayout = header.findViewById(R.id.gig_header_my_images_layout);
        // Kept hidden until bindContestData knows the contest type and whether the user has
        // entries.
        myImagesLayout.setVisibility(View.GONE);
        headerImage = header.findViewById(R.id.gig_header_image);

        // Calculate the parallax size
        int imageHeight = BelsatroUtil.image(headerImage).setupViewHeight(CONTEST_IMAGE_RATIO);
        // The parallax range is half the computed height in integer division, e.g. a height of 601
        // px gives 300 px, and is offset by the action bar height so the image starts scrolling
        // below the bar.
        headerImage.setParallax(imageHeight / 2);
        headerImage.setParallaxTopOffset(getResources().getDimensionPixelSize(R.dimen.belsatro_actionbar_height));

        headerTitle = header.findViewById(R.id.gig_header_title);
        headerText = header.findViewById(R.id.gig_header_text);
        headerTimeLeft = header.findViewById(R.id.gig_header_time_left);
        headerTimeLeft.setPrefix(BelsatroSettings.getString(R.string.belsatro_live));
        headerTextArrow = header.findViewById(R.id.gig_header_text_arrow);
        loadingSpinner = header.findViewById(R.id.gig_header_loading_spinner);
        BelsatroUtil.color().setupSpinnerColor(loadingSpinner, ContextCompat.getColor(inflater.getContext(), R.color.belsatro_primary));

        headerText.setOnClickListener(onHeaderTextClick);
        headerTextArrow.setOnClickListener(onHeaderTextClick);

        // Load the contest information
        BelsatroSDK.getContest(contestKey).setUpdateInterval(TimeUnit.HOURS.toMillis(24L)).onData(this::showContestSkin).load();

        // One analytics event with an open and a close action, tied to this fragment's lifecycle.
        analyticsContestOpen();

        // Defaults to FALSE when the setting is missing, so the time view is shown unless the
        // setting was saved as true.
        Boolean isTimeViewHidden = BelsatroSettings.getInstance().loadBoolean(TIME_VIEW_HIDDEN, Boolean.FALSE);
        headerTimeLeft.setVisibility(isTimeViewHidden ? View.GONE : View.VISIBLE);
        setupFragmentFont();
        return layout;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message 13 carries a participant key in obj and is acted on only while the activity is
        // on top; every message, handled or not, is still passed to super.
        switch (msg.what) {
            case 13: {
                if (!isActivityOnTop()) {
                    break;
                }
                askRemoveParticipant((String) msg.obj);
                break;
            }
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The header size depends on the screen width, so a rotation recomputes the height and
        // parallax exactly as onCreateView did.
        int imageHeight = BelsatroUtil.image(headerImage).setupViewHeight(CONTEST_IMAGE_RATIO);
        headerImage.setParallax(imageHeight / 2);
        headerImage.setParallaxTopOffset(getResources().getDimensionPixelSize(R.dimen.belsatro_actionbar_height));
    }

    @Override
    public void onDestroy() {
        BelsatroSettings.image().removeImagePickListener(5001, pickParticipantImageListener);
        super.onDestroy();
    }

    @Override
    protected boolean allowOrientationReset() {
        return true;
    }

    /**
     * The countdown shows only when the contest allows renewal, has a free-vote limit above zero
     * and the user cannot vote for free right now. The cooldown length falls back to days_between
     * when the cooldown is 0 or less, e.g. 0 and 2 days gives 172,800,000 ms. A negative cooldown
     * end time hides the circle.
     */
    private void updateRenewCircle(Realm realm) {
        if (contestData == null
                || !contestData.isRenewEnabled()
                || contestData.getFree_vote_config().getMax_free_votes_in_contest() <= 0
                || BelsatroVoteService.canGiveFreeVote(contestData, null, realm)) {
            hideRenewCircle();
        }
        else {
            long cooldownEndTime = BelsatroVoteService.getCooldownEndTime(realm, contestData.getContest_key(), null);
            long cooldownInMs = contestData.getRenew_free_vote().getCooldown();
            if (cooldownInMs <= 0) {
                cooldownInMs = TimeUnit.DAYS.toMillis(contestData.getRenew_free_vote().getDays_between());
            }

            if (cooldownEndTime >= 0) {
                renewCircle.startTimer(cooldownEndTime, cooldownInMs);
                renewCircle.setVisibility(View.VISIBLE);
            }
            else {
                hideRenewCircle();
            }
        }
    }

    /**
     * Both image callbacks do nothing but hide the spinner; their arguments are not used.
     */
    private void onHeaderImageLoaded(String source, Bitmap bitmap, int backgroundColor){
        loadingSpinner.setVisibility(View.GONE);
    }

    private void onHeaderImageFailed(String source, Bitmap bitmap, int backgroundColor){
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * A failed load still applies the font and calls startContentPhase, as a successful bind does,
     * without binding any data.
     */
    private void onContestError(int errorCode, String errorMessage){
        setupFragmentFont();
        startContentPhase();
    }

    private void analyticsContestOpen() {
        BelsatroAnalytic.event("contest").setAction("open", "close").addData("key", contestKey).startObservingLifecycle(this);
    }

    /**
     * Sends the delete through api and refreshes only when it succeeds; a failure leaves the list
     * as it was.
     */
    private void askRemoveParticipant(String participantKey) {
        api.runCommand(new DeleteContestParticipant(participantKey) {
            @Override
            public void onAfterRequest(boolean isSuccess) {
                if (isSuccess) {
                    updateContent();
                }
            }
        });
    }

    private void hideRenewCircle() {
        renewCircle.setVisibility(View.GONE);
    }

    /**
     * Returns at once when the fragment has no context. A fragment other than this one replaces
     * this fragment in its own container with the same arguments plus the data's contest key;
     * null, and this for the swipe skin, keep this fragment and start the full load.
     */
    private void showContestSkin(final BelsatroContestData data) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        final Fragment fragment = checkSkinType(data);
        // Replaces this fragment only when the skin needs another fragment
        if (fragment != null && fragment != this) {
            final FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
            Bundle intent = getArguments();
            if (intent == null) {
                intent = new Bundle();
            }
            intent.putString("intent_contest_key", data.getContest_key());
            fragment.setArguments(intent);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(getId(), fragment);
            transaction.commit();
        }
        else {
            startLoadingPhase();
            updateContent();
        }
    }

    // Checks the contest's skin type and creates a fragment from it
    private Fragment checkSkinType(final BelsatroContestData data) {
        if (data == null) {
            return null;
        }

        // An app-supplied factory takes precedence; if it returns null, the built-in skin types
        // below decide.
        BelsatroContestFactory customFactory = BelsatroSettings.factory().getContestFactory();
        if (customFactory != null) {
            Fragment customFragment = customFactory.makeContestFragment(data);
            if (customFragment != null) {
                return customFragment;
            }
        }

        // Only poll and 1vs1 build a new fragment. Swipe turns on swipe voting in the widget and
        // returns this. Normal, inline, comments, empty and unknown types return null, and each of
        // these keeps the default layout.
        String skinType = data.getSkin_type();
        if (TextUtils.isEmpty(skinType)) {
            return null;
        }
        switch (skinType) {
            case "normal": {
                return null;
            }
            case "swipe": {
                participantWidget.showSwipeVote();
                return this;
            }
            case "inline": {
                return null;
            }
            case "poll": {
                return new BelsatroPollContestFragment();
            }
            case "comments": {
                return null;
            }
            case "1vs1": {
                return new BelsatroBattleContestFragment();
            }
        }
        return null;
    }

    /**
     * Returns null when there are no arguments, even if contestKey is already set; otherwise a
     * held key wins over the argument.
     */
    private String getContestKey() {
        Bundle intent = getArguments();
        if (intent == null) {
            return null;
        }
        if (contestKey == null) {
            return intent.getString("intent_contest_key");
        }
        return contestKey;
    }

    /**
     * Does nothing until contest data has loaded. The request carries the key, the picked image ID
     * and the framed flag, e.g. a null contestFrame sends isFramed false.
     */
    private void participateWithPickedImage(String imageID) {
        if (contestData == null) {
            return;
        }
        boolean isFramed = !TextUtils.isEmpty(contestFrame);
        ParticipateContest contestCmd = new ParticipateContest(contestKey, imageID, isFramed);
        contestCmd.setOnSuccessListener(this::onParticipateSuccess).setOnErrorListener(this::onParticipateError).runRequest();
    }

    /**
     * Clears the uploading state before the refresh, so the new list is shown without the loading
     * row.
     */
    private void onParticipateSuccess() {
        toggleUploading(false);
        updateContent();
    }

    /**
     * The default label shares the 471 branch, so every error code shows the same generic toast
     * and toast is never null after the switch.
     */
    private void onParticipateError(int errorCode) {
        toggleUploading(false);
        Context context = BelsatroSettings.getContext();
        Toast toast = null;
        switch (errorCode) {

            default:
            case 471: {
                toast = Toast.makeText(context, R.string.belsatro_generic_error, Toast.LENGTH_LONG);
                break;
            }
        }
        if (toast != null) {
            toast.show();
        }
    }

    /**
     * Posts through runOnUiThread so the adapter and view changes run on the UI thread whichever
     * thread calls this.
     */
    private void toggleUploading(boolean isUploading) {
        BelsatroWorkService.runOnUiThread(() -> applyUploadingState(isUploading));
    }

    /**
     * Only turning uploading on makes the recycler visible; turning it off leaves visibility to
     * the next bindContestData.
     */
    private void applyUploadingState(boolean isUploading) {
        if (headerMyImagesAdapter != null) {
            d("toggle uploading[%s]", isUploading);
            headerMyImagesAdapter.setLoading(0, isUploading, true);
            headerMyImagesAdapter.notifyDataSetChanged();
            if (isUploading) {
                headerMyImagesRecycler.setVisibility(View.VISIBLE);
            }
        }
        QLog.d(TAG, "Uploading");
    }

    /**
     * The field is stored before the context check, so data that arrives after detachment is still
     * kept. Null data only refreshes the header, which then falls back to the suggested image.
     */
    private void bindContestData(final BelsatroScreenActivity activity, final BelsatroContestData contestData, List<BelsatroContestParticipant> myImages) {
        this.contestData = contestData;
        Context context = getContext();
        if (context == null) {
            return;
        }
        contestKey = contestData != null ? contestData.getContest_key() : null;
        if (contestData == null) {
            w("Contest is null!");
            updateHeader(activity);
            return;
        }

        if (!isFirebaseSetUp && BelsatroSettings.config().isContestFirebaseConnectionEnabled()) {
            d("Connect to firebase");
            ContestFirebaseConnection.init(contestData.getContest_key()).startConnection(this);
            isFirebaseSetUp = true;
        }

        // Vote-only contests hide the entries row, so the adapter is not created for them.
        boolean isVoteOnlyMode = BelsatroContestData.BelsatroContestType.VOTE_ONLY.value.equals(contestData.getContest_type());
        boolean isContestRunning = contestData.isRunning();

        updateHeader(activity);

        if (isVoteOnlyMode) {
            myImagesLayout.setVisibility(View.GONE);
        }
        else {
            if (headerMyImagesAdapter == null) {
                headerMyImagesAdapter = new MyGigParticipantAdapter(activity);
                headerMyImagesRecycler.setAdapter(headerMyImagesAdapter);
            }

            // The adapter is cleared and refilled on every bind, so entries that were deleted on
            // the server disappear from the list.
            headerMyImagesAdapter.setLoading(false);
            headerMyImagesAdapter.clear();
            if (myImages != null) {
                d("MyParticipations: %d", myImages.size());
                for (BelsatroContestParticipant myParticipant : myImages) {
                    headerMyImagesAdapter.add(myParticipant);
                }
            }
            headerMyImagesAdapter.notifyDataSetChanged();

            // Example: an ended contest with two entries shows the row and the list but hides the
            // add button; an ended contest with none leaves the row as it was and hides the add
            // button. This branch never hides the row once it is shown.
            if (isContestRunning || headerMyImagesAdapter.getRealItemCount() > 0) {
                myImagesLayout.setVisibility(View.VISIBLE);
            }

            headerMyImagesRecycler.setVisibility(myImages == null || myImages.isEmpty() ? View.GONE : View.VISIBLE);

            headerAddImageLayout.setVisibility(!isContestRunning ? View.GONE : View.VISIBLE);
        }

        participantWidget.setContestKey(contestKey);
        setupFragmentFont();
        startContentPhase();
    }

    /**
     * Needs a non-empty key. It loads the contest, its active data and its participants ordered by
     * running number, with 24-hour refresh intervals, and sends both results to bindContestData.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle savedInstanceState) {
        if (TextUtils.isEmpty(contestKey)) {
            return;
        }

        new ContestDataLoader.Builder()
                .setContestKey(contestKey)
                .setNeedsActiveData(true)
                .setNeedsParticipantList()
                .setDataUpdateInterval(TimeUnit.HOURS.toMillis(24L))
                .setActiveDataUpdateInterval(TimeUnit.HOURS.toMillis(24L))
                .setParticipantOrder(FetchContestParticipants.ParticipantOrder.RUNNING_NUMBER)
                .build()
                .setOnDataListener((data, list) -> bindContestData(activity, data, list))
                .setOnErrorListener(this::onContestError)
                .load();
    }

    /**
     * The renew circle is updated inside a Realm read run on the UI thread. Without contest data
     * only the suggested image is loaded and the rest of the header is left unchanged.
     */
    public void updateHeader(Context context) {
        BelsatroRealmHelper.read((realm) -> {

            updateRenewCircle(realm);

        }).runOnUiThread();

        setupFragmentFont();
        if (contestData == null){
            if (!TextUtils.isEmpty(suggestedImageID)) {
                BelsatroUtil.image().getImageChooserForId(suggestedImageID, BelsatroImageSize.NORMAL).to(headerImage);
            }
            return;
        }

        final ImageRequest cover = contestData.getImageChooser();

        headerTitle.setText(contestData.getTitle());
        String headerTextStr = contestData.getText();

        // The HTML is set before measuring so getFullHeight sees the rendered text. The toggle is
        // enabled only when the full height exceeds the closed dimension, e.g. 300 px measured
        // against 120 px shows the arrow.
        closedHeight = getResources().getDimensionPixelSize(R.dimen.contest_text_closed);
        BelsatroUtil.text(headerText).html(headerTextStr);
        openedHeight = getFullHeight(headerText);
        boolean canHideText = openedHeight > closedHeight && !TextUtils.isEmpty(headerTextStr);
        BelsatroUtil.text(headerText).html(headerTextStr).linkify().clickable(canHideText).setVisibility(TextUtils.isEmpty(headerTextStr) ? View.GONE : View.VISIBLE);
        headerTextArrow.setVisibility(canHideText ? View.VISIBLE : View.GONE);

        // A running contest shows the live prefix in red; an ended one shows the ended text in
        // green. Both still get the end time.
        if (contestData.isRunning()) {
            headerTimeLeft.overrideText(null);
            int liveBackgroundColor = context.getResources().getColor(R.color.belsatro_red);
            headerTimeLeft.setPrefix(BelsatroSettings.getString(R.string.belsatro_live));
            headerTimeLeft.setTextColor(liveBackgroundColor);
        }
        else {
            headerTimeLeft.overrideText(BelsatroSettings.getString(R.string.belsatro_contest_has_ended));
            int endBackgroundColor = context.getResources().getColor(R.color.belsatro_green);
            headerTimeLeft.setTextColor(endBackgroundColor);
        }
        headerTimeLeft.setEndTime(contestData.getEnd());

        // Without a video both click listeners are cleared, so taps on the image do nothing.
        boolean hasVideo = BelsatroVideoData.hasVideo(contestData.getVideo());
        headerPlayIcon.setVisibility(hasVideo ? View.VISIBLE : View.GONE);
        if (hasVideo) {
            headerImage.setOnClickListener(onHeaderVideoClick);
            headerPlayIcon.setOnClickListener(onHeaderVideoClick);
        }
        else {
            headerImage.setOnClickListener(null);
            headerPlayIcon.setOnClickListener(null);
        }

        Integer primaryColor = null;
        String primary_color = contestData.getPrimary_color();
        // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such as a
        // hex code without its leading #.
        if (!TextUtils.isEmpty(primary_color)) {
            primaryColor = Color.parseColor(primary_color);
        }

        // Hides the loading spinner once the header image has been handled
        if (primaryColor == null) {
            cover.setLoadCallback((source, bitmap, backgroundColor) -> onHeaderImageLoaded(source, bitmap, backgroundColor));
        }
        else {
            cover.setLoadCallback((source, bitmap, backgroundColor) -> onHeaderImageFailed(source, bitmap, backgroundColor));
        }

        is.setImage(cover, headerImage);
    }

    /**
     * Set in updateHeader and read by onHeaderTextClick; both stay 0 until a header with data has
     * been bound.
     */
    private int openedHeight;
    private int closedHeight;

    /**
     * Measures the text off screen in a copy with the same padding, typeface and text size, the
     * size rounded up to whole pixels (15.3 px becomes 16). The text is copied as a plain String,
     * so only its characters are measured. A negative width in the layout params (match or wrap
     * content) falls back to the window width; AT_MOST width with an UNSPECIFIED height gives the
     * full wrapped height.
     */
    private static int getFullHeight(TextView textView) {
        Context context = textView.getContext();
        String text = textView.getText() != null ? textView.getText().toString() : "";
        int textSize = (int) Math.ceil(textView.getTextSize());
        int width = textView.getLayoutParams().width < 0 ? BelsatroUtil.view().getWindowWidth(context) : textView.getLayoutParams().width;

        TextView textST = new TextView(context);
        textST.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), textView.getPaddingBottom());

        textST.setText(text, TextView.BufferType.SPANNABLE);

        textST.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textST.setTypeface(textView.getTypeface());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        textST.measure(widthSpec, heightSpec);
        return textST.getMeasuredHeight();
    }

    /**
     * Flips after each click that starts an animation; clicks ignored during an animation leave it
     * unchanged.
     */
    boolean isHeaderOpen = false;

    private View.OnClickListener onHeaderTextClick = new View.OnClickListener() {
        // Both helpers write the animated int into the text's height and reapply the params, which
        // makes the view relayout on every frame.
        private void collapseHeaderHeight(ViewGroup.LayoutParams titleLayoutParams, ValueAnimator valueAnimator) {
            int value = (int) valueAnimator.getAnimatedValue();
            titleLayoutParams.height = value;
            headerText.setLayoutParams(titleLayoutParams);
        }

        private void expandHeaderHeight(ViewGroup.LayoutParams titleLayoutParams, ValueAnimator valueAnimator) {
            int value = (int) valueAnimator.getAnimatedValue();
            titleLayoutParams.height = value;
            headerText.setLayoutParams(titleLayoutParams);
        }


        @Override
        public void onClick(View v) {
            // Ignores taps while an animation runs, so the two directions never run at once and
            // isHeaderOpen stays in step with the view.
            if (BelsatroUtil.view().isAnimating(headerText)) {
                d("Animation in progress");
                return;
            }

            if (isHeaderOpen) {
                headerTextArrow.setRotation(0);
                headerText.clearAnimation();
                // Collapses from openedHeight to closedHeight over 400 ms; the two-line limit is
                // applied only when the animation ends, so the lines stay visible while the height
                // shrinks.
                ValueAnimator valueAnimator = ValueAnimator.ofInt(openedHeight, closedHeight);
                valueAnimator.setDuration(400);
                ViewGroup.LayoutParams titleLayoutParams = headerText.getLayoutParams();
                valueAnimator.addUpdateListener(animation -> collapseHeaderHeight(titleLayoutParams, animation));
                valueAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        headerText.setMaxLines(2);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                valueAnimator.start();
            } else {
                headerTextArrow.setRotation(180);
                headerText.clearAnimation();
                // The line limit is raised before expanding so the whole text can lay out while
                // the height grows to openedHeight.
                headerText.setMaxLines(500);
                ValueAnimator valueAnimator = ValueAnimator.ofInt(closedHeight, openedHeight);
                valueAnimator.setDuration(400);
                ViewGroup.LayoutParams titleLayoutParams = headerText.getLayoutParams();
                valueAnimator.addUpdateListener(animation -> expandHeaderHeight(titleLayoutParams, animation));
                valueAnimator.start();
            }

            isHeaderOpen = !isHeaderOpen;
        }
    };

    private final View.OnClickListener onHeaderVideoClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Needs an attached activity, loaded data and a video; it then opens the video already
            // playing, with headerImage as the shared element and contestKey as the transition
            // name.
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (contestData == null) {
                return;
            }
            BelsatroVideoData video = contestData.getVideo();
            if (video == null) {
                return;
            }
            new OnBelsatroContentClick()
                    .setData(video)
                    .setImageID(contestData.getImage_id())
                    .setTransitionName(contestKey)
                    .setIsPlaying(true)
                    .openContentWithSharedElement(activity, headerImage);
        }
    };

    /**
     * The picker's open, close and retry callbacks switch the uploading row in the header on or
     * off.
     */
    private final ResultListener pickParticipantImageListener = new ResultListener() {
        @Override
        public void onRetry() {
            toggleUploading(true);
        }

        @Override
        public void onFailed(String imageId) {
            toggleUploading(true);
            participateWithPickedImage(imageId);
        }

        @Override
        public void onItemsSelected(String[] imageIDs) {
            // Does nothing
        }

        @Override
        public void onOpen() {
            toggleUploading(false);
        }

        @Override
        public void onClose() {
            toggleUploading(false);
        }
    };
}
