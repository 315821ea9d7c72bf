/*
 * Stand-in for the app's backend: one HTTP answer (status, body, content type), and the error
 * body the app's request classes read. An error carries the same facts under every key a caller
 * reads: "error" (VoteRequest, PsfVoteRequest, ProviderError: code, error_code, title,
 * description; ProviderError reads code), "errors" (ErrorData: a list) and a top-level "code".
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

final class Reply {

    final int status;
    final String contentType;
    final byte[] body;

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(int status, JsonElement json) {
        return new Reply(status, "application/json; charset=utf-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    static Reply ok(JsonElement json) {
        return json(200, json);
    }

    static Reply created(JsonElement json) {
        return json(201, json);
    }

    static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    static Reply html(String html) {
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * status is the HTTP status, errorCode the number the app compares (e.g. 449: no free votes
     * left, 452: contest not running), code a short upper-case name.
     */
    static Reply error(int status, int errorCode, String code, String title, String description) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("error_code", errorCode);
        error.addProperty("title", title);
        error.addProperty("description", description);
        error.addProperty("message", description);
        JsonArray errors = new JsonArray();
        errors.add(error.deepCopy());
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.add("error", error);
        root.add("errors", errors);
        return json(status, root);
    }

    static Reply error(int status, String code, String description) {
        return error(status, status, code, description, description);
    }

    static Reply notFound(String what) {
        return error(404, "NOT_FOUND", what + " not found");
    }

    static Reply badRequest(String description) {
        return error(400, "BAD_REQUEST", description);
    }

    static Reply unauthorized() {
        return error(401, "UNAUTHORIZED", "Sign-in required");
    }

    static Reply forbidden(String code, String description) {
        return error(403, code, description);
    }
}
