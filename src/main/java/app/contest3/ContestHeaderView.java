/*
 * Inflates its own layout and fills it from contest data: up to three top-participant avatars, the
 * owner's circular avatar, the title, the text, and a countdown that appears only before the
 * contest starts. bind sets the whole view to INVISIBLE, keeping its space, when either argument
 * is null, and makes it visible again otherwise.
 */
package app.contest3;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsatro.sdk.db.realm.model.brand.BelsatroBrandData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.user.BelsatroUserData;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.view.time.TimeView;

import java.util.Date;
import java.util.List;

import app.core.BelsatroSettings;

import app.resources2.ResourceIds;
import app.resources2.StringRes;

public class ContestHeaderView extends FrameLayout {

    private ImageView firstAvatar;
    private ImageView secondAvatar;
    private ImageView thirdAvatar;

    private BelsatroModifiableImageView avatarView;

    private TextView titleView;
    private TextView descriptionView;

    private TimeView timeView;

    public ContestHeaderView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.contestHeaderView, this, true);

        firstAvatar = findViewById(R.id.headerFirstImage);
        secondAvatar = findViewById(R.id.headerSecondImage);
        thirdAvatar = findViewById(R.id.headerThirdImage);
        avatarView = findViewById(R.id.headerOwnerImage);

        titleView = findViewById(R.id.headerTitle);
        descriptionView = findViewById(R.id.headerText);

        timeView = findViewById(R.id.headerTime);
    }

    public void bind(BelsatroContestData contest, List<BelsatroContestParticipant> topParticipants) {
        if (contest == null || topParticipants == null) {
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);

        // Avatars fill in order for as many participants as exist, up to three. For example, with
        // two participants only the first two slots load and the third keeps whatever it showed
        // before; participants past the third are not shown.
        int participantCount = topParticipants.size();

        if (participantCount >= 1) {
            topParticipants.get(0).getImageChooser()
                .loadInto(firstAvatar);

            if (participantCount >= 2) {
                topParticipants.get(1).getImageChooser()
                    .loadInto(secondAvatar);

                if (participantCount >= 3) {
                    topParticipants.get(2).getImageChooser()
                        .loadInto(thirdAvatar);
                }
            }
        }

        // The user's image takes precedence over the brand's. With neither, the owner avatar keeps
        // its previous image.
        BelsatroUserData user = contest.getUser();
        BelsatroBrandData brand = contest.getBrand();
        if (user != null) {
            user.getImageChooser()
                .setCircular(true)
                .loadInto(avatarView);
        }
        else if (brand != null) {
            brand.getImageChooser()
                .setCircular(true)
                .loadInto(avatarView);
        }

        titleView.setText(contest.getTitle());
        descriptionView.setText(contest.getText());
        timeView.setTextColor(Color.WHITE);

        // The countdown shows only when the start is strictly later than now. The prefix is the
        // localized starts-in string plus a line separator, so the remaining time sits on its own
        // line; a past or missing start hides the countdown.
        Date now = new Date();
        Date startTime = contest.getStart();

        if (startTime != null && startTime.after(now)) {
            // Contest has not started yet
            timeView.setVisibility(VISIBLE);
            timeView.setPrefix(BelsatroSettings.getResourceString(R.string.contestStartsIn) + System.lineSeparator());
            timeView.setEndTime(contest.getStart());
        }
        else {
            timeView.setVisibility(GONE);
        }
    }

}
