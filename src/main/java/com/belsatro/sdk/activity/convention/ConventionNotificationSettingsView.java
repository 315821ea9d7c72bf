/*
 * Shows convention notification settings: an on/off checkbox, a minutes-before picker from 0 to
 * 60, and a card with the next favourited time slot of the current convention. Both settings are
 * written to shared preferences under keys that refresh reads back, with defaults of enabled and
 * 15. setConventionKey stores the key and calls refresh, which fills the controls from preferences
 * and starts an asynchronous Realm read. Its result either hides the card and the next-time text,
 * or binds the slot, fading the card out and in when a different slot replaces a visible one.
 * Collapsing the slot row also reloads.
 */
package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import app.core.BelsatroSettings;

import app.log.Logger2;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import util.StringUtils;
import util.VisibilityListener;

public class ConventionNotificationSettingsView extends FrameLayout {

    private LinearLayout container;
    private NumberPicker timePicker;
    private TextView nextTimeText;
    private TimeSlotViewHolder timeSlotHolder;
    private CardView card;
    private CheckBox enabledCheckBox;

    /**
     * Nothing is loaded while this is null or empty.
     */
    private String conventionKey;
    /**
     * Written by queryNextTimeSlot and replaced only when a venue record is found, so a slot
     * without a known venue is shown with the previously loaded venue, or with null.
     */
    private BelsatroVenueData venue;

