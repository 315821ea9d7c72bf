/*
 * Shows a short-lived, non-touchable popup toast with optional image and text over the current
 * activity. The with* methods configure the ToastView content and return this for chaining. show
 * anchors the popup to the hosting activity's decor view near the top and schedules its own
 * dismissal on the main thread after durationMillis.
 */
package ui.toast;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;


import app.log.Logger2;

import events.WorkService;

public final class ImageToast extends PopupWindow {
    
    private final ToastView toastView;

    /**
     * Time in milliseconds between showing and the scheduled dismiss; 2500 by default, and no
     * method here changes it.
     */
    private long durationMillis = 2500;

    public ImageToast(Context context) {
        super(context);
        toastView = new ToastView(context);
        // The content stays hidden until show succeeds, and dismiss hides it again.
        toastView.setVisibility(View.GONE);
        setContentView(toastView);

        setBackgroundDrawable(null);
        setTouchable(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setAttachedInDecor(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setOverlapAnchor(true);
        }
    }

    public static ImageToast create(Context context) {
        return new ImageToast(context);
    }

    public ImageToast withBackgroundColor(int color) {
        toastView.setToastBackgroundColor(color);
        return this;
    }

    public ImageToast withImage(ImageRequest imageRequest) {
        toastView.setImage(imageRequest);
        return this;
    }

    public ImageToast withImageId(String id) {
        return withImage(BelsatroUtil.image().getImageChooserForId(id));
    }

    @Override
    public void dismiss() {
        // If super.dismiss throws, the content view stays visible and the failure is only logged.
        try {
            super.dismiss();
            toastView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger2.logInfoThrowable(e, "ImageToast", "Error dismissing toast");
        }
    }

    public ImageToast withText(CharSequence text) {
        toastView.setText(text);
        return this;
    }

    public ImageToast withTextColor(int color) {
        toastView.setTextColor(color);
        return this;
    }

    public void show() {
        Activity activity = BelsatroUtil.view().findActivity(toastView.getContext());
        View anchor = activity != null ? activity.getWindow().getDecorView() : null;

        // The anchor is the hosting activity's decor view.
        if(anchor == null)
            return;

        try {
            int offsetY = BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.toastOffset);

            // The vertical offset is 85% of the configured dimension, truncated to int, so 40 px
            // becomes 34 px.
            showAtLocation(anchor, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, (int) (offsetY * 0.85));
            toastView.setVisibility(View.VISIBLE);

            // The delayed dismiss runs on the main thread; dismiss itself logs rather than
            // rethrows any error.
            WorkService.postMainDelayed(this::dismiss, durationMillis);
        } catch (WindowManager.BadTokenException e) {
            // A window token that is already gone throws BadTokenException, which is logged
            // instead of reaching the caller.
            Logger2.logInfo(ImageToast.class.getSimpleName(), "Window already closed!");
        }
    }
}
