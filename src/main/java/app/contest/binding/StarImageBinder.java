package app.contest.binding;

import android.widget.ImageView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * Tints a star image of a card. The skin decides when the star shows.
 */
public class StarImageBinder implements ContestBinder {
    private final ImageView view;
    private int color = 0xFFFFFFFF;

    public StarImageBinder(ImageView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        // The style's icon tint wins over the set color.
        view.setColorFilter(BelsatroStyle.getColor(style, BelsatroStyle::getIcon_tint, color));
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
    }

    public StarImageBinder setColor(int color) {
        this.color = color;
        return this;
    }
}
