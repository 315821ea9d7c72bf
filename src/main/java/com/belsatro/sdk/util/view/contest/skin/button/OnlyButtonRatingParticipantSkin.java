/*
 * Builds a card holding only a rating bar: createView sets the bar's hollow colour and registers a
 * RatingBarBinder for it, and bind adds nothing of its own.
 */
package com.belsatro.sdk.util.view.contest.skin.button;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.view.contest.BelsatroRatingBar;
import com.belsatro.sdk.util.view.contest.skin.AbstractParticipantSkin;

import app.core.BelsatroSettings;

import com.belsatro.sdk.R;

import app.contest.binding.RatingBarBinder;

public class OnlyButtonRatingParticipantSkin extends AbstractParticipantSkin {

    @Override
    protected View createView(Context context) {
        // With a null parent the attach flag has no effect, so the inflated layout's own root is
        // what comes back.
        View root = LayoutInflater.from(context).inflate(R.layout.belsatro_card_participant_rating_only_1, null, true);
        BelsatroRatingBar ratingBar = (BelsatroRatingBar) root.findViewById(R.id.onlyButtonRatingBar);
        // The hollow colour is read once at creation from the BelsatroSettings context, so later
        // binds never change it.
        ratingBar.setHollowColor(BelsatroSettings.getContext().getResources().getColor(R.color.contest_rating_bar_hollow));
        addListener(new RatingBarBinder(ratingBar));
        return root;
    }

    /**
     * Left empty because everything this card shows goes through the RatingBarBinder registered in
     * createView.
     */
    @Override
    public void bind(BelsatroContestParticipant item, BelsatroContestData contestData) {}
}
