/*
 * A card view that inflates a toolbar layout containing an app bar, a Toolbar, custom title and
 * subtitle views, an icon, a background image and a right-side navigation view. When it is hosted
 * by a BelsatroScreenActivity, it installs its Toolbar as the activity's support action bar.
 * setupToolbar takes toolbar data and its optional style and derives one background color. From
 * that color it computes a contrast color for the navigation icon and the default text, and a
 * darker shade for the status bar. The navigation icon color is kept in a field so that a drawer
 * toggle attached later with setDrawerToggle gets the same tint. setupToolbar, setStatusBarColor
 * and setMenu do nothing outside a BelsatroScreenActivity.
 */
package com.belsatro.sdk.util.view.toolbar;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleCardView;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.belsatro.sdk.util.view.navigation.NavigationButtonConfig;
import com.google.android.material.appbar.AppBarLayout;

import app.resources2.ResourceIds;

import app.ui2.BaseActivity;

/**
 * Default Belsatro Toolbar custom view.
 *
 * Default implementation contains title, subtitle, and an image view (<code>imageView</code>)
 */
public class BelsatroToolbar extends BelsatroLifecycleCardView {
    protected AppBarLayout appBarLayout;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageView imageView;
    protected ImageView backgroundImageView;

    private BelsatroNavigationView navigationView;
    /**
     * setupToolbar overwrites this only when the style gives a non-empty hex color, so otherwise
     * the color from an earlier call, or white, stays in use.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Holds the last color applied to the navigation icon, so setDrawerToggle can apply it again
     * to a newly attached toggle. It is 0 until setNavigationIconColor or setupToolbar assigns it.
     */
    private int navigationIconColor;
    private ActionBarDrawerToggle drawerToggle;

    public BelsatroToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * Returns null unless the context is a BelsatroScreenActivity. Every caller then skips its
     * work.
     */
    private BelsatroScreenActivity getActivity() {
        Context context = getContext();
        if(context instanceof BelsatroScreenActivity) {
            return (BelsatroScreenActivity) context;
        }
        return null;
    }

    private void initViews(Context context) {
        // The layout is attached to this view, so the findViewById calls below find its children.
        LayoutInflater.from(context).inflate(R.layout.belsatro_toolbar, this, true);
        appBarLayout = findViewById(R.id.appbar);
        toolbar = findViewById(R.id.toolbar_widget);
        navigationView = findViewById(R.id.toolbar_navigation);
        titleView = findViewById(R.id.toolbar_title);
        subtitleView = findViewById(R.id.toolbar_subtitle);
        imageView = findViewById(R.id.toolbar_icon);
        backgroundImageView = findViewById(R.id.toolbar_background_image);
        // By default the navigation button navigates up in the hosting activity;
        // setNavigationOnClickListener replaces this listener.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // These starting colors are replaced when setupToolbar applies a style.
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(0xFF888888);
        // Runs last, because it needs the toolbar and navigationView fields already looked up.
        setupActionBar();
    }

    private void onNavigationClick(View view) {
        navigateBack();
    }

    private void navigateBack() {
        BaseActivity activity = getActivity();
        if(activity == null) return;
        activity.navigateUp();
    }

