/*
 * Stand-in for the app's backend: what the endpoint handlers share: the store, the app's string
 * resources, the signed-in user of a request (the belsatro-user and belsatro-login_token headers
 * that BelsatroApiRequest sends) and the way a handler stops with an error answer.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

abstract class Api {

    /** Thrown by a handler to answer with an error. */
    static final class Failure extends RuntimeException {
        final Reply reply;

        Failure(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    final Store store;
    final Map<String, String> res;

    Api(Store store, Map<String, String> res) {
        this.store = store;
        this.res = res;
    }

    static Failure fail(Reply reply) {
        return new Failure(reply);
    }

    /**
     * The user the request's headers name, or null when it names none. A user id with a login
     * token that does not belong to it is refused (403).
     */
    Store.User optionalUser(Call call) {
        String userId = call.header("belsatro-user");
        if (userId == null || userId.isEmpty()) {
            return null;
        }
        Store.User user = store.users.get(userId);
        String token = call.header("belsatro-login_token");
        if (user == null || token == null || !token.equals(user.loginToken)) {
            throw fail(Reply.forbidden("INVALID_LOGIN", "Unknown user or login token"));
        }
        return user;
    }

    /** For public data: the user the headers name, or null when they name none or a wrong one. */
    Store.User softUser(Call call) {
        try {
            return optionalUser(call);
        } catch (Failure e) {
            return null;
        }
    }

    /** The signed-in user (anonymous or not); none gives 401. */
    Store.User user(Call call) {
        Store.User user = optionalUser(call);
        if (user == null) {
            throw fail(Reply.unauthorized());
        }
        return user;
    }

    /** A user signed in with an account (not anonymous); an anonymous one gives 403. */
    Store.User accountUser(Call call) {
        Store.User user = user(call);
        if (user.anonymous) {
            throw fail(Reply.forbidden("ACCOUNT_REQUIRED", "Sign in with an account first"));
        }
        return user;
    }

    static String required(String value, String what) {
        if (value == null || value.isEmpty()) {
            throw fail(Reply.badRequest(what + " missing"));
        }
        return value;
    }

    static <T> T found(T value, String what) {
        if (value == null) {
            throw fail(Reply.notFound(what));
        }
        return value;
    }

    /** Next-page token handling: the token is the offset of the page. */
    static int offset(String next) {
        if (next == null || next.isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(next));
        } catch (NumberFormatException e) {
            throw fail(Reply.badRequest("Bad next token"));
        }
    }

    static JsonArray page(java.util.List<? extends JsonElement> all, int offset, int size) {
        JsonArray out = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + size; i++) {
            out.add(all.get(i));
        }
        return out;
    }

    static void addNext(JsonObject response, int total, int offset, int size) {
        if (offset + size < total) {
            response.addProperty("next", Integer.toString(offset + size));
        }
    }
}
