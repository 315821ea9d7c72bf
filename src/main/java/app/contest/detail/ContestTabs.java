/*
 * Supplies the optional top, middle and bottom fragments for the contest detail screen, and
 * receives each participant that screen shows.
 */
package app.contest.detail;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

public interface ContestTabs {

    Fragment createTopFragment();

    Fragment createMiddleFragment();

    Fragment createBottomFragment();

    void showParticipant(
            BelsatroContestData contestData,
            BelsatroContestParticipant currentParticipant,
            int index);
}
