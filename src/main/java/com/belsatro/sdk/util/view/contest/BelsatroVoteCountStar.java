package com.belsatro.sdk.util.view.contest;

import com.belsatro.sdk.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources2.ResourceIds;

/**
 * Vote count & star component
 */
public class BelsatroVoteCountStar extends FrameLayout {

    private TextView voteCountText;
    private ImageView starIcon;

    /**
     * Views must exist before the attributes are applied, because setColor and setText write to
     * them.
     */
    public BelsatroVoteCountStar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        applyAttributes(attrs);
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.voteCountStarLayout, this, true);
        voteCountText = findViewById(R.id.starCountText);
        starIcon = findViewById(R.id.starIcon);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.BelsatroVoteCountStar);
        try {
            // A missing color attribute defaults to 0, which selects the default style.
            setColor(array.getInteger(R.styleable.BelsatroVoteCountStar_color, 0));
            setText(array.getString(R.styleable.BelsatroVoteCountStar_text));
        } finally {
            array.recycle();
        }
    }

    /**
     * Get the text of this view
     * @return null, if no text to show
     */
    public String getText() {
        // Returns null only when the TextView reports no text at all.
        return voteCountText.getText() != null ? voteCountText.getText().toString() : null;
    }

    /**
     * Change style of this component
     * @param colorType 1 selects the alternative star and text color
     */
    public void setColor(int colorType) {
        int textColor, star;
        // Any value other than 1, including 0 and negatives, gives the default star and text
        // color.
        if (colorType != 1) {
            textColor = getResources().getColor(R.color.voteCountText);
            star = R.drawable.starDefault;
        } else {
            textColor = getResources().getColor(R.color.starVote);
            star = R.drawable.starHighlighted;
        }
        starIcon.setImageResource(star);
        voteCountText.setTextColor(textColor);
    }

    /**
     * Change the text of this component
     * @param text text that should be shown
     */
    public void setText(String text) {
        voteCountText.setText(text);
    }
}
