/*
 * Builds a poll participant row that shows an image, a title and a rating bar, and passes one
 * binder for each of these views to addListener. All setup happens once in createView, and bind
 * does nothing here, so any update for a participant is left to the binders.
 */
package com.belsatro.sdk.util.view.contest.skin.poll;

import com.belsatro.sdk.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.RatingBarBinder;
import app.contest.binding.TitleBinder;

import app.core.BelsatroSettings;

import app.resources2.ResourceIds;

public class PollRatingParticipantSkin extends AbstractParticipantSkin {

    @Override
    protected View createView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.pollRatingParticipantLayout, null, true);
        // Looked up once and shared by the hollow-colour setup below and the rating binder.
        BelsatroRatingBar rating = view.findViewById(R.id.pollRatingBar);
        // The colour is read through the context held by BelsatroSettings, not the inflation
        // context, so the row's theme does not change it.
        rating.setHollowColor(BelsatroSettings.getContext().getResources().getColor(R.color.ratingHollowColor));

        addListener(new ContestImageBinder((BelsatroModifiableImageView) view.findViewById(R.id.pollRatingImage)));
        addListener(new TitleBinder((TextView) view.findViewById(R.id.pollRatingText)));
        addListener(new RatingBarBinder(rating));
        return view;
    }

    /**
     * This skin keeps no views in fields, so there is nothing to refresh directly when a
     * participant is bound.
     */
    @Override
    protected void bind(BelsatroContestParticipant participant, BelsatroContestData data) {
    }
}
