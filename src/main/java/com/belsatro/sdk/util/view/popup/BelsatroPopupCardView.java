/*
 * Inflates a popup card layout into itself and exposes setters for the title, title image,
 * description and action button, plus click handling. The constructor looks up each child view
 * once and keeps it in a field. Every setter then writes straight to that child, so the setters
 * can be called in any order after construction.
 */
package com.belsatro.sdk.util.view.popup;

import com.belsatro.sdk.R;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.resources2.ResourceIds;

public class BelsatroPopupCardView extends CardView {

    private ImageView titleImageView;
    private TextView titleView;
    private TextView descriptionView;
    private CardView cardView;
    private View actionView;
    private TextView buttonTextView;
    private ImageView buttonImageView;

    public BelsatroPopupCardView(Context context, AttributeSet attrs) {
        // Delegates to the three-argument constructor, passing -1 as the default style attribute.
        this(context, attrs, -1);
    }

    public BelsatroPopupCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is attached to this card, which is why the findViewById calls below can reach
        // its children.
        inflater.inflate(R.layout.popupCardView, this, true);
        titleView = findViewById(R.id.popupTitle);
        titleImageView = findViewById(R.id.popupTitleImage);
        descriptionView = findViewById(R.id.popupDescription);
        cardView = findViewById(R.id.popupCard);
        actionView = findViewById(R.id.popupAction);
        buttonTextView = findViewById(R.id.popupButtonText);
        buttonImageView = findViewById(R.id.popupButtonImage);
    }

    public void setTitleImage(int resourceId) {
        titleImageView.setImageResource(resourceId);
        // Setting an image also forces the view visible, and nothing in this class hides it again.
        titleImageView.setVisibility(VISIBLE);
    }

    public void setButtonImage(int resourceId) {
        buttonImageView.setImageResource(resourceId);
        buttonImageView.setVisibility(VISIBLE);
    }

    public void setButtonText(String text) {
        // The string goes through BelsatroUtil's html text setter rather than TextView.setText;
        // the description and title setters do the same.
        BelsatroUtil.text(buttonTextView).html(text);
    }

    public void setDescription(String description) {
        BelsatroUtil.text(descriptionView).html(description);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        actionView.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        BelsatroUtil.text(titleView).html(title);
    }

}
