package com.belsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The contest jobs (J19-J26) against the stand-in backend (stubs/backend/data/contests.json). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class ContestJobsTest {


    @Before
    public void backend() {
        AppRun.backend();
    }

    /** J19: belsatro://contest/<key> opens the contest screen with its participants from the backend. */
    @Test
    public void contestScreenShowsParticipants() {
        BelsatroScreenActivity screen = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).contains("Spring contest"));
        assertTrue(listTexts(screen, com.belsatro.sdk.R.id.contest_participant_recycler).containsAll(List.of("Anna", "Bea", "Carla", "Dina", "Eva")));
    }

    /**
     * J22: a tap on a participant's vote button sends a free vote that the backend counts; the
     * cards, bound again, keep their pictures whole (3:4, as wide as the card) and show the free
     * vote in the vote slot, not the star slot.
     */
    @Test
    public void voteButtonSendsFreeVoteThatBackendCounts() {
        long before = serverParticipant("sc_bea").get("vote_count").getAsLong();
        BelsatroScreenActivity screen = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).contains("Spring contest"));
        cardOf(screen, com.belsatro.sdk.R.id.contest_participant_recycler, "Bea").findViewById(com.belsatro.sdk.R.id.voteButton).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("sc_bea").get("vote_count").getAsLong() == before + 1));
        AppRun.idle(2000);
        android.view.View card = cardOf(screen, com.belsatro.sdk.R.id.contest_participant_recycler, "Bea");
        android.view.View cover = card.findViewById(com.belsatro.sdk.R.id.cardCoverImageView);
        assertEquals(cover.getWidth() * 4 / 3.0, cover.getHeight(), 1);
        assertEquals(android.view.View.VISIBLE, card.findViewById(com.belsatro.sdk.R.id.cardVoteContainer).getVisibility());
        assertEquals(android.view.View.GONE, card.findViewById(com.belsatro.sdk.R.id.cardStarContainer).getVisibility());
    }

    /**
     * J21/J22: a vote on the participant screen and a refused second tap: the screen, and the
     * participant opened again from the contest, show the backend's count and share, also once the
     * news feed, whose article holds the participant, is read again.
     */
    @Test
    public void participantScreenShowsBackendCountAfterVote() {
        long before = serverParticipant("sc_carla").get("vote_count").getAsLong();
        BelsatroScreenActivity detail = openParticipant("Carla");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(detail).contains(String.valueOf(before)));
        android.view.View button = detail.findViewById(com.belsatro.sdk.R.id.fr_participants_item_votes_btn).findViewById(com.belsatro.sdk.R.id.voteButton);
        button.performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("sc_carla").get("vote_count").getAsLong() == before + 1));
        button.performClick();
        open("belsatro://feed/home");
        AppRun.idle(3000);
        long total = serverJson(RuntimeEnvironment.getApplication().getString(com.belsatro.sdk.R.string.singleContestPath, "spring_contest", "static")).get("total_vote_count").getAsLong();
        List<String> shown = List.of(String.valueOf(before + 1), Math.round(100.0 * (before + 1) / total) + "%");
        for (BelsatroScreenActivity screen : List.of(detail, openParticipant("Carla"))) {
            assertTrue(AppRun.visibleTexts(screen).toString(), AppRun.runUntil(10000, () -> AppRun.visibleTexts(screen).containsAll(shown)));
        }
    }

    /** J21: a tap on a participant's card opens the participant screen with its story and info fields. */
    @Test
    public void participantCardOpensParticipantDetail() {
        BelsatroScreenActivity detail = openParticipant("Anna");
        boolean ok = AppRun.runUntil(15000, () -> AppRun.visibleTexts(detail).containsAll(List.of("Anna", "Dancer from the coast.", "Lakeside")));
        assertTrue(AppRun.visibleTexts(detail).toString(), ok);
    }

    /** Opens the spring contest and, with a tap on the participant's card, the participant screen. */
    private static BelsatroScreenActivity openParticipant(String title) {
        BelsatroScreenActivity contest = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        cardOf(contest, com.belsatro.sdk.R.id.contest_participant_recycler, title).findViewById(com.belsatro.sdk.R.id.contestContainerView).performClick();
        return next(contest);
    }

    /**
     * J25: "take part" opens the image picker for the contest's request; the picked image is sent
     * as a participation, which the backend refuses for an anonymous user, and the app says so.
     */
    @Test
    public void takingPartAnonymouslyIsRefused() {
        BelsatroScreenActivity contest = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        contest.findViewById(com.belsatro.sdk.R.id.contestHeaderActionButton).performClick();
        Intent picker = org.robolectric.Shadows.shadowOf(contest).getNextStartedActivity();
        assertEquals("select_image", picker.getStringExtra("intent_belsatro_content_type"));
        // What the image picker answers when an image is picked (SelectImageFragment).
        app.core.BelsatroSettings.getImageListeners().notifyFailed(5001, "img_sc_anna");
        AppRun.runUntil(5000, () -> contest.getString(com.belsatro.sdk.R.string.errorToastParticipationUpload).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(contest.getString(com.belsatro.sdk.R.string.errorToastParticipationUpload), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** J20: a contest card inside an article shows the contest and a tap on it opens the contest screen. */
    @Test
    public void contestCardInArticleOpensContest() {
        BelsatroScreenActivity article = open("belsatro://article/contest_card");
        // The contest ends 60 days after the backend's start; minutes pass while the class runs.
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(article).contains("Spring contest")
                && AppRun.visibleTexts(article).stream().anyMatch(text -> text.startsWith("Ends in 59d 23h "))));
        android.view.View card = find(article.getWindow().getDecorView(), com.belsatro.sdk.R.id.contestClickArea);
        card.performClick();
        Intent intent = org.robolectric.Shadows.shadowOf(article).getNextStartedActivity();
        assertEquals("contest", intent.getStringExtra("intent_belsatro_content_type"));
        assertEquals("spring_contest", intent.getBundleExtra("intent_popup_bundle").getString("intent_contest_key"));
    }

    /** J22 from an article: its inline voting field shows the contest's participants; a tap on one sends a free vote that the backend counts. */
    @Test
    public void inlineVotingInArticleSendsFreeVote() {
        long before = serverParticipant("sc_eva").get("vote_count").getAsLong();
        BelsatroScreenActivity article = open("belsatro://article/vote_inline");
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(article).containsAll(List.of("Vote for your favourite right here.", "Eva", "Anna"))));
        // Eva's card: another test of the class may have added a participant before hers.
        List<android.view.View> cards = new java.util.ArrayList<>();
        collect(article.getWindow().getDecorView(), com.belsatro.sdk.R.id.reactionCard, cards);
        cards.stream().filter(card -> viewTexts(card).contains("Eva")).findFirst().orElseThrow()
                .findViewById(com.belsatro.sdk.R.id.reactionSelector).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("sc_eva").get("vote_count").getAsLong() == before + 1));
    }

    private static android.view.View find(android.view.View root, int id) {
        List<android.view.View> found = new java.util.ArrayList<>();
        collect(root, id, found);
        if (found.isEmpty()) {
            throw new AssertionError("No view " + id);
        }
        return found.get(0);
    }

    /** J24: the results tab shows the result groups (gender shares) and ranks the participants by their votes. */
    @Test
    public void resultsTabShowsGroupsAndRanking() {
        List<String> keys = new java.util.ArrayList<>(List.of("sc_anna", "sc_bea", "sc_carla", "sc_dina", "sc_eva"));
        keys.sort(java.util.Comparator.comparingLong(k -> -serverParticipant(k).get("vote_count").getAsLong()));
        List<String> ranking = new java.util.ArrayList<>();
        for (String key : keys) {
            ranking.add(serverParticipant(key).get("title").getAsString());
        }
        BelsatroScreenActivity contest = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        contest.findViewById(com.belsatro.sdk.R.id.third_tab_button).performClick();
        AppRun.idle(2000);
        assertTrue(AppRun.visibleTexts(contest).containsAll(List.of("Gender", "Women", "56%", "Men", "33%")));
        assertEquals(ranking, cardTitles(contest, com.belsatro.sdk.R.id.contest_participant_recycler, ranking));
    }

    /** The titles (out of names) of the list's cards, in list order. */
    private static List<String> cardTitles(BelsatroScreenActivity screen, int listId, List<String> names) {
        RecyclerView list = screen.findViewById(listId);
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idle(200);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && !(holder.itemView instanceof android.widget.LinearLayout && viewTexts(holder.itemView).contains("Gender"))) {
                for (String text : viewTexts(holder.itemView)) {
                    if (names.contains(text)) {
                        titles.add(text);
                        break;
                    }
                }
            }
        }
        return titles;
    }

    /** J26: a participant link (no contest key) loads the participant and opens its screen in its contest. */
    @Test
    public void participantLinkOpensParticipantThroughLoader() {
        BelsatroScreenActivity loader = open("belsatro://participant/sc_dina");
        BelsatroScreenActivity detail = next(loader);
        assertTrue(loader.isFinishing());
        assertEquals("spring_contest", detail.getIntent().getBundleExtra("intent_popup_bundle").getString("intent_contest_key"));
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(detail).containsAll(List.of("Law student and chess player.", "Oakford"))));
    }

    /**
     * J23: in a rating contest that needs every participant rated, the sub-ratings given on each
     * participant's screen go out when the contest's submit button is pressed, and the backend counts them.
     */
    @Test
    public void subRatingsOfAllParticipantsAreSubmitted() {
        int fia = serverParticipant("tr_fia").get("rater_count").getAsInt();
        int gia = serverParticipant("tr_gia").get("rater_count").getAsInt();
        BelsatroScreenActivity contest = open("belsatro://contest/talent_rating");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Talent rating"));
        rate(contest, "Fia", "Opera aria.");
        rate(contest, "Gia", "Stand-up comedy.");
        contest.findViewById(com.belsatro.sdk.R.id.contestSubmitButton).performClick();
        AppRun.idle(2000);
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("tr_fia").get("rater_count").getAsInt() == fia + 1
                && serverParticipant("tr_gia").get("rater_count").getAsInt() == gia + 1));
    }

    /** J23 rule: with every rating required, submitting after rating only some participants sends nothing and says so. */
    @Test
    public void submitWithSomeRatingsMissingSendsNothing() {
        int fia = serverParticipant("tr_fia").get("rater_count").getAsInt();
        BelsatroScreenActivity contest = open("belsatro://contest/talent_rating");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Talent rating"));
        rate(contest, "Fia", "Opera aria.");
        contest.findViewById(com.belsatro.sdk.R.id.contestSubmitButton).performClick();
        AppRun.idle(3000);
        assertEquals(contest.getString(com.belsatro.sdk.R.string.errorToastContestClosed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(fia, serverParticipant("tr_fia").get("rater_count").getAsInt());
    }

    /** Opens the participant from the contest's list, taps the last star of every sub-rating bar, saves and goes back. */
    private static void rate(BelsatroScreenActivity contest, String title, String story) {
        cardOf(contest, com.belsatro.sdk.R.id.contest_participant_recycler, title).findViewById(com.belsatro.sdk.R.id.ratingContainerView).performClick();
        BelsatroScreenActivity detail = next(contest);
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(detail).containsAll(List.of(story, "Voice", "Stage presence")));
        AppRun.idle(1000);
        List<android.view.View> bars = new java.util.ArrayList<>();
        collect(detail.getWindow().getDecorView(), com.belsatro.sdk.R.id.rowRatingBar, bars);
        for (android.view.View bar : bars) {
            tap(bar, bar.getWidth() * 0.9f);
        }
        detail.findViewById(com.belsatro.sdk.R.id.toggleView).performClick();
        AppRun.idle(1000);
        detail.finish();
        AppRun.idle(500);
    }

    private static void collect(android.view.View view, int id, List<android.view.View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collect(((android.view.ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** A finger tap at x on the view. */
    private static void tap(android.view.View view, float x) {
        long now = android.os.SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle(200);
    }

    /** The participant screen that the activity started, set up as the system would. */
    private static BelsatroScreenActivity next(android.app.Activity from) {
        Intent[] found = new Intent[1];
        AppRun.runUntil(5000, () -> {
            Intent intent;
            while (found[0] == null && (intent = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity()) != null) {
                if ("participant".equals(intent.getStringExtra("intent_belsatro_content_type"))) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        if (found[0] == null) {
            throw new AssertionError("No participant screen started");
        }
        return Robolectric.buildActivity(BelsatroScreenActivity.class, found[0]).setup().get();
    }

    /** J22: a contest whose data says "psf" sends its free votes to the free-vote (PSF) host, which counts them. */
    @Test
    public void freeVoteOfPsfContestIsCounted() {
        long before = serverParticipant("fp_ines").get("vote_count").getAsLong();
        BelsatroScreenActivity screen = open("belsatro://contest/fan_poll");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).contains("Fan poll"));
        cardOf(screen, com.belsatro.sdk.R.id.contest_participant_recycler, "Ines").findViewById(com.belsatro.sdk.R.id.voteButton).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("fp_ines").get("vote_count").getAsLong() == before + 1));
    }

    /**
     * J22 rule: one free vote per participant. A second tap on the same participant sends no vote;
     * once the free vote is used, the contest's shop (star votes) is offered.
     */
    @Test
    public void secondFreeVoteForSameParticipantIsNotSent() {
        long before = serverParticipant("sc_dina").get("vote_count").getAsLong();
        BelsatroScreenActivity screen = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).contains("Spring contest"));
        android.view.View button = cardOf(screen, com.belsatro.sdk.R.id.contest_participant_recycler, "Dina").findViewById(com.belsatro.sdk.R.id.voteButton);
        button.performClick();
        AppRun.runUntil(10000, () -> serverParticipant("sc_dina").get("vote_count").getAsLong() == before + 1);
        button.performClick();
        AppRun.idle(3000);
        assertEquals(before + 1, serverParticipant("sc_dina").get("vote_count").getAsLong());
        Intent shop = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("shop", shop == null ? null : shop.getStringExtra("intent_belsatro_content_type"));
    }

    /**
     * J19 poll skin: a poll contest shows its options, and a tap on one sends a vote that the backend
     * counts. The screen counts the vote once: one voter more and the backend's shares, also after
     * reopening.
     */
    @Test
    public void pollContestShowsOptionsAndCountsVote() {
        long before = serverParticipant("cp_oslo").get("vote_count").getAsLong();
        BelsatroScreenActivity screen = open("belsatro://contest/city_poll");
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).containsAll(List.of("City poll", "Lisbon", "Oslo"))));
        String voters = AppRun.visibleTexts(screen).stream().filter(text -> text.endsWith(" voters")).findFirst().orElseThrow();
        String votersAfter = (Integer.parseInt(voters.split(" ")[0]) + 1) + " voters";
        cardOf(screen, com.belsatro.sdk.R.id.contestRecyclerView, "Oslo").findViewById(com.belsatro.sdk.R.id.textPollSelector).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("cp_oslo").get("vote_count").getAsLong() == before + 1));
        long oslo = before + 1;
        String share = Math.round(100.0 * oslo / (oslo + serverParticipant("cp_lisbon").get("vote_count").getAsLong())) + "%";
        for (BelsatroScreenActivity shown : List.of(screen, open("belsatro://contest/city_poll"))) {
            assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(shown).contains(votersAfter)));
            List<String> texts = AppRun.visibleTexts(shown);
            assertEquals(texts.toString(), share, texts.get(texts.indexOf("Oslo") + 1));
        }
    }

    /** J19/J22 swipe skin: the swipe tab shows the first participant's card with room; its vote button sends a vote that the backend counts; after a swipe the next card shows its texts. */
    @Test
    public void swipeTabShowsCardAndCountsVote() {
        long before = serverParticipant("sw_jana").get("vote_count").getAsLong();
        BelsatroScreenActivity screen = open("belsatro://contest/swipe_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).contains("Swipe contest"));
        screen.findViewById(com.belsatro.sdk.R.id.second_tab_button).performClick();
        assertTrue(AppRun.runUntil(10000, () -> {
            android.view.View card = screen.findViewById(com.belsatro.sdk.R.id.front_participant_container);
            android.widget.TextView title = card == null ? null : card.findViewById(com.belsatro.sdk.R.id.participant_title);
            return title != null && title.isShown() && title.getHeight() > 0 && "Jana".contentEquals(title.getText());
        }));
        screen.findViewById(com.belsatro.sdk.R.id.vote_button).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("sw_jana").get("vote_count").getAsLong() == before + 1));

        // A card swiped away by touch (which fades its texts out) is followed by a card whose texts show.
        android.view.View front = screen.findViewById(com.belsatro.sdk.R.id.front_participant_container);
        android.widget.TextView title = front.findViewById(com.belsatro.sdk.R.id.participant_title);
        AppRun.idle(1000);
        String swiped = title.getText().toString();
        float x = front.getWidth() / 2f, y = front.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, x + front.getWidth(), y, 0));
        front.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x + front.getWidth(), y, 0));
        assertTrue(AppRun.runUntil(10000, () -> !swiped.contentEquals(title.getText())));
        AppRun.idle(1000);
        assertTrue(title.isShown() && front.findViewById(com.belsatro.sdk.R.id.participant_container_layout).getAlpha() == 1f);
    }

    /**
     * J19 1vs1 skin: the two participants show side by side; the first one's vote button sends a
     * vote that the backend counts, and a second tap takes it back. The results show only to a
     * voter, so then neither participant's share shows. Both covers show whole (3:4, as wide as
     * their column), before and after the vote.
     */
    @Test
    public void oneVsOneContestCountsVote() {
        long before = serverParticipant("du_mia").get("vote_count").getAsLong();
        BelsatroScreenActivity screen = open("belsatro://contest/duel_contest");
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(screen).containsAll(List.of("Duel", "Mia", "Nora"))));
        java.util.function.BooleanSupplier coversWhole = () -> java.util.stream.IntStream.of(com.belsatro.sdk.R.id.firstParticipantId, com.belsatro.sdk.R.id.secondParticipantId)
                .mapToObj(side -> screen.findViewById(side).<android.view.View>findViewById(com.belsatro.sdk.R.id.cardCoverImageView))
                .allMatch(cover -> cover.getHeight() > 0 && Math.abs(cover.getWidth() * 4 / 3.0 - cover.getHeight()) <= 1);
        assertTrue(AppRun.runUntil(10000, coversWhole));
        screen.findViewById(com.belsatro.sdk.R.id.firstVoteButtonId).findViewById(com.belsatro.sdk.R.id.voteButton).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("du_mia").get("vote_count").getAsLong() == before + 1));
        AppRun.idle(2000);
        screen.findViewById(com.belsatro.sdk.R.id.firstVoteButtonId).findViewById(com.belsatro.sdk.R.id.resultLabel).performClick();
        assertTrue(AppRun.runUntil(10000, () -> serverParticipant("du_mia").get("vote_count").getAsLong() == before));
        AppRun.idle(2000);
        assertTrue(coversWhole.getAsBoolean());
        for (int side : new int[] {com.belsatro.sdk.R.id.firstVoteButtonId, com.belsatro.sdk.R.id.secondVoteButtonId}) {
            assertEquals(0f, screen.findViewById(side).findViewById(com.belsatro.sdk.R.id.resultCard).getAlpha(), 0f);
        }
    }

    /** J26: a participant link followed inside the app (a web page, a notification) also opens that participant. */
    @Test
    public void participantLinkInsideAppOpensParticipant() {
        app.core.BelsatroSettings.getCache().setFallbackScreenKey("content");
        Intent intent = app.content.BelsatroContentClickListener.fromLink("belsatro://participant/sc_bea").createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity detail = next(Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get());
        assertTrue(AppRun.runUntil(15000, () -> AppRun.visibleTexts(detail).containsAll(List.of("Singer and songwriter.", "Hillcrest"))));
    }

    /**
     * J25: a new participation shows in the list, also when a participants fetch that the backend
     * answered before the participation is stored after it (the race of a pull to refresh).
     */
    @Test
    public void newParticipationShowsInList() throws java.io.IOException {
        contest.request.FetchParticipantsRequest early = new contest.request.FetchParticipantsRequest("spring_contest", null,
                contest.request.FetchParticipantsRequest.SortOrder.RUNNING_NUMBER, "data_type_static", null);
        okhttp3.Response answer = new okhttp3.OkHttpClient().newCall(early.getRequest()).execute();
        takePart("list.user@example.com", "img_tr_gia");
        early.onResponse(null, answer);
        AppRun.idle(2000);
        BelsatroScreenActivity contest = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        assertTrue(listTexts(contest, com.belsatro.sdk.R.id.contest_participant_recycler).contains("Gia"));
    }

    /** J25: the user's changed title and story of a participation are sent when the edit screen closes; the backend keeps them. */
    @Test
    public void editedParticipationReachesBackend() {
        String key = ownCard(takePart("edit.user@example.com", "img_tr_fia"), "Fia").imageKey;
        Intent intent = new app.content.BelsatroContentClickListener().setContentType("edit_contest_participant")
                .setParticipantKey(key).createIntent(RuntimeEnvironment.getApplication());
        org.robolectric.android.controller.ActivityController<BelsatroScreenActivity> edit = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
        AppRun.runUntil(3000, () -> AppRun.visibleTexts(edit.get()).contains("Fia"));
        ((android.widget.EditText) edit.get().findViewById(com.belsatro.sdk.R.id.participantTitle)).setText("Fia Berg");
        ((android.widget.EditText) edit.get().findViewById(com.belsatro.sdk.R.id.participantStory)).setText("Sings jazz.");
        edit.pause();
        assertTrue(AppRun.runUntil(10000, () -> "Fia Berg".equals(serverParticipant(key).get("title").getAsString())));
        assertEquals("Sings jazz.", serverParticipant(key).get("story").getAsString());
    }

    /**
     * J25: a tap on the remove mark of one of the user's two participations removes it at the backend
     * and from the open screen, and from the contest's screen below it; both keep the other.
     */
    @Test
    public void removedParticipationIsGoneAtBackend() {
        BelsatroScreenActivity below = takePart(takePart("remove.user@example.com", "img_sc_eva"), "img_sc_dina");
        BelsatroScreenActivity contest = open("belsatro://contest/spring_contest");
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        String kept = ownCard(contest, "Dina").imageKey;
        com.belsatro.sdk.util.adapter.CheckableImageAdapter.ImageViewHolder card = ownCard(contest, "Eva");
        card.selectArea.performClick();
        assertTrue(AppRun.runUntil(10000, () -> !serverParticipant(card.imageKey).has("participant_key")));
        for (BelsatroScreenActivity screen : List.of(contest, below)) {
            assertTrue(AppRun.runUntil(5000, () -> !shownKeys(screen, com.belsatro.sdk.R.id.contestParticipantHeaderList).contains(card.imageKey)
                    && !shownKeys(screen, com.belsatro.sdk.R.id.contest_participant_recycler).contains(card.imageKey)));
            assertTrue(shownKeys(screen, com.belsatro.sdk.R.id.contestParticipantHeaderList).contains(kept));
        }
    }

    /**
     * J25: a second participation shows on the open screen, and on the contest's screen below it, which
     * gets the picked image too.
     */
    @Test
    public void secondParticipationShowsOnOpenScreens() {
        BelsatroScreenActivity first = takePart("second.user@example.com", "img_tr_gia");
        BelsatroScreenActivity second = takePart(open("belsatro://contest/spring_contest"), "img_tr_fia");
        for (BelsatroScreenActivity contest : List.of(first, second)) {
            assertTrue(AppRun.runUntil(5000, () -> shownTitles(contest, com.belsatro.sdk.R.id.contestParticipantHeaderList).containsAll(List.of("Gia", "Fia"))
                    && shownTitles(contest, com.belsatro.sdk.R.id.contest_participant_recycler).containsAll(List.of("Gia", "Fia"))));
        }
    }

    /** The participants that a list of the contest screen binds. */
    private static List<com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant> shown(BelsatroScreenActivity contest, int listId) {
        RecyclerView list = contest.getWindow().getDecorView().findViewById(listId);
        List<com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant> shown = new java.util.ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (((com.belsatro.sdk.util.adapter.PagedGridAdapter) list.getAdapter()).getDataAt(i) instanceof com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant participant) {
                shown.add(participant);
            }
        }
        return shown;
    }

    private static List<String> shownKeys(BelsatroScreenActivity contest, int listId) {
        return shown(contest, listId).stream().map(com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant::getParticipant_key).toList();
    }

    private static List<String> shownTitles(BelsatroScreenActivity contest, int listId) {
        return shown(contest, listId).stream().map(com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant::getTitle).toList();
    }

    /** Signs up, opens the spring contest and takes part with the image. */
    private static BelsatroScreenActivity takePart(String email, String imageId) {
        UserJobsTest.signUp(email, "secret123");
        return takePart(open("belsatro://contest/spring_contest"), imageId);
    }

    /** Takes part with the image from the spring contest's screen. */
    private static BelsatroScreenActivity takePart(BelsatroScreenActivity contest, String imageId) {
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(contest).contains("Spring contest"));
        contest.findViewById(com.belsatro.sdk.R.id.contestHeaderActionButton).performClick();
        // What the image picker answers when an image is picked (SelectImageFragment).
        app.core.BelsatroSettings.getImageListeners().notifyFailed(5001, imageId);
        AppRun.idle(5000);
        return contest;
    }

    /** The card of the contest header's participation list that shows the title (the newest such). */
    private static com.belsatro.sdk.util.adapter.CheckableImageAdapter.ImageViewHolder ownCard(BelsatroScreenActivity contest, String title) {
        ((RecyclerView) contest.findViewById(com.belsatro.sdk.R.id.contest_participant_recycler)).scrollToPosition(0);
        AppRun.idle(500);
        RecyclerView list = contest.getWindow().getDecorView().findViewById(com.belsatro.sdk.R.id.contestParticipantHeaderList);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idle(200);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && viewTexts(holder.itemView).contains(title)) {
                return (com.belsatro.sdk.util.adapter.CheckableImageAdapter.ImageViewHolder) holder;
            }
        }
        throw new AssertionError("No card " + title);
    }

    /** The participant as the backend serves it now. */
    private static com.google.gson.JsonObject serverParticipant(String key) {
        return serverJson(RuntimeEnvironment.getApplication().getString(com.belsatro.sdk.R.string.singleParticipantPath, key, "static"));
    }

    /** What the backend serves at the path now (the app's own host settings and API credentials). */
    private static com.google.gson.JsonObject serverJson(String path) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        String auth = okhttp3.Credentials.basic(res.getString(com.belsatro.sdk.R.string.api_username), res.getString(com.belsatro.sdk.R.string.api_password));
        String url = "http://" + res.getString(com.belsatro.sdk.R.string.api_host) + "/" + path;
        try (okhttp3.Response response = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).header("Authorization", auth).build()).execute()) {
            return com.google.gson.JsonParser.parseString(response.body().string()).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Scrolls the list until the card titled title shows, and returns that card's view. */
    private static android.view.View cardOf(BelsatroScreenActivity screen, int listId, String title) {
        RecyclerView list = screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idle(200);
            for (int c = 0; c < list.getChildCount(); c++) {
                android.view.View child = list.getChildAt(c);
                // The contest header's row lists the participants too; the card is the list's own.
                if (viewTexts(child).contains(title) && child.findViewById(com.belsatro.sdk.R.id.tab_header) == null) {
                    return child;
                }
            }
        }
        throw new AssertionError("No card " + title);
    }

    /** The texts shown inside a view. */
    private static List<String> viewTexts(android.view.View view) {
        List<String> texts = new java.util.ArrayList<>();
        if (view.isShown() && view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString().trim());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(viewTexts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static BelsatroScreenActivity open(String link) {
        // What the splash keeps from the app data (navigation_fallback_screen_key in apps.json).
        app.core.BelsatroSettings.getCache().setFallbackScreenKey("content");
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = BelsatroUtil.link(link).clickFromUrl().createIntent(context);
        BelsatroScreenActivity screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        AppRun.idle(1000);
        return screen;
    }

    /** Scrolls through a list as a person would and gathers the texts seen on the way. */
    private static java.util.Set<String> listTexts(BelsatroScreenActivity screen, int listId) {
        RecyclerView list = screen.findViewById(listId);
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            AppRun.idle(200);
            seen.addAll(AppRun.visibleTexts(screen));
        }
        return seen;
    }

}
