package com.belsatro.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The content jobs (articles, feeds, images, video, web, survey, convention, campaigns, SUP, ads) at run time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class)
public class ContentJobsTest {


    /** Starts the app, opens a belsatro:// link as the app does and waits until the screen shows all the texts. */
    private static BelsatroScreenActivity open(String link, String... texts) {
        AppRun.startApp();
        // As a navigation item or button opens its internal url.
        Intent intent = new app.content.BelsatroContentClickListener().setLink(link).createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity activity = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup().get();
        List<String> wanted = List.of(texts);
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(activity).containsAll(wanted));
        return activity;
    }

    private static void assertShows(BelsatroScreenActivity activity, String... texts) {
        List<String> seen = AppRun.visibleTexts(activity);
        assertTrue(seen.toString(), seen.containsAll(List.of(texts)));
    }

    /** J10: an article link opens the article screen with the backend's fields. */
    @Test
    public void articleLinkShowsArticleFields() {
        BelsatroScreenActivity a = open("belsatro://article/about", "Vote now");
        assertShows(a, "About the contests", "Vote now");
        assertWhole(a.findViewById(com.belsatro.sdk.R.id.slideImage), 1.5);
    }

    /** The picture (of the ratio) shows whole: the view is as wide as its row and as high as the ratio says. */
    private static void assertWhole(android.widget.ImageView image, double ratio) {
        assertTrue(AppRun.runUntil(10000, () -> image.getDrawable() != null && image.getWidth() > 0
                && Math.abs(image.getHeight() - image.getWidth() / ratio) <= 1));
    }

    /** J50: an article's follow button follows its topic (the button then offers to unfollow) and a second tap unfollows it. */
    @Test
    public void followButtonFollowsAndUnfollowsTopic() {
        BelsatroScreenActivity a = open("belsatro://article/news_finals_week", "Follow the finals");
        clickText(a.getWindow().getDecorView(), "Follow the finals");
        assertTrue(AppRun.visibleTexts(a).toString(), AppRun.runUntil(5000, () -> AppRun.visibleTexts(a).contains("Following the finals")));
        assertTrue(app.event.AppEventLogger.hasEvent("finals_week"));
        clickText(a.getWindow().getDecorView(), "Following the finals");
        assertTrue(AppRun.runUntil(5000, () -> AppRun.visibleTexts(a).contains("Follow the finals")));
        assertTrue(!app.event.AppEventLogger.hasEvent("finals_week"));
    }

    /** J12: a feed link shows the feed's first page of article cards. */
    @Test
    public void feedLinkShowsArticleCards() {
        BelsatroScreenActivity a = open("belsatro://feed/home", "Tell us what you think");
        assertShows(a, "Tell us what you think", "Voting is open");
    }

    /** J15: a web link opens the web screen, whose WebView loads the url of the backend's web content. */
    @Test
    public void webLinkLoadsWebContentUrl() {
        BelsatroScreenActivity a = open("belsatro://web/rules");
        boolean loaded = AppRun.runUntil(15000, () -> {
            android.webkit.WebView web = find(a.getWindow().getDecorView(), android.webkit.WebView.class);
            return web != null && String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/pages/rules");
        });
        assertTrue(AppRun.visibleTexts(a).toString(), loaded);
    }

    /**
     * J16: the web screen's WebView keeps http links, hands tel: and mailto: links to the dialer and
     * the mail app, and opens ctype/ckey links as app content.
     */
    @Test
    public void webViewLinkHandling() {
        BelsatroScreenActivity a = open("belsatro://web/rules");
        android.webkit.WebView[] web = new android.webkit.WebView[1];
        AppRun.runUntil(15000, () -> (web[0] = find(a.getWindow().getDecorView(), android.webkit.WebView.class)) != null
                && shadowOf(web[0]).getWebViewClient() != null);
        android.webkit.WebViewClient client = shadowOf(web[0]).getWebViewClient();
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // drops the screens started before
        }
        assertTrue(!client.shouldOverrideUrlLoading(web[0], "http://localhost/pages/rules?x=1"));
        assertTrue(client.shouldOverrideUrlLoading(web[0], "tel:+100200"));
        assertTrue(Intent.ACTION_DIAL.equals(app.getNextStartedActivity().getAction()));
        assertTrue(client.shouldOverrideUrlLoading(web[0], "mailto:fans@localhost"));
        assertTrue(Intent.ACTION_SENDTO.equals(app.getNextStartedActivity().getAction()));
        assertTrue(client.shouldOverrideUrlLoading(web[0], "http://localhost/pages/rules?ctype=article&ckey=about"));
        Intent content = app.getNextStartedActivity();
        assertTrue(String.valueOf(content), content != null && "about".equals(args(content).getString("intent_article_key")));
    }

    /** J42: a survey link shows the backend's survey; the answers submitted are stored by the backend. */
    @Test
    public void surveyIsShownAnsweredAndStored() {
        BelsatroScreenActivity a = open("belsatro://survey/fan_survey", "Your name");
        assertShows(a, "Your name", "Which parts of the show do you like?", "Dance", "Which show day suits you best?", "Saturday");
        android.view.View root = a.getWindow().getDecorView();
        ((android.widget.EditText) root.findViewById(com.belsatro.sdk.R.id.surveyTextInput)).setText("Ann");
        clickText(root, "Dance");
        ((android.widget.SeekBar) root.findViewById(com.belsatro.sdk.R.id.surveySlider)).setProgress(5);
        clickText(root, "Submit");
        java.util.Date[] answered = new java.util.Date[1];
        AppRun.runUntil(15000, () -> {
            com.belsatro.sdk.db.realm.BelsatroRealmHelper.read(realm -> {
                com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData survey =
                        com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData.getSurvey(realm, "fan_survey");
                return survey == null ? null : survey.getMy_answer_date();
            }).onResult(date -> answered[0] = (java.util.Date) date).runTransactionSync();
            return answered[0] != null;
        });
        assertTrue(AppRun.visibleTexts(a).toString(), answered[0] != null);
    }

    private static void clickText(android.view.View root, String text) {
        for (android.widget.TextView view : all(root, android.widget.TextView.class)) {
            if (text.contentEquals(view.getText())) {
                android.view.View target = view;
                while (!target.isClickable() && target.getParent() instanceof android.view.View) {
                    target = (android.view.View) target.getParent();
                }
                target.performClick();
                return;
            }
        }
        throw new AssertionError("No view shows " + text);
    }

    private static <T extends android.view.View> List<T> all(android.view.View view, Class<T> type) {
        List<T> found = new java.util.ArrayList<>();
        if (type.isInstance(view) && view.isShown()) {
            found.add(type.cast(view));
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(all(group.getChildAt(i), type));
            }
        }
        return found;
    }

    /** J13: an image link opens the image viewer with the image's title from the backend. */
    @Test
    public void imageLinkShowsImageWithTitle() {
        BelsatroScreenActivity a = open("belsatro://image/img_about", "The stage");
        assertShows(a, "The stage");
    }

    /** J11: an article's slides stack shows its image slides; a tap on a slide opens that image (J13). */
    @Test
    public void articleSlideTapOpensImage() {
        BelsatroScreenActivity a = open("belsatro://article/gallery", "The finalists on stage.");
        android.view.View root = a.getWindow().getDecorView();
        androidx.viewpager2.widget.ViewPager2 pager = find(root, androidx.viewpager2.widget.ViewPager2.class);
        assertTrue(AppRun.visibleTexts(a).toString(), pager != null);
        android.widget.ImageView slide = null;
        for (android.widget.ImageView image : all(pager, android.widget.ImageView.class)) {
            if (image.hasOnClickListeners()) {
                slide = image;
            }
        }
        assertTrue("no tappable slide", slide != null);
        assertWhole(slide, 1.5);
        while (shadowOf(a).getNextStartedActivity() != null) {
            // drops the screens started before the tap
        }
        slide.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && "image".equals(started.getStringExtra("intent_belsatro_content_type"))
                && String.valueOf(args(started).getString("intent_image_id")).startsWith("img_gallery_"));
    }

    /** J11: the slides stack advances by itself while its screen shows. */
    @Test
    public void articleSlidesAdvance() {
        // Android shows the screen's window; Robolectric does only when asked or with native
        // graphics, as the start runs.
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        BelsatroScreenActivity a = open("belsatro://article/gallery", "The finalists on stage.");
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        androidx.viewpager2.widget.ViewPager2 pager = find(a.getWindow().getDecorView(), androidx.viewpager2.widget.ViewPager2.class);
        int first = pager.getCurrentItem();
        assertTrue(AppRun.runUntil(10000, () -> pager.getCurrentItem() != first));
    }

    /** J43: a convention link shows the schedule: its venues, order switch and the first day's time slots. */
    @Test
    public void conventionLinkShowsSchedule() {
        BelsatroScreenActivity a = open("belsatro://convention/finals_week", "Welcome");
        assertShows(a, "Welcome", "Finalists arrive.", "Main hall", "Studio B", "Time order");
    }

    /** J43: a two-day convention shows its days to choose from; choosing the second shows that day's time slots. */
    @Test
    public void conventionDayChoiceShowsItsSlots() {
        BelsatroScreenActivity a = open("belsatro://convention/summer_gala", "Opening");
        assertShows(a, "Sat", "Sun", "Opening", "Press talk");
        android.view.ViewGroup days = a.findViewById(com.belsatro.sdk.R.id.conventionDayList);
        days.getChildAt(1).performClick();
        assertTrue(AppRun.visibleTexts(a).toString(), AppRun.runUntil(5000, () -> AppRun.visibleTexts(a).contains("Gala night")));
        assertTrue(!AppRun.visibleTexts(a).contains("Opening"));
    }

    /**
     * J43: the convention search lists only the matching time slots of this convention (another
     * convention's stored slots stay out); a tap on a slot with an article opens it.
     */
    @Test
    public void conventionSearchFiltersAndSlotOpensArticle() {
        open("belsatro://convention/finals_week", "Welcome");
        BelsatroScreenActivity a = open("belsatro://convention/summer_gala", "Opening");
        a.findViewById(com.belsatro.sdk.R.id.conventionSearchToggle).performClick();
        android.view.View list = a.findViewById(com.belsatro.sdk.R.id.conventionList);
        android.widget.EditText search = find(a.findViewById(com.belsatro.sdk.R.id.conventionSearchView), android.widget.EditText.class);
        List<String> listed = new java.util.ArrayList<>();
        search.setText("show");
        AppRun.runUntil(5000, () -> {
            listed.clear();
            all(list, android.widget.TextView.class).forEach(t -> listed.add(t.getText().toString()));
            return listed.contains("Gala night");
        });
        assertTrue(listed.toString(), listed.contains("Gala night") && !listed.contains("Final show"));
        search.setText("press");
        AppRun.runUntil(5000, () -> {
            listed.clear();
            all(list, android.widget.TextView.class).forEach(t -> listed.add(t.getText().toString()));
            return listed.contains("Press talk") && !listed.contains("Gala night");
        });
        assertTrue(listed.toString(), listed.contains("Press talk") && !listed.contains("Opening"));
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) {
            // drops the screens started before the tap
        }
        android.view.View slot = list.findViewById(com.belsatro.sdk.R.id.time_slot_action);
        assertTrue("slot has no tap area", slot.getHeight() > 0);
        slot.performClick();
        Intent started = app.getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && "news_finals_week".equals(args(started).getString("intent_article_key")));
    }

    /** J14: a video that an article brought opens in the video screen, in the ExoPlayer view for an MP4 link. */
    @Test
    public void videoOpensInExoPlayerView() {
        open("belsatro://article/video_intro", "Watch the introduction film.");
        BelsatroScreenActivity a = open("belsatro://video/intro");
        boolean shown = AppRun.runUntil(10000, () -> find(a.getWindow().getDecorView(),
                com.belsatro.sdk.activity.video.exo.ExoPlayerView.class) != null);
        assertTrue(AppRun.visibleTexts(a).toString(), shown);
    }

    /**
     * J14: an article's video field with an external link shows its thumbnail over the embed view;
     * a tap on it plays the video: the embed's WebView loads the link.
     */
    @Test
    public void articleEmbedVideoLoadsItsLinkOnTap() {
        BelsatroScreenActivity a = open("belsatro://article/embed_clip", "A clip from backstage.");
        android.view.View[] overlay = new android.view.View[1];
        AppRun.runUntil(10000, () -> (overlay[0] = a.findViewById(com.belsatro.sdk.R.id.video_embed_overlay)) != null && overlay[0].getHeight() > 0);
        assertTrue("no thumbnail to tap", overlay[0] != null && overlay[0].isShown() && overlay[0].getHeight() > 0);
        overlay[0].performClick();
        boolean loaded = AppRun.runUntil(10000, () -> {
            com.belsatro.sdk.activity.video.VideoEmbedView embed = find(a.getWindow().getDecorView(), com.belsatro.sdk.activity.video.VideoEmbedView.class);
            android.webkit.WebView web = embed == null ? null : find(embed, android.webkit.WebView.class);
            return web != null && String.valueOf(shadowOf(web).getLastLoadedUrl()).endsWith("/pages/clip");
        });
        assertTrue(AppRun.visibleTexts(a).toString(), loaded);
    }

    /** J18: an image ad in an article shows its image; a tap opens the ad's navigation. */
    @Test
    public void imageAdShowsAndOpensNavigation() {
        BelsatroScreenActivity a = open("belsatro://article/embed_clip", "A clip from backstage.");
        android.view.View[] ad = new android.view.View[1];
        AppRun.runUntil(10000, () -> (ad[0] = find(a.getWindow().getDecorView(), com.belsatro.sdk.util.view.ad.BelsatroAdImageView.class)) != null);
        assertTrue(AppRun.visibleTexts(a).toString(), ad[0] != null && ad[0].isShown());
        while (shadowOf(a).getNextStartedActivity() != null) {
            // drops the screens started before the tap
        }
        ad[0].findViewById(com.belsatro.sdk.R.id.adImageContainer).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertTrue(String.valueOf(started), started != null && "belsatro://article/about".equals(args(started).getString("intent_internal_url")));
    }

    /**
     * J18: an image ad bound again before its picture arrives still gets its picture at its size,
     * not at the 1 px that the size-less placeholder gives its wrap_content image.
     */
    @Test
    public void imageAdBoundAgainBeforeItsPictureKeepsItsSize() {
        BelsatroScreenActivity a = AppRun.startApp();
        com.belsatro.sdk.db.realm.model.BelsatroImageData picture = new com.belsatro.sdk.db.realm.model.BelsatroImageData();
        picture.setImage_id("img_ad_shop");
        com.belsatro.sdk.db.realm.model.article.BelsatroAdData ad = new com.belsatro.sdk.db.realm.model.article.BelsatroAdData();
        ad.setType("image");
        ad.setImage(picture);
        com.belsatro.sdk.util.view.ad.BelsatroAdImageView view = new com.belsatro.sdk.util.view.ad.BelsatroAdImageView(a);
        android.widget.ImageView image = view.findViewById(com.belsatro.sdk.R.id.adImageView);
        view.setAdData(ad);
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(400, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertTrue("the placeholder gives the image 1 px", image.getWidth() == 1);
        view.setAdData(ad);
        AppRun.runUntil(10000, () -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        AppRun.idle(2000);
        android.graphics.drawable.Drawable shown = image.getDrawable();
        assertTrue(String.valueOf(shown), shown instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) shown).getBitmap().getWidth() > 1);
    }

    /** J45: the local campaign shows its article and a Buy button; Buy starts the countdown of the link's timeout. */
    @Test
    public void localCampaignBuyStartsCountdown() {
        BelsatroScreenActivity a = open("belsatro://local-campaign/spring?article_key=about&timeout=120000", "Buy", "About the contests");
        assertShows(a, "Buy", "About the contests");
        clickText(a.getWindow().getDecorView(), "Buy");
        boolean counting = AppRun.runUntil(5000, () -> AppRun.visibleTexts(a).stream().anyMatch(t -> t.matches("0[12]:[0-5][0-9]")));
        assertTrue(AppRun.visibleTexts(a).toString(), counting && !AppRun.visibleTexts(a).contains("Buy"));
    }

    /**
     * J46: a campaign link shows the backend's campaign article; the button claims the user's code,
     * which is shown with the link button, and the campaign opened again shows the same code.
     */
    @Test
    public void campaignClaimsUserCode() {
        String text = "Get your code for a free seat at the finals.";
        BelsatroScreenActivity a = open("belsatro://campaign/fan_pass", text, "Get code");
        assertShows(a, text, "Get code");
        clickText(a.getWindow().getDecorView(), "Get code");
        assertTrue(AppRun.visibleTexts(a).toString(), AppRun.runUntil(10000, () -> AppRun.visibleTexts(a).contains("Open link")));
        String code = ((android.widget.TextView) a.findViewById(com.belsatro.sdk.R.id.campaignCodeText)).getText().toString();
        assertTrue(code, code.matches("[0-9A-F]{8}"));
        BelsatroScreenActivity again = open("belsatro://campaign/fan_pass", text, code, "Open link");
        assertShows(again, text, code, "Open link");
    }

    /** J46: an unknown campaign key shows the error card. */
    @Test
    public void unknownCampaignShowsErrorCard() {
        BelsatroScreenActivity a = open("belsatro://campaign/no_such_campaign", "Retry");
        assertShows(a, "The content could not be loaded.", "Retry");
    }

    /** J18: an article's ad field shows the ad's article; a tap opens the ad's navigation. */
    @Test
    public void articleAdShowsAndOpensNavigation() {
        BelsatroScreenActivity a = open("belsatro://article/gallery", "Star votes count on top of free votes.");
        assertShows(a, "Star votes count on top of free votes.");
        while (shadowOf(a).getNextStartedActivity() != null) {
            // drops the screens started before the tap
        }
        // The ad's container around its article takes the tap.
        android.view.View ad = find(find(a.getWindow().getDecorView(), com.belsatro.sdk.util.view.ad.BelsatroAdArticleView.class),
                com.belsatro.sdk.util.view.article.BelsatroArticleView.class);
        do {
            ad = (android.view.View) ad.getParent();
        } while (!ad.hasOnClickListeners());
        ad.performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertTrue(started == null ? "none" : String.valueOf(started.getExtras()),
                started != null && "belsatro://article/about".equals(args(started).getString("intent_internal_url")));
    }

    /** The arguments of a screen intent; a screen opened as a popup carries them wrapped. */
    private static android.os.Bundle args(Intent intent) {
        android.os.Bundle popup = intent.getBundleExtra("intent_popup_bundle");
        return popup != null ? popup : intent.getExtras();
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.view.View> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
