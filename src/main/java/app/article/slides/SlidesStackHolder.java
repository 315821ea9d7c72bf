/*
 * Shows a field's subfields as slides in a ViewPager2 with a page indicator and timed
 * auto-advance. bind keeps the current slide index, sets the fields and the pager height, and
 * jumps to a position near the middle of the looped range. It also sets the offscreen limit,
 * indicator and delay. Auto-scroll is a single runnable posted on the pager: attach and detach,
 * window focus changes and pager scroll states cancel it or restart it. It is only posted with
 * more than one entry, a positive delay, a visible window and focus. Each run advances one page,
 * and when the pager settles back to idle the next run is posted.
 */
package app.article.slides;

import com.belsatro.sdk.R;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.viewpager2.widget.ViewPager2;

import app.article.view.ArticleFieldAdapter;
import app.log.Logger2;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.SlidesData;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.PageIndicatorView;

import io.realm.RealmList;

public class SlidesStackHolder extends ArticleFieldAdapter.FieldViewHolder {

    private static final String TAG = "SlidesStackVH";

    private final SlidesAdapter adapter = new SlidesAdapter();
    private final PageIndicatorView indicator;
    private int delayMs;
    private ViewPager2 pager;
    /**
     * One runnable instance is kept so that removeCallbacks cancels exactly what postDelayed
     * queued.
     */
    private final Runnable autoScrollRunnable = this::advanceSlide;
    /**
     * The listener is held in a field so the same instance can be removed before it is re-added.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = this::onWindowFocusChanged;
    /**
     * Set on attach and cleared on detach, and checked together with hasWindowFocus before any
     * scroll is posted.
     */
    private boolean windowFocused;

    public SlidesStackHolder(View itemView) {
        super(itemView);


        View.OnAttachStateChangeListener attachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (v == itemView) {
                    // Removing before adding keeps at most one registration of the focus listener
                    // across repeated attaches.
                    itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    itemView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
                    windowFocused = true;
                    restartAutoScroll();
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (v == itemView) {
                    itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
                    windowFocused = false;
                    cancelAutoScroll();
                }
            }
        };

        itemView.removeOnAttachStateChangeListener(attachListener);
        itemView.addOnAttachStateChangeListener(attachListener);

        itemView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        itemView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

