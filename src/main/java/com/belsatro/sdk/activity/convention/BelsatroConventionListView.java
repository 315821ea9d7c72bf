/*
 * Builds a scrollable convention schedule. Time slots are ordered either by start time or grouped
 * by venue, and a header view is inserted before the first slot of each day or venue. In time
 * order, the list is scrolled near the first slot still to come. Day records come from setDays and
 * venues from setVenues into the shared adapter, and both lookups feed header creation, so they
 * should be set before setTimeSlots. setOrder changes the grouping used by the next setTimeSlots
 * call and the order key the adapter passes to its rows.
 */
package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger2;

import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.util.adapter.BelsatroStickyHeaderFrame;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import util.StringUtils;

public class BelsatroConventionListView extends FrameLayout {

    /**
     * Holds both the time slot rows and the header views. It also owns the venue list and venue
     * lookup used for venue ordering and venue headers.
     */
    private final ConventionTimeSlotAdapter adapter = new ConventionTimeSlotAdapter();
    /**
     * Day lookup keyed by day id, filled only by setDays; a slot whose day id is missing here gets
     * no day header.
     */
    private final Map<String, BelsatroConventionDayData> dayDataById = new HashMap<>();

    /**
     * "order_venue" groups by venue and any other value groups by day; only "order_time" also
     * enables the scroll to the next upcoming slot.
     */
    private String order = "order_time";
    /**
     * Reset whenever the list content is cleared or the order changes.
     */
    private BelsatroStickyHeaderFrame stickyHeader;
    /**
     * Kept so setTimeSlots can scroll after rebuilding the rows.
     */
    private LinearLayoutManager layoutManager;

