/*
 * Shows an article either as an embedded thumbnail, binding its fields straight into a stacked
 * container, or as a full article in a vertical RecyclerView fed by the same adapter.
 * setThumbnails picks the mode and inflates the matching layout; the constructors start in
 * thumbnail mode. Data arrives through setArticleData, directly or after setArticleKey loads it
 * through the cache loader. In full mode the first data also opens a Firebase connection whose
 * notifications reload the article. Each update applies navigation, then style (background,
 * padding, gravity, elevation), then fields, while clicks and background colour are redirected to
 * the inner container, recycler or alternate background view.
 */
package com.belsatro.sdk.util.view.article;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.belsatro.sdk.activity.content.article.BelsatroArticleLayoutManager;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.service.firebase.ArticleFirebaseConnection;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

import io.realm.RealmList;

import app.resources2.CacheHelpers;
import app.resources2.DataLoader;
import app.resources2.ResourceIds;

import app.content.BelsatroContentClickListener;

import app.article.view.ArticleFieldAdapter;

import util.StringUtils;

public class BelsatroArticleView extends BelsatroLifecycleFrameLayout {

    private String articleKey;
    private RecyclerView recyclerView;
    private LinearLayout container;
    private ArticleFieldAdapter.StackFieldHolder fieldsHolder;
    private DataLoader.ErrorListener articleListener;
    /**
     * Null only before the first setThumbnails call; isThumbnails treats null as thumbnail mode.
     */
    private Boolean thumbnails = null;
    /**
     * Created at most once per view, only in full mode, by loadFromFirebase.
     */
    private ArticleFirebaseConnection firebaseConnection = null;
    /**
     * Last colour from applyStyle; null until a style is applied, in which case setAltBackground
     * uses white.
     */
    Integer backgroundColor = null;

    private ArticleFieldAdapter adapter;
    private View altBackgroundView;

    public BelsatroArticleView(Context context) {
        super(context);
        // Layout preview skips adapter creation and layout inflation.
        if(isInEditMode()) return;
        adapter = new ArticleFieldAdapter();
        setupDefaults();
    }

