/*
 * An AppCompat auto-complete field that opens its suggestion list on click and refilters when it
 * gains focus with text. A flag can switch filtering off. Filtering counts as enough only when the
 * field is visible and non-empty. Every filter request, including the one made on focus, passes
 * through performFiltering, where the flag gates it.
 */
package com.belsatro.sdk.util.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * helper class that has only one purpose - to add -really- instant auto complete list
 * by binding an OnClickListener to the AutoCompleteTextView
 */
public class InstantAutoComplete extends AppCompatAutoCompleteTextView {

    // When false, filtering is skipped
    private boolean filterEnabled = true;

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The click listener is installed at construction, so any later setOnClickListener call
        // replaces the open-on-click behaviour.
        attachClickListener();
    }

    private final View.OnClickListener clickListener = this::showDropDownFromClick;

    private void attachClickListener() {
        setOnClickListener(clickListener);
    }

    private void showDropDownFromClick(@NonNull View view) {
        showDropDown();
    }

    /**
     * Any non-empty text is enough, so a single typed character starts filtering; hidden or empty
     * fields never filter.
     */
    @Override
    public boolean enoughToFilter() {
        return getVisibility() == VISIBLE && !TextUtils.isEmpty(getText());
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        Editable text = getText();
        // Refilters the existing text on gaining focus only when an adapter is set and the field
        // is visible and non-empty; losing focus adds nothing.
        if (focused && getAdapter() != null && !TextUtils.isEmpty(text) && getVisibility() == VISIBLE) {
            performFiltering(text, 0);
        }
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (filterEnabled){
            super.performFiltering(text, keyCode);
        }
    }

    /**
     * Takes effect on the next filter request; a list already on screen is left as it is.
     */
    public void setFilterEnabled(boolean enabled){
        filterEnabled = enabled;
    }

}