    public BelsatroConventionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.convention_list_view, this, true);

        stickyHeader = findViewById(R.id.convention_list_sticky_header);
        RecyclerView recyclerView = findViewById(R.id.convention_list_recycler);
        // With no item animator, the rows change without item animations when the list is rebuilt.
        recyclerView.setItemAnimator(null);
        recyclerView.setLayoutManager(layoutManager = new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), LinearLayoutManager.VERTICAL));
    }

    /**
     * Returns null, and so no header, when the slot is null or its day was not given to setDays;
     * otherwise the title is the day's weekday followed by its date.
     */
    private View createDayHeader(@Nullable BelsatroTimeSlotData timeSlotData) {
        if (timeSlotData == null) return null;

        String dayId = timeSlotData.getDayId();
        BelsatroConventionDayData day = dayDataById.get(dayId);
        if (day == null) {
            return null;
        }

        // Inflating with this view as parent but without attaching gives the header matching
        // layout params, while leaving insertion to the adapter.
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.convention_list_header, this, false);
        headerView.setBackgroundColor(Color.WHITE);

        TextView dayText = headerView.findViewById(R.id.convention_header_title);
        dayText.setText(String.format("%s %s", BelsatroUtil.time().formatDayOfWeek(day.getStart()), BelsatroUtil.time().formatDate(day.getStart())));
        return headerView;
    }

    /**
     * Uses the venue's style background colour when a non-empty hex code is set, and white
     * otherwise; the venue title is rendered as HTML. Returns null when the adapter does not know
     * the venue id.
     */
    private View createVenueHeader(@Nullable BelsatroTimeSlotData timeSlotData) {
        if (timeSlotData == null) return null;

        String venueId = timeSlotData.getVenueID();
        BelsatroVenueData venueData = adapter.getVenueById(venueId);
        if (venueData == null) {
            return null;
        }

        int backgroundColor = Color.WHITE;
        if (venueData.getStyle() != null) {
            String colorCode = venueData.getStyle().getBackground_color();
            if (!StringUtils.isNullOrEmpty(colorCode)) {
                backgroundColor = BelsatroUtil.color().hexToColor(colorCode);
            }
        }

        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.convention_list_header, this, false);
        headerView.setBackgroundColor(backgroundColor);

        TextView venueText = headerView.findViewById(R.id.convention_header_title);
        BelsatroUtil.text(venueText).html(venueData.getTitle());
        return headerView;
    }

    /**
     * Clears both data and header views before a single full refresh, so no stale header stays in
     * place.
     */
    public void reset() {
        stickyHeader.onStickyHeaderReset();

        adapter.clearData();
        adapter.clearViews();
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces all days; a later day with the same id overwrites an earlier one.
     */
    public void setDays(@NonNull Collection<BelsatroConventionDayData> dayList) {
        dayDataById.clear();
        for (BelsatroConventionDayData day : dayList) {
            dayDataById.put(day.getId(), day);
        }
    }

    /**
     * Orders slots by ascending start.
     */
    Comparator<BelsatroTimeSlotData> timeSlotComparator = (lhs, rhs) -> compareByStart(lhs, rhs);

    /**
     * Rebuilds the rows from scratch, and the caller's list is sorted in place. By venue, slots
     * are collected per venue in the adapter's venue order, so a slot whose venue is not in that
     * list is left out; otherwise the time-sorted list is used as is.
     */
    public void setTimeSlots(@NonNull List<BelsatroTimeSlotData> timeSlots) {
        adapter.clearData();
        adapter.clearViews();

        List<BelsatroTimeSlotData> orderedTimeSlots = new ArrayList<>();
        Collections.sort(timeSlots, timeSlotComparator);

        if ("order_venue".equals(order)) {
            List<BelsatroTimeSlotData> venueTimeSlots = new ArrayList<>();
            List<BelsatroVenueData> venues = adapter.getVenues();
            for (BelsatroVenueData venue : venues) {
                venueTimeSlots.clear();
                String venueId = venue.getId();
                for (BelsatroTimeSlotData timeSlot : timeSlots) {
                    if (timeSlot.getVenueID().equals(venueId)) {
                        venueTimeSlots.add(timeSlot);
                    }
                }
                Collections.sort(venueTimeSlots, timeSlotComparator);
                orderedTimeSlots.addAll(venueTimeSlots);
            }
        } else {
            orderedTimeSlots.addAll(timeSlots);
        }

        // Only the first slot seen for each day or venue id adds its id here and triggers a
        // header.
        Set<String> grouperIdSet = new HashSet<>();
        boolean isOrderByVenue = "order_venue".equals(order);
        Calendar now = BelsatroUtil.time().getCalendarNow();
        int nearestItem = 0;
        for (BelsatroTimeSlotData timeSlot : orderedTimeSlots) {
            View headerView = null;
            String groupId;
            if (isOrderByVenue) {
                groupId = timeSlot.getVenueID();
                if (!grouperIdSet.contains(groupId)) {
                    grouperIdSet.add(groupId);
                    headerView = createVenueHeader(timeSlot);
                }
            } else {
                groupId = timeSlot.getDayId();
                if (!grouperIdSet.contains(groupId)) {
                    grouperIdSet.add(groupId);
                    headerView = createDayHeader(timeSlot);
                }
            }

            if (headerView != null) {
                // The header goes at the current end, right before the slot appended next, with an
                // id taken from the group id's hash.
                adapter.insertFullWidthViewWithId(adapter.getEntryCount(), headerView, groupId.hashCode());
            }
            adapter.appendData(timeSlot.hashCode(), timeSlot);
            // Recorded once, for the first slot whose start lies after now. The value is the entry
            // count right after appending that slot, so it is never zero once set.
            if (nearestItem == 0 && "order_time".equals(order)) {
                Calendar start = Calendar.getInstance();
                start.setTime(timeSlot.getStart());
                if (start.after(now)) {
                    nearestItem = adapter.getEntryCount();
                    Logger2.logDebug("C-ConventionList", "ts[%s] start[%s] scrollTo[%s]", timeSlot.getTitle(), timeSlot.getStart().toLocaleString(), nearestItem);
                }
            }
        }
        adapter.notifyDataSetChanged();

        if (nearestItem > 0) {
            // Scrolls three entries above that count so some earlier slots stay visible; for
            // example, a count of 10 scrolls to position 7, and a count of 2 is clamped to 0. With
            // no upcoming slot, or in another order, the list goes to the top.
            layoutManager.scrollToPositionWithOffset(Math.max(nearestItem - 3, 0), 0);
        } else {
            layoutManager.scrollToPosition(0);
        }
    }

    public void setVenues(@NonNull List<BelsatroVenueData> venueList) {
        adapter.setVenueList(venueList);
    }

    /**
     * Resets the sticky header and updates both this view's order and the adapter's key; the rows
     * follow the new order only after setTimeSlots runs again.
     */
    public void setOrder(String orderKey) {
        stickyHeader.onStickyHeaderReset();
        order = orderKey;
        adapter.setOrderKey(orderKey);
    }

    /**
     * Passed to the adapter, which shows the weekday in each row while searching.
     */
    public void setSearch(boolean searching) {
        adapter.setSearching(searching);
    }

    /**
     * Returns 1 when either side is null, and otherwise compares the start dates; a null start
     * date throws.
     */
    private static int compareByStart(BelsatroTimeSlotData lhs, BelsatroTimeSlotData rhs) {
        if (lhs == null || rhs == null) return 1;
        return lhs.getStart().compareTo(rhs.getStart());
    }
}
