package app.picker;

import android.view.View;
import android.widget.TextView;

import app.resources2.ViewIds;

/**
 * Looks up the label and divider once for each inflated row.
 */
public class SpinnerViewHolder {

    final TextView label;
    final View divider;

    SpinnerViewHolder(View root) {
        label = root.findViewById(ViewIds.spinnerItemText);
        divider = root.findViewById(ViewIds.spinnerItemDivider);
    }

    /**
     * The fields are package-private, so this getter exposes the label outside the package.
     */
    public TextView getLabel() {
        return label;
    }
}
