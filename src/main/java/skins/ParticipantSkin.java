package skins;

import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * A look of one contest participant, hosted by a participant view.
 */
public interface ParticipantSkin {

    /**
     * Creates the skin's views into the container.
     */
    void attach(ViewGroup container);

    void setRunningNumber(String running);

    void setStyle(BelsatroStyle style);

    /**
     * Shows the participant of the contest.
     */
    void setData(BelsatroContestParticipant participant, BelsatroContestData data);
}
