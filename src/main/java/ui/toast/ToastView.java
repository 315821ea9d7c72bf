/*
 * Wraps the inflated toast layout, a card holding an image and a message text, and exposes setters
 * that ImageToast calls to fill it. initViews runs in the constructor and must precede any setter,
 * because it looks up the card, image and message views that the setters use.
 */
package ui.toast;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;

import com.belsatro.sdk.service.image.ImageLoader;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.resources2.ResourceIds;

public class ToastView extends FrameLayout {
    
    private BelsatroModifiableImageView imageView;
    private TextView messageView;
    private CardView cardView;

    ToastView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Clearing nulls the bitmap, cancels any pending load into this view, and hides the image.
     */
    private void clearImage() {
        imageView.setImageBitmap(null);
        ImageLoader.cancelRequest(imageView);
        imageView.setVisibility(GONE);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.toastLayout, this, true);
        setPadding(0, 0, 0, 0);
        setClipChildren(true);
        setClipToPadding(false);
        setWillNotDraw(false);

        cardView = findViewById(R.id.toastCard);
        imageView = findViewById(R.id.toastImage);
        messageView = findViewById(android.R.id.message);

        // The frame borrows the image view's outline provider and clips to it, so the whole toast
        // takes that outline's shape.
        setClipToOutline(true);
        setOutlineProvider(imageView.getOutlineProvider());
        imageView.setImageModifiers(2);
    }

    public ToastView setImage(ImageRequest imageChooser) {
        // A null request clears and hides the image instead of leaving an earlier one showing.
        if(imageChooser == null) {
            clearImage();
            return this;
        }

        imageChooser.showIn(imageView);
        imageView.setVisibility(VISIBLE);
        return this;
    }

    public void setCardElevation(int cardElevation) {
        cardView.setCardElevation(cardElevation);
    }

    public void setRadius(float radius) {
        cardView.setRadius(radius);
    }

    /**
     * getText keeps any styling in the string resource, unlike getString.
     */
    public void setText(int textId) {
        setText(getContext().getText(textId));
    }

    public void setTextColor(int color) {
        messageView.setTextColor(color);
    }

    public void setTextGravity(int gravity) {
        messageView.setGravity(gravity);
    }

    public void setToastBackgroundColor(int color) {
        // The color is applied both as card background and as background tint, so the card shows
        // the same color either way.
        cardView.setCardBackgroundColor(color);
        ViewCompat.setBackgroundTintList(cardView, ColorStateList.valueOf(color));
    }

    public void setText(CharSequence text) {
        messageView.setText(text);
    }
}
