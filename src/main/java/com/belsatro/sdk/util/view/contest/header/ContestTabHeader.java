/*
 * Keeps a row of image-button tabs in which at most one tab is selected, tinted with the selected
 * colour and marked activated. addTab registers the button's click handler and selects the first
 * tab added, and every click goes through selectTab. The tint and listener setters re-run
 * selectTab on the current id, so new colours take effect at once without notifying the listener.
 */
package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Row of image button tabs where the selected tab gets the selected tint.
 */
public class ContestTabHeader extends LinearLayout {

    /**
     * Buttons are keyed by view id; adding a second button with the same id replaces the first.
     */
    private final Map tabButtons = new HashMap();
    private int selectedColor = Color.GREEN;
    private int unselectedColor = Color.LTGRAY;
    /**
     * Stays NO_ID until a tab is selected; selectTab on an empty map only records the id.
     */
    private int selectedId = View.NO_ID;

    private OnSelectionListener selectionListener;

    public ContestTabHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {

    }

    private void onTabClick(View view) {
        selectTab(view.getId());
    }

    public void addTab(ImageButton imageButton) {
        imageButton.setOnClickListener(this::onTabClick);
        tabButtons.put(imageButton.getId(), imageButton);
        // After the put the size is 1 only for the first button added, so only that button selects
        // itself.
        if (tabButtons.size() <= 1) selectTab(imageButton.getId());
    }

    public void selectTab(int tabId) {
        // Set when the id has not changed, so tint refreshes and repeated taps on the same tab do
        // not call the listener.
        boolean pastSelection = tabId == selectedId;
        selectedId = tabId;
        for (Map.Entry entry : (Set<Map.Entry>) tabButtons.entrySet()) {
            ImageButton button = (ImageButton) entry.getValue();
            int color;
            // An id that matches no button leaves every tab unselected, but that id is still
            // recorded as selectedId.
            if (button.getId() == tabId) {
                color = selectedColor;
                button.setActivated(true);
            } else {
                color = unselectedColor;
                button.setActivated(false);
            }
            BelsatroUtil.image(button).changeIconTint(true, color);
        }
        if (selectionListener != null && !pastSelection) selectionListener.onTabSelected(tabId);
    }

    public ContestTabHeader setUnselectedTint(int unselectedColor) {
        this.unselectedColor = unselectedColor;
        selectTab(selectedId);
        return this;
    }

    public ContestTabHeader setSelectedTint(int selectedColor) {
        this.selectedColor = selectedColor;
        selectTab(selectedId);
        return this;
    }

    public int getSelectedId() {
        return selectedId;
    }

    public ContestTabHeader setSelectionListener(OnSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
        // Re-applies the current selection; the id has not changed, so the new listener is not
        // called here.
        selectTab(selectedId);
        return this;
    }

    public interface OnSelectionListener {
        void onTabSelected(int selectedId);
    }
}
