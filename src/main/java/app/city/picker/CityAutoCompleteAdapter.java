/*
 * Feeds an autocomplete dropdown with city rows and keeps a second list, allCities, matched to the
 * adapter's own items through every add and clear override. The filter ignores the typed text and
 * hands back that full list, so whatever was last added is shown unchanged and any narrowing has
 * to happen before cities are added. setLoading(true) swaps the contents for a single null item
 * that getView draws as a progress bar. Each row's view holder forwards taps to the listener set
 * through setOnItemClickListener, and it drops taps while loading.
 */
package app.city.picker;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.resources2.ResourceIds;

public class CityAutoCompleteAdapter extends ArrayAdapter {

    /**
     * When true, every row shows only the progress bar and row taps are ignored; getView reads it
     * on each bind and the view holder reads it at tap time.
     */
    private boolean loading = false;

    private final Filter filter;
    /**
     * Mirror of the adapter's items, changed only through the add, addAll and clear overrides
     * below; the filter publishes it as its result.
     */
    private final List allCities;

    @Nullable
    private AdapterView.OnItemClickListener onItemClickListener;

    public CityAutoCompleteAdapter(Context context) {
        // The layout given to ArrayAdapter is never used by ArrayAdapter itself, because getView
        // and getDropDownView are overridden and inflate the row layout on their own.
        super(context, R.layout.cityItem);

        filter = new CityFilter();
        allCities = new ArrayList();
    }

    @Override
    public void add(@Nullable Object city) {
        addCity((BelsatroCityData) city);
    }

    @Override
    public void addAll(Object[] cities) {
        // The cast needs the runtime array type to be BelsatroCityData[]. A plain Object[] throws
        // ClassCastException even when it holds cities.
        addCities((BelsatroCityData[]) cities);
    }

    @Override
    public void clear() {
        // Both lists are emptied together so that the filter's result and the displayed items stay
        // the same.
        allCities.clear();
        super.clear();
    }

    public void addCity(@Nullable BelsatroCityData city) {
        allCities.add(city);
        super.add(city);
    }

    public void addCities(BelsatroCityData... cities) {
        allCities.addAll(Arrays.asList(cities));
        super.addAll(cities);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setLoading(boolean value) {
        // Entering loading replaces every city with one null item, so the list has exactly one row
        // to carry the spinner. Leaving loading only flips the flag, and the list stays as it is
        // until the caller clears it or adds cities.
        if (value) {
            clear();
            addCity(null);
        }

        loading = value;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows use the same layout and binding as normal rows.
        return getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        CityViewHolder tag;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            rootView = inflater.inflate(R.layout.cityItem, parent, false);

            // store the holder with the view.
            tag = new CityViewHolder(rootView);
            rootView.setTag(tag);
        } else {
            tag = (CityViewHolder) rootView.getTag();
        }

        // A recycled view's holder is rebound to a new position on each call, so the tap handler
        // reports the position of the row shown now.
        tag.selectedPosition = position;

        tag.nameView.setVisibility(loading ? View.GONE : View.VISIBLE);
        tag.detailView.setVisibility(loading ? View.GONE : View.VISIBLE);
        tag.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        tag.contentView.setVisibility(loading ? View.GONE : View.VISIBLE);

        // Null items, such as the loading placeholder, keep whatever text the recycled view last
        // showed.
        if (!loading) {
            BelsatroCityData city = (BelsatroCityData) getItem(position);
            if (city != null) {
                tag.nameView.setText(city.getName());
                // The detail text is the country code and the full state name joined by a comma,
                // for example "US, California".
                tag.detailView.setText(String.format("%s, %s", city.getCountryCode(), city.getState_full_name()));
            }
        }

        return rootView;
    }

    private class CityFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = allCities;
            filterResults.count = allCities.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The results are not copied into the adapter; this only asks the view to redraw from
            // the items the adapter already holds.
            notifyDataSetChanged();
        }
    }

    protected class CityViewHolder {
        protected final View contentView;
        protected final ProgressBar progressBar;
        protected final TextView nameView;
        protected final TextView detailView;

        /**
         * Set by getView on every bind; it stays 0 until the first bind.
         */
        protected int selectedPosition = 0;

        private CityViewHolder(View rootView) {
            View.OnClickListener onClickListener = this::onItemClicked;

            // The click listener sits on the row root, so a tap anywhere on the row reaches
            // onItemClicked.
            rootView.findViewById(R.id.cityItemRoot).setOnClickListener(onClickListener);
            nameView = rootView.findViewById(R.id.cityName);
            detailView = rootView.findViewById(R.id.cityDetails);
            contentView = rootView.findViewById(R.id.cityContent);
            progressBar = rootView.findViewById(R.id.cityProgress);
        }

        private void onItemClicked(View view) {
            if (!loading) {
                if (onItemClickListener != null) {
                    // No AdapterView is passed, so the listener gets null as the parent and the
                    // position a second time as the id.
                    onItemClickListener.onItemClick(null, view, selectedPosition, selectedPosition);
                }
            }
        }
    }
}
