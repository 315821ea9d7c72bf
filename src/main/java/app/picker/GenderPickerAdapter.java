/*
 * Spinner adapter that lists the gender options in a fixed order, starting with the
 * no-gender-selected choice. Each option is bound as its label resource, in the item text colour
 * and with no divider.
 */
package app.picker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import util.ProfileConstants.Gender;

public class GenderPickerAdapter extends TintedSpinnerAdapter {

    public GenderPickerAdapter(Context context) {
        super(context);
        add(Gender.NO_GENDER_SELECTED);
        add(Gender.FEMALE);
        add(Gender.MALE);
        add(Gender.OTHER);
    }

    @Override
    public View bindItemView(int position, View view, ViewGroup parent) {
        SpinnerViewHolder viewHolder = (SpinnerViewHolder) view.getTag();
        Gender item = (Gender) getItem(position);

        // A null item shows empty text instead of throwing.
        if (item != null) {
            viewHolder.label.setText(item.labelRes);
        } else {
            viewHolder.label.setText("");
        }
        viewHolder.label.setTextColor(itemTextColor);
        if (gravity != null) {
            viewHolder.label.setGravity(gravity);
        }
        viewHolder.divider.setVisibility(View.GONE);

        return view;
    }
}
