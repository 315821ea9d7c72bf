/*
 * A follow/following toggle made of an inflated button and a progress spinner. startLoading hides
 * the label and shows the spinner tinted to the current text color. stopLoading restores the
 * label, color and selected state. Text colors live in fields, while background, border and ripple
 * colors are written into the button's background. That background must be a state list whose
 * children are layer lists holding the selected_layer and normal_layer ids. applyStyle maps a
 * server style onto all of these, falling back to resource colors.
 */
package app.ui.progressbutton;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public abstract class ProgressButton extends RelativeLayout implements View.OnClickListener {

    protected AppCompatButton button;
    protected ProgressBar progressBar;
    /**
     * Field initializers run after the superclass constructor has set the context, so getContext
     * is usable here.
     */
    protected String followText = getContext().getString(R.string.follow);
    protected String followingText = getContext().getString(R.string.following);
    /**
     * Stored only. The colors reach the label in stopLoading and tint the spinner in startLoading,
     * so setTextColors alone repaints nothing.
     */
    protected int selectedTextColor;
    protected int normalTextColor;

    public ProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // The container is neither clickable nor focusable, so touches go to the inner button.
        // Children may also draw outside the bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(false);
        setFocusable(false);
        LayoutInflater.from(getContext()).inflate(R.layout.progress_button, this, true);

        button = findViewById(R.id.button);
        progressBar = findViewById(R.id.progress);
        // Initial spinner tint; startLoading replaces it with a text color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_IN);

        // Clicks reach this view's onClick, which subclasses supply, until setOnClickListener
        // swaps in another listener.
        button.setOnClickListener(this);
        // Defaults: secondary for the selected text and primary for the normal text.
        setTextColors(ContextCompat.getColor(getContext(), R.color.secondary),
                ContextCompat.getColor(getContext(), R.color.primary));
        button.setSelected(false);
    }

    /**
     * background_color sets the normal background and primary_color the selected one. text_color
     * sets the normal text and secondary_color the selected text. A text size counts only when
     * positive and is read in sp. Example: a style with only primary_color set gives a selected
     * background in that color, and that color also becomes the normal border.
     */
    protected void applyStyle(BelsatroStyle style) {
        int textSize = getResources().getDimensionPixelSize(R.dimen.button_text_size);
        int textColor = getResources().getColor(R.color.primary);
        int textColorSelected = getResources().getColor(R.color.secondary);

        int backgroundColor = getResources().getColor(R.color.secondary);
        int backgroundColorSelected = getResources().getColor(R.color.primary);

        if (style != null) {
            if (!TextUtils.isEmpty(style.getBackground_color())) {
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            }

            if (!TextUtils.isEmpty(style.getPrimary_color())) {
                backgroundColorSelected = BelsatroUtil.color().hexToColor(style.getPrimary_color());
            }

            if (!TextUtils.isEmpty(style.getText_color())) {
                textColor = BelsatroUtil.color().hexToColor(style.getText_color());
            }

            if (!TextUtils.isEmpty(style.getSecondary_color())) {
                textColorSelected = BelsatroUtil.color().hexToColor(style.getSecondary_color());
            }

            if (style.getText_size() > 0) {
                textSize = BelsatroUtil.text().spToPx(style.getText_size());
            }
        }

        setTextColors(textColorSelected, textColor);
        setBackgroundColors(backgroundColorSelected, backgroundColor);
        // Borders take the opposite state's background, so each state's outline matches the other
        // state's fill.
        setBorderColors(backgroundColor, backgroundColorSelected);
        setRippleColors(backgroundColorSelected, backgroundColor);
        // The size is already in pixels, so the pixel unit keeps it from being scaled again.
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void startLoading() {
        // Disabled while loading, so repeated taps cannot start a second action.
        button.setEnabled(false);
        String blank = " ";
        button.setText(blank);
        // The spinner takes the label color of the current selected state, so it stays visible on
        // that state's background.
        progressBar.getIndeterminateDrawable().setColorFilter(button.isSelected() ? selectedTextColor : normalTextColor, PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Example: stopLoading(true) selects the button and shows followingText in selectedTextColor;
     * false shows followText in normalTextColor.
     */
    public void stopLoading(boolean isSelected) {
        button.setEnabled(true);
        button.setSelected(isSelected);
        button.setTextColor(isSelected ? selectedTextColor : normalTextColor);
        button.setText(isSelected ? followingText : followText);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Takes effect at the next stopLoading; the label currently shown is not changed.
     */
    public void setFollowText(String followText) {
        this.followText = followText;
    }

    public void setFollowingText(String followingText) {
        this.followingText = followingText;
    }

    public void setTextColors(int colorSelected, int colorNormal) {
        this.selectedTextColor = colorSelected;
        this.normalTextColor = colorNormal;
    }

    /**
     * mutate gives this button its own drawable state, so recoloring does not spread to other
     * views that share the same background resource.
     */
    public void setBackgroundColors(int colorSelected, int colorNormal) {
        Drawable background = button.getBackground().mutate();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background;
            // findLayerDrawable returns null when no child holds the id, and setLayerColor ignores
            // anything that is not a LayerDrawable, so missing layers are skipped.
            Drawable selectedDrawable = findLayerDrawable(stateListDrawable, R.id.selected_layer);
            Drawable normalDrawable = findLayerDrawable(stateListDrawable, R.id.normal_layer);
            setLayerColor(selectedDrawable, R.id.selected_layer, colorSelected);
            setLayerColor(normalDrawable, R.id.normal_layer, colorNormal);
        }
        button.setBackground(background);
    }

    /**
     * Same lookup as setBackgroundColors, but it sets a 1 dp stroke instead of the fill.
     */
    public void setBorderColors(int colorSelected, int colorNormal) {
        Drawable background = button.getBackground().mutate();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background;
            Drawable selectedDrawable = findLayerDrawable(stateListDrawable, R.id.selected_layer);
            Drawable normalDrawable = findLayerDrawable(stateListDrawable, R.id.normal_layer);
            setLayerStroke(selectedDrawable, R.id.selected_layer, colorSelected);
            setLayerStroke(normalDrawable, R.id.normal_layer, colorNormal);
        }
        button.setBackground(background);
    }

    public void setRippleColors(int colorSelected, int colorNormal) {
        Drawable background = button.getBackground().mutate();
        if (background instanceof StateListDrawable) {
            StateListDrawable stateListDrawable = (StateListDrawable) background;
            Drawable selectedDrawable = findLayerDrawable(stateListDrawable, R.id.selected_layer);
            Drawable normalDrawable = findLayerDrawable(stateListDrawable, R.id.normal_layer);
            // This has an effect only when the matched child is itself a RippleDrawable, which is
            // a LayerDrawable and so can be found by layer id.
            setRippleColor(selectedDrawable, colorSelected);
            setRippleColor(normalDrawable, colorNormal);
        }
        button.setBackground(background);
    }

    /**
     * Replaces the default listener set in initViews, and attaches it to the inner button, not the
     * container.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        button.setOnClickListener(onClickListener);
    }

    /**
     * Only a GradientDrawable layer with the given id gets its fill set; other shapes are left
     * alone.
     */
    private static void setLayerColor(Drawable drawable, int layerId, int color) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            Drawable layer = layerDrawable.findDrawableByLayerId(layerId);
            if (layer instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) layer;
                gradientDrawable.setColor(color);
            }
        }
    }

    private static void setLayerStroke(Drawable drawable, int layerId, int color) {
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            Drawable layer = layerDrawable.findDrawableByLayerId(layerId);
            if (layer instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) layer;
                gradientDrawable.setStroke(BelsatroUtil.view().dpToPx(1.0F), color);
            }
        }
    }

    /**
     * Sets the ripple color and also fills its mask, when the mask is a GradientDrawable, in the
     * same color.
     */
    private static void setRippleColor(Drawable drawable, int color) {
        if (drawable instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) drawable;
            rippleDrawable.setColor(ColorStateList.valueOf(color));
            Drawable maskDrawable = rippleDrawable.findDrawableByLayerId(android.R.id.mask);
            if (maskDrawable instanceof GradientDrawable) {
                GradientDrawable gradientDrawable = (GradientDrawable) maskDrawable;
                gradientDrawable.setColor(color);
            }
        }
    }

    /**
     * Walks the state list's child drawables and returns the first layer drawable that contains
     * the layer id, or null if none does or the state is not a container state.
     */
    private Drawable findLayerDrawable(StateListDrawable stateListDrawable, int id) {
        Drawable.ConstantState state = stateListDrawable.getConstantState();
        if (state instanceof DrawableContainer.DrawableContainerState) {
            DrawableContainer.DrawableContainerState ds = (DrawableContainer.DrawableContainerState) state;
            for (Drawable drawable : ds.getChildren()) {
                if (drawable instanceof LayerDrawable) {
                    LayerDrawable layerDrawable = (LayerDrawable) drawable;
                    if (layerDrawable.findDrawableByLayerId(id) != null) {
                        return drawable;
                    }
                }
            }
        }
        return null;
    }

}
