/*
 * Base for spinner adapters whose closed view and dropdown rows use separate configurable colours,
 * with an optional zero-height placeholder row at the top. Subclasses add items and implement
 * bindItemView. getView inflates the shared item layout, tags it with a SpinnerViewHolder and
 * delegates binding; getDropDownView then overrides the colour, centres the text and shows
 * dividers between rows. The placeholder is a null item that notifyDataSetChanged keeps in step
 * with showPlaceholder.
 */
package app.picker;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.resources2.ResourceIds;

public abstract class TintedSpinnerAdapter extends ArrayAdapter {

    /**
     * textColor is applied to dropdown rows in getDropDownView, while itemTextColor is what
     * subclasses use in bindItemView; a null gravity leaves the layout's own gravity.
     */
    protected int textColor = Color.BLACK;
    protected int itemTextColor = Color.BLACK;
    protected Integer gravity = null;
    protected boolean showPlaceholder = false;

    public TintedSpinnerAdapter(Context context) {
        super(context, R.layout.spinnerItem);
    }

    public TintedSpinnerAdapter setShowPlaceholder(boolean showPlaceholder) {
        this.showPlaceholder = showPlaceholder;
        // notifyDataSetChanged is what inserts or removes the null placeholder, so toggling takes
        // effect at once.
        notifyDataSetChanged();
        return this;
    }

    public TintedSpinnerAdapter setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    public TintedSpinnerAdapter setColors(int textColor, int itemTextColor) {
        this.textColor = textColor;
        this.itemTextColor = itemTextColor;
        return this;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Let our adapter create the view
        View view = getView(position, convertView, parent);
        // With the placeholder on, position 0 is the untagged placeholder view, which must be
        // returned before the tag cast below.
        if (showPlaceholder) {
            if (position == 0) {
                // Dummy placeholder, no need to modify
                return view;
            }
        }

        // Update view colors
        // Const colors for dropdown view
        SpinnerViewHolder viewHolder = (SpinnerViewHolder) view.getTag();
        viewHolder.label.setTextColor(textColor);
        viewHolder.label.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        // Only the last row hides its divider; for example, with 4 items rows 0 to 2 show a
        // divider and row 3 does not.
        int dividerVisibility = position == getCount() - 1 ? View.GONE : View.VISIBLE;
        viewHolder.divider.setVisibility(dividerVisibility);

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (showPlaceholder) {
            if (item == null) {
                // Show dummy placeholder
                if (convertView != null && convertView.getTag() == null) {
                    // View is only placeholder
                    return convertView;
                }
                View placeholder = new View(getContext());
                placeholder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                placeholder.setTag(null);
                return placeholder;
            }
        }

        // A view without a SpinnerViewHolder tag, such as a recycled placeholder, is replaced by a
        // freshly inflated item, so bindItemView always finds a holder.
        if (convertView == null || !(convertView.getTag() instanceof SpinnerViewHolder)) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.spinnerItem, parent, false);
            convertView.setTag(new SpinnerViewHolder(convertView));
        }

        return bindItemView(position, convertView, parent);
    }

    @Override
    public void notifyDataSetChanged() {
        // Add/Remove our custom dummy placeholder views
        int positionOfDummy = getPosition(null);
        if (showPlaceholder && positionOfDummy < 0) {
            insert(null, 0);
        } else if (!showPlaceholder && positionOfDummy >= 0) {
            remove(null);
        }
        super.notifyDataSetChanged();
    }

    public abstract View bindItemView(int position, View view, ViewGroup parentViewGroup);

}
