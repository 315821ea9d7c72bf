package com.belsatro.sdk.util.view.contest.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.belsatro.sdk.util.view.contest.result.ContestResultsView;

import app.core.BelsatroSettings;

import com.belsatro.sdk.R;

/**
 * Base layout for contest header view.
 */
public class ContestHeaderLayout extends FrameLayout {

    private ViewGroup contentContainer;
    private ContestResultsView resultsView;
    private ContestTabHeader tabHeader;
    private ImageButton secondTabButton;
    private ImageButton firstTabButton;
    private ImageButton thirdTabButton;

    public ContestHeaderLayout(Context context) {
        super(context);
        initViews();
    }

    private void updateTabHeaderVisibility() {
        // A gone first tab hides the whole header. Otherwise the header shows only when a second
        // or third tab is visible as well, so a lone first tab shows no header.
        if (firstTabButton.getVisibility() == GONE) tabHeader.setVisibility(GONE);
        else if (secondTabButton.getVisibility() == VISIBLE || thirdTabButton.getVisibility() == VISIBLE) tabHeader.setVisibility(VISIBLE);
        else tabHeader.setVisibility(GONE);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.contest_header_layout, this, true);
        contentContainer = findViewById(R.id.content_container);
        resultsView = findViewById(R.id.results_view);
        tabHeader = findViewById(R.id.tab_header);
        secondTabButton = findViewById(R.id.second_tab_button);
        firstTabButton = findViewById(R.id.first_tab_button);
        thirdTabButton = findViewById(R.id.third_tab_button);
        // Tints are set before tabs are added so the automatic selection in addTab uses them.
        tabHeader.setSelectedTint(ContextCompat.getColor(getContext(), R.color.ui_highlight_color));
        tabHeader.setUnselectedTint(ContextCompat.getColor(getContext(), R.color.ui_text_color_unactive));
        // The second tab is added first and becomes selected automatically. The explicit selection
        // below then moves it to the first tab. No listener is attached yet, so neither change is
        // reported.
        tabHeader.addTab(secondTabButton);
        tabHeader.addTab(firstTabButton);
        tabHeader.addTab(thirdTabButton);
        tabHeader.selectTab(firstTabButton.getId());
        // This preference only sets the initial state; any later tab visibility setter recomputes
        // header visibility and can override it.
        Boolean hideContainer = BelsatroSettings.getPreferences().getBoolean("intent_keys_tab_layout_hidden", false);
        tabHeader.setVisibility(hideContainer ? GONE : VISIBLE);
        updateContentVisibility();
    }

    private void updateContentVisibility() {
        // Custom header content shows for the first or third tab and hides for the second.
        if (tabHeader.getSelectedId() == firstTabButton.getId() || tabHeader.getSelectedId() == thirdTabButton.getId())
            contentContainer.setVisibility(VISIBLE);
        else
            contentContainer.setVisibility(GONE);
    }

    public boolean isFirstTabActive() {
        return firstTabButton.getVisibility() == VISIBLE && tabHeader.getSelectedId() == firstTabButton.getId();
    }

    public boolean isThirdTabActive() {
        // The third tab counts as active whenever the first tab is gone, even if it is not
        // selected.
        return firstTabButton.getVisibility() == GONE || tabHeader.getSelectedId() == thirdTabButton.getId();
    }

    /**
     * Is any header tab active?
     *
     * @return Any header tab active.
     */
    public boolean isAnyTabActive() {
        return isFirstTabActive() || isThirdTabActive();
    }

    public boolean isSecondTabSelected() {
        return tabHeader.getSelectedId() == secondTabButton.getId();
    }

    /**
     * Set header first tab visibility,
     *
     * @param active Is first tab active.
     */
    public void setFirstTabVisible(boolean active) {
        firstTabButton.setVisibility(active ? VISIBLE : GONE);
        updateTabHeaderVisibility();
    }

    /**
     * Get contest results view.
     *
     * @return Contest results view.
     */
    public ContestResultsView getContestResultsView() {
        return resultsView;
    }

    /**
     * Update third tab visibility.
     *
     * @param active Is third tab active.
     */
    public void setThirdTabVisible(boolean active) {
        thirdTabButton.setVisibility(active ? VISIBLE : GONE);
        updateTabHeaderVisibility();
    }

    /**
     * Update second tab visibility.
     *
     * @param active Is second tab active.
     */
    public void setSecondTabVisible(boolean active) {
        secondTabButton.setVisibility(active ? VISIBLE : GONE);
        updateTabHeaderVisibility();
    }

    /**
     * Select and show third tab.
     */
    public void showThirdTab() {
        // The click selects the tab through onTabClick, notifying the listener if the selection
        // changes, before the tab is made visible.
        thirdTabButton.performClick();
        setThirdTabVisible(true);
    }

    /**
     * Select and show second tab.
     */
    public void showSecondTab() {
        secondTabButton.performClick();
        setSecondTabVisible(true);
    }

    /**
     * Select the first tab, as the header starts.
     */
    public void selectDefaultTab() {
        tabHeader.selectTab(firstTabButton.getId());
        updateContentVisibility();
    }

    /**
     * Show every tab again and select the first one.
     */
    public void resetTabs() {
        firstTabButton.setVisibility(VISIBLE);
        secondTabButton.setVisibility(VISIBLE);
        thirdTabButton.setVisibility(VISIBLE);
        updateTabHeaderVisibility();
        selectDefaultTab();
    }

    /**
     * Refresh header tab content states.
     */
    public void refreshTabContent() {
        updateContentVisibility();
    }

    /**
     * Set header layout custom header view.
     *
     * @param header Custom header view.
     */
    public void setCustomHeader(View header) {
        // Any previous header is removed first; passing null just clears the container.
        contentContainer.removeAllViews();
        if (header != null) contentContainer.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        updateContentVisibility();
    }

    /**
     * Set header result view results selection listener.
     *
     * @param listener Results selection listener.
     */
    public void setResultsFilterListener(ContestResultsView.ResultSelectionListener listener) {
        // The same listener receives both filter and selection events.
        resultsView.addSelectionListener(listener);
    }

    /**
     * Set header tab selection listener.
     *
     * @param selectionListener Tab selection listener
     */
    public void setTabHeaderSelectionListener(ContestTabHeader.OnSelectionListener selectionListener) {
        tabHeader.setSelectionListener(selectionListener);
    }
}
