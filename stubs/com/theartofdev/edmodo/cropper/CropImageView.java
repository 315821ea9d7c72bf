// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (android-image-cropper 2.x, not served):
// an image view showing a bitmap with, when asked, the crop window drawn over it. The crop window
// covers the whole image (it has no handles to move), so the cropped image is the whole bitmap.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CropImageView extends AppCompatImageView {

    private final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private boolean showCropOverlay = true;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        overlayPaint.setStyle(Paint.Style.STROKE);
        overlayPaint.setColor(Color.WHITE);
        overlayPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        super.setImageBitmap(bitmap);
    }

    /**
     * A resource is shown as it is; there is then no bitmap to crop.
     */
    @Override
    public void setImageResource(int resId) {
        this.bitmap = null;
        super.setImageResource(resId);
    }

    public void setShowCropOverlay(boolean showCropOverlay) {
        if (this.showCropOverlay != showCropOverlay) {
            this.showCropOverlay = showCropOverlay;
            invalidate();
        }
    }

    /**
     * The part of the bitmap inside the crop window, or null when no bitmap is set.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showCropOverlay && bitmap != null) {
            RectF window = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            getImageMatrix().mapRect(window);
            window.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(window, overlayPaint);
        }
    }
}
