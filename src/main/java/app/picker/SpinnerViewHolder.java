/*
 * Holds the label and divider of one spinner item layout; adapters keep it in the view's tag so
 * that reused views skip the lookups.
 */
package app.picker;

import com.belsatro.sdk.R;
import android.view.View;
import android.widget.TextView;


public class SpinnerViewHolder {

    final TextView label;
    final View divider;

    SpinnerViewHolder(View root) {
        label = root.findViewById(R.id.spinnerItemText);
        divider = root.findViewById(R.id.spinnerItemDivider);
    }

    public TextView getLabel() {
        return label;
    }
}