    public ConventionNotificationSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.convention_notification_settings_view, this, true);

        container = findViewById(R.id.convention_notification_container);

        timePicker = findViewById(R.id.convention_notification_time_picker);
        timePicker.setMinValue(0);
        timePicker.setMaxValue(60);
        timePicker.setOnValueChangedListener((numberPicker, oldValue, newValue) -> onTimeChanged(numberPicker, oldValue, newValue));

        nextTimeText = findViewById(R.id.convention_notification_next_time);
        timeSlotHolder = new TimeSlotViewHolder(findViewById(R.id.convention_notification_time_slot));
        timeSlotHolder.setStatusListener(expanded -> onExpandedChanged((Boolean) expanded));

        card = findViewById(R.id.convention_notification_card);
        enabledCheckBox = findViewById(R.id.convention_notification_checkbox);
        enabledCheckBox.setOnCheckedChangeListener((compoundButton, checked) -> onNotificationToggled(compoundButton, checked));
    }

    /**
     * Skips the query while notifications are disabled in preferences. The Realm read runs as an
     * async transaction and hands its result to onNextTimeSlotLoaded.
     */
    private void loadNextTimeSlot() {
        if (StringUtils.isNullOrEmpty(conventionKey)) return;
        boolean enabled = BelsatroSettings.getPreferences().getBoolean("is_convention_notification_enabled", true);
        if (!enabled) return;

        BelsatroRealmHelper
                .read(realm -> queryNextTimeSlot(realm))
                .onResult(timeslot -> onNextTimeSlotLoaded(timeslot))
                .runTransactionAsync();
    }

    // Earliest upcoming favourited time slot of this convention
    private BelsatroTimeSlotData queryNextTimeSlot(Realm realm) {
        RealmQuery<BelsatroTimeSlotData> query = realm.where(BelsatroTimeSlotData.class);
        query.equalTo("conventionKey", conventionKey);

        // Keys of all favourites, not only this convention's; a null entry leaves its array slot
        // null.
        RealmResults<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class).findAll();
        String[] ids = new String[favourites.size()];
        for (int i = 0; i < favourites.size(); i++) {
            BelsatroFavouriteData favourite = favourites.get(i);
            if (favourite != null) {
                ids[i] = favourite.getKey();
            }
        }
        // Matches slots starting after now whose own key or article key is a favourite key, so a
        // favourited article also selects its time slots.
        query.greaterThan("start", BelsatroUtil.time().getDateNow())
                .beginGroup()
                .in("key", ids)
                .or()
                .in("articleKey", ids)
                .endGroup();
        query.sort("start", Sort.ASCENDING);
        BelsatroTimeSlotData timeslot = query.findFirst();
        if (timeslot != null) {
            String venueId = timeslot.getVenueID();
            if (!StringUtils.isNullOrEmpty(venueId)) {
                BelsatroVenueData data = realm.where(BelsatroVenueData.class).equalTo("id", venueId).findFirst();
                if (data != null) {
                    // copyFromRealm returns unmanaged copies, so the venue and the slot stay
                    // readable after the Realm instance used for this read is closed.
                    venue = realm.copyFromRealm(data);
                }
            }
            return realm.copyFromRealm(timeslot);
        }
        return null;
    }

    private void onNextTimeSlotLoaded(BelsatroTimeSlotData timeslot) {
        if (timeslot != null) {
            Logger2.logDebug("C-ConNotiSettings", "next timeslot: %s", BelsatroUtil.time().formatDateAndTime(timeslot.getStart()));
        } else {
            Logger2.logInfo("C-ConNotiSettings", "No future timeslot");
        }
        boolean show = (timeslot != null);
        if (show) {
            nextTimeText.setText(BelsatroSettings.getResourceString(R.string.convention_next_time_slot) + " " + BelsatroUtil.time().formatDayOfWeek(timeslot.getStart()) + " " + BelsatroUtil.time().formatDate(timeslot.getStart()));
            // A visible card that shows another slot, or none yet, fades out first, and the new
            // slot is bound and faded in when that ends. Otherwise the slot is bound directly and
            // shown.
            if (card.getVisibility() != View.GONE && (timeSlotHolder.slotData == null || !timeslot.getKey().equals(timeSlotHolder.slotData.getKey()))) {
                animateCard(false, () -> bindTimeSlot(timeslot));
            } else {
                timeSlotHolder.bindTimeSlot(timeslot, venue, "order_time");
                nextTimeText.setVisibility(View.VISIBLE);
                card.setVisibility(View.VISIBLE);
            }
        } else {
            nextTimeText.setVisibility(View.GONE);
            card.setVisibility(View.GONE);
        }
    }

    /**
     * Runs as the end action of the fade-out, so the content swap happens while the card is
     * transparent.
     */
    private void bindTimeSlot(BelsatroTimeSlotData timeslot) {
        timeSlotHolder.bindTimeSlot(timeslot, venue, "order_time");
        animateCard(true, null);
    }

    /**
     * Saves the choice and enables the picker to match. Turning it on reloads, while turning it
     * off hides the next-slot text and the card at once.
     */
    private void onNotificationToggled(CompoundButton button, boolean checked) {
        Logger2.logDebug("C-ConNotiSettings", "onNotificationCheckedChange: %s", checked);
        BelsatroSettings.getPreferences().putBoolean("is_convention_notification_enabled", checked);

        timePicker.setEnabled(checked);
        if (checked) {
            loadNextTimeSlot();
        } else {
            nextTimeText.setVisibility(View.GONE);
            card.setVisibility(View.GONE);
        }
    }

    private void onTimeChanged(NumberPicker picker, int oldVal, int newVal) {
        Logger2.logDebug("C-ConNotiSettings", "onTimeValueChange: %s", newVal);
        // Stored as the raw picker value, from 0 to 60.
        BelsatroSettings.getPreferences().putInt("time_before_convention_notification", newVal);
    }

    /**
     * Acts only on an explicit false, meaning collapsed: layout change animations return to the
     * container and the next slot is reloaded. Null and true are ignored.
     */
    private void onExpandedChanged(Boolean expanded) {
        if (expanded != null && expanded == false) {
            container.setLayoutTransition(new LayoutTransition());

            //Load new data
            loadNextTimeSlot();
        }
    }

    private void animateCard(boolean visible, final Runnable endAction) {
        // Fades from the current alpha, so a fade started part-way carries on from there. The
        // target is 1 for visible and 0 for hidden, over 300 ms.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(card, PropertyValuesHolder.ofFloat("alpha", card.getAlpha(), visible ? 1f : 0f));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(300L);
        animator.addListener(new VisibilityListener(null) {
            @Override
            protected void onAnimationFinished() {
                super.onAnimationFinished();
                // endAction is null when nothing should follow the fade.
                if (endAction != null) {
                    endAction.run();
                }
            }
        });
        animator.start();
    }

    /**
     * Layout transitions are turned off while the controls are reset, so the reset is not
     * animated; they come back after a collapse. Setting the checkbox fires onNotificationToggled
     * only when its state changes, which may start a load of its own besides the one at the end.
     */
    public void refresh() {
        int time = BelsatroSettings.getPreferences().getInt("time_before_convention_notification", 15);
        boolean checked = BelsatroSettings.getPreferences().getBoolean("is_convention_notification_enabled", true);
        if (container != null) {
            container.setLayoutTransition(null);
        }

        if (timePicker != null) {
            timePicker.setValue(time);
        }
        if (enabledCheckBox != null) {
            enabledCheckBox.setChecked(checked);
        }

        //Load new data
        loadNextTimeSlot();
    }

    /**
     * The key limits the query to this convention's slots.
     */
    public void setConventionKey(String conventionKey) {
        this.conventionKey = conventionKey;
        this.refresh();
    }
}
