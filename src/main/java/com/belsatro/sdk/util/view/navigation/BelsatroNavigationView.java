/*
 * A LinearLayout that draws one navigation button, an icon plus a title, from a
 * NavigationButtonConfig and turns taps and selection into navigation. setButtonConfig and
 * setParentStyle force a refresh. The refresh syncs selection with the host screen, sets the title
 * and loads the icon or the alternate icon, then ends in applyStyle, which puts the button's own
 * style over the parent style. Taps reach handleClick, which runs the external listeners and then
 * either lets a parent BelsatroNavigationLayout take the selection or calls navigate;
 * setSelected(true) also navigates. The selectionChanged flag links these steps: applySelected
 * sets it, refresh(false) redraws only while it is set, and applyIconTint clears it.
 */
package com.belsatro.sdk.util.view.navigation;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.BelsatroSettings;
import app.log.Logger2;
import app.resources2.ResourceIds;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import events.EventBus;

import org.json.JSONObject;

import util.StringUtils;

public class BelsatroNavigationView extends LinearLayout {

    private TextView textView;
    private BelsatroModifiableImageView imageView;

    private NavigationButtonConfig buttonConfig;
    private BelsatroStyle parentStyle;
    private View.OnClickListener clickListener;
    private OnFrameNavigationListener navigationListener;
    /**
     * When the navigation data names no frame, no screen and no screen link, navigate picks the
     * "main" frame if this is true, or else the cached default screen key.
     */
    private boolean defaultToMainFrame = false;
    /**
     * Set only when applySelected actually flips the state. refresh(false) redraws only while it
     * is set, and applyIconTint reads and clears it.
     */
    private boolean selectionChanged = false;
    private boolean initiallyEnabled = true;
    /**
     * Read only in refresh, where it lets the config hide the title.
     */
    private boolean inToolbar = false;

    public BelsatroNavigationView(Context context) {
        super(context);
        init(null, 0);
    }

