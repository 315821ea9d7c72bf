/*
 * Shows a participant's title as HTML text, or its story when the title is empty. Text size and
 * color come from the style.
 */
package app.contest.binding;

import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.util.engine.BelsatroUtil;

public class TitleBinder implements ContestBinder {
    private final TextView view;
    private int defaultColor = 0xFFFFFFFF;

    public TitleBinder(TextView view) {
        this.view = view;
    }

    @Override
    public void applyStyle(BelsatroStyle style) {
        // The style's size is converted from sp to pixels. A null style, or a result of 0 or less,
        // keeps the view's current size.
        int textSize = 0;
        if (style != null) {
            textSize = BelsatroUtil.text().spToPx(style.getText_size());
        }
        if (textSize > 0) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        // defaultColor is the fallback passed for when the style gives no text color, so set it
        // before applyStyle.
        int color = BelsatroStyle.getColor(style, BelsatroStyle::getText_color, defaultColor);
        view.setTextColor(color);
    }

    @Override
    public void bind(BelsatroContestParticipant participant, BelsatroContestData contestData) {
        String title = participant.getTitle();
        // A null or empty title falls back to the story.
        String story = TextUtils.isEmpty(title) ? participant.getStory() : title;
        BelsatroUtil.text(view).html(story);
    }

    public TitleBinder setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        return this;
    }
}
