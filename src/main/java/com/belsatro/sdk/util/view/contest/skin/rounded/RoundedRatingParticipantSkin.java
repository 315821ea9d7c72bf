/*
 * Renders a rounded tile for rating contests. createView inflates the layout, registers image,
 * title and rating-bar binders and keeps only the root, which bind makes clickable for the bound
 * participant. Rating input is left to RatingBarBinder; this skin holds no vote state of its own.
 */
package com.belsatro.sdk.util.view.contest.skin.rounded;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;

import app.contest.binding.ContestImageBinder;
import app.contest.binding.RatingBarBinder;
import app.contest.binding.TitleBinder;
import app.content.BelsatroContentClickListener;
import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

public class RoundedRatingParticipantSkin extends AbstractParticipantSkin {
    private View container;

    @Override
    protected View createView(Context context) {
        container = LayoutInflater.from(context).inflate(R.layout.ROUNDED_RATING_PARTICIPANT_SKIN, null, false);
        // The rating bar is reached only through its binder, so it is not kept in a field.
        BelsatroRatingBar ratingBar = container.findViewById(R.id.VOUCHER_ROOT);
        addListener(new ContestImageBinder(container.findViewById(R.id.VOUCHER_VALIDDATE)).setModifiers(3));
        addListener(new TitleBinder(container.findViewById(R.id.VOUCHER_IMAGE_FRAME)).setDefaultColor(Color.WHITE));
        addListener(new RatingBarBinder(ratingBar));
        return container;
    }

    @Override
    protected void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        // Rebuilt on each bind so a click targets the participant bound last; setShowResults is
        // not requested here.
        BelsatroContentClickListener listener = new BelsatroContentClickListener().applyParticipant(participant);
        container.setOnClickListener(listener);
    }

}