    private void setupActionBar() {
        navigationView.setOrientation(LinearLayout.HORIZONTAL);
        navigationView.toggleLayoutDirection();
        // Stays hidden until setRightButton receives a non-null config.
        navigationView.setVisibility(GONE);
        navigationView.setInToolbar(true);
        AppCompatActivity act = getActivity();
        if(act == null) return;
        // This only happens when hosted by a BelsatroScreenActivity. Otherwise the toolbar is
        // never the support action bar.
        act.setSupportActionBar(toolbar);
        ActionBar actionBar = act.getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Tints the drawer toggle's arrow, if one is attached, and the Toolbar's own navigation icon.
     * mutate() gives the icon its own state, so the color filter does not change other users of
     * the same drawable. The icon is then set back on the Toolbar.
     */
    private void applyNavigationIconColor(@ColorInt int color) {
        if(drawerToggle != null) {
            drawerToggle.getDrawerArrowDrawable().setColor(color);
        }
        Drawable icon = toolbar.getNavigationIcon();
        if(icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setNavigationIcon(icon);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Nullable
    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * The stored color is reapplied so the new toggle's arrow matches the current icon tint.
     */
    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
        applyNavigationIconColor(navigationIconColor);
    }

    public void setMenu(BelsatroNavigationBlockData data) {
        BelsatroScreenActivity activity = getActivity();
        if(activity != null) {
            activity.setupDrawerMenu(data);
        }
    }

    public void setNavigationIconColor(@ColorInt int color) {
        this.navigationIconColor = color;
        applyNavigationIconColor(color);
    }

    public void setNavigationOnClickListener(@Nullable OnClickListener listener) {
        toolbar.setNavigationOnClickListener(listener);
    }

    public void setRightButton(NavigationButtonConfig buttonConfig) {
        navigationView.setButtonConfig(buttonConfig);
        // A null config hides the right-side view entirely.
        navigationView.setVisibility(buttonConfig!=null?VISIBLE:GONE);
    }

    /**
     * Sets the status bar color
     *
     * @param color The color to set. From API 23 on, the status bar icons are made
     *              light or dark to match it
     */
    public void setStatusBarColor(@ColorInt int color) {
        Activity activity = this.getActivity();
        if(activity==null) return;
        Window window = activity.getWindow();
        int version = Build.VERSION.SDK_INT;
        // The translucent flag has to be cleared and the system-bar-background flag added before
        // the window's status bar color takes effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if(version >= 23) {
            boolean isDarkColor = BelsatroUtil.color().isDarkColor(color);
            if(isDarkColor) {
                // make light text
                window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                // make dark text
                window.getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } else {
            // below API 23 the icon color can't be changed, so darken the color instead
            color = BelsatroUtil.color().getDarkerColor(color, 0.8f);
        }
        // setupToolbar already passes a darkened color, so below API 23 that color goes through
        // getDarkerColor a second time.
        window.setStatusBarColor(color);
    }

    public void setSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    public void setupToolbar(BelsatroToolbarData toolbarData) {
        AppCompatActivity activity = getActivity();
        if(activity == null) return;
        // The activity check comes first, so null data hides the toolbar only inside a
        // BelsatroScreenActivity.
        if(toolbarData == null) {
            setVisibility(GONE);
            return;
        }
        // The shadow is 4dp unless the style gives a non-zero elevation.
        int defaultElevationPx = BelsatroUtil.view().dpToPx(4f);
        BelsatroStyle style = toolbarData.getStyle();
        Integer paddingGravity = null;
        BelsatroRectangle padding = null;
        Integer textColor = null;
        Integer iconColor = null;
        int textSizeSp = 0;
        if(style != null) {
            navigationView.setParentStyle(style);
            if(style.getElevation() != 0) {
                // A negative elevation is clamped to zero. For example, -3 gives 0 px, which
                // removes the shadow instead of keeping the 4dp default.
                int elevation = Math.max(style.getElevation(),0);
                int elevationPx = BelsatroUtil.view().dpToPx(elevation);
                defaultElevationPx = elevationPx;
            }
            // The image is either loaded or cleared, so a background from an earlier call never
            // stays behind.
            if(style.getBackground_image() != null) {
                BelsatroImageData backgroundImageData = style.getBackground_image();
                backgroundImageData.getImageChooser().loadInto(backgroundImageView);
            } else {
                backgroundImageView.setImageBitmap(null);
                ImageLoader.clear(backgroundImageView);
            }
            if(!TextUtils.isEmpty(style.getBackground_color())) {
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }
            // The gravity chosen here later decides between the custom centered title views and
            // the Toolbar's built-in title.
            paddingGravity = BelsatroUtil.view().getGravity(style);
            padding = style.getPadding();
            if(!TextUtils.isEmpty(style.getText_color())) {
                textColor = BelsatroUtil.color().hexToColor(style.getText_color());
            }
            if(!TextUtils.isEmpty(style.getIcon_tint())) {
                iconColor = BelsatroUtil.color().hexToColor(style.getIcon_tint());
            }
            // This stays 0 without a style, which selects auto-sizing further down.
            textSizeSp = style.getText_size();
        }
        // The contrast color is computed even without a style, from the white default or the color
        // left by an earlier call.
        this.navigationIconColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        // With no text_color in the style, the text uses the same contrast color as the navigation
        // icon.
        if(textColor == null) {
            textColor = navigationIconColor;
        }
        applyNavigationIconColor(navigationIconColor);
        backgroundImageView.setBackgroundColor(backgroundColor);
        setStatusBarColor(BelsatroUtil.color().getDarkerColor(backgroundColor, 0.8f));
        ViewCompat.setElevation(appBarLayout, defaultElevationPx);
        // The Toolbar's title and subtitle are cleared first; only the gravity branch below sets
        // them again, and only in the non-centered case.
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        BelsatroImageData imageData = toolbarData.getImage();
        // A configured image replaces the title views. iconColor is passed only when the image is
        // flagged as an icon, and it can be null when the style has no icon_tint.
        if(imageData != null) {
            imageData.getImageChooser().loadInto(imageView);
            titleView.setText(null);
            toolbar.setSubtitle(null);
            titleView.setVisibility(GONE);
            subtitleView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            if(imageData.is_icon()) {
                BelsatroUtil.image(imageView).changeIconTint(iconColor);
            } else {
                BelsatroUtil.image(imageView).changeIconTint(null);
            }
        } else {
            // Without an image, the view is hidden and any pending load for it is cleared.
            imageView.setVisibility(GONE);
            imageView.setImageDrawable(null);
            ImageLoader.clear(imageView);
        }
        // This runs after the image branch, so in the centered case the title view is shown again
        // even when an image was loaded. In the other case the image view is made visible even
        // when it holds no image.
        if(paddingGravity != null && paddingGravity == Gravity.CENTER) {
            imageView.setScaleType(ImageView.ScaleType.FIT_START);
            String subtitle = toolbarData.getSubtitle();
            titleView.setVisibility(VISIBLE);
            subtitleView.setVisibility(TextUtils.isEmpty(subtitle)?GONE:VISIBLE);
            subtitleView.setText(subtitle);
            // Auto-sizing is switched off before an explicit size is set, because an auto-sizing
            // TextView ignores setTextSize. The sp value is converted to pixels, for example 18
            // sp. A size of 0 or 1 keeps uniform auto-sizing instead.
            if(textSizeSp > 1) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(textSizeSp));
            } else {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(titleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
            TextViewCompat.setAutoSizeTextTypeWithDefaults(subtitleView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            titleView.setText(toolbarData.getTitle());
        } else {
            imageView.setVisibility(VISIBLE);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            titleView.setVisibility(GONE);
            subtitleView.setVisibility(GONE);
            toolbar.setTitle(toolbarData.getTitle());
            toolbar.setSubtitle(toolbarData.getSubtitle());
        }
        // The color goes to both the custom views and the Toolbar's built-in title, because either
        // one may be in use depending on the gravity.
        titleView.setTextColor(textColor);
        subtitleView.setTextColor(textColor);
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        navigationView.setTextColor(textColor);
        // padding is null when there is no style.
        BelsatroUtil.view(imageView).applyPadding(padding);
        // A relayout and a redraw are requested so the size, elevation and visibility changes
        // above are shown.
        appBarLayout.requestLayout();
        appBarLayout.forceLayout();
        appBarLayout.postInvalidate();
    }
}
