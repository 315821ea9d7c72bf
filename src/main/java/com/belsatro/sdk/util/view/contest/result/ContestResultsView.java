/*
 * Shows contest results as a collapsible panel: tapping the header animates the content area's
 * height between zero and a dimension resource and turns the arrow icon. Each added result group
 * becomes a row with an icon, a title, a pie chart and up to five sub-group rows whose percentages
 * come from unique voter counts. The sub-group holders of every group sit in one shared list, so
 * selecting one deselects all the others before registered listeners are told. The header is shown
 * only when the data store reports the profile as filled, and this is queried on construction and
 * again on each resume.
 */
package com.belsatro.sdk.util.view.contest.result;

import com.belsatro.sdk.R;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import app.core.BelsatroSettings;
import app.results.ContestResultGroupFactory;
import app.resources2.ResourceIds;
import app.resources2.StringRes;

import com.belsatro.sdk.db.realm.model.contest.ContestResultGroup;
import com.belsatro.sdk.db.realm.model.contest.SubResultGroup;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContestResultsView extends BelsatroLifecycleFrameLayout {

    private LinearLayout contentLayout;
    private View headerView;
    private ImageView arrowIcon;
    /**
     * Holds the sub-group holders of every added group, so a click in one group can deselect rows
     * in the others; clear() empties it.
     */
    private final List<SubGroupHolder> subHolders = new ArrayList<>();
    /**
     * A set, so registering the same listener twice still notifies it once per change; the order
     * of notification is not defined.
     */
    private final Set<ResultSelectionListener> selectionListeners = new HashSet<>();
    /**
     * Starts false to match the zero content height set in init; each header click flips it before
     * choosing the animation target.
     */
    private boolean expanded = false;

    public ContestResultsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.contestResultsView, this, true);
        contentLayout = findViewById(R.id.contestResultsContent);
        // At runtime the content starts collapsed at height 0; the layout preview keeps the
        // inflated height so the sample groups stay visible.
        if (!isInEditMode()) {
            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            layoutParams.height = 0;
            contentLayout.setLayoutParams(layoutParams);
        }

        headerView = findViewById(R.id.contestResultsHeader);
        headerView.setOnClickListener(headerClickListener);
        arrowIcon = findViewById(R.id.contestResultsArrow);

        // Sample result groups for the layout preview
        if (isInEditMode()) {
            addResultGroup(ContestResultGroupFactory.genderGroups());
            addResultGroup(ContestResultGroupFactory.ageGroups());
            addResultGroup(ContestResultGroupFactory.locationGroups());
        }

        observeData();
    }

    /**
     * A null or false value hides the header with GONE; only Boolean true shows it.
     */
    private void updateHeaderVisibility(@Nullable Boolean val){
        if (headerView != null) {
            headerView.setVisibility(val != null && val ? VISIBLE : GONE);
        }
    }


    private void dispatchSelection(@NonNull String groupId, @Nullable String subGroupId, boolean selected){
        for (ResultSelectionListener listener : selectionListeners){
            listener.onSelectionChanged(groupId, subGroupId, selected);
        }
    }

    private void observeData(){
        // The callback's value is cast to Boolean and passed on to set the header's visibility.
        BelsatroSettings.getDataStore().isProfileFilled(data -> updateHeaderVisibility((Boolean) data));
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        // Queries again on each resume, so the header follows profile changes made while the view
        // was paused.
        observeData();
    }

    public void addResultGroup(ContestResultGroup group) {
        // Inflated with contentLayout as parent but not attached, so the row gets
        // LinearLayout.LayoutParams, which the weight cast further down depends on.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.resultGroupItem, contentLayout, false);
        ResultGroupHolder item = new ResultGroupHolder(itemView);
        ImageLoader.getImageLoader().load(new ImageRequest(group.getIcon()),  item.getIcon());

        RealmList<SubResultGroup> subGroups = group.getSub_groups();
        item.getTitle().setText(group.getTitle());

        // Only the first five entries are considered, and null entries still count toward the
        // five: with seven entries and index 2 null, rows are bound for indices 0, 1, 3 and 4.
        for (int j = 0; j < Math.min(subGroups.size(), 5); j++) {
            SubResultGroup sub = subGroups.get(j);

            if (sub == null) {
                continue;
            }

            item.bindSubGroup(group, sub);
        }

        contentLayout.addView(itemView);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) itemView.getLayoutParams();
        // A weight of 1 on every group row shares the content width or height equally among the
        // groups.
        params.weight = 1;
        itemView.setLayoutParams(params);
    }

    public void addSelectionListener(ResultSelectionListener selectionListener) {
        selectionListeners.add(selectionListener);
    }

    /**
     * Drops the holders and all group rows, but keeps the listeners and the expanded state.
     */
    public void clear() {
        subHolders.clear();
        contentLayout.removeAllViews();
    }

    public void removeSelectionListener(ResultSelectionListener selectionListener) {
        selectionListeners.remove(selectionListener);
    }

    @Override
    protected void finalize() throws Throwable {
        clear();
        super.finalize();
    }

    private final OnClickListener headerClickListener = new OnClickListener() {

        // Copies each animated integer into the content layout's height, so the panel grows or
        // shrinks frame by frame.
        private void updateHeight(@NonNull ValueAnimator animator){
            final int val = (Integer) animator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
            layoutParams.height = val;
            contentLayout.setLayoutParams(layoutParams);
        }

        @Override
        public void onClick(View view) {
            expanded = !expanded;

            int h = getResources().getDimensionPixelSize(R.dimen.contestResultsHeight);
            // Starts from the current measured height, so a second tap during an animation
            // reverses from where the panel is now instead of jumping.
            ValueAnimator animator = ValueAnimator.ofInt(contentLayout.getHeight(), expanded ? h : 0);
            animator.addUpdateListener(this::updateHeight);
            animator.setDuration(400);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();

            float currentRotation = arrowIcon.getRotation();
            // Expanding turns the arrow to 180 degrees and collapsing turns it on to 360, so it
            // always moves the same way round.
            float toRot = expanded ? 180f : 360f;
            // A rotation left at 360 after collapsing is reset to 0, so the next expand turns 0 to
            // 180 rather than back from 360 to 180.
            if (currentRotation >= 359){
                currentRotation = 0;
            }
            PropertyValuesHolder propertyRot = PropertyValuesHolder.ofFloat("rotation", currentRotation, toRot);
            ObjectAnimator rotAnim = ObjectAnimator.ofPropertyValuesHolder(arrowIcon, propertyRot);
            rotAnim.setDuration(400);
            rotAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            rotAnim.start();
        }
    };

    private class ResultGroupHolder {
        private final ImageView icon;
        private final TextView title;
        private final PieChartView chart;
        private final LinearLayout subGroupContainer;

        ResultGroupHolder(View itemView) {
            icon = itemView.findViewById(R.id.resultGroupIcon);
            title = itemView.findViewById(R.id.resultGroupTitle);
            chart = itemView.findViewById(R.id.resultGroupChart);
            subGroupContainer = itemView.findViewById(R.id.resultGroupSubGroups);
        }

        ImageView getIcon() {
            return icon;
        }

        TextView getTitle() {
            return title;
        }

        /**
         * Adds one sub-group row to this group and one matching slice to its chart, with the row
         * registered in the shared holder list.
         */
        void bindSubGroup(ContestResultGroup group, SubResultGroup subGroup) {
            View subGroupItem = LayoutInflater.from(subGroupContainer.getContext()).inflate(R.layout.subGroupItem, subGroupContainer, false);
            SubGroupHolder subGroupHolder = new SubGroupHolder(subGroupItem);
            subHolders.add(subGroupHolder);
            subGroupItem.setTag(subGroupHolder);
            // Color.parseColor throws IllegalArgumentException if the sub-group's colour string
            // cannot be parsed.
            int color = Color.parseColor(subGroup.getColor());

            subGroupHolder.setGroupId(group.getGroup_id());
            subGroupHolder.setSubGroupId(subGroup.getSub_group_id());
            String title = subGroup.getTitle();
            subGroupHolder.getNameLabel().setText(title);
            subGroupHolder.getColorIcon().setColorFilter(color);

            float voters = subGroup.getUnique_voters();
            float totalVoters = group.getUnique_voters();
            // Float division, then truncated: 37 of 120 voters gives 30.83, shown as 30; a group
            // total of 0 gives NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
            int percentVal  = (int) ((voters / totalVoters) * 100f);
            subGroupHolder.getValueLabel().setText(subGroupContainer.getResources().getString(R.string.resultPercentage, percentVal));

            subGroupContainer.addView(subGroupItem);
            // The slice weight is the truncated percentage, so the slice sizes follow the
            // rounded-down values and not the exact voter counts.
            chart.addSlice(percentVal, color);
        }
    }

    /**
     * Holds one sub-group row's views and ids and handles clicks on that row's header.
     */
    private class SubGroupHolder implements OnClickListener{
        private final TextView nameLabel;
        private final ImageView colorIcon;
        private final TextView valueLabel;
        private final View detailView;
        private String groupId;
        private String subGroupId;
        private boolean selected = false;

        @SuppressWarnings("ConstantConditions")
        SubGroupHolder(View itemView) {
            View headerView = itemView.findViewById(R.id.subGroupHeader);
            detailView = itemView.findViewById(R.id.subGroupDetail);
            // The detail starts fully transparent, matching the initial unselected state.
            detailView.setAlpha(0);
            headerView.setOnClickListener(this);
            nameLabel = itemView.findViewById(R.id.subGroupName);
            colorIcon = itemView.findViewById(R.id.subGroupColor);
            valueLabel = itemView.findViewById(R.id.subGroupValue);
        }

        ImageView getColorIcon() {
            return colorIcon;
        }

        TextView getValueLabel() {
            return valueLabel;
        }

        TextView getNameLabel() {
            return nameLabel;
        }

        void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        void setSubGroupId(String subGroupId) {
            this.subGroupId = subGroupId;
        }

        public void setSelected(boolean selected){
            // Does nothing when the state is unchanged, so deselecting rows that are already
            // deselected starts no animation.
            if (this.selected == selected){
                return;
            }
            this.selected = selected;
            // Fading in starts from the current alpha, so it picks up from a fade still running;
            // fading out always starts from 1.
            float from = selected ? detailView.getAlpha() : 1f;
            float to = selected ? 1f : 0f;

            PropertyValuesHolder propertyRot = PropertyValuesHolder.ofFloat("alpha", from, to);
            ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(detailView, propertyRot);
            animator.setDuration(400);
            animator.setInterpolator(new AccelerateDecelerateInterpolator());
            animator.start();
        }

        @Override
        public void onClick(View view) {
            // Toggles this row, deselects every other row in all groups, and then reports this
            // row's new state, so tapping a selected row reports false.
            setSelected(!selected);

            for (SubGroupHolder holder : subHolders){
                if (!holder.equals(this)){
                    holder.setSelected(false);
                }
            }

            dispatchSelection(groupId, subGroupId, selected);
        }
    }

    public interface ResultSelectionListener {
        void onSelectionChanged(String groupId, String subGroupId, boolean selected);
    }
}