        pager = itemView.findViewById(R.id.slidesPager);
        indicator = itemView.findViewById(R.id.slidesIndicator);
        pager.setAdapter(adapter);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Dragging or settling cancels the timer, and returning to idle reposts it, which
                // is how each automatic advance schedules the next.
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    restartAutoScroll();
                } else {
                    cancelAutoScroll();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The looped position maps to an entry index. With three entries, position 745653
                // gives entry 0.
                indicator.setCurrentPage(position % adapter.getEntryCount());
            }
        });
    }

    private void applyStackHeight(ArticleFieldData stackData, RealmList<ArticleFieldData> subfields) {
        if (subfields == null || subfields.isEmpty()) {
            return;
        }

        // An explicit height in the style, in dp, takes precedence over any ratio-based height.
        int height = stackData != null && stackData.getStyle() != null
                ? stackData.getStyle().getHeight()
                : -1;

        if (height > 0) {
            BelsatroUtil.view(pager).setViewHeight(BelsatroUtil.view().dpToPx(height));
            return;
        }

        // Try to calculate the height based on fields
        double minRatio = -1;
        // A ratio is used only when every subfield is an image, and the smallest ratio wins, so
        // ratios 1.5 and 0.75 give 0.75.
        for (ArticleFieldData field : subfields) {
            if (!"image".equalsIgnoreCase(field.getType())) {
                // Only images support for now
                minRatio = -1;
                break;
            }

            BelsatroImageData image = field.getImage();

            double imageRatio = (image != null) ? image.getRatio() : -1;

            if (minRatio < 0 || imageRatio < minRatio) {
                minRatio = imageRatio;
            }
        }

        // A ratio that is not positive leaves the pager at WRAP_CONTENT.
        if (minRatio > 0) {
            Logger2.logDebug(TAG, "Sliding Stack images ratio: %.2f", minRatio);
            BelsatroUtil.view(pager).setupViewHeight(minRatio);
        } else {
            Logger2.logDebug(TAG, "Sliding stack height WRAP CONTENT");
            ViewGroup.LayoutParams lp = pager.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            pager.setLayoutParams(lp);
        }
    }

    private void cancelAutoScroll() {
        pager.removeCallbacks(autoScrollRunnable);
    }

    private void advanceSlide() {
        // Plain increment works because the looped count starts the pager near the middle of
        // Integer.MAX_VALUE positions.
        int nextSlide = pager.getCurrentItem() + 1;
        pager.setCurrentItem(nextSlide, true);
    }

    private void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            cancelAutoScroll();
        } else {
            restartAutoScroll();
        }
    }

    private void restartAutoScroll() {
        cancelAutoScroll();

        // Nothing is posted for zero or one entry, and the cancel above has already cleared any
        // pending run.
        if (adapter.getEntryCount() <= 1) {
            // One field -> no scroll needed
            return;
        }

        // A zero or negative delay, a hidden window or missing focus leaves auto-scroll stopped
        // until one of the callbacks restarts it.
        if (delayMs > 0
                && itemView.getWindowVisibility() == View.VISIBLE
                && windowFocused
                && itemView.hasWindowFocus()) {
            pager.postDelayed(autoScrollRunnable, delayMs);
        }
    }

    /**
     * The indicator shows only when the slides data asks for it, and it uses the style's primary
     * color, or black when there is none.
     */
    private void applyIndicator(ArticleFieldData slidesStackData) {
        SlidesData slidesData = slidesStackData != null ? slidesStackData.getSlides_data() : null;
        boolean showIndicator = slidesData != null && slidesData.isIs_show_balls();

        indicator.setVisibility(showIndicator ? View.VISIBLE : View.GONE);

        int color = Color.BLACK;
        if (slidesStackData != null && slidesStackData.getStyle() != null && !TextUtils.isEmpty(slidesStackData.getStyle().getPrimary_color())) {
            String indicatorColor = slidesStackData.getStyle().getPrimary_color();
            color = BelsatroUtil.color().hexToColor(indicatorColor);
        }

        indicator.setColor(color);
    }

    @Override
    public View getContentView() {
        return itemView;
    }

    @Override
    public void applyViewSize(BelsatroStyle style) {
        // Sizing goes to the pager rather than the item view, so the indicator keeps its own
        // layout.
        BelsatroUtil.view(pager).setViewSize(style);
    }

    @Override
    public void bind(ArticleFieldData stackData) {
        // The entry index is read before the fields are replaced, so a rebind stays on the same
        // slide.
        int slidePos = adapter.getEntryCount() > 0 ? (pager.getCurrentItem() % adapter.getEntryCount()) : 0;

        if (stackData != null) {
            BelsatroStyle style = stackData.getStyle();
            if (style != null) {
                adapter.setGravity2(BelsatroUtil.view().getGravity(style));
            }
        }

        RealmList<ArticleFieldData> fields =
                stackData != null ? stackData.getSubfields() : null;
        applyStackHeight(stackData, fields);

        adapter.setFields(fields);

        // With three entries, min(1491308, Integer.MAX_VALUE) * 0.5 = 745654. Rounding down to a
        // multiple of 3 gives 745653, then the saved slide index is added. With one entry the
        // count is 1, so the position becomes 0.
        int pos2 = (int) (Math.min(1491308, adapter.getItemCount()) * .5);
        int fieldsCount = adapter.getEntryCount();
        if (fieldsCount != 0) {
            pos2 -= pos2 % fieldsCount;
            pos2 += slidePos;

            if (pager.getCurrentItem() != pos2) {
                pager.setCurrentItem(pos2, false);
            }
        }
        // The limit is set to the entry count, at least 1, so all the slides stay laid out.
        if (pager.getOffscreenPageLimit() != adapter.getEntryCount()) {
            pager.setOffscreenPageLimit(Math.max(fieldsCount, 1));
        }

        adapter.notifyDataSetChanged();
        applyIndicator(stackData);

        // A missing or zero duration falls back to 3000 ms, and a negative one stays negative and
        // disables auto-scroll.
        delayMs = stackData != null && stackData.getSlides_data() != null
                ? stackData.getSlides_data().getDuration()
                : 0;
        if (delayMs == 0) {
            delayMs = 3000;
        }

        restartAutoScroll();

        // The indicator counts real entries, not the looped item count.
        indicator.setPageCount(adapter.getEntryCount());
    }
}
