package com.belsatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.purchase.BelsatroPurchaseData;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.content.BelsatroContentClickListener;

/**
 * The shop and billing jobs (J27-J32) at run time, against the stand-in backend and the Play
 * Billing stand-in (which answers unpaid; only these tests set a purchase).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppRun.FreshApp.class, qualifiers = "w400dp-h1600dp")
public class ShopJobsTest {


    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Closes the screens (their shop screens end the store connection) and empties the store. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        BillingClient.clearTestPurchases();
    }

    /** J27: a shop link loads the shop and the dispatcher shows the screen of its shop_type. */
    @Test
    public void shopLinkOpensScreenOfShopType() {
        BelsatroScreenActivity votes = open("belsatro://shop/star_votes", "10 star votes");
        assertTrue(fragments(votes).contains("app.shop3.ShopFragment"));
        // The vote-package shop (J28) prices its packages from the store data and the shop's template.
        assertTrue(AppRun.visibleTexts(votes).containsAll(List.of("10 star votes", "1.99 €", "50 star votes", "7.99 €")));

        BelsatroScreenActivity subscriptions = open("belsatro://shop/premium", "Manage subscription");
        assertTrue(fragments(subscriptions).contains("app.purchase.ui.ShopFragment"));
    }

    /** J27: a shop that the backend does not have opens no shop screen but the error card. */
    @Test
    public void missingShopShowsErrorCard() {
        AppRun.startApp();
        Intent intent = BelsatroUtil.link("belsatro://shop/no_such_shop").clickFromUrl().createIntent(RuntimeEnvironment.getApplication());
        BelsatroScreenActivity shop = show(intent);
        AppRun.runUntil(10000, () -> fragments(shop).contains("com.belsatro.sdk.activity.content.MessageCardFragment"));
        List<String> shown = fragments(shop);
        assertTrue(shown.toString(), shown.contains("com.belsatro.sdk.activity.content.MessageCardFragment"));
        assertFalse(shown.toString(), shown.contains("app.shop3.ShopFragment") || shown.contains("app.shop4.ShopFragment")
                || shown.contains("app.purchase.ui.ShopFragment"));
    }

    /** J28: choosing a vote package and Buy starts the store's flow; an unpaid flow grants nothing. */
    @Test
    public void buyStartsStoreFlowAndUnpaidPurchaseIsNotGranted() {
        BelsatroScreenActivity shop = openVoteShop("sc_bea");
        View buy = selectAndBuy(shop, "10 star votes");
        AppRun.idle(2000);
        // The store's flow is open and never completes by itself: nothing is bought or counted.
        assertFalse(buy.isEnabled());
        assertEquals(0, starVotes("sc_bea"));

        // A store purchase that the backend does not know as paid is refused and not granted.
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("GPA.unpaid", "star_votes_10", "token-unpaid", 1));
        AppRun.runUntil(10000, buy::isEnabled);
        assertTrue("the purchase error gives the Buy button back", buy.isEnabled());
        assertFalse(shop.isFinishing());
        assertEquals(0, starVotes("sc_bea"));
        assertNull(storedPurchase("GPA.unpaid"));
    }

    /** J32: a paid vote purchase is confirmed by the backend, consumed in the store, stored and counted. */
    @Test
    public void paidVotePurchaseIsConsumedStoredAndCounted() {
        BelsatroScreenActivity shop = openVoteShop("sc_anna");
        selectAndBuy(shop, "10 star votes");
        AppRun.idle(1000);
        AppRun.backend().confirmPurchaseToken("token-anna-10");
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("GPA.anna", "star_votes_10", "token-anna-10", 1));
        AppRun.runUntil(10000, () -> shop.isFinishing() && starVotes("sc_anna") == 10);

        assertTrue("the shop closes when the purchase completes", shop.isFinishing());
        assertEquals(10, starVotes("sc_anna"));
        BelsatroPurchaseData stored = storedPurchase("GPA.anna");
        assertEquals("acknowledged", stored.getStatus());
        assertEquals("sc_anna", stored.getParticipantKey());
        assertTrue("a consumed purchase is no longer owned in the store", ownedPurchases(BillingClient.ProductType.INAPP).isEmpty());
    }

    /**
     * J31: a purchase the store reports as pending opens the contest's pending purchases; Verify
     * asks the store again, and once the store has it paid the history shows it acknowledged.
     */
    @Test
    public void pendingPurchaseIsListedAndCompletesWhenPaid() {
        BelsatroScreenActivity shop = openVoteShop("sc_carla");
        selectAndBuy(shop, "10 star votes");
        AppRun.idle(1000);
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("GPA.carla", "star_votes_10", "token-carla", 4));
        Intent next = startedScreen("pending_purchase");
        BelsatroScreenActivity history = show(next, "Carla", "Pending");
        assertTrue(fragments(history).contains("purchases.PurchaseHistoryFragment"));
        assertTrue(AppRun.visibleTexts(history).containsAll(List.of("Spring contest", "Carla", "Pending", "Verify")));
        assertEquals("pending", storedPurchase("GPA.carla").getStatus());
        assertEquals(0, starVotes("sc_carla"));

        // Verify: the store still has it pending, so nothing is granted.
        findText(history.getWindow().getDecorView(), "Verify").performClick();
        AppRun.idle(3000);
        assertEquals("pending", storedPurchase("GPA.carla").getStatus());
        assertEquals(0, starVotes("sc_carla"));

        // The store's payment goes through: the backend confirms it, votes count, the row is acknowledged.
        AppRun.backend().confirmPurchaseToken("token-carla");
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("GPA.carla", "star_votes_10", "token-carla", 1));
        AppRun.runUntil(10000, () -> "acknowledged".equals(storedPurchase("GPA.carla").getStatus()) && starVotes("sc_carla") == 10
                && !AppRun.visibleTexts(history).contains("Pending"));
        assertEquals("acknowledged", storedPurchase("GPA.carla").getStatus());
        assertEquals(10, starVotes("sc_carla"));
        List<String> rows = AppRun.visibleTexts(history);
        assertTrue(rows.toString(), rows.contains("Acknowledged") && !rows.contains("Pending"));
    }

    /**
     * J30: a subscription package is bought through the store; once the backend confirms it, the
     * store purchase is acknowledged (not consumed) and the package shows as the current plan.
     */
    @Test
    public void subscriptionPurchaseIsAcknowledgedAndShownAsCurrentPlan() {
        BelsatroScreenActivity shop = open("belsatro://shop/premium", "Manage subscription", "Premium, one month 4.99 € 1 month");
        assertTrue(fragments(shop).contains("app.purchase.ui.PackageListFragment"));
        // Each package button shows the package's title, the store's price and the period.
        assertTrue(AppRun.visibleTexts(shop).contains("Premium, one year 44.99 € 12 months"));
        shop.findViewById(R.id.actionButton).performClick();
        AppRun.idle(2000);
        AppRun.backend().confirmPurchaseToken("token-premium");
        BillingClient.setTestPurchase(BillingClient.ProductType.SUBS, purchase("GPA.premium", "premium_month", "token-premium", 1));
        AppRun.runUntil(10000, () -> AppRun.visibleTexts(shop).contains("Current plan"));

        assertTrue(AppRun.visibleTexts(shop).contains("Current plan"));
        assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());
        assertEquals("acknowledged", storedPurchase("GPA.premium").getStatus());
        List<Purchase> owned = ownedPurchases(BillingClient.ProductType.SUBS);
        assertEquals("a subscription stays owned in the store", 1, owned.size());
        assertTrue("and is acknowledged there", owned.get(0).isAcknowledged());
    }

    /**
     * J29: the single-item shop offers its one package with the shop's price; a paid purchase is
     * confirmed by the backend and consumed in the store, and the item then counts as owned.
     */
    @Test
    public void singleItemPurchaseIsRecordedAndOwned() {
        BelsatroScreenActivity shop = open("belsatro://shop/backstage", "Get the pass\n2.99 €", "See the finals from backstage.");
        assertTrue(fragments(shop).contains("app.shop4.ShopFragment"));
        findText(shop.getWindow().getDecorView(), "Get the pass\n2.99 €").performClick();
        AppRun.idle(2000);
        AppRun.backend().confirmPurchaseToken("token-pass");
        BillingClient.setTestPurchase(BillingClient.ProductType.INAPP, purchase("GPA.pass", "backstage_pass", "token-pass", 1));
        AppRun.runUntil(10000, () -> storedPurchase("GPA.pass") != null && "acknowledged".equals(storedPurchase("GPA.pass").getStatus()));

        assertEquals("Purchase complete.", ShadowToast.getTextOfLatestToast());
        assertEquals("acknowledged", storedPurchase("GPA.pass").getStatus());
        assertTrue("a bought item is consumed in the store", ownedPurchases(BillingClient.ProductType.INAPP).isEmpty());
        // The package's after-purchase navigation opens, and so does a shop reopened once owned.
        String after = "Welcome backstage: the finals' rehearsals and interviews.";
        assertTrue(AppRun.runUntil(5000, () -> AppRun.visibleTexts(shop).contains(after)));
        assertTrue(AppRun.visibleTexts(open("belsatro://shop/backstage", after)).contains(after));
    }

    // ---------------------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------------------

    /** Opens a belsatro:// link after the app has started, as the app does, until the texts show. */
    private static BelsatroScreenActivity open(String link, String... texts) {
        AppRun.startApp();
        Intent intent = BelsatroUtil.link(link).clickFromUrl().createIntent(RuntimeEnvironment.getApplication());
        return show(intent, texts);
    }

    /** The vote shop for a participant, as the participant screen's shop button opens it. */
    private static BelsatroScreenActivity openVoteShop(String participantKey) {
        AppRun.startApp();
        Intent intent = new BelsatroContentClickListener().setContentType("shop").setShopKey("star_votes")
                .setContestKey("spring_contest").setParticipantKey(participantKey)
                .createIntent(RuntimeEnvironment.getApplication());
        return show(intent, "10 star votes", "Star votes");
    }

    private static BelsatroScreenActivity show(Intent intent, String... texts) {
        ActivityController<BelsatroScreenActivity> screen = Robolectric.buildActivity(BelsatroScreenActivity.class, intent).setup();
        screens.add(screen);
        BelsatroScreenActivity activity = screen.get();
        List<String> wanted = List.of(texts);
        AppRun.runUntil(15000, () -> AppRun.visibleTexts(activity).containsAll(wanted));
        return activity;
    }

    /** Selects the package with the title and presses Buy; returns the Buy button. */
    private static View selectAndBuy(BelsatroScreenActivity shop, String packageTitle) {
        View row = findText(shop.getWindow().getDecorView(), packageTitle);
        while (row.findViewById(R.id.packageSelectArea) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.packageSelectArea).performClick();
        AppRun.idle(500);
        View buy = shop.findViewById(R.id.belsatro_buy_button);
        assertTrue("a selected package enables Buy", buy.isEnabled());
        buy.performClick();
        return buy;
    }

    /** The next screen that the app starts with the content type, waiting for it. */
    private static Intent startedScreen(String type) {
        Intent[] found = new Intent[1];
        AppRun.runUntil(10000, () -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type.equals(next.getStringExtra("intent_belsatro_content_type"))) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertTrue("the app opens a " + type + " screen", found[0] != null);
        return found[0];
    }

    private static Purchase purchase(String orderId, String productId, String token, int state) {
        try {
            return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"" + productId + "\",\"purchaseToken\":\""
                    + token + "\",\"purchaseState\":" + state + ",\"acknowledged\":false}", "");
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int starVotes(String participantKey) {
        Integer count = BelsatroRealmHelper.read(realm -> {
            BelsatroContestParticipant p = BelsatroContestParticipant.getContestParticipant(realm, participantKey);
            return p != null ? p.getMy_star_vote_count() : -1;
        }).getData();
        return count;
    }

    private static BelsatroPurchaseData storedPurchase(String orderId) {
        return BelsatroRealmHelper.read(realm -> {
            BelsatroPurchaseData data = realm.where(BelsatroPurchaseData.class).equalTo("orderID", orderId).findFirst();
            return data != null ? realm.copyFromRealm(data) : null;
        }).getData();
    }

    /** The purchases the store stand-in still owns, asked through a client of its own. */
    private static List<Purchase> ownedPurchases(String type) {
        List<Purchase> owned = new ArrayList<>();
        boolean[] done = new boolean[1];
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, l) -> { }).build();
        client.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
                client.queryPurchasesAsync(com.android.billingclient.api.QueryPurchasesParams.newBuilder().setProductType(type).build(),
                        (r, list) -> { owned.addAll(list); done[0] = true; });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        AppRun.runUntil(3000, () -> done[0]);
        client.endConnection();
        return owned;
    }

    private static List<String> fragments(FragmentActivity activity) {
        List<String> names = new ArrayList<>();
        collectFragments(activity.getSupportFragmentManager(), names);
        return names;
    }

    private static void collectFragments(FragmentManager manager, List<String> names) {
        for (Fragment f : manager.getFragments()) {
            names.add(f.getClass().getName());
            collectFragments(f.getChildFragmentManager(), names);
        }
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
