/*
 * Adapts a paged grid of article data to RecyclerView cards and ad slots. createItemViewHolder
 * picks a layout from the view type. bindItemViewHolder casts each item to BelsatroArticleData and
 * hands it to bindArticle, which dispatches on the same view type and calls applyStyle for article
 * cards. The spacing field is shared across binds: it starts at -1, and the first type-0 bind
 * replaces a negative value with 8dp in pixels, which every later article bind reuses. adData
 * reaches ad views both when their holder is created and when it is bound.
 */
package app.feed2;

import com.belsatro.sdk.R;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;

import app.core.BelsatroSettings;

import app.log.Logger2;

import app.resources2.ResourceIds;

public class FeedAdapter
  extends PagedGridAdapter
{
  /**
   * Gap in pixels added below each card and above the first one; -1 marks it as not yet chosen.
   */
  private int spacing = -1;
  /**
   * Read from the cardElevation dimension when the adapter is constructed, so BelsatroSettings
   * must already hold a context; only type-0 cards receive it.
   */
  private int cardElevation = BelsatroSettings.getContext().getResources().getDimensionPixelSize(R.dimen.cardElevation);
  private BelsatroAdData adData;
  
  /**
   * Style margins and padding are in dp and are converted to pixels, while spacing is already in
   * pixels and is added on top. Example: with spacing 16 and a style margin whose top and bottom
   * convert to 8px, position 0 gets top 16 + 8 = 24 and bottom 8 + 16 = 24, and position 3 gets
   * top 8 and bottom 24.
   */
  private void applyStyle(ArticleViewHolder paramHolder, BelsatroStyle paramBelsatroStyle, int paramInt)
  {
    BelsatroRectangle localMargin;
    BelsatroRectangle localPadding;
    // A null style leaves both null, so the card gets only the spacing margins and its padding is
    // not touched.
    if (paramBelsatroStyle != null)
    {
      localMargin = paramBelsatroStyle.getMargin();
      localPadding = paramBelsatroStyle.getPadding();
    }
    else
    {
      localMargin = null;
      localPadding = null;
    }
    ViewUtilEngine localViewUtilEngine = BelsatroUtil.view(paramHolder.cardView);
    if (localMargin != null)
    {
      // Only the first item gets the spacing above it
      int i;
      if (paramInt == 0) {
        i = this.spacing;
      } else {
        i = 0;
      }
      localViewUtilEngine.setMargin(BelsatroUtil.view().dpToPx(localMargin.getLeft()), i + BelsatroUtil.view().dpToPx(localMargin.getTop()), BelsatroUtil.view().dpToPx(localMargin.getRight()), BelsatroUtil.view().dpToPx(localMargin.getBottom()) + this.spacing);
    }
    else
    {
      // Without a style margin only the top margin (first item) and the bottom margin are set;
      // left and right stay as they were.
      if (paramInt == 0) {
        localViewUtilEngine.setMarginTop(this.spacing);
      }
      localViewUtilEngine.setMarginBottom(this.spacing);
    }
    if (localPadding != null) {
      localViewUtilEngine.setPadding(BelsatroUtil.view().dpToPx(localPadding.getLeft()), BelsatroUtil.view().dpToPx(localPadding.getTop()), BelsatroUtil.view().dpToPx(localPadding.getRight()), BelsatroUtil.view().dpToPx(localPadding.getBottom()));
    }
    localViewUtilEngine.applyRadiusBackground(paramBelsatroStyle);
  }
  
  /**
   * View types 0, 1 and 2 bind article cards, 4 binds an ad, and any other type binds nothing. An
   * article bind needs an ArticleViewHolder and non-null data, otherwise it does nothing. Only
   * type 0 resolves the spacing and sets the card elevation; types 1 and 2 just style and fill the
   * card.
   */
  protected void bindArticle(RecyclerView.ViewHolder paramViewHolder, int paramInt, BelsatroArticleData paramArticleData)
  {
    int i = getItemViewType(paramInt);
    if (i != 0)
    {
      if ((i != 1) && (i != 2))
      {
        if (i == 4)
        {
          Logger2.logDebug("BelsatroFeedAdapter", "Binding ad... at position %d", paramInt);
          // The instanceof check keeps a non-ad holder from being cast; the ad view gets the
          // current adData together with the position.
          if ((paramViewHolder instanceof AdViewHolder)) {
            ((AdViewHolder)paramViewHolder).adView.updateAd(this.adData, paramInt);
          }
        }
      }
      else if (((paramViewHolder instanceof ArticleViewHolder)) && (paramArticleData != null))
      {
        ArticleViewHolder localHolder = (ArticleViewHolder)paramViewHolder;
        applyStyle(localHolder, paramArticleData.getThumbnail_style(), paramInt);
        localHolder.articleView.setArticleData(paramArticleData);
      }
    }
    else if (((paramViewHolder instanceof ArticleViewHolder)) && (paramArticleData != null))
    {
      int j = this.spacing;
      // Example: with spacing unset, the first type-0 bind stores 8dp converted to pixels; if
      // setSpacing(12) ran before, 12 is kept.
      if (j < 0) {
        j = BelsatroUtil.view().dpToPx(8.0F);
      }
      this.spacing = j;
      ArticleViewHolder localHolder = (ArticleViewHolder)paramViewHolder;
      localHolder.cardView.setCardElevation(this.cardElevation);
      applyStyle(localHolder, paramArticleData.getThumbnail_style(), paramInt);
      localHolder.articleView.setArticleData(paramArticleData);
    }
  }
  
  @Override
  protected void bindItemViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt, Object paramObject)
  {
    // An item of another class throws ClassCastException here; a null item passes through and the
    // article branches skip it.
    bindArticle(paramViewHolder, paramInt, (BelsatroArticleData)paramObject);
  }
  
  @Override
  protected RecyclerView.ViewHolder createItemViewHolder(ViewGroup paramViewGroup, int paramInt)
  {
    // Types 1 and 2, and any type other than 4 (including 0), get the same article card layout.
    if (paramInt != 0)
    {
      if ((paramInt == 1) || (paramInt == 2)) {
        return new ArticleViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.articleCardLayout, paramViewGroup, false));
      }
      if (paramInt == 4)
      {
        AdViewHolder localAdViewHolder = new AdViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.adLayout, paramViewGroup, false));
        // The ad view receives adData now, so setAdData should be called before ad rows are
        // created; bindArticle passes it again on each bind.
        localAdViewHolder.adView.setAdData(this.adData);
        return localAdViewHolder;
      }
    }
    return new ArticleViewHolder(LayoutInflater.from(paramViewGroup.getContext()).inflate(R.layout.articleCardLayout, paramViewGroup, false));
  }
  
  public void setAdData(BelsatroAdData paramBelsatroAdData)
  {
    this.adData = paramBelsatroAdData;
  }
  
  public void setCardElevation(int paramInt)
  {
    this.cardElevation = paramInt;
  }
  
  public void setSpacing(int paramInt)
  {
    // Value is in pixels; a negative value is replaced by 8dp at the next type-0 bind.
    this.spacing = paramInt;
  }
  
  static class ArticleViewHolder
    extends RecyclerView.ViewHolder
  {
    final CardView cardView;
    final BelsatroArticleView articleView;
    
    /**
     * Both ids must exist in the inflated layout, since each found view is used at once. Clipping
     * to the outline keeps the article and its thumbnails inside the card's shape.
     */
    ArticleViewHolder(View paramView)
    {
      super(paramView);
      this.cardView = ((CardView)paramView.findViewById(R.id.cardView));
      BelsatroArticleView localBelsatroArticleView = (BelsatroArticleView)paramView.findViewById(R.id.articleView);
      this.articleView = localBelsatroArticleView;
      localBelsatroArticleView.setClipToOutline(true);
      this.articleView.setThumbnails(true);
      this.cardView.setClipToOutline(true);
    }
  }
  
  static class AdViewHolder
    extends RecyclerView.ViewHolder
  {
    final BelsatroAdView adView;
    
    public AdViewHolder(View paramView)
    {
      super(paramView);
      // The root of the ad layout must itself be a BelsatroAdView.
      this.adView = ((BelsatroAdView)paramView);
    }
  }
}