    public BelsatroNavigationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(attributeSet, 0);
    }

    private void init(AttributeSet attributeSet, int defStyle) {
        setGravity(Gravity.CENTER);
        setMinimumHeight(BelsatroUtil.view().dpToPx(16.0F));

        LayoutInflater.from(getContext()).inflate(R.layout.navigationViewLayout, this, true);

        // Registered on super because this class overrides setOnClickListener so that it only
        // stores the caller's listener. handleClick stays the real handler and calls that stored
        // listener first.
        super.setOnClickListener(view -> handleClick(view));
        setClickable(true);
        setFocusable(true);
        setClipToPadding(false);
        setClipChildren(false);

        // A background supplied through the XML attributes is kept. The default drawable is used
        // only when there is none.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.navigationBackground);
        }

        imageView = (findViewById(R.id.imageView));
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        textView = (findViewById(R.id.textView));
        // The setOrientation override returns early while textView or imageView is null. It is run
        // again now that both are found, to apply gravity, padding and child layout params for the
        // current orientation.
        setOrientation(getOrientation());

        // buttonConfig is still null at this point, so this returns at once; content arrives with
        // setButtonConfig.
        refresh(true);
    }

    /**
     * selectionChanged is set before super.setSelected because isSelected still reports the old
     * state at that point. navigationAllowed is false when the state is only being synced to the
     * current screen, so that sync never triggers navigation.
     */
    private void applySelected(boolean selected, boolean navigationAllowed) {
        if (isSelected() != selected) {
            selectionChanged = true;
        }
        super.setSelected(selected);

        // Redraws only when the flag was set by a real change. The nested
        // updateSelectionFromScreen call can re-enter here, but it stops once the selection
        // matches the current screen.
        refresh(false);

        if (selected && navigationAllowed) {
            navigate();
        }
    }

    /**
     * Returns true only for a non-empty key on a BelsatroScreenActivity host whose key matches,
     * ignoring case. Any other host gives false.
     */
    private boolean isCurrentScreen(String screenKey) {
        Context context = getContext();
        boolean screenKeyName = !StringUtils.isNullOrEmpty(screenKey);

        if (screenKeyName && context instanceof BelsatroScreenActivity) {
            String currentKey = ((BelsatroScreenActivity) getContext()).getScreenKey();
            return screenKey.equalsIgnoreCase(currentKey);
        }

        return false;
    }

    /**
     * Only a BelsatroScreenActivity host has its drawer closed. Other contexts are left untouched.
     */
    private void dismissScreen() {
        Context context = getContext();

        if (context instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) context).closeDrawer();
        }
    }

    /**
     * Order: an undefined link closes the drawer, and a browser or share link opens directly. When
     * neither a frame key nor a screen key is set, a fallback is chosen. A frame key always wins
     * over a screen key.
     */
    private void navigate() {
        if (buttonConfig == null) {
            return;
        }

        BelsatroNavigationData navigationData = buttonConfig.getNavigationData();

        if (navigationData == null) {
            return;
        }

        String frameKey = navigationData.getTarget_frame_id();
        String screenKey = navigationData.getScreen_key();

        // The internal URL is parsed once, and its type and key drive every branch below.
        LinkEngine linkEngine = BelsatroUtil.link(navigationData.getInternal_url());
        if (linkEngine.isNavigationUndefined()) {
            // Dismiss the screen, if no real navigation target
            dismissScreen();
            return;
        }

        String linkType = linkEngine.getType();
        // A browser or share link opens outside this screen (the share sheet over it), leaving its
        // page as it is. Selection is cleared after opening it, so the button does not stay
        // highlighted.
        if ("browser".equals(linkType) || "share".equals(linkType)) {
            navigationData.navigateToScreen();
            setSelected(false);
            return;
        }
        // An app link opens that app (reportNavigation) instead of a frame or screen here; like a
        // browser link, it leaves the button unselected.
        if ("app".equals(linkType)) {
            reportNavigation();
            setSelected(false);
            return;
        }

        // This fallback applies when the data names neither a frame nor a screen. A screen link
        // uses its own key, and if that screen is already the host (key "news" on a host whose key
        // is "NEWS") only the drawer closes. Otherwise defaultToMainFrame chooses between the
        // "main" frame and the cached default screen key.
        if (TextUtils.isEmpty(frameKey) && TextUtils.isEmpty(screenKey)) {
            if ("screen".equals(linkType)) {
                screenKey = linkEngine.getKey();
                if (isCurrentScreen(screenKey)) {
                    dismissScreen();
                    return;
                }
            } else if (defaultToMainFrame) {
                frameKey = "main";
            } else {
                screenKey = BelsatroSettings.getCache().getDefaultScreenKey();
            }
        }

        // With a frame key the listener handles it and the button stays selected; with no
        // listener, the navigation data opens its screen instead. A screen target clears the
        // selection after opening.
        if (!TextUtils.isEmpty(frameKey)) {
            if (navigationListener != null) {
                navigationListener.onNavigateToFrame(frameKey, navigationData);
            } else {
                Logger2.logInfo(BelsatroNavigationView.class.getSimpleName(),
                        "Unable to open target frame, opening default screen instead");
                navigationData.navigateToScreen();
            }
        } else if (!TextUtils.isEmpty(screenKey)) {
            navigationData.navigateToScreen();
            setSelected(false);
        }

        // Runs after either branch. A screen link also stores its key through reportNavigation
        // (setAltScreenKey) and finishes the host when the host is an Activity.
        if ("screen".equals(linkType)) {
            reportNavigation();
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Both listeners run on every tap, even when the button is already selected, and the view's
     * own listener runs before the config's.
     */
    private void handleClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }

        if (buttonConfig != null && buttonConfig.getClickListener() != null) {
            buttonConfig.getClickListener().onClick(view);
        }

        if (isSelected()) {
            // An already-selected button does not navigate again; a pooled Message with what set
            // to 52 is posted on the event bus instead.
            Message event = Message.obtain();
            event.what = 52;
            EventBus.getInstance().sendMessage(event);
            return;
        }

        ViewParent parent = getParent();

        BelsatroNavigationData navigationData = null;
        if (buttonConfig != null) {
            navigationData = buttonConfig.getNavigationData();
        }
        String screenKey = navigationData != null ? navigationData.getScreen_key() : null;
        // Without a screen key, a parent BelsatroNavigationLayout takes over selection, and this
        // view does not navigate by itself.
        if (StringUtils.isNullOrEmpty(screenKey) && parent instanceof BelsatroNavigationLayout) {
            ((BelsatroNavigationLayout) parent).setSelectedView(this);
            return;
        }

        // Reached with a screen key, or with no BelsatroNavigationLayout parent; navigation then
        // runs without changing the selected state here.
        navigate();
    }

    /**
     * Acts on "app" links, opening the app named by the link key, and on "screen" links, storing
     * the key as the alternate screen key. Any other type does nothing.
     */
    private void reportNavigation() {
        if (buttonConfig == null
                || buttonConfig.getNavigationData() == null) {
            return;
        }

        String internalUrl = buttonConfig.getNavigationData().getInternal_url();
        LinkEngine linkEngine = BelsatroUtil.link(internalUrl);

        String linkType = linkEngine.getType();
        String screenKey = linkEngine.getKey();

        // Checked first because a switch on a null String throws NullPointerException.
        if (linkType == null) {
            return;
        }

        switch (linkType) {
            case "app":
                BelsatroSettings.getStartSettings().openApp(screenKey);
                break;
            case "screen":
                BelsatroSettings.getStartSettings().setAltScreenKey(screenKey);
                break;
        }
    }

    /**
     * The cast requires the child's params to be LinearLayout.LayoutParams. The params are set
     * back so that the new weight triggers a relayout.
     */
    private static void setWeight(View view, int weight) {
        LayoutParams imageViewParams = (LayoutParams) view.getLayoutParams();
        imageViewParams.weight = weight;
        view.setLayoutParams(imageViewParams);
    }

    /**
     * The arguments are the explicit tint, the primary color and the secondary color. An explicit
     * tint is used for both states. Without one, an unselected icon gets primary with secondary as
     * contrast, and a selected icon gets secondary with contrast left as primary. For example,
     * primary red and secondary blue give (red, blue) when unselected and (blue, red) when
     * selected.
     */
    private void applyIconTint(Integer normalColor, Integer contrastColor, Integer selectedColor) {
        // The flag is read and cleared here, so changeIconTint is told once that the selection
        // just flipped.
        boolean changed = selectionChanged;
        if (selectionChanged) {
            selectionChanged = false;
        }

        if (normalColor == null) {
            if (contrastColor == null && selectedColor == null) {
                normalColor = null;
                contrastColor = normalColor;
            } else if (isSelected()) {
                normalColor = selectedColor;
            } else {
                normalColor = contrastColor;
                contrastColor = selectedColor;
            }
        } else {
            contrastColor = normalColor;
        }

        if (normalColor == null) {
            imageView.setColorFilter(null);
            return;
        }

        // Tinting applies only to icon-type images or a drawable resource; any other image has its
        // filter cleared.
        boolean isIconImage = buttonConfig != null && buttonConfig.getIcon() != null
                && buttonConfig.getIcon().is_icon();
        boolean iconResource = buttonConfig != null && buttonConfig.getImageResource() != null;

        if (!isIconImage && !iconResource) {
            imageView.setColorFilter(null);
            return;
        }

        BelsatroUtil.image(imageView).changeIconTint(changed, normalColor, contrastColor);
    }

    /**
     * textColor wins in both states. Otherwise unselected text uses primary and selected text uses
     * secondary, and applyStyle has already defaulted both to black.
     */
    private void applyTextColor(Integer textColor, int currentColor, int contrastColor) {
        if (textColor != null) {
            currentColor = textColor;
        } else if (isSelected()) {
            currentColor = contrastColor;
        }

        textView.setTextColor(currentColor);
    }

    /**
     * Resolves colors, font and size in two layers: parentStyle first, then the button's own style
     * from getStyle on top. A non-empty text_color or icon_tint in either style replaces the
     * config's text color and tint.
     */
    private void applyStyle() {
        Integer iconTint = null;
        Integer textColor = null;

        if (buttonConfig != null) {
            iconTint = buttonConfig.getIconTint();
            textColor = buttonConfig.getTextColor();
        }

        Integer currentColorCached = null;
        Integer contrastColorCached = null;
        Integer textSize = null;
        String textFont = null;
        // The parent background is the base for both states. The button style's background becomes
        // selectedBackgroundColor and is used only while selected.
        int backgroundColor = Color.TRANSPARENT;

        if (parentStyle != null) {
            String textColorHex = parentStyle.getText_color();
            String iconTintHex = parentStyle.getIcon_tint();
            String backgroundColorHex = parentStyle.getBackground_color();
            String currentColor = parentStyle.getPrimary_color();
            String contrastColor = parentStyle.getSecondary_color();
            textFont = parentStyle.getText_font();

            if (!TextUtils.isEmpty(textColorHex)) {
                textColor = BelsatroUtil.color().hexToColor(textColorHex);
            }

            if (!TextUtils.isEmpty(iconTintHex)) {
                iconTint = BelsatroUtil.color().hexToColor(iconTintHex);
            }

            if (!TextUtils.isEmpty(backgroundColorHex)) {
                backgroundColor = BelsatroUtil.color().hexToColor(backgroundColorHex);
            }

            if (!TextUtils.isEmpty(currentColor)) {
                currentColorCached = BelsatroUtil.color().hexToColor(currentColor);
            }

            if (!TextUtils.isEmpty(contrastColor)) {
                contrastColorCached = BelsatroUtil.color().hexToColor(contrastColor);
            }

            // Only sizes above 5 count. A smaller size falls back below to 10 sp in vertical
            // orientation or 16 sp in horizontal.
            if (parentStyle.getText_size() > 5) {
                textSize = parentStyle.getText_size();
            }
        }

        Integer animated = null;
        Integer selectedBackgroundColor = null;
        Integer currentColor = null;
        Integer contrastColor = null;
        BelsatroStyle navStyle = buttonConfig != null ? buttonConfig.getStyle() : null;
        if (navStyle != null) {
            String textColorHex = navStyle.getText_color();
            String iconTintHex = navStyle.getIcon_tint();
            String backgroundColorHex = navStyle.getBackground_color();
            String currentColorHex = navStyle.getPrimary_color();
            String contrastColorHex = navStyle.getSecondary_color();
            // Assigned even when empty, so a button style without a font removes the parent's font
            // and the default typeface is used.
            textFont = navStyle.getText_font();

            if (!TextUtils.isEmpty(textColorHex)) {
                textColor = BelsatroUtil.color().hexToColor(textColorHex);
            }

            if (!TextUtils.isEmpty(iconTintHex)) {
                iconTint = BelsatroUtil.color().hexToColor(iconTintHex);
            }

            if (!TextUtils.isEmpty(backgroundColorHex)) {
                selectedBackgroundColor = BelsatroUtil.color().hexToColor(backgroundColorHex);
            }

            if (!TextUtils.isEmpty(currentColorHex)) {
                currentColor = BelsatroUtil.color().hexToColor(currentColorHex);
            }

            if (!TextUtils.isEmpty(contrastColorHex)) {
                contrastColor = BelsatroUtil.color().hexToColor(contrastColorHex);
            }

            if (navStyle.getText_size() > 5) {
                // The button style's size is the selected size. With a parent size of 14 and a
                // button size of 18, the text animates to 18 when selected and back to 14 when
                // not.
                animated = navStyle.getText_size();
            }
        }

        // The icon gets these colors before the black fallback. With no tint and no colors
        // anywhere, the icon's filter is cleared while the text turns black.
        currentColor = currentColor != null ? currentColor : currentColorCached;
        contrastColor = contrastColor != null ? contrastColor : contrastColorCached;
        applyIconTint(iconTint, currentColor, contrastColor);

        currentColor = currentColor != null ? currentColor : Color.BLACK;
        contrastColor = contrastColor != null ? contrastColor : Color.BLACK;

        // Selected text is drawn bold, with or without a custom font.
        if (TextUtils.isEmpty(textFont)) {
            textView.setTypeface(isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        } else {
            BelsatroUtil.text(textView).setFont(textFont, isSelected() ? Typeface.BOLD : Typeface.NORMAL);
        }

        applyRippleBackground(backgroundColor, selectedBackgroundColor);
        applyTextColor(textColor, currentColor, contrastColor);

        if (textSize == null || textSize < 6) {
            textSize = getOrientation() == LinearLayout.VERTICAL ? 10 : 16;
        }

        if (animated != null) {
            BelsatroUtil.text(textView).animateTextSizeChange(isSelected() ? animated : textSize);
        } else {
            BelsatroUtil.text(textView).setTextSizeSp(textSize);
        }
    }

    // Syncs the selected state with the currently shown screen when the link points to a screen.
    private void updateSelectionFromScreen() {
        // Skipped in vertical orientation and for links that are not screen links. applySelected
        // runs with navigation off, so matching the host screen only changes the look.
        if (buttonConfig == null
                || getOrientation() == LinearLayout.VERTICAL) {
            return;
        }

        BelsatroNavigationData navigationData = buttonConfig.getNavigationData();

        if (navigationData == null) {
            return;
        }

        LinkEngine linkEngine = BelsatroUtil.link(navigationData.getInternal_url());

        String linkType = linkEngine.getType();
        if (TextUtils.isEmpty(linkType)) {
            return;
        }

        String screenKey = linkEngine.getKey();

        if ("screen".equals(linkType)) {
            boolean isCurrent = isCurrentScreen(screenKey);
            if (isCurrent != isSelected()) {
                applySelected(isCurrent, false);
            }
        }
    }

    private void refresh(boolean force) {
        // Without force, only a pending selection change causes a redraw.
        if (buttonConfig == null || (!force && !selectionChanged)) {
            return;
        }

        updateSelectionFromScreen();

        String buttonTitle = buttonConfig.getTitle();
        Integer imageResource = buttonConfig.getImageResource();
        BelsatroImageData icon = buttonConfig.getIcon();

        // The config can hide the title only inside a toolbar; elsewhere the title shows whenever
        // it is non-empty. The text is set either way.
        if (inToolbar && buttonConfig.isHideTitle()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(TextUtils.isEmpty(buttonTitle) ? View.GONE : View.VISIBLE);
        }

        BelsatroUtil.text(textView).html(buttonTitle);

        // Cross-fade settings come from the custom_data keys cross_fade and cross_fade_duration of
        // the navigation data, defaulting to true and 400.
        boolean crossFade = true;
        int time = 400;
        BelsatroNavigationData data = buttonConfig.getNavigationData();
        if (data != null) {
            JSONObject jsonObject = data.getCustom_data();
            if (jsonObject != null) {
                crossFade = jsonObject.optBoolean("cross_fade", true);
                time = jsonObject.optInt("cross_fade_duration", 400);
            }
        }
        BelsatroImageData altIcon = buttonConfig.getAltIcon();

        // Both icons are preloaded so that either is ready when the selection switches.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (icon != null) {
            imageLoader.preload(icon.getImageChooser());
        }
        if (altIcon != null) {
            imageLoader.preload(altIcon.getImageChooser());
        }

        // The alternate icon shows only while selected; getAltIcon may take it from the navigation
        // data.
        if (isSelected() && altIcon != null) {
            altIcon.getImageChooser()
                    .setCropImage(false)
                    .setCrossFade(crossFade)
                    .setCrossFadeDuration(time)
                    .loadInto(imageView);
        } else if (icon != null) {
            icon.getImageChooser()
                    .setCropImage(false)
                    .setCrossFade(crossFade)
                    .setCrossFadeDuration(time)
                    .loadInto(imageView);
        }

        // A drawable resource is used only when there is no icon. The image view hides when
        // neither is present.
        if (icon == null && imageResource != null) {
            imageView.setImageResource(imageResource);
        }

        imageView.setVisibility(icon != null || imageResource != null
                ? View.VISIBLE : View.GONE);

        // Style runs last so the tint applies to the image just loaded.
        applyStyle();
    }

    /**
     * setOrientation runs again because in horizontal mode the title gravity depends on the new
     * direction.
     */
    public void toggleLayoutDirection() {
        setLayoutDirection(getLayoutDirection() == View.LAYOUT_DIRECTION_LTR
                ? View.LAYOUT_DIRECTION_RTL
                : View.LAYOUT_DIRECTION_LTR);
        setOrientation(getOrientation());
    }

    /**
     * When selected and given a ripple color, that color and the background are passed; otherwise
     * the background and its contrast color are passed. Any running animation is cleared
     * afterwards.
     */
    public void applyRippleBackground(int backgroundColor, Integer rippleColor) {
        if (rippleColor != null && isSelected()) {
            BelsatroUtil.view(this)
                    .setupRippleBackground(rippleColor, backgroundColor);
        } else {
            BelsatroUtil.view(this)
                    .setupRippleBackground(backgroundColor,
                            BelsatroUtil.color().getContrastColor(backgroundColor));
        }

        clearAnimation();
    }

    /**
     * Forces a full redraw. The config is held by reference, so later changes to it show only
     * after another refresh.
     */
    public void setButtonConfig(NavigationButtonConfig buttonConfig) {
        this.buttonConfig = buttonConfig;
        refresh(true);
    }

    /**
     * Stored without a redraw; navigate reads it only in its fallback step.
     */
    void setDefaultToMainFrameIfNoScreenOrFrame(boolean defaultToMainFrame) {
        this.defaultToMainFrame = defaultToMainFrame;
    }

    /**
     * Bypasses the config, so the next refresh can replace this image.
     */
    public void setImage(BelsatroImageData belsatroImageData) {
        imageView.setVisibility(belsatroImageData == null ? View.GONE : View.VISIBLE);
        if (belsatroImageData != null) {
            belsatroImageData.getImageChooser().setCropImage(false).loadInto(imageView);
        }
    }

    /**
     * One color for all three arguments takes the explicit-tint path, so both states share it;
     * null clears the filter. This call also consumes a pending selectionChanged flag.
     */
    public void setImageTint(Integer color) {
        applyIconTint(color, color, color);
    }

    /**
     * Takes effect only on the next refresh.
     */
    public void setInToolbar(boolean inToolbar) {
        this.inToolbar = inToolbar;
    }

    /**
     * Stores the listener rather than registering it, so the handler set in init stays;
     * handleClick calls this listener first on each tap.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    public void setOnNavigationClickListener(OnFrameNavigationListener listener) {
        this.navigationListener = listener;
    }

    /**
     * Until both children exist only the superclass orientation is set. The text size set here is
     * a base that applyStyle may override.
     */
    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);

        if (textView == null || imageView == null) {
            return;
        }

        setGravity(orientation == LinearLayout.VERTICAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL);

        int layoutDirection = getLayoutDirection();
        Resources resources = getResources();

        int textSize = orientation == LinearLayout.VERTICAL ? 10 : 16;
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        int right = 0;
        int left = 0;
        int top = 0;
        int bottom = 0;

        if (orientation == LinearLayout.HORIZONTAL) {
            right = resources.getDimensionPixelSize(R.dimen.navigationSideSpacing);
            left = resources.getDimensionPixelSize(R.dimen.navigationSideSpacing);
            top = resources.getDimensionPixelSize(R.dimen.navigationInnerSpacing);
            bottom = resources.getDimensionPixelSize(R.dimen.navigationInnerSpacing);

            if (layoutDirection == View.LAYOUT_DIRECTION_LTR) {
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            textView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

            // Horizontal mode uses a fixed 36 dp icon, and the title takes the remaining width
            // with weight 1. Margins depend on child order: with a side spacing of 16 px, an icon
            // placed first gets 8 px on each side, and an icon after the title gets 8 left and 16
            // right.
            MarginLayoutParams imageViewParams = (MarginLayoutParams) imageView.getLayoutParams();
            imageViewParams.height = BelsatroUtil.view().dpToPx(36.0F);
            imageViewParams.width = BelsatroUtil.view().dpToPx(36.0F);
            if (getChildAt(0).equals(imageView)) {
                imageViewParams.leftMargin = imageViewParams.rightMargin = right / 2;
            } else {
                imageViewParams.leftMargin = left / 2;
                imageViewParams.rightMargin = left;
            }

            setWeight(textView, 1);
            setWeight(imageView, 0);
        } else {
            right = resources.getDimensionPixelSize(R.dimen.navigationVerticalSpacing);
            left = resources.getDimensionPixelSize(R.dimen.navigationVerticalSpacing);
            top = resources.getDimensionPixelSize(R.dimen.navigationVerticalSpacing);
            bottom = resources.getDimensionPixelSize(R.dimen.navigationVerticalSpacing);

            textView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            textView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            setWeight(textView, 0);


            // Vertical mode gives the icon height 0 and weight 1, so it fills whatever height the
            // title leaves.
            MarginLayoutParams imageViewParams = (MarginLayoutParams) imageView.getLayoutParams();
            imageViewParams.height = 0;
            imageViewParams.width = LayoutParams.MATCH_PARENT;
            imageViewParams.leftMargin = imageViewParams.rightMargin = 0;
            setWeight(imageView, 1);
        }

        setPadding(left, top, right, bottom);
    }

    public void setParentStyle(BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
        refresh(true);
    }

    /**
     * Programmatic selection also navigates when selected is true, unlike the screen sync, which
     * passes false.
     */
    @Override
    public void setSelected(boolean selected) {
        applySelected(selected, true);
    }

    /**
     * These direct setters bypass the config, and a later refresh overwrites them.
     */
    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setImage(int resId) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(resId);
    }
}
