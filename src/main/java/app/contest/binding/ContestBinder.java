package app.contest.binding;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * Fills one view of a participant skin. A skin hands every binder the style first and then the
 * participant with its contest, each time it is refreshed.
 */
public interface ContestBinder {

    /**
     * @param style the skin's style, may be null
     */
    void applyStyle(BelsatroStyle style);

    void bind(BelsatroContestParticipant participant, BelsatroContestData contestData);
}
