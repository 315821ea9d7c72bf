package app.contest.binding;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

/**
 * The participant's number string as the secondary text of a card. The view is hidden when the
 * participant has none.
 */
public class SecondaryTextPart implements ContestBinder {
    private final TextView view;
    private int defaultColor = 0xFFFFFFFF;

    public SecondaryTextPart(TextView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        // The style's text color wins; defaultColor is the fallback.
        view.setTextColor(BelsatroStyle.getColor(style, BelsatroStyle::getText_color, defaultColor));
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        String text = participant.getNumber_string();
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        view.setText(text);
    }

    public SecondaryTextPart setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        return this;
    }
}
