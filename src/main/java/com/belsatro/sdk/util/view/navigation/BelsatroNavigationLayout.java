/*
 * A navigation bar or menu built as a LinearLayout. Its children, in order, are an optional
 * profile view, an optional header, one BelsatroNavigationView per navigation item, and an
 * optional footer at the end. setNavigationBlock drives the usual path: it clears the items,
 * applies orientation and style, adds the profile, header and footer, then appends the items.
 * navData and navViews are kept index-aligned. syncNavViews makes the view count match the data
 * count, and bindNavItems then binds item i to view i with the current style. Selection is tracked
 * by that shared index.
 */
package com.belsatro.sdk.util.view.navigation;

import com.belsatro.sdk.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.profile.user.BelsatroUserLoginAndProfileView;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BelsatroNavigationLayout extends LinearLayout {

    private BelsatroUserLoginAndProfileView profileView;
    private View header;
    private View footer;

    /**
     * Views and data share positions. Only the first min(size) pairs are bound, so a mismatch
     * leaves extra views unbound.
     */
    private final List<BelsatroNavigationView> navViews = new ArrayList<>();
    private final List<BelsatroNavigationData> navData = new ArrayList<>();
    private BelsatroStyle style;
    private OnFrameNavigationListener navigationClickListener;
    /**
     * -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    public BelsatroNavigationLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BelsatroNavigationLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupLayout();
    }

    private void syncNavViews() {
        // Example: 5 data items and 3 views adds 2 views. 0 items and 4 views removes 4 views from
        // the front. Content then follows the data through bindNavItems.
        int deltaListSize = navData.size() - navViews.size();

        if (deltaListSize == 0) {
            return;
        }

        int orientation = getOrientation();

        for (int i=0 ; i<Math.abs(deltaListSize) ; i++) {
            if (deltaListSize < 0) {
                BelsatroNavigationView oldNav = navViews.remove(0);
                removeView(oldNav);
            }
            else {
                BelsatroNavigationView navView = new BelsatroNavigationView(getContext());
                navView.setDefaultToMainFrameIfNoScreenOrFrame(true);
                // Each new nav view is laid out across the bar's axis, using the opposite
                // orientation to this layout.
                navView.setOrientation(orientation == LinearLayout.VERTICAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                navView.setOnNavigationClickListener(navigationClickListener);
                navViews.add(navView);

                // In a horizontal bar, weight 1 with width 0 gives every item an equal share of
                // the width.
                LinearLayout.LayoutParams layoutParams = (getOrientation() == HORIZONTAL) ?
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1) :
                        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Inserts after the profile view, header and existing nav views. With both present
                // and no existing nav views, the first new view goes at child index 2.
                int index = navViews.size() - 1;

                if(profileView != null) {
                    index += 1;
                }
                if(header != null) {
                    index += 1;
                }

                // The footer stays last because this index counts only the profile, header and nav
                // views.
                addView(navView, index, layoutParams);
            }
        }
    }

    private void setupLayout() {
        // Children are not clipped, so the elevation shadow and anything that overflows a child
        // stay visible.
        ViewCompat.setElevation(this, BelsatroUtil.view().dpToPx(8f));
        setClipChildren(false);
        setClipToPadding(false);

        // Re-applies the current orientation so the overridden setOrientation sets the matching
        // gravity.
        setOrientation(getOrientation());
    }

    private void addChildView(View childView, int indexPosition) {
        LayoutParams childLP = (LayoutParams)childView.getLayoutParams();
        int orientation = getOrientation();

        // Existing layout params are kept but stretched across the bar. Vertical bars fill the
        // width; horizontal bars fill the height and get weight 1.
        if(childLP == null) {
            childLP = new LayoutParams(orientation == VERTICAL ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT, orientation == VERTICAL ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT);
        }
        else if(orientation == VERTICAL) {
            childLP.width = LayoutParams.MATCH_PARENT;
        }
        else {
            childLP.height = LayoutParams.MATCH_PARENT;
            childLP.weight = 1f;
        }

        addView(childView, indexPosition, childLP);
    }

    private void bindNavItems() {
        for (int i=0 ; i<Math.min(navData.size(), navViews.size()) ; i++) {
            BelsatroNavigationData item = navData.get(i);
            BelsatroNavigationView navView = navViews.get(i);
            navView.setParentStyle(style);
            // Each button is configured from the item's internal URL and carries the item itself.
            navView.setButtonConfig(NavigationButtonConfig.create(item.getInternal_url()).setNavigationData(item));
        }
    }

    public void addNavigationData(Collection<BelsatroNavigationData> items) {
        // Appends to any items already present. It does not replace them.
        navData.addAll(items);
        syncNavViews();
        bindNavItems();
    }

    public void clearNavigationData() {
        // An empty list makes syncNavViews remove every nav view.
        navData.clear();
        syncNavViews();
        bindNavItems();
    }

    public boolean containsNavigation(BelsatroNavigationData navData) {
        // Matching uses the data's equals method.
        return this.navData.contains(navData);
    }

    public int getCachedSelectedIndex() {
        return selectedIndex;
    }

    public int getNavItemCount() {
        // This counts views, not data items.
        return navViews.size();
    }

    public void setFooter(View footerView) {
        if(footer != null) {
            removeView(footer);
        }

        int orientation = getOrientation();

        // In a vertical bar the footer is wrapped in the inflated navigationFooter layout, and
        // that wrapper is what is stored and later removed. In a horizontal bar the view is used
        // as is.
        if(orientation == LinearLayout.VERTICAL) {
            View inflater = LayoutInflater.from(getContext()).inflate(R.layout.navigationFooter, this, false);
            ((LinearLayout)inflater).setOrientation(orientation);
            footer = inflater;

            ((FrameLayout)footer.findViewById(R.id.footerContainer)).addView(footerView);
        }
        else {
            footer = footerView;
        }

        addChildView(footer, getChildCount());
    }

    public void setHeader(View headerView) {
        if(header != null) {
            removeView(header);
        }

        header = headerView;

        // The header goes directly after the profile view if there is one, otherwise first.
        addChildView(header, profileView != null ? 1 : 0);
    }

    public void setNavigationBlock(BelsatroNavigationBlockData navigationBlock) {
        // A null block or an empty list changes nothing, so the previous items remain.
        if(navigationBlock == null
                || navigationBlock.getNav_list() == null
                || navigationBlock.getNav_list().isEmpty()) {
            return;
        }

        clearNavigationData();

        if(navigationBlock.getOrientation() != null) {
            // Any value other than "horizontal" gives a vertical layout. The orientation is set
            // before setStyle because the default height depends on it.
            setOrientation(navigationBlock.getOrientation().equals("horizontal") ? HORIZONTAL : VERTICAL);
        }

        setStyle(navigationBlock.getStyle());

        // The profile view is created once, for the first block whose style modifier is "profile".
        // Later blocks never remove it.
        if(profileView == null && style != null && "profile".equals(style.getModifier())) {
            profileView = new BelsatroUserLoginAndProfileView(getContext());
            profileView.setParentStyle(style);

            addChildView(profileView, 0);
        }

        if(navigationBlock.getHeader() != null) {
            BelsatroArticleView headerView = new BelsatroArticleView(getContext());
            headerView.setArticleData(navigationBlock.getHeader());
            setHeader(headerView);
        }

        if(navigationBlock.getFooter() != null) {
            BelsatroArticleView footerView = new BelsatroArticleView(getContext());
            footerView.setArticleData(navigationBlock.getFooter());
            setFooter(footerView);
        }

        // Items are added last so their insert index already counts the new header.
        addNavigationData(navigationBlock.getNav_list());
    }

    public void setOnNavigationDataListener(OnFrameNavigationListener listener) {
        // The listener is stored so views created later by syncNavViews get it, and it is also
        // pushed to the existing views.
        this.navigationClickListener = listener;

        if(navViews == null || navViews.isEmpty()) {
            return;
        }

        for (BelsatroNavigationView navView : navViews) {
            navView.setOnNavigationClickListener(listener);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);

        // May run from the LinearLayout constructor before the fields are initialized
        if(navViews != null && !navViews.isEmpty()) {
            for (BelsatroNavigationView navView : navViews) {
                navView.setOrientation(orientation);
            }
        }

        // Children are centred across the bar's axis.
        setGravity(orientation == LinearLayout.HORIZONTAL ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL);
    }

    public void setSelectedNavigation(BelsatroNavigationData navData) {
        if(navData == null) {
            setSelectedNavigationIndex(-1);
            return;
        }

        int navIndex = -1;

        // The first equal item wins. No match selects -1, which clears every item.
        for (int i=0 ; i<this.navData.size() ; i++) {
            if(navData.equals(this.navData.get(i))) {
                navIndex = i;
                break;
            }
        }

        setSelectedNavigationIndex(navIndex);
    }

    public void setSelectedNavigationIndex(int index) {
        selectedIndex = index;

        // Any index outside the list, including -1, leaves every view unselected.
        for (int i = 0; i < navViews.size() ; i++) {
            BelsatroNavigationView navView = navViews.get(i);
            if(navView != null) {
                navView.setSelected(index == i);
            }
        }
    }

    public void setSelectedView(BelsatroNavigationView selectedNavView) {
        for (int i=0 ; i<navViews.size() ; i++) {
            BelsatroNavigationView navView = navViews.get(i);

            // If the view is not one of this layout's nav views, the selection is left unchanged.
            if(navView != null && navView.equals(selectedNavView)) {
                setSelectedNavigationIndex(i);
                break;
            }
        }
    }

    public void setStyle(BelsatroStyle style) {
        this.style = style;

        if(style != null) {
            int height = style.getHeight();

            // A positive style height is in dp. Otherwise a horizontal bar uses the
            // navigationBarHeight dimension and a vertical one fills its parent, the same as with
            // no style.
            if(height > 0) {
                getLayoutParams().height = BelsatroUtil.view().dpToPx(height);
            }
            else {
                getLayoutParams().height = getOrientation() != LinearLayout.VERTICAL ? getResources().getDimensionPixelSize(R.dimen.navigationBarHeight) : LayoutParams.MATCH_PARENT;
            }
        }
        else {
            getLayoutParams().height = getOrientation() != LinearLayout.VERTICAL ? getResources().getDimensionPixelSize(R.dimen.navigationBarHeight) : LayoutParams.MATCH_PARENT;
        }

        BelsatroUtil.view(this)
                .applyBackgroundColor(style);

        // Items are rebound so every nav view receives the new style.
        bindNavItems();
    }
}
