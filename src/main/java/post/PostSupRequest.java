/*
 * Builds and sends one POST to the API, named after the SUP key, with a JSON body that wraps the
 * given article object together with its enabled flag, title and subtitle. addHeaders sets both
 * the URL and the body, and both result callbacks are empty, so after the raw parsers handle the
 * response this class ignores it.
 */
package post;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import app.request.AbstractCallbackCommand;
import app.request.RawResponseParser;

import com.google.gson.JsonObject;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts a filled-in SUP: the article JSON of the form, whether the post is enabled, and its title
 * and subtitle.
 */
public class PostSupRequest extends BelsatroApiRequest {

    private final String supKey;
    private final JsonObject article;
    private final boolean enabled;
    private final String subtitle;
    private final String title;

    public PostSupRequest(String supKey, JsonObject article, boolean enabled, String subtitle, String title) {
        super(String.format("PostSup[%s]", supKey), new RawResponseParser(), new RawResponseParser());
        this.supKey = supKey;
        this.article = article;
        this.enabled = enabled;
        this.subtitle = subtitle;
        this.title = title;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        // The article goes in as a nested object under "article", not as a string, and a null
        // title or subtitle is written as JSON null by addProperty.
        JsonObject json = new JsonObject();
        json.add("article", article);
        json.addProperty("is_enabled", enabled);
        json.addProperty("title", title);
        json.addProperty("subtitle", subtitle);

        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_post_sup, supKey));
        // The body is sent with the JSON media type taken from AbstractCallbackCommand.
        RequestBody body = RequestBody.create(json.toString(), AbstractCallbackCommand.JSON_MEDIA_TYPE);
        builder.url(url).post(body);
    }

    @Override
    protected void onSuccessResult(int code, Object o) {
    }

    @Override
    protected void onErrorResult(int code, Object o) {
    }
}
