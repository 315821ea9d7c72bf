/*
 * A TextView that renders field HTML, or hands its text to a countdown when the field's custom
 * data holds belsatro_time. bindData sets up or tears down the countdown first. It then renders
 * HTML or applies only the style, and can limit the line count to the styled height after layout.
 */
package com.belsatro.sdk.activity.content.text;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatTextView;

import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.TextUtilEngine;

import app.log.Logger2;

import util.StringUtils;

import org.json.JSONObject;

public class BelsatroTextView extends AppCompatTextView {

    /**
     * Kept so the post-layout callback can render the same HTML again.
     */
    private String rawText;
    /**
     * Null when the current field has no countdown; otherwise reused across bindData calls.
     */
    private BelsatroArticleTextTime articleTime;

    public BelsatroTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A one-shot listener that removes itself on its first callback. Example: height 300, padding
     * 10 and 10 and lineHeight 56 give 280 / 56 = 5 lines. The text is then rendered again so the
     * ellipsis applies.
     */
    private void applyLinesAfterLayout() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int lineHeight = getLineHeight();
                if (lineHeight <= 0) {
                    clearMaxLines();
                    return;
                }
                int paddedHeight = getHeight() - getPaddingTop() - getPaddingBottom();
                int lines = paddedHeight / lineHeight;
                if (lines <= 0) {
                    clearMaxLines();
                    return;
                }
                setMaxLines(lines);
                setEllipsize(TextUtils.TruncateAt.END);
                BelsatroUtil.text(BelsatroTextView.this).html(rawText);
            }
        });
    }

    private void clearMaxLines() {
        setMaxLines(Integer.MAX_VALUE);
        setEllipsize(null);
    }

    /**
     * Missing custom data or a missing "belsatro_time" destroys any existing counter. An existing
     * counter is rebound rather than recreated.
     */
    private void applyTime(ArticleFieldData field) {
        JSONObject data = field.getCustom_data();

        if (data == null) {
            clearTime();
            return;
        }

        JSONObject belsatroData = null;
        try {
            // belsatroData is assigned before the logging, so a failure inside toString(2) is only
            // logged and the counter config is still used.
            belsatroData = data.optJSONObject("belsatro_time");
            if (belsatroData != null) {
                Logger2.logDebug(BelsatroTextView.class.getSimpleName(),
                        "BelsatroTime for fieldID[%s] text[%s]:\n%s", field.getField_id(), rawText, belsatroData.toString(2));
            }
        } catch (Exception e) {
            Logger2.logInfoThrowable(e, BelsatroTextView.class.getSimpleName(), "Error loading Belsatro time");
        }

        if (belsatroData != null) {
            if (articleTime == null) {
                articleTime = new BelsatroArticleTextTime(field, belsatroData, this);
            } else {
                articleTime.bind(field, belsatroData);
            }
        } else {
            clearTime();
        }
    }

    private void clearTime() {
        if (articleTime != null) {
            articleTime.destroy();
            articleTime = null;
        }
    }

    /**
     * applyTime runs first because whether a counter exists decides who writes the text. Without
     * one, HTML is rendered here, with links clickable only when the raw text contains an anchor
     * tag; with one, only the style is applied.
     */
    public void bindData(ArticleFieldData field) {
        BelsatroStyle style = field.getStyle();

        rawText = field.getText();

        applyTime(field);

        setEllipsize(TextUtils.TruncateAt.END);

        if (articleTime == null) {
            TextUtilEngine textUtilEngine = BelsatroUtil.text(BelsatroTextView.this).style(style).html(rawText);
            if (!StringUtils.isNullOrEmpty(rawText) && (rawText.contains("<a") || rawText.contains("</a>"))) {
                textUtilEngine.makeLinksClickable();
            } else {
                textUtilEngine.makeLinksNotClickable();
            }
        } else {
            BelsatroUtil.text(this).style(style);
        }

        // Without a positive styled height the line limit is reset, so a reused view does not keep
        // a limit from earlier data.
        if (style != null && style.getHeight() > 0) {
            applyLinesAfterLayout();
        } else {
            clearMaxLines();
        }
    }
}
