/*
 * Fills a venue row with the venue's logo, title and click behaviour. The constructor looks up the
 * views once, and bindVenue then fills them for each venue, showing the click area only when the
 * venue has a navigation or article target.
 */
package com.belsatro.sdk.activity.convention;

import com.belsatro.sdk.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import util.StringUtils;

import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.content.BelsatroContentClickListener;

class VenueViewHolder extends RecyclerView.ViewHolder {
    final View rootView;
    final ImageView logoView;
    final TextView titleText;
    final View clickArea;
    final ViewGroup contentGroup;
    final TextView subtitleView;

    VenueViewHolder(View rootView, View contentView) {
        super(rootView);
        // The rootView field holds contentView, not the holder's own root. Logo, title and click
        // area are found in contentView, while the content group and subtitle come from the outer
        // root view.
        this.rootView = contentView;
        logoView = (ImageView) contentView.findViewById(R.id.venue_logo_image);
        titleText = (TextView) contentView.findViewById(R.id.venue_title);
        clickArea = contentView.findViewById(R.id.venue_content_clickable);
        contentGroup = (ViewGroup) rootView.findViewById(R.id.venue_content);
        subtitleView = (TextView) rootView.findViewById(R.id.venue_subtitle);
        // The subtitle starts hidden, and bindVenue sets its text without changing its visibility.
        subtitleView.setVisibility(View.GONE);
    }

    void bindVenue(BelsatroVenueData venueData) {
        venueData.getImageChooser().loadImage(logoView);
        titleText.setText(venueData.getTitle());
        subtitleView.setText(venueData.getTitle()); // Show the title also as subtitle

        BelsatroNavigationData rowNavigationData = venueData.getNavigation();
        String articleKey = venueData.getArticleKey();

        // Navigation data wins over the article key. With neither, no listener is set here, and
        // the click area is hidden below.
        if (rowNavigationData != null) {
            BelsatroContentClickListener contentClickListener = new BelsatroContentClickListener().applyNavigation(rowNavigationData);
            clickArea.setOnClickListener(contentClickListener);
        } else if(!StringUtils.isNullOrEmpty(articleKey)) {
            String deeplink = String.format("belsatro://article/%s", articleKey);
            BelsatroContentClickListener contentClickListener = BelsatroContentClickListener.fromLink(deeplink);
            clickArea.setOnClickListener(contentClickListener);
        }

        clickArea.setVisibility(rowNavigationData != null || !StringUtils.isNullOrEmpty(articleKey) ? View.VISIBLE : View.GONE);

        BelsatroUtil.view(clickArea).setupRippleBackground(venueData.getStyle());
    }
}
