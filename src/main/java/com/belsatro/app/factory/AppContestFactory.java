/*
 * Supplies contest screens and vote-button icons. makeContestFragment returns null for every
 * input, including each named skin type. getCustomModel returns the same vote drawable for free
 * and gold votes, whatever skin type it is given.
 */
package com.belsatro.app.factory;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.belsatro.missuniverse.R;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

public class AppContestFactory implements BelsatroContestFactory {

    private static final String TAG = AppContestFactory.class.getSimpleName();

    @Override
    public Fragment makeContestFragment(BelsatroContestData data ) {
        if ( data == null ) { return null; }
        String type = data.getSkin_type();
        if ( TextUtils.isEmpty( type ) ) { return null; }

        Fragment fragment = null;
        // Each listed skin, and any unknown one through default, breaks without assigning, so
        // fragment stays null.
        switch (type) {
            default:
            case "normal": {
                break;
            }
            case "inline": {
                break;
            }
            case "poll": {
                break;
            }
            case "swipe": {
                break;
            }
            case "comments": {
                break;
            }
        }
        return fragment;
    }

    @Override
    public VoteButtonModel getCustomModel( String skinType ) {
        // skinType is not read; both vote kinds share one icon.
        VoteButtonModel model = new VoteButtonModel()
                .setFreeVoteIcon( R.drawable.ic_mu_vote )
                .setGoldVoteIcon( R.drawable.ic_mu_vote );

        return model;
    }
}
