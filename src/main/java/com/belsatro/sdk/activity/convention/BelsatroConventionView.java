/*
 * Shows one selected day of a convention's schedule, either as a horizontal timeline of venue rows
 * or as a list, with a day selector, search, a favourites filter, list ordering and a collapsible
 * top controls panel. setConvention picks a day, and selectDay runs refreshContent, which builds
 * the day and venue views and then loads timeslots. Timeslots are fetched page by page from the
 * web when Realm holds none for the convention or an update is due; otherwise they are read
 * straight from Realm into whichever mode is showing. For the timeline, pooled slot views are
 * filtered on a worker thread and handed back to the main thread, and only slots near the scroll
 * window are attached. Named tasks in a TaskWaiter track the fetch and load work, and
 * checkLoadingState polls them to hide the spinner and make the first scroll to the current-time
 * marker.
 */
package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.firebase.ConventionFirebaseConnection;
import com.belsatro.sdk.service.web.request.convention.FetchConventionTimeslots;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleRelativeLayout;
import com.belsatro.sdk.util.view.popup.BelsatroPopupCardView;

import app.concurrent.ResourcePool;
import app.concurrent.TaskWaiter;

import app.core.BelsatroSettings;

import app.log.Logger2;

import events.EventBus;
import events.WorkService;

