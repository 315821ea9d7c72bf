package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Sets up the pagers of participant pages and images. A page may turn the screen (a video shown
 * fullscreen in landscape); when another page is selected, the screen gets back the orientation
 * its activity asked for when the pager was set up.
 */
public final class ViewPagerConfigurer {

    private ViewPagerConfigurer() {
    }

    public static void configure(ViewPager2 pager) {
        Activity activity = findActivity(pager.getContext());
        if (activity == null) {
            return;
        }
        final int requestedOrientation = activity.getRequestedOrientation();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Activity host = findActivity(pager.getContext());
                if (host != null && host.getRequestedOrientation() != requestedOrientation) {
                    host.setRequestedOrientation(requestedOrientation);
                }
            }
        });
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
