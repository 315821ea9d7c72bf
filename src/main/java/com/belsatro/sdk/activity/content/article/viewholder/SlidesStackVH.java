/*
 * Binds a slides field to an endless ViewPager2 that advances by itself. update restores the
 * current slide index, fills the adapter, centres the pager on a position aligned to slide
 * boundaries, styles the page indicator and restarts the timer. A runnable posted on the pager
 * moves it forward one page. The timer is cancelled on drag, detach or focus loss, and restarted
 * on idle, attach or focus gain.
 */
package com.belsatro.sdk.activity.content.article.viewholder;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.article.BelsatroArticleAdapter;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.SlidesData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.PageIndicatorView;

import io.realm.RealmList;

public class SlidesStackVH extends BelsatroArticleAdapter.ArticleFieldVH {

    private static final String TAG = "SlidesStackVH";

    /**
     * In milliseconds, because the value is passed to postDelayed.
     */
    private static final int DEFAULT_PAGE_CHANGE_INTERVAL = 3000;

    private ViewPager2 viewPager;
    private PageIndicatorView pageIndicatorView;

    private final SlidesStackAdapter adapter = new SlidesStackAdapter();

    /**
     * Set only by the attach listener. resetPageChanger needs it before it posts.
     */
    private boolean attachedToWindow;
    private int pageChangeInterval;

    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager2.SCROLL_STATE_IDLE) {
                resetPageChanger();
            } else {
                cancelPageChanger();
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Maps the virtual position to a slide index. Example: with 3 slides, position 745654
            // gives 745654 % 3 = 1.
            pageIndicatorView.selectPage(position % adapter.getRealItemCount());
        }
    };

    private final Runnable pageChanger = new Runnable() {
        @Override
        public void run() {
            // No wrap-around is needed because the adapter reports Integer.MAX_VALUE items.
            final int next = viewPager.getCurrentItem() + 1;
            viewPager.setCurrentItem(next, true);
        }
    };

    private final View.OnAttachStateChangeListener onWindowAttachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            if (v == itemView) {
                // Removing before adding keeps a single focus listener registered across repeated
                // attaches.
                itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(onWindowFocusChangeListener);
                itemView.getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusChangeListener);
                attachedToWindow = true;
                resetPageChanger();
            }
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            if (v == itemView) {
                itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(onWindowFocusChangeListener);
                attachedToWindow = false;
                cancelPageChanger();
            }
        }
    };

    private final ViewTreeObserver.OnWindowFocusChangeListener onWindowFocusChangeListener = this::onWindowFocusChanged;

    public SlidesStackVH(View itemView) {
        super(itemView);

        itemView.removeOnAttachStateChangeListener(onWindowAttachListener);
        itemView.addOnAttachStateChangeListener(onWindowAttachListener);

        itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(onWindowFocusChangeListener);
        itemView.getViewTreeObserver().addOnWindowFocusChangeListener(onWindowFocusChangeListener);

        viewPager = itemView.findViewById(R.id.slides_stack_view_pager);
        pageIndicatorView = itemView.findViewById(R.id.slides_stack_page_indicator);
        viewPager.setAdapter(adapter);
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
    }

    private void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            cancelPageChanger();
        } else {
            resetPageChanger();
        }
    }


    /**
     * Uses the smallest ratio among image slides for the pager height, e.g. ratios 1.5 and 1.2
     * give 1.2. Any non-image slide resets the ratio to -1, and a non-positive ratio falls back to
     * wrap content.
     */
    private void calculateSize(RealmList<ArticleFieldData> articleFieldData) {
        if (articleFieldData == null || articleFieldData.isEmpty()) return;
        double minRatio = -1;
        for (ArticleFieldData fieldData : articleFieldData) {
            if ( "image".equalsIgnoreCase(fieldData.getType()) ) {
                BelsatroImageData image = fieldData.getImage();
                double ratio = -1;
                if ( image != null )
                    ratio = image.getRatio();
                if ( minRatio < 0 || ratio < minRatio )
                    minRatio = ratio;
            } else {
                minRatio = -1;
                break;
            }
        }

        if (minRatio > 0) {
            QLog.d(TAG, "Sliding Stack images ratio: %.2f", minRatio);
            BelsatroUtil.view( viewPager ).setupViewHeight( minRatio );
        } else {
            QLog.d(TAG, "Sliding stack height WRAP CONTENT");
            ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            viewPager.setLayoutParams(layoutParams);
        }
    }

    private void cancelPageChanger() {
        viewPager.removeCallbacks(pageChanger);
    }

    /**
     * Cancelling first leaves at most one pending advance. A post needs a positive interval and an
     * attached, visible, focused item view.
     */
    private void resetPageChanger() {
        cancelPageChanger();
        if (pageChangeInterval > 0
                && itemView.getWindowVisibility() == View.VISIBLE
                && attachedToWindow && itemView.hasWindowFocus()) {
            viewPager.postDelayed(pageChanger, pageChangeInterval);
        }
    }

    private void styleBall(ArticleFieldData articleFieldData) {
        SlidesData slidesData = articleFieldData != null ? articleFieldData.getSlides_data() : null;
        boolean showBalls = slidesData != null && slidesData.isIs_show_balls();
        pageIndicatorView.setVisibility(showBalls ? View.VISIBLE : View.GONE);
        int primaryColor = Color.BLACK;
        if ( articleFieldData.getStyle() != null ) {
            String hex = articleFieldData.getStyle().getPrimary_color();
            if ( !TextUtils.isEmpty( hex ) )
                primaryColor = BelsatroUtil.color().hexToColor( hex );
        }
        pageIndicatorView.setColor( primaryColor );
    }

    @Override
    public View getCentralView() {
        return itemView;
    }

    @Override
    public void setSize(BelsatroStyle style) {
        BelsatroUtil.view(viewPager).setViewSize(style);
    }

    @Override
    public void update(ArticleFieldData articleFieldData) {
        // Taken before the adapter gets new data, so the user stays on the same slide index after
        // a rebind.
        int currentPosition = adapter.getRealItemCount() > 0
                ? viewPager.getCurrentItem() % adapter.getRealItemCount() : 0;

        if (articleFieldData != null) {
            BelsatroStyle style = articleFieldData.getStyle();
            if (style != null) {
                adapter.setGravity(BelsatroUtil.view().getGravity(style));
            }
        }

        RealmList<ArticleFieldData> subfields = articleFieldData != null ? articleFieldData.getSubfields() : null;

        calculateSize(subfields);

        adapter.updateContent(subfields);

        if (adapter.getRealItemCount() > 0) {
            // Example with 3 slides: min(1491308, MAX_VALUE) × 0.5 = 745654. Subtracting 745654 %
            // 3 = 1 gives 745653, a multiple of 3. Adding the saved index then lands on that
            // slide, with room to scroll both ways.
            int startPosition = (int) ((Math.min(SlidesStackAdapter.VIEW_PAGER_2_SCROLL_NEXT_LIMIT, adapter.getItemCount())) * 0.5);
            startPosition -= startPosition % adapter.getRealItemCount();
            startPosition += currentPosition;

            if (viewPager.getCurrentItem() != startPosition) {
                viewPager.setCurrentItem(startPosition, false);
            }

            // A limit equal to the real slide count keeps every slide laid out next to the current
            // page.
            if (viewPager.getOffscreenPageLimit() != adapter.getRealItemCount()) {
                viewPager.setOffscreenPageLimit(adapter.getRealItemCount());
            }
        }

        adapter.notifyDataSetChanged();

        styleBall(articleFieldData);

        SlidesData slidesData = articleFieldData != null ? articleFieldData.getSlides_data() : null;

        // A zero duration falls back to the default interval
        this.pageChangeInterval = slidesData != null ? slidesData.getDuration() : 0;
        if ( this.pageChangeInterval == 0 )
            this.pageChangeInterval = DEFAULT_PAGE_CHANGE_INTERVAL;

        // Restarts the timer so a changed duration takes effect at once.
        resetPageChanger();

        pageIndicatorView.setPageCount(adapter.getRealItemCount());

    }
    
}
