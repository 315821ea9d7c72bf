package com.belsatro.sdk.util.location;

import com.belsatro.sdk.R;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.InstantAutoComplete;

import app.city.CitySearchLoader;
import app.city.picker.CityAutoCompleteAdapter;
import app.log.Logger2;
import app.request.ApiService;
import app.resources2.ResourceIds;

import io.realm.Case;
import io.realm.Realm;

import java.util.List;

/**
 * The Belsatro city search view.
 */
public class CitySearchView extends FrameLayout {

    private static String TAG = "CitySearchView";

    /** The auto complete text view. */
    private InstantAutoComplete autoCompleteText;

    /** The adapter for the auto complete text view. */
    private CityAutoCompleteAdapter adapter;

    /** The listener for the selected city. */
    private SelectCityListener selectCityListener;

    /** The selected city. */
    private BelsatroCityData selectedCity;

    /** The city search text. */
    private String searchText = null;

    /** The handler for the auto complete action. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The city autocomplete item click listener. */
    private final AdapterView.OnItemClickListener itemClickListener = this::onItemClicked;

    /**
     * The constructor.
     * @param context The context.
     * @param attrs The attributes.
     */
    public CitySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Returns the city whose name scores highest on stringDistance against the search text, where
     * a higher score counts as a closer match. Returns null for an empty list, and also when the
     * best score is not above the threshold.
     */
    private BelsatroCityData findBestMatch(String searchValue, List<BelsatroCityData> queryResults) {
        BelsatroCityData bestMatch = null;
        double bestDistance = 0;

        for (BelsatroCityData resultCity: queryResults) {
            double distance = BelsatroUtil.text().stringDistance(searchValue, resultCity.getName());
            // The comparison is strict, so a city scoring exactly 0 never becomes the match. On a
            // tie, the earlier city in the list wins.
            if (distance > bestDistance) {
                bestDistance = distance;
                bestMatch = resultCity;
            }
        }

        if (bestMatch != null) {
            // The score must exceed this strictly: 0.86 is accepted, while exactly 0.85 is
            // rejected.
            final double requiredDistance = 0.85d;
            if (bestDistance > requiredDistance) {
                Logger2.logDebug(TAG, "bestMatch[%.2f]: %s", bestDistance, bestMatch.getName());
                return bestMatch;
            } else {
                Logger2.logInfo(TAG, "not good enough distance[%.2f]: %s", bestDistance, bestMatch.getName());
                return null;
            }
        }

        return bestMatch;
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.citySearchLayout, this, true);

        autoCompleteText = findViewById(R.id.cityAutoComplete);
        autoCompleteText.setFilterEnabled(false);
        // The textWatcher field is declared further down, but field initializers run before the
        // constructor body, so it is already set when this line runs.
        autoCompleteText.addTextChangedListener(textWatcher);

        adapter = new CityAutoCompleteAdapter(getContext());
        adapter.setOnItemClickListener(itemClickListener);
        autoCompleteText.setAdapter(adapter);
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        setSelectedCity((BelsatroCityData)adapter.getItem(position));
    }

    private static List<BelsatroCityData> queryCitiesByName(String query, Realm transactionRealm) {
        // copyFromRealm returns unmanaged copies, so the list stays usable outside the read
        // transaction. The match is a case-insensitive substring match on "name".
        return transactionRealm.copyFromRealm(transactionRealm.where(BelsatroCityData.class).contains("name", query, Case.INSENSITIVE).findAll());
    }

    /**
     * One result selects that city as if the user picked it, which also rewrites the text. With
     * several results, the best match is stored without touching the text. An empty or null result
     * leaves the selection unchanged.
     */
    private void onCitiesLoaded(String query, List<BelsatroCityData> cities) {
        adapter.clear();
        adapter.setLoading(false);
        adapter.addAll(cities);
        autoCompleteText.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        if (cities != null && cities.size() == 1) {
            setSelectedCity(cities.get(0));
        } else if (cities != null && cities.size() > 0) {
            BelsatroCityData bestMatch = findBestMatch(query, cities);
            // bestMatch may be null here, which clears any previous selection and notifies the
            // listener with null.
            applySelectedCity(bestMatch, false);
        }
    }

    private void applySelectedCity(BelsatroCityData city, boolean isUserSelect) {
        // The field is assigned before setText. The text watcher then sees text equal to the
        // selected name and schedules no new search.
        selectedCity = city;
        // Only a user selection writes the name into the field, moves the caret to the end and
        // clears the suggestions. The listener is notified in every case, including with null.
        if (city != null && isUserSelect) {
            autoCompleteText.setText(city.getName());
            autoCompleteText.setSelection(city.getName().length());
            adapter.clear();
        }
        // Notify the listener.
        if (selectCityListener != null) {
            selectCityListener.onCitySelected(selectedCity);
        }
    }

    private void queryCities() {
        // Query the search string.
        String searchValue = autoCompleteText.getText().toString();
        // searchValue is captured before the async read so the results are ranked against the text
        // that produced them.
        BelsatroRealmHelper.read(realm -> queryCitiesByName(searchValue, realm))
                .onResult(cities -> onCitiesLoaded(searchValue, cities))
                .runTransactionAsync();
    }

    // The text watcher for the autocomplete edit text view. This invokes the query after a slight delay.
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // This debounces input: each change cancels the pending search, so it runs 600 ms
            // after the last edit.
            handler.removeCallbacks(searchRunnable);

            if (TextUtils.isEmpty(charSequence)) {
                // Emptying the field clears the selection and notifies the listener with null.
                setSelectedCity(null);
            }

            // A search is scheduled only for non-empty text that differs from the selected city's
            // name.
            if (charSequence.length() > 0 && (selectedCity == null
                    || !charSequence.toString().equals(selectedCity.getName()))) {
                adapter.setLoading(true);
                adapter.notifyDataSetChanged();
                handler.postDelayed(searchRunnable, 600);
            } else {
                adapter.clear();
                adapter.setLoading(false);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {}
    };

    // The search runnable for the autocomplete.
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Store the search text.
            searchText = autoCompleteText.getText().toString();

            // The load is skipped only while the text still equals the selected city's name.
            if (!TextUtils.isEmpty(searchText) && (selectedCity == null
                    || !searchText.equals(selectedCity.getName()))) {
                // Load the matching cities.
                ApiService.getInstance().execute(new CitySearchLoader(searchText) {
                    @Override
                    public void onStatus(boolean hasValue) {
                        super.onStatus(hasValue);
                        // Refresh the results from the local database.
                        queryCities();
                    }
                });
            }
        }
    };

    /**
     * Get the auto complete text edit.
     * @return The auto complete text edit.
     */
    public InstantAutoComplete getAutoCompleteText() {
        return autoCompleteText;
    }

    /**
     * Get the selected city.
     * @return The city data.
     */
    public BelsatroCityData getSelectedCity() {
        return selectedCity;
    }

    /**
     * Set the select city listener.
     * @param selectCityListener The listener.
     */
    public void setSelectCityListener(SelectCityListener selectCityListener) {
        this.selectCityListener = selectCityListener;
    }

    /**
     * Set the selected city
     * @param selectedCity The city.
     */
    public void setSelectedCity(BelsatroCityData selectedCity) {
        applySelectedCity(selectedCity, true);
    }

    /**
     * The select city listener.
     */
    public interface SelectCityListener {
        /**
         * Called on city selected.
         * @param city The city.
         */
        void onCitySelected(BelsatroCityData city);
    }
}
