package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import util.ResultCallback;
import util.StringUtils;

import com.belsatro.sdk.activity.favourite.BelsatroFavouriteView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.resources2.StringRes;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Shows one convention time slot, either in a list through bindTimeSlot or on a timeline through
 * layoutSlot, which also computes leftOffset and slotWidth in pixels.
 */
class TimeSlotViewHolder extends RecyclerView.ViewHolder {
    final View container;
    final TextView titleView;
    final TextView timeView;
    final TextView descriptionView;
    final ImageView imageView;
    final BelsatroFavouriteView favouriteView;

    BelsatroTimeSlotData slotData;

    // Layouting variables
    int leftOffset = 0;
    int slotWidth = 0;

    private ResultCallback statusListener;
    private boolean alphaInitialized = false;
    private boolean fadeEnabled = false;
    private boolean hasAction = false;
    private boolean showDayOfWeek = false;
    private final View actionView;

    // Taps on view should only be considered as click if no movement has been made (used if no view with opened action is found)
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        private float downX, downY;

        private boolean isTapWithin(float x1, float x2, float y1, float y2) {
            // Applied per axis in MotionEvent coordinate units, so a release more than 20 px from
            // the press on either axis counts as a drag and opens nothing.
            final int movementLimit = 20; // Maximum allowed movement
            float diffX = Math.abs(x1 - x2);
            float diffY = Math.abs(y1 - y2);

            return diffX <= movementLimit && diffY <= movementLimit;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The pressed state is shown only when the slot has something to open.
                    if (hasAction) view.setPressed(true);
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (hasAction) view.setPressed(false);
                    break;
                case MotionEvent.ACTION_UP:
                    if (hasAction) view.setPressed(false);
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    if (isTapWithin(downX, x, downY, y)) {
                        openTarget(view);
                    }
                    break;
            }

