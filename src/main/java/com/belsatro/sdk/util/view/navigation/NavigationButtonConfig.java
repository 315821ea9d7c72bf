/*
 * Holds the settings for one navigation button, built by create(key) followed by chained setters
 * that each return this. Title, icon, alternate icon and style fall back to the attached
 * navigation data when not set directly. Image resource, text color and click listener have no
 * fallback. BelsatroNavigationView reads it on each refresh and click.
 */
package com.belsatro.sdk.util.view.navigation;

import android.text.TextUtils;
import android.view.View;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class NavigationButtonConfig {

    /**
     * Used only by keyHash, which throws if it is null.
     */
    private final String key;

    private String title;
    /**
     * Boxed so that null means unset, and the view then falls back to style colors.
     */
    private Integer imageResource = null;
    private Integer iconTintColor = null;
    private Integer textColor = null;
    private BelsatroImageData icon;
    private BelsatroImageData altIcon;
    private BelsatroNavigationData navigationData;
    private View.OnClickListener clickListener;
    private BelsatroStyle style;

    private boolean hideTitle = false;

    private NavigationButtonConfig(String key) {
        this.key = key;
    }

    public static NavigationButtonConfig create(String key) {
        return new NavigationButtonConfig(key);
    }

    /**
     * An explicit alternate icon wins; otherwise the navigation data's alt_icon is used, or null.
     */
    public BelsatroImageData getAltIcon() {
        if (altIcon != null) {
            return altIcon;
        }

        return navigationData != null ? navigationData.getAlt_icon() : null;
    }

    /**
     * The String's int hash widened to long, so equal keys give equal values.
     */
    public long keyHash() {
        return key.hashCode();
    }

    /**
     * An explicit tint wins. Otherwise the tint is read from getStyle(), which falls back to the
     * navigation data style.
     */
    public Integer getIconTint() {
        if (iconTintColor != null) {
            return iconTintColor;
        } else if (getStyle() != null && !TextUtils.isEmpty(getStyle().getIcon_tint())) {
            return BelsatroUtil.color().hexToColor(getStyle().getIcon_tint());
        }

        return null;
    }

    public BelsatroImageData getIcon() {
        if (icon != null) {
            return icon;
        }

        return navigationData != null ? navigationData.getIcon() : null;
    }

    public Integer getImageResource() {
        return imageResource;
    }

    public BelsatroNavigationData getNavigationData() {
        return navigationData;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * The explicit style wins, then the navigation data's style; null when neither exists.
     */
    public BelsatroStyle getStyle() {
        if (style != null) {
            return style;
        } else if (navigationData != null && navigationData.getStyle() != null) {
            return navigationData.getStyle();
        }

        return null;
    }

    /**
     * An empty explicit title counts as unset and falls back to the navigation data title.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }

        if (navigationData != null) {
            return navigationData.getTitle();
        }

        return null;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public boolean isHideTitle() {
        return hideTitle;
    }

    public NavigationButtonConfig setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
        return this;
    }

    /**
     * Takes a primitive, so this setter cannot return the tint to unset.
     */
    public NavigationButtonConfig setIconTint(int tintColor) {
        this.iconTintColor = tintColor;
        return this;
    }

    public NavigationButtonConfig setImageResource(Integer imageResource) {
        this.imageResource = imageResource;
        return this;
    }

    public NavigationButtonConfig setNavigationData(BelsatroNavigationData navigationData) {
        this.navigationData = navigationData;
        return this;
    }

    public NavigationButtonConfig setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public NavigationButtonConfig setTitle(String title) {
        this.title = title;
        return this;
    }

    public NavigationButtonConfig setTextColor(Integer textColor) {
        this.textColor = textColor;
        return this;
    }
}