import util.StringUtils;
import util.VisibilityListener;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BelsatroConventionView extends BelsatroLifecycleRelativeLayout {
	/**
	 * One minute of schedule time is drawn as SLOT_WIDTH_PX wide: the time indicator converts
	 * seconds to pixels with SLOT_WIDTH_PX / 60, and each 15-minute time label is 15 slots wide.
	 */
	static final int LINE_WIDTH_PX = BelsatroUtil.view().dpToPx(1f);
	static final int SLOT_WIDTH_PX = BelsatroUtil.view().dpToPx(7f);
	/**
	 * Thirty-five minutes of timeline width; it appears here only in a debug log line.
	 */
	static final int TIMELINE_WIDTH_PX = SLOT_WIDTH_PX * 35;
	private final int edgePadding = BelsatroSettings.getResourceDimension(R.dimen.edgePadding);
	/**
	 * Integer.MIN_VALUE is a sentinel meaning "no window computed yet", which makes the next
	 * updateVisibleTimeslots rebuild the attached slot set whatever the scroll distance.
	 */
	private int lastScrollX = Integer.MIN_VALUE;
	/**
	 * Placeholder width, replaced with the real window width at the start of initViews; it sets
	 * the right edge of the slot viewport.
	 */
	private int windowWidth = 500;

	private final Map<String, VenueViewHolder> venueViews = new HashMap<>();
	/**
	 * Holders for every slot of the selected day, replaced as a whole by applyTimeslots;
	 * visibleTimeslotViews is the subset near the current scroll window.
	 */
	private List<TimeSlotViewHolder> timeslotViews = new ArrayList<>();
	private final List<TimeSlotViewHolder> visibleTimeslotViews = new ArrayList<>();
	private final Map<String, ConventionDayViewHolder> dayViews = new HashMap<>();
	/**
	 * Tracks the named FutureTasks below; a task counts as finished once endTask runs it, and
	 * setConvention cancels them all.
	 */
	private final TaskWaiter taskTracker = new TaskWaiter();

	private FrameLayout timelineContainer;
	private View timeIndicator;
	private HorizontalScrollView timelineScroll, headerScroll;
	private HorizontalScrollView daySelectorScroll;
	private LinearLayoutCompat dayListContainer;
	private ImageButton listToggle, favouritesToggle;
	private View listDivider;
	private Button timeOrderButton, venueOrderButton;
	private BelsatroSearchView searchView;
	private ImageButton searchToggle;
	private BelsatroPopupCardView infoPopup;
	private LinearLayout venueHeaderContainer;
	private ViewGroup venueContentContainer;
	private ViewGroup timeLabelContainer;
	private ConventionFirebaseConnection firebaseConnection;
	private ConventionNotificationSettingsView notificationSettings;
	private BelsatroConventionListView timeslotList;
	private View controlsBar, loadingIndicator;
	private LinearLayoutCompat sortBar;
	private ImageButton topControlsToggle;
	private CardView topControls;
	private View dimOverlay;
	private long loadStartTime;

	private BelsatroConventionData convention;
	private BelsatroConventionDayData selectedDay;

	private String searchTerm = "";
	private boolean initialScrollDone = false, ignoreNextSearch = false;
	private boolean favouritesOnly = false;

	/**
	 * Disables the button for the order now in force so only the other order can be picked, saves
	 * the choice, and reloads the list in that order.
	 */
	private void onOrderButtonClick(View view) {
		if(timeOrderButton.equals(view)) {
			timeOrderButton.setEnabled(false);
			venueOrderButton.setEnabled(true);
			timeslotList.setOrder("order_time");
			BelsatroSettings.getPreferences().putString("belsatro_preference_convention_list_order", "order_time");

		} else if(venueOrderButton.equals(view)) {
			timeOrderButton.setEnabled(true);
			venueOrderButton.setEnabled(false);
			timeslotList.setOrder("order_venue");
			BelsatroSettings.getPreferences().putString("belsatro_preference_convention_list_order", "order_venue");
		}

		loadListTimeslots();
		checkLoadingState();
	}

	/**
	 * A non-empty term clears every day highlight because the search query matches across all
	 * days; an empty term restores the highlight of the selected day.
	 */
	private void applySearch(String term) {
		searchTerm = term;

		if(StringUtils.isNullOrEmpty(searchTerm)) {
			refreshDayViews();
		} else for(ConventionDayViewHolder h : dayViews.values()) h.setHighlighted(false);

		timeslotList.setSearch(!StringUtils.isNullOrEmpty(searchTerm));
		timeslotList.reset();

		loadListTimeslots();

		// setSearchVisible sets ignoreNextSearch when it clears a term while the timeline is
		// showing, so that clearing does not switch the view over to the list.
		if(ignoreNextSearch) ignoreNextSearch = false;
		else {
			if(timeslotList.getVisibility() != VISIBLE) setListVisible(true);
			checkLoadingState();
		}
	}

	private void onListToggleClick(View ignored) {
		// Reset so that returning to the timeline scrolls to the current-time marker again once
		// loading completes.
		initialScrollDone = false;
		boolean visible = timeslotList.getVisibility() != VISIBLE;
		BelsatroSettings.getPreferences().putBoolean("belsatro_preference_convention_is_list", visible);
		setListVisible(visible);
		if(visible) loadListTimeslots();
		else loadTimelineTimeslots();
		checkLoadingState();
	}

	private void onTopControlsToggleClick(View ignored) {
		animateTopControls(topControls.getVisibility() != VISIBLE);
	}

	private void onSearchToggleClick(View ignored) {
		setSearchVisible(searchView.getVisibility() != VISIBLE);
	}

	/**
	 * Kept in a field so the same instance can be both added to and removed from the EventBus.
	 */
	private final Handler.Callback messageCallback = this::handleMessage;

	/**
	 * Vertical scrolling of the content can change which rows are on screen, so the attached slot
	 * set is rechecked at the current horizontal scroll.
	 */
	private void onContentScrolled(View v, int scrollX, int scrollY, int lastScrollX, int lastScrollY) {
		updateVisibleTimeslots(null);
	}

	public BelsatroConventionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void cancelTimeUpdates() {
		WorkService.removeMainCallbacks(updateTimeRunnable);
	}

	@Override
	public void onStart(LifecycleOwner owner) {
		super.onStart(owner);
		// The first start runs from the base constructor, before this field is set; initViews
		// registers the callback then.
		if (messageCallback != null) {
			EventBus.getInstance().addCallback(messageCallback);
		}
		updateTimeIndicator();
	}

	@Override
	public void onStop(LifecycleOwner owner) {
		super.onStop(owner);
		// Stopping also ends the periodic time-indicator refresh; onStart restarts it through
		// updateTimeIndicator.
		EventBus.getInstance().removeCallback(messageCallback);
		cancelTimeUpdates();
	}

	/**
	 * Drops holders whose venue id is not in the convention's current venue set and removes their
	 * header views from the header container.
	 */
	private void removeStaleVenues(Set currentVenueIds) {
		for(String id : new java.util.HashSet<>(venueViews.keySet())) {
			if(!currentVenueIds.contains(id)) {
				VenueViewHolder holder = (VenueViewHolder)venueViews.remove(id);
				if(holder != null) venueHeaderContainer.removeView(holder.itemView);
			}
		}
	}

	private void invalidateConventionAsync() {
		// Runs invalidateConvention in an asynchronous Realm write.
		BelsatroRealmHelper.transaction(this::invalidateConvention).runTransactionAsync();
	}

	/**
	 * The header container is 0 high until measured, so this retries every 200 ms until a height
	 * exists and then stretches the time indicator to it.
	 */
	private void updateIndicatorHeight() {
		int h = venueHeaderContainer.getMeasuredHeight();
		if(h > 0) BelsatroUtil.view(timeIndicator).setViewHeight(h);
		else WorkService.postMainDelayed(this::updateIndicatorHeight, 200L);
	}

	private void syncConventionKey() {
		if(this.convention == null) return;
		notificationSettings.setConventionKey(this.convention.getKey());
	}

	private boolean isUpdateDue() {
		if(this.convention == null) return false;
		// Compares the convention's stored update time with a 7-day interval; with no convention
		// there is never an update to do.
		return BelsatroUtil.time().shouldUpdate(this.convention.getInternalUpdateTime(), TimeUnit.DAYS.toMillis(7));
	}

	/**
	 * Animates alpha from its current value, so a reversal mid-animation does not jump; when
	 * hiding, the overlay stops taking clicks before it fades.
	 */
	private void animateOverlay(boolean show) {
		ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(dimOverlay, PropertyValuesHolder.ofFloat("alpha", dimOverlay.getAlpha(), show ? 1f : 0f));
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		anim.setDuration(300L);
		if(show) {
			dimOverlay.setEnabled(true);
			dimOverlay.setVisibility(VISIBLE);
		} else {
			dimOverlay.setEnabled(false);
			anim.addListener(new VisibilityListener(dimOverlay));
		}
		anim.start();
	}

	private void setListVisible(boolean visible) {
		// Returns early when the list is already in the requested state, so toggling the same way
		// twice does nothing.
		if(visible == (timeslotList.getVisibility() == VISIBLE)) return;

		if(visible) {
			listToggle.setImageResource(R.drawable.iconTimeline);
			timeslotList.setVisibility(VISIBLE);
			headerScroll.setVisibility(GONE);
			listDivider.setVisibility(VISIBLE);
			// The list has no time indicator, so its 5-second refresh is stopped; leaving the list
			// restarts it through updateTimeIndicator.
			cancelTimeUpdates();
		} else {
			setSearchVisible(false);
			listToggle.setImageResource(R.drawable.iconList);
			timeslotList.setVisibility(GONE);
			headerScroll.setVisibility(VISIBLE);
			listDivider.setVisibility(GONE);
			updateTimeIndicator();
		}

		animateSearchBar(false);
	}

	/**
	 * Slides the panel by animating its top margin between -height (hidden above) and 0; the dim
	 * overlay fades in step even when no slide is needed.
	 */
	private void animateTopControls(boolean show) {
		ViewGroup.MarginLayoutParams top = (ViewGroup.MarginLayoutParams)topControls.getLayoutParams();
		int h = BelsatroUtil.view().getViewHeight(topControls);
		ValueAnimator anim = null;

		if(show) {
			topControls.setVisibility(VISIBLE);
			notificationSettings.refresh();
			topControlsToggle.setImageResource(R.drawable.iconCollapse);
			// A margin of 0 on a panel about to show means it has not been pushed off yet, so the
			// slide starts from -h; otherwise it continues from wherever an earlier animation left
			// it.
			anim = ValueAnimator.ofInt(top.topMargin == 0 ? -h : top.topMargin, 0);
		} else if(topControls.getVisibility() == VISIBLE) {
			topControlsToggle.setImageResource(R.drawable.iconExpand);
			anim = ValueAnimator.ofInt(top.topMargin, -h);
		}

		animateOverlay(show);
		if(anim != null) {
			ValueAnimator finalAnim = anim;
			anim.addUpdateListener(a -> applyTopControlsMargin(top, show, h, finalAnim));
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			anim.setDuration(300L);
			anim.start();
		}
	}

	/**
	 * Clears any running view animation and animates the indicator's left margin from where it is
	 * to targetX over 400 ms.
	 */
	private void animateIndicatorTo(int targetX) {
		timeIndicator.clearAnimation();
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)timeIndicator.getLayoutParams();
		ValueAnimator anim = ValueAnimator.ofInt(p.leftMargin, targetX);
		anim.addUpdateListener(a -> applyIndicatorMargin(p, a));
		anim.setDuration(400L);
		anim.start();
	}

	/**
	 * Despite its name this fades the info popup in or out; onListTimeslotsLoaded shows it when
	 * the favourites-only list comes back empty.
	 */
	private void animateSearchBar(boolean show) {
		infoPopup.clearAnimation();
		if(show) {
			infoPopup.setVisibility(VISIBLE);
			Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fadeIn);
			infoPopup.startAnimation(a);
		} else if(infoPopup.getVisibility() == VISIBLE) {
			Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.fadeOut);
			a.setAnimationListener(new VisibilityListener(infoPopup));
			infoPopup.startAnimation(a);
		}
	}

	private final Runnable checkLoadingRunnable = this::checkLoadingState;

	/**
	 * Removes any queued poll first so at most one recheck is pending. When every tracked task is
	 * done it shows the header for timeline mode, makes the one-time scroll to the indicator,
	 * hides the spinner, and rebuilds the visible slots; otherwise it shows the spinner and polls
	 * again every 300 ms while tasks exist.
	 */
	private void checkLoadingState() {
		if(convention == null) return;
		WorkService.removeMainCallbacks(checkLoadingRunnable);
		if(taskTracker.isAllTasksCompleted()) {
			Logger2.logError("ConventionView", "checkLoadingState: all tasks completed");
			headerScroll.setVisibility(timeslotList.getVisibility() == VISIBLE ? GONE : VISIBLE);
			if(!initialScrollDone && timeIndicator.getVisibility() == VISIBLE) {
				final int indX = ((ViewGroup.MarginLayoutParams)timeIndicator.getLayoutParams()).leftMargin;
				Logger2.logDebug("ConventionView", "smoothScrollTo(%s): %s", timelineScroll.isSmoothScrollingEnabled(), TIMELINE_WIDTH_PX + indX);
				// Puts the indicator 15 minutes' width from the left edge; for an indicator at
				// 1000 px with a 7 px slot this scrolls to 1000 - 105 = 895.
				int scrollX = indX - SLOT_WIDTH_PX * 15;
				timelineScroll.scrollTo(scrollX, 0);
				headerScroll.scrollTo(scrollX, 0);
				// Forces the next updateVisibleTimeslots to rebuild rather than compare against a
				// stale position, since the slot list may have been replaced.
				lastScrollX = Integer.MIN_VALUE;
				initialScrollDone = true;
			} else lastScrollX = Integer.MIN_VALUE;
			loadingIndicator.setVisibility(GONE);
			updateVisibleTimeslots(null);
			// Re-aligns the header and slots after a short delay so layout from the scroll above
			// has settled.
			WorkService.postMainDelayed(this::syncScrollPositions, 150L);
			Logger2.logDebug("ConventionView", "totalLoadingTime: %s", BelsatroUtil.time().logTimeFrom(loadStartTime));
		} else {
			Logger2.logInfo("ConventionView", "checkLoadingState: some tasks not completed");
			if(!taskTracker.hasNoTasks()) WorkService.postMainDelayed(checkLoadingRunnable, 300);
			// Keeps the header hidden during the first load so it does not show at the wrong
			// scroll position before the initial scroll.
			if(!initialScrollDone) headerScroll.setVisibility(GONE);
			loadingIndicator.setVisibility(VISIBLE);
		}
	}

	private void setSearchVisible(boolean visible) {
		if(visible) {
			searchToggle.setImageResource(R.drawable.iconSearchClose);
			searchView.setVisibility(VISIBLE);
			searchView.showKeyboard();
			controlsBar.setVisibility(GONE);
		} else {
			controlsBar.setVisibility(VISIBLE);
			searchToggle.setImageResource(R.drawable.iconSearch);
			searchView.setVisibility(GONE);
			// Only a non-empty term is cleared; setSearchTerm(null) is expected to trigger
			// applySearch again, which ignoreNextSearch then keeps from opening the list.
			if(!StringUtils.isNullOrEmpty(searchTerm)) {
				if(timeslotList.getVisibility() == GONE) ignoreNextSearch = true;
				searchView.setSearchTerm(null);
			}
			searchView.hideKeyboard();
		}
	}

	/**
	 * Resource defaults come first, then values from the convention's custom JSON replace them.
	 * The list order saved in preferences loses to the JSON "list_default_mode" when that key is
	 * present, while the saved list/timeline choice still wins over the JSON default.
	 */
	private void restorePreferences() {
		boolean controlsVisible = BelsatroSettings.getResourceBoolean(R.bool.topControlsEnabled);
		boolean listExpanded = BelsatroSettings.getResourceBoolean(R.bool.listOpenByDefault);
		String order = BelsatroSettings.getPreferences().getString("belsatro_preference_convention_list_order", BelsatroSettings.getResourceString(R.string.defaultListOrder));

		if(convention != null) {
			BelsatroCustomData customData = this.convention.getCustomData();
			if(customData != null) {
				JSONObject json = customData.getJSON();
				if(json != null) {
					listExpanded = json.optBoolean("is_list_open_default", listExpanded);
					controlsVisible = json.optBoolean("is_top_controls_enabled", controlsVisible);
					order = json.optString("list_default_mode", order);
				}
			}
		}

		if(!StringUtils.isNullOrEmpty(order)) {
			timeslotList.setOrder(order);

			// Any order other than "order_time" leaves the time button enabled, meaning the venue
			// order is treated as active.
			if("order_time".equals(order)) {
				venueOrderButton.setEnabled(true);
				timeOrderButton.setEnabled(false);
			} else {
				venueOrderButton.setEnabled(false);
				timeOrderButton.setEnabled(true);
			}
		} else onOrderButtonClick(venueOrderButton);

		sortBar.setVisibility(controlsVisible ? VISIBLE : GONE);

		favouritesOnly = BelsatroSettings.getPreferences().getBoolean("belsatro_preference_convention_is_favourites_only", false);
		updateFavouritesIcon(favouritesOnly);

		setListVisible(BelsatroSettings.getPreferences().getBoolean("belsatro_preference_convention_is_list", listExpanded));
	}

	private void loadTimeslots() {
		// Reuses a fetch task that is still pending so repeated refreshes add no duplicate; a
		// missing or finished task is replaced with a new one.
		FutureTask timeslotLoadTask = taskTracker.getTask(TASK_FETCH_TIMESLOTS);
		if(timeslotLoadTask == null || timeslotLoadTask.isDone()) {
			timeslotLoadTask = taskTracker.newTrueTask();
			taskTracker.addTask(timeslotLoadTask, TASK_FETCH_TIMESLOTS);
		}
		// Checks in Realm whether this convention already has stored timeslots; onHasTimeslots
		// decides between fetching and loading.
		BelsatroRealmHelper.read(this::hasTimeslots).onResult(this::onHasTimeslots).runTransactionAsync();
	}

	private static final String TASK_LIST_TIMESLOTS = "task_list_timeslots";
	private static final String TASK_TIMELINE_LOAD = "task_timeline_load";
	private static final String TASK_FETCH_TIMESLOTS = "task_fetch_timeslots";

	/**
	 * Runs on each day selection and on each change notice from the remote connection. It syncs
	 * day highlights, creates or rebinds one holder per venue id, passes venues and days to the
	 * list, drops venues that are gone, then starts timeslot loading and updates labels, indicator
	 * and loading state.
	 */
	private void refreshContent() {
		Logger2.logDebug("ConventionView", "totalLoadingTime: loading started");
		loadStartTime = System.currentTimeMillis();
		if(this.convention == null) {
			Logger2.logInfo("ConventionView", "UpdateContent() conventionView: null");
			return;
		}

		// The connection is created only once; its listener calls back into this method, so remote
		// changes rebuild the content.
		if(firebaseConnection == null) {
			firebaseConnection = ConventionFirebaseConnection.create(convention.getKey());
			firebaseConnection.startConnection2(this.getLifecycleOwner());
			firebaseConnection.setListener(this::refreshContent);
		}

		refreshDayViews();

		final Set currentVenueIds = new HashSet<>();
		List<BelsatroVenueData> venues = this.convention.getVenues();

		// Venue holders are keyed by venue id, so a venue seen again is rebound in place rather
		// than added twice.
		for(BelsatroVenueData v : venues) {
			currentVenueIds.add(v.getId());
			VenueViewHolder venueViewHolder = (VenueViewHolder)this.venueViews.get(v.getId());
			if(venueViewHolder == null) {
				venueViewHolder = this.createVenueViews();
				venueViews.put(v.getId(), venueViewHolder);
				venueHeaderContainer.addView(venueViewHolder.itemView);
				venueContentContainer.addView(venueViewHolder.rootView);
			}
			venueViewHolder.bindVenue(v);
		}
		timeslotList.setVenues(venues);
		timeslotList.setDays(convention.getDays());

		removeStaleVenues(currentVenueIds);
		loadTimeslots();
		updateTimeLabels();
		updateTimeIndicator();
		updateIndicatorHeight();
		checkLoadingState();
	}

	/**
	 * Places the indicator at the minutes elapsed since the selected day's start, hides it outside
	 * the day's range, and reschedules itself every 5 seconds.
	 */
	private void updateTimeIndicator() {
		BelsatroConventionDayData day = getSelectedDay();
		if(day == null) return;

		Calendar now = BelsatroUtil.time().getCalendarNow();
		Calendar start = Calendar.getInstance();
		start.setTime(day.getStart());
		Calendar end = Calendar.getInstance();
		end.setTime(day.getEnd());

		// Show indicator only if now is within the day's range
		if(now.after(start) && now.before(end)) {
			// Offset in seconds from the day's start
			long dayStartInSeconds = TimeUnit.MINUTES.toSeconds(start.get(Calendar.MINUTE)) +
				TimeUnit.HOURS.toSeconds(start.get(Calendar.HOUR_OF_DAY));
			long nowInSeconds = TimeUnit.MINUTES.toSeconds(now.get(Calendar.MINUTE)) +
				TimeUnit.HOURS.toSeconds(now.get(Calendar.HOUR_OF_DAY)) +
				now.get(Calendar.SECOND);
			// Only hour, minute and second are compared, so a day crossing midnight gives a
			// negative offset and one day is added: start 22:00, now 01:00 gives -75600 + 86400 =
			// 10800 s, i.e. 3 hours in.
			long offsetFromDayStart = (int)(nowInSeconds - dayStartInSeconds);
			if(offsetFromDayStart < 0) {
				offsetFromDayStart = offsetFromDayStart + TimeUnit.DAYS.toSeconds(1);
			}
			// Seconds become pixels at SLOT_WIDTH_PX per minute: start 09:30 and now 10:15:20 give
			// 2720 s; with a 7 px slot that is 1 + 2720 * 7 / 60 = 1 + 317 = 318 px.
			animateIndicatorTo(LINE_WIDTH_PX + ((int)offsetFromDayStart) * SLOT_WIDTH_PX / 60);
			timeIndicator.setVisibility(VISIBLE);
		} else {
			timeIndicator.setVisibility(GONE);
		}
		cancelTimeUpdates();
		WorkService.postMainDelayed(updateTimeRunnable, 5000L);
	}

	/**
	 * Timeslot holders are taken from this pool on the worker thread and all released before each
	 * timeline rebuild.
	 */
	private final ResourcePool timeslotPool = new ResourcePool(this::createTimeslotView, 200);
	/**
	 * Scratch arrays reused for getLocationOnScreen when positioning slots.
	 */
	private final int[] viewLocation = new int[2], parentLocation = new int[2];

	private ConventionDayViewHolder createDayView() {
		return new ConventionDayViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.conventionDayItem, dayListContainer, false));
	}

	private TimeSlotViewHolder createTimeslotView() {
		return new TimeSlotViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.conventionTimeslotItem, null, false));
	}

	/**
	 * Creates a day holder once per day id and adds it to the selector; highlights are set only
	 * while a day is selected, and days with an empty id keep their current highlight.
	 */
	private void refreshDayViews() {
		if(convention == null) return;

		List<BelsatroConventionDayData> days = convention.getDays();
		if(days == null) {
			Logger2.logInfo("ConventionView", "No day data");
			return;
		}
		Logger2.logDebug("ConventionView", "days count: %s", days.size());

		for(BelsatroConventionDayData d : days) {

			ConventionDayViewHolder dayView = (ConventionDayViewHolder) dayViews.get(d.getId());

			if(dayView == null) {
				dayView = this.createDayView();
				dayView.bind(d, day -> onDaySelected((BelsatroConventionDayData) day));
				dayViews.put(d.getId(), dayView);
				dayListContainer.addView(dayView.itemView);
			}

			if(this.selectedDay != null) {
				String id = d.getId();
				if(! StringUtils.isNullOrEmpty(id)) dayView.setHighlighted(id.equals(this.selectedDay.getId()));
			}
		}
	}

	private VenueViewHolder createVenueViews() {
		LayoutInflater inflater = LayoutInflater.from(this.getContext());

		return new VenueViewHolder(
			inflater.inflate(R.layout.conventionVenueHeader, venueHeaderContainer, false),
			inflater.inflate(R.layout.conventionVenueRow, venueContentContainer, false));
	}

	private void updateFavouritesIcon(boolean isActive) {
		if(isActive) {
			favouritesToggle.setImageResource(R.drawable.iconFavouriteFilled);
		} else {
			favouritesToggle.setImageResource(R.drawable.iconFavourite);
		}
	}

	/**
	 * Running the FutureTask completes it, which is how TaskWaiter learns the work is done; an
	 * unknown name only logs.
	 */
	private void endTask(String taskName) {
		FutureTask ft = taskTracker.getTask(taskName);
		if(ft != null) ft.run();
		Logger2.logError("ConventionView", "endTask[%s]", taskName);
	}

	/**
	 * Builds a request for one page of timeslots, using the token from the previous page or null
	 * for the first, and routes its status to onTimeslotsFetched.
	 */
	private void fetchTimeslots(String nextToken) {
		if(convention == null) return;
		long callTime = System.currentTimeMillis();
		FetchConventionTimeslots fetchTimeslots = new FetchConventionTimeslots(convention.getKey(), nextToken);
		fetchTimeslots.setStatusListener(success -> onTimeslotsFetched(fetchTimeslots, callTime, success)).onFinish();
	}

	// Viewport windowed rendering

	private static final int VIEWPORT_BUFFER = 100;

	/**
	 * Rebuilds the attached set only after the first call or after the scroll has moved more than
	 * VIEWPORT_BUFFER px since the last rebuild; the buffer on each side keeps slots attached in
	 * between. The sticky offset of each visible slot is then updated on every call.
	 */
	private void updateVisibleTimeslots(Integer scrollX) {
		if(scrollX == null) scrollX = timelineScroll.getScrollX();
		if(lastScrollX == Integer.MIN_VALUE || Math.abs(scrollX - lastScrollX) > VIEWPORT_BUFFER) {
			refreshVisibleTimeslots(scrollX);
			lastScrollX = scrollX;
			Logger2.logDebug("ConventionView", "scrollNow[%s], visible[%s / %s]", scrollX, visibleTimeslotViews.size(), timeslotViews.size());
		}

		for(TimeSlotViewHolder holder : visibleTimeslotViews) {
			int screenX = holder.leftOffset - scrollX;

			// For a slot partly past the left edge, the inner container is shifted right by the
			// hidden amount, capped so it stays inside the slot: leftOffset 400, scrollX 450, slot
			// 300 wide, container 120 wide gives min(50, 180) = 50.
			if(screenX < 0 && Math.abs(screenX) < holder.itemView.getWidth()) {
				// Keep the slot's content in view while the slot is partly scrolled past the left edge
				int offset = Math.min(-screenX, holder.itemView.getWidth() - holder.container.getWidth());
				holder.container.setTranslationX(offset);
			} else {
				if(holder.container.getTranslationX() != 0f) holder.container.setTranslationX(0f);
			}
		}
	}

	/**
	 * Attaches slots whose span touches [scrollX - 100, scrollX + windowWidth + 100] and detaches
	 * the rest: with scrollX 1000 and width 500 the range is 900..1600, so a slot at 850 that is
	 * 100 wide (ending at 950) stays.
	 */
	private void refreshVisibleTimeslots(int scrollX) {
		visibleTimeslotViews.clear();
		final int viewportStart = scrollX - VIEWPORT_BUFFER;
		final int viewportEnd = scrollX + windowWidth + VIEWPORT_BUFFER;

		for(TimeSlotViewHolder holder : this.timeslotViews) {

			boolean inViewport = !(holder.leftOffset < viewportStart && holder.leftOffset + holder.slotWidth < viewportStart
				|| holder.leftOffset > viewportEnd);

			if(!inViewport) {
				if(holder.itemView.getParent() != null) timelineContainer.removeView(holder.itemView);
				continue;
			}

			visibleTimeslotViews.add(holder);

			// Position is set only when a slot is newly attached and belongs to a known venue: its
			// height matches the venue row's content, its top is the row's screen y relative to
			// the container, and its left is its time offset.
			if(holder.itemView.getParent() == null && holder.slotData != null) {
				this.timelineContainer.addView(holder.itemView);

				String venueId = holder.slotData.getVenueID();
				VenueViewHolder venue = (VenueViewHolder) this.venueViews.get(venueId);

				if(venue != null) {
					venue.itemView.getLocationOnScreen(viewLocation);
					timelineContainer.getLocationOnScreen(parentLocation);

					BelsatroUtil.view(holder.itemView)
						.setViewHeight(venue.contentGroup.getHeight())
						.setMarginTop(viewLocation[1] - parentLocation[1])
						.setMarginLeft(holder.leftOffset);
				}
			}
		}
		// Newly added slot views would otherwise be drawn over the time indicator.
		timeIndicator.bringToFront();
	}

	/**
	 * In the timeline, favourites-only mode only changes how each slot is faded and reloads
	 * nothing.
	 */
	private void refreshFavouriteStates() {
		for(TimeSlotViewHolder holder : timeslotViews) {
			holder.setFadeEnabled(favouritesOnly);
		}
	}

	private void onTimeslotsLoaded(List timeslots) {
		if(timeslots == null) {
			Logger2.logInfo("ConventionView", "No timeslot data");
			return;
		}

		// The day is captured here on the main thread so the worker builds against the day that
		// was selected when loading finished.
		final BelsatroConventionDayData selectedDay = getSelectedDay();
		Logger2.logDebug("ConventionView", "timeSlot count: %d", timeslots.size());

		// All pooled holders are released before acquiring new ones, so holders of the old day can
		// be handed out again.
		timeslotPool.releaseAll2();
		WorkService.execute(() -> buildTimeslotViews(timeslots, selectedDay));
	}

	// Day Selector

	private void selectDay(BelsatroConventionDayData day) {
		// Reselecting a day whose non-empty id matches the current one does nothing; otherwise
		// content is rebuilt and the header is re-aligned after 100 ms.
		String dayId = day != null ? day.getId() : null;
		if(selectedDay != null) {
			String id = selectedDay.getId();
			if(! StringUtils.isNullOrEmpty(id) && id.equals(dayId)) {
				Logger2.logDebug("ConventionView", "Same day selected");
				return;
			}
		}

		selectedDay = day;
		refreshContent();
		WorkService.postMainDelayed(this::syncTimelineScroll, 100);
	}

	/**
	 * Loads into whichever mode is showing: the list when it is visible, otherwise the timeline.
	 */
	private void loadActiveTimeslots() {
		boolean shouldFetchList = timeslotList.getVisibility() == VISIBLE;
		if(shouldFetchList) loadListTimeslots();
		else loadTimelineTimeslots();
	}

	// Main Layout

	private void initViews(Context context) {
		// EventBus registration happens here as well because onStart may run from the base
		// constructor before messageCallback is set.
		windowWidth = BelsatroUtil.view().getWindowWidth(context);
		EventBus.getInstance().addCallback(messageCallback);
		LayoutInflater.from(context).inflate(R.layout.conventionView, this, true);
		sortBar = (LinearLayoutCompat)findViewById(R.id.conventionSortBar);

		timelineContainer = findViewById(R.id.conventionTimelineContainer);
		timeIndicator = findViewById(R.id.conventionTimeIndicator);
		timelineScroll = findViewById(R.id.conventionTimelineScroll);
		((NestedScrollView)findViewById(R.id.conventionContentScroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)this::onContentScrolled);
		timeLabelContainer = findViewById(R.id.conventionTimeLabels);
		venueContentContainer = findViewById(R.id.conventionVenueContent);
		venueHeaderContainer = findViewById(R.id.conventionVenueHeaders);
		headerScroll = findViewById(R.id.conventionHeaderScroll);
		controlsBar = findViewById(R.id.conventionControlsBar);
		daySelectorScroll = findViewById(R.id.conventionDaySelectorScroll);
		dayListContainer = findViewById(R.id.conventionDayList);
		timeslotList = findViewById(R.id.conventionList);
		loadingIndicator = findViewById(R.id.conventionLoading);

		listToggle = findViewById(R.id.conventionListToggle);
		listToggle.setOnClickListener(this::onListToggleClick);
		listDivider = findViewById(R.id.conventionListDivider);

		timeOrderButton = findViewById(R.id.conventionTimeOrderButton);
		timeOrderButton.setOnClickListener(this::onOrderButtonClick);
		venueOrderButton = findViewById(R.id.conventionVenueOrderButton);
		venueOrderButton.setOnClickListener(this::onOrderButtonClick);

		favouritesToggle = findViewById(R.id.conventionFavouritesToggle);
		favouritesToggle.setOnClickListener(this::onFavouritesClick);

		searchView = findViewById(R.id.conventionSearchView);
		searchView.setShowSearchButton(false);
		searchView.setOnSearchListener(term -> applySearch((String) term));
		searchToggle = findViewById(R.id.conventionSearchToggle);
		searchToggle.setOnClickListener(this::onSearchToggleClick);
		topControlsToggle = findViewById(R.id.conventionTopControlsToggle);
		topControlsToggle.setOnClickListener(this::onTopControlsToggleClick);

		infoPopup = findViewById(R.id.conventionInfoPopup);
		infoPopup.setTitle(BelsatroSettings.getResourceString(R.string.infoTitle));
		infoPopup.setDescription(BelsatroSettings.getResourceString(R.string.infoDescription));
		infoPopup.setButtonText(BelsatroSettings.getResourceString(R.string.infoButton));
		infoPopup.setOnClickListener(this::onFavouritesClick);

		dimOverlay = findViewById(R.id.conventionDimOverlay);
		dimOverlay.setOnClickListener(this::onDimOverlayClick);
		topControls = findViewById(R.id.conventionTopControls);
		notificationSettings = findViewById(R.id.conventionNotificationSettings);

		// Runs after every control is bound, since it sets buttons, icons and the list's
		// visibility.
		restorePreferences();

		// The per-view scroll listener with a scroll X needs API 23; older devices use the
		// view-tree scroll listener, and syncTimelineScroll reads the scroll position itself.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timelineScroll.setOnScrollChangeListener(this::onTimelineScrolled);
		} else {
			timelineScroll.getViewTreeObserver().addOnScrollChangedListener(this::syncTimelineScroll);
		}
	}

	private void applyIndicatorMargin(ViewGroup.MarginLayoutParams p, ValueAnimator a) {
		p.leftMargin = (Integer)a.getAnimatedValue();
		timeIndicator.requestLayout();
	}

	private final Runnable updateTimeRunnable = this::updateTimeIndicator;

	/**
	 * Aligns the header to the timeline's scroll and rechecks visible slots; posted once loading
	 * finishes.
	 */
	private void syncScrollPositions() {
		updateVisibleTimeslots(null);
		headerScroll.scrollTo(timelineScroll.getScrollX(), 0);
	}

	/**
	 * True when Realm already holds at least one timeslot for this convention; false with no
	 * convention.
	 */
	private Boolean hasTimeslots(Realm realm) {
		if(convention == null) return false;
		return realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", convention.getKey()).count() > 0;
	}

	private void onHasTimeslots(Boolean timeslotEmpty) {
		// Despite the parameter name, the value is true when timeslots are stored. It fetches when
		// the result is missing, nothing is stored, or the 7-day update is due; otherwise it ends
		// the fetch task and loads from Realm.
		if(timeslotEmpty == null || !timeslotEmpty || isUpdateDue()) {
			fetchTimeslots(null);
		} else {
			endTask(TASK_FETCH_TIMESLOTS);
			loadActiveTimeslots();
		}
	}

	private void onTimeslotsFetched(FetchConventionTimeslots api, long callTime, boolean success) {
		// A failed page clears the convention's stored update time; paging still continues if the
		// response has a next token.
		if(!success) invalidateConventionAsync();
		String nextToken = api.getResponseNextToken();
		if(!StringUtils.isNullOrEmpty(nextToken)) fetchTimeslots(nextToken);
		else {
			Logger2.logError("ConventionView", "Convention Timeslots fetched [%s]", BelsatroUtil.time().logTimeFrom(callTime));
			// The load registers its own task before the fetch task ends, so the tracker does not
			// report everything complete in between.
			loadActiveTimeslots();
			endTask(TASK_FETCH_TIMESLOTS);
		}
	}

	private BelsatroConventionDayData getSelectedDay() {
		return selectedDay;
	}

	private void onDimOverlayClick(View ignored) {
		animateTopControls(false);
	}

	private static final String TAG = "ConventionView";

	/**
	 * A search matches the term, ignoring case, in search helps, title, description or time text
	 * across every day; favourites-only keeps the given day's slots whose key or article key is a
	 * stored favourite key; otherwise all slots of the day. Results are copied out of Realm.
	 */
	private List queryTimeslots(String dayId, Realm realm) {
		RealmQuery q = realm.where(BelsatroTimeSlotData.class)
			.equalTo("conventionKey", convention.getKey());

		boolean isSearch = ! StringUtils.isNullOrEmpty(searchTerm);
		if(isSearch) {
			Logger2.logDebug(TAG, "Realm search: %s", searchTerm);
			q.beginGroup().contains("searchHelps.term", searchTerm, Case.INSENSITIVE)
				.or().contains("title", searchTerm, Case.INSENSITIVE)
				.or().contains("description", searchTerm, Case.INSENSITIVE)
				.or().contains("timeText", searchTerm, Case.INSENSITIVE).endGroup();
		} else if(favouritesOnly) {
			RealmResults favRealmResults = realm.where(BelsatroFavouriteData.class).findAll();
			// Sized to all favourite rows; a null row leaves its entry null in the array passed to
			// in().
			String[] favKeys = new String[favRealmResults.size()];
			for(int i = 0; i < favRealmResults.size(); i++) {
				BelsatroFavouriteData favRealmResult = (BelsatroFavouriteData)favRealmResults.get(i);
				if(favRealmResult != null) favKeys[i] = favRealmResult.getKey();
			}
			q.equalTo("dayId", dayId)
				.beginGroup().in("key", favKeys)
				.or().in("articleKey", favKeys).endGroup();
		} else {
			q.equalTo("dayId", dayId);
		}

		RealmResults timeslots = q.findAll();
		return timeslots != null ? realm.copyFromRealm(timeslots) : null;
	}

	private void onListTimeslotsLoaded(List timeslots) {
		if(timeslots != null) timeslotList.setTimeSlots(timeslots);
		// The info popup is shown only when favourites-only mode produced no list entries, and
		// hidden otherwise.
		animateSearchBar(favouritesOnly && (timeslots == null || timeslots.isEmpty()));
		// Ends the list task even when the result is null, so loading can complete.
		endTask(TASK_LIST_TIMESLOTS);
	}

	/**
	 * Assumes a convention and selected day exist; loadTimelineTimeslots checks both before
	 * queuing this read.
	 */
	private List queryDayTimeslots(Realm realm) {
		RealmResults timeslots = realm.where(BelsatroTimeSlotData.class)
			.equalTo("conventionKey", convention.getKey())
			.equalTo("dayId", selectedDay.getId())
			.findAll();
		return timeslots != null ? realm.copyFromRealm(timeslots) : null;
	}

	private void onTimeslotsResult(long callTime, List timeslots) {
		Logger2.logError("ConventionView", "Convention Timeslots[%s] loaded [%s]",
			timeslots != null ? timeslots.size() : 0, BelsatroUtil.time().logTimeFrom(callTime));
		onTimeslotsLoaded(timeslots);
	}

	/**
	 * For messages whose what is 53 carrying a key, reloads the favourite view of the first slot
	 * whose key or article key equals it and consumes the message; anything else is left for other
	 * callbacks.
	 */
	private boolean handleMessage(Message msg) {
		if(msg.what == 53 && msg.obj != null) {
			for(TimeSlotViewHolder holder : timeslotViews) {
				BelsatroTimeSlotData data = holder.slotData;
				if(data == null) continue;

				if(msg.obj.equals(data.getKey()) || msg.obj.equals(holder.slotData.getArticleKey())) {
					Logger2.logDebug("ConventionView", "onHandleMessage: %s or %s", msg.obj, holder.slotData.getKey());
					holder.favouriteView.reloadFavourite();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears the convention's stored update time and writes the convention back through
	 * copyToRealmOrUpdate.
	 */
	private void invalidateConvention(Realm realm) {
		if(convention == null) return;
		convention.setInternalUpdateTime(null);
		realm.copyToRealmOrUpdate(convention);
	}

	private void onDaySelected(BelsatroConventionDayData day) {
		selectDay(day);
	}

	/**
	 * Sets the panel's top margin to each animated value; once a hide reaches -h the panel becomes
	 * INVISIBLE, which the visibility checks elsewhere read as closed.
	 */
	private void applyTopControlsMargin(ViewGroup.MarginLayoutParams top, boolean show, int h, ValueAnimator a) {
		top.topMargin = (Integer)a.getAnimatedValue();
		topControls.requestLayout();
		if(!show && top.topMargin <= -h) topControls.setVisibility(INVISIBLE);
	}

	/**
	 * Scrolls the day strip relative to where it is: position 3 with 80 px day items scrolls by 3
	 * * 80 - 40 = 200 px.
	 */
	private void scrollDayIntoView(int position) {
		// Non-smooth scroll to make the selected day visible
		final int dayWidth = BelsatroSettings.getResourceDimension(R.dimen.dayWidth);
		int targetPx = position * dayWidth - dayWidth / 2;
		daySelectorScroll.scrollBy(targetPx, 0);
	}

	/**
	 * Runs on the main thread: lays each slot out against the day and applies the favourites fade,
	 * detaches the previously visible views, swaps in the new list, then ends the timeline task so
	 * checkLoadingState can attach the new set.
	 */
	private void applyTimeslots(List<TimeSlotViewHolder> slots, BelsatroConventionDayData selectedDay) {
		for(TimeSlotViewHolder holder : slots) {
			BelsatroTimeSlotData data = holder.slotData;
			if(data != null) {
				if(selectedDay != null) {
					holder.layoutSlot(selectedDay, data);
				}
				holder.setFadeEnabled(favouritesOnly);
			}
		}
		for(TimeSlotViewHolder h : visibleTimeslotViews) {
			if(h.itemView.getParent() != null) timelineContainer.removeView(h.itemView);
		}
		this.timeslotViews = slots;
		endTask(TASK_TIMELINE_LOAD);
		checkLoadingState();
	}

	/**
	 * Runs on a worker thread: keeps only slots of the selected day that belong to a known venue,
	 * takes a pooled holder for each, skips slots when the pool returns null, and posts the result
	 * to the main thread.
	 */
	private void buildTimeslotViews(List<BelsatroTimeSlotData> timeslots, BelsatroConventionDayData selectedDay) {
		List<TimeSlotViewHolder> slots = new ArrayList<>();
		for(BelsatroTimeSlotData data : timeslots) {
			String dayId = data.getDayId();
			if(selectedDay == null || StringUtils.isNullOrEmpty(dayId) || !dayId.equals(selectedDay.getId())) continue;
			VenueViewHolder venue = (VenueViewHolder) venueViews.get(data.getVenueID());
			if(venue == null) continue;

			final TimeSlotViewHolder holder = (TimeSlotViewHolder) timeslotPool.acquire2();
			if(holder != null) {
				holder.slotData = data;
				slots.add(holder);
			}
		}
		WorkService.runOnMain(() -> applyTimeslots(slots, selectedDay));
	}

	/**
	 * Registers a fresh list task before the asynchronous read so checkLoadingState waits for this
	 * query.
	 */
	private void loadListTimeslots() {
		if(convention == null || selectedDay == null) {
			Logger2.logInfo("ConventionView", "No selected day");
			return;
		}

		FutureTask timeslotLoadTask = taskTracker.newTrueTask();
		taskTracker.addTask(timeslotLoadTask, TASK_LIST_TIMESLOTS);
		final String finalDayId = (selectedDay != null ? selectedDay.getId() : null);
		BelsatroRealmHelper.read(realm -> queryTimeslots(finalDayId, realm))
			.onResult(this::onListTimeslotsLoaded)
			.runTransactionAsync();
	}

	/**
	 * Registers a fresh timeline task; it ends only after the worker-built views are applied in
	 * applyTimeslots.
	 */
	private void loadTimelineTimeslots() {
		if(convention == null || selectedDay == null) {
			Logger2.logInfo("ConventionView", "No selected day");
			return;
		}
		final long callTime = System.currentTimeMillis();
		FutureTask timeslotLoadTask = taskTracker.newTrueTask();
		taskTracker.addTask(timeslotLoadTask, TASK_TIMELINE_LOAD);
		BelsatroRealmHelper.read(this::queryDayTimeslots).onResult(t -> onTimeslotsResult(callTime, t)).runTransactionAsync();
	}

	/**
	 * Cancels all tracked work, restores preferences on the first non-null convention, and when no
	 * day is selected picks today's day (same year and day of year) or else the first day. When a
	 * day is already selected, nothing is reloaded here.
	 */
	public void setConvention(BelsatroConventionData convention) {
		taskTracker.cancelAll();
		boolean isFirstLoad = this.convention == null && convention != null;
		this.convention = convention;

		final Calendar now = BelsatroUtil.time().getCalendarNow();
		if(this.convention != null) {
			if(isFirstLoad) restorePreferences();
			if(selectedDay == null) {
				syncConventionKey();
				searchView.setSearchHints(this.convention.getSearchHelps());
				final RealmList<BelsatroConventionDayData> days = this.convention.getDays();
				if(days != null && !days.isEmpty()) {
					int pos = -1;
					for(BelsatroConventionDayData d : days) {
						pos++;
						final Calendar day = Calendar.getInstance();
						day.setTime(d.getStart());
						if(now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
							&& now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
							selectDay(d);
							final int finalPos = pos;
							// Delayed so the day selector has laid out its items before scrolling
							// to today's position.
							WorkService.postMainDelayed(() -> scrollDayIntoView(finalPos), 300L);
							return;
						}
					}
					selectDay(days.get(0));
				}
			}
		}
	}

	/**
	 * Adds one label per 15 minutes from the day's start through its end inclusive, each 15 slots
	 * wide and bold on the hour and half hour: 09:00 to 11:00 gives 9 labels. The header is
	 * shifted left by half a label width so each label is centred on its minute.
	 */
	public void updateTimeLabels() {
		BelsatroConventionDayData day = getSelectedDay();
		if(day == null) {
			Logger2.logInfo("ConventionView", "Unable to set time periods: Day is null");
			return;
		}

		final float exactLabelWidth = SLOT_WIDTH_PX * 15;
		final int labelWidth = (int)exactLabelWidth;

		Calendar dayStart = Calendar.getInstance();
		dayStart.setTime(day.getStart());
		int timelineOffset = edgePadding - (int)(exactLabelWidth / 2);
		timelineContainer.setPadding(edgePadding, 0, 0, 0);
		headerScroll.setPadding(timelineOffset, 0, 0, 0);
		Calendar dayEnd = Calendar.getInstance();
		dayEnd.setTime(day.getEnd());
		LayoutInflater inflater = LayoutInflater.from(getContext());

		long durationMillis = dayEnd.getTimeInMillis() - dayStart.getTimeInMillis();
		int totalMinutes = (int)TimeUnit.MILLISECONDS.toMinutes(durationMillis);
		// The header must span the whole day in minutes, plus the label offset, so the row can
		// scroll to the day's end.
		venueHeaderContainer.setMinimumWidth(totalMinutes * SLOT_WIDTH_PX + timelineOffset);
		timeLabelContainer.removeAllViews(); // Clear old labels for new day selected

		while(! dayStart.after(dayEnd)) {
			int minutes = dayStart.get(Calendar.MINUTE);
			String hours = BelsatroUtil.time().addZeroToLessThanTen(dayStart.get(Calendar.HOUR_OF_DAY));
			String minutesText = BelsatroUtil.time().addZeroToLessThanTen(minutes);

			TextView view = (TextView)inflater.inflate(R.layout.conventionTimeLabel, timeLabelContainer, false);
			BelsatroUtil.text(view).html(hours + ":" + minutesText).setViewWidth(labelWidth);
			if(minutes == 0 || minutes == 30) view.setTypeface(null, Typeface.BOLD);
			timeLabelContainer.addView(view);
			dayStart.add(Calendar.MINUTE, 15); // 15 minute slots for time labels
		}
	}

	/**
	 * Returns true when the panel was showing and its hide animation started, false when nothing
	 * was open.
	 */
	public boolean dismissTopControls() {
		boolean showing = topControls.getVisibility() == VISIBLE;
		if(showing) {
			animateTopControls(false);
			return true;
		}
		return false;
	}

	/**
	 * Toggles and saves favourites-only mode; the list is reloaded when visible, otherwise reset,
	 * and the timeline only refreshes each slot's fade.
	 */
	private void onFavouritesClick(View ignored) {
		animateSearchBar(false);
		favouritesOnly = !favouritesOnly;
		BelsatroSettings.getPreferences().putBoolean("belsatro_preference_convention_is_favourites_only", favouritesOnly);
		boolean listVisible = timeslotList.getVisibility() == VISIBLE;
		updateFavouritesIcon(favouritesOnly);
		if(listVisible) loadListTimeslots();
		else timeslotList.reset();
		refreshFavouriteStates();
		checkLoadingState();
	}

	/**
	 * Used on older devices and after day selection, reading the timeline's scroll position
	 * directly.
	 */
	private void syncTimelineScroll() {
		headerScroll.scrollTo(timelineScroll.getScrollX(), 0);
		updateVisibleTimeslots(null);
	}

	/**
	 * Keeps the header in step with the timeline and passes the new scroll X straight to the
	 * viewport check.
	 */
	private void onTimelineScrolled(View view, int scrollX, int scrollY, int lastScrollX, int lastScrollY) {
		headerScroll.scrollTo(scrollX, 0);
		updateVisibleTimeslots(scrollX);
	}
}
