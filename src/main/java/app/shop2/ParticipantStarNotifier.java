/*
 * Shows a toast with a participant's image and a pluralised message when the participant's stored
 * star count has grown since this notifier was built. A notifier is made from a participant object
 * with of, or looked up by key through a Realm read with fromId. Its VoteCounter records the star
 * count at creation as the baseline. Each showStarSnackbar call reloads the stored votes and
 * compares them with that baseline.
 */
package app.shop2;

import com.belsatro.sdk.R;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;

import io.realm.Realm;

import ui.toast.ImageToast;

public final class ParticipantStarNotifier {
    private final VoteCounter votes;
    private final BelsatroContestParticipant participant;

    /**
     * VoteCounter.of records the participant's votes as they are now; later refreshes are measured
     * against this baseline.
     */
    private ParticipantStarNotifier(BelsatroContestParticipant participant) {
        this.votes = VoteCounter.of( participant);
        this.participant = participant;
    }

    /**
     * copyFromRealm returns an unmanaged copy, so the participant's fields can be read without the
     * Realm instance. A key with no stored participant yields null.
     */
    private static BelsatroContestParticipant queryParticipant(String participantKey, Realm realm) {
        BelsatroContestParticipant queriedParticipant = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
        return queriedParticipant != null ? realm.copyFromRealm(queriedParticipant) : queriedParticipant;
    }

    /**
     * A null participant gives a null notifier rather than an empty one, so callers of of and
     * fromId must check the result.
     */
    public static ParticipantStarNotifier of(BelsatroContestParticipant participant) {
        if (participant == null) {
            return null;
        }
        return new ParticipantStarNotifier(participant);
    }

    /**
     * If no participant is stored under this id, the query returns null and so does this method.
     */
    public static ParticipantStarNotifier fromId(String participantId) {
        BelsatroContestParticipant participant =
                (BelsatroContestParticipant) BelsatroRealmHelper
                        .read(
                                (realm) -> queryParticipant(participantId, realm))
                        .getData();
        return of(participant);
    }

    public void showStarSnackbar(Context ctx) {
        if (votes == null || participant == null) {
            return;
        }

        // Reloads on every call, so each call compares the latest stored count with the same
        // creation-time baseline. If the count stays higher, later calls show the toast again.
        votes.refresh();
        if (!votes.hasMoreStars()) {
            return;
        }

        ImageToast toast = ImageToast.create(ctx)
                .withBackgroundColor(ctx.getResources().getColor( R.color.toastBackground))
                .withTextColor(Color.WHITE)
                .withImage(participant.getImageChooser());

        // Gain since creation: a baseline of 2 stars and a stored count of 5 give 3. This number
        // picks the plural form and is the second format argument, after the title.
        int unreadStars = votes.getStarCount();
        // From API 24 the two-argument fromHtml with compact mode is used; older devices only have
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            toast.withText(Html.fromHtml(String.format(ctx.getResources().getQuantityText(R.plurals.starsQuantity, unreadStars).toString(), participant.getTitle(), unreadStars), Html.FROM_HTML_MODE_COMPACT));
        } else {
            toast.withText(Html.fromHtml(String.format(ctx.getResources().getQuantityText(R.plurals.starsQuantity, unreadStars).toString(), participant.getTitle(), unreadStars)));
        }

        toast.show();
    }
}
