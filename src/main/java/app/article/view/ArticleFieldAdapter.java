/*
 * Turns a list of article field records into RecyclerView rows, one row per supported field type.
 * updateFields keeps each field whose type key is in SUPPORTED_TYPES and stores it with the key's
 * index as its view type. createItemViewHolder maps that index back to the key, and onCreateHolder
 * builds a matching holder. Binding always goes through applyFieldStyle, which applies size,
 * spacing, background, elevation, click handling, ripple and gravity before the holder's own bind
 * runs. Stack holders reuse onCreateHolder and applyFieldStyle to build nested children in their
 * own container, and previewMode is shared state pushed into every holder's active flag.
 */
package app.article.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.activity.content.article.BelsatroArticleLayoutManager;
import com.belsatro.sdk.activity.content.text.BelsatroTextView;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.util.adapter.PagedGridAdapter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.ViewUtilEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.contest.BelsatroContestView;
import com.belsatro.sdk.util.view.contest.skin.BelsatroParticipantView;
import com.belsatro.sdk.util.view.follow.TopicFollowButton;
import com.belsatro.sdk.util.view.reaction.BelsatroInlineVotingView;
import com.belsatro.sdk.util.view.web.BelsatroWebEmbedView;

import app.article.slides.ImageSlideHolder;
import app.article.slides.SlidesStackHolder;
import app.content.BelsatroContentClickListener;
import com.belsatro.sdk.R;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The two stack holders are inner, non-static classes so they can call the enclosing adapter's
 * onCreateHolder, typeKeyOf and applyFieldStyle and read its previewMode.
 */
public class ArticleFieldAdapter extends PagedGridAdapter {

    /**
     * Set on each updateFields call and copied into every holder's active flag when it is created
     * and bound. When true, video fields get no click listener.
     */
    private boolean previewMode;

    // the index of a type in this list is used as the view type
    private static final List SUPPORTED_TYPES = new ArrayList() {
        {
            // Order matters: a field's view type is its key's position here, e.g. image is 0, text
            // is 3 and slides_stack is 13, so inserting or reordering entries changes every later
            // number. Fields whose key is missing from this list are dropped by updateFields.
            add("image");
            add("video");
            add("button");
            add("text");
            add("follow");
            add("contest-thumbnail");
            add("contest-inline");
            add("web");
            add("ad");
            add("participant");
            add("horizontal_stack");
            add("vertical_stack");
            add("relative_stack");
            add("slides_stack");
            add("vertical_stack_scrollable");
            add("horizontal_stack_scrollable");
        }
    };

    /**
     * Package-level entry point used by the stack holders to pick the key for a nested child
     * before creating its holder.
     */
    static String typeKeyOf(ArticleFieldData fieldData) {
        return computeTypeKey(fieldData);
    }

    /**
     * Scrollable stacks get their own keys so onCreateHolder can inflate a scrollable layout. For
     * example, raw type vertical_stack with isScrollable true becomes vertical_stack_scrollable,
     * view type 14. Other types are returned unchanged, and a null type gives null.
     */
    private static String computeTypeKey(ArticleFieldData fieldData) {
        String type = fieldData.getType();
        if (type == null) return null;

        if (type.equals("vertical_stack") && fieldData.isScrollable()) {
            type = "vertical_stack_scrollable";
        } else if (type.equals("horizontal_stack") && fieldData.isScrollable()) {
            type = "horizontal_stack_scrollable";
        }
        return type;
    }

