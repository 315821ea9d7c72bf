package skins;

import android.view.ViewGroup;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * Skins that are not chosen by a skin id.
 */
public final class ParticipantSkinFactory {

    private ParticipantSkinFactory() {
    }

    /**
     * The skin of an unknown skin id: it shows nothing.
     */
    public static ParticipantSkin empty() {
        return new ParticipantSkin() {
            @Override
            public void attach(ViewGroup container) {
            }

            @Override
            public void setRunningNumber(String running) {
            }

            @Override
            public void setStyle(BelsatroStyle style) {
            }

            @Override
            public void setData(BelsatroContestParticipant participant, BelsatroContestData data) {
            }
        };
    }
}
