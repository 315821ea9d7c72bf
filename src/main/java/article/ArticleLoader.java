package article;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.web.request.BelsatroApiRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import app.core.BelsatroSettings;

import app.request.RawResponseParser;
import app.request.StreamResponseParser;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;

import okhttp3.Request;

/**
 * Loads one article as plain JSON, for editing it as a form; nothing is stored. The JSON is
 * there through getResult once the request has succeeded.
 */
public class ArticleLoader extends BelsatroApiRequest {

    private final String articleKey;
    private volatile JsonObject result;

    public ArticleLoader(String articleKey) {
        super(String.format("LoadArticle[%s]", articleKey), new StreamResponseParser(), new RawResponseParser());
        this.articleKey = articleKey;
    }

    /**
     * The article JSON, or null before a successful load.
     */
    public JsonObject getResult() {
        return result;
    }

    @Override
    protected void addHeaders(Request.Builder builder) {
        String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getResourceString(R.string.api_get_article, articleKey));
        builder.url(url).get();
    }

    @Override
    protected void onSuccessResult(int code, Object o) {
        result = BelsatroUtil.api().readJsonObject((JsonReader) o);
    }

    @Override
    protected void onErrorResult(int code, Object o) {
    }
}
