package app.ui;

import android.app.Activity;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

/**
 * Sets up the pagers of participant pages and images. A page may turn the screen (a video shown
 * fullscreen in landscape); when another page is selected, the screen gets back the orientation
 * its activity asked for when the pager was set up.
 */
public final class ViewPagerConfigurer {

    private ViewPagerConfigurer() {
    }

    public static void configure(ViewPager2 pager) {
        Activity activity = BelsatroUtil.view().findActivity(pager.getContext());
        if (activity == null) {
            return;
        }
        final int requestedOrientation = activity.getRequestedOrientation();
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Activity host = BelsatroUtil.view().findActivity(pager.getContext());
                if (host != null && host.getRequestedOrientation() != requestedOrientation) {
                    host.setRequestedOrientation(requestedOrientation);
                }
            }
        });
    }
}
