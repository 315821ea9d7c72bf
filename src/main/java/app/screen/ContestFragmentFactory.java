/*
 * Supplies contest options that use the vote drawable for both icon and badge, and maps a
 * contest's skin type to a fragment. createFragment returns null on every path: for a null
 * contest, for an empty skin type, and for each listed type, which only breaks out of the switch.
 */
package app.screen;

import androidx.fragment.app.Fragment;

import app.factory.ContestFactory;

import com.belsatro.missuniverse.R;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

import util.StringUtils;

public class ContestFragmentFactory implements ContestFactory {

    @Override
    public Options createOptions(String contestType) {
        return new Options()
            .setIconRes(R.drawable.ic_mu_vote)
            .setBadgeRes(R.drawable.ic_mu_vote);
    }

    @Override
    public Fragment createFragment(BelsatroContestData contest) {
        if (contest == null) {
            return null;
        }
        String type = contest.getSkin_type();
        if(StringUtils.isNullOrEmpty(type))return null;
        switch (type) {
            case "normal":
            case "swipe":
            case "poll":
            case "comments":
            case "inline":
                break;
        }
        return null;
    }

}
