/*
 * Supplies convention time slot rows to the paged grid base class. This subclass creates
 * TimeSlotViewHolder rows and binds each slot with its venue, the current order key and the search
 * flag. It also keeps the venue list and venue-by-id lookup that the list view uses for venue
 * ordering and venue headers.
 */
package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConventionTimeSlotAdapter extends PagedGridAdapter {

    private final List<BelsatroVenueData> venues = new ArrayList<>();
    private final Map<String, BelsatroVenueData> venueById = new HashMap<>();
    private String orderKey;
    private boolean searching = false;

    public BelsatroVenueData getVenueById(String venueId) {
        return venueById.get(venueId);
    }

    /**
     * Returns the live internal list, not a copy, so its contents change with the next
     * setVenueList.
     */
    List<BelsatroVenueData> getVenues() {
        return venues;
    }

    @Override
    protected TimeSlotViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return new TimeSlotViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.convention_time_slot_item, parent, false));
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object item) {
        bindTimeSlot((TimeSlotViewHolder) holder, position, (BelsatroTimeSlotData) item);
    }

    /**
     * The weekday flag is applied before the null check, so even an empty row reflects search
     * mode. A slot with an unknown venue id is bound with a null venue.
     */
    protected void bindTimeSlot(TimeSlotViewHolder holder, int position, BelsatroTimeSlotData timeSlotData) {
        holder.setShowDayOfWeek(searching);
        if (timeSlotData == null) {
            return;
        }
        BelsatroVenueData venue = getVenueById(timeSlotData.getVenueID());
        holder.bindTimeSlot(timeSlotData, venue, orderKey);
    }

    void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
    }

    /**
     * Venues keep their given order in the list. With duplicate ids, both stay in the list but the
     * lookup keeps the last one.
     */
    public void setVenueList(Collection<BelsatroVenueData> list) {
        this.venues.clear();
        this.venues.addAll(list);

        this.venueById.clear();
        for (BelsatroVenueData venue : list) {
            venueById.put(venue.getId(), venue);
        }
    }
}
