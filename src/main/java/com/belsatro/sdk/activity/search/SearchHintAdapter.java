/*
 * Supplies the hint rows for BelsatroSearchView on top of PagedGridAdapter, which holds the
 * appended data and calls createItemViewHolder and bindItemViewHolder. Each row is one TextView,
 * and a tap on it reports the row's text through the ResultCallback the holder was given when it
 * was created.
 */
package com.belsatro.sdk.activity.search;

import com.belsatro.sdk.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import util.ResultCallback;

import com.belsatro.sdk.util.adapter.PagedGridAdapter;

import app.resources2.ResourceIds;

class SearchHintAdapter extends PagedGridAdapter {

    private ResultCallback itemClickListener;

    /**
     * Binding only replaces the row text, so the holder's click listener stays the same across
     * recycling.
     */
    protected void bindText(SearchHintViewHolder holder, int position, String item) {
        holder.getTitleView().setText(item);
    }

    @Override
    protected SearchHintViewHolder createItemViewHolder(ViewGroup parent, int datViewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_hint_item, parent, false);
        // The listener is captured when the holder is created, so it must be set before any rows
        // exist. BelsatroSearchView sets it before setAdapter.
        return new SearchHintViewHolder(view, itemClickListener);
    }

    public void setItemClickListener(ResultCallback itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, int position, Object item) {
        // Items are assumed to be Strings, as BelsatroSearchView appends hint terms.
        this.bindText((SearchHintViewHolder) holder, position, (String) item);
    }

    static class SearchHintViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final ResultCallback clickListener;

        /**
         * Each holder keeps its own reference to the listener and wires the click on the title
         * text only.
         */
        public SearchHintViewHolder(View view, ResultCallback clickListener) {
            super(view);
            this.clickListener = clickListener;
            titleView = view.findViewById(R.id.search_hint_text);
            titleView.setOnClickListener(this::onTitleClicked);
        }

        private void onTitleClicked(View view) {
            if (clickListener != null) {
                // Reports the text currently shown, which is what bindText last set, so a recycled
                // holder reports the term of the row it now displays.
                clickListener.onResult(titleView.getText().toString());
            }
        }

        TextView getTitleView() {
            return titleView;
        }
    }
}
