/*
 * Spinner adapter that lists years counting down from a start year, shown as plain numbers in the
 * item text colour with no divider.
 */
package app.picker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

public class YearPickerAdapter extends TintedSpinnerAdapter {

    /**
     * Computed once when the class loads, so the default start year stays fixed for the life of
     * the process.
     */
    private static final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

    public YearPickerAdapter(Context context) {
        this(context, 100, currentYear);
    }

    public YearPickerAdapter(Context context, int yearCount, int startYear) {
        super(context);
        // Add years counting down from the start year
        for (int i = 0; i < yearCount; i++) {
            Integer year = startYear - i;
            add(year);
        }
    }

    @Override
    public View bindItemView(int position, View view, ViewGroup parent) {
        Integer year = (Integer) getItem(position);
        SpinnerViewHolder viewHolder = (SpinnerViewHolder) view.getTag();

        viewHolder.label.setText(String.valueOf(year));
        viewHolder.label.setTextColor(itemTextColor);
        if (gravity != null) {
            viewHolder.label.setGravity(gravity);
        }
        viewHolder.divider.setVisibility(View.GONE);

        return view;
    }

}
