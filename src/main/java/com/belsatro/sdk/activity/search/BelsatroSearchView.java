/*
 * Builds a search box from a text input, a clear button, an optional search button and a list of
 * hint terms. Every change to the input goes through afterTextChanged, which toggles the clear
 * button and passes the current term to the search listener through WorkService.runOnMain. The
 * clear button, hint taps and setSearchTerm all write to the input, so each of them also reaches
 * the listener. Hints arrive through setSearchHints and go into a SearchHintAdapter, whose click
 * callback fills the input.
 */
package com.belsatro.sdk.activity.search;

import com.belsatro.sdk.R;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import events.WorkService;

import util.ResultCallback;
import util.StringUtils;

import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.List;

public class BelsatroSearchView extends FrameLayout implements TextWatcher {

    private final SearchHintAdapter hintAdapter = new SearchHintAdapter();
    private final EditText searchInput;
    private final ImageButton clearButton;
    private final View searchButton;
    private final RecyclerView hintList;
    private ResultCallback searchListener;

    public BelsatroSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BelsatroSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);
        searchButton = findViewById(R.id.search_button);
        searchInput = findViewById(R.id.search_input);
        // The view is its own TextWatcher, and only afterTextChanged does any work.
        searchInput.addTextChangedListener(this);
        clearButton = findViewById(R.id.search_clear_button);
        clearButton.setOnClickListener(this::clearInput);
        hintList = findViewById(R.id.search_hints);
        // A tapped hint is written into the input, which in turn fires afterTextChanged and
        // reports the hint to the search listener.
        hintAdapter.setItemClickListener(hint -> fillInput((String) hint));
        hintList.setAdapter(hintAdapter);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        String term = searchInput.getText().toString();
        // INVISIBLE rather than GONE, so the clear button keeps its space while the input is
        // empty.
        clearButton.setVisibility(StringUtils.isNullOrEmpty(term) ? View.INVISIBLE : View.VISIBLE);
        // The term is read before it is handed to WorkService.runOnMain, so each call reports the
        // text as it was at that edit.
        WorkService.runOnMain(() -> notifySearch(term));
    }

    private void notifySearch(String term) {
        if (searchListener != null) {
            // With no listener set, terms are dropped rather than queued.
            searchListener.onResult(term);
        }
    }

    private void clearInput(View view) {
        // Setting null empties the input, so afterTextChanged reports an empty term and hides the
        // clear button.
        searchInput.setText(null);
    }

    private void fillInput(String hint) {
        searchInput.setText(hint);
    }

    public void hideKeyboard() {
        BelsatroUtil.text().toggleKeyboard(searchInput, false);
    }

    public void showKeyboard() {
        searchInput.requestFocus();
        BelsatroUtil.text().toggleKeyboard(searchInput, true);
    }

    public void setOnSearchListener(ResultCallback searchListener) {
        this.searchListener = searchListener;
    }

    public void setSearchHints(List<BelsatroSearchHelp> searchHints) {
        // A null list leaves the current hints and list visibility unchanged, while an empty list
        // clears the hints and hides the list.
        if (searchHints == null) return;
        hintAdapter.clearData();
        for (BelsatroSearchHelp hint : searchHints) {
            String term = hint.getTerm();
            // Each hint term is stored in the adapter keyed by its hashCode.
            hintAdapter.appendData(term.hashCode(), term);
        }
        hintAdapter.notifyDataSetChanged();
        hintList.setVisibility(hintAdapter.getEntryCount() > 0 ? VISIBLE : GONE);
    }

    public void setSearchTerm(String term) {
        // Setting the term from code also fires the search listener through afterTextChanged.
        searchInput.setText(term);
    }

    public void setShowSearchButton(boolean show) {
        searchButton.setVisibility(show ? VISIBLE : GONE);
    }
}
