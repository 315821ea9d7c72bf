/*
 * Listens to a spinner's selection and keeps an empty-state view and an icon tint in step with it.
 * A null item at the selected position, or no selection at all, shows the empty-state view and
 * tints the icon muted. Any non-null item hides that view and tints the icon with the accent
 * color.
 */
package app.profile;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import app.core.BelsatroSettings;

class SpinnerTintListener implements AdapterView.OnItemSelectedListener {

    private final View emptyStateView;
    private final ImageView iconView;

    SpinnerTintListener(View emptyStateView, ImageView iconView) {
        this.emptyStateView = emptyStateView;
        this.iconView = iconView;
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Colors are resolved from the shared settings context on each callback, not from the
        // spinner's own context.
        Context context = BelsatroSettings.getContext();
        if(parent.getAdapter().getItem(position) == null) {
            emptyStateView.setVisibility(View.VISIBLE);
            iconView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorMuted)));
        } else {
            emptyStateView.setVisibility(View.GONE);
            iconView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorAccent)));
        }
    }

    /**
     * No selection gets the same treatment as a null item, so the empty-state view also covers a
     * cleared spinner.
     */
    @Override
    public void onNothingSelected(AdapterView parent) {
        Context context = BelsatroSettings.getContext();
        emptyStateView.setVisibility(View.VISIBLE);
        iconView.setImageTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorMuted)));
    }
}