    public BelsatroArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(isInEditMode()) return;
        adapter = new ArticleFieldAdapter();
        setupDefaults();
    }

    /**
     * With a null style the background becomes transparent (0) and the elevation 0.
     */
    private void applyStyle(BelsatroStyle style) {
        int padding = 0;
        BelsatroRectangle paddingRectangle = null;
        String backgroundColorHex = null;

        if (style != null) {
            paddingRectangle = style.getPadding();
            backgroundColorHex = style.getBackground_color();
        }

        if (backgroundColorHex != null) {
            this.backgroundColor = BelsatroUtil.color().hexToColor(backgroundColorHex);
        } else {
            //if missing, force as transparent..
            this.backgroundColor = 0;
        }

        setBackgroundColor(this.backgroundColor);
        // padding holds the style's elevation converted from dp to pixels; it is used only as the
        // recycler's elevation.
        padding = BelsatroUtil.view().dpToPx(style != null ? style.getElevation() : 0);

        if (this.container != null) {

            BelsatroUtil.view(this.container).applyPadding(paddingRectangle);
            // The overridden hasOnClickListeners also marks the container clickable. A ripple is
            // set up only when a listener exists, which is why setArticleData calls
            // applyNavigation before applyStyle. View foregrounds need API 23 (M), so older
            // releases get the ripple as background.
            if(hasOnClickListeners()) {
                container.setClickable(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    BelsatroUtil.view(this.container).setupRippleForeground(style);
                } else {
                    BelsatroUtil.view(this.container).setupRippleBackground(style);
                }
            }

            // The cast needs the container's parent to be a FrameLayout, otherwise it throws
            // ClassCastException.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.container.getLayoutParams();
            lp.gravity = BelsatroUtil.view().getGravity(style);
            this.container.setLayoutParams(lp);
        }

        if (this.recyclerView != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.recyclerView.getLayoutParams();
            lp.gravity = BelsatroUtil.view().getGravity(style);
            this.recyclerView.setLayoutParams(lp);
            ViewCompat.setElevation(this.recyclerView, padding);
        }
    }

    /**
     * Full-article mode never gets a listener. In thumbnail mode, no internal URL makes a click
     * open the article itself, but only when it has full fields. An undefined navigation URL also
     * makes the view unclickable, and any other URL is followed on click.
     */
    private void applyNavigation(BelsatroArticleData data) {

        if(data == null) return;
        BelsatroNavigationData navigationData = data.getNavigation();
        if (navigationData == null || TextUtils.isEmpty(navigationData.getInternal_url())) {

            if(isThumbnails() && data.getFields() != null && !data.getFields().isEmpty()) {
                this.setOnClickListener(new BelsatroContentClickListener().applyArticle(data));
            }else {
                this.setOnClickListener(null);
            }
        } else if (isThumbnails()) {
            if (BelsatroUtil.link().isNavigationUndefined(navigationData.getInternal_url())) {
                this.setOnClickListener(null);
                this.setClickable(false);
            } else {
                this.setOnClickListener(new BelsatroContentClickListener()
                        .applyNavigation(navigationData));
            }
        } else {
            this.setOnClickListener(null);
        }
    }

    private void setupDefaults() {
        this.setThumbnails(true);
        this.setClipToPadding(false);
        this.setClipChildren(false);
        this.setFocusable(true);
        this.setClickable(true);
        this.setWillNotDraw(false);
    }

    /**
     * The view is cleared before the listener is told, so the listener sees the empty state.
     */
    private void onLoadError(int errorcode, String msg) {
        setArticleData(null);
        if (this.articleListener != null) {
            this.articleListener.onError(errorcode, msg);
        }
    }

    private void loadFromFirebase() {
        // Runs once per view and never in thumbnail mode. Each notification reloads through the
        // cache loader, which calls setArticleData again; the connection exists by then, so no
        // second one opens.
        if (firebaseConnection == null && !isThumbnails()) {
            firebaseConnection = ArticleFirebaseConnection.create(articleKey);
            firebaseConnection.setListener(() -> {
                loadArticle();
            });

            firebaseConnection.startConnection2(getLifecycleOwner());
        }
    }

    private void loadArticle() {

        // Results go to setArticleData; errors go to onLoadError, which clears the view.
        CacheHelpers.articleLoader(this.articleKey)
                .setDataListener(item -> {
                    setArticleData((BelsatroArticleData) item);
                })
                .setErrorListener(this::onLoadError)
                .refresh();
    }

    private void bindFields() {
        // Only thumbnail mode has a container; full mode sets it to null, so this returns at once.
        if (this.container == null) return;

        if (this.fieldsHolder == null) {
            //we need an id
            this.container.setId(R.id.container);
            this.fieldsHolder = adapter.new StackFieldHolder(this.container);
        }

        // Each field is bound by its index, and null items are skipped but keep their index;
        // children beyond the entry count are removed afterwards, so a shorter list leaves no
        // stale rows.
        for (int idx = 0; idx < adapter.getEntryCount(); ++idx) {
            ArticleFieldData item = (ArticleFieldData) adapter.getDataAt(idx);
            if (item != null) {
                this.fieldsHolder.bindChild(item, idx);
            }
        }

        this.fieldsHolder.removeExtraChildren(adapter.getEntryCount());

        // Forces a new measure and redraw of the container after its children were rebound.
        this.container.requestLayout();
        this.container.postInvalidate();
        this.container.forceLayout();
    }

    public boolean isThumbnails() {
        // Null counts as thumbnail mode.
        return thumbnails == null || thumbnails;
    }

    public BelsatroArticleView setArticleListener(DataLoader.ErrorListener listener) {
        this.articleListener = listener;
        return this;
    }

    public void setRecyclerPadding(int left, int top, int right, int bottom) {
        if (this.recyclerView != null) {
            this.recyclerView.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Null data clears style, listener and fields. In thumbnail mode the container is rebound so
     * its children are removed; in full mode the adapter notification empties the list.
     */
    public void setArticleData(BelsatroArticleData item) {
        if (item == null) {
            this.setOnClickListener(null);
            applyStyle(null);
            adapter.clearData();
            adapter.notifyDataSetChanged();
            if (isThumbnails()) {
                bindFields();
            }
            return;
        }

        // The key is taken from the data so loadFromFirebase can connect for it.
        this.articleKey = item.getArticle_key();
        loadFromFirebase();
        applyNavigation(item);
        // Thumbnail mode uses the thumbnail style, full mode the full style.
        applyStyle(thumbnails != null && thumbnails
                ? item.getThumbnail_style() : item.getStyle());

        boolean embedded = isThumbnails();

        // This local shadows the mode field; from here on thumbnails means the thumbnail field
        // list.
        RealmList<ArticleFieldData> thumbnails = item.getThumbnail_fields();
        RealmList<ArticleFieldData> fullFields = item.getFields();

        RealmList<ArticleFieldData> fieldPreview;
        //if in embed mode, than it is going to display only data from thumbnail fields,
        // so always show embed fields BY DEFAULT if they exist
        //if its not embeded, than only show embed fields if ful article fields don't exist.
        if (embedded && (thumbnails != null && !thumbnails.isEmpty())) {
            // Example: in thumbnail mode, 2 thumbnail fields and 8 full fields show the 2; full
            // mode shows the 8. Full mode with no full fields falls back to the thumbnails, which
            // may themselves be null.
            fieldPreview = thumbnails;
        } else {
            fieldPreview = ((fullFields != null && !fullFields.isEmpty()) ? fullFields : thumbnails);
        }

        adapter.updateFields(fieldPreview, embedded);

        // embedded: bind the fields directly, otherwise refresh the recycler adapter
        if (!isThumbnails()) {
            adapter.notifyDataSetChanged();
        } else {
            bindFields();
        }
    }

    /**
     * A null or empty key clears the view; any other key loads at once, even if it equals the
     * current one.
     */
    public void setArticleKey(String articleKey) {
        this.articleKey = articleKey;

        if (StringUtils.isNullOrEmpty(this.articleKey)) {
            this.setArticleData(null);
        } else {
            //force load the data now
            loadArticle();
        }
    }

    @Override
    public boolean hasOnClickListeners() {
        // Querying also makes the container clickable. It reports the container's listeners
        // because setOnClickListener forwards them there.
        if(container != null) {
            container.setClickable(true);
            return container.hasOnClickListeners();
        }else {
            return super.hasOnClickListeners();
        }
    }

    public void setAltBackground(View background) {
        this.altBackgroundView = background;

        // The current colour is reapplied so it moves onto the new background view; with no style
        // applied yet white is used.
        if(this.backgroundColor != null) {
            this.setBackgroundColor(this.backgroundColor);
        }else {
            setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        // The recycler always gets the colour too. With an alternate background view the frame
        // itself turns transparent and the colour goes to that view, through the card colour call
        // for a CardView.
        if (recyclerView != null) {
            recyclerView.setBackgroundColor(color);
        }
        if(altBackgroundView != null) {
           super.setBackgroundColor(Color.TRANSPARENT);
           if (altBackgroundView instanceof CardView) {
               ((CardView) altBackgroundView).setCardBackgroundColor(color);
           }else {
               altBackgroundView.setBackgroundColor(color);
           }
        }else {
            super.setBackgroundColor(color);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // In thumbnail mode listeners go on the container; in full mode they go on this frame.
        if (container != null) {
            container.setOnClickListener(l);
        } else {
            super.setOnClickListener(l);
        }
    }

    public void setRecyclerNestedScrollingEnabled(boolean enabled) {
        if (recyclerView != null) {
            recyclerView.setNestedScrollingEnabled(enabled);
        }
    }

    public void setThumbnails(boolean thumbnails) {
        // Views are rebuilt only on a real change; the first call always inflates because the
        // field starts null. Switching removes all children and inflates the layout of the new
        // mode.
        boolean changed = this.thumbnails == null || thumbnails != this.thumbnails;
        this.thumbnails = thumbnails;
        if (changed) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            this.removeAllViews();
            if (thumbnails) {
                if (recyclerView != null) {
                    // Detaching adapter and layout manager releases the old recycler's hold on the
                    // shared adapter before it is dropped.
                    recyclerView.setAdapter(null);
                    recyclerView.setLayoutManager(null);
                    recyclerView = null;
                }

                View root = inflater.inflate(R.layout.articleThumbnailLayout, this, true);
                container = root.findViewById(R.id.articleFieldContainer);

            } else {

                // With container null, bindFields returns early and setOnClickListener and
                // hasOnClickListeners fall back to this frame. fieldsHolder is cleared because it
                // wraps the old container.
                container = null;
                fieldsHolder = null;
                View root = inflater.inflate(R.layout.articleRecyclerLayout, this, true);
                recyclerView = root.findViewById(R.id.articleRecycler);
                recyclerView.setHasFixedSize(true);
                recyclerView.setLayoutManager(new BelsatroArticleLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                recyclerView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                // Change animations are turned off, so item change updates redraw in place without
                // the default cross-fade.
                RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
                if (itemAnimator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
                }
                recyclerView.setAdapter(adapter);
            }
        }
    }
}
