/*
 * Binds one convention day into a row that shows its weekday, its date and a start-to-end clock
 * time range. A highlight marker starts hidden and is toggled by setHighlighted. Clicks report the
 * bound day to the callback given in bind; before bind no listener is set, so clicks do nothing.
 */
package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import util.ResultCallback;


import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

class ConventionDayViewHolder extends RecyclerView.ViewHolder {

    final TextView dayNameText, dateText, timeRangeText;
    final View highlightView;
    BelsatroConventionDayData day;
    private ResultCallback listener;

    public ConventionDayViewHolder(View itemView) {
        super(itemView);

        dayNameText = itemView.findViewById(R.id.convention_day_name);
        dateText = itemView.findViewById(R.id.convention_day_date);
        timeRangeText = itemView.findViewById(R.id.convention_day_time_range);
        highlightView = itemView.findViewById(R.id.convention_day_highlight);
        highlightView.setVisibility(View.INVISIBLE);

        // The handler reads day and listener at click time, so rebinding a recycled holder changes
        // what gets reported.
        itemView.setOnClickListener(view -> onItemClick(view));
    }

    private void onItemClick(View view) {
        if (listener != null) {
            listener.onResult(day);
        }
    }

    public void setHighlighted(boolean highlighted) {
        this.highlightView.setVisibility(highlighted ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Stores the day and listener first, since the click handler reads them. The ripple is set up
     * again on each bind, with transparent and black.
     */
    public void bind(BelsatroConventionDayData day, ResultCallback clickListener) {
        this.day = day;
        this.listener = clickListener;
        dayNameText.setText(BelsatroUtil.time().formatDayOfWeek(this.day.getStart()));
        dateText.setText(BelsatroUtil.time().formatDate(this.day.getStart()));
        String timeRange = String.format("%s - %s",
                BelsatroUtil.time().formatClockTime(this.day.getStart()),
                BelsatroUtil.time().formatClockTime(this.day.getEnd()));
        timeRangeText.setText(timeRange);

        BelsatroUtil.view(itemView).setupRippleForeground(Color.TRANSPARENT, Color.BLACK);
    }
}
