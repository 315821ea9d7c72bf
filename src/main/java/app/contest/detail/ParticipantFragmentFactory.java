/*
 * Builds the participant screen's top and middle fragments and keeps references to them so
 * participant data can be pushed in later; there is no bottom fragment. showParticipant updates
 * only the fragments created so far. It sets the position before the participant so the fallback
 * number is correct when rendering starts.
 */
package app.contest.detail;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

public class ParticipantFragmentFactory implements ContestTabs {

    private ParticipantVotesFragment infoFragment;
    private ContestParticipantFragment participantFragment;

    @Override
    public void showParticipant(BelsatroContestData contest, BelsatroContestParticipant participant, int position) {
        // Either fragment may still be null if its create method has not run yet.
        if (infoFragment != null) infoFragment.setContestAndParticipant(contest, participant);
        if (participantFragment != null) {
            participantFragment.setPosition(position);
            participantFragment.setParticipant(contest, participant);
        }
    }

    @Override
    public Fragment createTopFragment() {
        infoFragment = new ParticipantVotesFragment();
        return infoFragment;
    }

    @Override
    public Fragment createMiddleFragment() {
        participantFragment = new ContestParticipantFragment();
        return participantFragment;
    }

    @Override
    public Fragment createBottomFragment() {
        return null;
    }
}
