/*
 * Binds a list of BelsatroArticleData into a RecyclerView using three row layouts: thumbnail
 * cards, header/footer article views and ad views. onCreateHolder inflates a layout by view type,
 * and onBindRowHolder switches on getItemViewType(position), casting to the matching holder before
 * styling and updating it. Divider height, card elevation and ad data are shared adapter state set
 * through the setters. adData is read both when an ad holder is created and on every ad bind, so
 * it should be set before ad rows appear.
 */
package com.belsatro.sdk.activity.content.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.adapter.AdvancedAbstractAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

public class BelsatroFeedAdapter extends AdvancedAbstractAdapter<BelsatroArticleData, RecyclerView.ViewHolder> {
    private static final String TAG = "BelsatroFeedAdapter";

    /**
     * View-type codes that both onCreateHolder and onBindRowHolder switch on; header and footer
     * share one holder class, and onCreateHolder falls back to a thumbnail row for any other code.
     */
    static final int VIEW_TYPE_NORMAL = 0;
    static final int VIEW_TYPE_HEADER = 1;
    static final int VIEW_TYPE_FOOTER = 2;
    static final int VIEW_TYPE_AD = 4;

    /**
     * Spacing between cards, in pixels; -1 means unset and is replaced by 8dp converted to pixels
     * on the first normal-row bind, while any zero or positive value from setDividerHeight is
     * kept.
     */
    private int dividerHeight = -1;
    /**
     * Read from resources when the adapter is constructed, so BelsatroSettings must already hold a
     * context by then.
     */
    private int itemElevation = BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.belsatro_feed_default_elevation);
    /**
     * Null until setAdData is called; it is passed as is to ad holders on creation and on bind.
     */
    private BelsatroAdData adData;

    public BelsatroFeedAdapter() {

    }

    public BelsatroFeedAdapter(BelsatroBaseActivity activity) {
        super(activity);
    }

    /**
     * Style margins and padding are in dp and converted to pixels, but dividerHeight is already in
     * pixels and is added on top: to the bottom margin of every card and also to the top margin of
     * position 0. Example: a bottom margin of 4dp at density 2 with dividerHeight 16 gives
     * 8+16=24px.
     */
    private void styleHolder(ContentThumbnailVH holder, BelsatroStyle style, int position) {
        BelsatroRectangle margin = null;
        BelsatroRectangle padding = null;
        if (style != null) {
            margin = style.getMargin();
            padding = style.getPadding();
        }

        ViewUtilEngine holderEngine = BelsatroUtil.view(holder.cardView);

        if (margin != null) {
            holderEngine.setMargin(
                    BelsatroUtil.view().dpToPx(margin.getLeft()),
                    BelsatroUtil.view().dpToPx(margin.getTop()) + (position == 0 ? dividerHeight : 0),
                    BelsatroUtil.view().dpToPx(margin.getRight()),
                    BelsatroUtil.view().dpToPx(margin.getBottom()) + dividerHeight);
        } else {
            // With no style margin only the divider spacing is set, and the left and right margins
            // are not touched.
            if (position == 0) {
                holderEngine.setMarginTop(dividerHeight);
            }
            holderEngine.setMarginBottom(dividerHeight);
        }

        // Without style padding the card keeps whatever padding it already has.
        if (padding != null) {
            holderEngine.setPadding(
                BelsatroUtil.view().dpToPx(padding.getLeft()),
                BelsatroUtil.view().dpToPx(padding.getTop()),
                BelsatroUtil.view().dpToPx(padding.getRight()),
                BelsatroUtil.view().dpToPx(padding.getBottom())
            );
        }

        holderEngine.applyRadiusBackground(style);
    }

    /**
     * Header and footer rows get padding only, and a null style passes null through to
     * applyPadding.
     */
    private void styleHolder(FeedHeaderVH holder, BelsatroStyle style) {
        ViewUtilEngine holderEngine = BelsatroUtil.view(holder.articleView);
        holderEngine.applyPadding(style != null ? style.getPadding() : null);
    }

    /**
     * Inflating with attachToRoot false leaves it to the RecyclerView to attach the row; unmatched
     * view types fall through to the thumbnail layout at the end.
     */
    @Override
    protected RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_NORMAL: {
                return new ContentThumbnailVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_thumbnail_row, parent, false));
            }

            case VIEW_TYPE_HEADER:
            case VIEW_TYPE_FOOTER: {
                return new FeedHeaderVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_feed_header, parent, false));
            }
            case VIEW_TYPE_AD: {
                // The ad view is created once per holder with the adData current at that moment;
                // later changes reach it only through update in onBindRowHolder.
                FeedAdVH holder = new FeedAdVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.belsatro_ad_content, parent, false));
                holder.adView.create(this.adData);
                return holder;
            }
        }

        return new ContentThumbnailVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_thumbnail_row, parent, false));
    }

    public void setAdData(BelsatroAdData adData) {
        this.adData = adData;
    }

    public void setDividerHeight(int dividerHeight) {
        this.dividerHeight = dividerHeight;
    }

    public void setItemElevation(int itemElevation) {
        this.itemElevation = itemElevation;
    }

    /**
     * The type is taken from the position, and each case also checks the holder class, so a holder
     * of the wrong class is skipped rather than failing the cast.
     */
    @Override
    protected void onBindRowHolder(RecyclerView.ViewHolder holder, int position, BelsatroArticleData item) {
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {
            case VIEW_TYPE_HEADER:
            case VIEW_TYPE_FOOTER: {
                if (holder instanceof FeedHeaderVH && item != null) {
                    FeedHeaderVH castedHolder = (FeedHeaderVH) holder;
                    styleHolder(castedHolder, item.getThumbnail_style());
                    castedHolder.articleView.update(item);
                }
                break;
            }
            case VIEW_TYPE_NORMAL: {
                if (holder instanceof ContentThumbnailVH && item != null) {
                    // The -1 default is resolved on the first bind and stored, so later rows and
                    // styleHolder reuse the same pixel value.
                    dividerHeight = dividerHeight < 0 ? BelsatroUtil.view().dpToPx(8f) : dividerHeight;

                    ContentThumbnailVH castedHolder = (ContentThumbnailVH) holder;
                    // Elevation is set on every bind because a recycled holder may come from
                    // another position.
                    castedHolder.cardView.setCardElevation(itemElevation);
                    styleHolder(castedHolder, item.getThumbnail_style(), position);
                    castedHolder.articleView.update(item);
                }
                break;
            }
            // Ad rows bind even when item is null, since only adData and position are used.
            case VIEW_TYPE_AD:
                QLog.d(TAG, "Binding ad... at position %d", position);
                if (holder instanceof FeedAdVH) {
                    FeedAdVH castedHolder = (FeedAdVH) holder;
                    castedHolder.adView.update(this.adData, position);
                }
                break;
        }
    }

    /**
     * Both the card and its content view clip to their outlines, so content drawn inside keeps the
     * card's shape.
     */
    static class ContentThumbnailVH extends RecyclerView.ViewHolder {
        CardView cardView;
        BelsatroArticleView articleView;

        ContentThumbnailVH(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.article_thumbnail_row_card);
            articleView = itemView.findViewById(R.id.article_thumbnail_row_content_view);
            articleView.setClipToOutline(true);
            articleView.setThumbnails(true);
            cardView.setClipToOutline(true);
        }
    }

    static class FeedHeaderVH extends RecyclerView.ViewHolder {
        BelsatroArticleView articleView;

        public FeedHeaderVH(View itemView) {
            super(itemView);
            articleView = itemView.findViewById(R.id.belsatro_feed_header_article);
            articleView.setThumbnails(true);
        }
    }

    static class FeedAdVH extends RecyclerView.ViewHolder {
        final BelsatroAdView adView;

        public FeedAdVH(View itemView) {
            super(itemView);
            // The root of belsatro_ad_content must itself be a BelsatroAdView, or this cast
            // throws.
            this.adView = (BelsatroAdView) itemView;
        }
    }
}