            ((View) view.getParent()).onTouchEvent(motionEvent);
            // The event has already been forwarded to the parent so it can still scroll. Returning
            // true keeps the rest of the gesture, including ACTION_UP, coming to this view.
            return true;
        }
    };

    public TimeSlotViewHolder(View rootView) {
        super(rootView);
        container = rootView.findViewById(R.id.time_slot_root);
        titleView = (TextView) rootView.findViewById(R.id.time_slot_title);
        timeView = (TextView) rootView.findViewById(R.id.time_slot_time);
        descriptionView = (TextView) rootView.findViewById(R.id.time_slot_description);
        imageView = (ImageView) rootView.findViewById(R.id.time_slot_image);
        favouriteView = (BelsatroFavouriteView) rootView.findViewById(R.id.time_slot_favourite);
        // Every favourite status change from the icon drives both the fade and the status
        // listener.
        favouriteView.setOnStatusChangedListener((o) -> applyFavouriteAlpha((Boolean) o));
        actionView = rootView.findViewById(R.id.time_slot_action);

        // With a dedicated action view, only that view is clickable. Otherwise the whole row takes
        // raw touches so that drags are not read as taps.
        if (actionView != null) actionView.setOnClickListener((target) -> openTarget(target));
        else rootView.setOnTouchListener(touchListener); // Action listener is needed if no explicit view with opened action is set
    }

    /**
     * Fill the times slot views
     * @param slot data to fill
     * @param sortKey for determine what data causes the split on slot split (null if no splitting is in use)
     * @param slotVenue for splitting by venue (null in any other case)
     */
    private void fillSlotViews(BelsatroTimeSlotData slot, BelsatroVenueData slotVenue, String sortKey) {
        // Assigned before the null check so that a null bind also clears the target openTarget
        // uses.
        slotData = slot;
        if (slot == null) return;

        // Extract color information
        int backgroundColor = BelsatroSettings.getResourceColor(R.color.time_slot_background);
        // Black is used only when the slot has no style. A style without a text colour gets the
        // contrast colour of the background.
        int textColor = Color.BLACK;
        BelsatroStyle style = slot.getStyle();
        if (style != null) {
            String bgColorHex = style.getBackground_color();
            if (!StringUtils.isNullOrEmpty(bgColorHex)) backgroundColor = BelsatroUtil.color().hexToColor(bgColorHex);

            String textColorHex = style.getText_color();
            if (!StringUtils.isNullOrEmpty(textColorHex)) textColor = BelsatroUtil.color().hexToColor(textColorHex);
            else textColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        }

        // Add the ripple and image
        BelsatroUtil.view(itemView)
                .setBackgroundColor(backgroundColor)
                .setupRippleForeground(style);

        BelsatroUtil.text(titleView)
                .textColor(textColor)
                .html(slot.getTitle());

        BelsatroUtil.image(favouriteView)
                .changeIconTint(textColor);

        /*
         * Construct the time string
         */
        // When no time text is present, use the start and end
        String slotTimeText = slot.getTimeText();
        // Fallback text is the formatted start and end clock times joined by " - ".
        if (StringUtils.isNullOrEmpty(slotTimeText)) {
            slotTimeText = String.format("%s - %s",
                    BelsatroUtil.time().formatClockTime(slot.getStart()),
                    BelsatroUtil.time().formatClockTime(slot.getEnd()));
        }

        // When splitting by venue, show the venues title text
        String venueTitle = slotVenue != null ? BelsatroUtil.text().boldText(slotVenue.getTitle()) : null;

        // Depending on split type, select what information is shown
        String timeText = null;
        // With order_time the bold venue title becomes the extra text. With order_venue the time
        // gets a day-of-week prefix, and a leading space is still added when showDayOfWeek is off.
        // Any other key, including null, changes neither.
        if ("order_time".equals(sortKey)) timeText = venueTitle;
        else if ("order_venue".equals(sortKey)) {
            // Add the week day name if set to be shown. Not used while user is using split by time
            slotTimeText = (showDayOfWeek ? BelsatroUtil.time().formatDayOfWeek(slot.getStart()) : "") + " " + slotTimeText;
        }

        // Decide what is show, the slot description or the time
        String description = slot.getDescription();
        // Without a description, the time moves into the description view and the time view gets
        // only the venue title. That title is null unless sorting by order_time.
        if (StringUtils.isNullOrEmpty(description)) {
            description = slotTimeText; // Show only time if no description has been set
            slotTimeText = timeText;
        } else if (!StringUtils.isNullOrEmpty(timeText)) {
            // Show both time and venue since both texts are available
            slotTimeText += " " + timeText;
        }

        BelsatroUtil.text(timeView)
                .textColor(textColor)
                .html(slotTimeText);

        BelsatroUtil.text(descriptionView)
                .textColor(textColor)
                .html(description);

        // Set the image if present
        if (slot.getImage() != null) {
            // bindTimeSlot overrides this visibility afterwards, so hiding the image only lasts on
            // the layoutSlot path.
            imageView.setVisibility(View.VISIBLE);
            slot.getImageChooser().loadImage(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        // Does the timeslot contain any action
        BelsatroNavigationData navigationData = slot.getNavigation();
        String articleKey = slot.getArticleKey();
        // Uses the same two sources openTarget checks, so the action background matches whether a
        // tap will open anything.
        hasAction = navigationData != null || !StringUtils.isNullOrEmpty(articleKey);
        if (actionView != null) {
            if (hasAction) actionView.setBackgroundResource(R.drawable.action_background);
            else actionView.setBackgroundResource(R.color.no_action_background);
        }

        // Bind the favourite view
        favouriteView.bindTimeSlot(slot);
    }

    // Fade the alpha if the favourite status should cause the view to look nonactive
    private void applyFavouriteAlpha(Boolean status) {
        // The listener hears every status, null included, even while fading is disabled.
        if (statusListener != null) statusListener.onResult(status);
        if (!fadeEnabled) return;

        if (status == null) {
            // If there is no favourite status, the alpha will be full
            itemView.setAlpha(1f);
        } else {
            itemView.clearAnimation();
            // Only the first status on this holder is applied instantly. alphaInitialized is never
            // reset, so every later status, including after rebinding, animates from the current
            // alpha over 300 ms.
            if (alphaInitialized) {
                // Animate the fading to the new status
                float startAlpha = itemView.getAlpha();
                // Favourited slots stay opaque; non-favourited ones fade to 0.4.
                float endAlpha = status ? 1f : 0.4f;
                ObjectAnimator mAnimation = ObjectAnimator.ofPropertyValuesHolder(itemView, PropertyValuesHolder.ofFloat("alpha", startAlpha, endAlpha));
                mAnimation.setDuration(300);
                mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                mAnimation.start();
            } else {
                // Set the alpha without animation the first time
                itemView.setAlpha(status ? 1f : 0.4f);
                alphaInitialized = true;
            }
        }
    }

    /**
     * Navigation wins over the article deeplink. With neither, a toast appears only if the
     * resource flag allows it.
     */
    private void openTarget(View target) {
        // Return if no slot is present
        if (slotData == null) return;

        // Get the article key and navigation data
        BelsatroNavigationData navigationData = slotData.getNavigation();
        String articleKey = slotData.getArticleKey();

        if (navigationData != null) {
            // Open the assigned navigation
            final BelsatroContentClickListener clickListener = new BelsatroContentClickListener().applyNavigation(navigationData);
            clickListener.onClick(target);
        } else if (!StringUtils.isNullOrEmpty(articleKey)) {
            // Open the assigned article
            BelsatroContentClickListener.fromLink(String.format("belsatro://article/%s", articleKey)).openContent();
        } else if(BelsatroSettings.getResourceBoolean(R.bool.show_no_action_toast)) {
            // Falls back to the settings context when called without a view.
            Toast.makeText(target != null ? target.getContext() : BelsatroSettings.getContext(), R.string.no_action_message, Toast.LENGTH_SHORT).show();
        }
    }

    public void setStatusListener(ResultCallback statusListener) {
        this.statusListener = statusListener;
    }

    public void setShowDayOfWeek(boolean showDayOfWeek) {
        this.showDayOfWeek = showDayOfWeek;
    }

    /**
     * Enabling applies the current status at once, which gives full alpha while it is still null.
     * Disabling animates back to opaque.
     */
    public void setFadeEnabled(boolean fadeEnabled) {
        this.fadeEnabled = fadeEnabled;

        if (fadeEnabled) {
            // Apply the alpha based on the current favourite status
            applyFavouriteAlpha(favouriteView.getFavourited());
        } else {
            // Animate the alpha back to full
            float startAlpha = itemView.getAlpha();
            // Skips the animation when the view is already effectively opaque.
            if (startAlpha < 0.99f) {
                ObjectAnimator mAnimation = ObjectAnimator.ofPropertyValuesHolder(itemView, PropertyValuesHolder.ofFloat("alpha", startAlpha, 1f));
                mAnimation.setDuration(300);
                mAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                mAnimation.start();
            }
        }
    }

    /**
     * List binding. Unlike layoutSlot, the image view is always shown, with a placeholder when the
     * slot has no image, and slots that have ended are faded.
     */
    public void bindTimeSlot(BelsatroTimeSlotData slot, BelsatroVenueData venue, String sortKey) {
        // Fill the contents
        fillSlotViews(slot, venue, sortKey);

        if (slot != null) {
            // Set the image
            imageView.setVisibility(View.VISIBLE);
            if (slot.getImage() == null) {
                // Cancelled first so a load started for a previously bound slot cannot replace the
                // placeholder on this recycled view.
                ImageLoader.cancelImageLoad(imageView);
                imageView.setImageResource(R.drawable.time_slot_image_placeholder);
            } else {
                slot.getImageChooser().loadImage(imageView);
            }

            // Fade out the content if it is has already ended
            Date now = BelsatroUtil.time().getDateNow();
            // getEnd must be non-null here. The ended-slot fade ignores fadeEnabled. With fading
            // enabled, a later favourite status change replaces it.
            Date end = slot.getEnd();

            itemView.clearAnimation();
            itemView.setAlpha(now.after(end) ? 0.4f : 1f);

            // Layout the view
            itemView.requestLayout();
        }
    }

    /**
     * Timeline placement. The slot must be non-null with a start and an end. Only the time of day
     * is used, so dates are ignored.
     */
    public void layoutSlot(BelsatroConventionDayData dayData, BelsatroTimeSlotData slot) {
        // Fill the container views
        fillSlotViews(slot, null, null);

        // Based on the slot time, construct the width and position of the slot view
        final long durationMillis = slot.getEnd().getTime() - slot.getStart().getTime();

        Calendar slotCalendar = Calendar.getInstance();
        slotCalendar.setTime(slot.getStart());

        Calendar dayCalendar = Calendar.getInstance();
        dayCalendar.setTime(dayData.getStart());

        // Day start as minutes
        final int minuteOffset = (int) (dayCalendar.get(Calendar.MINUTE) + TimeUnit.HOURS.toMinutes(dayCalendar.get(Calendar.HOUR_OF_DAY)));

        // Slot start as minutes relative to the day start, wrapped over midnight
        final int slotStartMinutes = (int) (slotCalendar.get(Calendar.MINUTE) + TimeUnit.HOURS.toMinutes(slotCalendar.get(Calendar.HOUR_OF_DAY))) - minuteOffset;
        // A slot whose clock time is before the day's start is taken as after midnight. Example:
        // day at 09:30 (570) and slot at 01:15 (75) give 75 - 570 + 1440 = 945 minutes.
        int correctedSlotMinutes = slotStartMinutes < 0 ? slotStartMinutes + 1440 : slotStartMinutes;
        // SLOT_WIDTH_PX is pixels per minute. The offset adds one line width while the width
        // subtracts one, so back-to-back slots leave a one-line gap. A 60-minute slot at minute 0
        // ends at 60 × SLOT_WIDTH_PX, and the next starts one line later.
        leftOffset = (correctedSlotMinutes * BelsatroConventionView.SLOT_WIDTH_PX) + BelsatroConventionView.LINE_WIDTH_PX;

        // Set the representative width of the time slot
        slotWidth = (int) (TimeUnit.MILLISECONDS.toMinutes(durationMillis) * BelsatroConventionView.SLOT_WIDTH_PX) - BelsatroConventionView.LINE_WIDTH_PX;
        // The duration is truncated to whole minutes before scaling, so 90.5 minutes counts as 90.
        BelsatroUtil.view(itemView).setViewWidth(slotWidth);

        // Apply needed maxwidth based on size of the view to force the ellipsis
        final int dpPadding = BelsatroUtil.view().dpToPx(8f);
        // Text is capped at the timeline width minus 8 dp, or at the slot width when that is
        // narrower, so long titles ellipsize.
        int maxWidth = Math.min(BelsatroConventionView.TIMELINE_WIDTH_PX - dpPadding, slotWidth);
        titleView.setMaxWidth(maxWidth);
        descriptionView.setMaxWidth(maxWidth);

        // The time view leaves room for the constant size favourite icon
        final int maxTimeWidth = maxWidth - BelsatroUtil.view().dpToPx(26f);
        // 26 dp is reserved beside the time for the favourite icon.
        timeView.setMaxWidth(maxTimeWidth);
    }
}
