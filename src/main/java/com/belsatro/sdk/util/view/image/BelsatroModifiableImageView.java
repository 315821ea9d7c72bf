/*
 * A Lottie animation view that can clip its image to a circle or to its background's outline,
 * shift a bitmap vertically inside its padding, and force a square or fixed-ratio size. Both
 * features come from the XML attributes read in the constructor: a bit mask of modifier flags and
 * an optional "w:h" aspect ratio string. onMeasure and onDraw read the same mask, so flag 1 makes
 * the view both square and circular. Clipping and translation are wrapped in a canvas save/restore
 * around the superclass draw.
 */
package com.belsatro.sdk.util.view.image;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.util.engine.ViewUtilEngine;

import util.StringUtils;

public class BelsatroModifiableImageView extends LottieAnimationView {

    /**
     * Path, rect and bounds objects are reused on each draw instead of being allocated per frame.
     */
    private final Path clipPath = new Path();
    private final RectF imageRect = new RectF();

    private final Rect clipBounds = new Rect();

    private int imageModifiers;
    /**
     * -1 means no ratio. onMeasure applies a ratio only when it is above zero, so 0 or a negative
     * value also disables it.
     */
    private float aspectRatio = -1f;

    public BelsatroModifiableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        applyAttributes(attrs);
    }

    private void init() {

    }

    private void applyAttributes(AttributeSet attrs) {
        // The modifier mask defaults to 0, meaning no flags. The TypedArray is recycled in
        // finally, even if parsing throws.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.modifiableImageView);

        try {
            setImageModifiers(attributes.getInteger(R.styleable.modifiableImageView_imageModifiers, 0));
            setAspectRatio(attributes.getString(R.styleable.modifiableImageView_aspectRatio));
        }
        finally {
            attributes.recycle();
        }
    }

    private Bitmap getImageBitmap() {
        // Returns null for an empty view or any drawable that is not a BitmapDrawable, which makes
        // the flag 2 step draw nothing special.
        Drawable imageDrawable = getDrawable();

        if(!(imageDrawable instanceof BitmapDrawable)) {
            return null;
        }

        return ((BitmapDrawable) imageDrawable).getBitmap();
    }

    private void setAspectRatio(String aspectRatioString) {
        // Parses "width:height" into width divided by height, so "16:9" gives about 1.78. An empty
        // string, a missing colon, extra parts such as "1:2:3", or non-numeric text all reset the
        // ratio to -1.
        if(StringUtils.isNullOrEmpty(aspectRatioString)) {
            setAspectRatio(-1f);
            return;
        }

        String[] aspectRatioStringSplit = aspectRatioString.split(":");

        if(aspectRatioStringSplit.length != 2) {
            setAspectRatio(-1f);
            return;
        }

        try {
            Float aspectRatioWidth = Float.parseFloat(aspectRatioStringSplit[0]);
            Float aspectRatioHeight = Float.parseFloat(aspectRatioStringSplit[1]);

            setAspectRatio(aspectRatioWidth/aspectRatioHeight);
        }
        catch (NumberFormatException e) {
            setAspectRatio(-1f);
        }
    }

    private boolean hasFlag(int flag) {
        // Flags are bits that can be combined: a mask of 3 turns on both the circle clip and the
        // vertical shift.
        return (imageModifiers & flag) == flag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int state =  canvas.save();

        // The clip bounds are read before any clipping, so the background outline is built from
        // the full drawable area.
        canvas.getClipBounds(clipBounds);

        clipPath.reset();
        // Flag 1: clip the image to a circle
        if(hasFlag(1)) {
            int paddingX = getPaddingLeft() + getPaddingRight();
            int paddingY = getPaddingTop() + getPaddingBottom();
            clipPath.addCircle(getWidth() * 0.5f, getHeight() * 0.5f, Math.min(getWidth() - paddingY, getHeight() - paddingX) * 0.5f, Path.Direction.CCW);
        }
        else if(getClipToOutline() && getBackground() != null) {
            Drawable background = getBackground();
            ViewUtilEngine.clipByDrawable(background, clipPath, clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom);
        }

        // An empty path means neither case applied, so no clip is set.
        if(!clipPath.isEmpty()){
            canvas.clipPath(clipPath);
        }

        // Flag 2: center the bitmap vertically inside the padded area
        if(hasFlag(2)) {
            Bitmap bitmap = getImageBitmap();
            // Skipped when both the view and the bitmap are square. Example: view height 300 with
            // no padding, mapped image height 400 gives a yOffset of (400 - 300) / 2 = 50. A 200
            // high image gives -50, which moves it up.
            if (bitmap != null && (getWidth() != getHeight() || bitmap.getWidth() != bitmap.getHeight())) {
                imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                getImageMatrix().mapRect(imageRect);
                int paddingY = getPaddingTop() + getPaddingBottom();

                float yOffset = (imageRect.height() - (getHeight() - paddingY)) * 0.5f;
                canvas.clipRect(getPaddingStart(), imageRect.top - yOffset, getRight() - getPaddingEnd(), getBottom() - getPaddingBottom(), Region.Op.INTERSECT);
                canvas.translate(0, yOffset);
            }
        }

        super.onDraw(canvas);

        // Restoring to the saved count undoes both the clip and the translate before the next
        // draw.
        canvas.restoreToCount(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Example: a measured size of 200x120 becomes an exact 120x120. If one side measured 0,
        // the other side is used. super.onMeasure runs again with EXACTLY specs so the image is
        // laid out in the square.
        if(hasFlag(1)) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            int size;

            if (width == 0) {
                size = height;
            }
            else if (height == 0) {
                size = width;
            }
            else {
                size = Math.min(width, height);
            }

            super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        }
        else if(aspectRatio > 0) {
            int[] measuredSize = BelsatroVideoView.measureSize(this, widthMeasureSpec, heightMeasureSpec, aspectRatio);
            setMeasuredDimension(measuredSize[0], measuredSize[1]);
        }
    }

    public void setImageModifiers(int imageModifiers) {
        this.imageModifiers = imageModifiers;
    }

    @Override
    public void setImageResource(int resId) {
        // Resources are routed through setImageDrawable.
        setImageDrawable(getResources().getDrawable(resId));
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }
}
