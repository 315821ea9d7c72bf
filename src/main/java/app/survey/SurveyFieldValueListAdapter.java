/*
 * Recycler adapter over a paged grid: each row is inflated from a data-binding layout and bound to
 * its value. The selected ids live in the base adapter and are read through isSelected. A tap asks
 * onSelectionChange to flip the row's id, and every row is redrawn only when that call returns
 * true.
 */
package app.survey;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.survey.SurveyFieldValueData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;

import app.survey.binding.SurveyFieldValueImageBinding;

/**
 * The choices of a multi-choice survey field, one value row each, keyed by the caller's ids. A tap
 * selects or deselects the row within the adapter's selection limit; the border frame marks the
 * selected rows.
 */
public class SurveyFieldValueListAdapter extends PagedGridAdapter {

    public SurveyFieldValueListAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layoutSurveyFieldValueRow, parent, false);
        return new ValueViewHolder(view);
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position, Object data) {
        ValueViewHolder holder = (ValueViewHolder) viewHolder;
        // The id, not the position, is captured for the click, so a tap acts on the value this row
        // was bound to.
        long id = getItemId(position);

        // Without a binding the row shows no value or frame but still takes taps.
        if (holder.binding != null) {
            holder.binding.setFieldValue((SurveyFieldValueData) data);
            // Applies the new value now, so a recycled row never shows its previous value for a
            // frame.
            holder.binding.executePendingBindings();
            // INVISIBLE keeps the frame's space, so a row doesn't change size when it is selected.
            holder.binding.frameView.setVisibility(isSelected(id) ? View.VISIBLE : View.INVISIBLE);
        }
        holder.itemView.setOnClickListener(v -> toggleSelection(id));
    }

    private void toggleSelection(long id) {
        // A false return leaves the selection and the rows as they are.
        if (onSelectionChange(!isSelected(id), id)) {
            notifyDataSetChanged();
        }
    }

    static class ValueViewHolder extends RecyclerView.ViewHolder {
        final SurveyFieldValueImageBinding binding;

        ValueViewHolder(View view) {
            super(view);
            binding = androidx.databinding.DataBindingUtil.bind(view);
        }
    }
}
