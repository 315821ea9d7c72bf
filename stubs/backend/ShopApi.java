/*
 * Stand-in for the app's backend: shop endpoints: a shop with its packages, the user's purchases
 * in a shop, buying a single item or vote package, buying and restoring a subscription, and the
 * test purchase. A purchase needs a purchase token that the store has confirmed as paid; this
 * server knows of none unless a test's own call (BackendServer.confirmPurchaseToken) confirms one,
 * so every purchase is refused as unpaid (402) by default. Test purchases are refused (403) unless
 * a test allows them (BackendServer.setTestPurchasesAllowed). A vote package adds its votes to the
 * user's star votes; a subscription runs for its package's sub_months.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class ShopApi extends Api {

    private static final int PAGE_SIZE = 50;
    private final ContestApi contests;

    ShopApi(Store store, Map<String, String> res, ContestApi contests) {
        super(store, res);
        this.contests = contests;
    }

    Reply shop(Call call) {
        return Reply.ok(found(store.shops.get(call.arg(0)), "Shop " + call.arg(0)).deepCopy());
    }

    Reply myPurchases(Call call) {
        Store.User user = user(call);
        String shopKey = call.arg(0);
        found(store.shops.get(shopKey), "Shop " + shopKey);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject purchase : store.purchases.getOrDefault(user.id, new ArrayList<>())) {
            if (shopKey.equals(Json.str(purchase, "shop_key"))) {
                list.add(purchaseJson(purchase));
            }
        }
        int offset = offset(call.query.get("next"));
        JsonObject out = new JsonObject();
        out.add("shop_purchases", page(list, offset, PAGE_SIZE));
        addNext(out, list.size(), offset, PAGE_SIZE);
        return Reply.ok(out);
    }

    /**
     * BuySingleItemRequest: {"purchase_token", "app_key"} for the shop and package in the path.
     * BuyVoteRequest adds "participant_key": the votes of a new purchase go to that participant.
     */
    Reply buyItem(Call call) {
        Store.User user = user(call);
        JsonObject pack = packageOf(call.arg(0), call.arg(1));
        if ("subscription".equals(Json.str(pack, "type"))) {
            throw fail(Reply.badRequest("Package is a subscription"));
        }
        Reply reply = buy(user, call.arg(0), pack, call.field("purchase_token"));
        String participantKey = call.field("participant_key");
        if (reply.status == 201 && participantKey != null && !participantKey.isEmpty()) {
            contests.castVotes(user, participantKey, 0, Json.integer(pack, "get_votes_count", 0));
        }
        return reply;
    }

    /** BuySubscriptionRequest: {"shop_key", "package_key", "purchase_token", "app_key"}. */
    Reply buySubscription(Call call) {
        Store.User user = user(call);
        JsonObject pack = packageOf(required(call.field("shop_key"), "shop_key"), required(call.field("package_key"), "package_key"));
        if (!"subscription".equals(Json.str(pack, "type"))) {
            throw fail(Reply.badRequest("Package is not a subscription"));
        }
        return buy(user, call.field("shop_key"), pack, call.field("purchase_token"));
    }

    /**
     * RestoreSubscriptionRequest: {"purchase_token", "app_key", "shop_key"?, "package_key"?}: the
     * purchase made with that token, moved to the requesting user.
     */
    Reply restore(Call call) {
        Store.User user = user(call);
        String token = required(call.field("purchase_token"), "purchase_token");
        for (Map.Entry<String, List<JsonObject>> e : store.purchases.entrySet()) {
            for (JsonObject purchase : new ArrayList<>(e.getValue())) {
                if (!token.equals(Json.str(purchase, "purchase_token"))) {
                    continue;
                }
                String shopKey = call.field("shop_key");
                if (shopKey != null && !shopKey.equals(Json.str(purchase, "shop_key"))) {
                    continue;
                }
                if (!e.getKey().equals(user.id)) {
                    e.getValue().remove(purchase);
                    store.purchases.computeIfAbsent(user.id, k -> new ArrayList<>()).add(purchase);
                }
                purchase.addProperty("updated", Json.now());
                return Reply.ok(purchaseJson(purchase));
            }
        }
        throw fail(Reply.notFound("Purchase"));
    }

    /**
     * Test purchase (api_test_buy_item). With "participant_key" in the body the package's votes are
     * given to that participant at once (TestVoteBuyAndConsumeRequest).
     */
    Reply testBuy(Call call) {
        Store.User user = user(call);
        if (!store.testPurchasesAllowed) {
            throw fail(Reply.forbidden("TEST_PURCHASE_NOT_ALLOWED", "Test purchases are not allowed"));
        }
        JsonObject pack = packageOf(call.arg(0), call.arg(1));
        String participantKey = call.field("participant_key");
        if (participantKey != null && !participantKey.isEmpty()) {
            int votes = Json.integer(pack, "get_votes_count", 0);
            if (votes <= 0) {
                throw fail(Reply.badRequest("Package has no votes"));
            }
            return contests.giveStarVotes(user, participantKey, votes);
        }
        JsonObject purchase = record(user, call.arg(0), pack, "test-" + UUID.randomUUID(), "test");
        return Reply.created(purchaseJson(purchase));
    }

    private JsonObject packageOf(String shopKey, String packageKey) {
        JsonObject shop = found(store.shops.get(shopKey), "Shop " + shopKey);
        JsonArray packages = Json.arr(shop, "packages");
        if (packages != null) {
            for (JsonElement e : packages) {
                if (packageKey.equals(Json.str(e.getAsJsonObject(), "package_key"))) {
                    return e.getAsJsonObject();
                }
            }
        }
        throw fail(Reply.notFound("Package " + packageKey));
    }

    private Reply buy(Store.User user, String shopKey, JsonObject pack, String token) {
        required(token, "purchase_token");
        for (List<JsonObject> list : store.purchases.values()) {
            for (JsonObject purchase : list) {
                if (token.equals(Json.str(purchase, "purchase_token"))) {
                    if (!list.equals(store.purchases.get(user.id))) {
                        throw fail(Reply.error(409, 409, "PURCHASE_TOKEN_USED", "Purchase in use", "Another user owns this purchase"));
                    }
                    return Reply.ok(purchaseJson(purchase));
                }
            }
        }
        if (!store.paidTokens.contains(token)) {
            throw fail(Reply.error(402, 402, "PURCHASE_NOT_PAID", "Payment not confirmed", "The store has no paid purchase with this token"));
        }
        JsonObject purchase = record(user, shopKey, pack, token, "google_play");
        return Reply.created(purchaseJson(purchase));
    }

    private JsonObject record(Store.User user, String shopKey, JsonObject pack, String token, String platform) {
        String now = Json.now();
        String type = Json.str(pack, "type");
        JsonObject purchase = Json.of("shop_purchase_key", UUID.randomUUID().toString(), "shop_key", shopKey,
                "package_key", Json.str(pack, "package_key"), "type", type, "price", Json.integer(pack, "price", 0),
                "currency", Json.str(store.shops.get(shopKey), "currency"),
                "get_votes_count", Json.integer(pack, "get_votes_count", 0), "payment_platform", platform,
                "purchase_token", token, "status", "purchased", "created", now, "updated", now);
        if ("subscription".equals(type)) {
            int months = Math.max(1, Json.integer(pack, "sub_months", 1));
            Calendar end = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            end.add(Calendar.MONTH, months);
            Calendar grace = (Calendar) end.clone();
            grace.add(Calendar.DAY_OF_MONTH, 3);
            purchase.add("subscription", Json.of("sub_months", months, "start_datetime", now,
                    "expiry_datetime", Json.time(end.getTime()), "sub_grace_end", Json.time(grace.getTime()),
                    "is_auto_renew", true, "has_sub_access", true));
        }
        int votes = Json.integer(pack, "get_votes_count", 0);
        if (votes > 0 && !"subscription".equals(type)) {
            user.starBalance += votes;
        }
        store.purchases.computeIfAbsent(user.id, k -> new ArrayList<>()).add(purchase);
        return purchase;
    }

    /** The purchase as stored, with the subscription's access as of now. */
    private static JsonObject purchaseJson(JsonObject purchase) {
        JsonObject out = purchase.deepCopy();
        JsonObject sub = Json.obj(out, "subscription");
        if (sub != null) {
            Date grace = Json.parseTime(Json.str(sub, "sub_grace_end"));
            if (grace != null && new Date().after(grace)) {
                sub.addProperty("has_sub_access", false);
            }
        }
        return out;
    }
}
