/*
 * Shows the video icon only for participants that have a video. Otherwise it uses GONE, so the
 * icon takes no layout space, and styling goes through the shared binder style helper.
 */
package app.contest.binding;

import android.view.View;
import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

public class VideoIconBinder implements ContestBinder {
    private final ImageView view;

    public VideoIconBinder(ImageView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        ContestBinderStyle.applyStyle(this, style);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        if(participant.getVideo() != null)
            view.setVisibility(View.VISIBLE);
        else view.setVisibility(View.GONE);
    }
}