    /**
     * Keys with no dedicated case, and a null key, fall back to the text holder. Inflated views
     * are built against the parent for layout params but not attached, since the RecyclerView or a
     * stack attaches them.
     */
    protected FieldViewHolder onCreateHolder(@NonNull ViewGroup parent, String type) {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        if (type == null) {
            return new TextFieldHolder(inflater.inflate(R.layout.item_field_s, parent, false));
        }

        FieldViewHolder fieldHolder;
        switch (type) {
            case "image":
                fieldHolder = new ImageSlideHolder(inflater.inflate(R.layout.item_slides, parent, false));
                break;
            case "video":
                BelsatroVideoView videoView = new BelsatroVideoView(context);
                // Video views are built in code at full width with a fixed height of 200dp.
                videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BelsatroUtil.view().dpToPx(200F)));
                fieldHolder = new VideoFieldHolder(videoView);
                break;
            case "button":
                fieldHolder = new ButtonFieldHolder(inflater.inflate(R.layout.item_field_r, parent, false));
                break;
            case "follow":
                fieldHolder = new FollowFieldHolder(inflater.inflate(R.layout.item_follow_button, parent, false));
                break;
            case "web":
                fieldHolder = new WebFieldHolder(inflater.inflate(R.layout.item_web_preview, parent, false));
                break;
            case "ad":
                fieldHolder = new AdFieldHolder(inflater.inflate(R.layout.item_ad, parent, false));
                break;
            case "contest-thumbnail":
                fieldHolder = new ContestFieldHolder(inflater.inflate(R.layout.item_field_contest, parent, false));
                break;
            case "contest-inline":
                fieldHolder = new InlineContestFieldHolder(inflater.inflate(R.layout.item_field_contest_inline, parent, false));
                break;
            case "vertical_stack":
            case "horizontal_stack":
                fieldHolder = new StackFieldHolder(inflater.inflate(R.layout.item_field_stack, parent, false));
                break;
            case "vertical_stack_scrollable":
                fieldHolder = new StackFieldHolder(inflater.inflate(R.layout.item_field_stack_scrollable, parent, false));
                break;
            case "horizontal_stack_scrollable":
                fieldHolder = new StackFieldHolder(inflater.inflate(R.layout.item_field_stack_h_scrollable, parent, false));
                break;
            case "participant":
                fieldHolder = new ParticipantFieldHolder(new BelsatroParticipantView(context));
                // Participant and relative stack views are built in code and have no inflated
                // layout params, so wrap content in both directions is set here.
                fieldHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case "relative_stack":
                fieldHolder = new RelativeStackFieldHolder(new FrameLayout(context));
                fieldHolder.itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case "slides_stack":
                fieldHolder = new SlidesStackHolder(inflater.inflate(R.layout.item_slides_stack, parent, false));
                break;
            case "text":
            default:
                fieldHolder = new TextFieldHolder(inflater.inflate(R.layout.item_field_s, parent, false));
                break;
        }
        // Seeds the holder with the current preview flag. applyFieldStyle sets it again on every
        // bind.
        fieldHolder.setActive(previewMode);
        return fieldHolder;
    }

    //this should never be overridden.
    protected final void onBindHolder(@NonNull FieldViewHolder holder, int position, ArticleFieldData fieldData) {
        applyFieldStyle(holder, fieldData);
    }

    @NonNull
    @Override
    protected final FieldViewHolder createItemViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType must be an index that updateFields produced from SUPPORTED_TYPES; any other
        // value makes get throw IndexOutOfBoundsException.
        String key = (String) SUPPORTED_TYPES.get(viewType);
        return onCreateHolder(parent, key);
    }

    //Uses updateFields instead
    public void setFields(List<ArticleFieldData> items) {
        // Always turns preview mode off.
        updateFields(items, false);
    }

    @SuppressWarnings("WeakerAccess")
    public void updateFields(List<ArticleFieldData> items, boolean previewMode) {
        // Existing rows are cleared first, so a null list leaves the adapter empty. previewMode is
        // stored before any data is appended so holders created for the new data see it.
        clearData();
        this.previewMode = previewMode;
        if (items == null) return;
        for (ArticleFieldData fieldData : items) {

            // A field whose key is null or unsupported is skipped. Each kept field must have a
            // non-null field id, because its hashCode is passed with the data and view type.
            String key = computeTypeKey(fieldData);
            if (SUPPORTED_TYPES.contains(key)) {
                int viewType = SUPPORTED_TYPES.indexOf(key);
                appendDataWithViewType(fieldData.getField_id().hashCode(), fieldData, viewType);
            }
        }
    }

    /**
     * Every style lookup is guarded, so a null style gives no margin or padding, zero elevation
     * and left gravity. The steps run in a set order: holder.bind comes last so a holder can
     * override what was applied here.
     */
    protected void applyFieldStyle(@NonNull FieldViewHolder holder, ArticleFieldData fieldData) {
        holder.setActive(previewMode);
        final BelsatroStyle style = fieldData.getStyle();

        // Size goes on itemView, while margin, padding, background, elevation and click state go
        // on the content view, which can be a child inside itemView.
        holder.applyViewSize(style);

        final View contentView = holder.getContentView();

        ViewUtilEngine viewUtil = BelsatroUtil.view(contentView)
                .applyMargin(style != null ? style.getMargin() : null)
                .applyPadding(style != null ? style.getPadding() : null);

        //leave follow button alone
        if (!(holder instanceof FollowFieldHolder)) {
            // Follow fields skip the radius background, so the follow button keeps its own look.
            viewUtil.applyRadiusBackground(style);
        }

        // Elevation from the style is in dp and is converted to pixels. The default is 0.
        ViewCompat.setElevation(contentView, BelsatroUtil.view().dpToPx(style != null ? style.getElevation() : 0));

        BelsatroNavigationData navigation = fieldData.getNavigation();

        BelsatroContentClickListener clickListener = null;

        String type = fieldData.getType();

        // Branches are checked in priority order: navigation with a non-empty internal url, then
        // button, then video (outside preview and with video data), and everything else. A button
        // with navigation therefore gets the navigation listener.
        if (navigation != null && !TextUtils.isEmpty(navigation.getInternal_url())) {
            contentView.setFocusable(true);
            contentView.setClickable(true);
            clickListener = new BelsatroContentClickListener().applyNavigation(navigation);
        } else if ("button".equals(type)) {
            //buttons without an action
            contentView.setFocusable(true);
            contentView.setClickable(true);
        } else if ("video".equals(type) && !previewMode && fieldData.getVideo() != null) {
            BelsatroVideoData video = fieldData.getVideo();
            contentView.setFocusable(true);
            contentView.setClickable(true);
            clickListener = new BelsatroContentClickListener().applyVideo(video);
        } else {
            contentView.setFocusable(false);
            contentView.setClickable(false);
        }

        // Passing null also removes any listener left from an earlier binding of a recycled view.
        contentView.setOnClickListener(clickListener);
        // The final clickable state depends only on whether a listener exists. A button with no
        // navigation stays focusable but ends up not clickable.
        contentView.setClickable(clickListener != null);

        // View.setForeground exists from API 23 (M), so older versions put the ripple in the
        // background instead. Without a listener the foreground or background is cleared, so a
        // recycled view does not keep a previous ripple.
        if (clickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                BelsatroUtil.view(contentView).setupRippleForeground(style);
            } else {
                BelsatroUtil.view(contentView).setupRippleBackground(style);
            }
        } else {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                contentView.setForeground(null);
            } else {
                contentView.setBackground(null);
            }
        }
        // Gravity from the style, or Gravity.LEFT when the style gives none or is null.
        Integer from = BelsatroUtil.view().getGravityFromStyle(style, null);

        if (from == null) {
            from = Gravity.LEFT;
        }

        BelsatroUtil.view(contentView).setGravity(from);

        // Runs after the shared styling so holder logic can replace it. For example,
        // ButtonFieldHolder sets the button's own gravity, defaulting to CENTER, over the LEFT set
        // just above.
        holder.bind(fieldData);
    }

    @Override
    protected void bindItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, Object item) {
        // Every item in this adapter is an ArticleFieldData added by updateFields, and every
        // holder comes from onCreateHolder, so both casts hold.
        onBindHolder((FieldViewHolder) holder, position, (ArticleFieldData) item);
    }

    /**
     * Base holder. getContentView returns the view that applyFieldStyle styles and makes
     * clickable, and active mirrors the adapter's previewMode.
     */
    public abstract static class FieldViewHolder extends RecyclerView.ViewHolder {

        private boolean active;

        protected FieldViewHolder(View v) {
            super(v);
        }

        public boolean isActive() {
            return active;
        }

        public abstract View getContentView();

        public void bind(ArticleFieldData fieldData) {
            //do nothing by default
        }

        /**
         * Sizes the whole row from the style. Subclasses can override it to size differently.
         */
        public void applyViewSize(BelsatroStyle style) {
            BelsatroUtil.view(itemView).setViewSize(style);
        }

        /**
         * Package-private, so only the adapter sets it.
         */
        void setActive(boolean active) {
            this.active = active;
        }
    }

    static class TextFieldHolder extends FieldViewHolder {

        private final BelsatroTextView textView;

        TextFieldHolder(View v) {
            super(v);
            // The layout must contain a BelsatroTextView with id field_text.
            textView = v.findViewById(R.id.field_text);
        }

        @Override
        public View getContentView() {
            return textView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            // The text view reads what it needs straight from the field record.
            textView.bindData(fieldData);
        }
    }

    static class VideoFieldHolder extends FieldViewHolder {

        private final BelsatroVideoView videoView;

        VideoFieldHolder(View videoView) {
            super(videoView);
            // Marks this view for BelsatroArticleLayoutManager under its tag key.
            videoView.setTag(BelsatroArticleLayoutManager.TAG_KEY, true);
            // The view passed in must be a BelsatroVideoView, or this cast throws.
            this.videoView = (BelsatroVideoView) videoView;
        }

        @Override
        public View getContentView() {
            return videoView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            BelsatroVideoData video = fieldData.getVideo();
            // Passes the field's video data, which may be null, straight to the view.
            videoView.setVideoData(video);
        }
    }


    static class ButtonFieldHolder extends FieldViewHolder {

        private final AppCompatButton button;

        ButtonFieldHolder(View v) {
            super(v);
            // The layout must contain an AppCompatButton with id field_button.
            button = v.findViewById(R.id.field_button);
        }

        @Override
        public View getContentView() {
            return button;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {

            // The field text is rendered as HTML.
            BelsatroUtil.text(button).html(fieldData.getText());

            BelsatroStyle style = fieldData.getStyle();
            // Centered unless the style names a gravity. For example, a null style or an empty
            // gravity string gives CENTER.
            int gravity = Gravity.CENTER;

            if (style != null && !TextUtils.isEmpty(style.getGravity())) {
                gravity = BelsatroUtil.view().getGravity(style);
            }
            button.setGravity(gravity);

            // Text style and a ripple background from the same style are applied after the text
            // and gravity.
            BelsatroUtil.text(button).style(style).setupRippleBackground(style);
        }
    }

    static class FollowFieldHolder extends FieldViewHolder {

        private final TopicFollowButton followButton;

        FollowFieldHolder(View v) {
            super(v);
            // The layout must contain a TopicFollowButton with id follow_field_button.
            followButton = v.findViewById(R.id.follow_field_button);
        }

        @Override
        public View getContentView() {
            return followButton;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            // The follow data and the style both go to the button, which styles itself, since
            // applyFieldStyle skips its background.
            followButton.bindFollowData(fieldData.getFollow(), fieldData.getStyle());
        }
    }

    static class WebFieldHolder extends FieldViewHolder {

        private final BelsatroWebEmbedView webView;

        WebFieldHolder(View v) {
            super(v);
            webView = v.findViewById(R.id.web_preview);
            // Transparent so the row's styled background shows through behind the embedded
            // content.
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public View getContentView() {
            return webView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            // The web data, which may be null, is handed to the view as is.
            BelsatroWebContent web_data = fieldData.getWeb_data();
            webView.setContent(web_data);
        }
    }

    static class AdFieldHolder extends FieldViewHolder {

        private final BelsatroAdView adView;

        AdFieldHolder(View v) {
            super(v);
            // The inflated layout root itself must be a BelsatroAdView.
            adView = (BelsatroAdView) v;
        }

        @Override
        public View getContentView() {
            return adView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            BelsatroAdData ad = fieldData.getAd();

            // The ad view gets the holder's absolute adapter position. A holder created for a
            // stack child is never bound by the RecyclerView, so RecyclerView gives it NO_POSITION
            // (-1).
            adView.updateAd(ad, getAbsoluteAdapterPosition());
        }
    }

    static class ContestFieldHolder extends FieldViewHolder {

        private final BelsatroContestView contestView;

        ContestFieldHolder(View v) {
            super(v);
            contestView = v.findViewById(R.id.contest_view);
        }

        @Override
        public View getContentView() {
            return contestView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {

            // With no contest, the identifier is cleared to null, so a recycled view does not keep
            // showing the previous contest.
            BelsatroContestData contest = fieldData.getContest();
            if (contest != null) {
                contestView.setContestIdentifier(contest.getContest_key());
            } else {
                contestView.setContestIdentifier(null);
            }

            // On every bind the contest view's own touch listener and action are turned off, while
            // its click area is kept enabled, focusable and clickable.
            contestView.setOnTouchListener(null);
            contestView.setActionEnabled(false);

            contestView.clickArea.setEnabled(true);
            contestView.clickArea.setFocusable(true);
            contestView.clickArea.setClickable(true);
        }
    }

    static class InlineContestFieldHolder extends FieldViewHolder {

        private final BelsatroInlineVotingView votingView;

        InlineContestFieldHolder(View v) {
            super(v);
            votingView = v.findViewById(R.id.contest_inline_view);
        }

        @Override
        public View getContentView() {
            return votingView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {

            // Height is reset to wrap content on each bind. Layout params exist because the layout
            // was inflated against a parent.
            votingView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            //set data
            String uri = fieldData.getContest() != null ? fieldData.getContest().getContest_key() : null;

            // With a null or empty contest key, setContent2 is not called at all.
            if (!StringUtils.isNullOrEmpty(uri)) {
                votingView.setContent2(uri, fieldData.getStyle());
            }
        }

    }

    //Nested fields stack

    public class StackFieldHolder extends FieldViewHolder {

        /**
         * Parallel to the container's children: the holder at index n owns container child n, and
         * bindChild and removeExtraChildren keep the two in step.
         */
        private final List childHolders = new ArrayList();
        private final LinearLayout container;

        public StackFieldHolder(View v) {
            super(v);
            // The inflated layout must contain a LinearLayout with id container.
            container = v.findViewById(R.id.container);
        }

        @Override
        public View getContentView() {
            return container;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            // Checks the raw type rather than the key, so a scrollable vertical stack, whose raw
            // type is still vertical_stack, is also laid out vertically.
            boolean vertical = fieldData.getType().equals("vertical_stack");

            if (vertical) container.setOrientation(LinearLayout.VERTICAL);
            else container.setOrientation(LinearLayout.HORIZONTAL);

            BelsatroStyle style = fieldData.getStyle();

            // Without a style, gravity stays 0.
            int gravity = 0;
            if (style != null) {
                gravity = BelsatroUtil.view().getGravity(style);
            }

            container.setGravity(gravity);

            List<ArticleFieldData> subfields = fieldData.getSubfields();

            // bound counts only non-null subfields, so children stay packed. For subfields a,
            // null, b, a goes to index 0, b to index 1, and bound ends at 2.
            int bound = 0;
            for (int n = 0; subfields != null && n < subfields.size(); n++) {
                ArticleFieldData field = subfields.get(n);
                if (field != null) {
                    bindChild(field, bound++);
                }
            }
            // Children beyond the non-null subfield count are dropped. A null or empty list removes
            // every child.
            removeExtraChildren(bound);
        }

        /**
         * Trims the holder list and the container from startPos to the end. For example, with 4
         * old children and startPos 2, indices 2 and 3 are removed from both.
         */
        public void removeExtraChildren(int startPos) {

            while (startPos < childHolders.size()) {
                childHolders.remove(startPos);
            }

            if (startPos < container.getChildCount()) {
                container.removeViews(startPos, container.getChildCount() - startPos);
            }
        }

        /**
         * Returns the holder now at index n, either reused from an earlier bind or newly created
         * in its place.
         */
        public FieldViewHolder bindChild(ArticleFieldData fieldData, int n) {
            FieldViewHolder viewHolder = null;
            if (childHolders.size() > n) {
                viewHolder = (FieldViewHolder) childHolders.get(n);
                Object tag = viewHolder.itemView.getTag(R.string.view_holder_field_key);
                // A holder is reused only if isRecyclable() is true and its tag matches the field's raw type.
                // Otherwise it is replaced at the same index.
                if (!viewHolder.isRecyclable() || tag == null || !tag.toString().equals(fieldData.getType())) {
                    //You cannot reuse this way because they have wrong type.
                    viewHolder = null;
                }
            }

            if (viewHolder == null) {
                // The holder is created from the key, which tells scrollable from plain stacks,
                // but tagged with the raw type for later reuse checks.
                viewHolder = onCreateHolder(container, typeKeyOf(fieldData));
                viewHolder.itemView.setTag(R.string.view_holder_field_key, fieldData.getType());
                if (childHolders.size() > n) {
                    childHolders.set(n, viewHolder);
                } else {
                    childHolders.add(viewHolder);
                }
                // The old view at n is removed before the new one is inserted at n, keeping
                // container indices aligned with childHolders.
                if (container.getChildCount() > n) container.removeViewAt(n);
                container.addView(viewHolder.itemView, n);
            }

            // Every child is styled and bound again on each bind, including reused ones.
            applyFieldStyle(viewHolder, fieldData);
            return viewHolder;
        }
    }

    static class ParticipantFieldHolder extends FieldViewHolder {

        private final BelsatroParticipantView participantView;

        ParticipantFieldHolder(BelsatroParticipantView v) {
            super(v);
            participantView = v;
        }

        @Override
        public View getContentView() {
            return participantView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {
            BelsatroStyle style = fieldData.getStyle();
            // The style's modifier is passed to the view as the participant type. It is null when
            // there is no style.
            String type = style != null ? style.getModifier() : null;

            // The style is set before the participant is bound.
            participantView.setStyle(fieldData.getStyle());
            participantView.bindParticipant(fieldData.getParticipant(), type);
        }
    }

    /**
     * Children are stacked in a FrameLayout, so they overlap, each sized from its own style. The
     * content view that receives styling is the frame itself.
     */
    class RelativeStackFieldHolder extends FieldViewHolder {
        /**
         * Parallel to the frame's children, in the same way as StackFieldHolder's list.
         */
        private final List childHolders = new ArrayList();
        private final FrameLayout frame;

        RelativeStackFieldHolder(FrameLayout v) {
            super(v);
            frame = v;
        }

        @Override
        public View getContentView() {
            return itemView;
        }

        @Override
        public void bind(ArticleFieldData fieldData) {

            List<ArticleFieldData> subfields = fieldData.getSubfields();

            int bound = 0;
            for (int n = 0; subfields != null && n < subfields.size(); n++) {
                // Null subfields are skipped inside bindChild, and later children move up to
                // fill their place.
                if (bindChild(subfields.get(n), bound) != null) bound++;
            }

            removeExtraChildren(bound);
        }

        /**
         * Same trimming as in StackFieldHolder, applied to the frame.
         */
        public void removeExtraChildren(int startPos) {

            while (startPos < childHolders.size()) {
                childHolders.remove(startPos);
            }

            if (startPos < frame.getChildCount()) {
                frame.removeViews(startPos, frame.getChildCount() - startPos);
            }
        }

        public FieldViewHolder bindChild(ArticleFieldData fieldData, int n) {
            // A null subfield takes no index, so the caller does not advance bound.
            if (fieldData == null) return null;

            FieldViewHolder viewHolder = null;
            if (childHolders.size() > n) {
                viewHolder = (FieldViewHolder) childHolders.get(n);
                Object tag = viewHolder.itemView.getTag(R.string.view_holder_field_key);
                if (!viewHolder.isRecyclable() || tag == null || !tag.toString().equals(fieldData.getType())) {
                    //You cannot reuse this way because they have wrong type.
                    viewHolder = null;
                }
            }

            if (viewHolder == null) {
                // The new holder is tagged with the raw type so the reuse check above can compare
                // it on the next bind.
                viewHolder = onCreateHolder(frame, typeKeyOf(fieldData));
                viewHolder.itemView.setTag(R.string.view_holder_field_key, fieldData.getType());
                if (childHolders.size() > n) {
                    childHolders.set(n, viewHolder);
                } else {
                    childHolders.add(viewHolder);
                }
                // Keeps frame child n matched to childHolders[n] when a holder is replaced.
                if (frame.getChildCount() > n) frame.removeViewAt(n);
                frame.addView(viewHolder.itemView, n);
            }

            applyFieldStyle(viewHolder, fieldData);
            // Sizes the child's view from the child's style, with wrap content as the default.
            BelsatroUtil.view(viewHolder.itemView).setViewSize(fieldData.getStyle(), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            return viewHolder;
        }
    }
}
