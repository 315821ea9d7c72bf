/*
 * Measures how much one of a participant's vote counts has changed between a baseline snapshot and
 * a fresh read from Realm. of takes the baseline from a participant object, and refresh loads the
 * current MyVotes by participant key into cachedVotes. diffStarCount and hasMoreStars apply a
 * VotesFunction to both snapshots and compare them. They load first only when nothing is cached
 * yet, so later changes are seen only after an explicit refresh.
 */
package app.shop2;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.MyVotes;

import io.realm.Realm;

import function.VotesFunction;

public final class VoteCounter {
    private final String participantKey;

    private VoteCounter(String participantKey, MyVotes votes) {
        this.participantKey = participantKey;
        this.votes = votes;
    }

    /**
     * votes is the fixed baseline; cachedVotes stays null until the first refresh.
     */
    private final MyVotes votes;
    private MyVotes cachedVotes;

    private boolean hasMoreStarsThan( VotesFunction votesFunction) {
        if (!isLoaded()) {
            refresh();
        }

        // The current count is taken from the cached snapshot and the baseline count from the
        // creation-time votes; a larger current value means true.
        int after = cachedVotes != null ? ((Integer) votesFunction.apply(cachedVotes)).intValue() : 0;
        int before = ((Integer) votesFunction.apply(votes)).intValue();
        return after > before;
    }

    /**
     * A participant missing from Realm, or one without votes, yields a new empty MyVotes, so the
     * result is never null.
     */
    public static MyVotes loadVotes(String participantId) {
        BelsatroContestParticipant participant =
                (BelsatroContestParticipant) BelsatroRealmHelper
                        .read(
                                (realm) -> queryParticipant(participantId, realm))
                        .getData();

        MyVotes my_votes;

        if (participant != null) {
            my_votes = participant.getMy_votes();
        } else {
            my_votes = null;
        }

        if (my_votes == null) {
            my_votes = new MyVotes();
        }

        return my_votes;
    }

    private static BelsatroContestParticipant queryParticipant(String participantKey, Realm realm) {
        BelsatroContestParticipant queriedParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        return queriedParticipant != null ? realm.copyFromRealm(queriedParticipant) : queriedParticipant;
    }

    public static VoteCounter of(BelsatroContestParticipant participant) {
        // A null participant throws here; ParticipantStarNotifier.of filters nulls out before
        // reaching this point.
        MyVotes votes = participant.getMy_votes();
        if (votes == null) {
            votes = new MyVotes();
        }
        return new VoteCounter( participant.getParticipant_key(), votes);
    }

    public int getStarCount() {
        return diffStarCount(myVotes -> ((MyVotes) myVotes).getStar_count());
    }

    /**
     * With a baseline of 2 stars and a loaded count of 5, the result is 3. It is negative if the
     * stored count has dropped.
     */
    public int diffStarCount(VotesFunction votesFunction) {
        if (!isLoaded()) {
            refresh();
        }

        int after = cachedVotes != null ? ((Integer) votesFunction.apply(cachedVotes)).intValue() : 0;
        int before = ((Integer) votesFunction.apply(votes)).intValue();
        return after - before;
    }

    public boolean hasMoreStars() {
        return hasMoreStarsThan(myVotes -> ((MyVotes) myVotes).getStar_count());
    }

    /**
     * Stays true after the first refresh, so later diffs reuse that snapshot until refresh is
     * called again.
     */
    public boolean isLoaded() {
        return this.cachedVotes != null;
    }

    public void refresh() {
        this.cachedVotes = loadVotes(participantKey);
    }
}
